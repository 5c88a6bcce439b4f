/*
 * Drives the messaging screens end to end under Robolectric against the stub server, whose state
 * is static and shared by every test in the class. Each test calls launch(), which waits until the
 * start has stored an unread count of 2, then reaches the inbox through drawer row 3 and moves
 * into conversations from there. Loads are asynchronous, so each step polls with
 * MembersJobsTest.waitFor and checks rows as the strings that MembersJobsTest.rows builds.
 * Failures are forced by StubServer.stop() and undone by AppRun.startServer(), so a test must
 * restart the server before any step that needs a working answer.
 */
package nz.co.prinotor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnetia.appdatabase.DatabaseManager;

import java.util.List;

import nz.co.prinotor.AppRun;
import nz.co.prinotor.R;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.customViews.EndlessRefreshListView;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managers.UserPrefsManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** Jobs 17-19 and 23: the inbox with the drawer badge, a conversation, a reply. */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

	/**
	 * Builds the row's view from the adapter and passes it to performItemClick with the same
	 * position and id, so the drawer's listener gets what a real tap would give it; row 3 is the
	 * inbox in every test, and row 0 is used to leave it.
	 */
	private static void openDrawerItem(MainActivity main, int position) {
		ListView drawer = (ListView) main.findViewById(R.id.navDrawerList);
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
	}

	/** Anna starts the app with a stored login: two of her messages are unread (from Ben and from Chloe), and the start counts them. */
	static MainActivity launch() throws Exception {
		MainActivity main = MembersJobsTest.launchAnnaAt(-36.85, 174.76);
		// The count is stored after the activity is up, so returning without this wait would let
		// callers read the badge or the count before it becomes 2.
		MembersJobsTest.waitFor("counted", () -> new UserPrefsManager(main).getUnreadMessageCount() == 2);
		return main;
	}

	@Test
	public void inboxBadgeConversationAndReply() throws Exception {
		MainActivity main = launch();
		// The drawer's badge shows the 2.
		ListView drawer = (ListView) main.findViewById(R.id.navDrawerList);
		// The badge is taken from a fresh adapter view of row 3, so it reflects the adapter's
		// current count rather than whatever view is on screen.
		ImageView badge = (ImageView) drawer.getAdapter().getView(3, null, drawer).findViewById(R.id.icon);
		// This compares the resource the drawable was made from: with 2 unread, the drawable made
		// for two is expected.
		assertEquals(R.drawable.message_drawer_new_2, shadowOf(badge.getDrawable()).getCreatedFromResId());

		openDrawerItem(main, 3);
		MembersJobsTest.waitFor("inbox", () -> MembersJobsTest.rows(main, R.id.messagingListView).size() == 2);
		List<String> inbox = MembersJobsTest.rows(main, R.id.messagingListView);
		assertEquals("[Chloe Wong, Hello from Sydney! Do you know a good flat in Auckland?, Mar 4th 2015, 2:30 am]", inbox.get(0));
		assertTrue(inbox.get(1), inbox.get(1).startsWith("[Ben Taylor, Great, I'll bring a friend."));

		ListView list = (ListView) main.findViewById(R.id.messagingListView);
		// Position 2 opens the conversation of the second inbox row (the one checked as
		// inbox.get(1)), as the header asserted below confirms.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		// The wait asks for at least 2 rows and the exact 3 is asserted afterwards, so a slow load
		// fails on the assertion instead of hanging in the wait.
		MembersJobsTest.waitFor("conversation", () -> main.findViewById(R.id.conversationListView) != null
				&& MembersJobsTest.rows(main, R.id.conversationListView).size() >= 2);
		// Both sides, oldest first, under Ben's header; opening it leaves no unread messages on the badge.
		assertEquals(3, MembersJobsTest.rows(main, R.id.conversationListView).size());
		// AppRun.texts collects the texts of the whole window in order, so index 0 is the
		// conversation header.
		List<String> screen = AppRun.texts(main.getWindow().getDecorView());
		assertEquals(screen.toString(), "Ben Taylor", screen.get(0));
		assertTrue(screen.toString(), screen.contains("Block") && screen.contains("Send"));
		// Opening the conversation marks its messages read, so the stored count falls from 2 to 0.
		assertEquals(0, new UserPrefsManager(main).getUnreadMessageCount());

		EditText input = (EditText) main.findViewById(R.id.messageInput);
		// The reply's index comes from this count: with 3 rows before, the reply must be row 3 and
		// the total 4.
		int before = MembersJobsTest.rows(main, R.id.conversationListView).size();
		// This click happens while the input is still empty; had it sent something, the count
		// would pass before + 1 and the wait below would never be met.
		main.findViewById(R.id.sendMessageButton).performClick();
		input.setText("See you on Friday");
		main.findViewById(R.id.sendMessageButton).performClick();
		// The empty one sent nothing; the reply is added after the three others once page 1 reloads.
		MembersJobsTest.waitFor("reply", () -> MembersJobsTest.rows(main, R.id.conversationListView).size() == before + 1
				&& MembersJobsTest.rows(main, R.id.conversationListView).get(before).startsWith("[See you on Friday, Today"));
		// The input is cleared only after a send succeeds; the failure test below checks that the
		// text stays when sending fails.
		assertEquals("", input.getText().toString());
	}

	/**
	 * Delegates unchanged to MembersJobsTest.rows so the lambdas below stay short.
	 */
	private static List<String> rows(MainActivity main, int id) {
		return MembersJobsTest.rows(main, id);
	}

	/** Long-presses a row and confirms the dialog that asks; the progress dialog that follows. */
	private static Dialog deleteRow(MainActivity main, int id, int position) {
		ListView list = (ListView) main.findViewById(id);
		// The long-click listener is called directly with a fresh row view, and the positive
		// button of the latest AlertDialog confirms the delete.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the main looper, so the dialog that the confirm opens exists before it is
		// fetched.
		AppRun.idle();
		// The latest dialog after the confirm is the one the delete shows while it runs; the
		// failure test checks that it is a ProgressDialog.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Opens the inbox and then one conversation; the waits use "at least" because earlier posts
	 * may add rows beyond the two from the start.
	 */
	private static void openConversation(MainActivity main, int position) throws Exception {
		openDrawerItem(main, 3);
		MembersJobsTest.waitFor("inbox", () -> rows(main, R.id.messagingListView).size() >= 2);
		ListView list = (ListView) main.findViewById(R.id.messagingListView);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		MembersJobsTest.waitFor("conversation", () -> main.findViewById(R.id.conversationListView) != null
				&& rows(main, R.id.conversationListView).size() >= 2);
	}

	@Test
	public void olderPagesHeaderBlockAndDeleteAMessage() throws Exception {
		MainActivity main = launch();
		// Eleven messages to receiver 1 are posted straight to the stub server before the
		// conversation opens, so its messages span more than one page.
		for (int i = 1; i <= 11; i++) MembersJobsTest.post("token-ben", "messages/create", "ReceiverID=1&Message=Note+" + i);
		// The inbox keeps the rows that the start stored (Chloe's, Ben's) and adds his newest.
		openConversation(main, 2);
		// Page 1 holds Ben's ten newest and Anna's one; at the top, his older page comes above them.
		ListView list = (ListView) main.findViewById(R.id.conversationListView);
		// Scrolling to the top makes the list load the older page, bringing the rows from page 1's
		// 11 to 14.
		list.setSelection(0);
		MembersJobsTest.waitFor("older page", () -> rows(main, R.id.conversationListView).size() == 14);
		assertTrue(rows(main, R.id.conversationListView).get(0).startsWith("[Hi Anna, are you going"));

		// The assertions show that position 1 is the first row that rows returns: that message
		// goes, the count drops from 14 to 13, and the next message moves up to row 0.
		deleteRow(main, R.id.conversationListView, 1);
		MembersJobsTest.waitFor("deleted", () -> rows(main, R.id.conversationListView).size() == 13);
		assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(rows(main, R.id.conversationListView).get(0).startsWith("[Yes, see you there!"));

		// The first tap blocks, which hides the input bar; the second tap unblocks, which the
		// label checks.
		main.findViewById(R.id.blockContainer).performClick();
		MembersJobsTest.waitFor("blocked", () -> AppRun.texts(main.findViewById(R.id.blockContainer)).contains("Unblock"));
		assertEquals(android.view.View.GONE, main.findViewById(R.id.messageInputContainer).getVisibility());
		main.findViewById(R.id.blockContainer).performClick();
		MembersJobsTest.waitFor("unblocked", () -> AppRun.texts(main.findViewById(R.id.blockContainer)).contains("Block"));

		// The header opens the sender's member page, and after the unblock that page offers BLOCK
		// again.
		main.findViewById(R.id.deatsContainer).performClick();
		android.support.v4.app.Fragment member = AppRun.shown(main, "Fragment_Members_View_Single");
		MembersJobsTest.waitFor("member", () -> AppRun.texts(member.getView()).contains("Ben Taylor"));
		assertTrue(AppRun.texts(member.getView()).contains("BLOCK"));
	}

	@Test
	public void deleteAConversationAndStartOne() throws Exception {
		MainActivity main = launch();
		openDrawerItem(main, 3);
		MembersJobsTest.waitFor("inbox", () -> rows(main, R.id.messagingListView).size() == 2);
		// Position 1 deletes the inbox's first row, so only the second sender's row is left.
		deleteRow(main, R.id.messagingListView, 1);
		MembersJobsTest.waitFor("deleted", () -> rows(main, R.id.messagingListView).size() == 1);
		assertEquals("Conversation deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(rows(main, R.id.messagingListView).get(0).startsWith("[Ben Taylor"));

		main.findViewById(R.id.createMessageFooter).performClick();
		MembersJobsTest.waitFor("contacts", () -> main.findViewById(R.id.contactsListView) != null && rows(main, R.id.contactsListView).size() >= 4);
		ListView contacts = (ListView) main.findViewById(R.id.contactsListView);
		// Position 4 in the contacts list opens a new conversation with no messages, shown as the
		// placeholder row.
		contacts.performItemClick(contacts.getAdapter().getView(4, null, contacts), 4, 4);
		// The header's company line is filled only after the member loads, so its non-empty text
		// marks the load as finished.
		MembersJobsTest.waitFor("conversation", () -> main.findViewById(R.id.conversationListView) != null && main.findViewById(R.id.senderCompany) != null
				&& ((android.widget.TextView) main.findViewById(R.id.senderCompany)).length() > 0);
		assertEquals("[No messages yet. Say hello!, Emma Wilson, Recruiter, Wilson Recruitment, Block, Send]", AppRun.texts(main.getWindow().getDecorView()).toString());
		((EditText) main.findViewById(R.id.messageInput)).setText("Hi there");
		main.findViewById(R.id.sendMessageButton).performClick();
		// The first message sent replaces the placeholder, leaving exactly one row.
		MembersJobsTest.waitFor("sent", () -> rows(main, R.id.conversationListView).size() == 1);
		assertTrue(rows(main, R.id.conversationListView).get(0).startsWith("[Hi there, Today"));
	}

	@Test
	public void noReplyToTheUncontactableAndFailedRepliesAndDeletesChangeNothing() throws Exception {
		MainActivity main = launch();
		// David takes no messages: his conversation has no input bar.
		main.viewMessagingConversationFragment("4");
		MembersJobsTest.waitFor("David", () -> AppRun.texts(main.getWindow().getDecorView()).contains("David Brown"));
		assertFalse(main.findViewById(R.id.messageInputContainer).isShown());

		// With the server gone, a failed delete of a conversation, and below of a message, says so
		// and takes its progress dialog away.
		openDrawerItem(main, 3);
		MembersJobsTest.waitFor("inbox", () -> rows(main, R.id.messagingListView).size() >= 2);
		// The server is stopped only after the inbox has loaded, so only the delete fails.
		StubServer.stop();
		Dialog progress = deleteRow(main, R.id.messagingListView, 1);
		assertTrue(progress instanceof ProgressDialog);
		MembersJobsTest.waitFor("conversation kept", () -> "Conversation not deleted, please try again".equals(ShadowToast.getTextOfLatestToast()));
		// On failure the progress dialog is dismissed as well as the toast being shown.
		assertFalse(progress.isShowing());
		// The server comes back so that openConversation below can load.
		AppRun.startServer();

		// With the server gone, a reply to Ben fails with a toast; the input keeps the text.
		openConversation(main, 2);
		// Stopped after the conversation has loaded, so the send and the delete below both fail.
		StubServer.stop();
		EditText input = (EditText) main.findViewById(R.id.messageInput);
		input.setText("Are you there?");
		main.findViewById(R.id.sendMessageButton).performClick();
		MembersJobsTest.waitFor("failed", () -> "Message failed to send".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Are you there?", input.getText().toString());
		assertTrue(main.findViewById(R.id.sendMessageButton).isShown());
		// A failed send leaves the input text, the send button and the 3 rows as they were.
		assertEquals(3, rows(main, R.id.conversationListView).size());

		// The server is still down here, so this delete fails too and the row count stays at 3.
		progress = deleteRow(main, R.id.conversationListView, 1);
		MembersJobsTest.waitFor("message kept", () -> "Message not deleted, please try again".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
		assertEquals(3, rows(main, R.id.conversationListView).size());
	}

	@Test
	public void contactsBackFromASearchAFailedPullAndAnInboxLeftDuringADelete() throws Exception {
		MainActivity main = launch();
		openDrawerItem(main, 3);
		MembersJobsTest.waitFor("inbox", () -> rows(main, R.id.messagingListView).size() == 2);
		main.findViewById(R.id.createMessageFooter).performClick();
		MembersJobsTest.waitFor("contacts", () -> main.findViewById(R.id.contactsListView) != null && rows(main, R.id.contactsListView).size() >= 4);
		EndlessRefreshListView contacts = (EndlessRefreshListView) main.findViewById(R.id.contactsListView);
		// The wait lets the list finish loading its pages, so that all counts every contact.
		MembersJobsTest.waitFor("pages", () -> !contacts.isLoadingMore());
		int all = rows(main, R.id.contactsListView).size();
		// Back from a keyword search lists everyone again, with the box cleared.
		EditText search = (EditText) main.findViewById(R.id.contactKeywordInput);
		search.setText("chloe");
		// Calling onEditorAction with IME_ACTION_SEARCH starts the search as the keyboard's search
		// key would.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		MembersJobsTest.waitFor("found", () -> rows(main, R.id.contactsListView).size() == 1);
		// While a search is showing, back goes back to the full list and clears the box instead of
		// leaving the screen.
		main.onBackPressed();
		MembersJobsTest.waitFor("everyone", () -> rows(main, R.id.contactsListView).size() == all);
		assertEquals("", search.getText().toString());
		// With the server gone, a pull fails and its spinner stops.
		StubServer.stop();
		MembersJobsTest.pull(contacts);
		// The error view sits in the list's parent, not in the list, so it is looked up from
		// there.
		MembersJobsTest.waitFor("failed", () -> ((View) contacts.getParent()).findViewById(R.id.requestErrorView).isShown());
		assertFalse(contacts.isPullRefreshing());

		// Back in the inbox, Yes deletes a conversation and Anna leaves before the answer: its toast still shows.
		AppRun.startServer();
		// The server runs again and back returns to the inbox, so the delete below succeeds.
		main.onBackPressed();
		// The confirm, a switch to drawer row 0 and the pending transactions all run inside this
		// block, so the inbox fragment is gone when the answer arrives; the delete's toast must
		// still appear.
		AppRun.beforeTheAnswer(() -> {
			deleteRow(main, R.id.messagingListView, 1);
			openDrawerItem(main, 0);
			main.getSupportFragmentManager().executePendingTransactions();
		});
		MembersJobsTest.waitFor("deleted", () -> "Conversation deleted".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void conversationsThatFailOrAreLeftBeforeTheirAnswers() throws Exception {
		MainActivity main = launch();
		// Fay joins after the start, so the app has no row of her, and she blocks Anna: her conversation fails to load.
		JSONObject fay = new JSONObject(MembersJobsTest.post(null, "members/create", "Email=fay@example.com&Password=pw&FirstName=Fay")).getJSONObject("Object");
		// The new member blocks member 1, so the conversation opened below fails to load.
		MembersJobsTest.post(fay.getString("AccessToken"), "blockedMembers/block", "MemberID=1");
		main.viewMessagingConversationFragment(fay.getString("ID"));
		MembersJobsTest.waitFor("error", () -> AppRun.texts(main.getWindow().getDecorView()).contains("Error loading messages"));
		// Block does nothing without the member.
		main.findViewById(R.id.blockContainer).performClick();
		main.onBackPressed();

		// David's conversation (he takes no messages) is left before it loads.
		main.viewMessagingConversationFragment("4");
		// Running the transactions now creates the fragment's views, so the header TextView can be
		// taken before leaving.
		main.getSupportFragmentManager().executePendingTransactions();
		TextView name = (TextView) main.findViewById(R.id.senderCompany);
		main.onBackPressed();
		main.getSupportFragmentManager().executePendingTransactions();
		// The TextView kept from the left fragment still receives the name, so the load finishes
		// after the fragment has gone.
		MembersJobsTest.waitFor("loaded", () -> "David Brown".equals(name.getText().toString()));

		// Ben's conversation is left while Anna's block of him runs.
		for (int i = 1; i <= 11; i++) MembersJobsTest.post("token-ben", "messages/create", "ReceiverID=1&Message=Note+" + i);
		openConversation(main, 2);
		main.findViewById(R.id.blockContainer).performClick();
		main.onBackPressed();
		main.getSupportFragmentManager().executePendingTransactions();
		// The block is checked in the local database row of member 2, because the fragment was
		// left before the block's answer came.
		MembersJobsTest.waitFor("blocked", () -> DatabaseManager.getInstance().getFirstMatching("memberId", "2", KEAMember.class).blocked);
		// With the server gone, his older page fails and the paging ends; an unblock and a reply sent then fail after Anna left.
		openConversation(main, 2);
		StubServer.stop();
		EndlessRefreshListView list = (EndlessRefreshListView) main.findViewById(R.id.conversationListView);
		list.setSelection(0);
		MembersJobsTest.waitFor("failed", () -> AppRun.texts(main.getWindow().getDecorView()).contains("Error loading messages"));
		// After the older page fails, the list no longer reports itself as loading more, so paging
		// has ended.
		assertFalse(list.isLoadingMore());
		// The member is blocked at this point, so this tap tries to unblock, and it fails with the
		// block failure toast.
		main.findViewById(R.id.blockContainer).performClick();
		((EditText) main.findViewById(R.id.messageInput)).setText("Still there?");
		main.findViewById(R.id.sendMessageButton).performClick();
		main.onBackPressed();
		main.getSupportFragmentManager().executePendingTransactions();
		// showedToast matches any toast shown so far, so the two failures may arrive in either
		// order.
		MembersJobsTest.waitFor("both failed", () -> ShadowToast.showedToast("Blocking failed, please try again") && ShadowToast.showedToast("Message failed to send"));
	}
}
