/*
 * Caches a member from the server's JSON in a local ORMLite table, matched on memberId. fromJSON
 * finds the stored row for the JSON's ID or makes one. It overwrites every server field through
 * the string, bool and parseDate readers, then either writes at once or queues the write for a
 * later save. The getters derive display and form values from the stored fields. KEAMessage reuses
 * the package-private string and bool readers.
 */
package nz.co.prinotor.managed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.valnetia.appdatabase.DatabaseManager;
import com.valnetia.appdatabase.managed.ManagedObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * A member as cached from the server; LoginManager.currentMember is one of these. The blocked
 * flag is local and is never read from JSON.
 */
@DatabaseTable
public class KEAMember extends ManagedObject
{
	private static final String TAG = "KEAMember";

	/**
	 * Date of birth as the edit form reads it, e.g. "1990-03-05".
	 */
	private static final String DOB_FORMAT = "yyyy-MM-dd";
	private static final String DOB_UNSET = "0000-00-00";

	@DatabaseField
	public String memberId;
	@DatabaseField
	public String firstName;
	@DatabaseField
	public String lastName;
	@DatabaseField
	public String email;
	@DatabaseField
	public String biography;
	@DatabaseField
	public String gender;
	@DatabaseField
	public Date dateOfBirth;
	@DatabaseField
	public String company;
	@DatabaseField
	public String jobTitle;
	@DatabaseField
	public String city;
	/**
	 * Country name, as in KEACountry.name.
	 */
	@DatabaseField
	public String country;
	@DatabaseField
	public String countryId;
	@DatabaseField
	public String university;
	@DatabaseField
	public String relationship;
	@DatabaseField
	public String friendStatus;
	@DatabaseField
	public boolean student;
	@DatabaseField
	public boolean contactable;
	/**
	 * False until the member has finished the profile-setup wizard.
	 */
	@DatabaseField
	public boolean appUser;
	@DatabaseField
	public String image;
	/**
	 * Kilometres from the position sent with the request, "-1" when unknown. The column is REAL so
	 * that ordering by it is numeric.
	 */
	@DatabaseField(columnDefinition = "REAL")
	public String distance;
	@DatabaseField
	public boolean blocked;

	public KEAMember()
	{
	}

	/**
	 * Stores the member in the JSON under its "ID", reusing the row already kept for that id.
	 * With save false the write is only queued and the caller saves it. Returns null for null
	 * JSON or JSON without an ID.
	 */
	public static KEAMember fromJSON(JSONObject json, boolean save)
	{
		// A null JSON and an absent, JSON-null or empty ID all end with an empty id here, so json
		// is known to be non-null past the check below.
		String id = json == null ? "" : string(json, "ID");
		if (id.length() == 0)
			return null;

		// SelectArg binds the id as a query parameter; finding no row is the only case that sets
		// created, which later picks create over update.
		KEAMember member = DatabaseManager.getInstance().getFirstMatching("memberId", new SelectArg(id), KEAMember.class);
		boolean created = member == null;
		if (created)
		{
			member = new KEAMember();
			member.memberId = id;
		}

		// Every server field is overwritten on each call, so a key absent from this answer clears
		// the stored value to "" or false; blocked is never touched. Distance alone is kept: a
		// first answer without it stores "-1", a later one with 3.2 stores "3.2", and a still
		// later one without it keeps "3.2".
		member.firstName = string(json, "FirstName");
		member.lastName = string(json, "Surname");
		member.email = string(json, "Email");
		member.biography = string(json, "Biography");
		member.gender = string(json, "Gender");
		member.dateOfBirth = parseDate(string(json, "DateOfBirth"));
		member.company = string(json, "Company");
		member.jobTitle = string(json, "JobTitle");
		member.city = string(json, "LocationCity");
		member.country = string(json, "Country");
		member.countryId = string(json, "CountryID");
		member.university = string(json, "University");
		member.relationship = string(json, "NZRelationship");
		member.friendStatus = string(json, "NZFriendStatus");
		member.student = bool(json, "NZStudent");
		member.contactable = bool(json, "Contactable");
		member.appUser = bool(json, "AppUser");
		member.image = string(json, "Image");
		// Only answers made with a position carry a distance; others keep the last one.
		if (json.has("Distance") && !json.isNull("Distance"))
			member.distance = json.optString("Distance");
		else if (member.distance == null)
			member.distance = "-1";

		// With save false the queued write reaches the table only when DatabaseManager.saveChanges
		// runs, as DatabaseManagerTest shows for another ManagedObject.
		if (save)
		{
			if (created)
				member.create();
			else
				member.update();
		}
		else
		{
			if (created)
				member.batchCreate();
			else
				member.batchUpdate();
		}

		// Returned even when the write is only queued, so with save false the row may not be in
		// the table yet.
		return member;
	}

	/**
	 * "First Last", or "" when both are missing.
	 */
	public String getFullname()
	{
		// Absent parts become "" and trim drops the joining space: firstName "Kim" with no
		// lastName gives "Kim".
		String first = firstName == null ? "" : firstName;
		String last = lastName == null ? "" : lastName;
		return (first + " " + last).trim();
	}

	/**
	 * The date of birth as "yyyy-MM-dd", or "0000-00-00" when it is not known.
	 */
	public String getDOBString()
	{
		// dateOfBirth is null when the server sent no date or one that parseDate could not read.
		if (dateOfBirth == null)
			return DOB_UNSET;
		// Formats in the default time zone, the same one parseDate reads in, so "1990-03-05" read
		// from the server comes back unchanged. A new formatter per call means no instance is
		// shared between threads.
		return new SimpleDateFormat(DOB_FORMAT).format(dateOfBirth);
	}

	/**
	 * The id of the member's country: the one the server sent, else the stored country of that
	 * name, else "".
	 */
	public String getCountryID()
	{
		// An empty countryId counts as absent, since string() stores "" for a missing CountryID.
		if (countryId != null && countryId.length() != 0)
			return countryId;
		// The fallback looks the country up by its stored name; a null name skips the lookup.
		KEACountry c = country == null ? null : KEACountry.fromName(country);
		return c == null || c.countryId == null ? "" : c.countryId;
	}

	/**
	 * The value as text; "" for a missing key or JSON null.
	 */
	static String string(JSONObject json, String key)
	{
		// isNull covers both a missing key and JSON null; other values become text, so the number
		// 42 is read as "42".
		return json.isNull(key) ? "" : json.optString(key, "");
	}

	/**
	 * Accepts JSON booleans, numbers and the texts "true"/"1".
	 */
	static boolean bool(JSONObject json, String key)
	{
		// opt gives null for a missing key, which falls through to false.
		Object value = json.opt(key);
		if (value instanceof Boolean)
			return (Boolean) value;
		// Numbers are truncated before the test: 2 gives true, while 0 and 0.5 give false.
		if (value instanceof Number)
			return ((Number) value).intValue() != 0;
		// Only "true" in any case or exactly "1" count: "TRUE" gives true, while "yes" and " 1"
		// give false.
		if (value instanceof String)
			return ((String) value).equalsIgnoreCase("true") || value.equals("1");
		return false;
	}

	/**
	 * Reads "yyyy-MM-dd" (single digits allowed) or "yyyy MM dd"; anything else, including
	 * "0000-00-00", is no date.
	 */
	private static Date parseDate(String text)
	{
		// The patterns are tried in order and the first that parses wins; an empty string fails
		// both and gives null.
		for (String pattern : new String[] {DOB_FORMAT, "yyyy MM dd"})
		{
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Strict parsing rejects out-of-range fields such as month 0 or day 32, instead of
			// rolling them into another date.
			format.setLenient(false);
			try
			{
				return format.parse(text);
			}
			catch (ParseException e)
			{
				// try the next pattern
			}
		}
		return null;
	}
}
