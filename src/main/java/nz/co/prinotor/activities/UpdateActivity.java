/*
 * Shows an update prompt whose button opens the app's store listing. Static flags track it across
 * instances: isShowingActivity is true between onStart and onStop, and hasShownActivity lets
 * launchUpdateActivity start it at most once while the class stays loaded.
 */
package nz.co.prinotor.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import nz.co.prinotor.R;

public class UpdateActivity extends Activity implements View.OnClickListener {

	
	/**
	 * Request code passed to startActivityForResult, so the caller can match the result.
	 */
	public static final int REQUEST_CODE	= 1522;
	
	public static boolean isShowingActivity = false;
	public static boolean hasShownActivity  = false;
	
	private Button updateButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update);
		
		updateButton = (Button)findViewById(R.id.update_button);
		updateButton.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		isShowingActivity = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		isShowingActivity = false;
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(updateButton)) {
			openPlayStore();
		}	
	}
	
	private void openPlayStore() {
	    final String appPackageName = getPackageName();
	    try {
	        // Tries the market: scheme first; if no installed app handles it, the same listing
	        // opens as a web page.
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
	    } catch (ActivityNotFoundException anfe) {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
	    }
	}
	
	public static void launchUpdateActivity(Activity parentActivity) {
		// Set after the first launch and never cleared here, so later calls do nothing.
		if (hasShownActivity == false) {		
			Intent intent = new Intent(parentActivity, UpdateActivity.class);
			parentActivity.startActivityForResult(intent, REQUEST_CODE);
			
			hasShownActivity = true;
		}
	}
}
