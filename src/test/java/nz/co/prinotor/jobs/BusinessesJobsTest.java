/*
 * Drives the businesses screens end to end under Robolectric against a stub server. Before each
 * test a server starts and a session token is set; each test then launches MainActivity and moves
 * through the drawer, the list and its filters, a single business and the add form. The list,
 * filter, tap and form helpers come from EventsJobsTest by static import. Every step that sends a
 * request is followed by a polled wait, so an assertion runs only once the screen has caught up
 * with the server's answer.
 */
package nz.co.prinotor.jobs;

import static nz.co.prinotor.AppRun.texts;
import static nz.co.prinotor.AppRun.waitFor;
import static nz.co.prinotor.jobs.EventsJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;

import nz.co.prinotor.AppRun;
import nz.co.prinotor.R;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.customViews.EndlessRefreshListView;
import nz.co.prinotor.managers.UserPrefsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** Businesses: the list with its filters, one business, adding one. */
@RunWith(RobolectricTestRunner.class)
public class BusinessesJobsTest {

	/**
	 * Both steps run before any test launches the activity, so the activity's first requests go to
	 * this server under this token.
	 */
	@Before
	public void start() throws Exception {
		AppRun.startServer();
		AppRun.loggedInAs("token-anna");
	}

	@Test
	public void listFilterViewAndAddBusinesses() throws Exception {
		MainActivity main = AppRun.launch();
		// openBusinesses returns only after the adapter's count, which includes header and footer
		// views, passes two, so a data row has arrived before titles reads the list.
		View list = openBusinesses(main);
		// New Zealand's businesses, the featured one first.
		assertEquals(List.of("Harbour View Backpackers", "Kiwi Migration Advice"), titles(list));

		// filter sets the type and region spinners by their shown labels and taps search; the list
		// changes only when the answer comes, hence the polled wait rather than a direct assert.
		filter(list, "Food and Drink", "United Kingdom");
		waitFor("filtered", () -> titles(list).equals(List.of("Flat White Cafe")));
		// A filter applied while the last one still loads shows its own results alone.
		AppRun.beforeTheAnswer(() -> {
			filter(list, "Recruitment", "All Countries");
			filter(list, "Accommodation", "New Zealand");
		});
		// The wait keys on the second filter's result; settle then gives the first filter's late
		// answer time to arrive, so the assert after it would catch rows from that answer
		// replacing or joining these.
		waitFor("filtered", () -> titles(list).contains("Harbour View Backpackers"));
		settle();
		assertEquals(List.of("Harbour View Backpackers"), titles(list));

		// tapRow adds the header count, so 0 is the first business row.
		tapRow(list, 0);
		View one = AppRun.shown(main, "Fragment_Businesses_View_Single").getView();
		waitFor("business shown", () -> texts(one).contains("Harbour View Backpackers"));
		// The four contact fields are joined with single spaces, so one assert checks all of them
		// in order.
		assertEquals("+64 9 555 0101 backpackers.example stay@example.com 10 Quay Street, Auckland",
				text(one, R.id.phoneText) + " " + text(one, R.id.webText) + " " + text(one, R.id.emailText) + " "
						+ text(one, R.id.businessAddressText));
		// Each contact field carries a ClickableSpan. The Intent it starts is taken from the
		// shadow activity's queue of started activities, one per click, so every click must be
		// followed by its read before the next click.
		span(one, R.id.phoneText).onClick(one);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:+6495550101", call.getAction() + " " + call.getData());
		span(one, R.id.webText).onClick(one);
		assertEquals("http://backpackers.example", shadowOf(main).getNextStartedActivity().getData().toString());
		span(one, R.id.emailText).onClick(one);
		// The email span starts a chooser, so the mail Intent is the one wrapped in EXTRA_INTENT;
		// its mailto data holds the address.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("stay@example.com Community Business - Harbour View Backpackers",
				mail.getData().getSchemeSpecificPart() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
		span(one, R.id.businessAddressText).onClick(one);
		// The address is URL-encoded into the query: spaces become %20 and the comma becomes %2C.
		assertEquals("http://maps.google.com/maps?saddr=10%20Quay%20Street%2C%20Auckland",
				shadowOf(main).getNextStartedActivity().getData().toString());
		main.onBackPressed();

		// The add footer is ignored while a load holds the lock, so the reload started by going
		// back must finish first.
		loaded(list);
		list.findViewById(R.id.addBusinessFooter).performClick();
		View add = AppRun.shown(main, "Fragment_Businesses_Add").getView();
		type(add, R.id.businessNameInput, "Pavlova Bakery");
		add.findViewById(R.id.listBusinessButton).performClick();
		// Only the name was typed, so the other four required fields are reported one per line in
		// this order. dialogMessage dismisses the dialog, which leaves the form usable again.
		assertEquals("Business type required\nBusiness description required\nBusiness image required\n"
				+ "Business address required", dialogMessage());
		select((Spinner) add.findViewById(R.id.businessTypeParentSpinner), "Education");
		type(add, R.id.businessDescriptionInput, "Baking classes.");
		type(add, R.id.businessAddressInput, "3 Tory Street, Wellington");
		type(add, R.id.businessPhoneInput, "04 555 0199");
		// pickPicture asserts that the gallery was asked with this request code, then hands a
		// temporary file back as the result.
		pickPicture(main, add, R.id.chooseImageButton, 9002);
		add.findViewById(R.id.listBusinessButton).performClick();
		View done = AppRun.shown(main, "Fragment_Adding_Event_Or_Business_Success").getView();
		// The texts home/meta gave (MetaDataManager loads them once a process).
		UserPrefsManager prefs = new UserPrefsManager(main);
		assertEquals(List.of(prefs.getBusinessAddedTitle(), prefs.getBusinessAddedContent(), prefs.getBusinessAddedButton()),
				texts(done));
		done.findViewById(R.id.returnButton).performClick();
		// Return starts a reload; settle lets it come back before back navigation returns to the
		// list.
		settle();
		main.onBackPressed();
		waitFor("list shows it", () -> titles(list).contains("Pavlova Bakery"));
		// The new business is listed after the two already there.
		assertEquals(List.of("Harbour View Backpackers", "Kiwi Migration Advice", "Pavlova Bakery"), titles(list));
	}

	@Test
	public void failedLoadReleasesSpinnerAndLock() throws Exception {
		MainActivity main = AppRun.launch();
		// Stopping the server before the list opens makes its first load fail.
		StubServer.stop();
		try {
			drawer(main, "Businesses");
			View list = AppRun.shown(main, "Fragment_Businesses").getView();
			waitFor("spinner off", () -> list.findViewById(R.id.loadingListLayout).getVisibility() == View.GONE);
			View error = list.findViewById(R.id.requestErrorView);
			assertEquals(View.VISIBLE + " Error loading businesses", error.getVisibility() + " " + text(list, R.id.errorHeader));
			AppRun.startServer();
			list.findViewById(R.id.errorRequestionTryAgainButton).performClick();
			settle();
			loaded(list);
			// After the retry the error view is gone and the same two rows the first test starts
			// with are shown.
			assertEquals(View.GONE + " 2", error.getVisibility() + " " + titles(list).size());
			// A failed pull ends the pull and shows the error.
			StubServer.stop();
			EndlessRefreshListView businesses = (EndlessRefreshListView) list.findViewById(R.id.businessesListView);
			// pull from MembersJobsTest drags the list downward by touch events to start a pull
			// refresh, which fails because the server is stopped again.
			MembersJobsTest.pull(businesses);
			waitFor("pull ended", () -> !businesses.isPullRefreshing() && error.getVisibility() == View.VISIBLE);
			// The add footer works again (it does nothing while a load holds the lock).
			list.findViewById(R.id.addBusinessFooter).performClick();
			AppRun.shown(main, "Fragment_Businesses_Add");
		} finally {
			// Runs whatever fails above, so the server is running again when the test ends.
			AppRun.startServer();
		}
	}

	static View openBusinesses(MainActivity main) {
		drawer(main, "Businesses");
		View list = AppRun.shown(main, "Fragment_Businesses").getView();
		waitFor("businesses", () -> ((ListView) list.findViewById(R.id.businessesListView)).getAdapter().getCount() > 2);
		return list;
	}

	/** The first text of each row. */
	private static List<String> titles(View view) {
		ListView list = (ListView) view.findViewById(R.id.businessesListView);
		List<String> all = new java.util.ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
			all.add(texts(list.getAdapter().getView(i, null, list)).get(0));
		return all;
	}
}
