/*
 * Signs a user in by email and password, by Facebook or by LinkedIn, and closes both this fragment
 * and the landing page once the server accepts the login. onAttach takes the host activity as
 * mCallback, and onCreateView then uses it to get the location manager. onCreateView also binds
 * each button with its blank twin and spinner and registers SessionStatusCallback with the
 * Facebook session. Each login swaps its button for the blank copy plus a spinner and sets
 * disabledInteraction so onClick drops taps. The result callbacks restore both. Facebook and
 * LinkedIn both end in sendCheckLoginRequest, which sends their parameters to LoginManager.
 */
package nz.co.prinotor.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.evdelix.toolkit.logging.RLog;

import java.util.ArrayList;

import nz.co.prinotor.R;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.fragments.login.linkedinDialog.SocialAuthDialog;
import nz.co.prinotor.managers.MyLocationManager;
import nz.co.prinotor.managers.login.FacebookManager;
import nz.co.prinotor.managers.login.LinkedinManager;
import nz.co.prinotor.managers.login.LoginManager;
import nz.co.prinotor.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fragment that does login via email, Facebook and Linkedin.
 */
public class FragmentLogin extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach from the host activity and used both for the location manager and for
     * navigating between login screens.
     */
    FragmentsInterface mCallback;

    /**
     * Each social button has a blank twin and a progress bar: while a request is pending the
     * button is GONE and the twin and spinner are VISIBLE, and the result callbacks swap them
     * back.
     */
    private Button facebookButton, linkedinButton;
    private Button facebookButtonBlank, linkedinButtonBlank;
    private ProgressBar facebookLoading, linkedinLoading;

    private Button signInButton;
    private Button signInButtonBlank;

    private ProgressBar signInButtonLoading;
    private EditText emailInput, passwordInput;

    private Button logout;

    private TextView forgotYourPasswordText;

    /**
     * Receives Facebook session state changes; it is handed to FacebookManager.setupSession in
     * onCreateView.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    /**
     * Set only by a Facebook button click, so session state changes that arrive before a click
     * send nothing to the server; cleared on the first opened state, so a later callback does not
     * send a second request.
     */
    private boolean loginButtonClicked = false;
    /**
     * Supplies the latitude and longitude that go into the Facebook login parameters.
     */
    private MyLocationManager mlm;

    /**
     * Null until the first LinkedIn click, which is why onStop checks it; each click replaces it
     * with a new instance.
     */
    private LinkedinManager linkedinHelper;

    // disable interactions while waiting for a login request etc
    private boolean disabledInteraction = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        super.setGoogleAnalyticsScreenName("login");

        // pan the window so the keypad doesn't cover the focused field
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // facebook and linkedin buttons
        linkedinButton = (Button) rootView.findViewById(R.id.linkedinButton);
        linkedinButton.setOnClickListener(this);
        linkedinButtonBlank = (Button) rootView.findViewById(R.id.linkedinButtonBlank);
        linkedinLoading = (ProgressBar) rootView.findViewById(R.id.linkedinLoading);

        facebookButton = (Button) rootView.findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(this);
        facebookButtonBlank = (Button) rootView.findViewById(R.id.facebookButtonBlank);
        facebookLoading = (ProgressBar) rootView.findViewById(R.id.facebookLoading);

        // email and password sign in button
        signInButton = (Button) rootView.findViewById(R.id.signInButton);
        signInButton.setOnClickListener(this);
        signInButtonBlank = (Button) rootView.findViewById(R.id.signInButtonBlank);
        signInButtonLoading = (ProgressBar) rootView.findViewById(R.id.signInLoading);

        // email and password fields
        emailInput = (EditText) rootView.findViewById(R.id.emailInput);
        passwordInput = (EditText) rootView.findViewById(R.id.passwordInput);
        // Sets the default typeface and then re-applies masking, so the password shows in the
        // normal font but its characters stay hidden.
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());

        forgotYourPasswordText = (TextView) rootView.findViewById(R.id.forgotYourPasswordText);
        forgotYourPasswordText.setOnClickListener(this);

        logout = (Button) rootView.findViewById(R.id.logout);
        logout.setOnClickListener(this);

        // Relies on onAttach, which runs before onCreateView, having already set mCallback;
        // otherwise this line would throw.
        mlm = mCallback.getMyLocationManager();

        // check if facebook session already exists
        FacebookManager.setupSession(savedInstanceState,
                getActivity(),
                statusCallback,
                mlm);

        // Clears the flag for the new view, so taps work even if an earlier request never reported
        // back before the old view was destroyed.
        disabledInteraction = false;

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement FragmentsInterface fails here on attach, with its name in
        // the message, rather than later at the first use of mCallback.
        try {
            mCallback = (FragmentsInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentsInterface");
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the Facebook session in the bundle that setupSession later gets back as
        // savedInstanceState.
        FacebookManager.saveSession(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with setupSession in onCreateView, so the status callback is released together
        // with the views it updates.
        FacebookManager.removeCallback();

        // return keypad to original state
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels pending LinkedIn work when the fragment stops; only the most recently created
        // helper is reached.
        if (linkedinHelper != null) {
            linkedinHelper.cancelAnyCurrentTasks();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result of the Facebook login screen to the active session, which is how the
        // session can reach the opened state that SessionStatusCallback acts on.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        // While a login request is pending, every tap is dropped, including forgot password and
        // logout.
        if (disabledInteraction) return;

        switch (v.getId()) {
            case R.id.facebookButton:
                onFacebookLoginClick();
                break;
            case R.id.linkedinButton:
                onLinkedinLoginClick();
                break;
            case R.id.signInButton:
                loginWithEmail();
                break;
            case R.id.forgotYourPasswordText:
                forgotPassword();
                break;
            case R.id.logout:
                // The logout button only asks LoginManager to check the server's view of the login
                // state.
                LoginManager.checkIfServerThinksYouAreLoggedIn(getActivity());
                break;
        }
    }

    /**
     * Facebook login
     */
    private void onFacebookLoginClick() {

        // Marks that the next opened session comes from this click, so SessionStatusCallback will
        // send the server request.
        loginButtonClicked = true;

        FacebookManager.openSession(this);

    }

    /**
     * Launched when the main email sign in button is clicked. Sends an email login request
     * with the entered email and password.
     */
    public void loginWithEmail() {

        // Both fields are sent as typed: an empty email or password is not rejected here.
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        // Set before the request is sent; the button swap itself happens when LoginManager calls
        // loginStart.
        disabledInteraction = true;

        LoginManager.LoginEmailCallback loginEmailCallback = new LoginManager.LoginEmailCallback() {

            @Override
            public void loginStart() {
                signInButton.setVisibility(View.GONE);
                signInButtonBlank.setVisibility(View.VISIBLE);
                signInButtonLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void loginSuccess() {
                signInButton.setVisibility(View.VISIBLE);
                signInButtonBlank.setVisibility(View.GONE);
                signInButtonLoading.setVisibility(View.GONE);

                // The fragment may have been detached while the request was pending, so the toast
                // is skipped then; the dismiss calls below still go through mCallback.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Login successful", Toast.LENGTH_SHORT).show();
                }

                // dismiss the landingpagefragment as well
                mCallback.dismissLoginLandingPageFragment();

                // dismiss this fragment
                mCallback.dismissLoginFragment();

                // Cleared only after both the landing page and this fragment have been asked to
                // dismiss.
                disabledInteraction = false;
            }

            @Override
            public void loginError() {
                // Unlike loginFail, shows no toast; it only restores the button and re-enables
                // taps.
                signInButton.setVisibility(View.VISIBLE);
                signInButtonBlank.setVisibility(View.GONE);
                signInButtonLoading.setVisibility(View.GONE);
                disabledInteraction = false;
            }

            @Override
            public void loginFail() {

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Login Failed, please try again!", Toast.LENGTH_SHORT).show();
                }
                signInButton.setVisibility(View.VISIBLE);
                signInButtonBlank.setVisibility(View.GONE);
                signInButtonLoading.setVisibility(View.GONE);
                disabledInteraction = false;
            }
        };
        // Hides the keypad before the request, so it does not cover the spinner.
        Utils.hideKeypad(getActivity());

        LoginManager.sendEmailLoginRequest(email, password, (ActionBarActivity) getActivity(), loginEmailCallback);
    }

    /**
     * Acts only on a session that opens after a button click: it takes the access token, adds the
     * current location and sends the server check.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(final Session session, final SessionState state, final Exception exception) {

            if (loginButtonClicked) {
                if (session.isOpened()) {
                    // Cleared before the request is built, so later opened callbacks for the same
                    // session do not trigger a second request.
                    loginButtonClicked = false;
                    Toast.makeText(getActivity(), "Please wait...", Toast.LENGTH_SHORT).show();

                    facebookButton.setVisibility(View.GONE);
                    facebookButtonBlank.setVisibility(View.VISIBLE);
                    facebookLoading.setVisibility(View.VISIBLE);

                    String accessToken = session.getAccessToken();

                    // build the checkLoginRequest for facebook
                    ArrayList<NameValuePair> facebookLoginRequestParams = new ArrayList<NameValuePair>();
                    // Double.toString turns a coordinate such as -36.85 into "-36.85"; the keys
                    // sent are "lat", "lon" and "accessToken".
                    String lat = Double.toString(mlm.getLatitude());
                    String lng = Double.toString(mlm.getLongitude());
                    facebookLoginRequestParams.add(new BasicNameValuePair("lat", lat));
                    facebookLoginRequestParams.add(new BasicNameValuePair("lon", lng));
                    facebookLoginRequestParams.add(new BasicNameValuePair("accessToken", accessToken));

                    // send check login request for facebook
                    sendCheckLoginRequest(facebookLoginRequestParams, LoginManager.RequestType.FACEBOOK);

                }
            }
        }
    }

    /**
     * LinkedIn Login
     */
    private void onLinkedinLoginClick() {

        // The button is swapped as soon as it is clicked, before any OAuth step; authError and
        // authCancel swap it back, but authSuccess does not.
        linkedinButton.setVisibility(View.GONE);
        linkedinButtonBlank.setVisibility(View.VISIBLE);
        linkedinLoading.setVisibility(View.VISIBLE);

        SocialAuthDialog.AuthCallback authCallback = new SocialAuthDialog.AuthCallback() {
            @Override
            public void authSuccess(String authorizationUrl) {
                // Passes the authorization URL to the same linkedinHelper that started the flow.
                linkedinHelper.endOAuth(authorizationUrl);
            }

            @Override
            public void authError(String message) {
                RLog.e(message);
                Toast.makeText(getActivity(), "Issue with LinkedIn login.", Toast.LENGTH_SHORT).show();
                linkedinButton.setVisibility(View.VISIBLE);
                linkedinButtonBlank.setVisibility(View.GONE);
                linkedinLoading.setVisibility(View.GONE);
            }

            @Override
            public void authCancel() {
                linkedinButton.setVisibility(View.VISIBLE);
                linkedinButtonBlank.setVisibility(View.GONE);
                linkedinLoading.setVisibility(View.GONE);
            }

            // Unlike the Facebook path, the request parameters arrive already built, so the
            // fragment adds no location of its own.
            @Override
            public void authCompleted(Bundle values, ArrayList<NameValuePair> linkedinLoginRequestParams) {

                // send check login request for linkedin
                sendCheckLoginRequest(linkedinLoginRequestParams, LoginManager.RequestType.LINKEDIN);
            }
        };

        // Must be assigned before startOAuth, because authSuccess uses this field to finish the
        // flow.
        linkedinHelper = new LinkedinManager(getActivity(), authCallback);
        linkedinHelper.startOAuth();

    }

    /**
     * starts the forgotPassword screen
     */
    private void forgotPassword() {

        mCallback.showForgotPasswordFragment();
    }

    /**
     * Sends a check login request to the server for a social login.
     * LoginType determines whether the check login request was sent from facebook or linkedin.
     *
     * @param checkLoginRequestParams - facebook/linkedin parameters
     * @param loginType               - LoginManager.RequestType.FACEBOOK or LINKEDIN
     */
    public void sendCheckLoginRequest(ArrayList<NameValuePair> checkLoginRequestParams, final int loginType) {

        // For social logins, taps are blocked only from this point, so Facebook and LinkedIn
        // buttons stay tappable while their own sign-in screens are open.
        disabledInteraction = true;

        LoginManager.SocialLoginCallback socialLoginCallback = new LoginManager.SocialLoginCallback() {
            @Override
            public void onSuccess() {
                RLog.e("onSuccess");

                RLog.e("Logged in Facebook/Linkedin");
                // Restores both social buttons whatever loginType was, so a success from either
                // provider leaves both buttons in their normal state.
                facebookButton.setVisibility(View.VISIBLE);
                facebookButtonBlank.setVisibility(View.GONE);
                facebookLoading.setVisibility(View.GONE);
                linkedinButton.setVisibility(View.VISIBLE);
                linkedinButtonBlank.setVisibility(View.GONE);
                linkedinLoading.setVisibility(View.GONE);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Login successful", Toast.LENGTH_SHORT).show();
                }

                // dismiss the landingpagefragment as well
                mCallback.dismissLoginLandingPageFragment();

                // dismiss this fragment
                mCallback.dismissLoginFragment();
                disabledInteraction = false;
            }

            @Override
            public void onSuccessFalse() {
                RLog.e("onSuccessFalse");
                // Restores only the button for loginType; a value that is neither FACEBOOK nor
                // LINKEDIN restores neither, while onFail below restores both.
                if (loginType == LoginManager.RequestType.FACEBOOK) {
                    facebookButton.setVisibility(View.VISIBLE);
                    facebookButtonBlank.setVisibility(View.GONE);
                    facebookLoading.setVisibility(View.GONE);
                } else if (loginType == LoginManager.RequestType.LINKEDIN) {
                    linkedinButton.setVisibility(View.VISIBLE);
                    linkedinButtonBlank.setVisibility(View.GONE);
                    linkedinLoading.setVisibility(View.GONE);
                }

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Login Failed, please try again!", Toast.LENGTH_SHORT).show();
                }
                disabledInteraction = false;
            }

            @Override
            public void onFail() {
                RLog.e("onFail");

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Login failed, please try again!", Toast.LENGTH_SHORT).show();
                }
                facebookButton.setVisibility(View.VISIBLE);
                facebookButtonBlank.setVisibility(View.GONE);
                facebookLoading.setVisibility(View.GONE);
                linkedinButton.setVisibility(View.VISIBLE);
                linkedinButtonBlank.setVisibility(View.GONE);
                linkedinLoading.setVisibility(View.GONE);
                disabledInteraction = false;
            }
        };
        // The result arrives through socialLoginCallback, whose methods each re-enable taps.
        LoginManager.sendCheckSocialLoginRequest(checkLoginRequestParams, getActivity(), loginType, socialLoginCallback);
    }
}
