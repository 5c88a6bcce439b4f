/*
 * Tests what happens when a push arrives while the user is logged in. Each push is a broadcast
 * with the RECEIVE action, the app's package as category, and extras for unread, title, message
 * and from_id. runService takes the service that the receiver started, checks that it is
 * GcmIntentService, runs its onHandleIntent directly, and returns the notification posted under
 * NOTIFICATION_ID. The first test checks the unread count and the notification with its tap
 * intent; the second checks the registration sent to the stub server, the reload of an open
 * conversation, and a new activity opened from the tap intent.
 */
package nz.co.prinotor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import android.widget.ListView;
import android.widget.TextView;

import nz.co.prinotor.AppRun;
import nz.co.prinotor.R;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.gcm.GcmIntentService;
import nz.co.prinotor.managers.UserPrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** Jobs 24 and 23: a push received while logged in. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	@Test
	public void pushShowsNotificationAndUpdatesBadge() throws Exception {
		// The start has counted Anna's two unread messages; the push brings the count it gives.
		MainActivity main = MessagingJobsTest.launch();
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("nz.co.prinotor")
				.putExtra("unread", "3").putExtra("title", "Ben Taylor").putExtra("message", "Running late").putExtra("from_id", "2");
		app.sendBroadcast(push);
		Notification shown = runService(app);

		// The stored count was 2 after the start; the push's unread extra of 3 replaces it.
		assertEquals(3, new UserPrefsManager(main).getUnreadMessageCount());
		assertNotNull(shown);
		assertEquals("Ben Taylor", shadowOf(shown).getContentTitle().toString());
		assertEquals("Running late", shadowOf(shown).getContentText().toString());
		// The tap intent carries the sender id taken from from_id and the action newMessage, which
		// the second test uses to open the conversation.
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("2", open.getStringExtra("senderId"));
		assertEquals("newMessage", open.getStringExtra("action"));
	}

	@Test
	public void pushRefreshesTheOpenConversationAndItsNotificationOpensIt() throws Exception {
		MainActivity main = MembersJobsTest.launchAnnaAt(-36.85, 174.76);
		ListView drawer = (ListView) main.findViewById(R.id.navDrawerList);
		drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
		MembersJobsTest.waitFor("inbox", () -> MembersJobsTest.rows(main, R.id.messagingListView).size() == 2);
		// Opening the inbox registered for pushes and sent the id, with the position, to the server.
		String regId = new UserPrefsManager(main).getGCMId();
		// The stub server's record of member 1 is read by reflection; the wait ends when its
		// androidId matches the stored GCM id.
		MembersJobsTest.waitFor("id sent", () -> regId.equals(ReflectionHelpers.getField(anna(), "androidId")));
		// The stored latitude must match the one the app was launched at, within 0.001.
		assertEquals(-36.85, (double) ReflectionHelpers.getField(anna(), "lat"), 0.001);

		main.viewMessagingConversationFragment("2");
		MembersJobsTest.waitFor("conversation", () -> main.findViewById(R.id.conversationListView) != null
				&& MembersJobsTest.rows(main, R.id.conversationListView).size() == 3);
		// The message is posted to the server before the push, so the reload that the push
		// triggers finds 4 rows.
		MembersJobsTest.post("token-ben", "messages/create", "ReceiverID=1&Message=Running+late");
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("nz.co.prinotor")
				.putExtra("unread", "1").putExtra("title", "Ben Taylor").putExtra("message", "Running late").putExtra("from_id", "2"));
		Notification shown = runService(app);
		// The open conversation reloads (and, being read, clears the notification).
		MembersJobsTest.waitFor("refreshed", () -> MembersJobsTest.rows(main, R.id.conversationListView).size() == 4);

		// Tapped, the notification opens the same conversation.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		// A new activity is built and set up with the tap intent; it must open the conversation on
		// its own, with the same 4 rows and sender header.
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		MembersJobsTest.waitFor("opened", () -> opened.findViewById(R.id.conversationListView) != null
				&& MembersJobsTest.rows(opened, R.id.conversationListView).size() == 4);
		assertEquals("Ben Taylor", ((TextView) opened.findViewById(R.id.senderCompany)).getText().toString());
	}

	/**
	 * The system runs the service with what the receiver passed on, on a thread of its own: the
	 * notification is read as posted, before the main thread goes on (an open conversation that
	 * reloads clears it).
	 */
	private static Notification runService(Application app) throws Exception {
		// The started service shows up only after the broadcast is delivered, so this waits for
		// it; peek leaves it queued, and the get below removes it.
		MembersJobsTest.waitFor("receiver starts the service", () -> shadowOf(app).peekNextStartedService() != null);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started).create().get();
		// create() runs only onCreate, so the protected onHandleIntent is called by reflection
		// with the started intent, as the system would do on its worker thread.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, started));
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	/**
	 * Reads the stub server's static store and its members map by reflection, and returns the
	 * entry keyed "1", the logged-in member.
	 */
	private static Object anna() {
		Object store = ReflectionHelpers.getStaticField(StubServer.class, "store");
		return ((java.util.Map<?, ?>) ReflectionHelpers.getField(store, "members")).get("1");
	}
}
