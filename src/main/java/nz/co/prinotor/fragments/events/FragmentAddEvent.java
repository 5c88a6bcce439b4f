/*
 * Builds a form for creating an event, checks its required fields and posts them with a chosen
 * image to the events/create endpoint. Date and time pickers are opened through the host
 * activity's FragmentsInterface. onClick records which text view should receive the picked value
 * in currentDateSetting or currentTimeSetting, and updateDateSelection or updateTimeSelection read
 * that id to write it. The image path arrives through updateChosenImage. The list button runs
 * checkRequiredFields and then submitEvent, which reads the displayed date and time text and
 * reshapes it for the server. It then starts an Http2 upload whose callbacks lock the form, show
 * progress, and then either close the form or unlock it again.
 */
package nz.co.prinotor.fragments.events;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.valnetia.appdatabase.DatabaseManager;
import com.valnetia.appdatabase.fetch.Predicate;
import com.evdelix.toolkit.logging.RLog;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.prinotor.R;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.customViews.MyAlertDialogFragment;
import nz.co.prinotor.customViews.MyPromptDialogFragment;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.http.HttpCallback;
import nz.co.prinotor.managed.EventType;
import nz.co.prinotor.managers.ImageManager;
import nz.co.prinotor.managers.login.LoginManager;
import nz.co.prinotor.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so one onClick switch serves the image chooser, the cancel
 * and list buttons and the four date and time containers.
 */
public class FragmentAddEvent extends BaseFragment implements View.OnClickListener
{

	private RelativeLayout rootView;

	//spinners for event types
	Spinner eventTypeParentSpinner;	

	//Event details
	private EditText eventNameInput, eventDescriptionInput;
	private TextView eventStartDateText, eventStartTimeText, eventEndDateText, eventEndTimeText;
	private EditText eventTicketLinkInput, eventPriceInput, eventLocationAddressInput;
	private Spinner eventTypeChildSpinner;
	/**
	 * Event types from the database with a placeholder inserted at index 0; a spinner position
	 * indexes straight into this list in submitEvent.
	 */
	private List<EventType> eventTypes;

	//Button
	private Button cancelButton, listEventButton;
	/**
	 * Shown in place of the list button while a request runs.
	 */
	private ImageView listEventButtonBlank;
	private ImageView imageChosenView;
	private ProgressBar addEventProgressBar, listEventLoading;
	private RelativeLayout eventStartDateContainer, eventEndDateContainer, eventStartTimeContainer, eventEndTimeContainer;

	//Comm
	private FragmentsInterface mCallback;

	/**
	 * Hold the id of the text view that the next picked date or time is written to; they stay -1
	 * until a picker has been opened, and while -1 the update methods change no text.
	 */
	private int  currentDateSetting = -1, currentTimeSetting = -1;
	private Http2 currentEventRequest;

	private Event eventDetails;

	/**
	 * Start and end times are kept apart, but one day, month and year is shared by both date
	 * fields, so either date picker opens at whichever date was picked last. Month is zero-based,
	 * as Calendar uses, and -1 marks a value never picked.
	 */
	private int startMinute = -1, startHour = -1, endMinute = -1, endHour = -1, day = -1, month = -1, year = -1;

	/**
	 * Empty until updateChosenImage runs; checkRequiredFields treats empty as no image chosen.
	 */
	private String uploadedImagePath = "";
	private LinearLayout imageChooserButton;
	private TextView imageChooserText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_events_add, container, false);
		// Registers this screen's name with the base fragment for analytics.
		super.setGoogleAnalyticsScreenName("event_add");

		addEventProgressBar =(ProgressBar) rootView.findViewById(R.id.addEventProgressBar);

		eventNameInput = (EditText) rootView.findViewById(R.id.eventNameInput);
		// Hints and placeholder texts end with a colored asterisk to mark required fields.
		eventNameInput.setHint(Html.fromHtml("Event name<font color='#FF0000'>*</font>"));

		eventTypeParentSpinner = (Spinner) rootView.findViewById(R.id.eventTypeParentSpinner);
		eventTypeChildSpinner = (Spinner) rootView.findViewById(R.id.eventTypeChildSpinner);


		eventDescriptionInput = (EditText) rootView.findViewById(R.id.eventDescriptionInput);
		eventDescriptionInput.setHint(Html.fromHtml("Description<font color='#FF0000'>*</font>"));

		// The description field's hint colors are reused so the date and time placeholders look
		// like hints until a value is picked.
		ColorStateList greyColour = eventDescriptionInput.getHintTextColors();

		eventLocationAddressInput = (EditText) rootView.findViewById(R.id.eventLocationAddressInput); 
		eventLocationAddressInput.setHint(Html.fromHtml("Location address<font color='#FF0000'>*</font>"));
		eventTicketLinkInput = (EditText) rootView.findViewById(R.id.eventTicketLinkInput);
		eventPriceInput = (EditText) rootView.findViewById(R.id.eventPriceInput);

		eventStartDateContainer = (RelativeLayout) rootView.findViewById(R.id.eventStartDate);
		// findViewById on a view also matches the view itself, so the listener lands on the
		// container; disableAllFields and enableAllFields swap the listener on these same
		// container objects.
		eventStartDateContainer.findViewById(R.id.eventStartDate).setOnClickListener(this);
		eventStartDateText = (TextView) rootView.findViewById(R.id.eventStartDateText);
		// This placeholder text matters: checkRequiredFields treats the field as unset while its
		// text still contains "Start" or "End".
		eventStartDateText.setText(Html.fromHtml("Start date<font color='#FF0000'>*</font>"));
		eventStartDateText.setTextColor(greyColour);

		eventEndDateContainer = (RelativeLayout) rootView.findViewById(R.id.eventEndDate);
		eventEndDateContainer.findViewById(R.id.eventEndDate).setOnClickListener(this);
		eventEndDateText = (TextView) rootView.findViewById(R.id.eventEndDateText);
		eventEndDateText.setText(Html.fromHtml("End date<font color='#FF0000'>*</font>"));
		eventEndDateText.setTextColor(greyColour);

		eventStartTimeContainer = (RelativeLayout) rootView.findViewById(R.id.eventStartTime);
		eventStartTimeContainer.findViewById(R.id.eventStartTime).setOnClickListener(this);
		eventStartTimeText = (TextView) rootView.findViewById(R.id.eventStartTimeText);
		eventStartTimeText.setText(Html.fromHtml("Start time<font color='#FF0000'>*</font>"));
		eventStartTimeText.setTextColor(greyColour);

		eventEndTimeContainer = (RelativeLayout) rootView.findViewById(R.id.eventEndTime);
		eventEndTimeContainer.findViewById(R.id.eventEndTime).setOnClickListener(this);
		eventEndTimeText = (TextView) rootView.findViewById(R.id.eventEndTimeText);
		eventEndTimeText.setText(Html.fromHtml("End time<font color='#FF0000'>*</font>"));
		eventEndTimeText.setTextColor(greyColour);

		imageChosenView = (ImageView) rootView.findViewById(R.id.imageChosenView);

		imageChooserText = (TextView) rootView.findViewById(R.id.chooseImageText);
		imageChooserText.setText(Html.fromHtml("UPLOAD AN IMAGE<font color='#FF0000'>*</font>"));
		
		imageChooserButton = (LinearLayout) rootView.findViewById(R.id.chooseImageButton);
		imageChooserButton.setOnClickListener(this);

		listEventButton = (Button) rootView.findViewById(R.id.listEventButton);
		listEventButton.setOnClickListener(this);
		cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);

		listEventButtonBlank =(ImageView) rootView.findViewById(R.id.listEventButtonBlank);
		listEventLoading =(ProgressBar) rootView.findViewById(R.id.listEventLoading);

		//Load the event types, sorted by name, to populate the event type spinner
		eventTypes = DatabaseManager.getInstance().runQueryWithPredicate(EventType.class, new Predicate<EventType>() {
			@Override
			public void with(QueryBuilder<EventType, Integer> b) throws SQLException {
				b.orderBy("name", true);
			}
		});
		// A placeholder at index 0 makes the spinner start on a non-choice; checkRequiredFields
		// rejects position 0, so its typeId is not sent through the list button path.
		EventType empty = new EventType();
		empty.name = "Select type";
		empty.typeId = "-99";
		eventTypes.add(0,empty);

		// Logs the list size, which includes the placeholder, next to the count of all stored
		// event types.
		RLog.star("Event types",eventTypes.size(),DatabaseManager.getInstance().getAllOfClass(EventType.class).size());

		// The adapter needs a context; without an attached activity the spinner is left without an
		// adapter.
		if (getActivity() != null)
		{
			EventTypeSpinnerAdapter adapter = new EventTypeSpinnerAdapter(getActivity(), R.layout.support_simple_spinner_dropdown_item, eventTypes,"Fragment_Events_Add");       
			eventTypeParentSpinner.setAdapter(adapter);

			eventTypeParentSpinner.setSelection(0);
			eventTypeParentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) 
				{
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
		}

		return rootView;
	}

	/**
	 * Applies a picked date to whichever date field onClick chose. The month arrives zero-based,
	 * so it is shifted by one and padded to two digits while the day is not: day 5, month 2 and
	 * year Y show "5/03/Y". Day, month and year are stored before the check, so they change even
	 * when no date field was chosen.
	 */
	public void updateDateSelection(int pDay, int pMonth, int pYear)
	{
		day = pDay;
		month = pMonth;
		year =pYear;
		if (currentDateSetting == R.id.eventStartDateText)
		{
			eventStartDateText.setTextColor(getActivity().getResources().getColor(R.color.black));

			String pMonthString = String.valueOf(pMonth+1);
			if (pMonthString.length() == 1)
			{
				pMonthString = "0"+pMonthString;
			}
			eventStartDateText.setText(pDay+"/"+pMonthString+"/"+pYear);
		}
		else if (currentDateSetting == R.id.eventEndDateText)
		{
			eventEndDateText.setTextColor(getActivity().getResources().getColor(R.color.black));


			String pMonthString = String.valueOf(pMonth+1);
			if (pMonthString.length() == 1)
			{
				pMonthString = "0"+pMonthString;
			}
			eventEndDateText.setText(pDay+"/"+pMonthString+"/"+pYear);
		}
	}

	/**
	 * Applies a picked time to the field chosen by onClick, padding hour and minute to two digits:
	 * hour 9, minute 5 shows "09:05". The stored values change only inside the matched branch, so
	 * start and end keep separate initial values for their pickers.
	 */
	public void updateTimeSelection(int pMinute, int pHour)
	{
		if (currentTimeSetting == R.id.eventStartTimeText)
		{
			eventStartTimeText.setTextColor(getActivity().getResources().getColor(R.color.black));

			startMinute = pMinute;
			startHour = pHour;

			String hourString= String.valueOf(pHour);
			if (hourString.length() == 1)
			{
				hourString = "0"+hourString;
			}

			String minuteString = String.valueOf(pMinute);
			if (minuteString.length() == 1)
			{
				minuteString = "0"+minuteString;
			}

			eventStartTimeText.setText(hourString+":"+minuteString);
		}
		else if (currentTimeSetting == R.id.eventEndTimeText)
		{
			eventEndTimeText.setTextColor(getActivity().getResources().getColor(R.color.black));

			endMinute = pMinute;
			endHour = pHour;
			String hourString= String.valueOf(pHour);
			if (hourString.length() == 1)
			{
				hourString = "0"+hourString;
			}

			String minuteString = String.valueOf(pMinute);
			if (minuteString.length() == 1)
			{
				minuteString = "0"+minuteString;
			}

			eventEndTimeText.setText(hourString+":"+minuteString);
		}
	}

	/**
	 * Builds the request from the views' current text and posts it with the image file, so it
	 * relies on checkRequiredFields having passed. Dates are read back from the displayed
	 * d/MM/yyyy text through formatDate, and times from the displayed HH:mm text with seconds
	 * appended: "5/03/Y" and "09:05" become "Y-3-5 09:05:00".
	 */
	public void submitEvent()
	{
		String title = eventNameInput.getText().toString();
		String description = eventDescriptionInput.getText().toString();

		int parentPos = eventTypeParentSpinner.getSelectedItemPosition();

		// The spinner position indexes eventTypes directly because the adapter is built on this
		// same list, placeholder included.
		String typeId = eventTypes.get(parentPos).typeId;

		//Date and time
		String dateStart = eventStartDateText.getText().toString();
		dateStart = formatDate(dateStart);

		String dateEnd = eventEndDateText.getText().toString();
		dateEnd = formatDate(dateEnd);

		String timeStart = eventStartTimeText.getText().toString();
		timeStart = timeStart+":00";

		String timeEnd = eventEndTimeText.getText().toString();
		timeEnd = timeEnd+":00";

		String locationAddress = eventLocationAddressInput.getText().toString();
		String ticketURL = eventTicketLinkInput.getText().toString();
		String ticketPrice = eventPriceInput.getText().toString();

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Title", title));
		params.add(new BasicNameValuePair("Content", description));
		params.add(new BasicNameValuePair("EventTypeID", typeId));
		// Country id and location name come from the logged-in member, not from the form.
		params.add(new BasicNameValuePair("CountryID", LoginManager.currentMember.getCountryID()));
		params.add(new BasicNameValuePair("StartTime", dateStart+" "+timeStart));
		params.add(new BasicNameValuePair("EndTime", dateEnd+" "+timeEnd));
		params.add(new BasicNameValuePair("LocationName", LoginManager.currentMember.country));
		params.add(new BasicNameValuePair("LocationAddress", locationAddress));
		params.add(new BasicNameValuePair("TicketURL", ticketURL));
		params.add(new BasicNameValuePair("Price", ticketPrice));

		// checkRequiredFields required a path, so this points at the picked image.
		File imageFile = new File(uploadedImagePath);

		// The request is kept in a field so onFail can read its error code and cancelCurrentTasks
		// can stop it.
		currentEventRequest = new Http2(getActivity().getApplicationContext(),
				"events/create", params, imageFile, new HttpCallback()
		{
			@Override
			public void onStart() 
			{
				// Swaps the list button for a loader and locks the form so nothing can be edited
				// or resubmitted while uploading.
				listEventButton.setVisibility(View.GONE);
				listEventButtonBlank.setVisibility(View.VISIBLE);

				listEventLoading.setVisibility(View.VISIBLE);
				addEventProgressBar.setVisibility(View.VISIBLE);
				addEventProgressBar.setProgress(0);

				disableAllFields();

			}

			@Override
			public void onProgressUpdate(Integer... values) 
			{

				System.out.println( values[0]);
				// Progress becomes determinate on the first update, with each value read as a
				// percentage out of 100.
				addEventProgressBar.setIndeterminate (false);
				addEventProgressBar.setMax(100);
				addEventProgressBar.setProgress(values[0]);

			}

			@Override
			public void onSuccess(JSONObject result)
			{
				System.out.println(result.toString());

				// Only a Status of exactly "Success" counts; any other value, or a missing Status,
				// which optString returns as empty, restores the form and shows ErrorMessage in a
				// dialog.
				if (result.optString("Status").equals("Success"))
				{
					if (getActivity() != null)
					{
						Toast.makeText(getActivity(), "Event successfully created", Toast.LENGTH_LONG).show();
					}

					// Dismisses this form before asking the activity to show the success screen
					// for an event.
					mCallback.dismissAddEventFragment();
					mCallback.showAddEventOrBusinessSuccessFragment("event");

				}
				else
				{
					listEventButton.setVisibility(View.VISIBLE);
					listEventButtonBlank.setVisibility(View.GONE);
					listEventLoading.setVisibility(View.GONE);
					addEventProgressBar.setVisibility(View.GONE);
					addEventProgressBar.setProgress(0);

					enableAllFields();

					DialogFragment errorMessagesFragment = MyAlertDialogFragment.newInstance("Error creating event",result.optString("ErrorMessage"));
					errorMessagesFragment.show(getActivity().getSupportFragmentManager(), "dialog");
				}

			}

			@Override
			public void onFail(String errorHeader, String errorText) 
			{
				// A not-logged-in error hands control to the activity's relogin screen and leaves
				// the form locked; any other failure unlocks it for another try.
				if (currentEventRequest.getErrorCode() != AppConstants.NOT_LOGGEDIN_REDIRECT)
				{

					if (getActivity() != null)
					{
						Toast.makeText(getActivity(), "Error creating event, please try again!", Toast.LENGTH_LONG).show();
					}
					listEventButton.setVisibility(View.VISIBLE);
					listEventButtonBlank.setVisibility(View.GONE);
					listEventLoading.setVisibility(View.GONE);
					addEventProgressBar.setVisibility(View.GONE);
					addEventProgressBar.setProgress(0);

					enableAllFields();

				}
				else
				{
					mCallback.showServerForcedReloginFragment();
				}
			}
		});
		// Sends the fields and the image file together in one request.
		currentEventRequest.postWithFile();
	}

	@Override
	public void onClick(View v)
	{
		// Each picker case first records the target text view, since updateDateSelection and
		// updateTimeSelection read that id to decide which field to write.
		switch (v.getId())
		{
		case R.id.chooseImageButton:
		{
			// The pick result goes to the activity under FRAGMENT_EVENTS_ADD_INT_CALLBACK, not to this
			// fragment.
			Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			getActivity().startActivityForResult(i, AppConstants.FRAGMENT_EVENTS_ADD_INT_CALLBACK);
			break;
		}

		case R.id.cancelButton:
		{
			dismissFragmentChecks();
			break;
		}

		case R.id.eventStartDate:
		{
			currentDateSetting = R.id.eventStartDateText;
			// The picker opens at the shared day, month and year; -1 values are passed on when
			// nothing was picked yet.
			mCallback.viewDatePicker(day, month, year, "Fragment_Events_Add");
			break;
		}

		case R.id.eventEndDate:
		{
			currentDateSetting = R.id.eventEndDateText;
			mCallback.viewDatePicker(day, month, year, "Fragment_Events_Add");
			break;
		}

		case R.id.eventStartTime:
		{
			currentTimeSetting = R.id.eventStartTimeText;
			// Start and end pickers each open at their own last picked minute and hour.
			mCallback.viewTimePicker(startMinute, startHour, "Fragment_Events_Add");
			break;
		}

		case R.id.eventEndTime:
		{
			currentTimeSetting = R.id.eventEndTimeText;
			mCallback.viewTimePicker(endMinute, endHour, "Fragment_Events_Add");
			break;
		}

		case R.id.listEventButton:
		{
			// Submits only when every required field is present; otherwise checkRequiredFields has
			// already shown the list of missing fields.
			if (checkRequiredFields())
			{
				Utils.hideKeypad(getActivity());
				submitEvent();
			}
			break;
		}


		}
	}

	public void dismissFragmentChecks()
	{
		// Only asks for confirmation here; this method does not close the fragment itself.
		DialogFragment promptDialog = MyPromptDialogFragment.newInstance("Are you sure you wish to exit creating this event?", "Fragment_Events_Add");
		promptDialog.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	/**
	 * Greys out and disables every input and removes the click listeners from the image chooser
	 * and the date and time containers, since those are plain layouts whose clicks would otherwise
	 * still reach onClick. The list and cancel buttons are not changed here; onStart hides the
	 * list button separately.
	 */
	private void disableAllFields()
	{
		int disabledColor = getActivity().getResources().getColor(R.color.disabledFormField);

		eventNameInput.setBackgroundColor(disabledColor);
		eventTypeParentSpinner.setBackgroundColor(disabledColor);
		eventDescriptionInput.setBackgroundColor(disabledColor);
		eventLocationAddressInput.setBackgroundColor(disabledColor);
		eventTicketLinkInput.setBackgroundColor(disabledColor);
		eventPriceInput.setBackgroundColor(disabledColor);
		eventStartDateContainer.setBackgroundColor(disabledColor);
		eventEndDateContainer.setBackgroundColor(disabledColor);
		eventStartTimeContainer.setBackgroundColor(disabledColor);
		eventEndTimeContainer.setBackgroundColor(disabledColor);

		eventNameInput.setEnabled(false);
		eventTypeParentSpinner.setEnabled(false);
		eventDescriptionInput.setEnabled(false);
		eventLocationAddressInput.setEnabled(false);
		eventTicketLinkInput.setEnabled(false);
		eventPriceInput.setEnabled(false);

		imageChooserButton.setOnClickListener(null);

		eventStartDateContainer.setOnClickListener(null);
		eventEndDateContainer.setOnClickListener(null);
		eventStartTimeContainer.setOnClickListener(null);
		eventEndTimeContainer.setOnClickListener(null);
	}

	/**
	 * Reverses disableAllFields, restoring a white background and reattaching this fragment as the
	 * click listener.
	 */
	private void enableAllFields()
	{
		int enabledColor = getActivity().getResources().getColor(R.color.white);

		eventNameInput.setBackgroundColor(enabledColor);
		eventTypeParentSpinner.setBackgroundColor(enabledColor);
		eventDescriptionInput.setBackgroundColor(enabledColor);
		eventLocationAddressInput.setBackgroundColor(enabledColor);
		eventTicketLinkInput.setBackgroundColor(enabledColor);
		eventPriceInput.setBackgroundColor(enabledColor);
		eventStartDateContainer.setBackgroundColor(enabledColor);
		eventEndDateContainer.setBackgroundColor(enabledColor);
		eventStartTimeContainer.setBackgroundColor(enabledColor);
		eventEndTimeContainer.setBackgroundColor(enabledColor);

		eventNameInput.setEnabled(true);
		eventTypeParentSpinner.setEnabled(true);
		eventDescriptionInput.setEnabled(true);
		eventLocationAddressInput.setEnabled(true);
		eventTicketLinkInput.setEnabled(true);
		eventPriceInput.setEnabled(true);

		imageChooserButton.setOnClickListener(this);

		eventStartDateContainer.setOnClickListener(this);
		eventEndDateContainer.setOnClickListener(this);
		eventStartTimeContainer.setOnClickListener(this);
		eventEndTimeContainer.setOnClickListener(this);
	}

	/**
	 * Collects one line per missing field so every problem shows at once in a single dialog. Date
	 * and time fields count as unset while their text still holds the placeholder word; a picked
	 * value contains no letters, since dates are d/MM/yyyy and times HH:mm.
	 */
	private boolean checkRequiredFields()
	{
		boolean checkPassed = true;
		String errorList = "";
		if (TextUtils.isEmpty(eventNameInput.getText().toString()))
		{
			errorList = errorList + "Event name required\n";
		}

		if (eventTypeParentSpinner.getSelectedItemPosition() == 0)
		{
			errorList = errorList + "Event type required\n";
		}

		if (TextUtils.isEmpty(eventDescriptionInput.getText().toString()))
		{
			errorList = errorList + "Event description required\n" ;
		}

		//All date and time fields must be set ie do not equal hint text
		if (eventStartDateText.getText().toString().contains("Start") ||eventEndDateText.getText().toString().contains("End") ||
				eventStartTimeText.getText().toString().contains("Start") || eventEndTimeText.getText().toString().contains("End"))
		{
			errorList = errorList + "All event dates and times required\n" ;
		}

		if (TextUtils.isEmpty(uploadedImagePath))
		{
			errorList = errorList + "Event image required\n" ;
		}

		if (TextUtils.isEmpty(eventLocationAddressInput.getText().toString()))
		{
			errorList = errorList+ "Event address required";
		}

		// An empty list means every check passed.
		if (errorList.equals(""))
		{
			checkPassed = true;
		}
		else
		{
			DialogFragment errorMessagesFragment = MyAlertDialogFragment.newInstance("Missing fields required", errorList);
			errorMessagesFragment.show(getActivity().getSupportFragmentManager(), "dialog");
			checkPassed = false;
		}
		return checkPassed;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any running upload once the fragment is destroyed.
		cancelCurrentTasks();
	}

	/** 
	 * Cancels the event upload request if one is running
	 * */
	private void cancelCurrentTasks()
	{
		//Cancel any running tasks
		if (currentEventRequest != null)
		{
			currentEventRequest.cancelFileTask();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host activity must implement FragmentsInterface; pickers, dismissal, the success
			// screen and relogin all go through it.
			mCallback = (FragmentsInterface) activity;
		}
		catch (ClassCastException e) 
		{
			// Rethrows with the activity's name, so a wrong host fails at attach time rather than
			// on the first click.
			throw new ClassCastException(activity.toString()
					+ " must implement FragmentsInterface");
		}
	}

	public void updateChosenImage(String picturePath)
	{
		uploadedImagePath = picturePath;
		String imageUri = "file://"+uploadedImagePath;

		imageChosenView.setVisibility(View.VISIBLE);

		ImageManager.getInstance().displayImage(imageUri,  imageChosenView);
		imageChooserText.setText("UPLOAD AN IMAGE");

	}
	
	/**
	 * Converts the displayed d/MM/yyyy text to year-month-day without zero padding, reading the
	 * fields back through Calendar, whose zero-based month is shifted up by one: "5/03/Y" parses
	 * to month index 2 and returns "Y-3-5".
	 */
	public String formatDate(String date)
	{	
		Calendar cal = Calendar.getInstance();

		Date givenDateDetails = null;
		try 
		{
			// The pattern has to match the text written by updateDateSelection; when parsing,
			// SimpleDateFormat's dd also accepts the single-digit day written there.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			givenDateDetails = dateFormat.parse(date);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		
		cal.setTime(givenDateDetails);
		int mDate = cal.get(Calendar.DATE);
		int mMonth = cal.get(Calendar.MONTH);
		int mYear = cal.get(Calendar.YEAR);
		mMonth++;
		return mYear+"-"+mMonth+"-"+mDate;
	}
	

}
