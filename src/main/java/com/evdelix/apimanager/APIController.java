/*
 * Builds OkHttp requests against a base URL and sends them asynchronously, passing each response
 * to an APICallback. Each verb method first checks whether requests are blocked, then builds a
 * request from the base URL, the default headers, the interceptor's edits and the per-call
 * headers, and finally hands it to call(). call() attaches this controller to the callback before
 * enqueueing. When the response arrives, the callback reads this controller's public flags and may
 * post its results through runOnMainThread. The Handler is created in the constructor, so the
 * controller must be built on a thread that has a Looper.
 */
package com.evdelix.apimanager;

import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * "API Controller" class
 * An API Controller can be used to set unique base URLs & headers.
*/

public class APIController {

    private static final String TAG = "APIController";

    private final Handler handler;
    private OkHttpClient client;
    private Headers defaultHeaders;
    /**
     * Held weakly, so once the interceptor is garbage-collected getRequestInterceptor returns
     * null. From then on requests go out with no interceptor edits and are never blocked.
     */
    private WeakReference<RequestInterceptor> requestInterceptorWeakReference;
    private String baseURL;

    // Various settings for common API behaviour.
    public boolean allowEmptyResponses = true;
    /**
     * When true, a body that is neither a JSON object nor a JSON array is passed to onSuccess as
     * the raw String instead of ending in failure.
     */
    public boolean allowHTMLResponse = false;
    /**
     * Read by APICallback.callResult: true posts both onResult variants through the Handler, false
     * runs them on OkHttp's callback thread.
     */
    public boolean respondOnUIThread = true;
    /**
     * Enables the request URL and JSON body logs below. These go straight to Log.d, not through
     * ALog.
     */
    public boolean loggingEnabled = false;
    public final ObjectMapper objectMapper = new ObjectMapper();

    public APIController(String baseURL) { this(baseURL, false); }
    /**
     * new Handler() binds to the Looper of the calling thread and throws if that thread has none.
     */
    public APIController(String baseURL,boolean ignoreSSL) {
        this.handler = new Handler();
        this.baseURL = baseURL;
        client = new OkHttpClient();
        if (ignoreSSL) trustAllHosts();
        ALog.d("APIController initialised:",baseURL);
    }

    public APIController(String baseURL, RequestInterceptor requestInterceptor) {
        this(baseURL, false);
        setRequestInterceptor(requestInterceptor);
    }

    public APIController(String baseURL, RequestInterceptor requestInterceptor, boolean ignoreSSL) {
        this(baseURL,ignoreSSL);
        setRequestInterceptor(requestInterceptor);
    }

    public void setBaseURL(String url) { this.baseURL = url; }

    /**
     * Returns true only when an interceptor is still reachable and reports requests disabled; its
     * message is logged through ALog.
     */
    private boolean requestsDisabled() {
    RequestInterceptor requestInterceptor = getRequestInterceptor();
        boolean requestDisabled = requestInterceptor != null && !requestInterceptor.requestsEnabled();
        if (requestDisabled) {
             // Fire a message if requests are disabled.
            ALog.e("Request was BLOCKED:", requestInterceptor.getDisabledMessage());
        }
        return requestDisabled;
    }

    // Builder funnelling.
    private Request.Builder populatedBuilder(String urlSegment, Headers headers) {
        Request.Builder ret = new Request.Builder();
        // Plain concatenation with no separator added: a base of "api/" with segment "users" gives
        // "api/users", but a base of "api" gives "apiusers".
        ret.url(baseURL+urlSegment);
        if (loggingEnabled) Log.d(TAG,"Request URL: "+baseURL+urlSegment);

        // Order matters: defaults first, then interceptor edits, then per-call headers. Each
        // per-call name is removed before it is added, so per-call values win over earlier ones
        // with the same name. If the same name appears twice in headers, only its last value
        // survives.
        applyHeadersToBuilder(ret);
        if (headers != null) for (int i = 0;i<headers.size();i++) {
            ret.removeHeader(headers.name(i));
            ret.addHeader(headers.name(i),headers.value(i));
        }
        return ret;
    }

    private void applyHeadersToBuilder(Request.Builder builder) {
        // builder.headers replaces every header already on the builder. Headers preset on a
        // caller-supplied builder are therefore lost whenever defaults exist.
        if (defaultHeaders != null) builder.headers(defaultHeaders);
        RequestInterceptor requestInterceptor = getRequestInterceptor();
        if (requestInterceptor != null) { requestInterceptor.interceptRequest(builder); }
    }

    /**
     * A null map yields a null body. If Jackson fails to serialize, the body falls back to "{}"
     * and the request still goes out.
     */
    public RequestBody bodyForParams(Map parameters) {
        if (parameters == null) return null;
        String bodyString; try {
            bodyString = objectMapper.writeValueAsString(parameters);
        }
        catch (JsonProcessingException jpe) { ALog.e("Error processing Json for body"); bodyString = "{}"; }
        if (loggingEnabled) Log.d(TAG,"RequestBody:\n"+bodyString);
        return RequestBody.create(APITools.Content.Json, bodyString);
    }

    /**
     * Returns null when requests are blocked; the callback is then never invoked. The controller
     * is attached before enqueue so its flags are in place when OkHttp calls back on its own
     * thread.
     */
    public Call call(Request request, APICallback callback) {
        // The verb methods check before building; the custom request paths rely on this check
        // alone.
        if (requestsDisabled()) return null;
        callback.setAttachedController(this);
        Call newCall = client.newCall(request);
        newCall.enqueue(callback);
        return newCall;
    }

    public Call POST(String endPoint,Map parameters, Headers headers, APICallback callback) {
        if (requestsDisabled()) return null;
        Request.Builder builder = populatedBuilder(endPoint, headers);
        Request post = builder.post(bodyForParams(parameters)).build();
        return call(post, callback);
    }

    public Call HEAD(String endPoint,Map parameters, Headers headers, APICallback callback ) {
        if (requestsDisabled()) return null;
        // GET, HEAD and DELETE put the parameters into the URL through APITools, while POST, PUT
        // and PATCH send them as a JSON body.
        Request.Builder builder = populatedBuilder(endPoint+APITools.paramsToURLParams(parameters),headers);
        Request head = builder.head().build();
        return call(head,callback);
    }

    public Call GET(String endPoint, Map parameters, Headers headers, APICallback callback) {
        if (requestsDisabled()) return null;
            Request.Builder builder = populatedBuilder(endPoint+APITools.paramsToURLParams(parameters),headers);
            Request get = builder.get().build();
        return call(get,callback);
    }

    public Call PUT(String endPoint,Map parameters, Headers headers, APICallback callback) {
        if (requestsDisabled()) return null;
        Request.Builder builder = populatedBuilder(endPoint,headers);
        Request put = builder.put(bodyForParams(parameters)).build();
        return call(put,callback);
    }

    public Call PATCH(String endPoint,Map parameters, Headers headers, APICallback callback) {
        if (requestsDisabled()) return null;
        Request.Builder builder = populatedBuilder(endPoint,headers);
        Request patch = builder.patch(bodyForParams(parameters)).build();
        return call(patch,callback);
    }

    public Call DELETE(String endPoint,Map parameters, Headers headers, APICallback callback) {
        if (requestsDisabled()) return null;
        Request.Builder builder = populatedBuilder(endPoint+APITools.paramsToURLParams(parameters),headers);
        Request delete = builder.delete().build();
        return call(delete,callback);
    }

    public Call customRequest(Request requestObject, APICallback callback) {
        return call(requestObject,callback);
    }
    public Call customRequestWithHeaders(Request.Builder builder,APICallback callback) {
        // Adds defaults and interceptor edits but keeps whatever URL the builder already holds;
        // the base URL is not applied.
        applyHeadersToBuilder(builder); return call(builder.build(), callback);
    }
    public Call partialRequest(String endPoint,Request.Builder builder, APICallback callback) {
        // Overwrites any URL already on the builder with the base URL followed by endPoint.
        builder.url(baseURL+endPoint); applyHeadersToBuilder(builder);
        return call(builder.build(),callback);
    }

    /** MULTIPART POST. */
    public Call multiPartFormPOST(String endPoint, Map parameters, Headers headers, APICallback callback) {
        if (requestsDisabled()) return null;
        MultipartBuilder bodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        // parameters must not be null, since keySet is called on it directly. Each value is turned
        // into text with ""+value, so a null value is sent as "null".
        Set keys = parameters.keySet();
        for (Object paramName : keys) {
            Headers partHeader = Headers.of("Content-Disposition",
                    "form-data; name=\""+paramName+"\"");
            // A null media type leaves the part without a Content-Type header.
            RequestBody partBody = RequestBody.create(null,""+parameters.get(paramName));
            bodyBuilder.addPart(partHeader,partBody);
        }
        RequestBody requestBody = bodyBuilder.build();
        Request.Builder builder = populatedBuilder(endPoint,headers);
        Request request = builder.post(requestBody).build();
        return call(request,callback);
    }

    public Call multiPartPOST(String endPoint, MultipartBuilder bodyBuilder, Headers headers, APICallback callback) {
        if (requestsDisabled()) return null;
        RequestBody requestBody = bodyBuilder.build();
        Request.Builder builder = populatedBuilder(endPoint,headers);
        Request request = builder.post(requestBody).build();
        return call(request,callback);
    }
    /** END MULTIPART POST. */

    /** FORM ENCODED POST. */
    public Call formPOST(String endPoint, Map parameters, Headers headers, APICallback callback) {
        if (requestsDisabled()) return null;
        FormEncodingBuilder bodyBuilder = new FormEncodingBuilder();
        Set keys = parameters.keySet();
        for (Object paramName : keys) {
            // As in the multipart version, a null map throws here and null values become the text
            // "null".
            bodyBuilder.add(""+paramName,""+parameters.get(paramName)); }

        RequestBody requestBody = bodyBuilder.build();
        Request.Builder builder = populatedBuilder(endPoint,headers);
        Request request = builder.post(requestBody).build();
        return call(request,callback);
    }
    /** END FORM ENCODED POST. */

    public final void runOnMainThread(Runnable runnable) { handler.post(runnable); }

    /**
     * Null both when no interceptor was set and when the weakly held one has been collected.
     */
    private RequestInterceptor getRequestInterceptor() {
        return requestInterceptorWeakReference == null ? null : requestInterceptorWeakReference.get();
    }

    public void setRequestInterceptor(RequestInterceptor requestInterceptor) {
        // Passing null detaches the interceptor, which also lifts any blocking it applied.
        if (requestInterceptor == null) requestInterceptorWeakReference = null;
        else requestInterceptorWeakReference = new WeakReference<RequestInterceptor>(requestInterceptor);
    }

    /**
     * interceptRequest edits each builder after the default headers and before the per-call
     * headers. requestsEnabled returning false blocks every request method, and getDisabledMessage
     * is only logged.
     */
    public interface RequestInterceptor {
        void interceptRequest(Request.Builder builder);
        boolean requestsEnabled();
        String getDisabledMessage();
    }

    /**
     * Builds a TLS context from a trust manager factory and installs its socket factory on the
     * client.
     */
    private void trustAllHosts() {
        // Use the platform's default trust managers to validate certificate chains
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
            client.setSslSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // On any failure the client keeps the socket factory it already had.
            ALog.e("Error ignoring SSL:",e.getMessage());
        }
    }

}
