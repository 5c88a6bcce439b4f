/*
 * Shows one business fetched from the server by the id passed in the fragment arguments. Each time
 * the fragment starts it posts a request for that business, and it cancels the request when the
 * fragment stops. The callback shows a loading view, an error view with a retry button, or fills
 * the layout. setupLayout turns the address, phone, website and email into tappable spans that
 * open maps, the dialer, the browser or a mail chooser, and hides each contact row the business
 * lacks. The hosting activity must implement FragmentsInterface, which is used to show the relogin
 * screen when the server asks for it.
 */
package nz.co.prinotor.fragments.businesses.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdelix.apimanager.APITools;

import nz.co.prinotor.R;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.customViews.AutoResizeTextView2;
import nz.co.prinotor.customViews.UniversalImageLoadingListener;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.fragments.businesses.data.Business;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.http.HttpCallback;
import nz.co.prinotor.managers.ImageManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentBusinessesViewSingle extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Argument key under which the caller passes the business id; it is read in
	 * sendViewBusinessRequest.
	 */
	public static final String BUSINESS_ID = "userId";

	private RelativeLayout rootView;
	/**
	 * Set only by a successful response with at least one object; the click spans read it when
	 * tapped, so they see whichever business was parsed last.
	 */
	private Business businessDetails;
	private LinearLayout errorView;
	private LinearLayout loadingView;
	private TextView phoneNumberText;

	/**
	 * Kept so onFail can read its error code and onStop can cancel it; each retry replaces it with
	 * a new request.
	 */
	private Http2 currentBusinessRequest;

	private FragmentsInterface mCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = (RelativeLayout) inflater.inflate(
				R.layout.fragment_businesses_viewsingle, container, false);
		super.setGoogleAnalyticsScreenName("business_single");
		loadingView = (LinearLayout) rootView
				.findViewById(R.id.loadingListLayout);
		errorView = (LinearLayout) rootView.findViewById(R.id.requestErrorView);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the fragment fetches the business again after
		// onStop cancelled the earlier request.
		sendViewBusinessRequest();
	}

	private void sendViewBusinessRequest() {
		// Arguments must be set with BUSINESS_ID; without an arguments bundle this line throws.
		String businessId = getArguments().getString(BUSINESS_ID);
		currentBusinessRequest = new Http2(getActivity()
				.getApplicationContext(), "businesses/" + businessId,
				null, new HttpCallback() {

			@Override
			public void onStart() {
				// Each attempt, including a retry, hides any earlier error panel while it loads.
				loadingView.setVisibility(LinearLayout.VISIBLE);
				errorView.setVisibility(LinearLayout.GONE);
			}

			@Override
			public void onSuccess(JSONObject response) {
				// The business arrives as the first element of the objects array; any further
				// elements are ignored.
				JSONArray array = APITools.getChildArray(response, "objects");
				// An empty array fills no layout and shows no error view; it only hides the
				// loading view below.
				if (array.length() > 0) {
					JSONObject businessObject = array.optJSONObject(0);
					businessDetails = Business.parseJson(businessObject);
					setupLayout();
				}
				loadingView.setVisibility(LinearLayout.GONE);
			}

			@Override
			public void onProgressUpdate(Integer... progress) {
			}

			@Override
			public void onFail(String errorHeader, String errorText) {
				loadingView.setVisibility(LinearLayout.GONE);
				// Any failure other than the not-logged-in code shows the retry panel with the
				// server's header and text; that code sends the user to the relogin screen
				// instead.
				if (currentBusinessRequest.getErrorCode() != AppConstants.NOT_LOGGEDIN_REDIRECT) {
					errorView.setVisibility(LinearLayout.VISIBLE);

					final Button tryAgainButton = (Button) errorView
							.findViewById(R.id.errorRequestionTryAgainButton);
					// The fragment itself handles this click, and onClick sends the request again.
					tryAgainButton
							.setOnClickListener(FragmentBusinessesViewSingle.this);

					TextView errorHeaderText = (TextView) errorView
							.findViewById(R.id.errorHeader);
					errorHeaderText.setText(errorHeader);
					TextView errorTextView = (TextView) errorView
							.findViewById(R.id.errorText);
					errorTextView.setText(errorText);
				} else {
					mCallback.showServerForcedReloginFragment();
				}
			}
		});

		currentBusinessRequest.post();
	}


	private void setupLayout() {
		// Watermark
		ImageView watermarkImage = (ImageView) rootView
				.findViewById(R.id.watermarkImage);
		ProgressBar eventImageSpinner = (ProgressBar) rootView
				.findViewById(R.id.loading);
		// The watermark loads from the business image path, and the spinner is handed to the
		// loading listener.
		ImageManager
				.getInstance()
				.displayImage(
						"https://www.community-portal.example/images/business/"
								+ businessDetails.getImage(), watermarkImage,
						new UniversalImageLoadingListener(eventImageSpinner));

		// Main Text
		AutoResizeTextView2 businessTitle = (AutoResizeTextView2) rootView
				.findViewById(R.id.businessTitle);
		businessTitle.setText(businessDetails.getTitle());

		TextView businessType = (TextView) rootView
				.findViewById(R.id.businessTypeText);
		businessType.setText(businessDetails.getType());

		TextView businessDescription = (TextView) rootView
				.findViewById(R.id.businessDescriptionText);
		businessDescription.setText(businessDetails.getDescription());

		// Contact

		
		AutoResizeTextView2 businessAddress = (AutoResizeTextView2) rootView
				.findViewById(R.id.businessAddressText);		
		// Opens a map view with the business address as the saddr query parameter, encoded so
		// spaces and line breaks survive in the URI.
		ClickableSpan addressLink = new ClickableSpan() {
			@Override
			public void onClick(View view) {
					Intent intent = new Intent(
							android.content.Intent.ACTION_VIEW, Uri
									.parse("http://maps.google.com/maps?saddr="
											+ Uri.encode(businessDetails.getAddress())));
					getActivity().startActivity(intent);
			}

		};
		// Address TextView
		String address = businessDetails.getAddress();
		// Multi-line addresses are flattened for display, e.g. "1 Main St\nTown" shows as "1 Main
		// St, Town". The map link still uses the address as given, encoded for the query.
		address = address.replaceAll("\n", ", ");
		Spannable addressSpan = new SpannableStringBuilder(address);
		// The span covers the whole text, so a tap anywhere on the address fires the link;
		// LinkMovementMethod is what lets the span receive taps.
		addressSpan.setSpan(addressLink, 0, addressSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		businessAddress.setText(addressSpan);
		businessAddress.setMovementMethod(LinkMovementMethod.getInstance());

		
		
		// Phone TextView
		if (!TextUtils.isEmpty(businessDetails.getPhone())) {

			// Reached only for a non-empty phone; a null or empty phone hides the whole phone row
			// and its divider in the else branch.
			TextView businessPhone = (TextView) rootView
					.findViewById(R.id.phoneText);						
			ClickableSpan phoneNumberLink = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					
					// Spaces and hyphens are removed before dialling, e.g. "09 555-1234" becomes
					// "095551234".
					String phoneNumber = businessDetails.getPhone().replaceAll("[\\s-]", "");
					
					// If no app can handle the call intent, the failure is only logged and the tap
					// does nothing.
					try {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri
								.parse("tel:"+phoneNumber));
						startActivity(callIntent);
					} catch (ActivityNotFoundException activityException) {
						Log.e("BusinessPhone", "Call failed", activityException);
					}
					
				}
			};
			Spannable span = new SpannableStringBuilder(businessDetails.getPhone());
			span.setSpan(phoneNumberLink, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			businessPhone.setText(span);
			businessPhone.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			// The container and its divider are hidden together, so no empty row or stray
			// separator is left.
			rootView.findViewById(R.id.phoneContainer).setVisibility(
					View.GONE);
			rootView.findViewById(R.id.divider2).setVisibility(View.GONE);
		}

		// Website TextView
		if (!TextUtils.isEmpty(businessDetails.getWebsite())
				&& !businessDetails.getWebsite().equals("http://")) {

			TextView businessWeb = (TextView) rootView
					.findViewById(R.id.webText);
	
			ClickableSpan websiteLink = new ClickableSpan() {
				@Override
				public void onClick(View view) {					
					String url = businessDetails.getWebsite();
					if (!url.startsWith("https://") && !url.startsWith("http://")) {
						url = "http://" + url;						
					}
					try {						
						Intent openUrlIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(openUrlIntent);
					} catch (ActivityNotFoundException activityException) {
						Log.e("WebsiteLinkAddBiz", "Failed to open Website", activityException);
					}
				}
			};
			String website = businessDetails.getWebsite();
			website = website.replaceAll("(http://|http://www\\.|www\\.)", "");
			Spannable span = new SpannableStringBuilder(website);
			span.setSpan(websiteLink, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			businessWeb.setText(span);
			businessWeb.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			rootView.findViewById(R.id.webContainer).setVisibility(View.GONE);
			rootView.findViewById(R.id.divider3).setVisibility(View.GONE);
		}

		// Email TextView
		if (!TextUtils.isEmpty(businessDetails.getEmail())) {

			// Reached only for a non-empty email; an empty or null email hides the email row and
			// its divider in the else branch.
			TextView businessEmail = (TextView) rootView
					.findViewById(R.id.emailText);								
			ClickableSpan emailLink = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					
					// The mail app gets a mailto URI for the address and a subject built from the
					// business title, offered through a chooser titled "Contact Business".
					String subject = "Community Business - " + businessDetails.getTitle();				
					String emailAddress = businessDetails.getEmail();				
					try {
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
								Uri.fromParts("mailto", emailAddress, null));						
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								subject);						
						startActivity(Intent.createChooser(emailIntent,
								"Contact Business"));
					} catch (ActivityNotFoundException activityException) {
						Log.e("EmailLinkBiz", "Failed to open email", activityException);
					}
				}
			};
			Spannable span = new SpannableStringBuilder(businessDetails.getEmail());
			span.setSpan(emailLink, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			businessEmail.setText(span);
			businessEmail.setMovementMethod(LinkMovementMethod.getInstance());
		} else {

			rootView.findViewById(R.id.emailContainer)
					.setVisibility(View.GONE);
			rootView.findViewById(R.id.divider4).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// A retry click sends the request again; any other view id does nothing.
		switch (v.getId()) {
		case R.id.errorRequestionTryAgainButton:
			sendViewBusinessRequest();
		default:
			break;
		}
	}

	/**
	 * Guards the case where no request was ever made; it is called from onStop and pairs with the
	 * request sent in onStart.
	 */
	private void cancelCurrentTasks() {
		if (currentBusinessRequest != null) {
			currentBusinessRequest.cancelTask();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		cancelCurrentTasks();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails at attach time, and the exception is rethrown with a message naming
			// the activity, rather than failing later when the relogin callback is first used.
			mCallback = (FragmentsInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FragmentsInterface");
		}
	}
}
