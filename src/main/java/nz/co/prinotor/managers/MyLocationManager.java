package nz.co.prinotor.managers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

/**
 * Allows our app to get and keep track
 * of the users location with ease!
 * 
 */
public class MyLocationManager implements
		LocationListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	private FragmentActivity ac;

	// Location stuff
	private LocationRequest mLocationRequest;
	private LocationClient mLocationClient;
	private LocationManager locationManager;
	/**
	 * Both stay -1 until onConnected or onLocationChanged supplies a location.
	 */
	private double retrievedLatitude = -1;
	private double retrievedLongitude = -1;
	private boolean hasGooglePlayServices = true;

	// Constants that define milliseconds per second
	public static final int MILLISECONDS_PER_SECOND = 1000;

	// The update interval in seconds
	public static final int UPDATE_INTERVAL_IN_SECONDS = 5;

	// A fast interval ceiling in milliseconds
	public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = MILLISECONDS_PER_SECOND
			* MyLocationManager.FAST_CEILING_IN_SECONDS;

	// The update interval in milliseconds
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;

	// A fast ceiling of 1 second
	public static final int FAST_CEILING_IN_SECONDS = 1;

	// Define a request code to send to Google Play services
	// This code is returned in Activity.onActivityResult
	public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	private Dialog errorDialog;

	/**
	 * The request interval is 5 * 1000 = 5000 ms. The fastest interval is 1000 * 10 = 10000 ms,
	 * which is longer than the regular interval. connect() is asynchronous, and updates start in
	 * onConnected.
	 */
	public MyLocationManager(ActionBarActivity ac) {
		this.ac = ac;

		this.locationManager = (LocationManager) ac
				.getSystemService(Context.LOCATION_SERVICE);

		// Create the LocationRequest object
		mLocationRequest = LocationRequest.create();

		// Sets the desired interval for active location updates. This interval
		// is
		// inexact. You may not receive updates at all if no location sources
		// are available, or
		// you may receive them slower than requested. You may also receive
		// updates faster than
		// requested if other applications are requesting location at a faster
		// interval.
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

		// Set the PRIORITY_HIGH_ACCURACY
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Sets the fastest rate for active location updates. This interval is
		// exact, and your
		// application will never receive updates faster than this value.
		mLocationRequest
				.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS * 10); // every
																				// 10
																				// sec

		// Create a new location client
		mLocationClient = new LocationClient(ac, this, this);

		// Start the updates
		mLocationClient.connect();
	}

	// Called by Location Services if the connection to the
	// location client
	// drops because of an error.
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		/*
		 * Google Play services can resolve some errors it detects. If the error
		 * has a resolution, try sending an Intent to start a Google Play
		 * services activity that can resolve error.
		 */
		if (connectionResult.hasResolution()) {
			// The outcome comes back to the activity's onActivityResult with code 9000.
			// hasGooglePlayServices is left unchanged on this path.
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this.ac,
						CONNECTION_FAILURE_RESOLUTION_REQUEST);
				
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		} else {

			// Set false only when Play services offers no resolution.
			hasGooglePlayServices = false;

			// If no resolution is available, display a dialog to the
			// user with the error.
			showErrorDialog(connectionResult.getErrorCode());
		}
	}

	/*
	 * Called by Location Services when the request to connect the client
	 * finishes successfully. At this point, you can request the current
	 * location or start periodic updates
	 */
	@Override
	public void onConnected(Bundle dataBundle) {

		// Any later successful connect, for example through retryConnect, sets this back to true.
		hasGooglePlayServices = true;

		// Can be null before any fix exists. The previous coordinates are kept in that case.
		Location lastKnown = mLocationClient.getLastLocation();

		if (lastKnown != null) {
			retrievedLatitude = lastKnown.getLatitude();
			retrievedLongitude = lastKnown.getLongitude();
		}

		// Updates are requested only once the client is connected.
		start();
	}

	/**
	 * Provides the callback method that
	 * gets called when the disconnect call
	 * to Google Play services completes successfully.
	 */
	@Override
	public void onDisconnected() {

	}

	/*
	 * Called by Location Services when a new
	 * location is available.
	 */
	@Override
	public void onLocationChanged(Location location) {

		if (null != location) {
			retrievedLatitude = location.getLatitude();
			retrievedLongitude = location.getLongitude();
		}
	}

	/**
	 * Used as a way of checking if
	 * google play services exists yet.
	 */
	public void retryConnect(){
		// On success this runs onConnected again, which re-requests updates.
		mLocationClient.connect();
	}
	
	/**
	 * Starts listening for
	 * subsequent location updates.
	 */
	private void start() {

		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}

	/**
	 * Used to stop location
	 * updates from happening.
	 */
	public void pause() {

		/*
		 * If the client is connected to Location Services, simply remove
		 * this as a location update recipient.
		 */
		if (mLocationClient.isConnected()) {
			// Keeps the client connected, unlike stop().
			mLocationClient.removeLocationUpdates(this);
		}
	}

	/**
	 * Destroys our
	 * location manager completely
	 */
	public void stop() {

		/*
		 * If the client is connected to Location Services, simply remove
		 * this as a location update recipient.
		 */
		if (mLocationClient.isConnected()) {
			mLocationClient.removeLocationUpdates(this);
		}
		mLocationClient.disconnect();
	}

	public double getLatitude() {
		return retrievedLatitude;
	}

	public double getLongitude() {
		return retrievedLongitude;
	}

	/**
	 * Wraps the Play services dialog so the support fragment manager shows it.
	 */
	public static class ErrorDialogFragment extends DialogFragment {

		private Dialog mDialog = null;

		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return mDialog;
		}
	}

	/**
	 * Only one error dialog is shown at a time, and further calls return early while one exists.
	 * getErrorDialog may return null, and then a later failure tries again.
	 */
	private void showErrorDialog(int errorCode) {

		// Show a dialog using GooglePlayServicesUtil.getErrorDialog()
		if(errorDialog == null)
			errorDialog = GooglePlayServicesUtil.getErrorDialog(
					errorCode, this.ac, CONNECTION_FAILURE_RESOLUTION_REQUEST);
		else return;
		
		if (errorDialog != null) {
			errorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

					if(keyCode == KeyEvent.KEYCODE_BACK)
					{
						// Clearing the field lets a later failure show a new dialog. Back also
						// finishes the activity.
						errorDialog.dismiss();
						errorDialog = null;
						MyLocationManager.this.ac.finish();
						return true;
					}
					else
						return false;
				}});
			
			// Create a new DialogFragment in which to show the error dialog
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();

			// Set the dialog in the DialogFragment
			errorFragment.setDialog(errorDialog);

			errorFragment.setCancelable(true);
			
			// Show the error dialog in the DialogFragment
			errorFragment.show(this.ac.getSupportFragmentManager(), "Kea");
		}
	}
	
	
	/**
	 * Returns true if google
	 * play services is installed
	 * for this device.
	 */
	public boolean hasGooglePlayServices(){
		// True until a connection failure without a resolution occurs.
		return hasGooglePlayServices;
	}
}
