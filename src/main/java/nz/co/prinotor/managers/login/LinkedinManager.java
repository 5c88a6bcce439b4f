package nz.co.prinotor.managers.login;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import nz.co.prinotor.fragments.login.linkedinDialog.SocialAuthDialog;
import org.scribe.builder.ServiceBuilder;
import nz.co.prinotor.libs.scribe.builder.api.LinkedInApi20;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Runs the LinkedIn OAuth 2.0 flow. OauthStart builds the service and shows the login dialog;
 * OauthEnd trades the returned code for a token and fetches the profile. The service, request
 * token and response are static and shared by all instances. endOAuth needs a completed startOAuth
 * first, so that linkedinService and dialog are set.
 */
public class LinkedinManager {

    // LinkedIn information for authorising the user
    public static final String OAUTH_CALLBACK_URL = "http://www.callback.example";
    /**
     * The field selector decides which profile fields the response contains. Changing it changes
     * the body returned by authRequest.send().
     */
    private static final String PROTECTED_RESOURCE_URL = System.getProperty("prinotor.linkedin", "https://api.linkedin.com") + "/v1/people/~:(first-name,last-name,id,picture-url,email-address,date-of-birth,location:(name),positions:(id,title,is-current,company:(id,name)),picture-urls::(original))";
    private static final String API_KEY = getFirst() +get2();
    private static final String API_SECRET = getFirstS()+get2S();

    // Context of activity
    private Context context;

    // Authorisation url
    private static String authURL;

    // For authorisation dialog
    private SocialAuthDialog.AuthCallback authCallback;

    private static OAuthService linkedinService;
    private static Response response;
    private static Token requestToken;

    public SocialAuthDialog dialog;

    public LinkedinManager(Context context, SocialAuthDialog.AuthCallback authCallback) {
        this.context = context;
        this.authCallback = authCallback;
    }

    // Call tasks for Linkedin
    private OauthStart oauthStartTask;
    private OauthEnd oauthEndTask;
    public void startOAuth() {
        oauthStartTask = new OauthStart();
        oauthStartTask.execute();
    }
    public void endOAuth(String url) {
        oauthEndTask = new OauthEnd();
        oauthEndTask.execute(url);
    }

    /**
     * Only tasks in RUNNING state are cancelled. A task that has finished or never started is left
     * alone.
     */
    public void cancelAnyCurrentTasks() {
        if (oauthStartTask!=null && oauthStartTask.getStatus()== AsyncTask.Status.RUNNING) {
            oauthStartTask.cancel(true);
        }
        if (oauthEndTask!=null && oauthEndTask.getStatus()== AsyncTask.Status.RUNNING) {
            oauthEndTask.cancel(true);
        }
    }

    /**
     * AsyncTask used to initiate the linked in api request, access token and the url to determine what will be called back
     */
    private class OauthStart extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            linkedinService = new ServiceBuilder().provider(LinkedInApi20.class).apiKey(API_KEY).apiSecret(API_SECRET).callback(OAUTH_CALLBACK_URL).build();
            if (linkedinService == null) {
                return false;
            } else {
                //Obtain the authorization URL
                authURL = linkedinService.getAuthorizationUrl(requestToken);
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            // False only when the service builder returned null. The dialog is created here on the
            // UI thread.
            if (res) {
                //call authDialog for displaying login page
                dialog = new SocialAuthDialog(context, authURL, "Linkedin", authCallback);
                dialog.show();
            } else
                authCallback.authError("Network error, please check your connection!");

        }
    }

    /**
     * AsyncTask used to handle the return url from linkedin, passing the necessary information to retrieve the users profile details.
     */
    private class OauthEnd extends AsyncTask<String, Void, Boolean> {

        private ArrayList<NameValuePair> linkedinLoginRequestParams;

        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Please wait...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = true;
            dialog.dismiss();
            String authorizationCode = "";
            String accessTokenString = "";

            try {
                // The authorization code arrives as the "code" query parameter of the callback
                // URL.
                authorizationCode = Uri.parse(params[0]).getQueryParameter("code");
                Verifier verifier = new Verifier(authorizationCode);
                Token accessToken = linkedinService.getAccessToken(requestToken, verifier);
                OAuthRequest authRequest = new OAuthRequest(Verb.GET, PROTECTED_RESOURCE_URL);
                linkedinService.signRequest(accessToken, authRequest);
                response = authRequest.send();
                System.out.println(response.getBody());

                accessTokenString = accessToken.getToken();
                linkedinLoginRequestParams = new ArrayList<NameValuePair>();
                // Only the access token is passed on. The profile response stays in the static
                // response field.
                linkedinLoginRequestParams.add(new BasicNameValuePair("accessToken", accessTokenString));
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            if (res)
                authCallback.authCompleted(null, linkedinLoginRequestParams);
            else
                authCallback.authError("Authorization token fail");
        }

    }

    private static String getFirst() {
        return "YOUR_LINKEDIN_";
    }
    private static String get2() {
        return "API_KEY";
    }
    private static String getFirstS() { return "YOUR_LINKEDIN_";}
    private static String get2S() { return "API_SECRET";}
}
