/*
 * Gives app activities a shared base that forwards create, resume, pause and destroy to
 * RoamToolkit after each superclass call.
 */
package nz.co.prinotor.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.evdelix.toolkit.RoamToolkit;

public class BaseActivity extends ActionBarActivity {

	/**
	 * Replaces the support action bar's contents with the given view on a black background, hiding
	 * logo, title and home so only the custom view shows.
	 */
	protected void setActionBarView(View view) {
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setCustomView(view);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
		getSupportActionBar().setDisplayUseLogoEnabled(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passes the saved state on, so the toolkit sees the same bundle the activity received.
		RoamToolkit.onActivityCreate(this, savedInstanceState);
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
	
	@Override
	public void finish() {
		super.finish();
	}
}
