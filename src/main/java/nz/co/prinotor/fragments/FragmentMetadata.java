/*
 * Shows one of several text pages chosen by the "type" argument. For "terms", it loads a URL into
 * a JavaScript-enabled web view. For any other type, it fills a scrolling text view with a title
 * and text taken from the MetaDataManager singleton. onCreateView reads the type and records the
 * analytics screen name, and onStart builds the content each time the fragment starts. onStop asks
 * any pending request to cancel.
 */
package nz.co.prinotor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import nz.co.prinotor.R;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.managers.MetaDataManager;

public class FragmentMetadata extends BaseFragment implements View.OnClickListener{

	//region - Data members
	private FragmentsInterface mCallback;
	private RelativeLayout rootView;
	private LinearLayout loadingView;
	private LinearLayout errorView;	
	private Http2 currentRequest;
	private ScrollView scrollView;
	private TextView metadataTextView, metadataTextTitle;
	private WebView webView;
	/**
	 * Set from the arguments in onCreateView, and later code calls equals on it, so the "type"
	 * argument must be present or a NullPointerException follows.
	 */
	String type ="";
	String metadataText = "";
	//endregion

	//region - Constructing
	public FragmentMetadata() {

	}
	//endregion

	//region - Overriden methods

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (RelativeLayout) inflater.inflate(
				R.layout.fragment_metadata, container,
				false);

		loadingView = (LinearLayout) rootView.findViewById(R.id.loadingListLayout);
		errorView = (LinearLayout) rootView.findViewById(R.id.requestErrorView);

		scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
		metadataTextView = (TextView) rootView.findViewById(R.id.metadataTextView);
		metadataTextTitle = (TextView) rootView.findViewById(R.id.metadataTextTitle);

		webView = (WebView) rootView.findViewById(R.id.webView);
		
		// get metadata type
		type = getArguments().getString("type");
		
		//track google analytics
		if(type.equals("terms")){
			// Setting the name here takes effect because BaseFragment reads it in onViewCreated,
			// which runs after onCreateView returns; types other than "terms" and "help" send no
			// screen view.
			super.setGoogleAnalyticsScreenName("terms");
		} else if(type.equals("help")){
			super.setGoogleAnalyticsScreenName("help");
		}
		
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Running from onStart rather than onCreateView means the content is rebuilt every time
		// the fragment restarts, once all views have been looked up.
		sendMetadataRequest();
	}


	private void sendMetadataRequest(){

		setupLayout();

		loadingView.setVisibility(View.GONE);
	}
	
	private void setupLayout(){
		if(!type.equals("terms")){
			scrollView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			// The raw type string becomes the visible title, so type "help" shows the title
			// "help".
			metadataTextTitle.setText(type);
			
			// Only "help" picks the help text; every other non-terms type, such as "about" or an
			// unknown value, falls back to the about text.
			String text = type.equals("help") ? MetaDataManager.INSTANCE.helpString : MetaDataManager.INSTANCE.aboutString;
			
			metadataTextView.setText(text);
		} else {
			scrollView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			
			webView.getSettings().setJavaScriptEnabled(true); // enable javascript
			// Unlike the help and about strings, which are shown as plain text, termsString is
			// used as a URL to load.
			webView.loadUrl(MetaDataManager.INSTANCE.termsString);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.errorRequestionTryAgainButton:
			sendMetadataRequest();
			break;	
		}
	}
	//endregion

	//region - Overriden Fragment methods
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try {
			mCallback = (FragmentsInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FragmentsInterface");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		cancelCurrentTasks();
	}
	//endregion

	//region - Private methods

	private void cancelCurrentTasks(){
		// cancelTask is only called when a request object exists, so stopping with no request is a
		// no-op.
		if(currentRequest != null){
			currentRequest.cancelTask();
		}
	}

	//endregion
}
