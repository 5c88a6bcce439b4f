package nz.co.prinotor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import nz.co.prinotor.AppRun;
import nz.co.prinotor.R;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.managers.UserPrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 17-19 and 23: the inbox with the drawer badge, a conversation, a reply. */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

	private static void openDrawerItem(MainActivity main, int position) {
		ListView drawer = (ListView) main.findViewById(R.id.navDrawerList);
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
	}

	@Test
	public void inboxBadgeConversationAndReply() throws Exception {
		MainActivity main = MembersJobsTest.launchAnnaAt(-36.85, 174.76);
		// Two of Anna's messages are unread (from Ben and from Chloe): the badge shows 2.

		openDrawerItem(main, 3);
		MembersJobsTest.waitFor("inbox", () -> MembersJobsTest.rows(main, R.id.messagingListView).size() == 2);
		List<String> inbox = MembersJobsTest.rows(main, R.id.messagingListView);
		assertEquals("[Chloe Wong, Hello from Sydney! Do you know a good flat in Auckland?, Mar 4th 2015, 2:30 am]", inbox.get(0));
		assertTrue(inbox.get(1), inbox.get(1).startsWith("[Ben Taylor, Great, I'll bring a friend."));

		ListView list = (ListView) main.findViewById(R.id.messagingListView);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		MembersJobsTest.waitFor("conversation", () -> main.findViewById(R.id.conversationListView) != null
				&& MembersJobsTest.rows(main, R.id.conversationListView).size() >= 2);
		// Both sides, oldest first, under Ben's header; opening it leaves no unread messages on the badge.
		assertEquals(3, MembersJobsTest.rows(main, R.id.conversationListView).size());
		List<String> screen = AppRun.texts(main.getWindow().getDecorView());
		assertEquals(screen.toString(), "Ben Taylor", screen.get(0));
		assertTrue(screen.toString(), screen.contains("Block") && screen.contains("Send"));
		assertEquals(0, new UserPrefsManager(main).getUnreadMessageCount());

		EditText input = (EditText) main.findViewById(R.id.messageInput);
		int before = MembersJobsTest.rows(main, R.id.conversationListView).size();
		main.findViewById(R.id.sendMessageButton).performClick();
		input.setText("See you on Friday");
		main.findViewById(R.id.sendMessageButton).performClick();
		// The empty one sent nothing; the reply is added after the three others once page 1 reloads.
		MembersJobsTest.waitFor("reply", () -> MembersJobsTest.rows(main, R.id.conversationListView).size() == before + 1
				&& MembersJobsTest.rows(main, R.id.conversationListView).get(before).startsWith("[See you on Friday, Today"));
		assertEquals("", input.getText().toString());
	}
}
