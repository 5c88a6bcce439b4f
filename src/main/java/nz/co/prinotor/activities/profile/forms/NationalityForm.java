/*
 * Nationality step with a searchable list. Results come from a fetch controller built by
 * ContentManager, and each edit of the search field rebuilds it with the lowercased text as
 * filter. The list adapter reads counts and rows from whichever controller is current. While the
 * keyboard is open, the search box and list move to the top and the list shrinks to fit above the
 * keyboard; closing restores the saved positions. Picking a row stores its ID and moves on to the
 * more-info form given through setForm.
 */
package nz.co.prinotor.activities.profile.forms;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnetia.appdatabase.fetch.DatabaseFetch;
import com.valnetia.appdatabase.fetch.DatabaseFetchListener;
import com.valnetia.keyboard.KeyboardCenter;
import com.valnetia.keyboard.KeyboardStateCallback;
import com.evdelix.toolkit.keyboard.KeyboardHelper;
import com.evdelix.toolkit.logging.RLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import nz.co.prinotor.R;
import nz.co.prinotor.activities.profile.forms.base.ProfileForm;
import nz.co.prinotor.activities.profile.forms.data.Nationality;
import nz.co.prinotor.managers.ContentManager;

public class NationalityForm extends ProfileForm implements View.OnClickListener, AdapterView.OnItemClickListener, KeyboardStateCallback, DatabaseFetchListener {

    private static final String TAG = "NationalityForm";
    private ListView nationalityListView;
    private ImageButton clearSearchBtn;
    private EditText editSearch;
    private NationalityListAdapter nationalityListAdapter;
    private ViewGroup noSearchResults;
    /**
     * When false, each row hides its flag image instead of loading one from the assets.
     */
    private boolean displayFlags = false;
    /**
     * Current fetch result; it is replaced on every search edit, and getCount and getItem read
     * from this field.
     */
    private DatabaseFetch<Nationality> fetchedNationalities;
    private TextView nationalityTitle;
    private MoreInfoForm moreInfoForm;
    private RelativeLayout searchBoxLayout;

    /**
     * -1 marks a position not yet captured; the first keyboard change records each view's resting
     * Y.
     */
    private float searchBoxYPos = -1;
    private float listViewYPos = -1;
    private float noSearchViewYPos = -1;

    public NationalityForm(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.profile_info_nationality, this);

        // Starts with a null filter and passes this form as the listener for content changes.
        fetchedNationalities = ContentManager.getInstance().createFetchedNationalitiesController(null, getContext(), this);
        nationalityListView = (ListView) findViewById(R.id.nationality_list);

        editSearch = (EditText) findViewById(R.id.nationality_search_field);

        nationalityListAdapter = new NationalityListAdapter(getContext());
        nationalityListView.setAdapter(nationalityListAdapter);
        nationalityListView.setOnItemClickListener(this);
        noSearchResults = (ViewGroup) findViewById(R.id.nationality_list_empty);

        searchBoxLayout = (RelativeLayout) findViewById(R.id.nationality_search_layout);
        nationalityTitle = (TextView) findViewById(R.id.nationality_title);

        clearSearchBtn = (ImageButton) findViewById(R.id.clear_search);
        clearSearchBtn.setOnClickListener(this);

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Lowercases with the default locale and shows the clear button only when text is
                // present. It swaps in a new controller for that text, and the empty view shows
                // when the new controller holds no rows.
                String text = editSearch.getText().toString().toLowerCase(Locale.getDefault());
                clearSearchBtn.setVisibility(text.length() == 0 ? INVISIBLE : VISIBLE);
                fetchedNationalities = ContentManager.getInstance().createFetchedNationalitiesController(text, getContext(), NationalityForm.this);
                noSearchResults.setVisibility(fetchedNationalities.size() == 0 ? VISIBLE : GONE);
            }
        });
    }

    @Override
    protected void onFirstLayout() {
        super.onFirstLayout();
        positionRight();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Keyboard callbacks are registered only while attached and removed on detach, so a
        // detached form stops receiving them.
        KeyboardCenter.mainCenter().registerForKeyboardState(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        KeyboardCenter.mainCenter().deregisterForKeyboardState(this);
    }

    @Override
    public void keyboardStateChanged(boolean isOpen, int keyboardHeight, int currentViewHeight) {

        // Positions are captured once, on the first callback, so they reflect the layout before
        // any move.
        if (searchBoxYPos == -1) searchBoxYPos = searchBoxLayout.getY();
        if (listViewYPos == -1) listViewYPos = nationalityListView.getY();
        if (noSearchViewYPos == -1) noSearchViewYPos = noSearchResults.getY();

        ViewGroup.LayoutParams lp = nationalityListView.getLayoutParams();
        // Open: the search box goes to the top, the list and empty view go just below it, the
        // title is hidden, and the list height is what remains above the keyboard. For example,
        // with a form height of 1200, a search box height of 100 and a keyboard of 500, the list
        // sits at Y 100 with height 600. Closed: the saved positions return and the list fills its
        // parent again.
        if (isOpen) {
            searchBoxLayout.setY(0);
            noSearchResults.setY(searchBoxLayout.getHeight());
            nationalityListView.setY(searchBoxLayout.getHeight());
            nationalityTitle.setVisibility(INVISIBLE);
            lp.height = (int) (getHeight() - nationalityListView.getY() - keyboardHeight);
        } else {
            searchBoxLayout.setY(searchBoxYPos);
            nationalityListView.setY(this.listViewYPos);
            noSearchResults.setY(searchBoxYPos + searchBoxLayout.getHeight());
            nationalityTitle.setVisibility(VISIBLE);
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // The params are set again so the new height takes effect.
        nationalityListView.setLayoutParams(lp);

    }

    @Override
    public void onClick(View v) {
        if (v.equals(clearSearchBtn)) {
            // Clearing the text fires afterTextChanged, which hides this button and rebuilds the
            // list.
            editSearch.setText("");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Stores only the nationality ID, and hides the keyboard before leaving so it does not
        // stay up over the next form.
        Nationality nationality = nationalityListAdapter.getItem(position);
        profileInformation.nationality = nationality.nationalityID;
        hideKeyboard();
        setNextForm(moreInfoForm);
        nextForm();

    }

    @Override
    public void databaseContentChanged(DatabaseFetch databaseFetch) {
        // Called by the fetch controller when its content changes; it redraws the list and shows
        // the empty view when the adapter has no rows.
        nationalityListAdapter.notifyDataSetChanged();
        noSearchResults.setVisibility(nationalityListAdapter.isEmpty() ? VISIBLE : INVISIBLE);
    }

    /**
     * Also called by the activity before stepping back from this form.
     */
    public void hideKeyboard() {
        KeyboardHelper.hideKeyboard(editSearch);
    }


    private class NationalityListAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;


        public NationalityListAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);

        }

        /**
         * Kept in a row's tag so recycled rows skip findViewById.
         */
        public class ViewHolder {
            ImageView flag;
            TextView nationalityName;
        }


        @Override
        public int getCount() {
            return fetchedNationalities.size();
        }

        @Override
        public Nationality getItem(int i) {

            return fetchedNationalities.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A recycled row reuses its ViewHolder; a new row is inflated with a null parent and
            // tagged with a fresh holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.profile_info_nationality_cell, null);

                viewHolder.flag = (ImageView) convertView.findViewById(R.id.nationality_flag);
                viewHolder.nationalityName = (TextView) convertView.findViewById(R.id.nationality_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            Nationality nationality = getItem(position);
            if (displayFlags) {
                try {
                    // The flag asset name is built from the nationality ID; a missing or
                    // unreadable file is logged and the row keeps whatever image it had.
                    InputStream ims = getResources().getAssets().open("flags/flag_" + nationality.nationalityID + ".png");
                    Drawable d = Drawable.createFromStream(ims, null);
                    viewHolder.flag.setImageDrawable(d);
                } catch (IOException ex) {
                    RLog.e("Flag - Something went wrong");
                }

            } else {
                viewHolder.flag.setVisibility(GONE);
            }
            viewHolder.nationalityName.setText(nationality.nationalityName);

            return convertView;

        }


    }


    /**
     * Must be called before a row is tapped, since onItemClick routes to this form.
     */
    public void setForm(MoreInfoForm moreInfoForm) {
        this.moreInfoForm = moreInfoForm;
    }
}
