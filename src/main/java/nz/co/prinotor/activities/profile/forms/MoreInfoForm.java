/*
 * Asks for the user's connection to New Zealand from a five-row list. A tap picks the next form
 * from the answer, stores a short code for the answer in moreInfo, then moves forward. setForms
 * must supply the did-study, study-location and complete forms before any row is tapped. clearData
 * undoes what a tap wrote when the user comes back to this form.
 */
package nz.co.prinotor.activities.profile.forms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import nz.co.prinotor.R;
import nz.co.prinotor.activities.profile.forms.base.ProfileForm;

/**
 * Asks for the user's connection to New Zealand.
 * Depending on the answer given, the next form is set.
 */
public class MoreInfoForm extends ProfileForm implements AdapterView.OnItemClickListener {

    private static final String TAG = "MoreInfoForm";
    private ProfileForm didStudyForm;
    private ProfileForm completeProfileForm;
    private ListView moreInfoList;
    private ProfileForm studyLocationForm;


    public MoreInfoForm(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.profile_info_more_info, this);
        // Row order must match the MoreInfo constants: Studied 0, LiveAndWork 1, Visited 2,
        // Investor 3, Other 4.
        String[][] moreInfo = {{"I studied there", "I’ve studied/am studying in NZ"},
                {"I live and work there", "I live and work, or want to live and work, in NZ"},
                {"I’ve visited New Zealand", "I’ve visited, or want to visit NZ"},
                {"I have investments in New Zealand", "I invest in, or want to invest in NZ"},
                {"Other", "None of the above reasons"}
        };

        moreInfoList = (ListView) findViewById(R.id.more_info_list);
        moreInfoList.setAdapter(new MoreInfoAdapter(moreInfo));
        moreInfoList.setOnItemClickListener(this);
    }

    @Override
    protected void onFirstLayout() {
        super.onFirstLayout();
        positionRight();
    }


    /**
     * Rows come straight from the data array, with the header at index 0 and the subheader at
     * index 1, inflated fresh for each row.
     */
    private class MoreInfoAdapter extends BaseAdapter {


        String[][] data;

        public MoreInfoAdapter(String[][] data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.profile_info_relationship_cell, viewGroup, false);

            TextView headerTextView = (TextView) rowView.findViewById(R.id.register_relationship_cell_header);
            TextView subheaderTextView = (TextView) rowView.findViewById(R.id.register_relationship_cell_subheader);

            headerTextView.setText(data[i][0]);
            subheaderTextView.setText(data[i][1]);

            return rowView;
        }
    }

    @Override
    public void clearData() {
        // Resets both fields that a tap on this form writes.
        profileInformation.studied = false;
        profileInformation.moreInfo = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // moreInfo stays empty only for a position outside 0 to 4.
        String moreInfo = "";
        // Routing: Studied goes to study location with studied true, and Other goes straight to
        // the complete form with studied false. The three middle rows go to the did-study question
        // and leave studied untouched.
        switch (position) {
            case MoreInfo.Studied:
                profileInformation.studied = true;
                setNextForm(studyLocationForm);
                break;
            case MoreInfo.Other:
                profileInformation.studied = false;
                setNextForm(completeProfileForm);
                break;
            default:
                setNextForm(didStudyForm);

        }
        // Turns the position into the stored code; for example, tapping row 2 routes to did-study
        // and stores "Visitor".
        switch (position) {
            case MoreInfo.Studied:
                moreInfo = "Student";
                break;
            case MoreInfo.LiveAndWork:
                moreInfo = "Work";
                break;
            case MoreInfo.Visited:
                moreInfo = "Visitor";
                break;
            case MoreInfo.Investor:
                moreInfo = "Investor";
                break;
            case MoreInfo.Other:
                moreInfo = "Other";
                break;
        }
        profileInformation.moreInfo = moreInfo;
        nextForm();
    }

    public void setForms(DidStudyForm didStudyForm, StudyLocationForm studyLocationForm, CompleteProfileForm completeProfileForm) {

        this.didStudyForm = didStudyForm;
        this.studyLocationForm = studyLocationForm;
        this.completeProfileForm = completeProfileForm;
    }

    /**
     * Row positions in the list built in init.
     */
    private static final class MoreInfo {
        private static final int Studied = 0;
        private static final int LiveAndWork = 1;
        private static final int Visited = 2;
        private static final int Investor = 3;
        private static final int Other = 4;
    }
}
