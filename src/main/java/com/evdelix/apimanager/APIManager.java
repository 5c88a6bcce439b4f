/*
 * Holds one process-wide APIController and forwards simple verb calls to it. The controller is
 * rebuilt from scratch whenever the base URL or SSL flag changes, so flags, the interceptor and
 * other settings made on the old controller are lost. Until setBaseUrl or ignoreSSL runs,
 * apiController is null and any verb call throws NullPointerException. Each rebuild also creates
 * the controller's Handler on the calling thread.
 */
package com.evdelix.apimanager;

import com.squareup.okhttp.Headers;

import java.util.Map;

/**
 * This class provides a sensible convenience wrapper around common methods used to make API calls.
 * Recommended to use along side the "APIParams" class.
 */

public class APIManager {

    public static synchronized APIManager getInstance() { return instance; }

    /**
     * Created once when the class loads; getInstance only returns it.
     */
    private static final APIManager instance = new APIManager();

    private static final String TAG = "APIManager";

    private String baseUrl = null;
    private boolean ignoreSSL = false;

    private  APIController apiController;

    public void setBaseUrl(String url) { baseUrl = url; rebuildController(); }

    /**
     * Called before setBaseUrl, this builds a controller whose base is null, so URLs begin with
     * the text "null" until setBaseUrl rebuilds it.
     */
    public void ignoreSSL() { ignoreSSL = true; rebuildController(); }

    private void rebuildController() {
        apiController = new APIController(baseUrl,ignoreSSL);
    }

    /**
     * The returned Call is discarded, so callers cannot cancel requests or tell when a request was
     * blocked.
     */
    public void POST(String url, Map params, Headers headers, APICallback callback) { apiController.POST(url,params,headers,callback); }
    public void POST(String url, Map params, APICallback callback) { apiController.POST(url,params,null,callback); }

    public void GET(String url, Map params, Headers headers, APICallback callback) { apiController.GET(url,params,headers,callback); }
    public void GET(String url, Map params, APICallback callback) { apiController.GET(url,params,null,callback); }

    public void PUT(String url, Map params, Headers headers, APICallback callback) { apiController.PUT(url,params,headers,callback); }
    public void PUT(String url, Map params, APICallback callback) { apiController.PUT(url,params,null,callback); }

    public void PATCH(String url, Map params, Headers headers, APICallback callback) { apiController.PATCH(url,params,headers,callback); }
    public void PATCH(String url, Map params, APICallback callback) { apiController.PATCH(url,params,null,callback); }

    public void DELETE(String url, Map params, Headers headers, APICallback callback) { apiController.DELETE(url,params,headers,callback); }
    public void DELETE(String url, Map params, APICallback callback) { apiController.DELETE(url,params,null,callback); }
}
