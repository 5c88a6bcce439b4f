/*
 * Runs the start, login, registration, password reset and logout flows end to end. Each test
 * launches MainActivity through AppRun against the stub server, fills fields with type, presses
 * with tap, and reads the outcome from the shown fragment, the latest dialog or toast, a started
 * intent, or LoginManager.currentMember. Server answers arrive after tap returns, so results are
 * awaited with waitFor instead of read at once. setUp starts the server and clears the Facebook
 * token property, so a token set by one test does not carry into the next.
 */
package nz.co.prinotor.jobs;

import static nz.co.prinotor.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import nz.co.prinotor.R;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.activities.UpdateActivity;
import nz.co.prinotor.activities.profile.SetupProfileActivity;
import nz.co.prinotor.fragments.login.linkedinDialog.SocialAuthDialog;
import nz.co.prinotor.constants.FragmentKeys;
import nz.co.prinotor.managers.HTTPManager;
import nz.co.prinotor.managers.UserPrefsManager;
import nz.co.prinotor.managers.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The start and account jobs, each run from LaunchActivity against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	static final String LANDING = "Fragment_Login_Landing_Page";

	@Before
	public void setUp() throws Exception {
		startServer();
		System.clearProperty("prinotor.facebook.token");
	}

	/**
	 * Sets the text in one call; the view found by id is cast to TextView, which covers EditText.
	 */
	static void type(Fragment f, int id, String text) {
		((TextView) f.getView().findViewById(id)).setText(text);
	}

	static void tap(Fragment f, int id) {
		// performClick returns true only when a click listener ran, so tapping a view that has no
		// listener fails here; idle then runs the work posted by the click.
		assertTrue(f.getView().findViewById(id).performClick());
		idle();
	}

	/**
	 * Joins the dialog's texts with "|" in view order, usually title, message and button.
	 * Dismissing the dialog means the next call must wait for a newly shown dialog, because a
	 * dismissed one no longer counts as showing.
	 */
	static String dialogText() {
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		String text = String.join("|", texts(d.getWindow().getDecorView()));
		d.dismiss();
		return text;
	}

	static Fragment loginScreen(MainActivity main) {
		tap(shown(main, LANDING), R.id.signInButton);
		return shown(main, FragmentKeys.FRAGMENT_LOGIN);
	}

	/**
	 * True when no fragment has the tag or the fragment has been removed, so a screen that was
	 * left counts as gone.
	 */
	static boolean gone(MainActivity main, String tag) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
		return f == null || !f.isAdded();
	}

	static String title(MainActivity main) {
		return ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.actionBarTitle)).getText().toString();
	}

	@Test
	public void startLoggedOutThenLoggedIn() {
		MainActivity main = launch();
		// The exact list of texts, in order, on the logged-out landing page.
		assertEquals("[Prinotor, Join us, Sign in]", texts(shown(main, LANDING).getView()).toString());
		assertNull(LoginManager.currentMember);

		loggedInAs("token-anna");
		main = launch();
		shown(main, FragmentKeys.FRAGMENT_MEMBER);
		assertEquals("Members", title(main));
		assertEquals("Anna", LoginManager.currentMember.firstName);
		assertEquals("Anna Smith", ((TextView) main.findViewById(R.id.navDrawerProfileName)).getText().toString());
	}

	@Test
	public void updateRequiredScreenOpensTheStore() {
		// The server reports a higher app version, so launch starts UpdateActivity instead of
		// showing a screen.
		StubServer.setAndroidVersion("9.9.9");
		MainActivity main = launch();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());

		// Robolectric records the started activity but does not run it, so UpdateActivity is built
		// here from that same intent.
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
		assertTrue(texts(update.getWindow().getDecorView()).size() > 0);
		update.findViewById(R.id.update_button).performClick();
		Intent store = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=" + update.getPackageName()));
	}

	@Test
	public void landingPageJoinUsAndSignIn() {
		MainActivity main = launch();
		tap(shown(main, LANDING), R.id.joinUsButton);
		shown(main, FragmentKeys.FRAGMENT_REGISTER);
		assertEquals("Join us", title(main));

		// Back from Join us returns to the landing page, where Sign in is then tapped.
		main.onBackPressed();
		idle();
		loginScreen(main);
		assertEquals("Sign in", title(main));
	}

	@Test
	public void emailLogin() {
		MainActivity main = launch();
		Fragment login = loginScreen(main);

		// No checks in the app: empty fields go to the server, which refuses them.
		tap(login, R.id.signInButton);
		assertTrue(dialogText().contains("Error logging in"));

		type(login, R.id.emailInput, "anna@example.com");
		type(login, R.id.passwordInput, "wrong");
		tap(login, R.id.signInButton);
		// The dialog shows the HTTP reason of the 401, not the body's text.
		assertEquals("Error logging in|Unauthorized|OK", dialogText());
		assertEquals("Login Failed, please try again!", ShadowToast.getTextOfLatestToast());

		type(login, R.id.passwordInput, "anna1234");
		tap(login, R.id.signInButton);
		// Success is judged by the login fragment leaving the screen, and the toast is checked
		// after that.
		waitFor("login", () -> gone(main, FragmentKeys.FRAGMENT_LOGIN));
		assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
		assertTrue(gone(main, LANDING));
		shown(main, FragmentKeys.FRAGMENT_MEMBER);
		assertEquals("Anna", LoginManager.currentMember.firstName);
	}

	@Test
	public void facebookLogin() {
		MainActivity main = launch();
		Fragment login = loginScreen(main);

		// No token: the sign-in fails in the SDK and the app sends nothing.
		tap(login, R.id.facebookButton);
		// A null latest toast means no toast appeared at all, so no answer came back from the
		// server.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(gone(main, FragmentKeys.FRAGMENT_LOGIN));

		System.setProperty("prinotor.facebook.token", "fb-token-unknown");
		tap(login, R.id.facebookButton);
		// An unknown token reaches the server and is refused, with no member set.
		waitFor("refused", () -> "Login Failed, please try again!".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(LoginManager.currentMember);

		System.setProperty("prinotor.facebook.token", "fb-token-anna");
		tap(login, R.id.facebookButton);
		waitFor("login", () -> gone(main, FragmentKeys.FRAGMENT_LOGIN));
		assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
		assertEquals("Anna", LoginManager.currentMember.firstName);
	}

	/** Plays the browser in the LinkedIn dialog: follows its authorization URL to the callback. */
	static void signInAtLinkedIn() throws Exception {
		waitFor("LinkedIn dialog", () -> ShadowDialog.getLatestDialog() instanceof SocialAuthDialog && ShadowDialog.getLatestDialog().isShowing());
		WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
	}

	@Test
	public void linkedinLogin() throws Exception {
		MainActivity main = launch();
		Fragment login = loginScreen(main);

		// li-grace is refused at login, while li-ben below logs in as Ben.
		StubServer.setLinkedinUser("li-grace");
		tap(login, R.id.linkedinButton);
		signInAtLinkedIn();
		waitFor("refused", () -> "Login Failed, please try again!".equals(ShadowToast.getTextOfLatestToast()));

		StubServer.setLinkedinUser("li-ben");
		tap(login, R.id.linkedinButton);
		signInAtLinkedIn();
		waitFor("login", () -> gone(main, FragmentKeys.FRAGMENT_LOGIN));
		assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
		assertEquals("Ben", LoginManager.currentMember.firstName);
	}

	@Test
	public void registerThenProfileSetup() throws Exception {
		MainActivity main = launch();
		tap(shown(main, LANDING), R.id.joinUsButton);
		Fragment register = shown(main, FragmentKeys.FRAGMENT_REGISTER);

		tap(register, R.id.createAccountButton);
		// An empty form lists every missing field, each followed by a newline, in one dialog.
		assertEquals("Missing fields required|Email required\nPassword required\nConfirm password required\n"
				+ "First name required\nLast name required\nCity required\nCountry required\n|OK", dialogText());

		type(register, R.id.emailInput, "hana@example.com");
		type(register, R.id.passwordInput, "hana1234");
		type(register, R.id.confirmPasswordInput, "hana4321");
		type(register, R.id.fnameInput, "Hana");
		type(register, R.id.lnameInput, "Kato");
		type(register, R.id.cityInput, "Tokyo");
		tap(register, R.id.countryContainer);
		waitFor("country list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
		int japan = 0;
		while (!"Japan".equals(countries.getListView().getAdapter().getItem(japan))) japan++;
		shadowOf(countries).clickOnItem(japan);
		idle();
		assertEquals("Japan", ((TextView) register.getView().findViewById(R.id.countryText)).getText().toString());
		tap(register, R.id.createAccountButton);
		// With the other fields filled, the mismatch is the only problem reported.
		assertEquals("Missing fields required|Passwords do not match\n|OK", dialogText());

		type(register, R.id.confirmPasswordInput, "hana1234");
		tap(register, R.id.createAccountButton);
		waitFor("created", () -> "Account successfully created".equals(ShadowToast.getTextOfLatestToast()));
		// A new account has no finished profile: the setup wizard takes over.
		waitFor("wizard", () -> main.isFinishing());
		assertEquals(SetupProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Hana", LoginManager.currentMember.firstName);
		assertFalse(LoginManager.currentMember.appUser);
		// The placeholder picture went with the account.
		HttpURLConnection picture = (HttpURLConnection) new URL(startServerUrl() + "images/user/" + LoginManager.currentMember.image).openConnection();
		assertEquals(200, picture.getResponseCode());
	}

	@Test
	public void registerPrefilledFromLinkedIn() {
		MainActivity main = launch();
		Bundle extras = new Bundle();
		extras.putString("linkedinId", "li-grace");
		extras.putString("firstName", "Grace");
		extras.putString("lastName", "Lee");
		extras.putString("email", "grace@example.com");
		extras.putString("city", "Auckland");
		extras.putString("country", "New Zealand");
		extras.putString("dob", "1990-6-14");
		extras.putString("jobTitle", "Architect");
		// The extras fill the form as a LinkedIn sign-up would; each value must then appear among
		// the form's texts.
		main.showCreateAccountFragment(null, extras, true);
		Fragment register = shown(main, FragmentKeys.FRAGMENT_REGISTER);
		List<String> shownTexts = texts(register.getView());
		for (String t : new String[] { "Grace", "Lee", "grace@example.com", "Auckland", "New Zealand", "1990-6-14", "Architect" })
			assertTrue(t + " in " + shownTexts, shownTexts.contains(t));

		type(register, R.id.passwordInput, "grace123");
		type(register, R.id.confirmPasswordInput, "grace123");
		tap(register, R.id.createAccountButton);
		waitFor("created", () -> "Account successfully created".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Grace", LoginManager.currentMember.firstName);
	}

	/** Taps the button, then goes back from its screen. */
	static void leave(MainActivity main, Fragment f, int button) {
		tap(f, button);
		main.onBackPressed();
		idle();
	}

	/** Answers that come back after the person has left the screen that asked. */
	@Test
	public void answersAfterTheScreenIsLeft() {
		MainActivity main = launch();
		Bundle extras = new Bundle();
		for (String[] field : new String[][] { { "linkedinId", "li-grace" }, { "firstName", "Grace" }, { "lastName", "Lee" },
				{ "email", "grace@example.com" }, { "city", "Auckland" }, { "country", "New Zealand" } })
			extras.putString(field[0], field[1]);
		main.showCreateAccountFragment(null, extras, true);
		Fragment register = shown(main, FragmentKeys.FRAGMENT_REGISTER);
		type(register, R.id.passwordInput, "grace123");
		type(register, R.id.confirmPasswordInput, "grace123");
		beforeTheAnswer(() -> leave(main, register, R.id.createAccountButton));
		waitFor("account answer", () -> answered());
		// Leaving Join us before its answer means the answer logs no one in.
		assertNull(LoginManager.currentMember);

		tap(loginScreen(main), R.id.forgotYourPasswordText);
		Fragment forgot = shown(main, "Fragment_Forgot_Password");
		type(forgot, R.id.emailInput, "nobody@example.com");
		View reset = forgot.getView().findViewById(R.id.resetPasswordButton);
		beforeTheAnswer(() -> leave(main, forgot, R.id.resetPasswordButton));
		// The reset button view was found before leaving the screen, and it becomes visible again
		// once the answer has been handled.
		waitFor("reset answer", () -> reset.getVisibility() == View.VISIBLE);

		Fragment login = shown(main, FragmentKeys.FRAGMENT_LOGIN);
		System.setProperty("prinotor.facebook.token", "fb-token-anna");
		beforeTheAnswer(() -> leave(main, login, R.id.facebookButton));
		waitFor("Facebook answer", () -> LoginManager.currentMember != null);
		// Unlike account creation, the Facebook answer still logs the member in after its screen
		// was left.
		assertEquals("Anna", LoginManager.currentMember.firstName);
	}

	@Test
	public void forgotPassword() {
		MainActivity main = launch();
		tap(loginScreen(main), R.id.forgotYourPasswordText);
		Fragment forgot = shown(main, "Fragment_Forgot_Password");

		type(forgot, R.id.emailInput, "nobody@example.com");
		tap(forgot, R.id.resetPasswordButton);
		assertEquals("Error resetting password|There is no account with that email address|OK", dialogText());

		type(forgot, R.id.emailInput, "ben@example.com");
		tap(forgot, R.id.resetPasswordButton);
		waitFor("reset", () -> texts(forgot.getView()).contains("Success!"));
		assertTrue(texts(forgot.getView()).contains("Your reset password request has been sent to ben@example.com"));
		// A second tap after the success message leaves the forgot-password screen and returns to
		// login.
		tap(forgot, R.id.resetPasswordButton);
		assertTrue(gone(main, "Fragment_Forgot_Password"));
		shown(main, FragmentKeys.FRAGMENT_LOGIN);
	}

	static void drawer(MainActivity main, int item) {
		ListView list = (ListView) main.findViewById(R.id.navDrawerList);
		// Clicks a drawer position directly with no row view; in these tests position 4 opens My
		// Profile and position 7 logs out.
		list.performItemClick(null, item, item);
		idle();
	}

	@Test
	public void logoutFromProfileAndFromDrawer() {
		loggedInAs("token-anna");
		UserPrefsManager prefs = new UserPrefsManager(RuntimeEnvironment.getApplication());
		// A stored admin value is set so the logout's clearing of stored login data can be seen
		// below.
		prefs.setAdmin("1");
		prefs.commit();
		MainActivity main = launch();
		drawer(main, 4);
		Fragment profile = shown(main, FragmentKeys.FRAGMENT_MYPROFILE);
		assertTrue(texts(profile.getView()).contains("anna@example.com"));
		tap(profile, R.id.profile_logout_button);
		shown(main, LANDING);
		assertNull(LoginManager.currentMember);
		// Logout also drops HTTPManager's access token, not just the current member.
		assertNull(HTTPManager.getInstance().accessToken);
		// The stored login data goes with the login.
		assertEquals("nulladmin", new UserPrefsManager(main).getAdmin());

		loggedInAs("token-ben");
		MainActivity again = launch();
		shown(again, FragmentKeys.FRAGMENT_MEMBER);
		drawer(again, 7);
		shown(again, LANDING);
		assertNull(LoginManager.currentMember);
		assertEquals("", ((TextView) again.findViewById(R.id.navDrawerProfileName)).getText().toString());
	}

	@Test
	public void serverForcedRelogin() throws Exception {
		loggedInAs("token-anna");
		MainActivity main = launch();
		shown(main, FragmentKeys.FRAGMENT_MEMBER);

		// Another device ends the session.
		HttpURLConnection c = (HttpURLConnection) new URL(startServerUrl() + "api/user/logout").openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Access-Token", "token-anna");
		assertEquals(200, c.getResponseCode());

		// The next request is refused, which sends the app to the login screen with a toast and
		// clears the member.
		main.viewSingleUser("2");
		Fragment login = shown(main, FragmentKeys.FRAGMENT_LOGIN);
		assertEquals("You have been logged out from another device, please re-login.", ShadowToast.getTextOfLatestToast());
		assertNull(LoginManager.currentMember);

		type(login, R.id.emailInput, "anna@example.com");
		type(login, R.id.passwordInput, "anna1234");
		tap(login, R.id.signInButton);
		waitFor("login", () -> gone(main, FragmentKeys.FRAGMENT_LOGIN));
		shown(main, FragmentKeys.FRAGMENT_MEMBER);
	}

	/**
	 * Reads the base URL from the prinotor.server system property; paths are appended to it
	 * directly.
	 */
	static String startServerUrl() {
		return System.getProperty("prinotor.server");
	}
}
