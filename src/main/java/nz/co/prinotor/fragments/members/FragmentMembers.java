/*
 * Shows a paged list of members fetched from the "members" endpoint near the device's location,
 * optionally narrowed by a keyword typed in a search box. Loads start from onStart when logged in,
 * from pull-to-refresh, from the search box, or from scrolling to the end, and all of them pass
 * through sendMemberRequest. That method reads the shared pageCount, the keyword and the location,
 * and sends a GET request whose callback stores the returned members and updates the loading,
 * error and list-indicator state. If no location is known yet, a delayed runnable polls a few
 * times before loading anyway.
 */
package nz.co.prinotor.fragments.members;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnetia.appdatabase.DatabaseManager;
import com.evdelix.apimanager.APICallback;
import com.evdelix.apimanager.APIParams;
import com.evdelix.apimanager.APITools;
import com.evdelix.toolkit.logging.RLog;

import nz.co.prinotor.R;
import nz.co.prinotor.customViews.CustomEditTextWithDrawables;
import nz.co.prinotor.customViews.DrawableClickListener;
import nz.co.prinotor.customViews.EndlessRefreshListView;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managers.HTTPManager;
import nz.co.prinotor.managers.MyLocationManager;
import nz.co.prinotor.managers.UserPrefsManager;
import nz.co.prinotor.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentMembers extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        EndlessRefreshListView.PullToRefreshListener, EndlessRefreshListView.EndlessLoadListener {

    private FragmentsInterface mCallback;

    private RelativeLayout rootView;
    private EndlessRefreshListView membersListView;
    private MembersAdapter membersAdapter;
    /**
     * Holds only the objects array from the most recent successful response, not the whole list.
     */
    private JSONArray usersJSONArray;
    private TextView emptyListView;
    private LinearLayout loadingView;
    private LinearLayout errorView;
    private CustomEditTextWithDrawables memberKeywordInput;

    /**
     * Holds the page number the next request will send; sendMemberRequest sends it and then
     * increments it.
     */
    private int pageCount = 1;
    /**
     * When set, the next request clears the keyword box first, so it is sent without keywords.
     */
    private boolean filterOverride;
    private static final int locFinderDelay = 500;
    private Handler handler = new Handler();
    /**
     * Counts polls that found no location; it is reset to 0 each time polling starts.
     */
    private int mLocFinderRetryCount = 0;
    /**
     * Row count of the last successful page; 0 makes onLoadMore stop asking for more pages.
     */
    private int lastFetchCount = 0;
    private Http2 currentMemberRequest;

    private MyLocationManager mlm;

    /**
     * Polls for a location. With the retry count reset to 0 and no location, the first run raises
     * it to 1, the second to 2, and the third proceeds, so loading starts after about 1.5 s at
     * most. It proceeds as soon as either coordinate is no longer -1.
     */
    final Runnable locFinder = new Runnable() {
        @Override
        public void run() {
            if (mlm.getLatitude() == -1 && mlm.getLongitude() == -1 && mLocFinderRetryCount < 2) {
                mLocFinderRetryCount++;
                // Removing before reposting keeps at most one pending poll queued on the handler.
                handler.removeCallbacks(locFinder);
                handler.postDelayed(locFinder, locFinderDelay);
            } else {
                handler.removeCallbacks(locFinder);
                haveValidLocation();
            }
        }
    };

    /**
     * True when the last successful response came from a request whose keyword box was non-empty.
     */
    protected boolean lastSearchWasFiltered = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a themed context so the views pick up CustomActionBarTheme rather than the
        // activity's own theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.CustomActionBarTheme);
        rootView = (RelativeLayout) inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.fragment_members, container, false);
        super.setGoogleAnalyticsScreenName("member_list");
        membersListView = (EndlessRefreshListView) rootView.findViewById(R.id.membersListView);
        membersListView.setLoadMoreLoadingView(R.layout.endless_scrollview_footer);
        membersListView.setOnItemClickListener(this);
        membersListView.setPullToRefreshListener(this);
        membersListView.setEndlessLoadListener(this);
        membersAdapter = new MembersAdapter(getActivity());
        membersListView.setAdapter(membersAdapter);

        emptyListView = (TextView) rootView.findViewById(R.id.empty_listview_view);
        // The list shows emptyListView by itself whenever the adapter has no rows.
        membersListView.setEmptyView(emptyListView);
        loadingView = (LinearLayout) rootView.findViewById(R.id.loadingListLayout);
        errorView = (LinearLayout) rootView.findViewById(R.id.requestErrorView);

        memberKeywordInput = (CustomEditTextWithDrawables) rootView.findViewById(R.id.memberKeywordInput);
        setupMemberKeywordInput();
        return rootView;
    }

    private void setupMemberKeywordInput() {
        memberKeywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME search action is consumed; any other action returns false and keeps
                // its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Apply Filter (from key or search click)
                    FragmentMembers.this.applyFilter();
                    handled = true;
                }
                return handled;
            }
        });

        memberKeywordInput.setDrawableClickListener(new DrawableClickListener() {
            public void onClick(DrawablePosition target) {
                switch (target) {
                    // The right drawable is the clear button, so tapping it empties the box and
                    // reloads page 1 without keywords.
                    case RIGHT:
                        // Apply Filter (from clear button click)
                        memberKeywordInput.setText("");
                        FragmentMembers.this.applyFilter();
                        break;
                    default:
                        break;
                }
            }

        });

        memberKeywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear icon on the right only while there is text to clear.
                if (s.length() > 0) {
                    memberKeywordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_black, 0, R.drawable.search_x, 0);
                } else {
                    memberKeywordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_black, 0, 0, 0);
                }
            }
        });
    }

    /**
     * Resets to page 1 so a new keyword replaces results from the first page.
     */
    private void applyFilter() {
        Utils.hideKeypad(getActivity());
        pageCount = 1;
        sendMemberRequest();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            // The host activity supplies the location manager and member navigation, so a host
            // that does not implement FragmentsInterface fails here at attach time.
            mCallback = (FragmentsInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentsInterface");
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        UserPrefsManager userPrefs = new UserPrefsManager(getActivity());

        // Members load only when the stored login status is true.
        if(userPrefs.getLoginStatus()){
            refreshAfterLoginOrLogoutOrNoFilterResults();
        }
    }

    public void onPause(){
        super.onPause();
        // Stops any queued location poll so it cannot fire while the fragment is paused.
        handler.removeCallbacks(locFinder);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        cancelCurrentTasks();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.errorRequestionTryAgainButton:
                // Try again resends at the current pageCount, which the failed attempt stepped
                // back to its own page.
                cancelCurrentTasks();
                sendMemberRequest();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RLog.d("TOUCH AT ",position-1);
        // The adapter index is the list position minus one, so a tap at position 1 opens adapter
        // item 0.
        KEAMember member = membersAdapter.getItem(position-1);
        mCallback.viewSingleUser(member.memberId);
    }

    @Override
    public void onRefresh() {
        // A pull is ignored while a request is still outstanding; taskLock is cleared only when a
        // response comes back.
        if(!taskLock){
            pageCount = 1;
            sendMemberRequest();
        }
    }
    private boolean taskLock = false;
    @Override
    public void onLoadMore() {
        // sendMemberRequest() already advances pageCount to the next page
        if(this.lastFetchCount != 0){
            sendMemberRequest();
        }else{
            if(membersListView.isLoadingMore()){
                membersListView.stopLoadMore();
            }
            membersListView.setEndlessLoadListener(null);
        }
    }

    public void refreshAfterLoginOrLogoutOrNoFilterResults(){
        // Does nothing before onAttach has set mCallback, because the location manager comes from
        // the host activity.
        if(mCallback != null){
            mlm = mCallback.getMyLocationManager();
            // Both coordinates must differ from -1 to load at once; otherwise polling starts from
            // a retry count of 0.
            if(mlm.getLatitude() != -1 && mlm.getLongitude() != -1){
                haveValidLocation();
            }else{
                mLocFinderRetryCount = 0;
                handler.postDelayed(locFinder, locFinderDelay);
            }
        }
    }

    public void refreshBackFromNoFilterResults(){
        // Clears the keyword on the next request and restarts from page 1.
        filterOverride = true;
        pageCount = 1;
        haveValidLocation();
    }

    public void manuallyStartMembersFragmentBecauseOfLoginIssue(){
        // The loading view is shown first because the load may wait up to three location polls
        // before the request shows it.
        this.showLoadingView();
        this.refreshAfterLoginOrLogoutOrNoFilterResults();
    }

    private void haveValidLocation(){
        pageCount = 1;
        sendMemberRequest();
    }

    private void sendMemberRequest(){
        taskLock = true;
        // The box is cleared before it is read below, so this request goes out without keywords.
        if (filterOverride){
            memberKeywordInput.setText("");
            filterOverride = false;
        }

        String keywordInput = memberKeywordInput.getText().toString();

        // For example, with pageCount at 1 this sends page 1 and leaves pageCount at 2 for the
        // next load-more. The keyword is passed with a condition that holds only when the box has
        // text.
        APIParams params = new APIParams()
                .with("page", pageCount++)
                .with("lat", "" + mlm.getLatitude())
                .with("lng", "" + mlm.getLongitude())
                .withOpt((keywordInput.length() > 0), "keywords", keywordInput);

        // Pull-to-refresh and load-more already show their own indicators, so the full loading
        // view appears only for other loads.
        if (!membersListView.isLoadingMore() && !membersListView.isPullRefreshing()){
            showLoadingView();
        }

        HTTPManager.getInstance().GET("members", params, new APICallback() {
            @Override
            public void onResult(boolean success, int serverReportedError, String errName, Object json) {
                if(success){
                    JSONObject response = (JSONObject)json;
                    usersJSONArray = APITools.getChildArray(response, "objects");
                    // Each returned object is handed to KEAMember.fromJSON, and changes for
                    // KEAMember are saved once after the loop.
                    for(int i = 0; i < usersJSONArray.length(); i++){
                        JSONObject userObject = usersJSONArray.optJSONObject(i);
                        KEAMember.fromJSON(userObject, false);
                    }
                    lastFetchCount = usersJSONArray.length();
                    DatabaseManager.getInstance().saveChangesForClass(KEAMember.class);

                    // The response can arrive after the fragment has left its activity; in that
                    // case the list indicators are left alone and only the loading view and the
                    // lock are reset.
                    if(getActivity() != null){

                        String keywordInput = memberKeywordInput.getText().toString();
                        lastSearchWasFiltered = !TextUtils.isEmpty(keywordInput);
                        // Reattaches the endless listener that onLoadMore may have removed after
                        // an empty page.
                        membersListView.setEndlessLoadListener(FragmentMembers.this);
                        if(membersListView.isPullRefreshing()){
                            membersListView.stopRefresh();
                        }
                        if(membersListView.isLoadingMore()){
                            membersListView.stopLoadMore();
                        }
                    }
                    loadingView.setVisibility(View.GONE);
                    taskLock = false;
                }else{
                    // The page that failed is asked again by the next request (try again or load
                    // more), and the list's own indicators stop.
                    pageCount--;
                    if(getActivity() != null){
                        if(membersListView.isPullRefreshing()){
                            membersListView.stopRefresh();
                        }
                        if(membersListView.isLoadingMore()){
                            membersListView.stopLoadMore();
                        }
                        showErrorView("Could not load members", errName);
                    }
                    loadingView.setVisibility(View.GONE);
                    taskLock = false;
                }
            }
        });
    }

    private void showLoadingView(){
        if(loadingView != null){
            loadingView.setVisibility(View.VISIBLE);
        }
        if(errorView != null){
            errorView.setVisibility(View.GONE);
        }
        if(emptyListView != null){
            emptyListView.setVisibility(View.GONE);
        }
    }

    /**
     * The try-again button is wired to this fragment's onClick each time the error view is shown.
     */
    private void showErrorView(String header, String message){
        if(loadingView != null){
            loadingView.setVisibility(View.GONE);
        }
        if(emptyListView != null){
            emptyListView.setVisibility(View.GONE);
        }
        if(errorView != null){
            errorView.setVisibility(View.VISIBLE);
            Button tryAgain = (Button)errorView.findViewById(R.id.errorRequestionTryAgainButton);
            tryAgain.setOnClickListener(this);
            TextView errorHeader = (TextView)errorView.findViewById(R.id.errorHeader);
            errorHeader.setText(header);
            TextView errorBody = (TextView)errorView.findViewById(R.id.errorText);
            errorBody.setText(message);
        }
    }

    private void cancelCurrentTasks(){
        if(currentMemberRequest != null){
            currentMemberRequest.cancelTask();
        }
    }

    /**
     * Returns whether the last successful search was sent while the keyword box held text.
     */
    public boolean wasLastFilterSearchEmpty() {
        return lastSearchWasFiltered;
    }

}
