/*
 * App-wide constants: a debug switch, service keys, error codes, Bundle keys for date and time
 * parts, and request codes for fragment callbacks.
 */
package nz.co.prinotor.constants;

public final class AppConstants
{
	public static final boolean DEBUG = false;

	public static final String API_KEY = "YOUR_API_KEY";
	public static final String LOCALYTICS_KEY = "YOUR_LOCALYTICS_KEY";

	public static final int ICON = 0;
	public static final int TEXT = 1;

	/**
	 * These error codes are not final, so they are not compile-time constants and cannot be used
	 * as switch case labels.
	 */
	public static int HTTP_STATUS_NOT_OKAY = 0;
	public static int SERVER_TIME_OUT = 1;
	public static int NO_CONNECTION = 2;
	public static int CLIENT_PROTOCOL_EXCEPTION = 3;
	public static int BAD_JSON = 4;
	public static int NOT_LOGGEDIN_REDIRECT = 5;

	public static int HEADER_CHARACTER_LIMIT = 80;

	/**
	 * The picker fragments use these as Bundle keys to receive their initial values.
	 */
	public static final String MINUTE = "minute";
	public static final String HOUR = "hour";
	public static final String DAY = "day";
	public static final String MONTH = "month";
	public static final String YEAR = "year";

	public static final int FRAGMENT_EVENTS_ADD_INT_CALLBACK = 9000;
	public static final int FRAGMENT_REGISTER_INT_CALLBACK = 9001;
	public static final int FRAGMENT_BUSINESSES_ADD_INT_CALLBACK = 9002;
	public static final int FRAGMENT_EDIT_PROFILE_INT_CALLBACK = 9003;

	public static final String HOCKEYAPP_APPID = "YOUR_HOCKEYAPP_APP_ID";

	private static String getFirstGCM()
	{
		return "YOUR_GCM_SENDER_ID_PART_1";
	}

	private static String getGCM2()
	{
		return "YOUR_GCM_SENDER_ID_PART_2";
	}

	/**
	 * Built once at class initialization by joining the two helper results in order, part one
	 * first.
	 */
	public static final String GCM_SENDER_ID = getFirstGCM() + getGCM2();

}
