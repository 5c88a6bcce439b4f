/*
 * Singleton that sends every API request through one APIController and acts as that controller's
 * request interceptor. Each request gets a Basic Authorization header, plus an Access-Token header
 * when a non-empty token is set. The base URL comes from the "prinotor.server" system property,
 * with a default. GET and the form POST add "api/" to a path unless it contains "home", and the
 * multipart POST always adds it.
 */
package nz.co.prinotor.managers;

import android.content.Context;

import com.evdelix.apimanager.APICallback;
import com.evdelix.apimanager.APIController;
import com.evdelix.apimanager.APIParams;
import com.evdelix.apimanager.APITools;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class HTTPManager implements APIController.RequestInterceptor {
    private static final String TAG = "HTTPManager";

    private static final HTTPManager instance = new HTTPManager();

    public static synchronized HTTPManager getInstance() {
        return instance;
    }

    /**
     * Read on each request by interceptRequest. Null or empty sends no Access-Token header.
     */
    public String accessToken = null;
    /**
     * Passing this registers interceptRequest on the controller.
     */
    private final APIController apiController = new APIController(System.getProperty("prinotor.server", "https://www.app-server.example/"), this, true);

    private HTTPManager() {
    }

    /**
     * Clears both the in-memory token and the copy stored in user preferences. commit writes the
     * stored change.
     */
    public void dumpToken(Context context) {
        getInstance().accessToken = null;
        UserPrefsManager manager = new UserPrefsManager(context.getApplicationContext());
        manager.setAccessToken(null);
        manager.commit();
    }

    @Override
    public void interceptRequest(Request.Builder builder) {
        builder.addHeader("Authorization", "Basic " + APITools.base64EncodedString("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD"));
        if (accessToken != null && accessToken.length() != 0)
            builder.addHeader("Access-Token", accessToken);
    }

    @Override
    public boolean requestsEnabled() {
        return true;
    }

    @Override
    public String getDisabledMessage() {
        return "";
    }

    /**
     * Never returns null. A null json, or an "Object" that is absent or not valid JSON text, gives
     * an empty object. An absent key reads as "", which the JSONObject constructor rejects, so it
     * falls to the catch.
     */
    public static JSONObject getResponseObject(JSONObject json) {
        JSONObject jsonObject;
        if (json == null) {
            jsonObject = new JSONObject();
        }
        else {
            String responseObject = json.optString("Object");
            try {
                jsonObject = new JSONObject(responseObject);
            } catch (Exception e) {
                jsonObject = new JSONObject();
            }
        }

        return jsonObject;
    }

    public void POST(String url, Map params, APICallback callback) {
        if (params == null)
            params = new APIParams();
        // "members/me" becomes "api/members/me", while a path such as "home/x" is sent unchanged.
        String fURL = url.contains("home") ? url : "api/" + url;
        apiController.formPOST(fURL, params, null, callback);
    }

    /**
     * As POST, sent as multipart, with the file (where there is one) as its "picture" part.
     */
    public void POST(String url, Map params, File picture, APICallback callback) {
        // Unlike the other overloads, params must not be null here. Each key and value is turned
        // into text with "" +, so a null value is sent as "null".
        MultipartBuilder body = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (Object key : params.keySet())
            body.addFormDataPart("" + key, "" + params.get(key));
        if (picture != null)
            body.addFormDataPart("picture", picture.getName(), RequestBody.create(APITools.Content.Jpeg, picture));
        apiController.multiPartPOST("api/" + url, body, null, callback);
    }

    public void GET(String url, Map params, APICallback callback) {
        if (params == null)
            params = new APIParams();
        String fURL = url.contains("home") ? url : "api/" + url;
        apiController.GET(fURL, params, null, callback);
    }
}
