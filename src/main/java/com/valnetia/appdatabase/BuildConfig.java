package com.valnetia.appdatabase;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
