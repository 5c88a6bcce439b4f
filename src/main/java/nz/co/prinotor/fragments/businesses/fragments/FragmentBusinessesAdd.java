/*
 * Shows a form for creating a business listing, checks its required fields, and uploads the fields
 * plus one chosen image to the "businesses/create" endpoint as a single request. onCreateView
 * binds the views and fills the type spinner. updateChosenImage stores a picture path in
 * uploadedImagePath, which both validation and upload read. A click on the list button runs
 * checkRequiredFields and then submitBusiness, whose callback locks the form while the upload
 * runs, unlocks it after a failure, and otherwise asks the host activity to dismiss the form and
 * show a success screen. mCallback is only set once onAttach has run, and onDestroy cancels any
 * upload still running.
 */
package nz.co.prinotor.fragments.businesses.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import nz.co.prinotor.R;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.customViews.MyAlertDialogFragment;
import nz.co.prinotor.customViews.MyPromptDialogFragment;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.fragments.businesses.adapter.BusinessTypeSpinnerAdapter;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.http.HttpCallback;
import nz.co.prinotor.managed.BusinessType;
import nz.co.prinotor.managers.ImageManager;
import nz.co.prinotor.managers.login.LoginManager;
import nz.co.prinotor.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * One onClick handles every registered view by its id: the image chooser, the list button, the
 * blank placeholder image and the cancel button. Clicks on the placeholder image fall through to
 * the default case and do nothing.
 */
public class FragmentBusinessesAdd extends BaseFragment implements View.OnClickListener{
    private RelativeLayout rootView;
    /**
     * Starts empty, so checkRequiredFields reports the image as missing until updateChosenImage
     * sets a path.
     */
    private String uploadedImagePath = "";
    /**
     * Assigned in onAttach; the upload callback and the relogin path call the host activity
     * through it.
     */
    private FragmentsInterface mCallback;

    private EditText businessNameInput;
    private Spinner businessTypeParentSpinner;
    private Spinner businessTypeChildSpinner;
    private EditText businessDescriptionInput;
    private EditText businessAddressInput;
    private EditText businessWebsiteInput;
    private EditText businessEmailInput;
    private EditText businessPhoneInput;
    private ImageView imageChosenView;
    private LinearLayout imageChooserButton;
    private TextView imageChooserText;
    private Button listBusinessButton;
    private ImageView listBusinessButtonBlank;
    private ProgressBar listBusinessLoading;
    private ProgressBar addBusinessProgressBar;
    private Button cancelButton;

    /**
     * Spinner positions map directly to indexes in this list, which submitBusiness relies on to
     * look up the type id.
     */
    private List<BusinessType> businessTypes;

    /**
     * Kept as a field so onFail can read its error code and onDestroy can cancel it; each submit
     * replaces the previous request.
     */
    private Http2 currentBusinessRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_businesses_add, container, false);
        super.setGoogleAnalyticsScreenName("business_add");


        // Set up progress bar
        addBusinessProgressBar = (ProgressBar) rootView.findViewById(R.id.addBusinessProgressBar);


        businessNameInput = (EditText) rootView.findViewById(R.id.businessNameInput);
        // The HTML hint renders a red asterisk to mark the field as required; checkRequiredFields
        // enforces name, description, address, image and type.
        businessNameInput.setHint(Html.fromHtml("Business name<font color='#FF0000'>*</font>"));

        businessTypeParentSpinner = (Spinner) rootView.findViewById(R.id.businessTypeParentSpinner);
        businessTypeChildSpinner = (Spinner) rootView.findViewById(R.id.businessTypeChildSpinner);
        businessDescriptionInput = (EditText) rootView.findViewById(R.id.businessDescriptionInput);
        businessDescriptionInput.setHint(Html.fromHtml("Description<font color='#FF0000'>*</font>"));
        businessAddressInput = (EditText) rootView.findViewById(R.id.businessAddressInput);
        businessAddressInput.setHint(Html.fromHtml("Address<font color='#FF0000'>*</font>"));
        businessWebsiteInput = (EditText) rootView.findViewById(R.id.businessWebsiteInput);
        businessEmailInput = (EditText) rootView.findViewById(R.id.businessEmailInput);
        businessPhoneInput = (EditText) rootView.findViewById(R.id.businessPhoneInput);
        imageChosenView = (ImageView) rootView.findViewById(R.id.imageChosenView);
        imageChooserButton = (LinearLayout) rootView.findViewById(R.id.chooseImageButton);
        imageChooserButton.setOnClickListener(this);
        imageChooserText = (TextView) rootView.findViewById(R.id.chooseImageText);
        imageChooserText.setText(Html.fromHtml("UPLOAD AN IMAGE<font color='#FF0000'>*</font>"));
        listBusinessButton = (Button) rootView.findViewById(R.id.listBusinessButton);
        listBusinessButton.setOnClickListener(this);
        listBusinessButtonBlank = (ImageView) rootView.findViewById(R.id.listBusinessButtonBlank);
        listBusinessButtonBlank.setOnClickListener(this);
        listBusinessLoading = (ProgressBar) rootView.findViewById(R.id.listBusinessLoading);
        cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);



        // If this list is empty, the get(0) below throws IndexOutOfBoundsException.
        businessTypes = BusinessType.getBusinessTypeList();

        // Turn the 'All' entry into a placeholder for the type selection
        if (businessTypes.get(0).name.equals("All")){
            // Entry 0 becomes a placeholder; checkRequiredFields rejects position 0, so the "-99"
            // id is never sent.
            businessTypes.get(0).name = "Select type";
            businessTypes.get(0).typeId = "-99";
        }

        // The adapter needs a Context, so the spinner gets no adapter when the fragment is not
        // attached to an activity.
        if (getActivity() != null) {
            BusinessTypeSpinnerAdapter businessTypeAdapter = new BusinessTypeSpinnerAdapter(getActivity(), R.layout.support_simple_spinner_dropdown_item, businessTypes, "Fragment_Businesses_Add");
            businessTypeParentSpinner.setAdapter(businessTypeAdapter);
            // Starts on the placeholder, which forces the user to pick a real type before
            // validation passes.
            businessTypeParentSpinner.setSelection(0);
            // Selection changes are not tracked; submitBusiness reads the current position at
            // submit time instead.
            businessTypeParentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        return rootView;
    }


    /**
     * Called from onClick only after checkRequiredFields passes; builds the form parameters and
     * starts a multipart post with the image file.
     */
    public void submitBusiness(){

        try {

            String title = businessNameInput.getText().toString();
            String description = businessDescriptionInput.getText().toString();
            int parentPos = businessTypeParentSpinner.getSelectedItemPosition();
            // Uses the spinner position as the list index, e.g. position 3 sends
            // businessTypes.get(3).typeId.
            String typeId = businessTypes.get(parentPos).typeId;
            String address = businessAddressInput.getText().toString();
            String website = businessWebsiteInput.getText().toString();
            String email = businessEmailInput.getText().toString();
            String phone = businessPhoneInput.getText().toString();


            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("Title", title));
            params.add(new BasicNameValuePair("Content", description));
            params.add(new BasicNameValuePair("BusinessTypeID", typeId));
            params.add(new BasicNameValuePair("Address", address));
            params.add(new BasicNameValuePair("Website", website));
            params.add(new BasicNameValuePair("Email", email));
            params.add(new BasicNameValuePair("Phone", phone));


            // Reads the country from the logged-in member; a null currentMember throws here and
            // ends up in the catch block below.
            params.add(new BasicNameValuePair("CountryID", LoginManager.currentMember.getCountryID()));

            //Create file for upload
            File imageFile = new File(uploadedImagePath);

            // Uses the application context, so the request does not hold the activity itself.
            currentBusinessRequest = new Http2(getActivity().getApplicationContext(), "businesses/create",
                    params,
                    imageFile,
                    new HttpCallback() {
                        private ProgressDialog pd;

                        @Override
                        public void onStart() {
                            // Swaps the button for a blank image and a spinner so the business
                            // cannot be submitted twice during the upload.
                            listBusinessButton.setVisibility(View.GONE);
                            listBusinessButtonBlank.setVisibility(View.VISIBLE);
                            listBusinessLoading.setVisibility(View.VISIBLE);

                            addBusinessProgressBar.setVisibility(View.VISIBLE);
                            // Resets the bar so a repeated attempt does not start from the last
                            // run's value.
                            addBusinessProgressBar.setProgress(0);

                            // Disable all fields
                            disableAllFields();
                        }

                        @Override
                        public void onProgressUpdate(Integer... values) {
                            System.out.println(values[0]);
                            // The first update switches the bar to determinate mode, and values[0]
                            // is treated as a percentage out of 100.
                            addBusinessProgressBar.setIndeterminate(false);
                            addBusinessProgressBar.setMax(100);
                            addBusinessProgressBar.setProgress(values[0]);
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            // Only an exact "Success" status counts; a missing Status gives ""
                            // from optString and takes the error branch.
                            boolean success = response.optString("Status").equals("Success");

                            if(success) {

                                if (getActivity()!=null) {
                                    Toast.makeText(getActivity(), "Business successfully created", Toast.LENGTH_LONG).show();
                                }

                                // Dismiss fragment
                                mCallback.dismissAddBusinessFragment();

                                // Handle success message
                                mCallback.showAddEventOrBusinessSuccessFragment("business");
                            } else {
                                // Reset view
                                listBusinessButton.setVisibility(View.VISIBLE);
                                // Reverses the onStart changes so the user can correct the input
                                // and submit again.
                                listBusinessButtonBlank.setVisibility(View.GONE);
                                listBusinessLoading.setVisibility(View.GONE);

                                addBusinessProgressBar.setVisibility(View.GONE);
                                addBusinessProgressBar.setProgress(0);

                                // Enable all fields
                                enableAllFields();

                                // optString returns "" when ErrorMessage is absent, so the dialog
                                // can appear with an empty body.
                                DialogFragment errorMessagesFragment = MyAlertDialogFragment.newInstance(
                                        "Error creating business", response.optString("ErrorMessage"));
                                // Unlike the toast above, this call does not check getActivity()
                                // for null before using it.
                                errorMessagesFragment.show(getActivity().getSupportFragmentManager(), "dialog");
                            }
                        }

                        @Override
                        public void onFail(String code, String message) {
                            // Unsynchronised logout, show login fragment
                            if (!(currentBusinessRequest.getErrorCode() == AppConstants.NOT_LOGGEDIN_REDIRECT)) {
                                // The decision uses the error code stored on the request, not the
                                // code argument. Any failure other than a forced logout shows a
                                // toast and restores the form.
                                if (getActivity()!=null) {
                                    Toast.makeText(getActivity(), "Error creating business, please try again!", Toast.LENGTH_LONG).show();
                                }

                                // Reset view
                                listBusinessButton.setVisibility(View.VISIBLE);
                                listBusinessButtonBlank.setVisibility(View.GONE);
                                listBusinessLoading.setVisibility(View.GONE);

                                addBusinessProgressBar.setVisibility(View.GONE);
                                addBusinessProgressBar.setProgress(0);

                                // Enable all fields
                                enableAllFields();
                            } else {
                                // For a forced logout the form stays locked, and the host is asked
                                // to show the relogin screen.
                                mCallback.showServerForcedReloginFragment();
                            }
                        }

                    });



            // Starts the upload; from here on the HttpCallback methods above drive the UI.
            currentBusinessRequest.postWithFile();

        }
        catch (Exception e){
            // Any exception raised while building or starting the request is shown in a dialog as
            // a full stack trace.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(errors.toString());
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.chooseImageButton:
                // Asks a gallery app to pick one image from external media storage.
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                // Started on the activity, not the fragment, so the result goes to the activity's
                // onActivityResult with this request code.
                getActivity().startActivityForResult(i, AppConstants.FRAGMENT_BUSINESSES_ADD_INT_CALLBACK);

                break;

            case R.id.listBusinessButton:
                // On failure, checkRequiredFields shows its own dialog, and nothing is submitted.
                if (checkRequiredFields()) {
                    // Hide keyboard
                    Utils.hideKeypad(getActivity());

                    // Submit business
                    submitBusiness();
                }
                break;

            case R.id.cancelButton:
                // Asks the user to confirm before leaving, so typed data is not lost by accident.
                dismissFragmentCheck();
                break;

            default:
                break;
        }

    }

    /**
     * Dismiss current fragment if user confirms,
     * otherwise if user cancels, stay on fragment
     * (Used by cancel button)
     */
    public void dismissFragmentCheck(){
        // The identifier "Fragment_Businesses_Add" is passed along with the message to the prompt
        // dialog.
        DialogFragment promptDialog = MyPromptDialogFragment.newInstance(
                "Are you sure you wish to exit creating this business?", "Fragment_Businesses_Add");
        promptDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }


    /**
     * Greys out and disables every input during an upload. Removing the chooser's listener stops a
     * new image from being picked mid-upload. enableAllFields reverses each step.
     */
    private void disableAllFields() {
        businessNameInput.setBackgroundColor(getActivity().getResources().getColor(R.color.disabledFormField));
        businessTypeParentSpinner.setBackgroundColor(getActivity().getResources().getColor(R.color.disabledFormField));
        businessDescriptionInput.setBackgroundColor(getActivity().getResources().getColor(R.color.disabledFormField));
        businessAddressInput.setBackgroundColor(getActivity().getResources().getColor(R.color.disabledFormField));
        businessWebsiteInput.setBackgroundColor(getActivity().getResources().getColor(R.color.disabledFormField));
        businessEmailInput.setBackgroundColor(getActivity().getResources().getColor(R.color.disabledFormField));
        businessPhoneInput.setBackgroundColor(getActivity().getResources().getColor(R.color.disabledFormField));

        businessNameInput.setEnabled(false);
        businessTypeParentSpinner.setEnabled(false);
        businessDescriptionInput.setEnabled(false);
        businessAddressInput.setEnabled(false);
        businessWebsiteInput.setEnabled(false);
        businessEmailInput.setEnabled(false);
        businessPhoneInput.setEnabled(false);
        imageChooserButton.setOnClickListener(null);
    }

    /**
     * Restores white backgrounds, enabled inputs and the chooser listener. Called after any
     * failure except a forced logout.
     */
    private void enableAllFields() {
        businessNameInput.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        businessTypeParentSpinner.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        businessDescriptionInput.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        businessAddressInput.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        businessWebsiteInput.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        businessEmailInput.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        businessPhoneInput.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

        businessNameInput.setEnabled(true);
        businessTypeParentSpinner.setEnabled(true);
        businessDescriptionInput.setEnabled(true);
        businessAddressInput.setEnabled(true);
        businessWebsiteInput.setEnabled(true);
        businessEmailInput.setEnabled(true);
        businessPhoneInput.setEnabled(true);
        imageChooserButton.setOnClickListener(this);

    }

    /**
     * Collects one line per missing field and shows them all in one dialog. For example, a missing
     * name and image give "Business name required\nBusiness image required\n". Only empty text
     * counts as missing, so a name made only of spaces passes.
     */
    private boolean checkRequiredFields() {
        boolean valid;
        String errorList = "";

        if (TextUtils.isEmpty(businessNameInput.getText().toString())) {
            errorList += "Business name required\n";
        }

        // Position 0 is the "Select type" placeholder set up in onCreateView.
        if (businessTypeParentSpinner.getSelectedItemPosition() == 0) {
            errorList += "Business type required\n";
        }

        if (TextUtils.isEmpty(businessDescriptionInput.getText().toString())) {
            errorList += "Business description required\n";
        }

        if (TextUtils.isEmpty(uploadedImagePath)){
            errorList += "Business image required\n";
        }

        if (TextUtils.isEmpty(businessAddressInput.getText().toString())) {
            // The address check comes last, so its message has no trailing newline.
            errorList += "Business address required";
        }


        // If it is still an empty string, then send request
        if (errorList.equals("")) {
            // Only an empty error list counts as valid.
            valid = true;
        }
        else {
            DialogFragment errorMessagesFragment = MyAlertDialogFragment.newInstance(
                    "Missing fields required", errorList);
            errorMessagesFragment.show(getActivity().getSupportFragmentManager(), "dialog");
            valid = false;
        }


        return valid;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any upload started by submitBusiness once the fragment is destroyed.
        cancelCurrentTasks();
    }

    private void cancelCurrentTasks() {
        // The field is null until the first submit, so there may be nothing to cancel.
        if (currentBusinessRequest != null){
            currentBusinessRequest.cancelFileTask();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails early with a clearer message if the host activity does not implement
            // FragmentsInterface, because the upload callbacks depend on it.
            mCallback = (FragmentsInterface) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement FragmentsInterface");
        }
    }

    /**
     * Stores the picked path for validation and upload, and shows a preview of the image.
     */
    public void updateChosenImage(String picturePath) {
        uploadedImagePath = picturePath;

        String imageUri = "file://"+uploadedImagePath;
        imageChosenView.setVisibility(View.VISIBLE);
        ImageManager.getInstance().displayImage(imageUri, imageChosenView);

        // Plain text replaces the HTML label, which removes the red required asterisk once an
        // image is chosen.
        imageChooserText.setText("UPLOAD AN IMAGE");
    }
}
