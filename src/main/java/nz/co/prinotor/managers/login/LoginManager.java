/*
 * Keeps the signed-in member in a static field and runs login against the server. Email login
 * first wipes the previous session, POSTs the credentials through HTTPManager, keeps any returned
 * access token in HTTPManager and in UserPrefsManager, registers or re-sends the GCM id, then
 * fetches the profile and reports the outcome to the caller's callback. Social login follows the
 * same token, GCM and profile steps through Http2 against a Facebook or LinkedIn endpoint, but
 * does not clear old data first. checkIfServerThinksYouAreLoggedIn only logs the server's reply
 * and returns nothing to its caller.
 */
package nz.co.prinotor.managers.login;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

import com.valnetia.appdatabase.DatabaseManager;
import com.evdelix.apimanager.APICallback;
import com.evdelix.apimanager.APIParams;
import com.evdelix.toolkit.logging.RLog;

import java.util.ArrayList;

import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.customViews.MyAlertDialogFragment;
import nz.co.prinotor.gcm.GCMHelper;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.http.HttpCallback;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managed.KEAMessage;
import nz.co.prinotor.managers.HTTPManager;
import nz.co.prinotor.managers.MemberManager;
import nz.co.prinotor.managers.UserPrefsManager;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
    private static final String TAG = LoginManager.class.getSimpleName();

    // cached login information
    public static KEAMember currentMember = null;

    // current users member ID
    public static String currentID() {
        // Returns null while no member is cached, for example right after clearLoginData.
        return (currentMember == null ? null : currentMember.memberId);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Login Callback

    public interface LoginEmailCallback {
        /**
         * Called synchronously, before the login request is sent.
         */
        void loginStart();
        void loginError();
        /**
         * Used both when the login POST fails and when login succeeds but the profile fetch then
         * fails.
         */
        void loginFail();
        /**
         * Called only after both the login and the profile fetch succeed.
         */
        void loginSuccess();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Log out


    public static void clearLoginData(Context baseContext) {
        UserPrefsManager prefs = new UserPrefsManager(baseContext.getApplicationContext());
        currentMember = null;
        HTTPManager.getInstance().dumpToken(baseContext);

        // These fields are overwritten with placeholder strings rather than removed, so afterwards
        // they read as these values, not as empty.
        prefs.setFacebookProfileId("nullfacebookid");
        prefs.setLinkedinProfileId("nulllinkedinid");
        prefs.setAdmin("nulladmin");
        prefs.setLastLogin("nulllastlogin");
        prefs.commit();

        // Cached members and messages are deleted so rows from the previous user do not remain in
        // the local database.
        DatabaseManager.getInstance().destroyAllForClass(KEAMember.class);
        DatabaseManager.getInstance().destroyAllForClass(KEAMessage.class);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Login With Email

    public static void sendEmailLoginRequest(String email, String password, final ActionBarActivity ac, final LoginEmailCallback loginEmailCallback) {
        // Runs before the request, so the old token and cached data are gone even if this login
        // fails.
        clearLoginData(ac);

        APIParams p = new APIParams()
                .with("Email", email)
                .with("Password", password);

        RLog.d("Logging in with email", email);
        loginEmailCallback.loginStart();

        HTTPManager.getInstance().POST("login", p, new APICallback() {
            @Override
            public void onResult(boolean success, int statusCode, String errorMessage, Object response) {
                if (success) {
                    JSONObject loginResponse = (JSONObject) response;

                    Context appContext = ac.getApplicationContext();

                    // optString yields an empty string when the key is absent, so a missing token
                    // is simply not stored; the GCM step and the profile fetch still run.
                    String accessToken = loginResponse.optString("access_token");

                    if (accessToken != null && accessToken.length() != 0) {
                        // The token is held in memory on HTTPManager and also persisted in prefs.
                        HTTPManager.getInstance().accessToken = accessToken;
                        UserPrefsManager userPrefsManager = new UserPrefsManager(appContext);
                        userPrefsManager.setAccessToken(accessToken);
                        userPrefsManager.commit();
                    }

                    GCMHelper gcmHelper = new GCMHelper(appContext);
                    String regid = gcmHelper.getRegistrationId(appContext);

                    // An empty id, or one containing "error", starts a new background
                    // registration; any other id is sent to the server again.
                    if (TextUtils.isEmpty(regid) || regid.contains("error")) {
                        gcmHelper.registerInBackground(ac, AppConstants.GCM_SENDER_ID);
                    } else {
                        gcmHelper.sendRegistrationToServer(ac, regid);
                    }

                    // The caller's result depends on this profile fetch, not on the login response
                    // alone.
                    MemberManager.getInstance().fetchProfile(new APICallback() {
                        @Override
                        public void onResult(boolean isSuccess, int statusCode, String errorMessage, Object response) {
                            if (isSuccess) {
                                loginEmailCallback.loginSuccess();
                            } else {
                                loginEmailCallback.loginFail();
                            }
                        }
                    });
                } else {
                    // The caller is told first, then an alert shows the server's errorMessage
                    // using the activity's support fragment manager.
                    loginEmailCallback.loginFail();
                    DialogFragment errorMessagesFragment = MyAlertDialogFragment.newInstance("Error logging in", errorMessage);
                    errorMessagesFragment.show(ac.getSupportFragmentManager(), "dialog");
                }
            }
        });

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Login With Social Network

    public interface SocialLoginCallback {
        void onSuccess();

        void onSuccessFalse();

        void onFail();
    }

    /**
     * Integer codes passed as loginRequestType to sendCheckSocialLoginRequest.
     */
    public static final class RequestType {
        public static final int FACEBOOK = 0;
        public static final int LINKEDIN = 1;
    }

    public static void sendCheckSocialLoginRequest(ArrayList<NameValuePair> params, final Activity activity, int loginRequestType, final SocialLoginCallback callback) {
        // Any other type leaves the url empty, and the request is still posted with that empty
        // path.
        String url = "";
        if (loginRequestType == RequestType.FACEBOOK) {
            url = "user/facebook";
        } else if (loginRequestType == RequestType.LINKEDIN) {
            url = "user/linkedin";
        }

        // The params list goes to Http2 unchanged; no previous session data is cleared here.
        Http2 myPoster = new Http2(activity, url, params, new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject response) {
                // toString(2) can throw JSONException, which the catch below turns into
                // onSuccessFalse.
                try {
                    // show result as a string
                    RLog.i(response.toString(2));

                    Context appContext = activity.getApplicationContext();

                    String accessToken = response.optString("access_token");

                    // Unlike email login, the GCM and profile steps run only when a non-empty
                    // token came back; otherwise the caller gets onSuccessFalse.
                    if (accessToken != null && accessToken.length() != 0) {
                        HTTPManager.getInstance().accessToken = accessToken;
                        UserPrefsManager userPrefsManager = new UserPrefsManager(appContext);
                        userPrefsManager.setAccessToken(accessToken);
                        userPrefsManager.commit();

                        GCMHelper gcmHelper = new GCMHelper(appContext);
                        String regid = gcmHelper.getRegistrationId(appContext);

                        if (TextUtils.isEmpty(regid) || regid.contains("error")) {
                            gcmHelper.registerInBackground(activity, AppConstants.GCM_SENDER_ID);
                        } else {
                            gcmHelper.sendRegistrationToServer(activity, regid);
                        }

                        // update member info
                        MemberManager.getInstance().fetchProfile(new APICallback() {
                            @Override
                            public void onResult(boolean isSuccess, int statusCode, String errorMessage, Object response) {
                                // onSuccess needs both a token and a successful profile fetch; a
                                // failed fetch maps to onSuccessFalse.
                                if (isSuccess) {
                                    callback.onSuccess();
                                } else {
                                    callback.onSuccessFalse();
                                }
                            }
                        });
                    } else {
                        callback.onSuccessFalse();
                    }
                } catch (JSONException e) {
                    callback.onSuccessFalse();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String header, String message) {
                // A request failure maps to onFail, kept apart from onSuccessFalse, which means
                // the server answered without a usable login.
                RLog.e("SocialLoginHelper onFail", header, message);
                callback.onFail();
            }

            @Override
            public void onProgressUpdate(Integer... values) {

            }
        });

        myPoster.post();
    }

    /**
     * Posts to "user/logout" with no parameters; an empty onFail means request failures are
     * ignored.
     */
    public static void checkIfServerThinksYouAreLoggedIn(Activity ac) {
        Http2 myPoster = new Http2(ac.getApplicationContext(), "user/logout", null, new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // show result as a string
                    RLog.i(response.toString(2));
                    // The boolean is read and discarded; if "success" is missing or not a boolean,
                    // the JSONException is only printed.
                    response.getBoolean("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String header, String message) {

            }

            @Override
            public void onProgressUpdate(Integer... values) {

            }
        });

        myPoster.post();
    }
}
