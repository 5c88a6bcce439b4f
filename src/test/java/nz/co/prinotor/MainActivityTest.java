/*
 * Drives MainActivity under Robolectric against the stub server that AppRun starts before each
 * test, and judges each step by which fragment is the visible one on top and what text it shows.
 * Login state is set with AppRun.loggedInAs before launch. After launch, tap opens the drawer and
 * clicks the row with a given label, and shows waits until the fragment with a given tag is on top
 * and contains a given text. top scans the fragment manager's list from its end, so the last added
 * visible fragment counts as the current screen.
 */
package nz.co.prinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import nz.co.prinotor.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MainActivity hosts the screens: the start reaches the landing page, and the drawer opens each
 * top-level screen as a person taps it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String LANDING = "Fragment_Login_Landing_Page";

	/**
	 * Base URL returned by startServer; the terms check appends "terms" to it directly, so the URL
	 * loaded by the terms page must be exactly that base plus "terms".
	 */
	private String server;

	@Before
	public void server() throws Exception {
		server = AppRun.startServer();
	}

	@Test
	public void launchReachesTheLandingPage() {
		MainActivity main = AppRun.launch();

		Fragment landing = AppRun.shown(main, LANDING);
		// Being present is not enough: the landing fragment must be the topmost visible one.
		assertEquals(landing, top(main));
		assertTrue(AppRun.texts(landing.getView()).containsAll(Arrays.asList("Join us", "Sign in")));
	}

	@Test
	public void drawerOpensEachScreenLoggedIn() {
		AppRun.loggedInAs("token-anna");
		MainActivity main = AppRun.launch();
		// The home screen of a member is the list of members; the drawer shows who is logged in.
		shows(main, "Fragment_Members", "Ben Taylor");
		assertEquals("Anna Smith", ((TextView) main.findViewById(R.id.navDrawerProfileName)).getText().toString());

		tap(main, "Events");
		shows(main, "Fragment_Events", "Networking Evening");
		tap(main, "Businesses");
		shows(main, "Fragment_Businesses", "Harbour View Backpackers");
		tap(main, "Messages");
		shows(main, "Fragment_Messaging", "Chloe Wong");
		tap(main, "My Profile");
		Fragment profile = shows(main, "Fragment_MyProfile", "Anna Smith");
		assertTrue(((CheckBox) profile.getView().findViewById(R.id.profile_contactable_checkbox)).isChecked());
		tap(main, "Terms & Conditions");
		// Every string contains "", so here the wait depends only on the tag and visibility; the
		// page itself is checked through the WebView's last loaded URL.
		WebView terms = (WebView) shows(main, "Fragment_Metadata", "").getView().findViewById(R.id.webView);
		assertEquals(server + "terms", shadowOf(terms).getLastLoadedUrl());
		tap(main, "Help");
		shows(main, "Fragment_Metadata", "Use Members to find people near you");
		tap(main, "Members");
		shows(main, "Fragment_Members", "Ben Taylor");

		// Logout has to bring back the landing page and also empty the drawer's profile name.
		tap(main, "Logout");
		shows(main, LANDING, "Sign in");
		assertEquals("", ((TextView) main.findViewById(R.id.navDrawerProfileName)).getText().toString());
	}

	@Test
	public void membersLeadsToTheLandingPageLoggedOut() {
		MainActivity main = AppRun.launch();
		tap(main, "Events");
		shows(main, "Fragment_Events", "Networking Evening");

		tap(main, "Members");
		shows(main, LANDING, "Join us");
	}

	/** Opens the drawer with the action bar's menu button and taps the row with this label. */
	private static void tap(MainActivity main, String label) {
		// The menu button sits in the action bar's custom view, not in the activity's layout.
		main.getSupportActionBar().getCustomView().findViewById(R.id.actionBarMenuButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the drawer slides open

		ListView list = (ListView) main.findViewById(R.id.navDrawerList);
		for (int i = 0; i < list.getCount(); i++) {
			// A row matches only when its adapter item equals the label, so only String items can
			// match.
			if (label.equals(list.getItemAtPosition(i))) {
				// getView with a null convert view builds a fresh row view, so the click works
				// whether or not that row is laid out on screen.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				AppRun.idle();
				return;
			}
		}
		// An unknown label fails the test and names the missing row.
		throw new AssertionError("no drawer row " + label);
	}

	/** Waits until the screen under the tag is the one on top and shows the text. */
	private static Fragment shows(MainActivity main, String tag, String text) {
		AppRun.waitFor(tag + " shows " + text, () -> {
			Fragment f = top(main);
			// All four must hold at once: a fragment exists, it has the tag, it is visible, and
			// its texts joined by newlines contain the wanted text.
			return f != null && tag.equals(f.getTag()) && f.isVisible() && String.join("\n", AppRun.texts(f.getView())).contains(text);
		});
		// top is read again after the wait, so the result is the fragment that met the condition,
		// provided nothing changed in between.
		return top(main);
	}

	private static Fragment top(MainActivity main) {
		List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
		// Scans from the newest entry back; null entries in the list are skipped.
		for (int i = fragments.size() - 1; i >= 0; i--) {
			if (fragments.get(i) != null && fragments.get(i).isVisible()) return fragments.get(i);
		}
		return null;
	}
}
