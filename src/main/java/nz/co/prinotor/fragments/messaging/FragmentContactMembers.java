/*
 * Shows the messaging contacts list, fetched page by page from the "members" endpoint. Every load
 * goes through sendContactRequest, which sends the page number, any keyword from the search box
 * and the device location when available. On success it either replaces the list with a new
 * adapter (fresh load) or appends to the current one (endless scroll). pageCount, pageMembers and
 * filterOverride are shared between that request, the search box, the retry button and the list
 * listeners. onAttach must obtain the FragmentsInterface host before the first request in onStart,
 * and tapping a row asks that host to open the conversation.
 */
package nz.co.prinotor.fragments.messaging;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdelix.apimanager.APICallback;
import com.evdelix.apimanager.APIParams;
import com.evdelix.apimanager.APITools;
import com.evdelix.toolkit.string.StringHelper;

import java.util.ArrayList;

import nz.co.prinotor.R;
import nz.co.prinotor.customViews.CustomEditTextWithDrawables;
import nz.co.prinotor.customViews.DrawableClickListener;
import nz.co.prinotor.customViews.EndlessRefreshListView;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managers.HTTPManager;
import nz.co.prinotor.managers.MyLocationManager;
import nz.co.prinotor.managers.login.LoginManager;
import nz.co.prinotor.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentContactMembers extends Fragment implements View.OnClickListener {
    private EndlessRefreshListView contactsListView;
    private ArrayList<KEAMember> contactsList;
    private ContactMembersListAdapter contactsAdapter;
    private CustomEditTextWithDrawables contactKeywordInput;
    private LinearLayout loadingView;
    private LinearLayout errorView;

    /**
     * Holds the raw "objects" array of the latest successful response.
     */
    private JSONArray usersJSONArray;
    private ArrayList<KEAMember> pageMembers;
    /**
     * The page number sent with each request. Every full reload resets it to 1, and only
     * onLoadMore raises it.
     */
    private int pageCount = 1;

    private ImageView filterMembersIcon;

    private RelativeLayout emptyListView;

    /**
     * When true, the next sendContactRequest empties the keyword box before reading it and clears
     * this flag, so that one request goes out without keywords.
     */
    private boolean filterOverride = false;

    /**
     * True when the most recent non-append load was sent with a keyword. wasLastFilterSearchEmpty
     * returns it.
     */
    protected boolean lastSearchWasFiltered = false;

    private RelativeLayout rootView;
    private FragmentsInterface mCallback;
    private Http2 currentContactsRequest;
    private View dimmer;
    /**
     * Location source taken from the host. When it is null, requests go out without lat and lng.
     */
    private MyLocationManager mlm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_messaging_contacts, container, false);
        contactsListView = (EndlessRefreshListView) rootView.findViewById(R.id.contactsListView);
        contactsListView.setLoadMoreLoadingView(R.layout.endless_scrollview_footer);

        // The empty-state view is added at index 0 of the list's parent so it sits behind the
        // list, and setEmptyView shows it whenever the adapter has no rows. Its 50 dp top margin
        // is converted to pixels, for example 100 px at a display density of 2.0.
        emptyListView = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.emptyview_layout_members, null, false);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        param.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, getActivity().getResources().getDisplayMetrics());
        emptyListView.setLayoutParams(param);

        ((ViewGroup) contactsListView.getParent()).addView(emptyListView, 0);
        contactsListView.setEmptyView(emptyListView);

        loadingView = (LinearLayout) rootView.findViewById(R.id.loadingListLayout);
        errorView = (LinearLayout) rootView.findViewById(R.id.requestErrorView);
        errorView.findViewById(R.id.errorRequestionTryAgainButton).setOnClickListener(this);

        contactKeywordInput = (CustomEditTextWithDrawables) rootView.findViewById(R.id.contactKeywordInput);

        dimmer = rootView.findViewById(R.id.dimmer);

        // The keyboard's search action runs the filter and returns true to consume the event. Any
        // other action is left unhandled.
        contactKeywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    applyFilter();
                    handled = true;
                }
                return handled;
            }
        });


        // Add drawable click listeners
        contactKeywordInput.setDrawableClickListener(new DrawableClickListener() {
            @Override
            public void onClick(DrawableClickListener.DrawablePosition target) {
                // Only the right-hand drawable (the clear icon) does anything: it empties the box
                // and reloads, so the reload sends no keywords.
                switch (target) {
                    case RIGHT:
                        // Clear button: reset the keyword search
                        contactKeywordInput.setText("");
                        applyFilter();

                        break;
                    default:
                        break;
                }
            }
        });
        contactKeywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The right-hand clear icon is attached only while the box has text. The left
                // search icon stays in both cases.
                if (s.length() > 0) {
                    contactKeywordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_black, 0, R.drawable.search_x, 0);
                } else {
                    contactKeywordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_black, 0, 0, 0);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Each start reloads from page 1, so coming back to the fragment fetches the whole list
        // again.
        pageCount = 1;
        sendContactRequest();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement FragmentsInterface, otherwise the cast fails and is rethrown
            // with a clearer message. The location manager is taken once here and may be null.
            mCallback = (FragmentsInterface) activity;
            mlm = mCallback.getMyLocationManager();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentsInterface");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelCurrentTasks();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.errorRequestionTryAgainButton:
                // A full reload, so it starts from page 1 as the others do.
                cancelCurrentTasks();
                pageCount = 1;
                sendContactRequest();
                break;
            default:
                break;
        }
    }

    private void applyFilter() {
        // Hides the keyboard, then reloads from page 1 with whatever keyword is in the box.
        Utils.hideKeypad(getActivity());

        pageCount = 1;
        sendContactRequest();
    }

    public void addNewData(ArrayList<KEAMember> data) {
        // Appends through the adapter, which writes into the list it was built with, then
        // refreshes the visible rows.
        for (int i = 0; i < data.size(); i++) {
            contactsAdapter.add(data.get(i));
        }
        contactsAdapter.notifyDataSetChanged();
    }

    public void refreshBackFromNoFilterResults() {

        // The keyword is cleared inside sendContactRequest through filterOverride, and the list
        // reloads from page 1.
        filterOverride = true;
        pageCount = 1;

        sendContactRequest();
    }

    public boolean wasLastFilterSearchEmpty() {
        return lastSearchWasFiltered;
    }

    private void cancelCurrentTasks() {
        if (currentContactsRequest != null) {
            currentContactsRequest.cancelTask();
        }
    }

    // CONTACT LIST REQUESTS
    private void sendContactRequest() {

        // This has to run before the keyword is read on the next line, so that the override really
        // sends an unfiltered request.
        if (filterOverride) {
            contactKeywordInput.setText("");
            filterOverride = false;
        }

        String keywordInput = contactKeywordInput.getText().toString();

        // keywords is added only when the box is non-empty. For example, page 2 with "nurse" sends
        // page=2 and keywords=nurse, while an empty box sends only page. lat and lng are sent as
        // strings.
        APIParams params = new APIParams().with("page", pageCount).withOpt(keywordInput.length() > 0, "keywords", keywordInput);
        if (mlm != null) {
            params.with("lat","" + mlm.getLatitude()).with("lng",""+mlm.getLongitude());
        }
        // pageMembers holds only the latest response. onLoadMore relies on this to detect an empty
        // page.
        pageMembers = new ArrayList<>();

        // The full loading panel appears only when the list is not already showing a pull-refresh
        // or load-more indicator, and any earlier error panel is hidden.
        if (!contactsListView.isLoadingMore() && !contactsListView.isPullRefreshing()) {
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }

        HTTPManager.getInstance().GET("members", params, new APICallback() {
            @Override
            public void onSuccess(int code, String message, Object json) {

                JSONObject response = (JSONObject) json;

                // The current user's ID is read only while the fragment is attached, and is used
                // to drop that user from the results.
                String thisId = "";
                if (getActivity() != null) {
                    thisId = LoginManager.currentID();
                }

                // Grab the users
                usersJSONArray = APITools.getChildArray(response, "objects");

                // Add member objects to our list, skipping the current user
                for (int i = 0; i < usersJSONArray.length(); i++) {

                    JSONObject userObject = usersJSONArray.optJSONObject(i);

                    // Members whose ID matches the current user are skipped, so pageMembers can
                    // hold fewer members than the server sent.
                    if (!userObject.opt("ID").equals(thisId)) {
                        KEAMember member = KEAMember.fromJSON(userObject, true);

                        pageMembers.add(member);
                    }
                }

                if (!contactsListView.isLoadingMore()) {
                    contactsList = new ArrayList<KEAMember>();
                }
                if (getActivity() != null) {
                    // A load-more response is appended to the existing adapter. Any other success
                    // makes a shallow copy of this page the new list with a fresh adapter,
                    // discarding earlier pages.
                    if (contactsListView.isLoadingMore()) {
                        addNewData(pageMembers);
                    } else {
                        contactsList = (ArrayList<KEAMember>) pageMembers.clone();

                        // The adapter is built with the application context and holds
                        // contactsList, which the item click listener below also reads.
                        contactsAdapter = new ContactMembersListAdapter(getActivity().getApplicationContext(), contactsList);

                        contactsListView.setAdapter(contactsAdapter);


                        String keywordInput = contactKeywordInput.getText().toString();
                        lastSearchWasFiltered = StringHelper.notNull(keywordInput);

                        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // REMOVE HEADER OFFSET TO GET THE TRUE VALUE
                                KEAMember m = contactsList.get(position - 1);

                                // View the messaging conversation
                                mCallback.viewMessagingConversationFragment(m.memberId);

                            }
                        });
                    }

                    // Set the pulltorefresh listener
                    contactsListView.setPullToRefreshListener(new EndlessRefreshListView.PullToRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // A pull reloads from page 1 with the current keyword, replacing the
                            // list.
                            pageCount = 1;
                            sendContactRequest();
                        }
                    });

                    // Set the endless scroll listener
                    contactsListView.setEndlessLoadListener(new EndlessRefreshListView.EndlessLoadListener() {
                        @Override
                        public void onLoadMore() {
                            // The page number is raised first, and a request is sent only if the
                            // previous response held members. For example, when page 3 came back
                            // empty, scrolling stops the footer and removes this listener instead
                            // of asking for page 4.
                            pageCount++;
                            if (pageMembers.size() != 0) {
                                sendContactRequest();
                            } else {
                                if (contactsListView.isLoadingMore()) {
                                    contactsListView.stopLoadMore();
                                }
                                // Endless loading stays off until the next successful response
                                // while attached registers both listeners again.
                                contactsListView.setEndlessLoadListener(null);
                                contactsListView.setFocusable(true);
                                contactsListView.setFocusableInTouchMode(true);
                            }
                        }
                    });

                    // Any running pull-refresh or load-more indicator is stopped once the new rows
                    // are in place.
                    if (contactsListView.isPullRefreshing()) {
                        contactsListView.stopRefresh();
                    }

                    if (contactsListView.isLoadingMore()) {
                        contactsListView.stopLoadMore();
                    }
                }

                // The loading panel is hidden on every success, whether or not the fragment is
                // still attached.
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int code, String message, Object json) {

                // A failure stops whichever list indicator is running, then swaps the loading
                // panel for the error panel, which shows the status code and message. The panel's
                // retry button reloads through onClick.
                if (contactsListView.isPullRefreshing()) {
                    contactsListView.stopRefresh();
                }

                if (contactsListView.isLoadingMore()) {
                    contactsListView.stopLoadMore();
                }

                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                ((TextView) errorView.findViewById(R.id.errorHeader)).setText(code + "");
                ((TextView) errorView.findViewById(R.id.errorText)).setText(message);
            }
        });
    }

}
