/*
 * Sends form-encoded or multipart POST requests to a backend on Android background threads and
 * turns each reply into a callback event. One static Apache HttpClient, a static redirect
 * recorder, a static location source and a static error code are shared by every instance. A
 * request instance gets its URL built, location fields appended and saved session cookies loaded
 * into the shared client. Then post() or postWithFile() runs a task that checks connectivity,
 * executes the POST, saves the reply cookies and reads the body. Its UI-thread step delivers
 * parsed JSON to onSuccess, or a title and message from the error code to onFail.
 */
package nz.co.prinotor.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import com.evdelix.toolkit.logging.RLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.libs.multipart.CustomMultiPartEntity;
import nz.co.prinotor.managers.HTTPManager;
import nz.co.prinotor.managers.MyLocationManager;
import nz.co.prinotor.managers.UserPrefsManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one-argument constructor must run before any request constructor, because it builds the
 * shared client and stores the location source that request constructors read.
 */
public class Http2 {

    /**
     * Base address taken from the system property when set, else the default; request paths such
     * as "api/login" are appended directly, so the value needs its trailing slash.
     */
    public static final String BASE_URL = System.getProperty("prinotor.server", "https://www.service-backend.example/");
    private HttpCallback callback;
    /**
     * Static, so every Http2 instance and task shares one connection pool and one cookie store.
     */
    public static DefaultHttpClient httpClient;

    private File file;
    private String url;
    private ArrayList<NameValuePair> params;
    /**
     * Static as well, so the last redirect seen by any request stays visible to the next request
     * until a task clears it.
     */
    private static MyRedirectHandler handler;
    private Context context;
    private UserPrefsManager userPrefs;
    /**
     * Set only by the one-argument constructor and read by request constructors to append the
     * device position.
     */
    private static MyLocationManager mlm;
    private AsyncTask<String, Void, Boolean> currentTask;
    private AsyncTask<String, Integer, Boolean> currentFileTask;
    /**
     * Static error code written by the background tasks and read by getErrorHeader, getErrorText
     * and getErrorCode; starts at -1, which matches no named case and yields the generic texts.
     */
    public static int ERROR_CODE = -1;

    /**
     * Builds the client only once; later calls return at once while httpClient is non-null,
     * keeping one pool and cookie store for the process.
     */
    public void setupHttpClient() {
        if (httpClient == null) {
            HttpParams cPoolParams = new BasicHttpParams();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(
                    new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(
                    new Scheme("https", sslSocketFactory, 443));
            ClientConnectionManager cm =
                    new ThreadSafeClientConnManager(cPoolParams, schemeRegistry);

            // The thread-safe connection manager lets several background tasks use this one client
            // at the same time.
            httpClient = new DefaultHttpClient(cm, cPoolParams);

            //Set a new connection timeout in milliseconds
            final HttpParams httpParams = new BasicHttpParams();
            // Both timeouts are 60 seconds here; BackgroundPost later replaces these params with
            // 30-second values on the same shared client.
            int timeoutConnection = 60000;
            int timeoutSocket = 60000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
            // setParams replaces the client's parameter object, so the pool params passed above no
            // longer apply to requests after this.
            httpClient.setParams(httpParams);

            // Installing the recording handler lets the tasks inspect where a redirect led after
            // execute returns.
            handler = new MyRedirectHandler();
            httpClient.setRedirectHandler(handler);
        }
    }

    /**
     * Creates no request; it only makes sure the shared client exists and records the location
     * source for later instances.
     */
    public Http2(MyLocationManager locationManager) {
        setupHttpClient();
        mlm = locationManager;
    }

    /**
     * Only a RUNNING task is cancelled; cancel(true) also interrupts the worker thread, and onFail
     * and onSuccess are then skipped because AsyncTask does not call onPostExecute for a cancelled
     * task.
     */
    public void cancelTask() {
        if (currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING) {
            currentTask.cancel(true);
        }
    }

    /**
     * Cancelling the file task also makes its progress listener abort the HTTP request at the next
     * reported chunk.
     */
    public void cancelFileTask() {
        if (currentFileTask != null && currentFileTask.getStatus() == AsyncTask.Status.RUNNING) {
            currentFileTask.cancel(true);
        }
    }

    /**
     * The given list is changed in place: "lat" and "lng" are appended to it, so a caller reusing
     * the list sends duplicates next time.
     */
    public Http2(Context appContext, String pageUrl, ArrayList<NameValuePair> postParams, HttpCallback httpCallback) {
        String completeUrl;
        if (postParams == null) postParams = new ArrayList<NameValuePair>();

        // Without a location source both fields are sent as "0" so the server always receives
        // them.
        if (mlm != null) {
            postParams.add(new BasicNameValuePair("lat", Double.toString(mlm.getLatitude())));
            postParams.add(new BasicNameValuePair("lng", Double.toString(mlm.getLongitude())));
        } else {
            postParams.add(new BasicNameValuePair("lat", "0"));
            postParams.add(new BasicNameValuePair("lng", "0"));
        }

        // url page has not been fully entered, add api to it
        if (!pageUrl.contains("home")) {
            // Any path not containing "home" gets the api prefix, for example "login" becomes
            // "api/login" and later BASE_URL plus "api/login".
            completeUrl = "api/" + pageUrl;
        } else {
            // url page fully entered, leave as is
            completeUrl = pageUrl;
        }

        params = postParams;
        callback = httpCallback;
        url = completeUrl;
        context = appContext;
        // The preferences manager is kept for checkToSaveCookies, which runs after the response
        // arrives.
        userPrefs = new UserPrefsManager(context);

        // before we send out request lets see if we have some cookies saved
        final String savedSessionCookie = userPrefs.getCookieSessionId();
        final String savedTokenCookie = userPrefs.getCookieTokenId();

        // Saved cookies are restored only when both strings exist and the shared store is empty,
        // so live cookies already held by the client are never replaced; httpClient must already
        // be built at this point.
        if (savedSessionCookie != null && savedTokenCookie != null) {
            // After clearCookies empties the store, the next request constructor reloads the saved
            // pair from preferences, because clearing does not touch them.
            if (httpClient.getCookieStore().getCookies().size() == 0) {
                final CookieStore cookieStore = new BasicCookieStore();
                Cookie sessionCookie = decodeCookie(savedSessionCookie);
                Cookie tokenCookie = decodeCookie(savedTokenCookie);
                cookieStore.addCookie(sessionCookie);
                cookieStore.addCookie(tokenCookie);
                httpClient.setCookieStore(cookieStore);
            }
        }
    }

    /**
     * Same setup as the three-callback constructor, plus the file that postWithFile sends as the
     * "picture" part.
     */
    public Http2(Context appContext, String pageUrl, ArrayList<NameValuePair> postParams, File uploadFile, HttpCallback httpCallback) {
        String completeUrl;

        if (postParams == null) postParams = new ArrayList<NameValuePair>();

        if (mlm != null) {
            postParams.add(new BasicNameValuePair("lat", Double.toString(mlm.getLatitude())));
            postParams.add(new BasicNameValuePair("lng", Double.toString(mlm.getLongitude())));
        } else {
            postParams.add(new BasicNameValuePair("lat", "0"));
            postParams.add(new BasicNameValuePair("lng", "0"));
        }

        // url page has not been fully entered, add api to it
        if (!pageUrl.contains("home")) {
            completeUrl = "api/" + pageUrl;
        } else {
            // url page fully entered, leave as is
            completeUrl = pageUrl;
        }

        params = postParams;
        callback = httpCallback;
        url = completeUrl;
        context = appContext;
        file = uploadFile;
        userPrefs = new UserPrefsManager(context);

        // before we send out request lets see if we have some cookies saved
        final String savedSessionCookie = userPrefs.getCookieSessionId();
        final String savedTokenCookie = userPrefs.getCookieTokenId();

        if (savedSessionCookie != null && savedTokenCookie != null) {
            if (httpClient.getCookieStore().getCookies().size() == 0) {
                final CookieStore cookieStore = new BasicCookieStore();
                Cookie sessionCookie = decodeCookie(savedSessionCookie);
                Cookie tokenCookie = decodeCookie(savedTokenCookie);
                cookieStore.addCookie(sessionCookie);
                cookieStore.addCookie(tokenCookie);
                httpClient.setCookieStore(cookieStore);
            }
        }
    }

    /**
     * Starts the form POST on AsyncTask's executor and keeps the task so cancelTask can stop it;
     * the URL is the relative path built in the constructor.
     */
    public AsyncTask<String, Void, Boolean> post() {
        currentTask = new BackgroundPost().execute(url);
        return currentTask;
    }

    /**
     * Starts the multipart upload; the returned task reports percent progress through the
     * callback.
     */
    public AsyncTask<String, Integer, Boolean> postWithFile() {
        currentFileTask = new BackgroundPostWithFile().execute(url);
        return currentFileTask;
    }

    /**
     * Every request gets the fixed User-Agent, and the Access-Token header is added only while
     * HTTPManager holds a token, so logged-out calls send none.
     */
    private HttpPost newHttpPost(String url) {
        HttpPost httpPost = new HttpPost(url);
        String userAgent = "App-Android/1.5";
        httpPost.setHeader("User-Agent", userAgent);
        // send the access token in the post header when we have one
        if (HTTPManager.getInstance().accessToken != null) {
            // The token is read twice from the singleton, so a change between the check and the
            // read would send the newer value.
            httpPost.setHeader("Access-Token", HTTPManager.getInstance().accessToken);
        }

        return httpPost;
    }

    /**
     * Default redirect behaviour, with the resolved target kept in a public field for the tasks to
     * inspect after execute.
     */
    public class MyRedirectHandler extends DefaultRedirectHandler {

        public URI lastRedirectedUri;

        @Override
        public boolean isRedirectRequested(org.apache.http.HttpResponse response, HttpContext context) {
            return super.isRedirectRequested(response, context);
        }

        @Override
        public URI getLocationURI(org.apache.http.HttpResponse response, HttpContext context) throws ProtocolException {
            // Called once per redirect hop, so after a chain the field holds the last target.
            lastRedirectedUri = super.getLocationURI(response, context);
            return lastRedirectedUri;
        }

    }

    /**
     * Runs the multipart upload off the UI thread, reporting percent progress and ending in
     * onSuccess or onFail.
     */
    private class BackgroundPostWithFile extends AsyncTask<String, Integer, Boolean> {

        private String response = "";
        private InputStream input;
        private HttpPost httpPost;
        /**
         * Set from the entity length before execute, so the listener divides by the full body
         * size.
         */
        private long totalSize;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the network work starts.
            callback.onStart();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Only the first value is forwarded, as an integer percent from 0 up to 100.
            callback.onProgressUpdate(progress[0]);
        }

        @Override
        protected Boolean doInBackground(String... url) {

            HttpParams httpParams = new BasicHttpParams();
            final int timeoutConnection = 60000;
            int timeoutSocket = 60000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

            // With no active connected network the task ends at once with NO_CONNECTION, and
            // onPostExecute reports it.
            if (!checkInternetConnection()) {
                ERROR_CODE = AppConstants.NO_CONNECTION;
                return false;
            }

            // url page has not been fully entered, add base_url to it
            String theUrl = BASE_URL + url[0];
            // Example: url "api/upload" becomes BASE_URL + "api/upload".
            httpPost = newHttpPost(theUrl);
            // The listener is called as bytes are written; on cancellation it aborts the request,
            // which makes execute throw and end the task with an error.
            CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
                @Override
                public void transferred(long num) {

                    if (isCancelled()) {
                        httpPost.abort();
                    }
                    // Example: totalSize 2000 and num 500 gives 500/2000*100 = 25 percent.
                    publishProgress((int) ((num / (float) totalSize) * 100));
                }
            });

            // The picture part is optional; without a file only the string fields are sent.
            if (file != null) {
                FileBody fb = new FileBody(file, "image/jpeg");
                multipartContent.addPart("picture", fb);
            }

            // Each form pair, including the appended lat and lng, becomes its own text part; a
            // pair whose encoding fails is left out.
            for (int i = 0; i < params.size(); i++) {
                try {
                    multipartContent.addPart(params.get(i).getName(), new StringBody(params
                            .get(i).getValue()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // totalSize is measured once every part, the picture and the string fields, is added.
            totalSize = multipartContent.getContentLength();

            // The entity must be set after totalSize is read, since the listener runs only once
            // execute writes the body.
            httpPost.setEntity(multipartContent);
            try
            {
                // Redirects are followed inside execute, and the cookie store already holds any
                // cookies set by the reply.
                HttpResponse myHttpResData = httpClient.execute(httpPost);
                int statusCode = myHttpResData.getStatusLine().getStatusCode();
                // A redirect of this upload is not for the next plain request to see.
                handler.lastRedirectedUri = null;

                // before we process let's see if we have any cookies and save them
                checkToSaveCookies(false);

                //statusCode==200 means everything was okay
                if (statusCode != 200) {
                    RLog.i(
                            "*************************HTTP Status not okay!***********************************");
                    Log.w(getClass().getSimpleName(),
                            "Error " + statusCode + " for URL " + url[0]);
                    // A non-200 status ends the task with HTTP_STATUS_NOT_OKAY before any body is
                    // read.
                    ERROR_CODE = AppConstants.HTTP_STATUS_NOT_OKAY;
                    httpPost.abort();
                    return false;
                }

                // parse request data
                HttpEntity responseEntity = myHttpResData.getEntity();
                InputStream httpResponseStream = null;

                try {
                    httpResponseStream = responseEntity.getContent();
                } catch (IllegalStateException e) {
                    httpPost.abort();
                    e.printStackTrace();
                } catch (IOException e) {
                    httpPost.abort();
                    e.printStackTrace();
                }

                RLog.i(
                        "*************************HTTP RESPONSE***********************************");
                // The reader uses the platform default charset to decode the body.
                InputStreamReader responseReader = new InputStreamReader(httpResponseStream);
                response = easyToRead(responseReader);
                RLog.e(response);

            }
            catch (ClientProtocolException e)
            {
                RLog.i(
                        "*************************Client Protocol Exception***********************************");
                ERROR_CODE = AppConstants.CLIENT_PROTOCOL_EXCEPTION;
                httpPost.abort();
                e.printStackTrace();
                return false;
            }
            catch (IOException e)
            {
                ERROR_CODE = AppConstants.SERVER_TIME_OUT;
                httpPost.abort();
                RLog.i("*************************Server timeout***********************************");
                e.printStackTrace();
                return false;
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The request is aborted on success too, releasing its pooled connection without
            // draining anything left in the stream.
            httpPost.abort();
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // True only when a 200 reply was read; false carries whatever ERROR_CODE was set in
            // doInBackground.
            if (result) {
                try {
                    // Only a body starting with "{" is parsed. A JSON array, leading whitespace, an
                    // HTML error page or a body that fails to parse ends as BAD_JSON.
                    if (response.startsWith("{")) {
                        // all requests should be json
                        // because the response can be html if 404 etc..
                        callback.onSuccess(new JSONObject(response));
                    } else {
                        // all post requests should be returning a valid json string
                        // setting fail to true and calling onFail method
                        ERROR_CODE = AppConstants.BAD_JSON;
                        callback.onFail(getErrorHeader(), getErrorText());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ERROR_CODE = AppConstants.BAD_JSON;
                    callback.onFail(getErrorHeader(), getErrorText());
                }
            } else {
                // if everything was okay then return processed
                // if there were errors return fail!!
                callback.onFail(getErrorHeader(), getErrorText());
            }
        }
    }

    /**
     * Stores the session and token cookies from the shared store into preferences as hex strings,
     * so a later constructor can restore them.
     */
    private void checkToSaveCookies(boolean creatingASession) {
        // go through the cookies that we receive with this request
        // these values are null by default
        final String savedSessionCookie = userPrefs.getCookieSessionId();
        final String savedTokenCookie = userPrefs.getCookieTokenId();
        Cookie sessionCookie = null;
        Cookie tokenCookie = null;

        // Reads the whole shared store, so cookies left by earlier requests are saved as well as
        // new ones.
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        if (cookies.isEmpty()) {
            Log.d("HTTP2", "no cookies received");
        } else {
            // Matches names exactly; if a name appears twice, the later entry in the list wins.
            for (int i = 0; i < cookies.size(); i++) {
                if (cookies.get(i).getName().contentEquals("PHPSESSID")) {
                    sessionCookie = cookies.get(i);
                } else if (cookies.get(i).getName().contentEquals("token")) {
                    tokenCookie = cookies.get(i);
                }
            }
        }

        // Both cookies are wrapped even when one was not found, and the encoded result is compared
        // with the saved string.
        SerializableCookie serializableSessionCookie = new SerializableCookie(sessionCookie);
        final String encodedSessionCookie = encodeCookie(serializableSessionCookie);
        SerializableCookie serializableTokenCookie = new SerializableCookie(tokenCookie);
        final String encodedTokenCookie = encodeCookie(serializableTokenCookie);

        // store the encoded cookies whenever they differ from the saved values
        if (savedSessionCookie == null) {
            // don't have session cookie yet
            // but have received some so save it
            userPrefs.setCookieSessionId(encodedSessionCookie);
            // Each changed value is committed at once, so one response can commit twice.
            userPrefs.commit();
        } else if (!savedSessionCookie.equals(encodedSessionCookie)) {
            // the two cookies are different
            userPrefs.setCookieSessionId(encodedSessionCookie);
            userPrefs.commit();
        }

        if (savedTokenCookie == null) {
            // don't have token cookie yet
            // but have received some so save it
            userPrefs.setCookieTokenId(encodedTokenCookie);
            userPrefs.commit();
        } else if (!savedTokenCookie.equals(encodedTokenCookie)) {
            // the two cookies are different
            userPrefs.setCookieTokenId(encodedTokenCookie);
            userPrefs.commit();
        }
    }

    /**
     * Runs a form-encoded POST off the UI thread and maps the outcome onto the callback.
     */
    private class BackgroundPost extends AsyncTask<String, Void, Boolean> {

        private String response = "";
        /**
         * Set for login and facebook paths and handed to checkToSaveCookies.
         */
        private boolean creatingASession;

        @Override
        protected void onPreExecute() {
            callback.onStart();
        }

        @Override
        protected Boolean doInBackground(String... url) {

            HttpParams httpParams = new BasicHttpParams();
            final int timeoutConnection = 30000;
            int timeoutSocket = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
            if (httpClient == null) {
                setupHttpClient();
            }
            // This replaces the shared client's params, so every later request, uploads included,
            // uses these 30-second timeouts.
            httpClient.setParams(httpParams);

            // No network gives NO_CONNECTION without touching the server.
            if (!checkInternetConnection()) {
                ERROR_CODE = AppConstants.NO_CONNECTION;
                return false;
            }

            // we are creating a session if the url called is for login or facebook page
            if (url[0].contains("login") || url[0].contains("facebook"))
                creatingASession = true;

            // url page has not been fully entered, add base_url to it
            String theUrl = BASE_URL + url[0];
            // Example: "api/login" becomes BASE_URL + "api/login".
            HttpPost httpPost = newHttpPost(theUrl);
            try
            {

                // With no pairs no entity is set and the POST is sent with an empty body; lat and
                // lng are always appended in the constructor.
                if (!params.isEmpty()) {
                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                }

                // Cookies set during execute land in the shared store and are persisted on the
                // next line, before the status is checked.
                HttpResponse myHttpResData = httpClient.execute(httpPost);
                int statusCode = myHttpResData.getStatusLine().getStatusCode();

                // before we process let's see if we have any cookies and save them
                checkToSaveCookies(creatingASession);

                //statusCode==200 means everything was okay
                if (statusCode != 200) {
                    System.out.println(
                            "*************************HTTP Status not okay!***********************************");
                    Log.w(getClass().getSimpleName(),
                            "Error " + statusCode + " for URL " + url[0]);
                    ERROR_CODE = AppConstants.HTTP_STATUS_NOT_OKAY;
                    httpPost.abort();
                    return false;
                }

                // parse request data
                HttpEntity responseEntity = myHttpResData.getEntity();
                InputStream httpResponseStream = null;

                // A redirect whose target contains "/user" means the session is no longer
                // accepted, and it is reported as NOT_LOGGEDIN_REDIRECT. Any other redirect's page
                // is read as the answer. The field is cleared so the next request starts fresh.
                if (handler.lastRedirectedUri != null) {
                    // this redirected, if so then we weren't successful in our request and need to properly log them out

                    // redirected because trying to access pages that need a user login
                    if (handler.lastRedirectedUri.toString().contains("/user")) {
                        ERROR_CODE = AppConstants.NOT_LOGGEDIN_REDIRECT;
                        handler.lastRedirectedUri = null;
                        httpPost.abort();
                        return false;
                    }

                    handler.lastRedirectedUri = null;
                }

                try {
                    httpResponseStream = responseEntity.getContent();
                } catch (IllegalStateException e) {
                    httpPost.abort();
                    e.printStackTrace();
                } catch (IOException e) {
                    httpPost.abort();
                    e.printStackTrace();
                }

                System.out.println(
                        "*************************HTTP RESPONSE***********************************");
                InputStreamReader responseReader = new InputStreamReader(httpResponseStream);
                response = easyToRead(responseReader);
                System.out.println(response);

            }
            catch (ClientProtocolException e)
            {
                System.out.println(
                        "*************************Client Protocol Exception***********************************");
                ERROR_CODE = AppConstants.CLIENT_PROTOCOL_EXCEPTION;
                // A redirect recorded before the protocol error is checked the same way, so a
                // "/user" target still reports NOT_LOGGEDIN_REDIRECT instead of a protocol error.
                if (handler.lastRedirectedUri != null) {
                    // this redirected, if so then we weren't successful in our request and need to properly log them out

                    // redirected because trying to access pages that need a user login
                    if (handler.lastRedirectedUri.toString().contains("/user")) {
                        ERROR_CODE = AppConstants.NOT_LOGGEDIN_REDIRECT;
                        handler.lastRedirectedUri = null;
                        httpPost.abort();
                        return false;
                    }

                    httpPost.abort();
                    handler.lastRedirectedUri = null;
                }

                httpPost.abort();
                e.printStackTrace();
                return false;
            }
            catch (IOException e)
            {
                ERROR_CODE = AppConstants.SERVER_TIME_OUT;
                httpPost.abort();
                System.out.println("*************************Server timeout***********************************");
                e.printStackTrace();
                return false;
            }

            // Aborting releases the pooled connection; the body has already been read into
            // response.
            httpPost.abort();
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                try {
                    // Only an object body is accepted; an array or anything before the opening
                    // brace ends as BAD_JSON.
                    if (response.startsWith("{")) {
                        // all requests should be json
                        // because the response can be html if 404 etc..
                        callback.onSuccess(new JSONObject(response));
                    } else {
                        // all post requests should be returning a valid json string
                        // setting fail to true and calling onFail method
                        ERROR_CODE = AppConstants.BAD_JSON;
                        callback.onFail(getErrorHeader(), getErrorText());
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                    ERROR_CODE = AppConstants.BAD_JSON;
                    callback.onFail(getErrorHeader(), getErrorText());
                }
            } else {
                // if everything was okay then return processed
                // if there were errors return fail!!
                callback.onFail(getErrorHeader(), getErrorText());
            }

            // we are finished, reset the session flag
            creatingASession = false;
        }

    }

    /**
     * Joins lines with no separator, so line breaks in the body are dropped; an IOException
     * partway through returns the text read so far.
     */
    public String easyToRead(InputStreamReader inputStreamReader) {
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String bufferedStrChunk = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            // readLine strips each line terminator, which is why the parts are joined without one.
            while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                stringBuilder.append(bufferedStrChunk);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.out.println(stringBuilder.toString());

        return stringBuilder.toString();
    }

    /**
     * True only when an active network exists and reports both available and connected.
     */
    private boolean checkInternetConnection() {
        final ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        return conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected();
    }

    /**
     * Serializes the wrapper with Java object serialization and returns the bytes as uppercase
     * hex; null input or a serialization failure gives null.
     */
    protected String encodeCookie(SerializableCookie cookie) {
        if (cookie == null)
            return null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(os);
            outputStream.writeObject(cookie);
        } catch (Exception e) {
            return null;
        }

        // Example: bytes 0x0A, 0xFF become "0AFF".
        return byteArrayToHexString(os.toByteArray());
    }

    /**
     * Reverses encodeCookie: hex to bytes, then deserializes a SerializableCookie and unwraps it;
     * any failure is logged and null is returned.
     */
    protected Cookie decodeCookie(String cookieString) {
        byte[] bytes = hexStringToByteArray(cookieString);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        Cookie cookie = null;
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            // The cast expects the stream to hold a SerializableCookie as written by encodeCookie;
            // any other class lands in the catch.
            cookie = ((SerializableCookie) objectInputStream.readObject()).getCookie();
        } catch (Exception exception) {
            Log.d("Sercookie", "decodeCookie failed", exception);
        }
        return cookie;
    }

    /**
     * Each byte becomes exactly two hex digits, so the length is always twice the byte count.
     */
    protected String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte element : bytes) {
            // Masking turns a signed byte into 0 to 255, for example -1 becomes 255 and prints as
            // "ff" before upper-casing.
            int v = element & 0xff;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     * Expects an even-length string of hex digits, as produced by byteArrayToHexString.
     */
    protected byte[] hexStringToByteArray(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Example: "0A" gives (0 << 4) + 10 = 10, and "FF" gives 240 + 15 = 255, stored as
            // byte -1.
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Empties only the shared client's store; saved preference strings remain and are restored by
     * the next request constructor.
     */
    public static void clearCookies() {
        httpClient.getCookieStore().clear();
    }

    /**
     * Maps ERROR_CODE to the user message; several codes share the generic apology, and any
     * unlisted code, the initial -1 included, gets it too.
     */
    private String getErrorText() {

        return (ERROR_CODE == AppConstants.BAD_JSON) ?
                "Apologies, something's gone wrong on our end. Please try again later." :
                (ERROR_CODE == AppConstants.SERVER_TIME_OUT) ?
                        "Your connection has timed out, please try again." :
                        (ERROR_CODE == AppConstants.NO_CONNECTION) ?
                                "No network connection could be detected. Please check your settings." :
                                (ERROR_CODE == AppConstants.CLIENT_PROTOCOL_EXCEPTION) ?
                                        "Apologies, something's gone wrong on our end. Please try again later." :
                                        (ERROR_CODE == AppConstants.HTTP_STATUS_NOT_OKAY) ?
                                                "Apologies, something's gone wrong on our end. Please try again later." :
                                                (ERROR_CODE == AppConstants.NOT_LOGGEDIN_REDIRECT) ?
                                                        "You have been logged out from another device, please re-login." :
                                                        "Apologies, something's gone wrong on our end. Please try again later.";

    }

    /**
     * Gives the short title for the same code; an unmatched code gives "Unexpected Error", and
     * HTTP_STATUS_NOT_OKAY is titled "Bad Gateway" whatever the status was.
     */
    private String getErrorHeader() {
        return (ERROR_CODE == AppConstants.BAD_JSON) ?
                "Bad Json Response" :
                (ERROR_CODE == AppConstants.SERVER_TIME_OUT) ?
                        "Server Timeout" :
                        (ERROR_CODE == AppConstants.NO_CONNECTION) ?
                                "No network connection" :
                                (ERROR_CODE == AppConstants.CLIENT_PROTOCOL_EXCEPTION) ?
                                        "Client Protocol Exception" :
                                        (ERROR_CODE == AppConstants.HTTP_STATUS_NOT_OKAY) ?
                                                "Bad Gateway" :
                                                (ERROR_CODE == AppConstants.NOT_LOGGEDIN_REDIRECT) ?
                                                        "Login Error" :
                                                        "Unexpected Error";
    }

    /**
     * Returns the static code, so it reflects the last failure of any instance, not just this one.
     */
    public int getErrorCode() {
        return ERROR_CODE;
    }
}
