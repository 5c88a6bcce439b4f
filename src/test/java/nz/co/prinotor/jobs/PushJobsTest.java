package nz.co.prinotor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.gcm.GcmIntentService;
import nz.co.prinotor.managers.UserPrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 24 and 23: a push received while logged in. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	@Test
	public void pushShowsNotificationAndUpdatesBadge() throws Exception {
		MainActivity main = MembersJobsTest.launchAnnaAt(-36.85, 174.76);
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("nz.co.prinotor")
				.putExtra("unread", "3").putExtra("title", "Ben Taylor").putExtra("message", "Running late").putExtra("from_id", "2");
		app.sendBroadcast(push);
		MembersJobsTest.waitFor("receiver starts the service", () -> shadowOf(app).peekNextStartedService() != null);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// The system runs the service with what the receiver passed on.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();

		assertEquals(3, new UserPrefsManager(main).getUnreadMessageCount());
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertNotNull(shown);
		assertEquals("Ben Taylor", shadowOf(shown).getContentTitle().toString());
		assertEquals("Running late", shadowOf(shown).getContentText().toString());
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("2", open.getStringExtra("senderId"));
		assertEquals("newMessage", open.getStringExtra("action"));
	}
}
