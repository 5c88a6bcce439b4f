package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Part of the stand-in for the app's own server: everything it knows, in memory, seeded from
 * seed.json. Entities are written out with the JSON keys the app's parsers read (Event, Business,
 * University and the managed KEAMember, KEAMessage, KEACountry, EventType, BusinessType).
 */
final class Store {

	static final ObjectMapper JSON = new ObjectMapper();

	static final class Member {
		String id;
		String email = "";
		String password = "";
		String firstName = "";
		String surname = "";
		String company = "";
		String jobTitle = "";
		String biography = "";
		/** "Male", "Female" or "". */
		String gender = "";
		/** yyyy-MM-dd, "0000-00-00" when unset. */
		String dateOfBirth = "0000-00-00";
		String city = "";
		String countryId = "";
		String university = "";
		String relationship = "";
		String friendStatus = "";
		boolean student;
		boolean contactable = true;
		boolean appUser;
		String image = "";
		Double lat;
		Double lng;
		String androidId = "";
		/** Facebook access token the member signs in with. */
		String facebookToken = "";
		/** Facebook user id sent at registration. */
		String facebookId = "";
		/** LinkedIn identity (the profile id of the LinkedIn stand-in). */
		String linkedinId = "";
		final Set<String> blocked = new HashSet<String>();

		String fullName() {
			return (firstName + " " + surname).trim();
		}
	}

	static final class Message {
		String id;
		String senderId;
		String receiverId;
		String text;
		Date created;
		boolean unread;
		/** Members who deleted the message from their own view. */
		final Set<String> deletedFor = new HashSet<String>();

		boolean between(String a, String b) {
			return (senderId.equals(a) && receiverId.equals(b)) || (senderId.equals(b) && receiverId.equals(a));
		}
	}

	static final class Event {
		String id;
		String created;
		String featured = "0";
		String title = "";
		String content = "";
		String image = "";
		String locationName = "";
		String locationAddress = "";
		String link = "";
		String price = "";
		String email = "";
		/** yyyy-MM-dd HH:mm:ss */
		String start = "";
		String end = "";
		String typeId = "";
		String countryId = "";
		String memberId = "";
	}

	static final class Business {
		String id;
		String created;
		String featured = "0";
		String title = "";
		String content = "";
		String address = "";
		String website = "";
		String email = "";
		String phone = "";
		String member = "";
		String lat = "";
		String lng = "";
		String image = "";
		String typeId = "";
		String countryId = "";
		String memberId = "";
	}

	ObjectNode meta;
	String androidVersion;
	final List<ObjectNode> countries = new ArrayList<ObjectNode>();
	final List<ObjectNode> eventTypes = new ArrayList<ObjectNode>();
	final List<ObjectNode> businessTypes = new ArrayList<ObjectNode>();
	final List<String> universities = new ArrayList<String>();

	final Map<String, Member> members = new LinkedHashMap<String, Member>();
	final List<Message> messages = new ArrayList<Message>();
	final Map<String, Event> events = new LinkedHashMap<String, Event>();
	final Map<String, Business> businesses = new LinkedHashMap<String, Business>();

	/** Access token to member id. */
	final Map<String, String> tokens = new HashMap<String, String>();
	/** Email to reset token of the requested password resets. */
	final Map<String, String> passwordResets = new HashMap<String, String>();
	/** Uploaded pictures by "kind/name", e.g. "user/3", "event/event4.jpg". */
	final Map<String, byte[]> images = new HashMap<String, byte[]>();

	/** LinkedIn stand-in: profiles by id, the identity signed in there, issued codes and tokens. */
	final Map<String, ObjectNode> linkedinProfiles = new LinkedHashMap<String, ObjectNode>();
	String linkedinUser;
	final Map<String, String> linkedinCodes = new HashMap<String, String>();
	final Map<String, String> linkedinTokens = new HashMap<String, String>();

	private int nextMemberId = 1;
	private int nextMessageId = 1;
	private int nextEventId = 1;
	private int nextBusinessId = 1;

	Store(File seedFile) throws IOException {
		JsonNode seed = JSON.readTree(seedFile);

		meta = (ObjectNode) seed.path("meta").deepCopy();
		androidVersion = meta.path("android_version").asText("");
		for (JsonNode n : seed.path("countries"))
			countries.add((ObjectNode) n);
		for (JsonNode n : seed.path("eventTypes"))
			eventTypes.add((ObjectNode) n);
		for (JsonNode n : seed.path("businessTypes"))
			businessTypes.add((ObjectNode) n);
		for (JsonNode n : seed.path("universities"))
			universities.add(n.asText());

		for (JsonNode n : seed.path("members")) {
			Member m = new Member();
			m.id = n.path("ID").asText();
			m.email = n.path("Email").asText("");
			m.password = n.path("Password").asText("");
			m.firstName = n.path("FirstName").asText("");
			m.surname = n.path("Surname").asText("");
			m.company = n.path("Company").asText("");
			m.jobTitle = n.path("JobTitle").asText("");
			m.biography = n.path("Biography").asText("");
			m.gender = gender(n.path("Gender").asText(""));
			m.dateOfBirth = date(n.path("DateOfBirth").asText(""));
			m.city = n.path("LocationCity").asText("");
			m.countryId = countryIdOf(n.path("Country").asText(""));
			m.university = n.path("University").asText("");
			m.relationship = n.path("NZRelationship").asText("");
			m.friendStatus = n.path("NZFriendStatus").asText("");
			m.student = n.path("NZStudent").asBoolean(false);
			m.contactable = n.path("Contactable").asBoolean(true);
			m.appUser = n.path("AppUser").asBoolean(true);
			m.image = n.path("Image").asText("");
			if (n.has("lat") && n.has("lng")) {
				m.lat = n.path("lat").asDouble();
				m.lng = n.path("lng").asDouble();
			}
			m.facebookToken = n.path("facebookToken").asText("");
			m.linkedinId = n.path("linkedin").asText("");
			for (JsonNode b : n.path("Blocked"))
				m.blocked.add(b.asText());
			for (JsonNode t : n.path("AccessTokens"))
				tokens.put(t.asText(), m.id);
			members.put(m.id, m);
			nextMemberId = Math.max(nextMemberId, Integer.parseInt(m.id) + 1);
		}

		for (JsonNode n : seed.path("messages")) {
			Message msg = new Message();
			msg.id = n.path("ID").asText();
			msg.senderId = n.path("SenderID").asText();
			msg.receiverId = n.path("ReceiverID").asText();
			msg.text = n.path("Message").asText("");
			msg.created = parseUtc(n.path("Created").asText());
			msg.unread = n.path("Unread").asBoolean(false);
			messages.add(msg);
			nextMessageId = Math.max(nextMessageId, Integer.parseInt(msg.id) + 1);
		}

		for (JsonNode n : seed.path("events")) {
			Event e = new Event();
			e.id = n.path("ID").asText();
			e.created = n.path("Created").asText("");
			e.featured = n.path("Featured").asText("0");
			e.title = n.path("Title").asText("");
			e.content = n.path("Content").asText("");
			e.image = n.path("ImageURL").asText("");
			e.locationName = n.path("LocationName").asText("");
			e.locationAddress = n.path("LocationAddress").asText("");
			e.link = n.path("AbsoluteLink").asText("");
			e.price = n.path("Price").asText("");
			e.email = n.path("Email").asText("");
			e.start = n.path("StartTimeRaw").asText("");
			e.end = n.path("EndTimeRaw").asText("");
			e.typeId = n.path("EventTypeID").asText("");
			e.countryId = n.path("CountryID").asText("");
			events.put(e.id, e);
			nextEventId = Math.max(nextEventId, Integer.parseInt(e.id) + 1);
		}

		for (JsonNode n : seed.path("businesses")) {
			Business b = new Business();
			b.id = n.path("ID").asText();
			b.created = n.path("Created").asText("");
			b.featured = n.path("Featured").asText("0");
			b.title = n.path("Title").asText("");
			b.content = n.path("Content").asText("");
			b.address = n.path("Address").asText("");
			b.website = n.path("Website").asText("");
			b.email = n.path("Email").asText("");
			b.phone = n.path("Phone").asText("");
			b.member = n.path("Member").asText("");
			b.lat = n.path("lat").asText("");
			b.lng = n.path("lng").asText("");
			b.image = n.path("Image").asText("");
			b.typeId = n.path("BusinessType").asText("");
			b.countryId = n.path("CountryID").asText("");
			businesses.put(b.id, b);
			nextBusinessId = Math.max(nextBusinessId, Integer.parseInt(b.id) + 1);
		}

		for (JsonNode n : seed.path("linkedinProfiles"))
			linkedinProfiles.put(n.path("id").asText(), (ObjectNode) n);
		// The first LinkedIn profile is the one signed in at the LinkedIn stand-in
		linkedinUser = linkedinProfiles.isEmpty() ? null : linkedinProfiles.keySet().iterator().next();
	}

	String newMemberId() {
		return String.valueOf(nextMemberId++);
	}

	String newMessageId() {
		return String.valueOf(nextMessageId++);
	}

	String newEventId() {
		return String.valueOf(nextEventId++);
	}

	String newBusinessId() {
		return String.valueOf(nextBusinessId++);
	}

	static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	String issueToken(Member m) {
		String token = newToken();
		tokens.put(token, m.id);
		return token;
	}

	Member memberByToken(String token) {
		if (token == null || token.isEmpty())
			return null;
		String id = tokens.get(token);
		return id == null ? null : members.get(id);
	}

	Member memberByEmail(String email) {
		for (Member m : members.values()) {
			if (m.email.equalsIgnoreCase(email.trim()))
				return m;
		}
		return null;
	}

	ObjectNode country(String id) {
		for (ObjectNode c : countries) {
			if (c.path("ID").asText().equals(id))
				return c;
		}
		return null;
	}

	String countryName(String id) {
		ObjectNode c = country(id);
		return c == null ? "" : c.path("Name").asText("");
	}

	/** Id of the country with that name, "" if none. */
	String countryIdOf(String name) {
		for (ObjectNode c : countries) {
			if (c.path("Name").asText().equalsIgnoreCase(name.trim()))
				return c.path("ID").asText();
		}
		return "";
	}

	static boolean hasType(List<ObjectNode> types, String id) {
		for (ObjectNode t : types) {
			if (t.path("ID").asText().equals(id))
				return true;
		}
		return false;
	}

	//region JSON as the app reads it

	/**
	 * Member object; Email only for the member's own view, Distance from the given position (none
	 * when the request sent none, so the app keeps the distance it knows).
	 */
	ObjectNode toJson(Member m, Member viewer, double[] from) {
		ObjectNode o = JSON.createObjectNode();
		o.put("ID", m.id);
		o.put("FirstName", m.firstName);
		o.put("Surname", m.surname);
		o.put("Email", viewer != null && viewer.id.equals(m.id) ? m.email : "");
		o.put("Biography", m.biography);
		o.put("Gender", m.gender);
		o.put("DateOfBirth", m.dateOfBirth);
		o.put("Company", m.company);
		o.put("JobTitle", m.jobTitle);
		o.put("LocationCity", m.city);
		o.put("Country", countryName(m.countryId));
		o.put("CountryID", m.countryId);
		o.put("University", m.university);
		o.put("NZRelationship", m.relationship);
		o.put("NZFriendStatus", m.friendStatus);
		o.put("NZStudent", m.student);
		o.put("Contactable", m.contactable);
		o.put("AppUser", m.appUser);
		o.put("Image", m.image);
		if (from != null)
			o.put("Distance", distance(m, from));
		return o;
	}

	/** Message object as seen by the viewer: Unread only for the receiver. */
	ObjectNode toJson(Message msg, Member viewer) {
		Member sender = members.get(msg.senderId);
		ObjectNode o = JSON.createObjectNode();
		o.put("ID", msg.id);
		o.put("SenderID", msg.senderId);
		o.put("ReceiverID", msg.receiverId);
		o.put("Message", msg.text);
		o.put("Created", formatUtc(msg.created));
		o.put("Unread", msg.unread && viewer != null && viewer.id.equals(msg.receiverId));
		o.put("SenderFirstName", sender == null ? "" : sender.firstName);
		o.put("SenderSurname", sender == null ? "" : sender.surname);
		o.put("SenderImage", sender == null ? "" : sender.image);
		return o;
	}

	ObjectNode toJson(Event e) {
		ObjectNode o = JSON.createObjectNode();
		o.put("ID", e.id);
		o.put("Created", e.created);
		o.put("Featured", e.featured);
		o.put("Title", e.title);
		o.put("Content", e.content);
		o.put("ImageURL", e.image);
		o.put("LocationName", e.locationName);
		o.put("LocationAddress", e.locationAddress);
		o.put("AbsoluteLink", e.link);
		o.put("Price", e.price);
		o.put("Email", e.email);
		o.put("StartTimeRaw", e.start);
		o.put("EndTimeRaw", e.end);
		o.put("EventTypeID", e.typeId);
		o.put("CountryID", e.countryId);
		return o;
	}

	ObjectNode toJson(Business b) {
		ObjectNode o = JSON.createObjectNode();
		o.put("ID", b.id);
		o.put("Created", b.created);
		o.put("Featured", b.featured);
		o.put("Title", b.title);
		o.put("Content", b.content);
		o.put("Address", b.address);
		o.put("Website", b.website);
		o.put("Email", b.email);
		o.put("Phone", b.phone);
		o.put("Member", b.member);
		o.put("lat", b.lat);
		o.put("lng", b.lng);
		o.put("Image", b.image);
		o.put("BusinessType", b.typeId);
		o.put("CountryID", b.countryId);
		return o;
	}

	static ObjectNode objects(List<? extends JsonNode> items) {
		ObjectNode o = JSON.createObjectNode();
		ArrayNode array = o.putArray("objects");
		array.addAll(items);
		return o;
	}

	//endregion

	//region Values

	/** Km between the member's last known position and the given one, "-1" if either is unknown. */
	static String distance(Member m, double[] from) {
		if (from == null || m.lat == null || m.lng == null)
			return "-1";
		return String.format(Locale.US, "%.1f", km(from[0], from[1], m.lat, m.lng));
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** "M"/"Male" and "F"/"Female" to Male/Female, anything else (None, "") to "". */
	static String gender(String value) {
		if (value == null)
			return "";
		if (value.equalsIgnoreCase("M") || value.equalsIgnoreCase("Male"))
			return "Male";
		if (value.equalsIgnoreCase("F") || value.equalsIgnoreCase("Female"))
			return "Female";
		return "";
	}

	/** A date of birth as sent (yyyy-M-d, yyyy MM dd) to yyyy-MM-dd; anything else is unset. */
	static String date(String value) {
		if (value != null) {
			for (String pattern : new String[] { "yyyy-M-d", "yyyy M d" }) {
				SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
				in.setLenient(false);
				try {
					Date d = in.parse(value.trim());
					return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
				} catch (ParseException e) {
					// try the next form
				}
			}
		}
		return "0000-00-00";
	}

	/** An event time as sent (yyyy-M-d HH:mm:ss) to yyyy-MM-dd HH:mm:ss, or null. */
	static String dateTime(String value) {
		if (value == null)
			return null;
		SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d H:mm:ss", Locale.US);
		in.setLenient(false);
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(in.parse(value.trim()));
		} catch (ParseException e) {
			return null;
		}
	}

	static String formatUtc(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	static Date parseUtc(String value) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(value);
		} catch (ParseException e) {
			return new Date();
		}
	}

	static String now() {
		return formatUtc(new Date());
	}

	//endregion
}
