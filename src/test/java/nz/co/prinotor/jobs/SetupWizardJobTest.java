/*
 * Drives the profile wizard under Robolectric against the test HTTP server, and checks how
 * MetaDataManager hands out its lists. The first test makes an account over plain HTTP and logs in
 * with its token. It then sees MainActivity send the unfinished profile to SetupProfileActivity,
 * walks the wizard's lists through one metadata outage and its retry, and checks the saved member
 * fields and a single return to MainActivity. The second test calls getMetaData repeatedly across
 * freshProcess calls while changing the Android version the server reports and breaking one of its
 * paths. Handlers added to the server are removed in finally blocks, so later steps reach the
 * normal handlers.
 */
package nz.co.prinotor.jobs;

import static nz.co.prinotor.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.evdelix.toolkit.app.AppManager;
import com.sun.net.httpserver.HttpServer;

import nz.co.prinotor.R;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.activities.profile.SetupProfileActivity;
import nz.co.prinotor.constants.FragmentKeys;
import nz.co.prinotor.managed.University;
import nz.co.prinotor.managers.MetaDataManager;
import nz.co.prinotor.managers.login.LoginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/**
 * The profile-setup wizard, as a new account whose profile is not finished meets it at the start.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardJobTest {

	/** A new account made on the server as another device would; its access token. */
	private static String newAccount(String base) throws Exception {
		// The account is made by posting a form-encoded body straight to the server, not through
		// the app, so it exists before the app logs in; base must end with a slash for the path to
		// join.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "api/members/create").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// Try-with-resources closes the request body before the reply is read; an error status
		// makes getInputStream throw, which fails the test here.
		try (OutputStream out = c.getOutputStream()) {
			out.write("Email=ivy%40example.com&Password=ivy12345&FirstName=Ivy&Surname=Ngata&LocationCity=Perth&Country=Australia"
					.getBytes(StandardCharsets.UTF_8));
		}
		// The token is read from Object.AccessToken in the JSON reply; a missing key throws
		// JSONException.
		JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		return reply.getJSONObject("Object").getString("AccessToken");
	}

	/**
	 * performItemClick returns true only when the list has an item-click listener, so the assert
	 * also proves the row is wired; the listener gets a null view and the position as the id. idle
	 * follows so the next step sees what the click started.
	 */
	private static void pick(Activity wizard, int list, int position) {
		ListView view = (ListView) wizard.findViewById(list);
		assertTrue(view.performItemClick(null, position, position));
		idle();
	}

	@Test
	public void setupWizardFinishesTheProfile() throws Exception {
		String base = startServer();
		freshProcess();
		loggedInAs(newAccount(base));
		MainActivity main = launch();
		// getNextStartedActivity removes the intent it returns, so it is kept in next and reused
		// to build the wizard.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SetupProfileActivity.class.getName(), next.getComponent().getClassName());
		// The new account starts with appUser false; the finished wizard is later awaited by this
		// flag turning true.
		assertFalse(LoginManager.currentMember.appUser);

		// The metadata can't be had when the wizard starts: its study form offers to try again.
		ReflectionHelpers.setField(MetaDataManager.INSTANCE, "countries", null);
		// The JDK HttpServer sends each request to the context with the longest matching path, so
		// this handler answers every /home/meta request with 503 and no body (length -1) until it
		// is removed.
		HttpServer http = ReflectionHelpers.getStaticField(StubServer.class, "server");
		http.createContext("/home/meta", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		SetupProfileActivity wizard;
		ViewGroup tryAgain;
		// The finally removes the handler even when an assertion fails, so the retry after it
		// reaches the normal metadata handler.
		try {
			// setup() runs create, start, resume and visible with the intent MainActivity sent.
			wizard = Robolectric.buildActivity(SetupProfileActivity.class, next).setup().get();
			pick(wizard, R.id.relationship_list, 2); // a friend of New Zealand is asked the nationality

			ListView nationalities = (ListView) wizard.findViewById(R.id.nationality_list);
			((TextView) wizard.findViewById(R.id.nationality_search_field)).setText("austr");
			// The count is polled rather than read at once, because filtering may finish later;
			// "austr" is expected to leave two entries, and the first is picked.
			waitFor("nationality search", () -> nationalities.getAdapter().getCount() == 2);
			pick(wizard, R.id.nationality_list, 0);
			pick(wizard, R.id.more_info_list, 0); // studied in New Zealand

			tryAgain = (ViewGroup) wizard.findViewById(R.id.university_try_again_button);
			// The test waits for the university_try_again view to show before it taps the separate
			// university_try_again_button view.
			waitFor("try again", () -> wizard.findViewById(R.id.university_try_again).getVisibility() == View.VISIBLE);
			assertTrue(tryAgain.performClick());
			// it fails again, and the button takes a tap again (its spinner is its second view)
			waitFor("second failure", () -> tryAgain.getChildAt(1).getVisibility() == View.GONE);
		} finally {
			http.removeContext("/home/meta");
		}
		// With the 503 handler gone, this tap loads the metadata for real, and the list is awaited
		// until it holds eight universities.
		ListView universities = (ListView) wizard.findViewById(R.id.university_list);
		assertTrue(tryAgain.performClick());
		waitFor("universities", () -> universities.getAdapter().getCount() == 8);
		((TextView) wizard.findViewById(R.id.university_search_field)).setText("otago");
		// The university filter is asserted at once, without waiting, so it must apply
		// synchronously: "otago" leaves one row.
		assertEquals(1, universities.getAdapter().getCount());
		pick(wizard, R.id.university_list, 0);

		// The complete button sends the profile; success is awaited through
		// LoginManager.currentMember.appUser.
		wizard.findViewById(R.id.profile_info_complete_button).performClick();
		waitFor("profile update", () -> LoginManager.currentMember.appUser);
		// Friend follows from the pick at position 2 of the relationship list, and student from
		// the studied-in-New-Zealand row.
		assertEquals("Friend", LoginManager.currentMember.relationship);
		assertTrue(LoginManager.currentMember.student);
		assertEquals("University of Otago", LoginManager.currentMember.university);
		assertTrue(wizard.isFinishing());

		Intent home = shadowOf(wizard).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The first getNextStartedActivity call here took MainActivity's intent, so null means the
		// wizard started it only once.
		assertNull("the main screen starts once", shadowOf(wizard).getNextStartedActivity());
		MainActivity after = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		// A fresh MainActivity built from that intent must now show FRAGMENT_MEMBER.
		shown(after, FragmentKeys.FRAGMENT_MEMBER);
	}

	/** The metadata as each caller gets it: fresh, then from memory; every load replaces the lists. */
	private static Object[] metadata() {
		// Slot 0 holds a copy of the universities or the word failed, slot 1 a copy of the
		// name-to-id map, and slot 2 updateRequired. The copies keep this call's values even if a
		// later load changes the lists it was given.
		final Object[] got = new Object[3];
		MetaDataManager.INSTANCE.getMetaData(RuntimeEnvironment.getApplication(), new MetaDataManager.CountriesAndUnisCallback() {
			public void onStart() {}
			public void onFail() { got[0] = "failed"; }
			public void onSuccess(ArrayList<String> countries, ArrayList<String> universities,
					HashMap<String, String> countriesHash, HashMap<String, String> universitiesHash, boolean updateRequired) {
				got[0] = new ArrayList<String>(universities);
				got[1] = new HashMap<String, String>(universitiesHash);
				got[2] = updateRequired;
			}
		});
		// The wait ends once slot 0 is set, by onSuccess or onFail; onStart sets nothing.
		waitFor("metadata", () -> got[0] != null);
		return got;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void metadataListsAndUpdateCheck() throws Exception {
		startServer();
		freshProcess();
		// The server reports the app's own VERSION.BUILD, so no update is required; 9.9.9 below is
		// expected to be newer and require one.
		StubServer.setAndroidVersion(AppManager.VERSION + "." + AppManager.BUILD); // the app's own
		Object[] first = metadata();
		assertEquals(8, ((List<String>) first[0]).size());
		assertEquals(false, first[2]);
		// This second call, with nothing reset, is the answer from memory, and it must agree on
		// the flag.
		assertEquals(false, metadata()[2]);
		// Each name's id is the one the university is stored under.
		String otago = ((Map<String, String>) first[1]).get("University of Otago");
		// The map's id for a name must equal University.fromName's uniId, so both sources give the
		// same id for a university.
		assertEquals(University.fromName("University of Otago").uniId, otago);

		// freshProcess comes before the version change so that the next call loads again instead
		// of answering from memory.
		freshProcess();
		StubServer.setAndroidVersion("9.9.9");
		Object[] again = metadata();
		// Only the flag changes with the version; the university list stays the same.
		assertEquals(first[0], again[0]);
		// A fresh load and the answer from memory both ask for the update.
		assertEquals(true, again[2]);
		assertEquals(true, metadata()[2]);

		// A load that fails after the countries is not kept: the next call asks again.
		freshProcess();
		HttpServer http = ReflectionHelpers.getStaticField(StubServer.class, "server");
		// The 503 handler covers the universities path alone; createContext would throw
		// IllegalArgumentException if the server already had a context with this exact path.
		http.createContext("/api/universities", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		try {
			assertEquals("failed", metadata()[0]);
			assertEquals("failed", metadata()[0]);
		} finally {
			// Removed in finally so that a failed assertion does not leave the server answering
			// 503.
			http.removeContext("/api/universities");
		}
	}
}
