/*
 * Shows one member's profile, fetched by the id passed in the arguments under USERID, and lets a
 * logged-in viewer message or block that member. Each onStart posts the member request and onStop
 * cancels it, while the success callback parses the first entry of the response and setupLayout
 * fills the header, job line, university, biography, distance and block label. Taps on the footer
 * and on the retry button all come through onClick, which guards block requests with blockLock and
 * hands navigation to the hosting activity through FragmentsInterface. The footer is shown only
 * when a member is logged in and is not viewing their own profile.
 */
package nz.co.prinotor.fragments.members;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelix.apimanager.APITools;
import com.evdelix.toolkit.string.StringHelper;

import nz.co.prinotor.R;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.customViews.AutoResizeTextView2;
import nz.co.prinotor.customViews.UniversalImageLoadingListenerCircle;
import nz.co.prinotor.customViews.UniversalImageLoadingListenerCircleBlocked;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.http.HttpCallback;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managers.ImageManager;
import nz.co.prinotor.managers.MemberManager;
import nz.co.prinotor.managers.UserPrefsManager;
import nz.co.prinotor.managers.login.LoginManager;
import nz.co.prinotor.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentMembersViewSingle extends BaseFragment implements View.OnClickListener {

	public final static String USERID = "userId";
	
	private final String TAG = "Fragment_Members_View_Single";

	/**
	 * Parsed member from the latest successful request. It is null until that request arrives or
	 * when the response held no usable member, and onClick checks for null before messaging or
	 * blocking.
	 */
	private KEAMember userDetails;

	private LinearLayout errorView;
	private LinearLayout userUnavailableLayout;
	private LinearLayout loadingView;
	private ImageView watermarkImage;
	private ProgressBar watermarkImageSpinner;
	private RelativeLayout contactAndBlockFooter;
	private RelativeLayout rootView;
	private RelativeLayout distInfoContainer;
	private RelativeLayout locInfoContainer;
	private TextView locInfoText;

	/**
	 * Held so that cancelCurrentTasks can stop it in onStop, and so that onFail can read its error
	 * code to tell a forced relogin from other failures.
	 */
	private Http2 currentMemberRequest;
	private Http2 currentBlockingPost;

	private LinearLayout contactContainer;
	private LinearLayout blockContainer;
	private ImageView blockIcon;
	private TextView blockText;
	private ProgressBar blockLoading;

	/**
	 * True from the moment a block or unblock call starts until its callback succeeds or fails;
	 * onClick ignores block taps while it is set.
	 */
	private boolean blockLock = false;

	/**
	 * Hosting activity, cast in onAttach; used for opening a conversation, for forced relogin and
	 * for refreshing member lists after blocking.
	 */
	private FragmentsInterface mCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (RelativeLayout) inflater.inflate(
				R.layout.fragment_members_viewsingle, container, false);

		super.setGoogleAnalyticsScreenName("member_single");

		loadingView = (LinearLayout) rootView
				.findViewById(R.id.loadingListLayout);
		errorView = (LinearLayout) rootView.findViewById(R.id.requestErrorView);
		userUnavailableLayout = (LinearLayout) rootView
				.findViewById(R.id.userUnavailableLayout);
		contactAndBlockFooter = (RelativeLayout) rootView
				.findViewById(R.id.contactAndBlockFooter);

		contactContainer = (LinearLayout) rootView
				.findViewById(R.id.contactContainer);
		contactContainer.setOnClickListener(this);

		blockContainer = (LinearLayout) rootView
				.findViewById(R.id.blockContainer);
		blockContainer.setOnClickListener(this);
		
		blockIcon = (ImageView) rootView.findViewById(R.id.blockIcon);
		blockText = (TextView) rootView.findViewById(R.id.blockText);
		blockLoading = (ProgressBar) rootView.findViewById(R.id.blockLoading);

		distInfoContainer = (RelativeLayout) rootView
				.findViewById(R.id.distInfo);
		locInfoContainer = (RelativeLayout) rootView
				.findViewById(R.id.locationInfo);
		locInfoText = (TextView) rootView.findViewById(R.id.cityAndCountry);

		// Footer visibility depends only on login state and the arguments, so it can be decided
		// before the member has loaded.
		checkContactFooterViewVisibility();

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so returning to the screen reloads the member; onStop cancels any
		// request still running.
		sendViewUserRequest();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Login state can change while the fragment is paused, and the footer depends on it.
		checkContactFooterViewVisibility();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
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
	
	/**
	 * This method gives fragment chance to perform refresh when you come back
	 * to this fragment after blocking users
	 */
	public void refreshMemberProfileAfterBlockingFromMessaging() {
		sendViewUserRequest();
	}

	private void sendViewUserRequest() {
		// Requires arguments carrying USERID. The id is appended to the path, so a member id of 42
		// requests members/42.
		String userId = getArguments().getString(USERID);

		currentMemberRequest = new Http2(getActivity().getApplicationContext(),
				"members/" + userId, null, new HttpCallback() {

					@Override
					public void onProgressUpdate(Integer... progress) {
					}

					@Override
					public void onStart() {
						// Each attempt, including a retry, resets to the loading state and hides
						// any earlier error or unavailable message.
						loadingView.setVisibility(View.VISIBLE);
						errorView.setVisibility(View.GONE);
						userUnavailableLayout.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(JSONObject response) {
						JSONArray responseArray = APITools.getChildArray(
								response, "objects");
						JSONObject userObject = null;

						// An empty objects array is passed on as a null object. Otherwise only the
						// first entry is used and any others are ignored.
						if (responseArray.length() == 0) {
							userObject = null;
						} else {
							userObject = responseArray.optJSONObject(0);
						}

						// The parse result decides between the unavailable message and the full
						// profile; either way the spinner is hidden afterwards.
						userDetails = KEAMember.fromJSON(userObject, true);

						if (userDetails == null) {
							userUnavailableLayout.setVisibility(View.VISIBLE);
						} else {
							setupLayout();
						}

						loadingView.setVisibility(View.GONE);
					}

					@Override
					public void onFail(String errorHeader, String errorText) {
						loadingView.setVisibility(View.GONE);
						userUnavailableLayout.setVisibility(View.GONE);

						// A forced-relogin code hands control to the activity instead of showing
						// the error panel. Other failures show the server's header and text, with
						// a retry button wired back to onClick.
						if (currentMemberRequest.getErrorCode() != AppConstants.NOT_LOGGEDIN_REDIRECT) {
							errorView.setVisibility(View.VISIBLE);

							Button errorTryAgainButton = (Button) errorView
									.findViewById(R.id.errorRequestionTryAgainButton);
							errorTryAgainButton
									.setOnClickListener(FragmentMembersViewSingle.this);

							TextView errorTextHeader = (TextView) errorView
									.findViewById(R.id.errorHeader);
							errorTextHeader.setText(errorHeader);

							TextView errorTextView = (TextView) errorView
									.findViewById(R.id.errorText);
							errorTextView.setText(errorText);
						} else {
							mCallback.showServerForcedReloginFragment();
						}
					}
				});

		currentMemberRequest.post();
	}

	/**
	 * Fills every profile field from userDetails and is only called after a successful parse. It
	 * ends by setting the block label, so the footer matches the member's current blocked flag.
	 */
	private void setupLayout() {		
		watermarkImage = (ImageView) rootView.findViewById(R.id.watermarkImage);
		watermarkImageSpinner = (ProgressBar) rootView.findViewById(R.id.loading);
		
		// Blocked members get the blocked variant of the circular image listener. Others get the
		// normal one, which is also given the image view's current drawable.
		if (userDetails != null && userDetails.blocked){
			ImageManager.getInstance().displayImage(
					"https://www.members.example/images/user/"
							+ userDetails.image, watermarkImage, new UniversalImageLoadingListenerCircleBlocked(watermarkImageSpinner));
		} else {
			ImageManager.getInstance().displayImage(
					"https://www.members.example/images/user/"
							+ userDetails.image, watermarkImage, new UniversalImageLoadingListenerCircle(watermarkImageSpinner, watermarkImage.getDrawable()));
		}

		AutoResizeTextView2 topHeader = (AutoResizeTextView2) rootView
				.findViewById(R.id.topHeader);

		String firstAndLastName = userDetails.getFullname();

		// A missing name falls back to a fixed placeholder rather than leaving the header empty.
		if (StringHelper.notNull(firstAndLastName)) {
			topHeader.setText(firstAndLastName);
		} else {
			topHeader.setText("Unknown Name");
		}

		AutoResizeTextView2 secondHeader = (AutoResizeTextView2) rootView
				.findViewById(R.id.secondHeader);

		String job = userDetails.jobTitle;
		String company = userDetails.company;
		String jobAndCompany = "";

		if (StringHelper.notNull(job)) {
			jobAndCompany = job;
		}

		// With job "Engineer" and company "Ltd" the line reads "Engineer, Ltd". A company alone is
		// shown by itself. With neither, the header is hidden and then given empty text.
		if (StringHelper.notNull(jobAndCompany) && StringHelper.notNull(company)) {
			jobAndCompany += ", " + company;
		} else if (StringHelper.isNull(jobAndCompany) && StringHelper.notNull(company)) {
			jobAndCompany += company;
		} else if (StringHelper.isNull(jobAndCompany)) {
			secondHeader.setVisibility(View.GONE);
		}

		secondHeader.setText(jobAndCompany);

		AutoResizeTextView2 universityHeader = (AutoResizeTextView2) rootView
				.findViewById(R.id.universityHeader);

		if (StringHelper.notNull(userDetails.university)) {
			universityHeader.setText(userDetails.university);
		} else {
			// Without a university the header is hidden and the inset container's height is set to
			// 75 dp, converted to pixels for this screen.
			universityHeader.setVisibility(View.GONE);

			RelativeLayout insetContainer = (RelativeLayout) rootView
					.findViewById(R.id.insetContainer);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) insetContainer
					.getLayoutParams();
			lp.height = (int) Utils.dpToPixels(getActivity(), 75);
		}

		// With no biography the description keeps whatever text the layout gives it.
		if (StringHelper.notNull(userDetails.biography)) {
			TextView userDescription = (TextView) rootView
					.findViewById(R.id.memberDetailsText);
			userDescription.setText(userDetails.biography);
		}

		TextView distanceText = (TextView) rootView
				.findViewById(R.id.distanceNumberText);
		TextView unitText = (TextView) rootView
				.findViewById(R.id.measurementText);

		double distance = 0;

		// A missing distance counts as 0 and so displays as 0 m. A non-numeric string would make
		// parseDouble throw NumberFormatException.
		if (StringHelper.isNull(userDetails.distance)) {
			distance = 0;
		} else {
			distance = Double.parseDouble(userDetails.distance);
		}

		String roundedDistanceString = "";
		boolean inKM = false;
		boolean showLocationInstead = false;

		// Display distance: under 1 km in metres, 1 to 10 km with one
		// decimal place, further away in whole km, or the city and country
		// from 200 km on when they are known. A distance of -1 hides it.
		if (distance == -1) {
			rootView.findViewById(R.id.distanceAndLocationContainer)
					.setVisibility(View.GONE);
		} else {
			if ((distance >= 0) && (distance < 1)) { // Under 1 km, in metres
				float factor = 20.0f;

				// Rounds to the nearest 0.05 km, which is 50 m. For 0.43 km: 0.43 × 20 = 8.6,
				// which rounds to 9, and 9 / 20 = 0.45, shown as "450".
				float distanceInkm = Math.round(distance * factor) / factor;
				float metres = distanceInkm * 1000;
				roundedDistanceString = String.format("%.0f", metres);

				inKM = false;
				showLocationInstead = false;
			} else if ((distance >= 1) && (distance < 10)) { // Between 1.0
																// and 10 km
				float factor = 2.0f;
				// Rounds to the nearest half km. For 3.7 km: 3.7 × 2 = 7.4, which rounds to 7, and
				// halving gives 3.5, shown as "3.5".
				float distanceInkm = Math.round(distance * factor) / factor;
				roundedDistanceString = String.format("%.1f", distanceInkm);

				inKM = true;
				showLocationInstead = false;
			} else if ((distance >= 10) && (distance < 99)) { // Between 10
																// and 99 km
				// Rounds to the nearest whole km. For example, 47.4 km is shown as "47".
				float distanceInkm = Math.round(distance);
				roundedDistanceString = String.format("%.0f", distanceInkm);

				inKM = true;
				showLocationInstead = false;
			} else if ((distance >= 99) && (distance < 200)) { // between 99
																// and 200 km
				float factor = 0.02f;
				// Rounds to the nearest 50 km. For 130 km: 130 × 0.02 = 2.6, which rounds to 3,
				// and 3 / 0.02 = 150, shown as "150".
				float distanceInkm = Math.round(distance * factor) / factor;
				roundedDistanceString = String.format("%.0f", distanceInkm);

				inKM = true;
				showLocationInstead = false;
			} else if (distance >= 200) {
				// City and country replace the distance only when both are present. Otherwise the
				// same 50 km rounding as the band below applies, so 240 km shows "250".
				if(StringHelper.notNull(userDetails.city) && StringHelper.notNull(userDetails.country)){
					showLocationInstead = true;
				} else {
					float factor = 0.02f;
					float distanceInkm = Math.round(distance * factor) / factor;
					roundedDistanceString = String.format("%.0f", distanceInkm);
	
					inKM = true;
					showLocationInstead = false;
				}
				
			}
		}

		// Exactly one of the distance and location containers is left visible, and the unit label
		// follows inKM.
		if (!showLocationInstead) {
			distInfoContainer.setVisibility(View.VISIBLE);
			locInfoContainer.setVisibility(View.GONE);
			distanceText.setText(roundedDistanceString);
			if (inKM) {
				unitText.setText("km away");
			} else {
				unitText.setText("m away");
			}
		} else {
			distInfoContainer.setVisibility(View.GONE);
			locInfoContainer.setVisibility(View.VISIBLE);
			locInfoText.setText(userDetails.city + ", " + userDetails.country);
		}
		
		setBlockText();
	}

	private void sendUserMessage() {
		// Navigation is left to the activity, which receives the member id for the conversation.
		mCallback.viewMessagingConversationFragment(userDetails.memberId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contactContainer:
			// Show the message view, once the member has loaded
			if (userDetails != null) {
				sendUserMessage();
			}
			break;
		case R.id.blockContainer:
			// Ignoring taps while a request is in flight prevents two overlapping block or unblock
			// calls for the same member. Until the member has loaded there is none to block.
			if (!blockLock && userDetails != null){
				blockOrUnblockUser();
			}
			break;
		case R.id.errorRequestionTryAgainButton:
			// Retry repeats the whole member request, whose onStart resets the loading and error
			// views.
			sendViewUserRequest();
			break;
		}

	}
	
	private void blockOrUnblockUser() {
		// Set before the request is made, so a second tap that arrives before onStart runs is
		// already ignored.
		blockLock = true;
		
		HttpCallback callback = new HttpCallback() {
			
			@Override
			public void onProgressUpdate(Integer... progress) {				
			}
			
			@Override
			public void onStart() {
				// While the call runs, a spinner replaces the icon and label. Success and ordinary
				// failures restore them; the forced-relogin path does not.
				blockIcon.setVisibility(View.GONE);
				blockText.setVisibility(View.GONE);
				blockLoading.setVisibility(View.VISIBLE);				
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				// The label and the image both follow userDetails.blocked, and the activity is
				// asked to refresh member lists so the new status shows elsewhere too.
				setBlockStatus();
				setBlockText();
				if (userDetails.blocked){
					ImageManager.getInstance().displayImage("https://www.members.example/images/user/" + userDetails.image, watermarkImage, new UniversalImageLoadingListenerCircleBlocked(watermarkImageSpinner));
				} else {
					ImageManager.getInstance().displayImage("https://www.members.example/images/user/" + userDetails.image, watermarkImage, new UniversalImageLoadingListenerCircle(watermarkImageSpinner));					
				}
				mCallback.refreshMembersAfterLoginOrLogoutOrBlocking();
				
				blockIcon.setVisibility(View.VISIBLE);
				blockText.setVisibility(View.VISIBLE);
				blockLoading.setVisibility(View.GONE);
				blockLock = false;
			}
			
			@Override
			public void onFail(String errorHeader, String errorText) {
				// The screen was left while the request ran: nothing is shown.
				if (getActivity() == null)
					return;
				// Without a held blocking request there is no error code to read, so the failure
				// is treated as ordinary and shown as a toast.
				if (currentBlockingPost == null
						|| currentBlockingPost.getErrorCode() != AppConstants.NOT_LOGGEDIN_REDIRECT) {
					Toast.makeText(getActivity().getApplicationContext(), 
							"Blocking failed, please try again",
							Toast.LENGTH_LONG).show();
					
					blockIcon.setVisibility(View.VISIBLE);
					blockText.setVisibility(View.VISIBLE);
					blockLoading.setVisibility(View.GONE);
				} else {
					mCallback.showServerForcedReloginFragment();
				}
				blockLock = false;
			}
		};
		
		// The current flag picks the action: a blocked member is unblocked and any other member is
		// blocked, and both calls report to the same callback.
		if (userDetails.blocked) {
			MemberManager.getInstance().unblockMember(userDetails.memberId, callback);
		} else {
			MemberManager.getInstance().blockMember(userDetails.memberId, callback);
		}
	}
	
	private void setBlockText() {
		if (userDetails.blocked){
			blockText.setText("UNBLOCK");
		} else {
			blockText.setText("BLOCK");
		}
	}
	
	private void setBlockStatus() {
	}

	/**
	 * Called from outside the fragment; before onCreateView the footer field is null and nothing
	 * happens. Logging in re-runs the full check, which still hides the footer on the viewer's own
	 * profile, while logging out hides it at once.
	 */
	public void loggedInStatusChanged(boolean loggedin) {
		if (contactAndBlockFooter != null) {
			if (loggedin) {
				checkContactFooterViewVisibility();
			} else {
				contactAndBlockFooter.setVisibility(View.GONE);
			}
		}
	}

	private void checkContactFooterViewVisibility() {
		new UserPrefsManager(getActivity().getApplicationContext());

		// Visible only for a logged-in viewer looking at someone else; the two ids are compared as
		// strings.
		if (LoginManager.currentMember != null
				&& !LoginManager.currentMember.memberId
						.equals(getArguments().getString(USERID))) {
			contactAndBlockFooter.setVisibility(View.VISIBLE);
		} else {
			// Not logged in, or viewing our own profile
			contactAndBlockFooter.setVisibility(View.GONE);

			TextView userDescription = (TextView) rootView
					.findViewById(R.id.memberDetailsText);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userDescription
					.getLayoutParams();
			// LayoutParams margins are in pixels, so this is 10 px, not 10 dp.
			lp.bottomMargin = 10;
			userDescription.setLayoutParams(lp);
		}
	}

	/**
	 * Cancels current tasks on a fragment going inactive
	 */
	private void cancelCurrentTasks() {
		// Either request may never have been created, hence the null checks.
		if (currentMemberRequest != null) {
			currentMemberRequest.cancelTask();
		}
		
		if (currentBlockingPost != null){
			currentBlockingPost.cancelTask();
		}
	}
}
