/*
 * Shows three fixed relationship-to-New-Zealand choices in a list and, on a tap, records the
 * choice in the shared profileInformation and moves on to another form. Choosing the friend row
 * routes to the nationality form. Either other row also sets the nationality to "NZL" and routes
 * to the study form. The two target forms stay null until setForms is called, so it has to run
 * before the user can tap a row.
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

public class RelationshipForm extends ProfileForm implements AdapterView.OnItemClickListener {
	private static final String TAG = "RelationshipForm";

	private ProfileForm didStudyForm;
	private NationalityForm nationalityForm;

	/**
	 * Row positions in the list; they must match the order of the rows built in init.
	 */
	private static final class Relationship {
		private static final int KiwiExpat = 0;
		private static final int KiwiNZ = 1;
		private static final int KiwiFriend = 2;
	}

	public RelationshipForm(Context context) {
		super(context);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.profile_info_relationship, this);
		// Each row is {header, subheader}, and the row index is what onItemClick switches on, so
		// reordering rows changes which value gets stored.
		String[][] relationship = new String[][] {
				{ "Kiwi Expat", "I’m a New Zealander living overseas" },
				{ "Kiwi in New Zealand", "I’m a Kiwi living in NZ" },
				{ "Friend of New Zealand", "I’m not from NZ, but want to meet Kiwis around the world" } };

		ListView relationshipList = (ListView) findViewById(R.id.relationship_list);
		relationshipList.setAdapter(new RelationshipAdapter(relationship));
		relationshipList.setOnItemClickListener(this);
	}

	@Override
	public void clearData() {
		profileInformation.NZRelationship = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only positions 0–2 exist, so each row maps to exactly one stored value: 0 to "Expat", 1
		// to "Inhabitant", 2 to "Friend".
		String relationship = "";
		switch (position) {
		case Relationship.KiwiExpat:
			relationship = "Expat";
			break;
		case Relationship.KiwiFriend:
			relationship = "Friend";
			break;
		case Relationship.KiwiNZ:
			relationship = "Inhabitant";
			break;
		}

		profileInformation.NZRelationship = relationship;
		// if the user selects friend of NZ, go to the nationality form
		if (position == Relationship.KiwiFriend) {
			setNextForm(nationalityForm);
		} else {
			// Expats and inhabitants skip the nationality form, so their nationality is filled in
			// here instead.
			profileInformation.nationality = "NZL";
			setNextForm(didStudyForm);
		}
		nextForm();

	}

	/**
	 * The study form is kept only as a ProfileForm, since nothing here needs more than
	 * setNextForm.
	 */
	public void setForms(DidStudyForm didStudyForm, NationalityForm nationalityForm) {
		this.didStudyForm = didStudyForm;
		this.nationalityForm = nationalityForm;
	}

	private class RelationshipAdapter extends BaseAdapter {
		String[][] data;

		public RelationshipAdapter(String[][] data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int position) {
			// Rows are built straight from data by position in getView, so no item object is
			// needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and the header and subheader are filled from
			// the matching data entry.
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.profile_info_relationship_cell, parent, false);

			TextView headerTextView = (TextView) rowView.findViewById(R.id.register_relationship_cell_header);
			TextView subheaderTextview = (TextView) rowView.findViewById(R.id.register_relationship_cell_subheader);

			headerTextView.setText(data[position][0]);
			subheaderTextview.setText(data[position][1]);

			return rowView;
		}
	}

}
