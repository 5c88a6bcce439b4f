/*
 * Exercises the stored entity classes against the database that ContentManager sets up. It covers
 * upserts by server id, changes that wait in a queue until saved, field parsing, and list helpers
 * that put an All entry first. setUp points ContentManager at the Robolectric application before
 * every test. tearDown clears LoginManager.currentMember, which message parsing uses to pick the
 * other party.
 */
package nz.co.prinotor.managed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valnetia.appdatabase.DatabaseManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import nz.co.prinotor.MyApplication;
import nz.co.prinotor.managers.ContentManager;
import nz.co.prinotor.managers.login.LoginManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The entities as the app stores them: the database that ContentManager sets up for MyApplication. */
@RunWith(RobolectricTestRunner.class)
public class ManagedEntitiesTest {

	@Before
	public void setUp() throws Exception {
		// MyApplication.onCreate made the set-up, but only the JVM's first ContentManager.setContext
		// counts and another test class may have set up its own database since: made again here
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		// The private context field is nulled through reflection so that the next setContext is
		// treated as the first and builds the database for this application.
		Field context = ContentManager.class.getDeclaredField("context");
		context.setAccessible(true);
		context.set(ContentManager.getInstance(), null);
		ContentManager.getInstance().setContext(RuntimeEnvironment.getApplication());
		DatabaseManager db = DatabaseManager.getInstance();
		// The name check and the managed-class check fail if ContentManager set up a different
		// database or left one of these classes out.
		assertEquals("kea-android", db.getName());
		assertTrue(db.getManagedClasses().containsAll(Arrays.asList(KEAMember.class, KEAMessage.class,
				KEACountry.class, EventType.class, BusinessType.class)));
	}

	@After
	public void tearDown() {
		// Cleared because a test sets it, and message parsing would otherwise see the last test's
		// member.
		LoginManager.currentMember = null;
	}

	private static JSONObject json(String text) throws Exception {
		return new JSONObject(text);
	}

	/**
	 * Reads every stored row of a class as instances, unlike the raw count used below.
	 */
	private static <T extends com.valnetia.appdatabase.managed.ManagedObject> List<T> all(Class<T> c) {
		return DatabaseManager.getInstance().getAllOfClass(c);
	}

	@Test
	public void membersAndMessagesAreUpsertedByIdAndBatchedUntilSaved() throws Exception {
		// AppUser "1" parses as true and DateOfBirth "1990-3-5" comes back padded as "1990-03-05".
		KEAMember me = KEAMember.fromJSON(json("{\"ID\":7,\"FirstName\":\"Anna\",\"Surname\":\"Smith\","
				+ "\"DateOfBirth\":\"1990-3-5\",\"AppUser\":\"1\",\"Distance\":2.5}"), true);
		assertEquals(1, all(KEAMember.class).size());
		assertEquals("Anna Smith", me.getFullname());
		assertEquals("1990-03-05", me.getDOBString());
		assertTrue(me.appUser);

		// save=false: queued until the save (a new id is not stored before it); a missing Distance keeps the last one
		KEAMember.fromJSON(json("{\"ID\":\"7\",\"FirstName\":\"Annie\",\"DateOfBirth\":\"0000-00-00\",\"AppUser\":false}"), false);
		// Id 7 is given as the string "7" above and still updates the numeric-id row; id 8 has no
		// Distance and no earlier row, so after saving its distance reads "-1".
		KEAMember.fromJSON(json("{\"ID\":8,\"FirstName\":\"Ben\"}"), false);
		// counted, not read: a read refreshes the cached instances that are queued
		assertEquals(1, DatabaseManager.getInstance().getHelper().getDaoForClass(KEAMember.class).countOf());
		// The save writes both queued changes: the update of id 7 and the insert of id 8.
		DatabaseManager.getInstance().saveChanges();
		List<KEAMember> members = all(KEAMember.class);
		assertEquals(2, members.size());
		assertEquals("-1", members.get(1).distance);
		// Index 0 is the id-7 member and index 1 the id-8 one; id 7 keeps 2.5 from the first parse
		// because the update had no Distance.
		assertEquals("Annie", members.get(0).firstName);
		assertFalse(members.get(0).appUser);
		// "0000-00-00" is kept as given, not turned into a date.
		assertEquals("0000-00-00", members.get(0).getDOBString());
		assertEquals(2.5, Double.parseDouble(members.get(0).distance), 0);
		// A JSON object without ID, or a null one, gives null.
		assertNull(KEAMember.fromJSON(json("{\"FirstName\":\"NoId\"}"), true));
		assertNull(KEAMember.fromJSON(null, true));

		// The current member, id 7, decides which side of each message is the other user.
		LoginManager.currentMember = members.get(0);
		KEAMessage in = KEAMessage.fromJSON(json("{\"ID\":1,\"SenderID\":9,\"ReceiverID\":7,\"Message\":\"hi\","
				+ "\"Unread\":true,\"Created\":\"2015-01-02 03:04:05\"}"), false);
		// A message the current member sent parses as not unread, even with Unread 1.
		KEAMessage out = KEAMessage.fromJSON(json("{\"ID\":2,\"SenderID\":7,\"ReceiverID\":9,\"Unread\":1}"), false);
		// save=false, so no message row exists until saveChangesForClass.
		assertTrue(all(KEAMessage.class).isEmpty());
		DatabaseManager.getInstance().saveChangesForClass(KEAMessage.class);
		assertEquals(2, all(KEAMessage.class).size());
		// Sender 9 to receiver 7 and sender 7 to receiver 9 both give otherUserId "9" when the
		// current member is 7.
		assertEquals("9", in.otherUserId);
		assertEquals("9", out.otherUserId);
		assertTrue(in.unread);
		assertFalse(out.unread);
		// 1420167845000 ms is 2015-01-02 03:04:05 read as UTC.
		assertEquals(1420167845000L, in.createdDate.getTime());

		// read here stays read when the server still says unread
		in.markAsRead();
		// The re-parse with Unread true and save=true must not undo markAsRead, and it matches id
		// 1, so the count stays 2.
		KEAMessage again = KEAMessage.fromJSON(json("{\"ID\":1,\"SenderID\":9,\"ReceiverID\":7,\"Unread\":true}"), true);
		assertFalse(again.unread);
		assertEquals(2, all(KEAMessage.class).size());
		// Read from the database by messageId, which proves that the read flag was stored and not
		// just set on the cached instance.
		assertFalse(DatabaseManager.getInstance().getFirstMatching("messageId", "1", KEAMessage.class).unread);
	}

	@Test
	public void aReloadOnAnotherThreadKeepsAChangeNotYetSaved() throws Exception {
		// As fetchBlockedUsers does: the flag is set, and a members list reloads before the save.
		KEAMember ethan = KEAMember.fromJSON(json("{\"ID\":6,\"FirstName\":\"Ethan\"}"), true);
		ethan.blocked = true;
		// The full query runs on another thread and join waits for it. update then writes the
		// unsaved flag and refresh re-reads the row, so blocked must survive a reload that
		// refreshes cached instances.
		Thread reload = new Thread(() -> DatabaseManager.getInstance().runQueryWithPredicate(KEAMember.class, null));
		reload.start();
		reload.join();
		ethan.update();
		ethan.refresh();
		assertTrue(ethan.blocked);
	}

	@Test
	public void listsStartWithAllThenStoredNamesInOrder() throws Exception {
		// Ids come in out of order, but the lists below come out sorted by name.
		KEACountry.fromJson(json("{\"ID\":3,\"Name\":\"Samoa\",\"ISO\":\"WS\"}"));
		KEACountry.fromJson(json("{\"ID\":1,\"Name\":\"Fiji\",\"ISO\":\"FJ\"}"));
		EventType.fromJSON(json("{\"ID\":1,\"Name\":\"Social\"}"));
		EventType.fromJSON(json("{\"ID\":2,\"Name\":\"Business\"}"));
		BusinessType.fromJSON(json("{\"ID\":5,\"Name\":\"Retail\"}"));
		BusinessType.fromJSON(json("{\"ID\":4,\"Name\":\"Food\"}"));
		// fromJson only queues, so before the save the list holds the All Countries entry alone.
		assertEquals(Arrays.asList("All Countries"), KEACountry.getCountryList());
		DatabaseManager.getInstance().saveChanges();

		// the same id again renames, it adds no row
		KEACountry.fromJson(json("{\"ID\":3,\"Name\":\"Tonga\",\"ISO\":\"TO\"}"));
		BusinessType.fromJSON(json("{\"ID\":5,\"Name\":\"Arts\"}"));
		DatabaseManager.getInstance().saveChanges();

		assertEquals(Arrays.asList("All Countries", "Fiji", "Tonga"), KEACountry.getCountryList());
		assertEquals(Arrays.asList("Fiji", "Tonga"), Arrays.asList(KEACountry.getCountryNames()));
		assertEquals("TO", ContentManager.getInstance().getCountry("Tonga"));
		assertNull(ContentManager.getInstance().getCountry("Samoa"));

		List<EventType> events = EventType.getEventTypeList();
		// Three entries: All with a null typeId, then Business (id 2) before Social, in name
		// order.
		assertEquals(3, events.size());
		assertEquals("All", events.get(0).name);
		assertNull(events.get(0).typeId);
		assertEquals("2", events.get(1).typeId);
		assertEquals("Social", events.get(2).name);

		List<BusinessType> businesses = BusinessType.getBusinessTypeList();
		// All, then Arts (id 5, renamed from Retail) before Food (id 4), in name order.
		assertEquals(3, businesses.size());
		assertEquals("All", businesses.get(0).name);
		assertNull(businesses.get(0).typeId);
		assertEquals("5", businesses.get(1).typeId);
		assertEquals("Arts", businesses.get(1).name);
		assertEquals("Food", businesses.get(2).name);
		// Only two rows are stored; the All entry exists only in the returned list.
		assertEquals(2, all(BusinessType.class).size());
	}
}
