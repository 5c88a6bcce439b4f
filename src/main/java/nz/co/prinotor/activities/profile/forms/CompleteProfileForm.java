/*
 * Final step of setup. Pressing done copies the collected answers onto the current member and
 * sends a profile update. The main screen then opens whether the update succeeds or fails. While
 * the request runs, the button shows its loading state, which is turned off before leaving.
 */
package nz.co.prinotor.activities.profile.forms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.evdelix.toolkit.view.button.RoamLoaderButton;

import nz.co.prinotor.R;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.activities.profile.forms.base.ProfileForm;
import nz.co.prinotor.http.HttpCallback;
import nz.co.prinotor.managers.MemberManager;
import nz.co.prinotor.managers.login.LoginManager;

import org.json.JSONObject;

/**
 * The forms is animated in as the last form.
 */
public class CompleteProfileForm extends ProfileForm implements View.OnClickListener {

    private static final String TAG = "CompleteLoginForm";
    private RoamLoaderButton doneButton;

    public CompleteProfileForm(Context context) {

        super(context);

        init();
    }


    private void init() {
        inflate(getContext(), R.layout.profile_info_complete, this);
        doneButton = (RoamLoaderButton) findViewById(R.id.profile_info_complete_button);
        doneButton.setOnClickListener(this);
    }

    @Override
    protected void onFirstLayout() {
        super.onFirstLayout();
        positionRight();
    }

    @Override
    public void onClick(View view) {
        // Compares view IDs, so only the done button triggers the update.
        if (view.getId() == doneButton.getId()) {
            updateAccountInfo();
        }
    }

    private void updateAccountInfo() {
        // Only four answers are copied: the NZ relationship, moreInfo as friendStatus, studied and
        // university; the nationality in profileInformation is not copied here.
        LoginManager.currentMember.relationship = profileInformation.NZRelationship;
        LoginManager.currentMember.friendStatus = profileInformation.moreInfo;
        LoginManager.currentMember.student = profileInformation.studied;
        LoginManager.currentMember.university = profileInformation.university;

        doneButton.setLoading(true);

        MemberManager.getInstance().updateProfile(new HttpCallback() {
            @Override
            public void onStart() {
                setPendingData(false);
            }

            @Override
            public void onSuccess(JSONObject object) {
                doneButton.setLoading(false);
                setPendingData(false);
                openMainActivity();
            }

            @Override
            public void onProgressUpdate(Integer... values) {

            }

            @Override
            public void onFail(String title, String message) {
                // Failure also ends setup and opens the main screen.
                doneButton.setLoading(false);
                setPendingData(true);
                openMainActivity();
            }
        });
    }

    private void setPendingData(boolean pendingData) {
    }

    private void openMainActivity() {
        // The cast needs this form to have been built with an Activity as its context, as
        // SetupProfileActivity does. Starting main with clear-top and new-task flags and then
        // finishing the profile activity takes setup off the back stack.
        Activity profileActivity = (Activity) getContext();
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        profileActivity.startActivity(intent);
        profileActivity.finish();
    }

}
