/*
 * Integer codes handed to callbacks in place of an HTTP status when a call fails before any
 * response arrives.
 */
package com.evdelix.apimanager;

public class APIErrorCode {
    public static final int NoInternet = 0;
    public static final int UnknownHost = 99998;
    public static final int GeneralError = 99999;
    public static final int NotJson = 99997;
    public static final int EmptyResponse = 99996;
    public static final int Blocked = 99995;
}
