/*
 * Shows a join-us button and a sign-in button that ask the host activity, taken in onAttach as
 * FragmentsInterface, to open account creation or login. It also stores the laid-out width of the
 * tab indicator view in user prefs. The layout listener runs on every layout pass until the width
 * is non-zero, then saves the width and removes itself.
 */
package nz.co.prinotor.fragments.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import nz.co.prinotor.R;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.managers.UserPrefsManager;

public class FragmentLoginLandingPage extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach; the click handlers navigate through it.
     */
    private FragmentsInterface mCallback;
    private View tabIndicator;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_landingpage, container, false);
        super.setGoogleAnalyticsScreenName("landing_page");

        View joinUsButton = rootView.findViewById(R.id.joinUsButton);
        joinUsButton.setOnClickListener(this);

        View signInButton = rootView.findViewById(R.id.signInButton);
        signInButton.setOnClickListener(this);


        // Get the tab indicator width once it has been laid out
        tabIndicator = rootView.findViewById(R.id.tabIndicator);
        tabIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The width is 0 until the view has been measured, so early layout passes save
                // nothing and keep the listener.
                int tabIndicatorWidth = tabIndicator.getWidth();

                if (tabIndicatorWidth != 0) {

                    // Save the width to the user prefs
                    UserPrefsManager userPrefsManager = new UserPrefsManager(getActivity().getApplicationContext());
                    userPrefsManager.setSavedTabIndicatorWidth(tabIndicatorWidth);
                    userPrefsManager.commit();

                    // Remove the listener once a width is saved, so this runs until then only
                    tabIndicator.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.joinUsButton:
                createAccount();
                break;
            case R.id.signInButton:
                login();
                break;
        }

    }

    /**
     * User selected join us, show the create account fragment
     */
    private void createAccount() {
        // Opens account creation through the host activity; null, null and false are passed as
        // they stand.
        mCallback.showCreateAccountFragment(null, null, false);
    }

    /**
     * User selected sign in, show the login fragment
     */
    private void login() {
        mCallback.showLoginFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement FragmentsInterface fails on attach, with its name in
            // the message.
            mCallback = (FragmentsInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentsInterface");
        }
    }
}
