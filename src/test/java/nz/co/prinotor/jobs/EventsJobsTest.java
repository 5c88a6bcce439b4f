/*
 * Drives the events screens end to end and holds the helpers the businesses and members tests
 * share: drawer navigation, reading and tapping rows, filtering, spinners, date and time pickers,
 * picture picking and dialog reading. Each test starts a stub server, keeping its base URL for
 * direct posts, and sets a session token before launching MainActivity. The list helpers pick the
 * events or the businesses list by whichever id exists under the given root, so one set of calls
 * serves both screens. Every step that sends a request is followed by a polled wait, settle or
 * loaded before anything is asserted.
 */
package nz.co.prinotor.jobs;

import static nz.co.prinotor.AppRun.texts;
import static nz.co.prinotor.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.prinotor.AppRun;
import nz.co.prinotor.R;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.customViews.EndlessRefreshListView;
import nz.co.prinotor.managers.UserPrefsManager;
import nz.co.prinotor.fragments.events.Event;
import nz.co.prinotor.fragments.newsfeed.Entity;
import nz.co.prinotor.fragments.newsfeed.NewsfeedAdapter;
import nz.co.prinotor.fragments.businesses.data.Business;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** Events: the list with its filters and paging, one event, adding one; the newsfeed rows. */
@RunWith(RobolectricTestRunner.class)
public class EventsJobsTest {

	/**
	 * Base URL returned by AppRun.startServer. post appends "api/" straight onto it, so it must
	 * end in a slash.
	 */
	private String server;

	@Before
	public void start() throws Exception {
		server = AppRun.startServer();
		AppRun.loggedInAs("token-anna");
	}

	@Test
	public void listFilterViewAndAddEvents() throws Exception {
		// The breakfast comes without an end time.
		Map<?, ?> stored = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(StubServer.class, "store"), "events");
		ReflectionHelpers.setField(stored.get("4"), "end", "");
		MainActivity main = AppRun.launch();
		// rows returns three texts per row: title, ordinal date and address.
		View list = openEvents(main);
		// Anna lives in New Zealand: its two events, soonest first, with their dates and addresses.
		assertEquals(List.of("Networking Evening", "20th Mar 2030", "1 Queen Street, Auckland",
				"Business Breakfast", "7th May 2030", "Lambton Quay, Wellington"), rows(list));
		// The breakfast reads from its start to its start.
		tapRow(list, 1);
		View breakfast = AppRun.shown(main, "Fragment_Events_View_Single").getView();
		waitFor("breakfast shown", () -> texts(breakfast).contains("Business Breakfast"));
		// With the end blank, the end time shown equals the start time, 7:30am on both sides.
		assertEquals("Tuesday, 7 May 2030\n7:30am - 7:30am", text(breakfast, R.id.eventDateAndTimeText));
		main.onBackPressed();

		// Filter: Social events in the United Kingdom.
		filter(list, "Social", "United Kingdom");
		// The wait keys on the filtered event appearing, so the exact list is asserted only after
		// the answer replaced the New Zealand rows.
		waitFor("filtered", () -> rows(list).contains("Waitangi Day Picnic"));
		assertEquals(List.of("Waitangi Day Picnic", "6th Feb 2030", "Hyde Park, London"), rows(list));

		// The picnic: weekday, date, time range (noon start), address, free (no price), RSVP by mail.
		tapRow(list, 0);
		View event = AppRun.shown(main, "Fragment_Events_View_Single").getView();
		waitFor("event shown", () -> texts(event).contains("Waitangi Day Picnic"));
		// A 12:00 start shows as 12:00pm, so noon counts as pm in the 12-hour format.
		assertEquals("Wednesday, 6 February 2030\n12:00pm - 4:00pm", text(event, R.id.eventDateAndTimeText));
		assertEquals("United Kingdom, Hyde Park, London", text(event, R.id.eventAddressText));
		// With no price in the data, the whole price container is hidden, not just emptied.
		assertEquals(View.GONE, event.findViewById(R.id.eventPriceContainer).getVisibility());
		event.findViewById(R.id.buyRow).performClick();
		// The buy row opens a chooser whose wrapped Intent mails the event's address with the
		// title, prefixed "RSVP: ", as its subject.
		Intent rsvp = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("picnic@example.com", rsvp.getData().getSchemeSpecificPart());
		assertEquals("RSVP: Waitangi Day Picnic", rsvp.getStringExtra(Intent.EXTRA_SUBJECT));
		// The span's onClick is given the TextView itself, as a real tap would give it.
		span(event, R.id.eventAddressText).onClick(event.findViewById(R.id.eventAddressText));
		assertEquals("http://maps.google.com/maps?saddr=Hyde%20Park%2C%20London",
				shadowOf(main).getNextStartedActivity().getData().toString());
		main.onBackPressed();

		// Add an event: an empty form first, then a full one with pickers and a picture.
		loaded(list);
		// The footer does nothing while a load holds the lock, so loaded waits for the list first.
		list.findViewById(R.id.addEventFooter).performClick();
		View add = AppRun.shown(main, "Fragment_Events_Add").getView();
		add.findViewById(R.id.listEventButton).performClick();
		// With every field empty, six messages come in this fixed order, one per line.
		assertEquals("Event name required\nEvent type required\nEvent description required\n"
				+ "All event dates and times required\nEvent image required\nEvent address required", dialogMessage());
		type(add, R.id.eventNameInput, "Quiz Night");
		select((Spinner) add.findViewById(R.id.eventTypeParentSpinner), "Culture");
		type(add, R.id.eventDescriptionInput, "A pub quiz.");
		type(add, R.id.eventLocationAddressInput, "2 Cuba Street, Wellington");
		type(add, R.id.eventTicketLinkInput, "tickets.example/quiz");
		type(add, R.id.eventPriceInput, "$5");
		// DatePickerDialog months are zero-based, so month 5 is June; the start date then reads
		// "1/06/2030".
		pickDate(main, add, R.id.eventStartDate, 2030, 5, 1);
		pickDate(main, add, R.id.eventEndDate, 2030, 5, 1);
		// Hour 19 and minute 5 show as "19:05": 24-hour with a zero-padded minute.
		pickTime(main, add, R.id.eventStartTime, 19, 5);
		pickTime(main, add, R.id.eventEndTime, 22, 30);
		assertEquals("1/06/2030 19:05 22:30", text(add, R.id.eventStartDateText) + " "
				+ text(add, R.id.eventStartTimeText) + " " + text(add, R.id.eventEndTimeText));
		pickPicture(main, add, R.id.chooseImageButton, 9000);
		add.findViewById(R.id.listEventButton).performClick();
		View done = AppRun.shown(main, "Fragment_Adding_Event_Or_Business_Success").getView();
		UserPrefsManager prefs = new UserPrefsManager(main);
		assertEquals(List.of(prefs.getEventAddedTitle(), prefs.getEventAddedContent(), prefs.getEventAddedButton()), texts(done));
		done.findViewById(R.id.returnButton).performClick();
		settle();
		// Back clears the filter: New Zealand's events again, the new one among them.
		main.onBackPressed();
		waitFor("list shows it", () -> rows(list).contains("Quiz Night"));
		// The new event dated 1 June 2030 sorts after 7 May and shows its date with the ordinal
		// "1st".
		assertEquals(List.of("Networking Evening", "20th Mar 2030", "1 Queen Street, Auckland", "Business Breakfast",
				"7th May 2030", "Lambton Quay, Wellington", "Quiz Night", "1st Jun 2030", "2 Cuba Street, Wellington"), rows(list));
	}

	@Test
	public void pagingLoadsTheNextPage() throws Exception {
		// Twelve events on consecutive January 2031 days are created straight on the server before
		// launch. With the two seeded ones this gives 14, more than the first page of 10.
		for (int i = 1; i <= 12; i++)
			post("events/create", "Title=Meetup+" + i + "&EventTypeID=2&CountryID=1&StartTime=2031-1-" + i
					+ "+10:00:00&EndTime=2031-1-" + i + "+11:00:00&LocationAddress=Here");
		MainActivity main = AppRun.launch();
		View events = openEvents(main);
		EndlessRefreshListView list = (EndlessRefreshListView) events.findViewById(R.id.eventsListView);
		// Two searches before either answer comes: the first page shows once.
		AppRun.beforeTheAnswer(() -> {
			events.findViewById(R.id.searchButtonContainer).performClick();
			events.findViewById(R.id.searchButtonContainer).performClick();
		});
		settle();
		assertEquals(10, count(list));
		// Selecting the last adapter position, the footer, scrolls to the end, which asks for the
		// next page.
		list.setSelection(list.getAdapter().getCount() - 1);
		waitFor("second page", () -> rows(list).contains("Meetup 12"));
		// Two seeded and twelve new New Zealand events over two pages, none twice.
		assertEquals(14, count(list));
		// The third page fails: the error shows and the footer's spinner stops; Try again loads the first page.
		HttpServer stub = ReflectionHelpers.getStaticField(StubServer.class, "server");
		// The JDK HttpServer routes a request to the longest matching context path, so this
		// handler answers every events request with a 503 and no body until it is removed in
		// finally.
		stub.createContext("/api/events", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
		try {
			list.setSelection(list.getAdapter().getCount() - 1);
			// Both parts are needed: the error view shows, and the footer's loading-more state has
			// been cleared.
			waitFor("error shown", () -> events.findViewById(R.id.requestErrorView).getVisibility() == View.VISIBLE && !list.isLoadingMore());
		} finally {
			stub.removeContext("/api/events");
		}
		events.findViewById(R.id.errorRequestionTryAgainButton).performClick();
		loaded(events);
		assertEquals(View.GONE, events.findViewById(R.id.requestErrorView).getVisibility());
		// Try again restarts from the first page, so the soonest seeded event is back at the top.
		assertEquals("Networking Evening", rows(list).get(0));
	}

	@Test
	public void newsfeedRowsShowEventsAndBusinesses() throws Exception {
		// org.json accepts the unquoted keys and single-quoted strings, which keeps these fixtures
		// short.
		Event event = Event.parseJson(new JSONObject("{ID:'9',Title:'Hangi',LocationAddress:'Rotorua',"
				+ "StartTimeRaw:'2030-03-22 12:30:00',EndTimeRaw:'2030-03-22 15:00:00'}"));
		Business business = Business.parseJson(new JSONObject("{ID:'7',Title:'Kiwi Bakery',Content:'Pies',Address:'Leeds'}"));
		// The same event sits at positions 0 and 2 around a business, so both row kinds and the
		// reuse of a view across kinds can be checked.
		ArrayList<Entity> items = new ArrayList<Entity>(List.of(event, business, event));
		NewsfeedAdapter adapter = new NewsfeedAdapter(org.robolectric.RuntimeEnvironment.getApplication(), items);
		// A null convertView makes the adapter build a new row.
		View eventRow = adapter.getView(0, null, null);
		assertEquals(List.of("Hangi", "22nd Mar 2030", "Rotorua"), texts(eventRow));
		// An event given by its date alone still makes its row.
		items.set(0, Event.parseJson(new JSONObject("{ID:'8',Title:'Hui',StartTimeRaw:'2030-03-23'}")));
		assertEquals("Hui", texts(adapter.getView(0, null, null)).get(0));
		// The event row is handed back as the view to reuse for a business position, yet the
		// business's own texts come out.
		View businessRow = adapter.getView(1, eventRow, null);
		assertEquals(List.of("Kiwi Bakery", "Pies", "Leeds"), texts(businessRow));
		// A business row handed back for an event is not reused as one.
		assertEquals(List.of("Hangi", "22nd Mar 2030", "Rotorua"), texts(adapter.getView(2, businessRow, null)));
	}

	// -- helpers --

	static View openEvents(MainActivity main) {
		drawer(main, "Events");
		View list = AppRun.shown(main, "Fragment_Events").getView();
		waitFor("events", () -> ((ListView) list.findViewById(R.id.eventsListView)).getAdapter().getCount() > 2);
		return list;
	}

	static int count(ListView list) {
		// The adapter's count includes header and footer views, so both are subtracted; 12 adapter
		// items with one header and one footer give 10.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Lets the reload that Return starts come back, as a person would see it before going on. */
	static void settle() {
		// A fixed 1.5 s of real time. Waiting through waitFor rather than sleeping keeps the main
		// looper running while the time passes.
		long until = System.currentTimeMillis() + 1500;
		waitFor("settled", () -> System.currentTimeMillis() > until);
	}

	/** Waits until the list's loading has ended, as a person sees it: no spinner over it or at its foot. */
	static void loaded(View view) {
		// Both spinners are checked: the full-list spinner layout and the list's own loading-more
		// footer.
		EndlessRefreshListView list = (EndlessRefreshListView) view.findViewById(listId(view));
		waitFor("list loaded", () -> view.findViewById(R.id.loadingListLayout).getVisibility() != View.VISIBLE
				&& !list.isLoadingMore());
	}

	static void drawer(MainActivity main, String label) {
		// Items are compared with equals against the label, so the drawer adapter's items must be
		// plain strings. Every match is clicked, and idle then lets the fragment transaction run.
		ListView drawer = (ListView) main.findViewById(R.id.navDrawerList);
		for (int i = 0; i < drawer.getCount(); i++)
			if (label.equals(drawer.getItemAtPosition(i)))
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
		AppRun.idle();
	}

	/** The texts of the list's rows (not its header and footer). */
	static List<String> rows(View view) {
		// Accepts either a ListView itself or a root holding the events or businesses list. Every
		// text of each data row is added, so a row gives as many entries as it has text views.
		ListView list = view instanceof ListView ? (ListView) view : (ListView) view.findViewById(listId(view));
		List<String> all = new java.util.ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
			all.addAll(texts(list.getAdapter().getView(i, null, list)));
		return all;
	}

	private static int listId(View view) {
		// Assumes the root holds one of the two lists; when it holds neither, the businesses id is
		// returned and later lookups find nothing.
		return view.findViewById(R.id.eventsListView) != null ? R.id.eventsListView : R.id.businessesListView;
	}

	static void tapRow(View view, int row) {
		ListView list = (ListView) view.findViewById(listId(view));
		// The row index is shifted past header views; the resulting position is also passed as the
		// item id.
		int position = row + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppRun.idle();
	}

	static void filter(View list, String type, String region) {
		list.findViewById(R.id.filterTextContainer).performClick();
		// Only one screen's spinners exist under a given root, so the missing ones come back null
		// and are skipped.
		for (View v : new View[] { list.findViewById(R.id.eventTypeSpinner), list.findViewById(R.id.businessTypeSpinner) })
			if (v != null) select((Spinner) v, type);
		for (View v : new View[] { list.findViewById(R.id.eventRegionSpinner), list.findViewById(R.id.businessRegionSpinner) })
			if (v != null) select((Spinner) v, region);
		list.findViewById(R.id.searchButtonContainer).performClick();
	}

	static void select(Spinner spinner, String label) {
		for (int i = 0; i < spinner.getCount(); i++) {
			// Each entry is matched by the texts of its rendered view rather than by the adapter
			// item, so a label is found however the adapter stores it.
			View item = spinner.getAdapter().getView(i, null, spinner);
			if (texts(item).contains(label)) {
				spinner.setSelection(i);
				return;
			}
		}
		// Fails the test when no entry shows the label, rather than leaving the spinner where it
		// was.
		throw new AssertionError("no " + label + " in spinner");
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	static ClickableSpan span(View root, int id) {
		Spanned text = (Spanned) ((TextView) root.findViewById(id)).getText();
		// The text must be Spanned and hold at least one ClickableSpan; otherwise the cast or the
		// array index throws. The first span is taken.
		return text.getSpans(0, text.length(), ClickableSpan.class)[0];
	}

	static String dialogMessage() {
		// idle lets the dialog that the click scheduled be shown before the latest dialog is read.
		AppRun.idle();
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// Dismissing here leaves no dialog over the form for the next step.
		dialog.dismiss();
		return message;
	}

	private static void pickDate(MainActivity main, View form, int field, int year, int month, int day) {
		form.findViewById(field).performClick();
		AppRun.idle();
		// The picker is found by its fragment tag, so the form must show it under "datePicker"
		// after the click; idle lets that show first.
		DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("datePicker")).getDialog();
		dialog.updateDate(year, month, day);
		// Pressing the positive button delivers the date to the form, as a real confirmation
		// would.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
	}

	private static void pickTime(MainActivity main, View form, int field, int hour, int minute) {
		form.findViewById(field).performClick();
		AppRun.idle();
		// Found the same way, under the "timePicker" tag.
		TimePickerDialog dialog = (TimePickerDialog) ((DialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("timePicker")).getDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
	}

	/** Taps the picture button and hands back a small picture file as the gallery would. */
	static void pickPicture(MainActivity main, View form, int button, int requestCode) throws Exception {
		form.findViewById(button).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// Checks that the form asked for a result with the expected request code before any result
		// is delivered.
		assertEquals(requestCode, pick.requestCode);
		File picture = File.createTempFile("picture", ".jpg");
		// The file is written and closed before the result is sent, so the form reads it complete.
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		}
		// receiveResult routes the result to the activity as RESULT_OK with the file's Uri as the
		// data, the way a gallery returns one.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		AppRun.idle();
	}

	private void post(String path, String query) throws Exception {
		// The fields travel in the query string of a POST with no body, sent with the session
		// token as the Access-Token header.
		HttpURLConnection c = (HttpURLConnection) new URL(server + "api/" + path + "?" + query).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Access-Token", "token-anna");
		assertEquals(200, c.getResponseCode());
		// Both a 200 status and "Success" in the body are required, so a rejected create fails the
		// test here rather than later in the list.
		assertTrue(new String(c.getInputStream().readAllBytes()).contains("Success"));
	}
}
