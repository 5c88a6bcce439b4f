package nz.co.prinotor.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evdelix.toolkit.logging.RLog;
import com.evdelix.toolkit.object.SC;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.http.HttpCallback;
import nz.co.prinotor.managers.UserPrefsManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles GCM registration and stores the registration id with the app versionCode in the user
 * preferences, so the id can be treated as stale after an upgrade.
 */
public class GCMHelper {

	private GoogleCloudMessaging gcm; //gcm instance
	private String TAG = "GCM";//tag for logging
	AtomicInteger msgId = new AtomicInteger();

	private Context context;
	private int count=0;

	public GCMHelper(Context context){
		this.context = context;

		gcm = GoogleCloudMessaging.getInstance(this.context);

	}

	/**
	 * Register with google GCM servers
	 * This should occur in an i/o thread and doesnt need to occur regularly
	 * @param context
	 * @param SENDER_ID
	 */
	public void registerInBackground(final Context context,final String SENDER_ID) {
		// gcm.register blocks on network I/O, so it runs in doInBackground, and onPostExecute
		// handles the result on the main thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					String regid = gcm.register(SENDER_ID);
					msg = regid;
					// The id is stored here whether or not the user is logged in. It is sent to
					// the server only when logged in.
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				System.out.println("Got reg id"+ msg + "\n");
				// count is kept per helper instance and reset to 0 on success. Five failures in a
				// row stop the retries: the first failure makes count 1, and the fifth makes it 5,
				// which fails the count < 5 check.
				count++;
				// Success is recognised only by the missing "Error" text, which the catch block
				// puts at the start of msg.
				if(!msg.contains("Error")){
					UserPrefsManager userPrefs = new UserPrefsManager(context);
					if(userPrefs.getLoginStatus()){
						//user is logged in, so send this reg id to the server.
						sendRegistrationToServer(context, msg);
					}

					count =0;
				}
				else{
					//dont want to loop forever, so set a max number of loops
					if(count <5){
						registerInBackground(context,AppConstants.GCM_SENDER_ID);
					}
				}
			}
		}.execute(null, null, null);
	}



	//gets register id from the user preferences
	public String getRegistrationId(Context context) {
		UserPrefsManager userPrefs = new UserPrefsManager(context);
		String registrationId =userPrefs.getGCMId();
		// An empty result means no usable id. It is returned both when nothing is stored and when
		// the versionCode has changed.
		if (TextUtils.isEmpty(registrationId)) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		// Check if app was updated; if so, the stored registration id is treated as invalid
		int registeredVersion = userPrefs.getGCMAppVersion();
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		int currentVersion = pInfo.versionCode;
		// The versionCode saved next to the id must match the installed one. After an app update,
		// the old id is treated as missing.
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			RLog.e("App version changed.");
			return "";
		}

		return registrationId;
	}

	//blank out the stored regID
	public void clearGCMRegistrationId(Context context) {
		UserPrefsManager userPrefs = new UserPrefsManager(context);
		// After this, getRegistrationId returns "" until a new id is stored.
		userPrefs.setGCMId(null);
		userPrefs.commit();
	}

	/**
	 * Stores the registration ID and the app versionCode in the user preferences.
	 *
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		int appVersion = pInfo.versionCode;
		RLog.e("Setting appVersion",appVersion);
		UserPrefsManager userPrefs = new UserPrefsManager(context);
		// The version is saved next to the id so getRegistrationId can compare them later.
		userPrefs.setGCMAppVersion(appVersion);
		userPrefs.setGCMId(regId);
		userPrefs.commit();
	}


	/**
	 * Sends RegID to server so it can identify the phone and send messages
	 * @param context
	 * @param registerId
	 */
	public void sendRegistrationToServer(Context context, String registerId){
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("AndroidID",registerId));

		MainActivity mainActivity = SC.ast(context, MainActivity.class);
		// When no MainActivity is available, lat and lng are sent as "0".
		if(mainActivity !=null){
			nameValuePairs.add(new BasicNameValuePair("lat",mainActivity.getMyLocationManager().getLatitude()+""));
			nameValuePairs.add(new BasicNameValuePair("lng",mainActivity.getMyLocationManager().getLongitude()+""));
		}
        else{
			nameValuePairs.add(new BasicNameValuePair("lat","0"));
			nameValuePairs.add(new BasicNameValuePair("lng","0"));
			RLog.star("COULDNT CAST MAIN ACTIVITY!!");
		}

		// Posts AndroidID, lat and lng to "members/me/update". Failures are ignored.
		Http2 myPoster = new Http2(context, "members/me/update", nameValuePairs, new HttpCallback (){

			@Override
			public void onStart() {
			}
			@Override
			public void onSuccess(JSONObject response) {
				try {
					RLog.i("sendRegistrationToServer:",response.toString(2));
					response.getBoolean("Status");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};


			@Override
			public void onProgressUpdate(Integer... values) {

			}

			@Override
			public void onFail(String header, String error) {

			}

		});
		myPoster.post();
	}
}
