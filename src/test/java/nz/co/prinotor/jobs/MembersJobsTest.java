package nz.co.prinotor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nz.co.prinotor.AppRun;
import nz.co.prinotor.R;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.fragments.members.cells.BlockedMemberCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 14-16, 39: the members list by location, a member's screen, blocking. */
@RunWith(RobolectricTestRunner.class)
public class MembersJobsTest {

	/** Anna's device has a fix in Wellington, then she opens the app. */
	static MainActivity launchAnnaAt(double lat, double lng) throws Exception {
		AppRun.startServer();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		AppRun.loggedInAs("token-anna");
		return AppRun.launch();
	}

	/** Lets the clock run (the screens wait for a location fix with delayed posts) until the condition holds. */
	static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				AppRun.idle();
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting: " + what);
	}

	/** The rows of a list as drawn: cell class and texts. */
	static List<String> rows(MainActivity main, int id) {
		ListView list = (ListView) main.findViewById(id);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (adapter.isEnabled(i)) rows.add((row instanceof BlockedMemberCell ? "blocked " : "") + AppRun.texts(row));
		}
		return rows;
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
}
