package nz.co.prinotor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import nz.co.prinotor.MyApplication;

/**
 * <code>BaseFragment</code> is a parent class for fragments.<br><br>
 * 
 * If a Google Analytics Screen Name has been set, it is sent once the view has been created.
 */
@SuppressWarnings("unused")
public class BaseFragment extends Fragment {

	/** Name to be sent to Google Analytics */
	private String mGoogleAnalyticsScreenName;
	
	//region - Overriden <code>Fragment</code> methods		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// As we can't send statistics as we create, we must wait until we've got the ok to set the screen name once the view has been created.
		try {
			// The name must be set before onViewCreated, as in a subclass's onCreateView. A null
			// or empty name sends nothing.
			if(!TextUtils.isEmpty(mGoogleAnalyticsScreenName)) {
				// Assumes the application object is MyApplication. A failed cast or a detached
				// activity is caught below.
				Tracker tracker = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
				// Set screen name.
				tracker.setScreenName(mGoogleAnalyticsScreenName);
				// Send a screen view.
				tracker.send(new HitBuilders.AppViewBuilder().build());
			}
		}
		catch(Exception e) {
			// Analytics failures are ignored so they don't break the fragment.
		}		
	}	
	//endregion
	
	//region - Public <code>Fragment</code> methods		
	/**
	 * Sets the screen name to be sent to Google Analytics once the view has been created.
	 * 
	 * @param screenName The screen name to send.
	 */
	public void setGoogleAnalyticsScreenName(String screenName) {
		mGoogleAnalyticsScreenName = screenName;
	}
	//endregion
}
