/*
 * Lets the user pick a university from a list fetched through MetaDataManager, narrowed by the
 * text in a search field. Tapping a row stores that university's name in profileInformation, hides
 * the keyboard and advances to the form given to setForm. If the fetch fails, a try-again area
 * replaces the search box, and its button starts the fetch again. While the form is attached to a
 * window it receives keyboard-state callbacks, which lift the search box and list above the
 * keyboard and put them back when it closes.
 */
package nz.co.prinotor.activities.profile.forms;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnetia.keyboard.KeyboardCenter;
import com.valnetia.keyboard.KeyboardStateCallback;
import com.evdelix.toolkit.keyboard.KeyboardHelper;
import com.evdelix.toolkit.logging.RLog;
import com.evdelix.toolkit.view.button.RoamLoaderButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import nz.co.prinotor.R;
import nz.co.prinotor.activities.profile.forms.base.ProfileForm;
import nz.co.prinotor.managed.University;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.managers.MetaDataManager;

public class StudyLocationForm extends ProfileForm implements View.OnClickListener, AdapterView.OnItemClickListener,
		KeyboardStateCallback {
	private static final String TAG = "StudyLocationForm";

	private EditText editSearch;
	private ImageButton clearSearchBtn;
	private RoamLoaderButton tryAgainBtn;
	private ViewGroup noSearchResults;
	private TextView studyLocationTitle;

	private RelativeLayout searchBoxLayout;
	private ListView universityListView;
	private UniversityListAdapter universityListAdapter;
	private ProfileForm completeForm;

	private LinearLayout tryAgainLayout;

	/**
	 * -1 means not yet recorded. Each resting position is captured on the first keyboard callback,
	 * before anything has been moved, so it can be restored later.
	 */
	private float searchBoxYPos = -1;
	private float listViewYPos = -1;
	private float noSearchViewYPos = -1;
	
	/**
	 * Holds the pending metadata request; onSuccess sets it back to null.
	 */
	protected Http2 universityRequest;

	public StudyLocationForm(Context context) {
		super(context);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.profile_info_study_location, this);
		universityListView = (ListView) findViewById(R.id.university_list);

		editSearch = (EditText) findViewById(R.id.university_search_field);
		universityListAdapter = new UniversityListAdapter(getContext());
		universityListView.setAdapter(universityListAdapter);
		universityListView.setOnItemClickListener(this);
		noSearchResults = (ViewGroup) findViewById(R.id.university_list_empty);
		searchBoxLayout = (RelativeLayout) findViewById(R.id.university_search_layout);

		studyLocationTitle = (TextView) findViewById(R.id.study_location_title);

		clearSearchBtn = (ImageButton) findViewById(R.id.clear_search);
		clearSearchBtn.setOnClickListener(this);
		tryAgainBtn = (RoamLoaderButton) findViewById(R.id.university_try_again_button);
		tryAgainBtn.setOnClickListener(this);
		editSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String filterText = editSearch.getText().toString().toLowerCase(Locale.getDefault());
				// The clear button only appears once there is text to clear.
				clearSearchBtn.setVisibility(filterText.length() == 0 ? View.INVISIBLE : View.VISIBLE);
				universityListAdapter.filter(filterText);
				// The empty-results view depends on the filtered count, so it also shows when text
				// is typed before any universities have loaded.
				noSearchResults.setVisibility(universityListAdapter.isEmpty() ? View.VISIBLE : View.GONE);
			}
		});
		tryAgainLayout = (LinearLayout) findViewById(R.id.university_try_again);

		// The fetch starts as soon as the form is built, not when it is first shown.
		updateUniversityList();
	}

	@Override
	protected void onFirstLayout() {
		super.onFirstLayout();
		positionRight();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(clearSearchBtn)) {
			// Setting empty text goes through afterTextChanged, which restores the full list and
			// hides this button.
			editSearch.setText("");
		} else if (v.equals(tryAgainBtn)) {
			// The spinner is cleared again in onSuccess and onFail.
			tryAgainBtn.setLoading(true);
			updateUniversityList();
		}
	}

	@Override
	public void clearData() {
		profileInformation.university = null;
	}

	public void setForm(CompleteProfileForm completeProfileForm) {
		completeForm = completeProfileForm;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the currently filtered list, because getItem reads the filtered
		// list rather than the full data.
		profileInformation.university = universityListAdapter.getItem(position).getName();
		hideKeyboard();
		setNextForm(completeForm);
		nextForm();
	}

	private void updateUniversityList() {
		MetaDataManager.CountriesAndUnisCallback callback = new MetaDataManager.CountriesAndUnisCallback() {

			@Override
			public void onSuccess(ArrayList<String> countries, ArrayList<String> universities,
					HashMap<String, String> countriesHash, HashMap<String, String> universitiesHash,
					boolean updateRequired) {
				tryAgainLayout.setVisibility(View.GONE);
				tryAgainBtn.setLoading(false);
				searchBoxLayout.setVisibility(View.VISIBLE);
				List<University> universityList = new ArrayList<University>();
				// Each name's id comes from universitiesHash. A name with no entry or a
				// non-numeric id makes parseInt throw a NumberFormatException here.
				for (int i = 0; i < universities.size(); i++) {
					String universityName = universities.get(i);
					int universityID = Integer.parseInt(universitiesHash.get(universityName));
					University university = new University(universityID, universityName);
					universityList.add(university);
				}
				// The search text already typed is not reapplied to the new data until it next
				// changes.
				universityListAdapter.updateData(universityList);
				universityRequest = null;
			}

			@Override
			public void onFail() {
				tryAgainLayout.setVisibility(View.VISIBLE);
				tryAgainBtn.setLoading(false);
				// Both the search box and the empty view are hidden, so only the try-again area
				// remains.
				noSearchResults.setVisibility(View.GONE);
				searchBoxLayout.setVisibility(View.GONE);
			}

			@Override
			public void onStart() {
			}
		};
		universityRequest = MetaDataManager.INSTANCE.getMetaData(getContext(), callback);
	}

	private class UniversityListAdapter extends BaseAdapter {
		/**
		 * The list currently shown; filter rebuilds it from originalData.
		 */
		private List<University> universityList = new ArrayList<University>();
		private LayoutInflater layoutInflater;
		/**
		 * The full unfiltered set, kept as a separate copy so clearing universityList in filter
		 * never loses data.
		 */
		private ArrayList<University> originalData = new ArrayList<University>();

		public UniversityListAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return universityList.size();
		}

		@Override
		public University getItem(int position) {
			return universityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled row already carries its ViewHolder in its tag, so findViewById runs only
			// when a row is first inflated.
			if (null == convertView) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.profile_info_university_cell, null);
				viewHolder.name = (TextView) convertView.findViewById(R.id.university_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			University university = getItem(position);
			viewHolder.name.setText(university.getName());
			return convertView;
		}

		/**
		 * Case-insensitive substring match against the full set; for example, "tag" keeps
		 * "University of Otago". Empty text restores every university.
		 */
		public void filter(String charText) {
			charText = charText.toLowerCase(Locale.getDefault());
			universityList.clear();
			if (charText.length() == 0) {
				universityList.addAll(originalData);
			} else {
				for (University university : originalData) {
					if (university.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
						universityList.add(university);
					}
				}
			}
			notifyDataSetChanged();
		}

		public void updateData(List<University> data) {
			// universityList takes the caller's list object itself, while originalData gets its
			// own copy of the entries.
			this.universityList = data;
			this.originalData.clear();
			this.originalData.addAll(data);
			notifyDataSetChanged();
		}

		public class ViewHolder {
			TextView name;

		}

	}

	// Moves the search box to the top and shrinks the list above the keyboard while it is showing
	@Override
	public void keyboardStateChanged(boolean keyboardVisible, int keyboardHeight, int viewHeight) {
		// On the first call the resting Y positions are recorded. With the keyboard up, the box
		// moves to the top, the list and empty view sit just below it, and the list height becomes
		// form height minus list top minus keyboard height (for example 1000 − 120 − 400 = 480).
		// When the keyboard hides, the saved positions and MATCH_PARENT height come back.
		RLog.e("keyboard", keyboardVisible);
		if (searchBoxYPos == -1) {
			searchBoxYPos = searchBoxLayout.getY();
		}
		if (listViewYPos == -1) {
			listViewYPos = universityListView.getY();
		}
		if (noSearchViewYPos == -1) {
			noSearchViewYPos = noSearchResults.getY();
		}

		ViewGroup.LayoutParams lp = universityListView.getLayoutParams();
		if (keyboardVisible) {
			searchBoxLayout.setY(0);
			noSearchResults.setY(searchBoxLayout.getHeight());
			universityListView.setY(searchBoxLayout.getHeight());
			studyLocationTitle.setVisibility(View.INVISIBLE);
			lp.height = (int) (getHeight() - universityListView.getY() - keyboardHeight);
		} else {
			searchBoxLayout.setY(searchBoxYPos);
			universityListView.setY(listViewYPos);
			// The empty view goes back directly under the restored search box instead of to its
			// recorded position.
			noSearchResults.setY(searchBoxYPos + searchBoxLayout.getHeight());
			studyLocationTitle.setVisibility(View.VISIBLE);
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		// Setting the layout params again is what applies the changed height.
		universityListView.setLayoutParams(lp);
	}

	public void hideKeyboard() {
		KeyboardHelper.hideKeyboard(editSearch);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Registration is paired with deregistration in onDetachedFromWindow, so callbacks only
		// arrive while the views are attached.
		KeyboardCenter.mainCenter().registerForKeyboardState(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		KeyboardCenter.mainCenter().deregisterForKeyboardState(this);
	}
}
