/*
 * Caches a private message from the server's JSON in a local table, found by messageId and updated
 * in place, using KEAMember's string and bool readers. fromJSON works out the other side of the
 * conversation and the unread flag by comparing with LoginManager.currentID(). Its results
 * therefore depend on who is logged in when the answer is read. It then writes at once or queues
 * the write, as KEAMember.fromJSON does. markAsRead is the only local change, and it writes
 * immediately.
 */
package nz.co.prinotor.managed;

import com.evdelix.apimanager.APITools;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.valnetia.appdatabase.DatabaseManager;
import com.valnetia.appdatabase.managed.ManagedObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import nz.co.prinotor.managers.login.LoginManager;

import org.json.JSONObject;

/**
 * A private message between the current member and another member, as cached from the server.
 * The read state is local: once read here, a message stays read.
 */
@DatabaseTable
public class KEAMessage extends ManagedObject
{
	private static final String TAG = "KEAMessage";

	public interface ListCallback
	{
		void onResult(boolean success, List<KEAMessage> messages, String error);
	}

	@DatabaseField
	public String messageId;
	@DatabaseField
	public String senderId;
	@DatabaseField
	public String receiverId;
	/**
	 * The member on the other side of the conversation from the current member.
	 */
	@DatabaseField
	public String otherUserId;
	@DatabaseField
	public String message;
	@DatabaseField
	public Date createdDate;
	/**
	 * Only messages received by the current member can be unread.
	 */
	@DatabaseField
	public boolean unread;
	@DatabaseField
	public String senderFirstName;
	@DatabaseField
	public String senderLastName;
	@DatabaseField
	public String senderImage;

	public KEAMessage()
	{
	}

	/**
	 * Stores the message in the JSON under its "ID", reusing the row already kept for that id.
	 * With save false the write is only queued and the caller saves it. Returns null for null
	 * JSON or JSON without an ID.
	 */
	public static KEAMessage fromJSON(JSONObject json, boolean save)
	{
		String id = json == null ? "" : KEAMember.string(json, "ID");
		if (id.length() == 0)
			return null;

		KEAMessage m = DatabaseManager.getInstance().getFirstMatching("messageId", new SelectArg(id), KEAMessage.class);
		boolean created = m == null;
		if (created)
		{
			m = new KEAMessage();
			m.messageId = id;
		}

		m.senderId = KEAMember.string(json, "SenderID");
		m.receiverId = KEAMember.string(json, "ReceiverID");
		// If the current member sent it, the other side is the receiver, else the sender; when
		// currentID() is null, equals is false and the sender is taken.
		m.otherUserId = m.senderId.equals(LoginManager.currentID()) ? m.receiverId : m.senderId;
		m.message = KEAMember.string(json, "Message");
		// parseDate never returns null, so createdDate is always set.
		m.createdDate = parseDate(KEAMember.string(json, "Created"));
		m.senderFirstName = KEAMember.string(json, "SenderFirstName");
		m.senderLastName = KEAMember.string(json, "SenderSurname");
		m.senderImage = KEAMember.string(json, "SenderImage");

		// A message the current member sent is never unread, whatever the server says.
		boolean unread = KEAMember.bool(json, "Unread") && !m.senderId.equals(LoginManager.currentID());
		// A message read here stays read, as the server is never told.
		m.unread = created ? unread : m.unread && unread;

		if (save)
		{
			if (created)
				m.create();
			else
				m.update();
		}
		else
		{
			if (created)
				m.batchCreate();
			else
				m.batchUpdate();
		}

		return m;
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss" in UTC, else the ISO forms of APITools.parseDate; a message
	 * without a readable date counts as sent now.
	 */
	private static Date parseDate(String text)
	{
		// The plain form carries no zone, so it is read as UTC rather than in the device's zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			return format.parse(text);
		}
		catch (ParseException e)
		{
			Date date = APITools.parseDate(text);
			// Falling back to now keeps a message with an unreadable date instead of leaving
			// createdDate null.
			return date == null ? new Date() : date;
		}
	}

	public String getSenderName()
	{
		// Same joining as KEAMember.getFullname: absent parts become "" and the space is trimmed.
		String first = senderFirstName == null ? "" : senderFirstName;
		String last = senderLastName == null ? "" : senderLastName;
		return (first + " " + last).trim();
	}

	public String getSenderImage()
	{
		return senderImage;
	}

	public void markAsRead()
	{
		// Writes only on a change, so calling it again on a read message costs no database update.
		if (unread)
		{
			unread = false;
			update();
		}
	}
}
