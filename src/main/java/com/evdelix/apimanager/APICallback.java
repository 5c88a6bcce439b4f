package com.evdelix.apimanager;

import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API callback class, this class will call the appropriate methods on the UI thread when an API
 * response returns. This class must be extended in order to use the API Manager.
 * Optionally implement any of the onSuccess, onFailure and onResult methods to cover any result.
 */

public abstract class APICallback implements Callback {

    private APIController attachedController = null;
    public final void setAttachedController(APIController controller) { this.attachedController = controller; }

    /**
     * Each instance takes the next number in construction order, so log lines can be matched to
     * one call.
     */
    private static int CURRENT_ID = 0;
    private final int callbackID = CURRENT_ID++;
    private static final String TAG = "APICallback";
    private JSONObject nullJSON() {
        Log.w(TAG,"Warning, callback with id "+callbackID+" is returning null JSON!");
        return APITools.NullJson; }
    /**
     * This compares by identity, so only the shared sentinel counts as null. A body of "{}" parses
     * to a different, empty object and is not null here.
     */
    protected final boolean jsonIsNull(JSONObject jsonObject) { return jsonObject == APITools.NullJson; }

    public void interceptResponse(Response response){}
    public void interceptFailure(Request request, IOException e){}

    /**
     * Reached when there is no HTTP response at all. The error code stands in for the status, and
     * the Response passed on is null.
     */
    @Override public final void onFailure(Request request, IOException e) {
        Log.e(TAG,"API Call failed ["+callbackID+"]: "+e.getMessage());
        interceptFailure(request,e);

        int errorCode = APIErrorCode.GeneralError;

        if (e instanceof ConnectException) errorCode = APIErrorCode.NoInternet;
        else if (e instanceof UnknownHostException) errorCode = APIErrorCode.UnknownHost;

        callResult(false, errorCode, e.getMessage(), nullJSON(), null);
    }

    /**
     * The body can be read only once, so interceptors get the Response before it is consumed here.
     * A failed read leaves the body blank, which then takes the empty-response branch below.
     */
    @Override public final void onResponse(Response response) throws IOException {
        interceptResponse(response);
        String bodyString = "";
        try { bodyString = response.body().string(); }
        catch (Exception e) { Log.e(TAG,"Error reading body! "+e.getMessage()); }
        int responseCode = response.code(); String responseMessage = response.message();

        if (bodyString.length() == 0) {
            // If the response is OK but the body is blank, and blank responses are
            // allowed, send success but with Null JSON. Otherwise, fire failure!
            if (attachedController != null && attachedController.allowEmptyResponses) {
                callResult(true,responseCode,responseMessage,nullJSON(), response);
            } else {
                Log.e(TAG,"Error empty response for API call "+callbackID);
                callResult(false, responseCode, responseMessage, nullJSON(), response);
            }
            return;
        }
        // The body is tried as an object, then as an array, then as raw text. The payload handed
        // to the callbacks can therefore be a JSONObject, a JSONArray, a String or the null
        // sentinel.
        if (parseJSON(bodyString, responseCode, responseMessage, response)) return;
        if (parseJSONArray(bodyString, responseCode, responseMessage, response)) return;

        if (attachedController != null && attachedController.allowHTMLResponse)
        {
            // parseHTML always succeeds, so with HTML allowed the parse-failure path below is
            // never reached.
            if (parseHTML(bodyString, responseCode, responseMessage, response)) return;
        }
        // BROADCAST FAIL ON PARSE!

        Log.e(TAG,"Error parsing response for API call "+callbackID);
        callResult(false, responseCode, responseMessage, nullJSON(), response);
    }
    private boolean parseJSON(String bodyString, int responseCode, String responseMessage, Response response) {
        try {
            JSONObject json = new JSONObject(bodyString);
            callResult(true, responseCode, responseMessage, json, response);
            return true; } catch (JSONException e) { return false; }
    }
    private boolean parseJSONArray(String bodyString, int responseCode, String responseMessage, Response response) {
        try {
            JSONArray json = new JSONArray(bodyString);
            callResult(true, responseCode, responseMessage, json, response);
            return true; } catch (JSONException e) { return false; }
    }
    private boolean parseHTML(String bodyString, int responseCode, String responseMessage, Response response) {
        callResult(true,responseCode,responseMessage,bodyString, response);
        return true;
    }

    private class CallbackRunnable implements Runnable {
        private final boolean success; private final int code; private final String message; private final Object json;
        private CallbackRunnable(boolean success, int code, String message, Object json) {
            this.success = success; this.code = code; this.message = message; this.json = json; }
        /**
         * onSuccess or onFailure always runs before the four-argument onResult for the same
         * response.
         */
        @Override public void run() {
            if (success) onSuccess(code,message,json); else onFailure(code,message,json);
            onResult(success,code,message,json);
        }
    }

    // Used to call onSuccess/onFailure/onResult and create variables for use inside
    // a runOnMainThread Runnable block.
    private void callResult(boolean success, int responseCode, String responseMessage, Object json, final Response response) {
        final CallbackRunnable callback;
        // Error handling: any 4xx/5xx response code counts as a failure.
        if (responseCode >= 400) success = false;

        callback = new CallbackRunnable(success,responseCode,responseMessage,json);
        final boolean finalSuccess = success;
        // With respondOnUIThread, both runnables are posted to the same handler in this order, so
        // onResult(valid, response) runs after the other callbacks. Otherwise everything runs on
        // the thread that delivered the response.
        if (attachedController != null) {
            if (attachedController.respondOnUIThread) {
                attachedController.runOnMainThread(callback);
                attachedController.runOnMainThread(new Runnable() {
                    @Override public void run() { onResult(finalSuccess,response); }
                });
            } else {
                callback.run(); this.onResult(success,response);
            }
        } else {
            Log.w(TAG,"API call "+callbackID+" has no attached controller, response will be async!");
            callback.run();
            this.onResult(success,response);
        }
    }

    /** Called whenever an API call returns, after onSuccess or onFailure.
     *  The valid param is false on a failure or a response code of 400 or above. */
    public void onResult(boolean valid, int code,String message,Object json) {}
    /** Called when an API call returns with a successful response. */
    public void onSuccess(int code,String message,Object json) {}
    /** Called when an API call returns with either an error response or a general exception. */
    public void onFailure(int code,String message,Object json) {}
    /** Called when an API call returns with either a successful or an unsuccessful response. */
    public void onResult(boolean valid, Response response) {}
}
