/*
 * Receives request lifecycle events: start, upload percent, parsed JSON on success, or a title and
 * message on failure.
 */
package nz.co.prinotor.http;

import org.json.JSONObject;

public interface HttpCallback {

	public abstract void onFail(String errorTitle, String errorResponse);

	public abstract void onSuccess(JSONObject response);

	public abstract void onStart();
	
	public abstract void onProgressUpdate(Integer... progress);
	
}
