/*
 * Drives the members screens: the list ordered by distance from a faked GPS fix, paging with a
 * failing page, pull to refresh, keyword search, a member's own screen, and blocking and
 * unblocking. launchAnnaAt starts the stub server, registers any extra members, plants a
 * last-known location in the shadow LocationManager, sets the session token and launches
 * MainActivity, in that order, so the app finds the fix and the token when it starts. This file's
 * waitFor also advances the main looper's clock, which these screens need because they wait for a
 * location fix with delayed posts. rows reads each list row as drawn, marking blocked cells.
 */
package nz.co.prinotor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import nz.co.prinotor.AppRun;
import nz.co.prinotor.R;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.customViews.EndlessRefreshListView;
import nz.co.prinotor.fragments.members.cells.BlockedMemberCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** Jobs 14-16, 39: the members list by location, a member's screen, blocking. */
@RunWith(RobolectricTestRunner.class)
public class MembersJobsTest {

	/** Anna's device has a fix in Wellington, then she opens the app. */
	static MainActivity launchAnnaAt(double lat, double lng, String... newMembers) throws Exception {
		// The server starts first because register posts to it.
		AppRun.startServer();
		for (String name : newMembers) register(name, "Queenstown");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		// The fix is stamped with the current time and set as the GPS provider's last known
		// location.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		AppRun.loggedInAs("token-anna");
		return AppRun.launch();
	}

	/** Lets the clock run (the screens wait for a location fix with delayed posts) until the condition holds. */
	static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// As AppRun.waitFor: a bound in real time, as the answers come in real time.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			// Each pass moves the paused looper's clock on by 100 ms, running the delayed posts
			// due in that window. The whole wait is bounded by 20 s of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				// Once the condition holds, idle runs whatever is still queued, so the next step
				// starts from a settled screen.
				AppRun.idle();
				return;
			}
			// The short real sleep gives the server's and the app's background threads time to
			// answer between passes.
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting: " + what);
	}

	/** The rows of a list as drawn: cell class and texts. */
	static List<String> rows(MainActivity main, int id) {
		ListView list = (ListView) main.findViewById(id);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		// A list with no adapter yet gives an empty list instead of throwing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// Only enabled positions are kept, so disabled ones drop out. Blocked cells get a
			// "blocked " prefix before the list's string form, for example "blocked [Ethan Clark,
			// Student]".
			if (adapter.isEnabled(i)) rows.add((row instanceof BlockedMemberCell ? "blocked " : "") + AppRun.texts(row));
		}
		return rows;
	}

	/** A request to the stub server as the app makes it, with the Access-Token of a member (or none). */
	static String post(String token, String path, String form) throws Exception {
		// The base URL comes from the prinotor.server system property, not from a field.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("prinotor.server") + "api/" + path).openConnection();
		// Enabling output makes HttpURLConnection send a POST with the form as its body.
		c.setDoOutput(true);
		if (token != null) c.setRequestProperty("Access-Token", token);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		// From status 400 up the error stream is read, so a refusal returns its body instead of
		// throwing.
		return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8");
	}

	static void register(String first, String city) throws Exception {
		// Every registered member gets the surname "New", so "Leo" appears in the list as "Leo
		// New".
		post(null, "members/create", "Email=" + first + "@example.com&Password=pw&FirstName=" + first + "&Surname=New&LocationCity=" + city + "&Country=New+Zealand");
	}

	static void pull(ListView list) {
		long t = android.os.SystemClock.uptimeMillis();
		// A press at y 10, moves to 30 and then to 400, and a release: a 390-pixel downward drag
		// over 150 ms.
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 10, 30, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, 10, 400, 0));
	}

	@Test
	public void searchPagingAndPullToRefresh() throws Exception {
		// Seven members are added to the five already seeded, making 12, so the first page of 10
		// fills and two are left for the next.
		MainActivity main = launchAnnaAt(-41.29, 174.78, "Fay", "Gus", "Hana", "Ivan", "Jo", "Kim", "Leo");
		waitFor("page 1", () -> rows(main, R.id.membersListView).size() >= 10);
		// Scrolled to the end, the next page comes: the two that page 1 had no room for.
		ListView list = (ListView) main.findViewById(R.id.membersListView);
		// The server can't answer at first: the error view shows, and its try again brings that page.
		HttpServer http = ReflectionHelpers.getStaticField(StubServer.class, "server");
		// The longest matching context wins, so this 503 handler takes every members request until
		// it is removed in finally.
		http.createContext("/api/members", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		View failed = ((View) list.getParent()).findViewById(R.id.requestErrorView);
		try {
			// Selecting the last row scrolls to the end, which asks for the page that fails.
			list.setSelection(list.getCount() - 1);
			waitFor("error view", () -> failed.getVisibility() == View.VISIBLE);
			assertFalse(((EndlessRefreshListView) list).isLoadingMore());
		} finally {
			http.removeContext("/api/members");
		}
		failed.findViewById(R.id.errorRequestionTryAgainButton).performClick();
		// After the retry the two remaining members join, giving 12 rows.
		waitFor("page 2", () -> rows(main, R.id.membersListView).size() == 12);
		assertTrue(rows(main, R.id.membersListView).toString().contains("Leo New"));

		// Ben changes his job and Mia joins; pulling the list down brings Ben's change (page 1 again), not Mia.
		post("token-ben", "members/me/update", "JobTitle=Partner");
		register("Mia", "Nelson");
		// The list is scrolled to the top and settled before the pull, so the drag is read as a
		// pull refresh.
		list.setSelection(0);
		AppRun.idle();
		pull(list);
		waitFor("refreshed", () -> rows(main, R.id.membersListView).toString().contains("Ben Taylor, Partner"));
		assertFalse(rows(main, R.id.membersListView).toString().contains("Mia"));
		// A search for her finds her.
		EditText search = (EditText) main.findViewById(R.id.memberKeywordInput);
		search.setText("mia nelson");
		// The IME search action sends the typed keywords to the server as a search.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("found", () -> rows(main, R.id.membersListView).contains("[Nelson, New Zealand, Mia New]"));
	}

	@Test
	public void membersListNearestFirstWithBlockedMembersDrawnAsBlocked() throws Exception {
		MainActivity main = launchAnnaAt(-41.29, 174.78);
		// The blocked list comes after the profile, and the distances with the location fix.
		waitFor("members listed", () -> rows(main, R.id.membersListView).toString().matches("\\[\\[500, m away.*blocked.*"));
		List<String> rows = rows(main, R.id.membersListView);
		// David is in Wellington, 500 m away; Ethan (Auckland) is blocked by Anna; the far ones show their city.
		assertEquals("[500, m away, David Brown, Engineer, Capital Builders]", rows.get(0));
		assertEquals("blocked [Ethan Clark, Student]", rows.get(1));
		assertTrue(rows.get(2), rows.get(2).startsWith("[Sydney, Australia, Chloe Wong"));
		assertTrue(rows.get(4), rows.get(4).startsWith("[London, United Kingdom, Ben Taylor"));
	}

	@Test
	public void viewBlockAndUnblockAMember() throws Exception {
		// 47 km south of David.
		MainActivity main = launchAnnaAt(-41.71, 174.78);
		waitFor("members listed", () -> rows(main, R.id.membersListView).size() == 5);
		ListView list = (ListView) main.findViewById(R.id.membersListView);
		// Adapter position 1 is the row that rows reports first, since rows skips disabled
		// positions.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		android.support.v4.app.Fragment member = AppRun.shown(main, "Fragment_Members_View_Single");
		waitFor("member", () -> AppRun.texts(member.getView()).contains("David Brown"));
		assertEquals("[CONTACT, BLOCK, David Brown, Engineer, Capital Builders, 47, km away, Engineer in Wellington. Not taking messages at the moment.]",
				AppRun.texts(member.getView()).toString());
		// Blocked from his screen: the button turns to UNBLOCK and the list draws him blocked.
		member.getView().findViewById(R.id.blockContainer).performClick();
		// texts compares whole strings, so "UNBLOCK" and "BLOCK" are told apart here and in the
		// waits below.
		waitFor("blocked", () -> AppRun.texts(member.getView()).contains("UNBLOCK"));
		main.onBackPressed();
		AppRun.idle();
		// Going back, the list redraws the member with a blocked cell.
		waitFor("drawn blocked", () -> rows(main, R.id.membersListView).get(0).startsWith("blocked"));
		assertEquals("blocked [David Brown, Engineer, Capital Builders]", rows(main, R.id.membersListView).get(0));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		android.support.v4.app.Fragment again = AppRun.shown(main, "Fragment_Members_View_Single");
		waitFor("member", () -> AppRun.texts(again.getView()).contains("UNBLOCK"));
		again.getView().findViewById(R.id.blockContainer).performClick();
		waitFor("unblocked", () -> AppRun.texts(again.getView()).contains("BLOCK"));
		main.onBackPressed();
		waitFor("drawn unblocked", () -> !rows(main, R.id.membersListView).get(0).startsWith("blocked"));

		// Before David's answer comes, CONTACT and BLOCK do nothing.
		AppRun.beforeTheAnswer(() -> {
			// All three taps run before the member's details arrive; the wait that follows finds
			// the same screen showing BLOCK, not UNBLOCK, so the block tap did nothing.
			list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
			View loading = AppRun.shown(main, "Fragment_Members_View_Single").getView();
			loading.findViewById(R.id.contactContainer).performClick();
			loading.findViewById(R.id.blockContainer).performClick();
		});
		android.support.v4.app.Fragment third = AppRun.shown(main, "Fragment_Members_View_Single");
		waitFor("member", () -> AppRun.texts(third.getView()).contains("BLOCK"));
		// Anna's session ends on another device; she taps BLOCK and leaves before the answer.
		post("token-anna", "user/logout", "");
		AppRun.beforeTheAnswer(() -> {
			third.getView().findViewById(R.id.blockContainer).performClick();
			main.onBackPressed();
			AppRun.idle();
		});
		// Waits for the pending answer to arrive after the screen was left; the list still holds
		// its five rows.
		waitFor("answered", AppRun::answered);
		assertEquals(5, rows(main, R.id.membersListView).size());
	}
}
