package nz.co.dradevex.library.volley.network;

import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nz.co.dradevex.library.volley.constants.HttpRequestConstants;

/**
 * Add extra get parameters to your url
 */
public class HttpGetParams {

	/* Parameters can be added to the url using this API. */
	protected Map<String, String> mParameters;

	/* This is the base part of the url, without GET params */
	protected String mBaseUrl;

	/**
	 * Constructor
	 * 
	 * @param baseUrl url that is the "absolute base" of the url. Params are
	 * concatenated to the end of this.
	 */
	public HttpGetParams(String baseUrl) {
		// A HashMap, so parameter order in the url is unspecified. Adding the same name again
		// replaces the earlier value.
		mParameters = new HashMap<String, String>();
		mBaseUrl = baseUrl;
	}

	/**
	 * Add a param to the url
	 * 
	 * @param fieldName name of field to add
	 * @param fieldValue value of field to add.
	 */
	public void addParameters(String fieldName, String fieldValue) {
		mParameters.put(fieldName, fieldValue);
	}

	/**
	 * Generate a http url! Will concatenate on the extra params in GET format.
	 * 
	 * @return url with extra params concatenated on
	 */
	public String toUrl() {
		String url = mBaseUrl;
		Iterator<Map.Entry<String, String>> it = mParameters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			// Keys and values are encoded and joined by "&"; no "?" is added. Example: base "x?"
			// with a=1 and b="x y" gives "x?a=1&b=x%20y".
			url += Uri.encode(pairs.getKey()) + "=" + Uri.encode(pairs.getValue());
			if (it.hasNext()) url += HttpRequestConstants.PARAMS_SEPARATOR_GET;
		}
		return url;
	}
}
