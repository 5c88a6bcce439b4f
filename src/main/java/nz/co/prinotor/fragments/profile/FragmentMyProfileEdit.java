/*
 * Lets the logged-in member edit their profile. onCreateView binds the form widgets, and onStart
 * fills them once from LoginManager.currentMember. If country or university is empty, onStart
 * first asks the host activity to show that pick list. Image, date, country and university pickers
 * run outside this fragment, and public update methods let the chosen values be written back into
 * the form. Saving turns the form into name/value pairs plus an optional image file and posts them
 * with Http2; on success the returned member replaces LoginManager.currentMember and the host is
 * told to refresh and dismiss this screen.
 */
package nz.co.prinotor.fragments.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelix.toolkit.logging.RLog;
import com.evdelix.toolkit.string.StringHelper;

import java.io.File;
import java.util.ArrayList;

import nz.co.prinotor.R;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.customViews.MyAlertDialogFragment;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.http.HttpCallback;
import nz.co.prinotor.managed.KEACountry;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managed.University;
import nz.co.prinotor.managers.HTTPManager;
import nz.co.prinotor.managers.ImageManager;
import nz.co.prinotor.managers.login.LoginManager;
import nz.co.prinotor.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Profile edit form; the host activity must implement FragmentsInterface, which onAttach enforces
 * by throwing if it does not.
 */
public class FragmentMyProfileEdit extends BaseFragment implements View.OnClickListener {
    
    //====================================================================================================
	// Outlets
	//====================================================================================================
    private View rootView;
    
    /**
     * Upload progress bar, visible only while a save is in flight and switched to a determinate
     * 0-100 bar by onProgressUpdate.
     */
    private ProgressBar editProgressBar;
    
	private EditText emailInput;
	private EditText fNameInput;
	private EditText lNameInput;
	private EditText companyNameInput;
	private EditText jobTitleInput;
	private EditText bioInput;
	private FrameLayout DOBContainer;
	private TextView DOBInput;
	private EditText cityInput;
	private FrameLayout countryContainer;
	private TextView countryInput;
	private FrameLayout universityContainer;
	private TextView universityInput;
	private RadioGroup genderRadio;
	private Button saveChangesButton;
	/**
	 * This spinner and the blank image below take the save button's place while a request runs, so
	 * it cannot be pressed twice.
	 */
	private ProgressBar saveChangesLoading;
	private ImageView saveChangesButtonBlank;
	private LinearLayout chooseImageButton;
	/**
	 * Shows the member's current image, or the newly picked one after updateChosenImage.
	 */
	private ImageView imageChosenView;
	private ImageView imageHolderView;
	
	//====================================================================================================
	// Instance variables
	//====================================================================================================
    private String uploadedImagePath = "";
    /**
     * Guards onStart so populateDetails runs only on the first start; onStart runs again when the
     * user returns from a picker, and refilling then would overwrite their edits with stored
     * values.
     */
    private boolean doOnce = false;
    /**
     * Day, zero-based month (0-11) and year of the chosen birth date, passed to the date picker;
     * -1 means no date has been chosen yet.
     */
    private int day = -1;
    private int month = -1;
    private int year = -1;
    /**
     * Birth date in the Y-M-D form sent to the server, empty until updateDateSelection runs, so a
     * member with no date sends an empty DateOfBirth.
     */
    private String DOBSendingForm = "";
	
    /**
     * Kept as a field so onFail can read its error code and onDestroy can cancel the upload.
     */
    private Http2 editAccountRequest;
    
    /**
     * Host activity, assigned in onAttach; every picker, navigation and refresh goes through it.
     */
    FragmentsInterface mCallback;
    
	//====================================================================================================
	// Cached references
	//====================================================================================================
    private KEAMember currentMember = LoginManager.currentMember;
    private Http2 currentCountriesAndUnisTask;
    
	//====================================================================================================
	// VIEW LIFECYCLE MANAGEMENT
	//====================================================================================================
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_myprofile_edit, container, false);
        
        super.setGoogleAnalyticsScreenName("profile_edit");
        
        //--Outlets setup--
        editProgressBar = (ProgressBar) rootView.findViewById(R.id.editProfileProgressBar);
        
        emailInput = (EditText) rootView.findViewById(R.id.emailInput);
        fNameInput = (EditText) rootView.findViewById(R.id.fnameInput);
        lNameInput = (EditText) rootView.findViewById(R.id.lnameInput);
        companyNameInput = (EditText) rootView.findViewById(R.id.companyNameInput);
        jobTitleInput = (EditText) rootView.findViewById(R.id.jobTitleInput);
        bioInput = (EditText) rootView.findViewById(R.id.bioInput);
        DOBContainer = (FrameLayout) rootView.findViewById(R.id.DOBContainer);
        DOBInput = (TextView) rootView.findViewById(R.id.DOBText);
        // The birth date, country and university rows are clickable containers around plain text
        // views, so taps reach onClick rather than opening a keyboard.
        DOBContainer.setOnClickListener(this);
        cityInput = (EditText) rootView.findViewById(R.id.cityInput);
        countryContainer = (FrameLayout) rootView.findViewById(R.id.countryContainer);
        countryInput = (TextView) rootView.findViewById(R.id.countryText);
        countryContainer.setOnClickListener(this);
        universityContainer = (FrameLayout) rootView.findViewById(R.id.universityContainer);
        universityInput = (TextView) rootView.findViewById(R.id.universityText);
        universityContainer.setOnClickListener(this);
        genderRadio = (RadioGroup) rootView.findViewById(R.id.radioSex);
        saveChangesButton = (Button) rootView.findViewById(R.id.saveChangesButton);
        saveChangesButton.setOnClickListener(this);
        saveChangesButtonBlank = (ImageView) rootView.findViewById(R.id.saveChangesButtonBlank);
        saveChangesLoading = (ProgressBar) rootView.findViewById(R.id.saveChangesLoading);
        chooseImageButton= (LinearLayout) rootView.findViewById(R.id.chooseImageButton);
        chooseImageButton.setOnClickListener(this);
        imageChosenView = (ImageView) rootView.findViewById(R.id.imageChosenView);
        imageHolderView = (ImageView) rootView.findViewById(R.id.imageHolderView);
        // The placeholder image is hidden so the image loaded in populateDetails is the one shown.
        imageHolderView.setVisibility(View.GONE);
        imageChosenView.setVisibility(View.VISIBLE);

        return rootView;
	}//onCreateView
	
	@Override
	public void onStart(){
	    super.onStart();
	    if(!doOnce){
	        // If both country and university are empty, both lists are requested in the same call,
	        // country first.
	        if(StringHelper.isNull(currentMember.country)){
	            //user hasn't set a country yet, make them do so
	            getCountriesAndUnis(true, RequestType.Country);   
	        }
            if(StringHelper.isNull(currentMember.university)){
                //user hasn't set a uni yet, make them do so
                getCountriesAndUnis(true, RequestType.University);   
            }
	        // Runs after any list requests in the same onStart, so the form is filled while the
	        // picker is being opened.
	        populateDetails();
	        doOnce = true;
	    }
	}//onStart
	
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.chooseImageButton:    
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Started from the host activity, so the result with this request code reaches the
                // activity's onActivityResult and not this fragment's.
                getActivity().startActivityForResult(i, AppConstants.FRAGMENT_EDIT_PROFILE_INT_CALLBACK);
                break;
            case R.id.countryContainer:
                getCountriesAndUnis(false, RequestType.Country);
                break;
            case R.id.DOBContainer:
                // Passes the current day, month and year (-1 each when unset) and a fixed tag
                // string to the host's date picker.
                mCallback.viewDatePicker(day, month, year, "Fragment_MyProfile_Edit");
                break;
            case R.id.universityContainer:
                getCountriesAndUnis(false, RequestType.University);
                break;
            case R.id.saveChangesButton:
            	// Hides the soft keyboard before the request so the progress UI is not covered.
            	Utils.hideKeypad(getActivity());
                sendEditAccountRequest();
                break;
        }
    }//onClick
    
    //====================================================================================================
	// ACTIONS
	//====================================================================================================
    @Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
			mCallback = (FragmentsInterface) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's name so a host that does not implement the interface
			// fails as soon as the fragment attaches.
			throw new ClassCastException(activity.toString() + " must implement FragmentsInterface");
		}
	}//onAttach
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Cancels any upload still running when the fragment is destroyed.
	    cancelCurrentTasks();
	}//onDestroy
	
	/**
	 * Copies currentMember into the inputs; optional text fields are set only when they hold a
	 * value, otherwise they are left as inflated.
	 */
	private void populateDetails(){
	    emailInput.setText(currentMember.email);
	    fNameInput.setText(currentMember.firstName);
	    lNameInput.setText(currentMember.lastName);
	    String DOBString = currentMember.getDOBString();
	    // "0000-00-00" counts as no birth date: the row shows "Select" and day, month, year and
	    // DOBSendingForm stay unset.
	    if(DOBString.equals("0000-00-00")){
	        DOBInput.setText("Select");
	    }else{
	        // Example: "1990-07-15" splits into 1990, 07 and 15, giving updateDateSelection(15, 6,
	        // 1990), which shows "15/7/1990" and sets DOBSendingForm to "1990-7-15".
	        String[] dateParts = DOBString.split("-");
	        // A value with fewer than three parts is shown as it stands, and the stored day, month
	        // and year stay -1.
	        if(dateParts.length<3){
	            DOBInput.setText(DOBString);
	        }else{
	            //Stored as YYYY-MM-DD, month is zero-based for the picker
	            updateDateSelection(Integer.valueOf(dateParts[2]),Integer.valueOf(dateParts[1]) - 1,Integer.valueOf(dateParts[0]));
	        }
	    }
	    if(StringHelper.notNull(currentMember.company)){
	    	companyNameInput.setText(currentMember.company);
	    }
	    if(StringHelper.notNull(currentMember.jobTitle)){
	    	jobTitleInput.setText(currentMember.jobTitle);
	    }
	    if(StringHelper.notNull(currentMember.city)){
	        cityInput.setText(currentMember.city);
	    }
	    String country = currentMember.country;
        // The literal "nulllocationcountry" is treated the same as an empty country.
        if(StringHelper.isNull(country) || country.equals("nulllocationcountry")){
            countryInput.setText("Select");
        }else{
            countryInput.setText(country);
        }
        String universityName = currentMember.university;
        // Null is turned into "" first, so both null and empty show "Select".
        if(universityName==null){
            universityName = "";
        }
        if(StringHelper.isNull(universityName)){
            universityInput.setText("Select");
        }else{
            // The displayed text is later passed to University.fromName when saving, so this label
            // doubles as the saved value.
            universityInput.setText(universityName);
        }
        if(StringHelper.notNull(currentMember.biography)){
            bioInput.setText(currentMember.biography);
        }
        //Set profile image
        ImageManager.getInstance().displayImage("https://www.app.example/images/user/" + currentMember.image, imageChosenView);
        // Only "Male" or "Female" (any case) checks a radio button; any other value leaves the
        // group unchecked.
        String gender = currentMember.gender;
	    if(gender.equalsIgnoreCase("Male")){
	    	genderRadio.check(R.id.maleRadio);
	    }else if(gender.equalsIgnoreCase("Female")){
	    	genderRadio.check(R.id.femaleRadio);
	    }
	}//populateDetails
	
    public void updateChosenImage(String picturePath){
        uploadedImagePath = picturePath;
        ImageManager.getInstance().displayImage("file://" + uploadedImagePath, imageChosenView);
    }//updateChosenImage
	
	/**
	 * Builds the update request from what the form currently shows, with keys in the server's
	 * field names; relationship and student status are copied unchanged from currentMember.
	 */
	public void sendEditAccountRequest(){
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("FirstName",fNameInput.getText().toString()));
        params.add(new BasicNameValuePair("Surname",lNameInput.getText().toString()));
        params.add(new BasicNameValuePair("Company",companyNameInput.getText().toString()));
        params.add(new BasicNameValuePair("JobTitle",jobTitleInput.getText().toString()));
        // get selected radio button from radioGroup
        String gender= "None";
        // -1 means no button is checked, and gender is then sent as "None"; otherwise the checked
        // button's label text is sent.
        int selectedId = genderRadio.getCheckedRadioButtonId();
        // find the radiobutton by returned id
        if(selectedId != -1){
        	RadioButton radioSexButton = (RadioButton) rootView.findViewById(selectedId);
            gender = radioSexButton.getText().toString();
        }
        params.add(new BasicNameValuePair("Gender",gender));
        params.add(new BasicNameValuePair("DateOfBirth",DOBSendingForm));
        params.add(new BasicNameValuePair("LocationCity",cityInput.getText().toString()));
        // The country is sent as the id found by its displayed name; when no country matches, an
        // empty id is sent.
        KEACountry country = KEACountry.fromName(countryInput.getText().toString());
        String countryID = "";
        if(country != null){
            countryID = country.countryId;
        }
        // The university is likewise sent by the name of the matching entry, or as an empty string
        // when none matches.
        University university = University.fromName(universityInput.getText().toString());
        String name = "";
        if(university !=null){
        	name = university.name;
        }
        params.add(new BasicNameValuePair("CurrentCountryID",countryID));
        params.add(new BasicNameValuePair("University",name));
        params.add(new BasicNameValuePair("Biography",bioInput.getText().toString()));
        params.add(new BasicNameValuePair("NZRelationship",currentMember.relationship));
        params.add(new BasicNameValuePair("NZFriendStatus","None"));
        // The boolean flag is sent as "1" or "0".
        params.add(new BasicNameValuePair("NZStudent", (currentMember.student) ? "1" : "0"));
        File imageFile = null;
        // With no picked image the path stays empty and the request is sent without a file.
        if(!TextUtils.isEmpty(uploadedImagePath)){
            imageFile = new File(uploadedImagePath);
        }
        editAccountRequest = new Http2(getActivity().getApplicationContext(), "members/me/update", params, imageFile, new HttpCallback() {
            @Override
            public void onStart() {
                showProgressBar(true);
            }
            @Override
            public void onProgressUpdate(Integer... progress) {
            	RLog.i(progress[0]);
            	// Progress reports switch the bar from indeterminate to a 0-100 scale.
            	editProgressBar.setIndeterminate(false);
                editProgressBar.setMax(100);
                editProgressBar.setProgress(progress[0]);
            }
            @Override
            public void onSuccess(JSONObject response) {
                // Only a Status of exactly "Success" counts; a missing Status defaults to "" and
                // is handled as a failed save.
                boolean success = response.optString("Status", "").equals("Success");
                JSONObject tempUser = HTTPManager.getResponseObject(response);
                if(success){
                    Toast.makeText(getActivity().getApplicationContext(), "Changes saved!", Toast.LENGTH_LONG).show();
                    // The shared member is replaced before the host callbacks run, so the nav
                    // drawer and profile refresh read the saved data.
                    LoginManager.currentMember = KEAMember.fromJSON(tempUser, true);
                    mCallback.updateNavDrawerProfileImage();
                    mCallback.dismissEditProfileFragment();
                    mCallback.refreshProfileAfterEdit();
                }else{
                    //Unsuccessful save
                    showProgressBar(false);
                    // The progress UI is hidden and the raw response is shown in the dialog as the
                    // error text.
                    DialogFragment errorMessagesFragment = MyAlertDialogFragment.newInstance("Error saving changes", ""+response);
	        		errorMessagesFragment.show(getActivity().getSupportFragmentManager(), "dialog");
                }
            }
            @Override
            public void onFail(String errorHeader, String errorText) {
            	
                // A NOT_LOGGEDIN_REDIRECT error sends the user to log in again instead of showing
                // a toast, and that branch leaves the progress UI shown.
                if (editAccountRequest.getErrorCode() != AppConstants.NOT_LOGGEDIN_REDIRECT){
                    Toast.makeText(getActivity(), "Error saving changes, please try again.",
                            Toast.LENGTH_LONG).show();
                    showProgressBar(false);
                }else{
                    mCallback.showServerForcedReloginFragment();
                }
            }//onFail
        });
        //Send file to server
        editAccountRequest.postWithFile();
		
	}//sendEditAccountRequest
	
    /**
     * Sets the displayed text only; sendEditAccountRequest resolves it to an id when saving.
     */
    public void updateCountrySelection(String country){
        countryInput.setText(country);
	}//updateCountrySelection
	
	/**
	 * Sets the displayed text only; sendEditAccountRequest resolves it to a university when
	 * saving.
	 */
	public void updateUniversitySelection(String university){
        universityInput.setText(university);
	}//updateUniversitySelection
	
    /**
     * Takes a zero-based month. Example: (5, 0, 2001) shows "5/1/2001" and sets DOBSendingForm to
     * "2001-1-5", with no zero padding.
     */
    public void updateDateSelection(int pDay, int pMonth, int pYear) {
        day   = pDay;
        month = pMonth;
        year  = pYear;
        DOBInput.setText(new StringBuilder().append(pDay).append("/")
                .append(pMonth + 1).append("/").append(pYear));
        DOBSendingForm = (pYear + "-" +(pMonth+ 1) + "-" + (pDay));
    }//updateDateSelection
    
    /**
     * Opens the full country or university name list through the host activity. Both lists use
     * request code FRAGMENT_EDIT_PROFILE_INT_CALLBACK.
     */
    private void getCountriesAndUnis(boolean secret, RequestType type){
        if(type == RequestType.Country){
            String[] countryArray = KEACountry.getCountryNames();
            mCallback.viewCountryList(countryArray, AppConstants.FRAGMENT_EDIT_PROFILE_INT_CALLBACK);   
        }else if(type == RequestType.University){
        	String[] uniArray = University.getUniversityNames();
        	mCallback.viewUniversityList(uniArray, AppConstants.FRAGMENT_EDIT_PROFILE_INT_CALLBACK);
	        }
    }//getCountriesAndUnis
	
	private void cancelCurrentTasks(){
	    // Each task is checked for null because neither exists until a save or list request has
	    // started.
	    if(editAccountRequest != null){
	        editAccountRequest.cancelFileTask();
	    }
	    if(currentCountriesAndUnisTask != null){
	        currentCountriesAndUnisTask.cancelTask();
	    }
	}//cancelCurrentTasks
	
	/**
	 * true swaps the save button for the spinner and shows the upload bar, and false reverses
	 * this; the upload bar is reset to 0 either way.
	 */
	private void showProgressBar(boolean show){
		saveChangesButton.setVisibility(show ? View.GONE : View.VISIBLE);
		saveChangesButtonBlank.setVisibility(show ? View.VISIBLE : View.GONE);
		saveChangesLoading.setVisibility(show ? View.VISIBLE : View.GONE);
		editProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		editProgressBar.setProgress(0);
	}//showProgressBar
	
	/**
	 * Selects which name list getCountriesAndUnis asks the host to show.
	 */
	enum RequestType{
	    Country,University
	}//enum
}//class
