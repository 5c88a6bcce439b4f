/*
 * Shows a paged, pull-to-refresh list of businesses with type and country filters, and passes taps
 * to the host activity through FragmentsInterface. Every load goes through sendBusinessesRequest.
 * It reads the spinners once filterReady is set, sends a GET for one page, and in its callback
 * either replaces the list (fresh load) or appends to it (load-more). Each request gets its own
 * latestPage list, and a callback whose list is no longer latestPage is dropped. The first
 * successful response fills the spinners and records the default country's position, which later
 * drives the filter reset and the choice of empty-list text. taskLock stays set while a request is
 * outstanding and blocks pull-refresh and the add-business action.
 */
package nz.co.prinotor.fragments.businesses.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valnetia.appdatabase.DatabaseManager;
import com.evdelix.apimanager.APICallback;
import com.evdelix.apimanager.APIParams;
import com.evdelix.apimanager.APITools;

import java.util.ArrayList;
import java.util.List;

import nz.co.prinotor.R;
import nz.co.prinotor.customViews.EndlessRefreshListView;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.fragments.businesses.adapter.BusinessAdapter;
import nz.co.prinotor.fragments.businesses.adapter.BusinessRegionSpinnerAdapter;
import nz.co.prinotor.fragments.businesses.adapter.BusinessTypeSpinnerAdapter;
import nz.co.prinotor.fragments.businesses.data.Business;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.managed.BusinessType;
import nz.co.prinotor.managed.KEACountry;
import nz.co.prinotor.managers.HTTPManager;
import nz.co.prinotor.managers.UserPrefsManager;
import nz.co.prinotor.managers.login.LoginManager;
import nz.co.prinotor.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentBusinesses extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, EndlessRefreshListView.PullToRefreshListener, EndlessRefreshListView.EndlessLoadListener {

    /**
     * Rows shown after the last fresh load; it is replaced on each page-1 response, while
     * load-more pages go to the adapter only.
     */
    private ArrayList<Business> businessList;
    private View rootView;
    private RelativeLayout addBusinessView;
    private LinearLayout searchButton;
    private EndlessRefreshListView businessesListView;
    private ImageView filterBusinessIcon;
    private Spinner businessTypeSpinner;
    private Spinner businessRegionSpinner;
    private RelativeLayout filterSelectionContainer;
    private LinearLayout loadingView;
    private LinearLayout errorView;
    private BusinessAdapter businessesAdapter;
    /**
     * Rows of the most recent request, and also its identity: each callback compares its own list
     * to this field by reference to tell whether it is still current.
     */
    private ArrayList<Business> latestPage;
    private View dimmer;
    private boolean canShow;
    private TextView filterBusinessViewText;
    // These refer to the last setSelection of the spinners
    private int lastParentFilterSetting = 0;
    /**
     * Region spinner position used by the last request; comparing it with savedServerRegionPos
     * decides whether the search counts as filtered.
     */
    private int lastRegionFilterSetting = 0;
    private FragmentsInterface mCallback;
    private TextView emptyListView;
    /**
     * 1-based page number sent to the server. Fresh loads set it to 1, onLoadMore adds one, and a
     * failed load-more takes one back.
     */
    private int pageCount = 1;
    /**
     * False until the first successful response has set the spinner adapters. Until then the
     * spinner positions are ignored, and the region is the member's country or "all".
     */
    private boolean filterReady = false;
    // So you cannot interact with the page while the task is working
    private boolean taskLock = false;
    /**
     * One-shot flag: the next request resets both spinners to their defaults and then clears it.
     */
    private boolean filterOverride;
    /**
     * True until the first successful response with an attached activity; that response is the
     * only one that searches for the default region position.
     */
    private boolean firstLoad = true;
    /**
     * Stays -1 until the first response finds the default region in countries, and stays -1 if it
     * is not there.
     */
    private int savedServerRegionPos = -1;
    private Http2 currentBusinessRequest;
    /**
     * Both lists are loaded lazily by the first request and then reused. Position 0 of
     * businessTypes means no type filter.
     */
    private List<BusinessType> businessTypes;
    private ArrayList<String> countries;
    protected boolean lastSearchWasFiltered;

    /**
     * Only binds views and listeners; the first request is sent from onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_businesses, container, false);
        super.setGoogleAnalyticsScreenName("business_list");

        // Initialise Views
        businessesListView = (EndlessRefreshListView) rootView.findViewById(R.id.businessesListView);
        businessesListView.setLoadMoreLoadingView(R.layout.endless_scrollview_footer);
        businessesListView.setOnItemClickListener(this);
        businessesListView.setPullToRefreshListener(this);
        businessesListView.setEndlessLoadListener(this);
        businessesAdapter = new BusinessAdapter(getActivity());
        businessesListView.setAdapter(businessesAdapter);
        emptyListView = (TextView) rootView.findViewById(R.id.empty_business_list);
        businessesListView.setEmptyView(emptyListView);
        loadingView = (LinearLayout) rootView.findViewById(R.id.loadingListLayout);
        errorView = (LinearLayout) rootView.findViewById(R.id.requestErrorView);
        addBusinessView = (RelativeLayout) rootView.findViewById(R.id.addBusinessFooter);
        checkAddBusinessViewVisibility();
        rootView.findViewById(R.id.filterTextContainer).setOnClickListener(this);
        filterBusinessViewText = (TextView) rootView.findViewById(R.id.filterText);
        filterBusinessIcon = (ImageView) rootView.findViewById(R.id.filterIcon);
        businessTypeSpinner = (Spinner) rootView.findViewById(R.id.businessTypeSpinner);
        businessRegionSpinner = (Spinner) rootView.findViewById(R.id.businessRegionSpinner);
        searchButton = (LinearLayout) rootView.findViewById(R.id.searchButtonContainer);
        searchButton.setOnClickListener(this);
        filterSelectionContainer = (RelativeLayout) rootView.findViewById(R.id.filterSelectionContainer);
        dimmer = rootView.findViewById(R.id.dimmer);


        return rootView;
    }

    /**
     * Each start reloads from page 1, so the list is fetched again every time the fragment becomes
     * visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Fetch businesses
        pageCount = 1;
        sendBusinessesRequest();
    }


    /**
     * Fails fast with a ClassCastException if the host activity does not implement
     * FragmentsInterface, since item taps and add-business rely on it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (FragmentsInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentsInterface");
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        checkAddBusinessViewVisibility();

    }

    @Override
    public void onStop() {
        super.onStop();
        cancelCurrentTasks();
    }


    /**
     * latestPage holds only the last page received. An empty page means there is nothing more, so
     * loading stops and the listener is detached until the next successful response reattaches it.
     */
    @Override
    public void onLoadMore() {
        // pageCount is raised before the check, so after the last page it stays one past the end
        // until a fresh load sets it back to 1. For example, page 3 comes back empty, pageCount
        // becomes 4, no request is sent and the listener is removed.
        pageCount++;
        if (latestPage.size() != 0) {
            sendBusinessesRequest();
        } else {
            if (businessesListView.isLoadingMore()) {
                businessesListView.stopLoadMore();
            }
            businessesListView.setEndlessLoadListener(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // because adapter index is one off the position
        Business b = businessList.get(position - 1);
        mCallback.viewSingleBusiness(b.getBusinessId());

    }

    /**
     * A pull made while a request is running sends nothing; pageCount goes back to 1 only when a
     * new request is actually sent.
     */
    @Override
    public void onRefresh() {
        if (!taskLock) {
            pageCount = 1;
            sendBusinessesRequest();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addBusinessFooter:

                if (!taskLock) {
                    mCallback.showAddBusinessFragment();
                }
                break;
            case R.id.filterTextContainer:
                toggleSelectionViewVisibilityAndText();
                break;
            // Starts from page 1 and closes the filter panel; sendBusinessesRequest then reads the
            // spinners' current positions.
            case R.id.searchButtonContainer:
                pageCount = 1;
                Utils.hideKeypad(getActivity());
                toggleSelectionViewVisibilityAndText();
                sendBusinessesRequest();
                break;

            // pageCount is not reset here, so the page that failed is requested again.
            case R.id.errorRequestionTryAgainButton:
                cancelCurrentTasks();
                sendBusinessesRequest();
                break;
        }
    }

    /**
     * Reloads from page 1 with whatever filters are currently selected.
     */
    public void refreshAfterACreation() {
        pageCount = 1;
        sendBusinessesRequest();

    }

    /**
     * Sets the override so the request first resets the spinners to type 0 and the default region,
     * then loads page 1.
     */
    public void refreshBackFromNoFilterResults() {
        filterOverride = true;
        pageCount = 1;
        sendBusinessesRequest();

    }

    /**
     * Starts loading businesses in the event of a login issue,
     * showing the loading view first
     */
    public void manuallyStartBusinessesFragmentBecauseOfLoginIssue() {
        showLoadingView();
        sendBusinessesRequest();
    }


    /**
     * Requests a page of businesses using the current filter settings
     */
    public void sendBusinessesRequest() {
        // Cleared only at the end of the callback, on success and failure alike.
        taskLock = true;
        // initial filter settings
        String selectedBusinessTypeChildId = "";
        String selectedRegionName;

        // Default region when the filters are not ready yet: the logged-in member's country, else
        // "all".
        String userLocation = getUsersLocation();
        if (userLocation != null) {
            selectedRegionName = userLocation;
        } else {
            selectedRegionName = "all";
        }

        // flip back to the default filters and remove the filter override
        if (filterOverride) {
            // Type goes back to position 0 and region to the position found on the first load,
            // both on the spinners and in the remembered settings.
            lastParentFilterSetting = 0;
            lastRegionFilterSetting = savedServerRegionPos;
            businessTypeSpinner.setSelection(0);
            businessRegionSpinner.setSelection(savedServerRegionPos);
            filterOverride = false;

        }

        // The spinner positions are trusted only after the first response has given the spinners
        // their adapters.
        if (filterReady) {
            // Find child ID or set back to default
            int parentPos = businessTypeSpinner.getSelectedItemPosition();
            if (parentPos != AdapterView.INVALID_POSITION) {
                lastParentFilterSetting = parentPos;
                // Any position other than 0 indexes businessTypes directly, so the spinner adapter
                // must list types in the same order as businessTypes.
                if (parentPos != 0) {
                    selectedBusinessTypeChildId = businessTypes.get(parentPos).typeId;
                }
            }
            // Find region ID or set back to default
            int regionPos = businessRegionSpinner.getSelectedItemPosition();
            if (regionPos != AdapterView.INVALID_POSITION) {
                lastRegionFilterSetting = regionPos;
                // Spinner text is sent as the region name, except "All Countries", which becomes
                // "all".
                selectedRegionName = countries.get(regionPos);
                if (selectedRegionName.equalsIgnoreCase("All Countries")) {
                    selectedRegionName = "all";
                }
            } else {
                // With no region selected, this falls back to the same default as at the start of
                // the method.
                userLocation = getUsersLocation();
                if (userLocation != null) {
                    selectedRegionName = userLocation;
                } else {
                    selectedRegionName = "all";
                }
            }
        }

        // A new list for each request. The callback keeps its own reference, so a later request
        // replacing latestPage makes this one's answer stale.
        latestPage = new ArrayList<Business>();
        final ArrayList<Business> requestList = latestPage;

        if (businessTypes == null) {
            businessTypes = BusinessType.getBusinessTypeList();
        }
        if (countries == null) {
            countries = KEACountry.getCountryList();
        }

        // The region name is turned into a stored country record. When no record has that name,
        // null is given for the country parameter.
        KEACountry country = DatabaseManager.getInstance().getFirstMatching("name", selectedRegionName, KEACountry.class);
        APIParams params = new APIParams()
                            .withOpt("businessType", selectedBusinessTypeChildId)
                            .withOpt("country", country == null ? null : country.countryId)
                            .with("page", pageCount);

        // A fresh request (page 1) ends a load-more still in flight, whose answer is dropped, so
        // its page replaces the list instead of being added to it.
        if (pageCount == 1 && businessesListView.isLoadingMore()) {
            businessesListView.stopLoadMore();
        }

        // The full-screen loading view appears only when neither the pull nor the load-more
        // indicator is already showing progress.
        if (!businessesListView.isLoadingMore() && !businessesListView.isPullRefreshing()) {
            showLoadingView();
        }


        // Kept so the first response can find which spinner position matches the region that was
        // actually sent.
        final String serverSentCountry = selectedRegionName;
        HTTPManager.getInstance().GET("businesses", params, new APICallback() {
            @Override
            public void onResult(boolean success, int code, String message, Object json) {
                // A newer request has replaced this one's list: its answer is dropped, so an older
                // filter's results neither mix with nor replace the newer ones.
                if (requestList != latestPage) {
                    return;
                }
                if(success){
                    // Each element of "objects" becomes one Business through Business.parseJson,
                    // appended in server order.
                    JSONArray businessesJSONArray = APITools.getChildArray((JSONObject)json, "objects");

                    for (int i = 0; i < businessesJSONArray.length(); i++) {
                        JSONObject businessJSON = businessesJSONArray.optJSONObject(i);
                        // Create business object
                        Business business = Business.parseJson(businessJSON);
                        latestPage.add(business);
                    }
                    // Won't reset list if loading additional items
                    if (!businessesListView.isLoadingMore()) {
                        businessList = new ArrayList<Business>();
                    }

                    // If the fragment is detached, all UI updates are skipped, but the loading
                    // view is still hidden and the lock released below.
                    if (getActivity() != null) {
                        // A load-more appends only this page. Otherwise this page becomes the
                        // whole list, and businessList is a copy separate from latestPage.
                        if (businessesListView.isLoadingMore()) {
                            businessesAdapter.addData(latestPage, "black");
                        } else {

                            businessList = (ArrayList<Business>) latestPage.clone();
                            businessesAdapter.updateData(businessList, "black");
                        }

                        // Initialise the spinner/country filters
                        BusinessTypeSpinnerAdapter businessTypeAdapter = new
                                BusinessTypeSpinnerAdapter(getActivity(),
                                R.layout.support_simple_spinner_dropdown_item, businessTypes,
                                "Fragment_Businesses");
                        businessTypeSpinner.setAdapter(businessTypeAdapter);

                        // Only the first response searches for the default region. For example,
                        // with countries ["All Countries", "Spain"] and "all" sent, position 0
                        // matches because "All Countries" is compared as "all".
                        if (firstLoad) {
                            // Find the position of the requested country, or add it if there are none
                            if (!countries.isEmpty()) {
                                for (int i = 0; i < countries.size(); i++) {
                                    // "All Countries" is sent as "all".
                                    String name = countries.get(i).equalsIgnoreCase("All Countries") ? "all" : countries.get(i);
                                    if (name.equals(serverSentCountry)) {
                                        savedServerRegionPos = i;
                                        break;
                                    }
                                }
                            } else {

                                // With no stored countries, the sent name becomes the only entry;
                                // savedServerRegionPos stays -1 because nothing was searched.
                                countries.add(serverSentCountry);

                            }
                        }
                        // Setting a new adapter clears the selection, so the remembered positions
                        // are applied again below.
                        BusinessRegionSpinnerAdapter businessRegionAdapter = new BusinessRegionSpinnerAdapter(getActivity(),
                                R.layout.support_simple_spinner_dropdown_item, countries, "Fragment_Businesses");
                        businessRegionSpinner.setAdapter(businessRegionAdapter);

                        // Guards against a remembered position that is out of range for the
                        // current type list.
                        if (lastParentFilterSetting >= 0 && lastParentFilterSetting < businessTypes.size()) {
                            businessTypeSpinner.setSelection(lastParentFilterSetting);
                        }

                        // The first load selects the default region position; later loads restore
                        // the user's last choice if it is within range.
                        if (firstLoad) {
                            // SetSelection will have no effect on ones with no value i.e -1
                            businessRegionSpinner.setSelection(savedServerRegionPos);
                        } else {
                            if (lastRegionFilterSetting >= 0 && lastRegionFilterSetting < countries.size()) {
                                businessRegionSpinner.setSelection(lastRegionFilterSetting);
                            }
                        }

                        // Makes sure the spinner selection listeners are initialised and filters reload
                        filterReady = true;

                        // Filtered result
                        if ((lastRegionFilterSetting != savedServerRegionPos || lastParentFilterSetting != 0) && !firstLoad) {
                            lastSearchWasFiltered = true;
                            emptyListView.setText("Sorry, there were no businesses matching that search criteria, please try something different.");
                        } else {
                            lastSearchWasFiltered = false;
                            emptyListView.setText("There are currently no businesses to display.");
                        }
                        firstLoad = false;

                        // Reattaches the listener that onLoadMore removes at the end of the list,
                        // so paging works again after any successful load.
                        businessesListView.setEndlessLoadListener(FragmentBusinesses.this);

                        // Cede control to the user / dismiss loaders
                        if (businessesListView.isPullRefreshing()) {
                            businessesListView.stopRefresh();
                        }

                        if (businessesListView.isLoadingMore()) {
                            businessesListView.stopLoadMore();
                        }
                    }
                } else if (getActivity() != null) {
                    // A failed load ends the pull and load-more indicators. A failed page is asked
                    // for again at the next load-more; any other failed load shows the error view,
                    // whose Try again sends it again.
                    if (businessesListView.isPullRefreshing()) {
                        businessesListView.stopRefresh();
                    }
                    // The page count is taken back so the next load-more asks for the same page,
                    // and no error view is shown over the existing rows.
                    if (businessesListView.isLoadingMore()) {
                        pageCount--;
                        businessesListView.stopLoadMore();
                    } else {
                        showErrorView("Error loading businesses", message);
                    }
                }

                // On success and failure alike, so a failed load releases the spinner and lock.
                loadingView.setVisibility(View.GONE);
                taskLock = false;
            }
        });

    }

    /**
     * Country of the logged-in member, or null when nobody is logged in.
     */
    private String getUsersLocation() {
        if (LoginManager.currentMember == null) {
            return null;
        } else {
            return LoginManager.currentMember.country;
        }
    }

    /**
     * The open or closed state is saved to user prefs on each toggle. The add-business footer is
     * hidden while the panel is open, and shown again on close only when canShow is set.
     */
    public void toggleSelectionViewVisibilityAndText() {
        if (filterSelectionContainer.getVisibility() == View.GONE) {
            UserPrefsManager userPrefs = new UserPrefsManager(getActivity());
            userPrefs.setFilterOpenBusinesses(true);
            userPrefs.commit();
            filterSelectionContainer.setVisibility(View.VISIBLE);
            filterBusinessViewText.setText("Close filter");
            filterBusinessIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filter_close));
            dimmer.setVisibility(View.VISIBLE);
            addBusinessView.setVisibility(View.GONE);
        } else {
            UserPrefsManager userPrefs = new UserPrefsManager(getActivity());
            userPrefs.setFilterOpenBusinesses(false);
            userPrefs.commit();
            filterBusinessViewText.setText("Filter businesses");
            filterSelectionContainer.setVisibility(View.GONE);
            filterBusinessIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filter_open));
            dimmer.setVisibility(View.GONE);
            if (canShow) {
                addBusinessView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Shows the add-business footer and attaches its click listener only when prefs report a
     * logged-in user. canShow records this for toggleSelectionViewVisibilityAndText.
     */
    private void checkAddBusinessViewVisibility() {
        UserPrefsManager mUserPrefs = new UserPrefsManager(getActivity().getApplicationContext());
        if (mUserPrefs.getLoginStatus()) {
            addBusinessView.setVisibility(View.VISIBLE);
            addBusinessView.setOnClickListener(this);
            canShow = true;
        } else {
            canShow = false;

            addBusinessView.setVisibility(View.GONE);
        }
    }

    private void cancelCurrentTasks() {
        if (currentBusinessRequest != null) {
            currentBusinessRequest.cancelTask();
        }
    }

    /**
     * The null checks let this run before onCreateView has bound the views, for example when it is
     * called from manuallyStartBusinessesFragmentBecauseOfLoginIssue.
     */
    private void showLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        if (emptyListView != null) {
            emptyListView.setVisibility(View.GONE);
        }
    }

    /**
     * The Try again button is wired to this fragment, and onClick sends the same request again.
     */
    private void showErrorView(String header, String message) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (emptyListView != null) {
            emptyListView.setVisibility(View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
            Button tryAgainButton = (Button) errorView.findViewById(R.id.errorRequestionTryAgainButton);
            tryAgainButton.setOnClickListener(this);
            ((TextView) errorView.findViewById(R.id.errorHeader)).setText(header);
            ((TextView) errorView.findViewById(R.id.errorText)).setText(message);
        }


    }

    /**
     * Returns whether the last successful load with an attached activity counted as filtered; the
     * number of results is not looked at.
     */
    public boolean wasLastFilterSearchEmpty() {
        return lastSearchWasFiltered;
    }

}
