package nz.co.prinotor.jobs;

import static nz.co.prinotor.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import nz.co.prinotor.R;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.activities.profile.SetupProfileActivity;
import nz.co.prinotor.constants.FragmentKeys;
import nz.co.prinotor.managers.login.LoginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The profile-setup wizard, as a new account whose profile is not finished meets it at the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AccountJobsTest.SandboxDrawableInflater.class)
public class SetupWizardJobTest {

	/** A new account made on the server as another device would; its access token. */
	private static String newAccount(String base) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "api/members/create").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("Email=ivy%40example.com&Password=ivy12345&FirstName=Ivy&Surname=Ngata&LocationCity=Perth&Country=Australia"
					.getBytes(StandardCharsets.UTF_8));
		}
		JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		return reply.getJSONObject("Object").getString("AccessToken");
	}

	private static void pick(Activity wizard, int list, int position) {
		ListView view = (ListView) wizard.findViewById(list);
		assertTrue(view.performItemClick(null, position, position));
		idle();
	}

	@Test
	public void setupWizardFinishesTheProfile() throws Exception {
		String base = startServer();
		AccountJobsTest.freshProcess();
		loggedInAs(newAccount(base));
		MainActivity main = launch();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SetupProfileActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(LoginManager.currentMember.appUser);

		SetupProfileActivity wizard = Robolectric.buildActivity(SetupProfileActivity.class, next).setup().get();
		pick(wizard, R.id.relationship_list, 2); // a friend of New Zealand is asked the nationality

		ListView nationalities = (ListView) wizard.findViewById(R.id.nationality_list);
		((TextView) wizard.findViewById(R.id.nationality_search_field)).setText("austr");
		waitFor("nationality search", () -> nationalities.getAdapter().getCount() == 2);
		pick(wizard, R.id.nationality_list, 0);
		pick(wizard, R.id.more_info_list, 0); // studied in New Zealand

		ListView universities = (ListView) wizard.findViewById(R.id.university_list);
		waitFor("universities", () -> universities.getAdapter().getCount() == 8);
		((TextView) wizard.findViewById(R.id.university_search_field)).setText("otago");
		assertEquals(1, universities.getAdapter().getCount());
		pick(wizard, R.id.university_list, 0);

		wizard.findViewById(R.id.profile_info_complete_button).performClick();
		waitFor("profile update", () -> LoginManager.currentMember.appUser);
		assertEquals("Friend", LoginManager.currentMember.relationship);
		assertTrue(LoginManager.currentMember.student);
		assertTrue(wizard.isFinishing());

		Intent home = shadowOf(wizard).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		MainActivity after = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		shown(after, FragmentKeys.FRAGMENT_MEMBER);
	}
}
