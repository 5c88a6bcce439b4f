package nz.co.prinotor.fragments.events;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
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
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.managed.EventType;
import nz.co.prinotor.managed.KEACountry;
import nz.co.prinotor.managers.HTTPManager;
import nz.co.prinotor.managers.UserPrefsManager;
import nz.co.prinotor.managers.login.LoginManager;
import nz.co.prinotor.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists events one page at a time, with pull-to-refresh, endless loading and a type and region
 * filter. The hosting activity must implement FragmentsInterface.
 */
public class FragmentEvents extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		EndlessRefreshListView.PullToRefreshListener, EndlessRefreshListView.EndlessLoadListener {
	private View rootView;
	private EndlessRefreshListView eventsListView;
	private LinearLayout loadingView, errorView;
	private RelativeLayout addEventView;
	private EventAdapter eventAdapter;
	private TextView filterEventsViewText;
	private ImageView filterEventsIcon;
	private Spinner eventTypeSpinner, eventRegionSpinner;
	private LinearLayout searchButton;
	private RelativeLayout filterSelectionContainer;
	private View dimmer;
	private TextView emptyListViewText;
	private List<EventType> eventTypes;
	private ArrayList<String> countries;
	private ArrayList<Event> eventList, latestPage;
	private Http2 currentEventRequest;
	private FragmentsInterface mCallback;

	/**
	 * Position 0 of the type spinner is the unfiltered entry.
	 */
	private int lastParentFilterSetting = 0;
	private int lastRegionFilterSetting = 0;

	private int pageCount = 1;
	private boolean filterReady = false;
	/**
	 * whether the add event button may be shown, which requires the user to be
	 * logged in.
	 */
	private boolean canShow;
	private boolean taskLock = false;
	private boolean filterOverride;

	/**
	 * true until the first successful request; used to find the user's region
	 * in the country list while the filter and region spinners are set up
	 */
	private boolean firstLoad = true;
	/**
	 * Stays -1 until the first successful response finds the requested country in the country
	 * list.
	 */
	private int savedServerRegionPos = -1;

	// saves the state of the last attempt at a filtered search
	protected boolean lastSearchWasFiltered;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates with the AppCompat light theme whatever theme the activity uses.
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(),
				R.style.Theme_AppCompat_Light_DarkActionBar);
		rootView = inflater.cloneInContext(contextThemeWrapper).inflate(
				R.layout.fragment_events, container, false);

		super.setGoogleAnalyticsScreenName("event_list");

		// initialize ListView
		eventsListView = (EndlessRefreshListView) rootView.findViewById(R.id.eventsListView);
		eventsListView.setLoadMoreLoadingView(R.layout.endless_scrollview_footer);
		eventsListView.setOnItemClickListener(this);
		eventsListView.setPullToRefreshListener(this);
		eventsListView.setEndlessLoadListener(this);

		eventAdapter = new EventAdapter(getActivity());
		eventsListView.setAdapter(eventAdapter);

		emptyListViewText = (TextView) rootView.findViewById(R.id.empty_event_list_label);
		eventsListView.setEmptyView(emptyListViewText);

		// loading views
		loadingView = (LinearLayout) rootView.findViewById(R.id.loadingListLayout);
		errorView = (LinearLayout) rootView.findViewById(R.id.requestErrorView);

		// add event view
		addEventView = (RelativeLayout) rootView.findViewById(R.id.addEventFooter);
		checkAddEventViewVisibility();

		// filter list related
		rootView.findViewById(R.id.filterTextContainer).setOnClickListener(this);
		filterEventsViewText = (TextView) rootView.findViewById(R.id.filterText);
		filterEventsIcon = (ImageView) rootView.findViewById(R.id.filterIcon);

		eventTypeSpinner = (Spinner) rootView.findViewById(R.id.eventTypeSpinner);
		eventRegionSpinner = (Spinner) rootView.findViewById(R.id.eventRegionSpinner);
		searchButton = (LinearLayout) rootView.findViewById(R.id.searchButtonContainer);
		searchButton.setOnClickListener(this);
		filterSelectionContainer = (RelativeLayout) rootView
				.findViewById(R.id.filterSelectionContainer);

		dimmer = rootView.findViewById(R.id.dimmer);

		return rootView;
	}

	/**
	 * loads the first page of events
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Every start reloads from the first page.
		pageCount = 1;
		sendEventsRequest();
	}

	/**
	 * make sure we can show the add event button correctly.
	 */
	@Override
	public void onResume() {
		super.onResume();
		checkAddEventViewVisibility();
	}

	/**
	 * if user leaves fragment early, cancel all running tasks
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelCurrentTasks();
	}

	/**
	 * refreshes list
	 */
	@Override
	public void onRefresh() {
		if (!taskLock) {
			pageCount = 1;
			sendEventsRequest();
		}
	}

	/**
	 * a click on a list item opens the matching event.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions are one higher than indexes in eventList, so position 1 opens
		// eventList.get(0).
		Event e = eventList.get(position - 1);
		mCallback.viewSingleEvent(e.getEventId());
	}

	/**
	 * load more list data
	 */
	@Override
	public void onLoadMore() {
		pageCount++;
		// latestPage holds the previous response; an empty one means the last page had no events.
		// Endless loading is then switched off until the next successful request registers the
		// listener again.
		if (latestPage.size() != 0) {
			sendEventsRequest();
		} else {
			if (eventsListView.isLoadingMore()) {
				eventsListView.stopLoadMore();
			}
			eventsListView.setEndlessLoadListener(null);
		}
	}

	/**
	 * Shows the add event option if the user is logged in, hides it otherwise.
	 */
	private void checkAddEventViewVisibility() {
		// Read again on each resume so logging in or out changes the footer.
		UserPrefsManager userPrefs = new UserPrefsManager(getActivity().getApplicationContext());
		if (userPrefs.getLoginStatus()) {
			addEventView.setVisibility(View.VISIBLE);
			addEventView.setOnClickListener(this);
			canShow = true;
		} else {
			canShow = false;
			addEventView.setVisibility(View.GONE);
		}

	}

	/**
	 * After adding a new event, the list will refresh
	 */
	public void refreshAfterACreation() {
		pageCount = 1;
		sendEventsRequest();
	}

	/**
	 * resets the filter and fetches the events again
	 */
	public void refreshBackFromNoFilterResults() {
		filterOverride = true;
		pageCount = 1;
		sendEventsRequest();
	}

	/**
	 * shows the loading view and requests the events manually
	 */
	public void manuallyStartEventsFragmentBecauseOfLoginIssue() {
		showLoadingView();
		sendEventsRequest();
	}

	/**
	 * Handles sending events requests to the server. Once they are returned this method uses the
	 * information given to populate the listviews, spinners etc.
	 * 
	 * If the user chose a filter option, it will be grabbed and used.
	 */
	public void sendEventsRequest() {
		// Cleared only when the response arrives. onRefresh and the add event footer do nothing
		// while it is set.
		taskLock = true;

		// An empty type id means no type filter; spinner position 0 also leaves it empty.
		String selectedEventTypeId = "";

		// default to location
		String selectedRegionName = "all";
		String userLocation = getUsersLocation();
		if (userLocation != null) {
			selectedRegionName = userLocation;
		}

		// the filter was recently reset due to some external event
		if (filterOverride) {
			lastParentFilterSetting = 0;
			lastRegionFilterSetting = savedServerRegionPos;
			eventTypeSpinner.setSelection(0);
			eventRegionSpinner.setSelection(savedServerRegionPos);
			filterOverride = false;
		}

		// the spinners have been set up and the UI is ready to query
		// the selections
		if (filterReady) {
			int parentPos = eventTypeSpinner.getSelectedItemPosition();
			if (parentPos != -1) {
				lastParentFilterSetting = parentPos;
				if (parentPos != 0) {
					selectedEventTypeId = eventTypes.get(parentPos).typeId;
				}
			}

			int regionPos = eventRegionSpinner.getSelectedItemPosition();
			if (regionPos != -1) {
				lastRegionFilterSetting = regionPos;
				selectedRegionName = countries.get(regionPos);
				// The "All Countries" entry is sent as "all", the same value used when no country
				// is known.
				if (selectedRegionName.equalsIgnoreCase("All Countries")) {
					selectedRegionName = "all";
				}
			} else {
				userLocation = getUsersLocation();
				if (userLocation != null) {
					selectedRegionName = userLocation;
				} else {
					selectedRegionName = "all";
				}
			}
		}

		// A new list for each request, filled by this request's callback alone, so an earlier
		// request's answer adds nothing to it; latestPage holds the latest request's page.
		latestPage = new ArrayList<Event>();
		final ArrayList<Event> page = latestPage;

		KEACountry country = DatabaseManager.getInstance().getFirstMatching("name", selectedRegionName, KEACountry.class);

		APIParams params = new APIParams().withOpt("eventType", selectedEventTypeId)
				.withOpt("country", country == null ? null : country.countryId).with("page", pageCount);

		// Both lists are loaded once and reused for the spinner adapters on every response.
		if (eventTypes == null) {
			eventTypes = EventType.getEventTypeList();
		}
		if (countries == null) {
			countries = KEACountry.getCountryList();
		}

		// Captured for the callback so the first load can find the country that was actually
		// requested.
		final String serverSentCountry = selectedRegionName;

		HTTPManager.getInstance().GET("events", params, new APICallback() {
			@Override
			public void onResult(boolean success, int code, String message, Object json) {
				if (success) {
					JSONArray eventsJSONArray = APITools.getChildArray((JSONObject) json, "objects");
					for (int i = 0; i < eventsJSONArray.length(); i++) {
						page.add(Event.parseJson(eventsJSONArray.optJSONObject(i)));
					}

					// Loading more appends the page; any other request replaces the whole list.
					if (!eventsListView.isLoadingMore()) {
						eventList = new ArrayList<Event>();
					}

					// The response may arrive after the fragment has left its activity, so views
					// are only touched while it is attached.
					if (getActivity() != null) {
						if (eventsListView.isLoadingMore()) {
							eventAdapter.addData(page, "black");
						} else {
							eventList = (ArrayList<Event>) page.clone();
							eventAdapter.updateData(eventList, "black");
						}

						EventTypeSpinnerAdapter eventTypeAdapter = new EventTypeSpinnerAdapter(
								getActivity(), R.layout.support_simple_spinner_dropdown_item,
								eventTypes, "Fragment_Events");
						eventTypeSpinner.setAdapter(eventTypeAdapter);

						// Only on the first load is the position of the requested country
						// recorded. If the country list is empty, that one name is added so the
						// region spinner has an entry.
						if (firstLoad) {
							if (!countries.isEmpty()) {
								for (int i = 0; i < countries.size(); i++) {
									if (countries.get(i).equals(serverSentCountry)) {
										savedServerRegionPos = i;
										break;
									}
								}
							} else {
								// send this single one to the spinner and its
								// adapter
								countries.add(serverSentCountry);
							}
						}

						EventRegionSpinnerAdapter eventRegionAdapter = new EventRegionSpinnerAdapter(
								getActivity(), R.layout.support_simple_spinner_dropdown_item,
								countries, "Fragment_Events");
						eventRegionSpinner.setAdapter(eventRegionAdapter);
						eventRegionSpinner.setGravity(Gravity.LEFT);

						// restore last settings in spinner
						if (lastParentFilterSetting >= 0 && lastParentFilterSetting < eventTypes.size()) {
							eventTypeSpinner.setSelection(lastParentFilterSetting);

						}
						if (firstLoad) {
							eventRegionSpinner.setSelection(savedServerRegionPos);
						} else {
							if (lastRegionFilterSetting >= 0 && lastRegionFilterSetting < countries.size()) {
								eventRegionSpinner.setSelection(lastRegionFilterSetting);

							}
						}

						// the spinners have been setup for the user and we are
						// ready to query their selections.
						filterReady = true;

						// If the filter was set back to its initial setup,
						// treat it as an unfiltered search
						// else if it is different, it is filtered
						if ((lastRegionFilterSetting == savedServerRegionPos && lastParentFilterSetting == 0)
								|| firstLoad) {
							lastSearchWasFiltered = false;
							emptyListViewText.setText("There are currently no events to display.");
						} else {
							lastSearchWasFiltered = true;
							emptyListViewText
									.setText("Sorry, there were no events matching that search criteria, please try something different.");
						}

						// Registered again because onLoadMore removes the listener once a page
						// comes back empty.
						eventsListView.setEndlessLoadListener(FragmentEvents.this);

						if (eventsListView.isPullRefreshing()) {
							eventsListView.stopRefresh();
						}
						if (eventsListView.isLoadingMore()) {
							eventsListView.stopLoadMore();
						}
					}

					// Cleared only on success, so a failed first request repeats the region
					// lookup.
					firstLoad = false;
				} else if (getActivity() != null) {
					// A failed request stops the list's own indicators and shows the error view,
					// whose try again button loads the first page again.
					if (eventsListView.isPullRefreshing()) {
						eventsListView.stopRefresh();
					}
					if (eventsListView.isLoadingMore()) {
						eventsListView.stopLoadMore();
					}
					showErrorView("Could not load events", message);
				}

				// Runs on success and failure alike, so a failed request still releases taskLock.
				loadingView.setVisibility(View.GONE);
				taskLock = false;
			}
		});
	}

	/**
	 * reads the country of the current member. if not logged in, NULL
	 * will be returned.
	 * 
	 * @return the country or null if not logged in.
	 */
	private String getUsersLocation() {
		return LoginManager.currentMember == null ? null : LoginManager.currentMember.country;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time, not at the first click, when the activity does not implement
		// FragmentsInterface.
		try {
			mCallback = (FragmentsInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentsInterface");
		}
	}

	/**
	 * Handles clicks on the filter toggle, the search button, the add event footer and the
	 * try again button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// handle expand/retract of the filter container
		case R.id.filterTextContainer:
			toggleSelectionViewVisibilityAndText();
			break;

		// query the system for selections in the filters
		case R.id.searchButtonContainer:
			pageCount = 1;
			Utils.hideKeypad(getActivity());
			toggleSelectionViewVisibilityAndText();
			sendEventsRequest();
			break;

		// show add event fragment
		case R.id.addEventFooter:
			if (!taskLock) {
				mCallback.showAddEventFragment();
			}
			break;

		// The current request is cancelled before retrying so two responses do not fill the list.
		// The retry loads the first page again behind the loading view.
		case R.id.errorRequestionTryAgainButton:
			pageCount = 1;
			showLoadingView();
			cancelCurrentTasks();
			sendEventsRequest();
			break;
		}
	}

	/**
	 * changes the visibility of various components in the filter section of the list.
	 */
	public void toggleSelectionViewVisibilityAndText() {
		// The open or closed state is saved to user prefs. The add event footer is hidden while
		// the filter is open and shown again only if the user is logged in.
		if (filterSelectionContainer.getVisibility() == View.GONE) {

			UserPrefsManager userPrefs = new UserPrefsManager(getActivity());
			userPrefs.setFilterOpenEvents(true);
			userPrefs.commit();

			filterSelectionContainer.setVisibility(View.VISIBLE);
			filterEventsViewText.setText("Close filter");
			filterEventsIcon.setImageDrawable(getActivity().getResources().getDrawable(
					R.drawable.filter_close));
			dimmer.setVisibility(View.VISIBLE);
			addEventView.setVisibility(View.GONE);
		} else {

			UserPrefsManager userPrefs = new UserPrefsManager(getActivity());
			userPrefs.setFilterOpenEvents(false);
			userPrefs.commit();

			filterEventsViewText.setText("Filter events");
			filterSelectionContainer.setVisibility(View.GONE);
			filterEventsIcon.setImageDrawable(getActivity().getResources().getDrawable(
					R.drawable.filter_open));
			dimmer.setVisibility(View.GONE);

			if (canShow) {
				addEventView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * cancel the event request
	 */
	private void cancelCurrentTasks() {
		if (currentEventRequest != null) {
			currentEventRequest.cancelTask();
		}
	}

	/**
	 * shows the loading view and hides the error and empty views.
	 */
	private void showLoadingView() {
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}

		if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}

		if (emptyListViewText != null) {
			emptyListViewText.setVisibility(View.GONE);
		}
	}

	/**
	 * If the request fails for some reason, warn the user that the service failed
	 */
	private void showErrorView(String header, String message) {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}

		if (emptyListViewText != null) {
			emptyListViewText.setVisibility(View.GONE);
		}

		if (errorView != null) {
			errorView.setVisibility(View.VISIBLE);

			Button tryAgainButton = (Button) errorView
					.findViewById(R.id.errorRequestionTryAgainButton);
			tryAgainButton.setOnClickListener(this);

			((TextView) errorView.findViewById(R.id.errorHeader)).setText(header);
			((TextView) errorView.findViewById(R.id.errorText)).setText(message);
		}
	}

	/**
	 * @return whether the last search used a filter other than the initial one
	 */
	public boolean wasLastFilterSearchEmpty() {
		return lastSearchWasFiltered;
	}

	/**
	 * Slides v open from zero height to its natural height, then leaves it at WRAP_CONTENT so
	 * later content changes still resize it.
	 */
	public static void expand(final View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();

		// Height is zeroed before the view becomes visible so it never appears at full size before
		// the animation starts.
		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Expansion speed of 1dp/ms
		animation.setDuration((int) (targetHeight / v.getContext().getResources()
				.getDisplayMetrics().density));
		v.startAnimation(animation);
	}

	/**
	 * Shrinks v from its last measured height to zero, then sets it GONE on the final frame
	 * instead of leaving a zero-height view.
	 */
	public static void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight
							- (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Collapse speed of 1dp/ms
		animation.setDuration((int) (initialHeight / v.getContext().getResources()
				.getDisplayMetrics().density));
		v.startAnimation(animation);
	}
}
