/*
 * Runs the account registration screen: it collects account details, checks the required fields,
 * and posts them with a profile image to "members/create". It also offers social sign-in through a
 * Facebook session or a LinkedIn OAuth dialog, and both are checked with the server through
 * LoginManager. When the arguments carry a requestType and a "populatedFields" bundle, the inputs
 * are pre-filled and the matching social id is sent with the account request. The
 * disabledInteraction flag makes onClick ignore every click while a create or social check request
 * is running, and each result callback clears it again. The host activity must implement
 * FragmentsInterface, which supplies the location manager, the date and country pickers and the
 * dismissal of the login screens.
 */
package nz.co.prinotor.fragments.register;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.j256.ormlite.stmt.QueryBuilder;
import com.valnetia.appdatabase.DatabaseManager;
import com.valnetia.appdatabase.fetch.Predicate;
import com.evdelix.apimanager.APICallback;
import com.evdelix.apimanager.APIParams;
import com.evdelix.apimanager.APITools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nz.co.prinotor.R;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.customViews.MyAlertDialogFragment;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.fragments.login.linkedinDialog.SocialAuthDialog;
import nz.co.prinotor.gcm.GCMHelper;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.managed.KEACountry;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managers.HTTPManager;
import nz.co.prinotor.managers.ImageManager;
import nz.co.prinotor.managers.MetaDataManager;
import nz.co.prinotor.managers.MyLocationManager;
import nz.co.prinotor.managers.UserPrefsManager;
import nz.co.prinotor.managers.login.FacebookManager;
import nz.co.prinotor.managers.login.LinkedinManager;
import nz.co.prinotor.managers.login.LoginManager;
import nz.co.prinotor.utils.Logger;
import nz.co.prinotor.utils.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FragmentRegister extends BaseFragment implements View.OnClickListener {
	/**
	 * Host activity, cast in onAttach; used for navigation, the pickers and the location manager.
	 */
	FragmentsInterface mCallback;
	/**
	 * Country names shown in the picker; onCreate fills it from the database, and a successful
	 * metadata fetch replaces it.
	 */
	protected ArrayList<String> listOfCountries;
	protected HashMap<String, String> countriesHashMap;
	private RelativeLayout rootView;
	private Http2 currentRegisterTask;
	/**
	 * Kept so onDestroy can cancel a metadata fetch that is still running.
	 */
	private Http2 currentCountriesAndUnisTask;
	private TextView countryInput;
	private TextView chooseImageText;
	private FrameLayout countryContainer;
	private EditText countryHeader;
	private EditText fNameInput;
	private EditText lNameInput;
	private EditText companyNameInput;
	private EditText jobTitleInput;
	private EditText bioInput;
	private RadioGroup genderRadio;
	private EditText genderHeader;
	private FrameLayout DOBContainer;
	private TextView DOBInput;
	private EditText DOBHeader;
	private EditText cityInput;
	private Button createAccountButton;
	private ImageView createAccountButtonBlank;
	private ProgressBar createAccountLoading;
	private EditText passwordInput;
	private EditText confirmPasswordInput;
	private EditText emailInput;
	private LinearLayout chooseImageButton;
	private ImageView imageHolderView;
	private ImageView imageChosenView;
	/**
	 * Set when doGetBitmap finishes (null if the download or decode failed);
	 * convertImageFile(true) writes this bitmap into the upload file.
	 */
	private Bitmap downloadedBitmap;
	/**
	 * day, month and year stay -1 until a date is picked; they are passed to the date picker as
	 * they are, and month is zero-based, as the +1 in updateDateSelection shows.
	 */
	private int day = -1;
	private int month = -1;
	private int year = -1;
	/**
	 * Value sent as DateOfBirth; empty unless a date was picked or the social prefill supplied
	 * "dob".
	 */
	private String DOBSendingForm = "";
	/**
	 * Path of a gallery image; only used when imageManuallyChosen is true.
	 */
	private String uploadedImagePath = "";
	/**
	 * The hidden social ids are only added to the create request when requestType names their
	 * provider.
	 */
	private String hiddenFacebookId = "";
	private String hiddenLinkedinId = "";
	private boolean imageManuallyChosen;
	/**
	 * "facebook" or "linkedin", taken from the arguments or set by a social button; it picks the
	 * prefill branch and which hidden id withOpt sends.
	 */
	private String requestType = "";
	private Button facebookButton;
	private Button facebookButtonBlank;
	private ProgressBar facebookLoading;
	private Button linkedinButton;
	private Button linkedinButtonBlank;
	private ProgressBar linkedinLoading;

	/**
	 * Set by the Facebook button so SessionStatusCallback only acts on a session the user opened
	 * from here; it clears the flag so a later status change does not resend the check.
	 */
	public boolean loginButtonClicked = false;

	/**
	 * While true, onClick ignores every click; set while a create or social check request runs.
	 */
	private boolean disabledInteraction = false;

	/**
	 * Given to FacebookManager.setupSession so session state changes reach this fragment.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	private MyLocationManager mlm;
	private ProgressBar registerProgressBar;
	private LinkedinManager linkedinHelper;

	private String tempUniversity = "";
	/**
	 * Holds the country text shown before the "Retrieving countries.." placeholder so it can be
	 * restored.
	 */
	private String tempCountry = "";

	/**
	 * Loads the stored country names from the database, sorted by name.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Countries are ordered by name ascending (the true flag); an empty table gives an empty
		// picker list.
		List<KEACountry> countries = DatabaseManager.getInstance().runQueryWithPredicate(KEACountry.class, new Predicate<KEACountry>() {
			@Override
			public void with(QueryBuilder<KEACountry, Integer> queryBuilder) throws SQLException {
				queryBuilder.orderBy("name", true);
			}
		});

		listOfCountries = new ArrayList<String>();
		for (KEACountry country : countries) {
			listOfCountries.add(country.name);
		}
	}

	/**
	 * Upon fragment creation, creates the layout for the registration
	 * fragment from the register Layout XML resource file, cites the fonts
	 * for the text fields and hint fields, and adds the click listener
	 * to the buttons in the fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view itself.
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_register, container, false);

        super.setGoogleAnalyticsScreenName("register");

		registerProgressBar = (ProgressBar) rootView.findViewById(R.id.registerProgressBar);

		emailInput = (EditText) rootView.findViewById(R.id.emailInput);
		// The red asterisk in the hint marks a required field; the same fields are checked by
		// checkRequiredFields.
		emailInput.setHint(Html.fromHtml("Email<font color='#FF0000'>*</font>"));

		passwordInput = (EditText) rootView.findViewById(R.id.passwordInput);
		// The default typeface keeps the masked field in the same font as the other inputs, and
		// the transformation hides the typed characters.
		passwordInput.setTypeface(Typeface.DEFAULT);
		passwordInput.setTransformationMethod(new PasswordTransformationMethod());
		passwordInput.setHint(Html.fromHtml("Password<font color='#FF0000'>*</font>"));
		
		confirmPasswordInput = (EditText) rootView.findViewById(R.id.confirmPasswordInput);
		confirmPasswordInput.setTypeface(Typeface.DEFAULT);
		confirmPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
		confirmPasswordInput.setHint(Html.fromHtml("Confirm password<font color='#FF0000'>*</font>"));
		

		fNameInput = (EditText) rootView.findViewById(R.id.fnameInput);
		fNameInput.setHint(Html.fromHtml("First Name<font color='#FF0000'>*</font>"));

		lNameInput = (EditText) rootView.findViewById(R.id.lnameInput);
		lNameInput.setHint(Html.fromHtml("Last Name<font color='#FF0000'>*</font>"));

		companyNameInput = (EditText) rootView.findViewById(R.id.companyNameInput);
		jobTitleInput = (EditText) rootView.findViewById(R.id.jobTitleInput);
		bioInput = (EditText) rootView.findViewById(R.id.bioInput);
		genderRadio = (RadioGroup) rootView.findViewById(R.id.radioSex);
		genderHeader = (EditText) rootView.findViewById(R.id.genderHeader);

		DOBContainer = (FrameLayout) rootView.findViewById(R.id.DOBContainer);
		DOBInput = (TextView) rootView.findViewById(R.id.DOBText);
		// Clicking the date container opens the host's date picker through onClick.
		DOBContainer.setOnClickListener(this);
		DOBHeader = (EditText) rootView.findViewById(R.id.DOBHeader);

		cityInput = (EditText) rootView.findViewById(R.id.cityInput);
		cityInput.setHint(Html.fromHtml("City<font color='#FF0000'>*</font>"));

		countryContainer = (FrameLayout) rootView.findViewById(R.id.countryContainer);
		countryInput = (TextView) rootView.findViewById(R.id.countryText);
		countryContainer.setOnClickListener(this);
		countryHeader = (EditText) rootView.findViewById(R.id.countryHeader);
		countryHeader.setHint(Html.fromHtml("Country<font color='#FF0000'>*</font>"));

		createAccountButton = (Button) rootView.findViewById(R.id.createAccountButton);
		createAccountButton.setOnClickListener(this);
		createAccountButtonBlank = (ImageView) rootView.findViewById(R.id.createAccountButtonBlank);
		createAccountLoading = (ProgressBar) rootView.findViewById(R.id.createAccountLoading);

		chooseImageButton = (LinearLayout) rootView.findViewById(R.id.chooseImageButton);
		chooseImageButton.setOnClickListener(this);
		chooseImageText = (TextView) rootView.findViewById(R.id.chooseImageText);
		imageChosenView = (ImageView) rootView.findViewById(R.id.imageChosenView);
		imageHolderView = (ImageView) rootView.findViewById(R.id.imageHolderView);

		/*
		 * Set the existing values that were retrieved from Linkedin/Facebook
		 * login to the corresponding editTexts
		 */
		String rt = getArguments().getString("requestType");

		if (!TextUtils.isEmpty(rt)) {
			requestType = rt;

			Bundle populatedFields = getArguments().getBundle("populatedFields");
			if (populatedFields != null) {
				populateGivenFields(populatedFields);
			}
		}
		
		linkedinButton = (Button) rootView.findViewById(R.id.linkedinButton);
		linkedinButton.setOnClickListener(this);
		linkedinButtonBlank = (Button) rootView.findViewById(R.id.linkedinButtonBlank);
		linkedinLoading = (ProgressBar) rootView.findViewById(R.id.linkedinLoading);
		
		facebookButton = (Button) rootView.findViewById(R.id.facebookButton);
		facebookButton.setOnClickListener(this);

		facebookButtonBlank = (Button) rootView.findViewById(R.id.facebookButtonBlank);
		facebookLoading = (ProgressBar) rootView.findViewById(R.id.facebookLoading);
		

		
		// Obtained before setupSession, which also receives it; SessionStatusCallback later reads
		// the coordinates from it.
		mlm = mCallback.getMyLocationManager();
		
		// savedInstanceState lets the session saved in onSaveInstanceState be restored.
		FacebookManager.setupSession(savedInstanceState, getActivity(), statusCallback, mlm);
		
		// A recreated view starts with clicks enabled, even if a request was running when the old
		// view went away.
		disabledInteraction = false;

		return rootView;
		
	}

	/**
	 * Ensures the FragmentRegister is attached to an activity implementing
	 * FragmentsInterface
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Failing the cast rethrows with a message that names the activity.
			mCallback = (FragmentsInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentsInterface");
		}
	}

	/**
	 * When the FragmentRegister starts
	 */
	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * When the FragmentRegister resumes
	 */
	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * On view destructed, remove the Facebook callback and set the soft
	 * input mode back to resizing
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Detaches the session callback so status changes no longer reach views that have been
		// destroyed.
		FacebookManager.removeCallback();

		// Restores the resizing soft input mode on the host window as the view goes away.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * On fragment destruction, cancel any active AsyncTasks from this
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops any running metadata fetch so its callbacks do not touch a destroyed fragment.
		cancelCurrentTasks();
	}

	/**
	 * Saves the Facebook session state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Pairs with setupSession in onCreateView, which restores from this bundle.
		FacebookManager.saveSession(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forwards activity results to the active Facebook session so a login that began in
		// another activity can finish and fire statusCallback.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}

	/**
	 * Handles all click events in the fragment
	 */
	@Override
	public void onClick(View v) {
		// Clicks are dropped while a request runs, so a second create or login cannot start.
		if (!disabledInteraction) {
			switch (v.getId()) {

				// The picker is started from the activity with FRAGMENT_REGISTER_INT_CALLBACK as
				// the request code, so the activity, not this fragment, receives the picked image.
				case R.id.chooseImageButton:
					/*
					 * Will pick an image from the phone
					 */
					Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// Start the Intent
					getActivity().startActivityForResult(i, AppConstants.FRAGMENT_REGISTER_INT_CALLBACK);
					break;

				case R.id.facebookButton:
					onFacebookLoginClick();
					break;

				case R.id.linkedinButton:
					onLinkedinLoginClick();
					break;

				case R.id.countryContainer:
					// false means the country list is shown, not just loaded.
					getCountriesAndUnis(false, "countries");
					break;

				case R.id.DOBContainer:
					// Passes the current date (all -1 when none) to preselect it; the tag tells
					// the host which fragment asked.
					mCallback.viewDatePicker(day, month, year, "Fragment_Register");
					break;

				case R.id.universityContainer:
					getCountriesAndUnis(false, "universities");
					break;

				case R.id.createAccountButton:

					/*
					 * Before we can actually create an account, we need to
					 * make sure the fields are checked;
					 */

					if (checkRequiredFields()) {
						// checkRequiredFields has already shown its own dialog when it returns
						// false; on success the keypad is hidden before the request is sent.
						Utils.hideKeypad(getActivity());
						sendCreateAccountRequest();
					}

					break;
			}
		}
	}

	/**
	 * Copies the social profile values into the form; the missing keys give null, which setText
	 * shows as empty.
	 */
	private void populateGivenFields(Bundle populatedFields) {
		// The first text boxes to be automatically set if they have been
		// inputted

		fNameInput.setText(populatedFields.getString("firstName"));
		lNameInput.setText(populatedFields.getString("lastName"));
		emailInput.setText(populatedFields.getString("email"));

		// Only the Facebook branch sets gender; both branches keep "dob" unchanged as the value
		// sent to the server.
		if (requestType.equals("linkedin")) {

			hiddenLinkedinId = populatedFields.getString("linkedinId");
			DOBSendingForm = populatedFields.getString("dob");

		} else if (requestType.equals("facebook")) {

			hiddenFacebookId = populatedFields.getString("facebookId");

			// "Male" in any case checks the male radio; any other value checks female.
			if (populatedFields.getString("gender").equalsIgnoreCase("Male")) {
				genderRadio.check(R.id.maleRadio);
			} else {
				genderRadio.check(R.id.femaleRadio);
			}
			DOBSendingForm = populatedFields.getString("dob");
		}

		cityInput.setText(populatedFields.getString("city"));

		// The country list is loaded silently (secret true) and the trimmed country name is shown.
		if (populatedFields.getString("country") != null) {
			getCountriesAndUnis(true, "countries");
			updateCountrySelection(populatedFields.getString("country").trim());
		}

		// A picture URL swaps the placeholder for the chosen image view and downloads into it in
		// the background, which also fills downloadedBitmap.
		String pic = populatedFields.getString("picture");
		if (!TextUtils.isEmpty(pic)) {
			imageHolderView.setVisibility(View.GONE);
			imageChosenView.setVisibility(View.VISIBLE);

			doGetBitmap(pic, imageChosenView);
		}

		// The raw "dob" string is shown as given, not in the d/M/yyyy form that
		// updateDateSelection uses.
		if (TextUtils.isEmpty(populatedFields.getString("dob")) == false) {
			DOBInput.setText(populatedFields.getString("dob"));
		}

		companyNameInput.setText(populatedFields.getString("company"));
		jobTitleInput.setText(populatedFields.getString("jobTitle"));

	}

	/*
	 * This function will set up a request to "members/create" to create an
	 * account with the information entered in the registration fragment.
	 */
	public void sendCreateAccountRequest() {

		// The values are read from the views at send time, so edits made after validation are
		// still sent.
		String email = emailInput.getText().toString();
		String password = passwordInput.getText().toString();
		String confirmPassword = confirmPasswordInput.getText().toString();
		String fname = fNameInput.getText().toString();
		String lname = lNameInput.getText().toString();
		String companyName = companyNameInput.getText().toString();
		String jobTitle = jobTitleInput.getText().toString();

		String gender = "";
		// -1 means no radio is checked, which leaves gender empty.
		int selectedId = genderRadio.getCheckedRadioButtonId();
		if (!(selectedId == -1)) {
			RadioButton radioSexButton = (RadioButton) rootView.findViewById(selectedId);
			// The label text maps to the sent code: "male" becomes "M", "female" becomes "F", and
			// any other label leaves gender empty.
			String genderLabel = radioSexButton.getText().toString();

			if (genderLabel.equalsIgnoreCase("male")) {
				gender = "M";
			} else if (genderLabel.equalsIgnoreCase("female")) {
				gender = "F";
			}
		}

		String city = cityInput.getText().toString();
		String DOB = DOBSendingForm;
		// The displayed country text is sent; checkRequiredFields has already rejected "Select".
		String country = countryInput.getText().toString();

		String bio = bioInput.getText().toString();

		// A gallery image wins. Otherwise, with a prefill bundle, the downloaded bitmap is written
		// to a file; with arguments but no bundle, the placeholder view's drawable is written;
		// with no arguments the image stays null.
		File imagePath = null;
		if (!imageManuallyChosen) {
			if (getArguments() != null) {
				if (getArguments().getBundle("populatedFields") != null) {
					imagePath = convertImageFile(true);
				} else {
					imagePath = convertImageFile(false);
				}
			}
		} else {
			imagePath = new File(uploadedImagePath);
		}

		//@formatter:off
		APIParams params = new APIParams()
				.with("Email", email)
				.with("Password", password)
				.with("FirstName", fname)
				.with("Surname", lname)
				.with("Company", companyName)
				.with("JobTitle", jobTitle)
				.with("Gender", gender)
				.with("DateOfBirth", DOB)
				.with("LocationCity", city)
				.with("Country", country)
				.with("Biography", bio)
				.withOpt(requestType.equals("facebook"),"facebook",hiddenFacebookId)
				.withOpt(requestType.equals("linkedin"),"linkedin",hiddenLinkedinId);
		//@formatter:on

		createAccountButton.setVisibility(View.GONE);
		createAccountButtonBlank.setVisibility(View.VISIBLE);
		createAccountLoading.setVisibility(View.VISIBLE);
		registerProgressBar.setVisibility(View.VISIBLE);
		registerProgressBar.setProgress(0);
		
		disabledInteraction = true;
		
		// The image file is passed next to the form params; the callback below restores or leaves
		// the screen.
		HTTPManager.getInstance().POST("members/create", params, imagePath, new APICallback(){

			@Override
			public void onResult(boolean success, int code, String message, Object json) {
				// The screen was left while the request ran: nothing is shown or stored.
				if (getActivity() == null)
					return;
				// Unlocked before branching, so clicks work again after either outcome.
				disabledInteraction = false;
				
				if (success) {
					// The "Object" child holds the created member, which is parsed and stored as
					// the current member.
					JSONObject memberJson = APITools.getChild((JSONObject) json, "Object");
					LoginManager.currentMember = KEAMember.fromJSON(memberJson, true);

					// Only a non-empty AccessToken is kept, both in HTTPManager for later calls
					// and persisted through UserPrefsManager; commit writes it.
					String accessToken = memberJson.optString("AccessToken", null);
					if (accessToken != null && accessToken.length() != 0) {
						HTTPManager.getInstance().accessToken = accessToken;

						UserPrefsManager userPrefsManager = new UserPrefsManager(getActivity().getApplicationContext());

						userPrefsManager.setAccessToken(accessToken);
						userPrefsManager.commit();
					}

					// A stored push id that is non-empty and does not contain "error" is sent to
					// the server; otherwise a new registration starts in the background with the
					// sender id.
					GCMHelper gcmHelper = new GCMHelper(getActivity().getApplicationContext());
					String regid = gcmHelper.getRegistrationId(getActivity().getApplicationContext());
					if(TextUtils.isEmpty(regid) == false && regid.contains("error") == false) {
						gcmHelper.sendRegistrationToServer(getActivity(),regid);
					} else  {
						gcmHelper.registerInBackground(getActivity(), AppConstants.GCM_SENDER_ID);
					}
					
					// The application context is used for the toast because this fragment is about
					// to be dismissed.
					Toast.makeText(getActivity().getApplicationContext(), "Account successfully created", Toast.LENGTH_LONG).show();
					// The "dismissLoginFragment" argument decides whether the login fragment is
					// also closed and which flag dismissRegisterFragment gets.
					if (getArguments().getBoolean("dismissLoginFragment")) {

						mCallback.dismissRegisterFragment(false);
						mCallback.dismissLoginLandingPageFragment();
						mCallback.dismissLoginFragment();

					} else {
						mCallback.dismissLoginLandingPageFragment();
						mCallback.dismissRegisterFragment(true);
					}
				} else {
					// On failure the button comes back, the loaders hide, and the server message
					// is shown in a dialog.
					createAccountButton.setVisibility(View.VISIBLE);
					createAccountButtonBlank.setVisibility(View.GONE);
					createAccountLoading.setVisibility(View.GONE);
					registerProgressBar.setVisibility(View.GONE);
					registerProgressBar.setProgress(0);

					DialogFragment errorMessagesFragment = MyAlertDialogFragment.newInstance("Error creating account", message);
					errorMessagesFragment.show(getActivity().getSupportFragmentManager(), "dialog");
				}
				
			}
			
		});
	}

	/*
	 * Stores the picked date, shows it as d/M/yyyy and keeps the yyyy-M-d
	 * form that is sent to the server.
	 */
	public void updateDateSelection(int pDay, int pMonth, int pYear) {

		// Example: pDay 5, pMonth 0, pYear 1990 shows "5/1/1990" and sends "1990-1-5", with no
		// zero padding.
		day = pDay;
		month = pMonth;
		year = pYear;

		DOBInput.setText("" + pDay + "/" + (pMonth + 1) + "/" + pYear);

		DOBSendingForm = "" + pYear + "-" + (pMonth + 1) + "-" + pDay;
	}

	/*
	 * Shows the selected country.
	 */
	public void updateCountrySelection(String country) {
		// The plain "Country:" hint replaces the red-asterisk hint once a country is set;
		// clearFields puts the asterisk back.
		countryHeader.setHint("Country:");
		countryInput.setText(country);

	}

	public void updateUniversitySelection(String university) {

	}

	public void updateChosenImage(String picturePath) {

		uploadedImagePath = picturePath;

		imageHolderView.setVisibility(View.GONE);
		imageChosenView.setVisibility(View.VISIBLE);

		ImageManager.getInstance().displayImage("file://" + uploadedImagePath, imageChosenView);
		imageManuallyChosen = true;
	}

	/**
	 * With no cached list it fetches metadata; otherwise it opens the picker from the cache.
	 * secret true only loads and caches, and type is "countries" or "universities".
	 */
	private void getCountriesAndUnis(final boolean secret, final String type) {

		if (listOfCountries == null) {

			MetaDataManager.CountriesAndUnisCallback countriesCallback = new MetaDataManager.CountriesAndUnisCallback() {

				@Override
				public void onStart() {
					// Saves the current text before it is replaced by the loading placeholder.
					tempCountry = countryInput.getText().toString();

					if (type.equals("countries")) {
						countryInput.setText("Retrieving countries..");
					} else if (type.equals("universities")) {
						return;
					}
				}

				@Override
				public void onSuccess(ArrayList<String> countries, ArrayList<String> universities, HashMap<String, String> mCountriesHash, HashMap<String, String> mUniversitiesHash, boolean updateRequired) {

					// "All Countries" is removed so it cannot be chosen; the list and the name map
					// are cached for later clicks.
					countries.remove("All Countries");
					listOfCountries = countries;
					countriesHashMap = mCountriesHash;

					if (secret == false) {
						if (type.equals("countries")) {

							String[] countryArray = listOfCountries.toArray(new String[0]);
							mCallback.viewCountryList(countryArray, AppConstants.FRAGMENT_REGISTER_INT_CALLBACK);
							// After the picker opens, the text from before the fetch returns.
							countryInput.setText(tempCountry);

						} else if (type.equals("universities")) {
						}
					}

				}

				@Override
				public void onFail() {

					if (secret == false) {
						if (type.equals("countries")) {

							// On failure the toast is shown and the country text is put back to
							// what it was before the fetch.
							Toast.makeText(getActivity(), "Failed retrieving countries, please try again.", Toast.LENGTH_LONG).show();

							if (tempCountry.equals("Select") == false) {
								countryInput.setText(tempCountry);
							} else {
								countryInput.setText("Select");
							}

						} else if (type.equals("universities")) {
						}
					}
				}
			};

			// Kept so cancelCurrentTasks can stop the fetch.
			currentCountriesAndUnisTask = MetaDataManager.INSTANCE.getMetaData(getActivity(), countriesCallback);

		} else if (secret == false) {
			if (type.equals("countries")) {

				String[] countryArray = listOfCountries.toArray(new String[0]);

				mCallback.viewCountryList(countryArray, AppConstants.FRAGMENT_REGISTER_INT_CALLBACK);

			} else if (type.equals("universities")) {

			}
		}

	}

	/*
	 * This function will return true if all of the highlighted (required
	 * fields) are completed. It will return false and show a dialog listing
	 * the missing fields if the required fields are incomplete.
	 */
	private boolean checkRequiredFields() {

		// Collects one message per line for each missing or bad field. Example: empty email and
		// different passwords give "Email required\nPasswords do not match\n".
		String errorList = "";

		boolean hasPass = false;
		boolean hasConfirmPass = false;

		if (TextUtils.isEmpty(emailInput.getText().toString()) == true) {
			errorList += "Email required\n";
		}

		if (TextUtils.isEmpty(passwordInput.getText().toString()) == true) {
			errorList += "Password required\n";
		} else {
			hasPass = true;
		}

		if (TextUtils.isEmpty(confirmPasswordInput.getText().toString()) == true) {
			errorList += "Confirm password required\n";
		} else {
			hasConfirmPass = true;
		}

		// The mismatch is only checked when both password fields are filled, so an empty field
		// reports "required" and not a mismatch.
		if (hasPass && hasConfirmPass) {
			if (confirmPasswordInput.getText().toString().equals(passwordInput.getText().toString()) == false) {
				errorList += "Passwords do not match\n";
			}
		}

		if (TextUtils.isEmpty(fNameInput.getText().toString()) == true) {
			errorList += "First name required\n";
		}

		if (TextUtils.isEmpty(lNameInput.getText().toString()) == true) {
			errorList += "Last name required\n";
		}

		if (TextUtils.isEmpty(cityInput.getText().toString()) == true) {
			errorList += "City required\n";
		}

		// The country counts as missing while its text is still the "Select" placeholder.
		if (countryInput.getText().toString().equals("Select")) {
			errorList += "Country required\n";
		}

		boolean valid;

		// An empty list means valid; otherwise the whole list is shown in one dialog.
		if (errorList.equals("")) {
			valid = true;
		} else {

			DialogFragment errorMessagesFragment = MyAlertDialogFragment.newInstance("Missing fields required", errorList);
			errorMessagesFragment.show(getActivity().getSupportFragmentManager(), "dialog");

			valid = false;
		}

		return valid;
	}

	private void cancelCurrentTasks() {

		// The null checks skip tasks that were never started.
		if (currentRegisterTask != null) {
			currentRegisterTask.cancelFileTask();
		}

		if (currentCountriesAndUnisTask != null) {
			currentCountriesAndUnisTask.cancelTask();
		}

	}

	/**
	 * Downloads an image on a background thread and shows it on the main thread; a non-200 status
	 * closes the body and throws, and that error, like any I/O error, gives a null result.
	 */
	public void doGetBitmap(final String url, final ImageView imageView) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(final Void... params) {
				final HttpClient httpClient = new DefaultHttpClient();
				Bitmap result = null;
				try {
					final HttpResponse response = httpClient.execute(new HttpGet(url));
					final StatusLine statusLine = response.getStatusLine();
					if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
						Logger.Logv("SimpleHttpClient", "doGetBitmap !HttpStatus.SC_OK");
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					} else {
						Logger.Logv("SimpleHttpClient", "doGetBitmap HttpStatus.SC_OK");
					}
					final HttpEntity entity = response.getEntity();
					if (entity != null) {
						result = BitmapFactory.decodeStream(entity.getContent());
					}
				} catch (final ClientProtocolException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(final Bitmap result) {
				super.onPostExecute(result);
				// A null result clears the view and also sets downloadedBitmap to null.
				imageView.setImageBitmap(result);

				downloadedBitmap = result;
			}
		}.execute((Void) null);

	}

	private File convertImageFile(boolean fromUrl) {

		// The same cache file name is reused on each call and overwritten when a bitmap is
		// present; if there is no bitmap, the file keeps what it had or stays empty.
		File f = new File(getActivity().getApplicationContext().getCacheDir(), "myConvertedFile.jpeg");

		try {
			f.createNewFile();

			Bitmap bitmap = null;

			if (fromUrl) {
				bitmap = downloadedBitmap;
			} else {
				// The placeholder's drawable must be a BitmapDrawable for this cast to work.
				BitmapDrawable drawable = (BitmapDrawable) imageHolderView.getDrawable();
				bitmap = drawable.getBitmap();
			}
			// write the bytes in file
			if (bitmap != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
				byte[] bitmapdata = bos.toByteArray();

				FileOutputStream fos = new FileOutputStream(f);
				fos.write(bitmapdata);
				fos.close();
				fos.flush();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The file is returned even if writing failed, since errors are only printed.
		return f;
	}

	private void onFacebookLoginClick() {
		// Set before opening so SessionStatusCallback reacts to this session opening.
		loginButtonClicked = true;
		requestType = "facebook";

		FacebookManager.openSession(this);
	}

	private void onLinkedinLoginClick() {
		requestType = "linkedin";

		// The button is replaced by a spinner until one of the auth callbacks restores it or the
		// server check finishes.
		linkedinButton.setVisibility(View.GONE);
		linkedinButtonBlank.setVisibility(View.VISIBLE);
		linkedinLoading.setVisibility(View.VISIBLE);

		SocialAuthDialog.AuthCallback authCallback = new SocialAuthDialog.AuthCallback() {

			@Override
			public void authSuccess(String url) {

				// The redirect URL is handed back to the helper so it can finish the OAuth
				// exchange.
				linkedinHelper.endOAuth(url);
			}

			@Override
			public void authError(String error) {
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();

				linkedinButton.setVisibility(View.VISIBLE);
				linkedinButtonBlank.setVisibility(View.GONE);
				linkedinLoading.setVisibility(View.GONE);
			}

			@Override
			public void authCancel() {

				linkedinButton.setVisibility(View.VISIBLE);
				linkedinButtonBlank.setVisibility(View.GONE);
				linkedinLoading.setVisibility(View.GONE);
			}

			@Override
			public void authCompleted(Bundle values, ArrayList<NameValuePair> linkedinLoginRequestParams) {

				// The helper's login params are checked with the server like a Facebook login.
				sendCheckLoginRequest(linkedinLoginRequestParams, LoginManager.RequestType.LINKEDIN);

			}

		};

		// Assigned before startOAuth so authSuccess can reach the helper.
		linkedinHelper = new LinkedinManager(getActivity(), authCallback);

		linkedinHelper.startOAuth();

	}

	@SuppressWarnings("unused")
	private void clearFields() {
		emailInput.setText("");
		passwordInput.setText("");
		confirmPasswordInput.setText("");
		fNameInput.setText("");
		lNameInput.setText("");

		companyNameInput.setText("");
		jobTitleInput.setText("");
		bioInput.setText("");

		genderRadio.clearCheck();
		DOBInput.setText("Select");
		cityInput.setText("");
		countryInput.setText("Select");

		countryHeader.setHint(Html.fromHtml("Country<font color='#FF0000'>*</font>"));

		imageHolderView.setVisibility(View.VISIBLE);
		imageChosenView.setVisibility(View.GONE);

	}

	/*
	 * Checks the social login (Facebook or LinkedIn) with the server
	 * and updates the login buttons depending on the result.
	 */
	public void sendCheckLoginRequest(ArrayList<NameValuePair> params, final int loginRequestType) {

		// Locks clicks until one of the three callbacks below clears the flag.
		disabledInteraction = true;
		
		LoginManager.sendCheckSocialLoginRequest(params, getActivity(), loginRequestType, new LoginManager.SocialLoginCallback() {

			@Override
			public void onSuccess() {

				// Both social buttons come back, and the register, landing and login screens are
				// dismissed.
				facebookButton.setVisibility(View.VISIBLE);
				facebookButtonBlank.setVisibility(View.GONE);
				facebookLoading.setVisibility(View.GONE);

				linkedinButton.setVisibility(View.VISIBLE);
				linkedinButtonBlank.setVisibility(View.GONE);
				linkedinLoading.setVisibility(View.GONE);

				Toast.makeText(getActivity(), "Login successful", Toast.LENGTH_SHORT).show();

				mCallback.dismissRegisterFragment(true);
				mCallback.dismissLoginLandingPageFragment();
				mCallback.dismissLoginFragment();
				
				disabledInteraction = false;
			}

			@Override
			public void onSuccessFalse() {

				/*
				 * Restore the button of the provider that was used.
				 */

				if(loginRequestType == LoginManager.RequestType.FACEBOOK) {
					// Only the button of the provider that was checked is restored.
					facebookButton.setVisibility(View.VISIBLE);
					facebookButtonBlank.setVisibility(View.GONE);
					facebookLoading.setVisibility(View.GONE);
				
				} else if (loginRequestType == LoginManager.RequestType.LINKEDIN) {
					linkedinButton.setVisibility(View.VISIBLE);
					linkedinButtonBlank.setVisibility(View.GONE);
					linkedinLoading.setVisibility(View.GONE);
				}
				
				// The toast is skipped once the fragment has left its activity.
				if(getActivity() != null) {
					Toast.makeText(getActivity(), "Login Failed, please try again!", Toast.LENGTH_SHORT).show();
				}

				disabledInteraction = false;
				
			}

			@Override
			public void onFail() {
				
				if(getActivity() != null) {
					Toast.makeText(getActivity(), "Login failed, please try again!", Toast.LENGTH_SHORT).show();
				}

				// On an error both social buttons are restored, whichever one was used.
				facebookButton.setVisibility(View.VISIBLE);
				facebookButtonBlank.setVisibility(View.GONE);
				facebookLoading.setVisibility(View.GONE);

				linkedinButton.setVisibility(View.VISIBLE);
				linkedinButtonBlank.setVisibility(View.GONE);
				linkedinLoading.setVisibility(View.GONE);

				disabledInteraction = false;
			}
			
		});
		
	}

	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Acts only on a session opened after the Facebook button was pressed.
			if (loginButtonClicked && session.isOpened()) {
				loginButtonClicked = false;

				Toast.makeText(getActivity(), "Please wait...", Toast.LENGTH_SHORT).show();

				facebookButton.setVisibility(View.GONE);
				facebookButtonBlank.setVisibility(View.VISIBLE);
				facebookLoading.setVisibility(View.VISIBLE);

				String accessToken = session.getAccessToken();
				
				ArrayList<NameValuePair> facebookLoginRequestParams = new ArrayList<NameValuePair>();
				// The location and the session token are sent as decimal strings.
				String lat = Double.toString(mlm.getLatitude());
				String lng = Double.toString(mlm.getLongitude());
				facebookLoginRequestParams.add(new BasicNameValuePair("lat", lat));
				facebookLoginRequestParams.add(new BasicNameValuePair("lon", lng));
				facebookLoginRequestParams.add(new BasicNameValuePair("accessToken", accessToken));
				

				sendCheckLoginRequest(facebookLoginRequestParams, LoginManager.RequestType.FACEBOOK);
				
			}
		}

	}

}
