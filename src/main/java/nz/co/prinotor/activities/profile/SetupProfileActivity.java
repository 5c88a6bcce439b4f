/*
 * Runs the multi-step profile setup. It builds six form views, stacks them in one layout, and
 * wires which form may follow which, so each answer picks the path. Every form shares one
 * ProfileInformation holder that collects answers as the user goes forward. Forms report back
 * through the FormCallback methods. The activity then slides the current form out (left going
 * forward, right going back), slides the chosen form in, and shows the title back button only when
 * the new form has a previous form.
 */
package nz.co.prinotor.activities.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.localytics.android.Localytics;
import com.valnetia.keyboard.KeyboardCenter;
import com.evdelix.toolkit.device.DeviceDetails;
import com.evdelix.toolkit.logging.RLog;

import java.util.ArrayList;
import java.util.HashMap;

import nz.co.prinotor.R;
import nz.co.prinotor.activities.UpdateActivity;
import nz.co.prinotor.activities.profile.forms.CompleteProfileForm;
import nz.co.prinotor.activities.profile.forms.DidStudyForm;
import nz.co.prinotor.activities.profile.forms.MoreInfoForm;
import nz.co.prinotor.activities.profile.forms.NationalityForm;
import nz.co.prinotor.activities.profile.forms.RelationshipForm;
import nz.co.prinotor.activities.profile.forms.StudyLocationForm;
import nz.co.prinotor.activities.profile.forms.base.ProfileForm;
import nz.co.prinotor.managers.ContentManager;
import nz.co.prinotor.managers.MetaDataManager;

public class SetupProfileActivity extends Activity implements ProfileForm.FormCallback {

    private static final String TAG = "LoginActivity";


    private ProfileForm currentForm;
    private RelationshipForm relationshipForm;
    private DidStudyForm didStudyForm;
    private NationalityForm nationalityForm;
    private StudyLocationForm studyLocationForm;
    private CompleteProfileForm completeProfileForm;
    private MoreInfoForm moreInfoForm;
    private ImageButton previousFormButton;

    /**
     * Direction flags for showForm: RIGHT is used when stepping back and LEFT when stepping
     * forward.
     */
    private static final boolean RIGHT = true;
    private static final boolean LEFT = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RLog.e(TAG, "onCreate");
        // Resets the update screen's static shown flag each time this activity is created.
        UpdateActivity.hasShownActivity = false;
        setContentView(R.layout.activity_setup_profile);

        //Load nationalities
        ContentManager.getInstance().loadNationalities();

        //Device details
        DeviceDetails.computeValues(this);


        RelativeLayout formRoot = (RelativeLayout) findViewById(R.id.login_screen_content);
        // One ProfileInformation instance is handed to every form through setUpForm, so all forms
        // write into and read from the same answers.
        ProfileInformation information = new ProfileInformation();
        previousFormButton = (ImageButton) findViewById(R.id.register_title_button);
        relationshipForm = new RelationshipForm(this);
        setUpForm(relationshipForm, formRoot, information);

        moreInfoForm = new MoreInfoForm(this);
        setUpForm(moreInfoForm, formRoot, information);

        nationalityForm = new NationalityForm(this);
        setUpForm(nationalityForm, formRoot, information);

        didStudyForm = new DidStudyForm(this);
        setUpForm(didStudyForm, formRoot, information);

        studyLocationForm = new StudyLocationForm(this);
        setUpForm(studyLocationForm, formRoot, information);

        completeProfileForm = new CompleteProfileForm(this);
        setUpForm(completeProfileForm, formRoot, information);

        //Set Forms
        relationshipForm.setForms(didStudyForm, nationalityForm);
        // Routes: relationship leads to did-study or nationality, nationality to more-info,
        // more-info to did-study, study-location or complete, did-study to study-location or
        // complete, and study-location to complete; each form picks one of its targets from the
        // answer.
        didStudyForm.setForms(studyLocationForm, completeProfileForm);
        nationalityForm.setForm(moreInfoForm);
        moreInfoForm.setForms(didStudyForm, studyLocationForm, completeProfileForm);
        studyLocationForm.setForm(completeProfileForm);

        //Set current form
        currentForm = relationshipForm;
        // Assigns the study-location form's successor on the field itself, so a nextForm call from
        // that form shows the complete form.
        studyLocationForm.nextForm = completeProfileForm;

        checkForUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        KeyboardCenter.mainCenter().addStateChecker(this);
        Localytics.openSession();
        Localytics.upload();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Localytics.closeSession();
        Localytics.upload();
    }


    /**
     * Gives a form its callback and the shared answers before adding it to the root; forms added
     * later are drawn above earlier ones in the RelativeLayout.
     */
    private void setUpForm(ProfileForm profileForm, ViewGroup formRoot, ProfileInformation profileInformation) {
        profileForm.setCallback(this);
        profileForm.setProfileInformation(profileInformation);
        formRoot.addView(profileForm);
    }

    @Override
    public void nextForm(ProfileForm form) {
        // Moves forward to whatever the form set as its nextForm, sliding the current form out to
        // the left.
        showForm(form.nextForm, LEFT);
    }

    @Override
    public void previousForm(ProfileForm form) {
        // The study-location and nationality forms are the ones checked here, and their keyboard
        // is hidden before leaving them.
        if (form == studyLocationForm) studyLocationForm.hideKeyboard();
        else if (form == nationalityForm) nationalityForm.hideKeyboard();
        // Does nothing when there is no previous form. The form being returned to has its answers
        // cleared first, so re-entering it starts from reset values; for example, returning to
        // DidStudyForm resets studied to false.
        if (form.previousForm != null) {
            form.previousForm.clearData();
            showForm(form.previousForm, RIGHT);
        }
    }

    /**
     * Order: the current form animates out, the new form animates in, then currentForm is
     * replaced; the back button is hidden whenever the new form has no previousForm.
     */
    private void showForm(ProfileForm form, boolean right) {
        if (right) {
            currentForm.animateToRight();

        } else {
            currentForm.animateToLeft();
        }

        form.animateFromSide();

        currentForm = form;
        previousFormButton.setVisibility(currentForm.previousForm == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The View parameter fits the signature of an android:onClick handler; it steps back from
     * whatever form is current.
     */
    public void previousFormClicked(View view) {
        previousForm(currentForm);
    }

    private void checkForUpdates() {

        // Only a successful response with updateRequired set acts, by launching the update screen;
        // start and failure are ignored, so setup carries on without it.
        MetaDataManager.INSTANCE.getMetaData(this, new MetaDataManager.CountriesAndUnisCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFail() {

            }

            @Override
            public void onSuccess(ArrayList<String> countries, ArrayList<String> universitiesList, HashMap<String, String> countriesHashMap, HashMap<String, String> universitiesHashMap, boolean updateRequired) {
                if (updateRequired) UpdateActivity.launchUpdateActivity(SetupProfileActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the result code, coming back from the update screen closes this activity.
        super.onActivityResult(requestCode, resultCode, data);

        // Request code used by the update screen
        if (requestCode == UpdateActivity.REQUEST_CODE)
            finish();
    }

    /**
     * Answers shared by all forms: moreInfo holds a code such as Student or Visitor from
     * MoreInfoForm, nationality holds a Nationality ID, and university is cleared when
     * DidStudyForm gets No.
     */
    public static class ProfileInformation {

        public String NZRelationship;
        public String moreInfo;
        public String nationality;
        public boolean studied;
        public String university;
    }


    @Override
    public void onBackPressed() {
        // Back steps to the previous form while there is one; the system default runs only on a
        // form without previousForm.
        if (currentForm.previousForm != null) previousForm(currentForm);
        else super.onBackPressed();
    }

    /**
     * Starts the setup screen and finishes the calling activity, so pressing back from setup does
     * not return to it.
     */
    public static void launchActivity(Activity activity) {
        Intent intent = new Intent(activity, SetupProfileActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
