/*
 * Shows the logged-in member's profile and lets them change whether they are contactable, log out
 * or open the profile editor. onCreateView inflates the layout and routes the buttons and the
 * checkbox to onClick. onClick hands logout and editing to the host activity through the
 * FragmentsInterface bound in onAttach. populateDetails fills the views from the member captured
 * when the fragment was created, and runs on the first onStart and again through refreshAfterEdit.
 * setContactable sends the checkbox's new state through MemberManager and swaps the checkbox for a
 * spinner while the request runs.
 */
package nz.co.prinotor.fragments.profile;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelix.toolkit.string.StringHelper;

import nz.co.prinotor.R;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.customViews.MLRoundedImageView;
import nz.co.prinotor.customViews.UniversalImageLoadingListenerCircle;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.http.HttpCallback;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managers.ImageManager;
import nz.co.prinotor.managers.MemberManager;
import nz.co.prinotor.managers.login.LoginManager;

import org.json.JSONObject;

public class FragmentMyProfile extends BaseFragment implements View.OnClickListener
{
	private FragmentsInterface mCallback;

	/**
	 * Read once when the fragment object is created; text fields come from this reference, while
	 * the image URL in populateDetails reads LoginManager.currentMember directly.
	 */
	private KEAMember currentMember = LoginManager.currentMember;

	private RelativeLayout rootView;

	private TextView nameText;
	private TextView positionText;
	private TextView emailText;
	private TextView locationText;
	private TextView bioText;

	private MLRoundedImageView profileImage;

	private ProgressBar profileImageSpinner;
	private ProgressBar contactableSpinner;

	private CheckBox contactableBox;
	private boolean isContactable;

	/**
	 * Limits populateDetails to the first onStart, so returning to the fragment does not reload
	 * the fields.
	 */
	private boolean doOnce = false;

	private Http2 currentContactableRequest;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		super.setGoogleAnalyticsScreenName("profile");

		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_profile, container, false);

		profileImage = (MLRoundedImageView) rootView.findViewById(R.id.profile_image);
		profileImageSpinner = (ProgressBar) rootView.findViewById(R.id.profile_image_spinner);

		nameText = (TextView) rootView.findViewById(R.id.profile_name);
		positionText = (TextView) rootView.findViewById(R.id.profile_position);

		contactableBox = (CheckBox) rootView.findViewById(R.id.profile_contactable_checkbox);
		contactableBox.setOnClickListener(this);
		contactableSpinner = (ProgressBar) rootView.findViewById(R.id.profile_contactable_checkbox_spinner);

		emailText = (TextView) rootView.findViewById(R.id.profile_email);
		locationText = (TextView) rootView.findViewById(R.id.profile_location);
		bioText = (TextView) rootView.findViewById(R.id.profile_bio);

		rootView.findViewById(R.id.profile_logout_button).setOnClickListener(this);
		rootView.findViewById(R.id.profile_edit_button).setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (!doOnce)
		{
			populateDetails();
			doOnce = true;
		}
	}

	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The host activity must implement FragmentsInterface; any other activity fails here
			// with a message that names it.
			mCallback = (FragmentsInterface) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement FragmentsInterface");
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Any request held in currentContactableRequest is cancelled when the fragment is
		// destroyed.
		cancelCurrentTasks();
	}

	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
			case R.id.profile_logout_button:
				mCallback.logoutFromProfile();
				break;
			case R.id.profile_edit_button:
				mCallback.showEditProfileFragment();
				break;
			case R.id.profile_contactable_checkbox:
				setContactable();
				break;
			default:
				break;
		}
	}

	private void populateDetails()
	{
		// The profile picture URL is a fixed base followed by the member id, and the listener gets
		// the spinner beside the image.
		ImageManager.getInstance().displayImage("https://www.newsportal.example/images/user/" + LoginManager.currentMember.memberId, profileImage, new UniversalImageLoadingListenerCircle(profileImageSpinner));

		nameText.setText(currentMember.getFullname());

		String position = "";

		// Position prefers the job title and adds the company after a comma, falls back to the
		// company alone, then to the university; e.g. job "Editor" with company "Daily" gives
		// "Editor, Daily", and no job gives "Daily".
		String job = currentMember.jobTitle;
		String company = currentMember.company;

		if (StringHelper.notNull(job))
		{
			position = job;

		}

		if (StringHelper.notNull(position) && StringHelper.notNull(company))
		{
			position += ", " + company;
		}
		else if (StringHelper.isNull(position) && StringHelper.notNull(company))
		{
			position = company;
		}

		if (StringHelper.isNull(position))
		{
			String universityName = currentMember.university;

			// The university is skipped when it is empty or holds the literal text "null" or
			// "nulluni".
			if (!TextUtils.isEmpty(universityName) && !universityName.equals("null") && !universityName.equals("nulluni"))
			{
				position = universityName;
			}

		}

		// When no source has a value, the view keeps whatever text it already had.
		if (StringHelper.notNull(position))
		{
			positionText.setText(position);
		}

		emailText.setText(currentMember.email);

		// Line breaks become comma separators, e.g. city "A\nB" and country "C" give "A, B, C";
		// city and country must be non-null here, because replaceAll runs before the isNull check.
		String locCity = currentMember.city.replaceAll("\n", ", ");
		if (StringHelper.isNull(locCity))
		{
			locCity = "";
		}

		String locCountry = currentMember.country.replaceAll("\n", ", ");
		if (StringHelper.isNull(locCountry))
		{
			locCountry = "";
		}

		String cityAndCountry = "";

		if (StringHelper.notNull(locCity))
		{
			cityAndCountry = locCity;
		}

		if (StringHelper.notNull(locCountry) && StringHelper.notNull(cityAndCountry))
		{
			cityAndCountry += ", " + locCountry;
		}
		else if (StringHelper.notNull(locCountry))
		{
			cityAndCountry = locCountry;
		}

		locationText.setText(cityAndCountry);

		// Stores the member's flag and shows it in the checkbox; a click toggles the box before
		// setContactable reads it.
		isContactable = currentMember.contactable;
		contactableBox.setChecked(isContactable);

		String bio = currentMember.biography;

		// The biography view is collapsed when there is no biography, so it takes no space.
		if (StringHelper.notNull(bio))
		{
			bioText.setVisibility(View.VISIBLE);
			bioText.setText(bio);
		}
		else
		{
			bioText.setVisibility(View.GONE);
		}
	}

	private void setContactable()
	{
		// While the request runs, the checkbox is replaced by a spinner. It is restored on success
		// or on an ordinary failure.
		// The box has already toggled when the click arrives: its new state is sent.
		isContactable = contactableBox.isChecked();
		MemberManager.getInstance().setContactable(isContactable, new HttpCallback()
		{

			@Override
			public void onStart()
			{
				// The checkbox is gone while the spinner shows, so it cannot be clicked again
				// until the spinner is swapped back.
				showContactableSpinner(true);
			}

			@Override
			public void onProgressUpdate(final Integer... update)
			{
			}

			@Override
			public void onSuccess(final JSONObject response)
			{
				showContactableSpinner(false);
			}

			@Override
			public void onFail(final String errorHeader, final String errorText)
			{
				// A not-logged-in error sends the user to re-login instead of showing a toast. The
				// request goes through HTTPManager, so currentContactableRequest stays null.
				if (currentContactableRequest == null || currentContactableRequest.getErrorCode() != AppConstants.NOT_LOGGEDIN_REDIRECT)
				{
					Toast.makeText(getActivity().getApplicationContext(), "Setting contactable status failed, please try again", Toast.LENGTH_LONG).show();
					showContactableSpinner(false);
				}
				else
				{
					mCallback.showServerForcedReloginFragment();
				}
			}

		});
	}

	/**
	 * Called after the profile is edited, to rewrite every field from currentMember.
	 */
	public void refreshAfterEdit()
	{
		populateDetails();
	}

	private void cancelCurrentTasks()
	{
		if (currentContactableRequest != null)
		{
			currentContactableRequest.cancelTask();
		}
	}

	private void showContactableSpinner(final boolean show)
	{
		// Each call leaves the checkbox and its spinner with opposite visibility.
		contactableBox.setVisibility(show ? View.GONE : View.VISIBLE);
		contactableSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
	}

}
