/*
 * Checks the logged-in user's own profile against the stub server. Before each test the server is
 * started, with its base URL kept in server, and a stored login token is set, so AppRun.launch()
 * starts logged in. openProfile reaches the profile through the drawer; the edit test then fills
 * the edit form through its dialogs, saves, and checks the screen, LoginManager.currentMember and
 * the server's picture URL. The drawer, text, type and pickPicture helpers come from the static
 * import of EventsJobsTest.
 */
package nz.co.prinotor.jobs;

import static nz.co.prinotor.AppRun.texts;
import static nz.co.prinotor.AppRun.waitFor;
import static nz.co.prinotor.jobs.EventsJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import nz.co.prinotor.AppRun;
import nz.co.prinotor.R;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.managers.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** My profile: viewing it, contactable on and off, editing it; Terms & Conditions and Help. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	/**
	 * The base URL from AppRun.startServer, used to build the terms and picture addresses the app
	 * is expected to use.
	 */
	private String server;

	@Before
	public void start() throws Exception {
		server = AppRun.startServer();
		AppRun.loggedInAs("token-anna");
	}

	@Test
	public void viewContactableAndEditProfile() throws Exception {
		MainActivity main = AppRun.launch();
		View profile = openProfile(main);
		assertEquals(List.of("Anna Smith", "Designer, Harbour Design", "Other members can contact me", "anna@example.com",
				"Auckland, New Zealand", "Designer in Auckland, happy to meet new people."), texts(profile).subList(0, 6));

		// Contactable off, then on again: each tap sends the box's new state.
		CheckBox box = (CheckBox) profile.findViewById(R.id.profile_contactable_checkbox);
		assertTrue(box.isChecked());
		box.performClick();
		// The wait also needs the box visible again, so it ends only once the box is back on
		// screen, not merely when the flag has changed.
		waitFor("saved off", () -> box.getVisibility() == View.VISIBLE && !LoginManager.currentMember.contactable);
		box.performClick();
		waitFor("saved on", () -> box.getVisibility() == View.VISIBLE && LoginManager.currentMember.contactable);

		profile.findViewById(R.id.profile_edit_button).performClick();
		View edit = AppRun.shown(main, "Fragment_MyProfile_Edit").getView();
		assertEquals("12/4/1988 New Zealand University of Auckland",
				text(edit, R.id.DOBText) + " " + text(edit, R.id.countryText) + " " + text(edit, R.id.universityText));
		type(edit, R.id.fnameInput, "Annabel");
		type(edit, R.id.cityInput, "Sydney");
		edit.findViewById(R.id.DOBContainer).performClick();
		AppRun.idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 2 is March: the form shows 5/3/1990 and the member
		// stores 1990-03-05.
		date.updateDate(1990, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pickFromList(edit, R.id.countryContainer, "Australia");
		pickFromList(edit, R.id.universityContainer, "University of Otago");
		assertEquals("5/3/1990 Australia University of Otago",
				text(edit, R.id.DOBText) + " " + text(edit, R.id.countryText) + " " + text(edit, R.id.universityText));
		pickPicture(main, edit, R.id.chooseImageButton, 9003);
		// Saving goes back to the profile, and the wait needs the edit fragment removed so that a
		// half-done back step does not pass.
		edit.findViewById(R.id.saveChangesButton).performClick();
		waitFor("back on the profile", () -> AppRun.shown(main, "Fragment_MyProfile") != null
				&& main.getSupportFragmentManager().findFragmentByTag("Fragment_MyProfile_Edit") == null);
		assertEquals("Changes saved!", ShadowToast.getTextOfLatestToast());
		// The profile view taken before editing is the same object now shown again, so it carries
		// the saved name and city.
		assertEquals(List.of("Annabel Smith", "Designer, Harbour Design", "Other members can contact me", "anna@example.com",
				"Sydney, Australia"), texts(profile).subList(0, 5));
		assertEquals("1990-03-05", LoginManager.currentMember.getDOBString());
		assertEquals("University of Otago", LoginManager.currentMember.university);
		HttpURLConnection picture = (HttpURLConnection) new URL(server + "images/user/1").openConnection();
		// A 200 for the member's picture address shows that the chosen picture reached the server.
		assertEquals(200, picture.getResponseCode());
	}

	@Test
	public void contactableFailureShowsToast() throws Exception {
		MainActivity main = AppRun.launch();
		View profile = openProfile(main);
		CheckBox box = (CheckBox) profile.findViewById(R.id.profile_contactable_checkbox);
		// The server is stopped before the tap and restarted in finally, even if an assertion
		// fails.
		StubServer.stop();
		try {
			box.performClick();
			// The box showing again marks the request as finished, and only after that is the
			// toast read.
			waitFor("failed", () -> box.getVisibility() == View.VISIBLE);
			assertEquals("Setting contactable status failed, please try again", ShadowToast.getTextOfLatestToast());
		} finally {
			AppRun.startServer();
		}
	}

	@Test
	public void termsAndHelpFromTheDrawer() throws Exception {
		MainActivity main = AppRun.launch();
		drawer(main, "Terms & Conditions");
		WebView terms = (WebView) AppRun.shown(main, "Fragment_Metadata").getView().findViewById(R.id.webView);
		// The terms page is loaded into the WebView from the server's base URL plus terms.
		assertEquals(server + "terms", shadowOf(terms).getLastLoadedUrl());
		drawer(main, "Help");
		View help = AppRun.shown(main, "Fragment_Metadata").getView();
		assertEquals(List.of("help", "Log in with your email, Facebook or LinkedIn. Use Members to find people near you, "
				+ "Messages to talk to them, and Events and Businesses to see what is on. You can list your own event "
				+ "or business from those screens."), texts(help.findViewById(R.id.scrollview)));
	}

	private static View openProfile(MainActivity main) {
		drawer(main, "My Profile");
		View profile = AppRun.shown(main, "Fragment_MyProfile").getView();
		waitFor("profile", () -> texts(profile).contains("Anna Smith"));
		return profile;
	}

	/**
	 * Opens the field's list dialog, idles so it is shown, and clicks every item equal to item; if
	 * nothing matches, nothing is clicked and the field stays as it was.
	 */
	private static void pickFromList(View form, int field, String item) {
		form.findViewById(field).performClick();
		AppRun.idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (item.equals(items.getItemAtPosition(i)))
				shadowOf(items).performItemClick(i);
		AppRun.idle();
	}
}
