/*
 * Loads one event from the server by the id passed in the fragment arguments and fills a detail
 * screen with its image, title, date and time, location, price, description and type. Each onStart
 * sends the request and shows a loading view. A result fills the layout through setupLayout, while
 * a failure shows a retry panel or asks the host activity for a forced re-login. Once details have
 * loaded, the buy row opens a ticket link, starts an RSVP email or hides itself. onStop cancels
 * any request held in currentEventRequest, and onAttach requires the host activity to implement
 * FragmentsInterface.
 */
package nz.co.prinotor.fragments.events;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdelix.apimanager.APICallback;
import com.evdelix.apimanager.APITools;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nz.co.prinotor.R;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.customViews.AutoResizeTextView2;
import nz.co.prinotor.customViews.UniversalImageLoadingListener;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.managers.HTTPManager;
import nz.co.prinotor.managers.ImageManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentViewEvent extends BaseFragment implements View.OnClickListener
{

	private final String TAG = "Fragment_Events_View_Single";

	/**
	 * Host activity, set in onAttach; used to show the re-login screen when the server forces one.
	 */
	private FragmentsInterface mCallback;
	private RelativeLayout rootView;
	/**
	 * Argument key whose string value is appended to "events/" to form the request path.
	 */
	public static final String EVENTID = "eventId";
	
	/**
	 * Parsed event, null until a request succeeds with at least one object; setupLayout and the
	 * click handlers read it.
	 */
	private Event eventDetails;
	/**
	 * Request that cancelCurrentTasks stops and whose error code picks between the retry panel and
	 * re-login.
	 */
	private Http2 currentEventRequest;
	private RelativeLayout buyRow;
	
	//Custom Views
	private LinearLayout loadingView;
	private LinearLayout errorView;
	
	
	/**
	 * Only looks up and wires views; loading starts in onStart because the view must exist before
	 * the callback touches it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_events_viewsingle, container, false);

		super.setGoogleAnalyticsScreenName("event_single");

		//Init Views
		loadingView = (LinearLayout) rootView.findViewById(R.id.loadingListLayout);
		errorView = (LinearLayout) rootView.findViewById(R.id.requestErrorView);
		buyRow = (RelativeLayout) rootView.findViewById(R.id.buyRow);
		buyRow.setOnClickListener(this);
		
		return rootView;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, so returning to the fragment reloads the event.
		sendViewEventRequest();
	}
	
	private void sendViewEventRequest()
	{
		// The fragment must be created with arguments holding EVENTID, or getArguments() returns
		// null here.
		final String eventId = getArguments().getString(EVENTID);

		// Loading View
		loadingView.setVisibility(View.VISIBLE);

		// Setup Error View
		errorView.setVisibility(View.GONE);
		
		HTTPManager.getInstance().GET("events/" + eventId, null, new APICallback()
		{
			@Override
			public void onResult(boolean success, int responseCode, String message, Object jsonObject)
			{
				// On success with an empty "objects" array, only the loading view is hidden and
				// the screen stays unfilled.
				if(success)
				{
					JSONArray objects = APITools.getChildArray((JSONObject) jsonObject, "objects");
					if (objects.length() > 0)
					{
						// Event has results (should only ever be one)
						JSONObject event = objects.optJSONObject(0);

						// Create new event object with details
						eventDetails = Event.parseJson(event);

						// Setup fragment with details
						setupLayout();
					}
					// Hide Loading View
					loadingView.setVisibility(View.GONE);
				}
				else
				{
					// Hide Loading View
					loadingView.setVisibility(View.GONE);
					// SetupErrorView
					if(currentEventRequest == null || currentEventRequest.getErrorCode() != AppConstants.NOT_LOGGEDIN_REDIRECT)
					{
						// The try-again button is wired to this fragment, so onClick resends the
						// request.
						errorView.setVisibility(View.VISIBLE);
						errorView.findViewById(R.id.errorRequestionTryAgainButton).setOnClickListener(FragmentViewEvent.this);
						((TextView)errorView.findViewById(R.id.errorHeader)).setText("Could not load event");
						((TextView)errorView.findViewById(R.id.errorText)).setText(message);
					}
					else
					{
						// Taken only when the held request reports
						// AppConstants.NOT_LOGGEDIN_REDIRECT.
						mCallback.showServerForcedReloginFragment();
					}
				}
			}
		});
	}

	/**
	 * Sets up the layout with event details
	 */
	private void setupLayout()
	{
		// A lot of views to set up
		final ImageView watermarkImage = (ImageView) rootView.findViewById(R.id.watermarkImage);
		final ProgressBar eventImageSpinner = (ProgressBar) rootView.findViewById(R.id.loading);
		// Get the event image from the server and display in the watermark view
		ImageManager.getInstance().displayImage("https://www.events-host.example/images/event/" + eventDetails.getImage(), watermarkImage, new UniversalImageLoadingListener(eventImageSpinner));

		AutoResizeTextView2 eventTitle = (AutoResizeTextView2) rootView.findViewById(R.id.eventTitle);
	    eventTitle.setMinTextSize(14);
	    eventTitle.setText(eventDetails.getTitle());
		/*** Setup time and date neatly ***/
		DateFormatSymbols symbols = new DateFormatSymbols();
		String[] dayNames = symbols.getWeekdays();
		String[] monthNames = symbols.getMonths();
		String[] ampmNames = symbols.getAmPmStrings();
		Calendar cal = Calendar.getInstance();
		// A start that can't be read shows the epoch date, as the list's cells do; an end that
		// can't be read (or is missing) shows the start time.
		Date givenDateDetails = new Date(0);
        // Stays null only until one of the assignments below runs, so cal.setTime always gets a
        // date.
        Date givenDateDetailsEnd = null;

		try 
		{
		   // The server sends 24 hour times (HH); parsed in the default time zone.
		   givenDateDetails = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(eventDetails.getDateStart() + " " + eventDetails.getTimeStart());
           // The end time is read on the start date, so the end is assumed to fall on the same
           // day.
           givenDateDetailsEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(eventDetails.getDateStart() + " " + eventDetails.getTimeEnd());
		     
		} catch (ParseException e) 
		{
		   e.printStackTrace();
		   // This also runs when the start fails, leaving both start and end at the epoch.
		   givenDateDetailsEnd = givenDateDetails;
		}

		cal.setTime(givenDateDetails);
		int eventDay = cal.get(Calendar.DAY_OF_WEEK);
		int eventDate = cal.get(Calendar.DAY_OF_MONTH);
		int eventMonth = cal.get(Calendar.MONTH); 
		int eventYear = cal.get(Calendar.YEAR);
		// HOUR is the 12-hour field, 0 to 11, and AM_PM is 0 or 1, which indexes ampmNames.
		int eventStartHour = cal.get(Calendar.HOUR);
		int eventStartMinute = cal.get(Calendar.MINUTE);
		int eventStartAMPM = cal.get(Calendar.AM_PM);
			
        // The same Calendar is reused, so every start field has to be read before this call.
        cal.setTime(givenDateDetailsEnd);
        int eventEndHour = cal.get(Calendar.HOUR);
        int eventEndMinute = cal.get(Calendar.MINUTE);
        int eventEndAMPM = cal.get(Calendar.AM_PM);

		//Pad Time
		String eventMinuteStartString = String.valueOf(eventStartMinute);
		// One-digit minutes get a leading zero: 5 becomes "05".
		if(eventMinuteStartString.length() == 1)
			eventMinuteStartString = "0" + eventMinuteStartString;
        
        String eventMinuteEndString = String.valueOf(eventEndMinute);
        if(eventMinuteEndString.length() == 1)
            eventMinuteEndString = "0" + eventMinuteEndString;

        String eventStartHourString = String.valueOf(eventStartHour);
		// HOUR reports noon and midnight as 0, shown as "12"; 13:05 gives hour 1, minute "05" and
		// AM_PM 1.
		if(eventStartHourString.equals("0"))
			eventStartHourString = "12";
        
        String eventEndHourString = String.valueOf(eventEndHour);
        if(eventEndHourString.equals("0"))
            eventEndHourString = "12";
		
		// getWeekdays is indexed by DAY_OF_WEEK (1 to 7) and getMonths by MONTH (0 to 11), so the
		// fields index the arrays directly; the AM/PM text follows the default locale.
		String eventString =  dayNames[eventDay] + ", " + eventDate + " " + monthNames[eventMonth] + " " + eventYear + "\n" + eventStartHourString + ":" + eventMinuteStartString + ampmNames[eventStartAMPM].toLowerCase() + " - " + eventEndHourString + ":" + eventMinuteEndString + ampmNames[eventEndAMPM].toLowerCase();
		TextView eventDateText = (TextView) rootView.findViewById(R.id.eventDateAndTimeText);
		eventDateText.setText(eventString);
		
		/*** Neatly Setup Address Information ***/
		AutoResizeTextView2 eventAddress = (AutoResizeTextView2) rootView.findViewById(R.id.eventAddressText);
		String locName = eventDetails.getLocationName();
		// Multi-line names and addresses become one line: "1 Main St\nTown" becomes "1 Main St,
		// Town".
		locName = locName.replaceAll("\n", ", ");
		String locAddress = eventDetails.getLocationAddress();
		locAddress = locAddress.replaceAll("\n", ", ");
		String locationText = "";
			
		// Name and address are joined by ", " when both are present, and otherwise whichever is
		// present is used.
		if(!TextUtils.isEmpty(locName))		
			locationText = locName;
			
		if(!TextUtils.isEmpty(locAddress) && !TextUtils.isEmpty(locationText))			
			locationText += ", " + locAddress;
		else if(!TextUtils.isEmpty(locAddress))
			locationText = locAddress;
			
		// Set google maps on click
		ClickableSpan clickableSpan = new ClickableSpan() 
			{
	        	@Override
	        	public void onClick(View textView) 
	        	{
	        		//Create an intent to open up maps with a google query for the address.
	                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + Uri.encode(eventDetails.getLocationAddress())));
	                // Only the raw location address is sent as the map query, even though the span
	                // covers the name too.
	                getActivity().startActivity(intent);
	        	}
			};
		
		Spannable locationSpannable = new SpannableStringBuilder(locationText);
		// The span covers the whole location text, so a tap anywhere on it opens the map.
		locationSpannable.setSpan(clickableSpan, 0, locationSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		//Prep the View
		eventAddress.setText(locationSpannable);
		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
		eventAddress.setMovementMethod(LinkMovementMethod.getInstance());

		// A price of "0" or an empty price hides both the price block and its divider.
		if(eventDetails.getPrice().equals("0") || TextUtils.isEmpty(eventDetails.getPrice()))
		{
			// Hide Price and Divider
			rootView.findViewById(R.id.eventPriceContainer).setVisibility(View.GONE);
			rootView.findViewById(R.id.divider2).setVisibility(View.GONE);
		}
		else
		{
			TextView eventPrice = (TextView) rootView.findViewById(R.id.eventPriceText);
			eventPrice.setText(eventDetails.getPrice());
		}

		/*** EVENT DESC ***/
		TextView eventDescription = (TextView) rootView.findViewById(R.id.eventDescriptionText);
		eventDescription.setText(eventDetails.getDescription());
		
		/*** EVENT TYPE ***/
		TextView eventType = (TextView) rootView.findViewById(R.id.eventTypeText);	
		eventType.setText(eventDetails.getType());

	}

	@Override
	public void onClick(View v) 
	{
		// Handles the buy row and the retry button from the error panel.
		switch(v.getId())
		{
			case R.id.buyRow:
				handleBuyRowClick();
				break;
			case R.id.errorRequestionTryAgainButton:
				sendViewEventRequest();
				break;
			default:
				break;
		}
	}

	private void handleBuyRowClick()
	{
		// A ticket link takes priority over the contact email.
		if(!TextUtils.isEmpty(eventDetails.getTicketURL())) 
		{
			String url = eventDetails.getTicketURL();
			
			// Any value containing "@" is treated as an email address and not as a web link.
			if(url.contains("@")) // Assumption it is an email so start email intent
				sendEmail(url);
			else
			{
				if (!url.startsWith("https://") && !url.startsWith("http://"))
					url = "http://" + url;
				
				//Try open intent with website
				try 
				{
					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(openUrlIntent);
				}
				catch(ActivityNotFoundException anfe)
				{
					// With no app that can open the link, the failure is only logged and the user
					// sees nothing.
					Log.e("WebsiteEvent", "Failed to open Website", anfe);
				}
			}
		}
		// Check if there is an email to contact for RSVP
		else if(!TextUtils.isEmpty(eventDetails.getEmail()))
		{
			String emailAddress = eventDetails.getEmail();
			sendEmail(emailAddress);
		} 
		else
		{
			// Hide the empty buy row and display the divider
			rootView.findViewById(R.id.divider4).setVisibility(View.VISIBLE);
			// With neither a ticket link nor an email, the first tap removes the buy row for good.
			buyRow.setVisibility(View.GONE);
		}
	}

	private void cancelCurrentTasks()
	{
		if(currentEventRequest != null)
			currentEventRequest.cancelTask();
	}
	
	private void sendEmail(String email) 
	{
		String subject = "RSVP: " + eventDetails.getTitle();
		
		try
		{
		    // ACTION_SENDTO with a mailto URI limits the chooser to email apps, and the subject is
		    // prefilled as "RSVP: " plus the event title.
		    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
		    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		    startActivity(Intent.createChooser(emailIntent, "Contact event co-ordinators.."));
		}
		catch(ActivityNotFoundException e) 
		{
		   Log.e("WebsiteLinkAddBiz", "Failed to open Email", e);
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Cancels the request held in currentEventRequest, if there is one.
		cancelCurrentTasks();
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		try 
		{
			mCallback = (FragmentsInterface) activity;
		} catch (ClassCastException e) 
		{
			// Rethrown with a readable message so a host activity that does not implement
			// FragmentsInterface fails at attach time.
			throw new ClassCastException(activity.toString() + " must implement FragmentsInterface");
		}
	}

}
