package nz.co.dradevex.library.volley.constants;

/**
 * A class containing static constant values to be used in conjunction with
 * static helper methods.
 */
public class HttpRequestConstants {

	/* GET request separators. */
	public static final String PARAMS_SEPARATOR_GET = "&";

}
