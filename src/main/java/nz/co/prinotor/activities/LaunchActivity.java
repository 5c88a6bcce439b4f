/*
 * Shows the launch screen while startup data loads, then hands off to MainActivity. onCreate gives
 * the content and member managers this context and requests metadata; success and failure both
 * lead to reloadProfile. That copies the stored access token into HTTPManager, fetches the member
 * profile only when the user is logged in, and then moves on through nextScreen.
 */
package nz.co.prinotor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evdelix.apimanager.APICallback;
import com.evdelix.toolkit.RoamToolkit;
import com.evdelix.toolkit.logging.RLog;

import java.util.ArrayList;
import java.util.HashMap;

import nz.co.prinotor.R;
import nz.co.prinotor.managers.ContentManager;
import nz.co.prinotor.managers.HTTPManager;
import nz.co.prinotor.managers.MemberManager;
import nz.co.prinotor.managers.MetaDataManager;
import nz.co.prinotor.managers.UserPrefsManager;
import nz.co.prinotor.managers.login.LoginManager;

public class LaunchActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RoamToolkit.onActivityCreate(this, savedInstanceState);
		ContentManager.getInstance().setContext(this);
		MemberManager.getInstance().setContext(this);
		setContentView(R.layout.activity_launch);
		
		// The metadata values are ignored here; only completion matters, so a failed request still
		// lets startup continue.
		MetaDataManager.INSTANCE.getMetaData(this, new MetaDataManager.CountriesAndUnisCallback() {

			@Override
			public void onSuccess(ArrayList<String> countries, ArrayList<String> universities,
					HashMap<String, String> countriesList, HashMap<String, String> universitiesList, boolean updateRequired) {
				reloadProfile();
			}

			@Override
			public void onFail() {
				reloadProfile();
			}

			@Override
			public void onStart() {}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		RoamToolkit.onActivityResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		RoamToolkit.onActivityPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		RoamToolkit.onActivityDestroy(this);
	}
	
	private void reloadProfile() {
		UserPrefsManager manager = new UserPrefsManager(this);
		
		// Set before fetchProfile so the shared HTTP manager holds the stored token when the
		// profile request is made.
		HTTPManager.getInstance().accessToken = manager.getAccessToken();
		RLog.star("AccessToken", HTTPManager.getInstance().accessToken);
		
		if (manager.getLoginStatus()) {
			MemberManager.getInstance().fetchProfile(new APICallback() {

				@Override
				public void onResult(boolean success, int responseCode,
						String errorMessage, Object resultObj) {
					RLog.d("PROFILE RESPONSE", success, resultObj);
					RLog.d("Account", LoginManager.currentMember);
					
					// A failed fetch is only logged; the app still moves on to the main screen.
					if (!success) {
						RLog.e("Not success!");
					}
					
					nextScreen();
				}
			});
		}
		else {
			nextScreen();
		}
	}
	
	private void nextScreen() {
		Intent launchIntent = new Intent(this, MainActivity.class);
		startActivity(launchIntent);
		// Finishing removes the launch screen from the back stack, so Back from MainActivity does
		// not return here.
		finish();
	}
}
