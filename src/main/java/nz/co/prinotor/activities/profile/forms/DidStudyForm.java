/*
 * Yes/no step asking whether the user studied in New Zealand. A two-row list records the answer in
 * the shared profile information and chooses the next form: study location for yes, the complete
 * form for no. It then moves forward. setForms supplies both targets and must run before any row
 * is tapped.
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
 * Second form in the sequence
 * This form determines whether the user has studied in NZ
 * If an answer is given, the next form is set.
 */
public class DidStudyForm extends ProfileForm implements AdapterView.OnItemClickListener {

    private static final String TAG = "DidStudyForm";
    private ProfileForm studyLocationForm;
    private ProfileForm completeForm;

    public DidStudyForm(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.profile_info_did_study, this);

        ListView optionList = (ListView) findViewById(R.id.yes_no_list);
        optionList.setOnItemClickListener(this);

        // Row order matters: index 0 is Yes and index 1 is No, matching the Option constants used
        // in onItemClick.
        String[][] options = {{"Yes", "I have studied in New Zealand"}, {"No", "I have never studied in New Zealand"}};
        SimpleAdapter simpleAdapter = new SimpleAdapter(options);
        optionList.setAdapter(simpleAdapter);
    }

    public void setForms(StudyLocationForm studyLocationForm, CompleteProfileForm completeForm) {
        this.studyLocationForm = studyLocationForm;
        this.completeForm = completeForm;
    }

    @Override
    protected void onFirstLayout() {
        super.onFirstLayout();
        positionRight();
    }

    @Override
    public void clearData() {
        // Coming back into this form resets studied to false; university is left as it was.
        profileInformation.studied = false;
    }

    //Form selection
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Yes sets studied and goes to the study-location form. No also clears university, so a
        // school picked on an earlier pass is dropped, and goes to the complete form.
        if (position == Option.Yes) {
            profileInformation.studied = true;
            setNextForm(studyLocationForm);
        } else if (position == Option.No) {
            profileInformation.studied = false;
            profileInformation.university = null;
            setNextForm(completeForm);
        }
        nextForm();
    }


    /**
     * Each row is a two-string array of header then subheader; a new row view is inflated on every
     * call rather than reusing convertView.
     */
    private class SimpleAdapter extends BaseAdapter {

        String[][] values;

        public SimpleAdapter(String[][] values) {
            this.values = values;
        }


        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public String[] getItem(int i) {
            return values[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.profile_info_relationship_cell, viewGroup, false);
            String[] option = getItem(i);

            TextView header = (TextView) rowView.findViewById(R.id.register_relationship_cell_header);
            header.setText(option[0]);

            TextView subHeader = (TextView) rowView.findViewById(R.id.register_relationship_cell_subheader);
            subHeader.setText(option[1]);

            return rowView;
        }
    }


    /**
     * Row positions in the option list.
     */
    private static final class Option {
        private static final int Yes = 0;
        private static final int No = 1;
    }

}
