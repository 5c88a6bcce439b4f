package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import server.Store.Member;

/**
 * Stands in for the app's own server (the hosts named by Http2.BASE_URL and HTTPManager), on
 * 127.0.0.1 at a free port, with its data in memory seeded from stubs/server/seed.json. It also
 * stands in for the Facebook token check (members carry the Facebook access token they sign in
 * with) and, through LinkedInStandIn, for LinkedIn's OAuth 2.0 and profile endpoints.
 *
 * Point the app at it with the system properties prinotor.server and prinotor.linkedin, both set
 * to the URL start() returns, before Http2 and HTTPManager are loaded; where prinotor.server is
 * already set (as the build sets it for the tests), it serves on that setting's port.
 */
public final class StubServer {

	/** Members, events and businesses per page of a list. */
	static final int PAGE_SIZE = 10;

	private static HttpServer server;
	private static ExecutorService executor;
	private static String baseUrl;
	private static Store store;

	private StubServer() {
	}

	/**
	 * Starts the server if it is not running and loads the seed afresh (so every call begins from
	 * the seed). Returns the base URL, e.g. "http://127.0.0.1:40123/"; it stays the same until
	 * stop().
	 */
	public static synchronized String start() throws IOException {
		Store fresh = new Store(new File("stubs/server/seed.json"));
		store = fresh;
		if (server == null) {
			// The port of the prinotor.server setting where one is given, else a free one.
			int port = java.net.URI.create(System.getProperty("prinotor.server", "http://127.0.0.1:0/")).getPort();
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Math.max(port, 0)), 0);
			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			});
			server.setExecutor(executor);
			server.createContext("/", StubServer::handle);
			server.start();
			baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
		return baseUrl;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			executor = null;
			baseUrl = null;
		}
	}

	/** The android_version that home/meta answers, e.g. "9.9.9" to make the app ask for an update. */
	public static synchronized void setAndroidVersion(String version) {
		synchronized (store) {
			store.androidVersion = version;
		}
	}

	/** The LinkedIn profile id signed in at the LinkedIn stand-in (one of seed.json's linkedinProfiles). */
	public static synchronized void setLinkedinUser(String profileId) {
		synchronized (store) {
			store.linkedinUser = profileId;
		}
	}

	//region Transport

	/** An answer: JSON, a redirect, or other bytes. */
	static final class Reply {
		final int status;
		final JsonNode json;
		final String location;
		final byte[] bytes;
		final String type;

		private Reply(int status, JsonNode json, String location, byte[] bytes, String type) {
			this.status = status;
			this.json = json;
			this.location = location;
			this.bytes = bytes;
			this.type = type;
		}

		static Reply json(JsonNode json) {
			return new Reply(200, json, null, null, null);
		}

		static Reply json(int status, JsonNode json) {
			return new Reply(status, json, null, null, null);
		}

		static Reply redirect(int status, String location) {
			return new Reply(status, null, location, null, null);
		}

		static Reply bytes(byte[] bytes, String type) {
			return new Reply(200, null, null, bytes, type);
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			Request r = new Request(exchange);
			Store s;
			synchronized (StubServer.class) {
				s = store;
			}
			Reply reply;
			synchronized (s) {
				reply = route(s, r);
			}
			send(exchange, reply);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, Reply.json(500, error(e.toString())));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, Reply reply) throws IOException {
		if (reply.location != null) {
			exchange.getResponseHeaders().set("Location", reply.location);
			exchange.sendResponseHeaders(reply.status, -1);
			return;
		}
		byte[] body;
		if (reply.json != null) {
			body = Store.JSON.writeValueAsBytes(reply.json);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		} else {
			body = reply.bytes;
			exchange.getResponseHeaders().set("Content-Type", reply.type);
		}
		exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Base URL as the client addressed it. */
	static String base(Request r) {
		String host = r.header("Host");
		return "http://" + (host != null ? host : "127.0.0.1:" + r.exchange.getLocalAddress().getPort()) + "/";
	}

	static ObjectNode error(String message) {
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("error", message);
		return o;
	}

	//endregion

	//region Routing

	private static Reply route(Store s, Request r) {
		String path = r.path;
		boolean get = r.method.equals("GET");
		boolean post = r.method.equals("POST");

		if (path.startsWith("uas/oauth2/") || path.startsWith("v1/people/"))
			return LinkedInStandIn.route(s, r);
		if (path.equals("home/meta") && post)
			return meta(s, r);
		if (path.equals("user/login") && get)
			return loginRequired();
		if (path.equals("terms") && get)
			return Reply.bytes(s.meta.path("terms").asText("").getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
		if (path.startsWith("images/") && get)
			return image(s, path.substring("images/".length()));
		if (!path.startsWith("api/"))
			return notFound();

		String p = path.substring("api/".length());
		String[] seg = p.split("/");
		Member me = s.memberByToken(r.header("Access-Token"));
		if (me != null)
			remember(me, position(r));

		if (get) {
			switch (p) {
				case "countries":
					return Reply.json(Store.objects(s.countries));
				case "eventTypes":
					return Reply.json(Store.objects(s.eventTypes));
				case "businessTypes":
					return Reply.json(Store.objects(s.businessTypes));
				case "universities":
					return universities(s);
				case "members/me":
					return me == null ? notLoggedIn(r) : Reply.json(Store.objects(List.of(s.toJson(me, me, null))));
				case "members":
					return me == null ? notLoggedIn(r) : members(s, r, me);
				case "blockedMembers":
					return me == null ? notLoggedIn(r) : blockedMembers(s, me);
				case "messages":
					return me == null ? notLoggedIn(r) : messages(s, r, me);
				case "events":
					return events(s, r);
				case "businesses":
					return businesses(s, r);
				default:
					break;
			}
			if (seg.length == 2 && seg[0].equals("members"))
				return me == null ? notLoggedIn(r) : member(s, r, me, seg[1]);
			if (seg.length == 2 && seg[0].equals("events"))
				return event(s, seg[1]);
		} else if (post) {
			switch (p) {
				case "login":
					return Accounts.login(s, r);
				case "user/facebook":
					return Accounts.facebook(s, r);
				case "user/linkedin":
					return Accounts.linkedin(s, r);
				case "user/logout":
					return Accounts.logout(s, r);
				case "user/forgot":
					return Accounts.forgot(s, r);
				case "members/create":
					return Accounts.register(s, r);
				case "members/me/update":
					return me == null ? notLoggedIn(r) : Accounts.update(s, r, me);
				case "blockedMembers/block":
					return me == null ? notLoggedIn(r) : block(s, r, me, true);
				case "blockedMembers/unblock":
					return me == null ? notLoggedIn(r) : block(s, r, me, false);
				case "messages/create":
					return me == null ? notLoggedIn(r) : sendMessage(s, r, me);
				case "events/create":
					return me == null ? notLoggedIn(r) : createEvent(s, r, me);
				case "businesses/create":
					return me == null ? notLoggedIn(r) : createBusiness(s, r, me);
				default:
					break;
			}
			if (seg.length == 2 && seg[0].equals("members"))
				return me == null ? notLoggedIn(r) : member(s, r, me, seg[1]);
			if (seg.length == 2 && seg[0].equals("businesses"))
				return business(s, seg[1]);
			if (seg.length == 4 && seg[0].equals("message") && seg[1].equals("delete")) {
				if (me == null)
					return notLoggedIn(r);
				if (seg[2].equals("message"))
					return deleteMessage(s, me, seg[3]);
				if (seg[2].equals("conversation"))
					return deleteConversation(s, me, seg[3]);
			}
		}
		return notFound();
	}

	static Reply notFound() {
		return Reply.json(404, error("Not found"));
	}

	/**
	 * Without a valid Access-Token: requests of HTTPManager (they carry Basic authorization) get
	 * 401; Http2's form posts are sent to the login page, which Http2 reports as
	 * NOT_LOGGEDIN_REDIRECT (303, since HttpClient follows only 303 for a POST).
	 */
	static Reply notLoggedIn(Request r) {
		if (r.header("Authorization") != null)
			return Reply.json(401, error("Please log in"));
		return Reply.redirect(303, base(r) + "user/login");
	}

	private static Reply loginRequired() {
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("success", false);
		o.putArray("error_messages").add("Please log in");
		return Reply.json(o);
	}

	/** lat and lng (or lon) as sent; null when unknown ("-1.0" before a fix, "0" without location). */
	static double[] position(Request r) {
		String lat = r.param("lat");
		String lng = r.has("lng") ? r.param("lng") : r.param("lon");
		if (lat == null || lng == null)
			return null;
		try {
			double a = Double.parseDouble(lat);
			double b = Double.parseDouble(lng);
			if ((a == -1 && b == -1) || (a == 0 && b == 0))
				return null;
			return new double[] { a, b };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static void remember(Member me, double[] position) {
		if (position != null) {
			me.lat = position[0];
			me.lng = position[1];
		}
	}

	static int page(Request r) {
		try {
			return Math.max(1, Integer.parseInt(r.param("page")));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	static <T> List<T> page(List<T> all, int page) {
		int from = (page - 1) * PAGE_SIZE;
		if (from >= all.size())
			return new ArrayList<T>();
		return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
	}

	//endregion

	//region Metadata

	private static Reply meta(Store s, Request r) {
		ObjectNode o = s.meta.deepCopy();
		o.put("terms", base(r) + "terms");
		o.put("android_version", s.androidVersion);
		return Reply.json(o);
	}

	private static Reply universities(Store s) {
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (String name : s.universities) {
			ObjectNode o = Store.JSON.createObjectNode();
			o.put("Name", name);
			list.add(o);
		}
		return Reply.json(Store.objects(list));
	}

	private static Reply image(Store s, String rest) {
		// kind/name or kind/thumb/name, the same picture for both
		String[] seg = rest.split("/");
		byte[] bytes = seg.length >= 2 ? s.images.get(seg[0] + "/" + seg[seg.length - 1]) : null;
		return bytes == null ? notFound() : Reply.bytes(bytes, "image/jpeg");
	}

	//endregion

	//region Members

	private static boolean blocks(Member a, Member b) {
		return a.blocked.contains(b.id);
	}

	private static Reply members(Store s, Request r, final Member me) {
		final double[] from = position(r);
		String keywords = r.param("keywords");
		String[] words = keywords == null ? new String[0] : keywords.trim().toLowerCase(Locale.ROOT).split("\\s+");

		List<Member> found = new ArrayList<Member>();
		for (Member m : s.members.values()) {
			if (m == me || blocks(m, me))
				continue;
			String text = (m.firstName + " " + m.surname + " " + m.company + " " + m.jobTitle + " " + m.city + " "
					+ s.countryName(m.countryId) + " " + m.university).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String w : words) {
				if (!w.isEmpty() && !text.contains(w))
					all = false;
			}
			if (all)
				found.add(m);
		}
		// nearest first, members without a known position last
		Collections.sort(found, new Comparator<Member>() {
			@Override
			public int compare(Member a, Member b) {
				double da = Double.parseDouble(Store.distance(a, from));
				double db = Double.parseDouble(Store.distance(b, from));
				if (da < 0 != db < 0)
					return da < 0 ? 1 : -1;
				int c = Double.compare(da, db);
				return c != 0 ? c : Integer.compare(Integer.parseInt(a.id), Integer.parseInt(b.id));
			}
		});

		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (Member m : page(found, page(r)))
			list.add(s.toJson(m, me, from));
		return Reply.json(Store.objects(list));
	}

	/** One member; none when unknown or when that member blocked the viewer. */
	private static Reply member(Store s, Request r, Member me, String id) {
		Member m = s.members.get(id);
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		if (m != null && !blocks(m, me))
			list.add(s.toJson(m, me, position(r)));
		return Reply.json(Store.objects(list));
	}

	private static Reply blockedMembers(Store s, Member me) {
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (String id : me.blocked) {
			Member m = s.members.get(id);
			if (m != null)
				list.add(s.toJson(m, me, null));
		}
		return Reply.json(Store.objects(list));
	}

	private static Reply block(Store s, Request r, Member me, boolean block) {
		String id = r.param("MemberID");
		Member m = id == null ? null : s.members.get(id);
		if (m == null || m == me)
			return Reply.json(404, error("No such member"));
		if (block)
			me.blocked.add(id);
		else
			me.blocked.remove(id);
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("success", true);
		return Reply.json(o);
	}

	//endregion

	//region Messages

	private static boolean visible(Store.Message msg, Member me) {
		return (msg.senderId.equals(me.id) || msg.receiverId.equals(me.id)) && !msg.deletedFor.contains(me.id);
	}

	private static Comparator<Store.Message> newestFirst() {
		return new Comparator<Store.Message>() {
			@Override
			public int compare(Store.Message a, Store.Message b) {
				int c = b.created.compareTo(a.created);
				return c != 0 ? c : Integer.compare(Integer.parseInt(b.id), Integer.parseInt(a.id));
			}
		};
	}

	/**
	 * Without SenderID/ReceiverID: the inbox, the latest message of each conversation.
	 * SenderID=other: a page of what the other member sent me (which marks those read);
	 * ReceiverID=other: a page of what I sent the other member. Newest first.
	 */
	private static Reply messages(Store s, Request r, Member me) {
		String from = r.param("SenderID");
		String to = r.param("ReceiverID");
		List<Store.Message> mine = new ArrayList<Store.Message>();
		for (Store.Message msg : s.messages) {
			if (visible(msg, me))
				mine.add(msg);
		}
		Collections.sort(mine, newestFirst());

		List<ObjectNode> list = new ArrayList<ObjectNode>();
		if (from == null && to == null) {
			Map<String, Store.Message> latest = new LinkedHashMap<String, Store.Message>();
			for (Store.Message msg : mine) {
				String other = msg.senderId.equals(me.id) ? msg.receiverId : msg.senderId;
				if (!latest.containsKey(other))
					latest.put(other, msg);
			}
			for (Store.Message msg : latest.values())
				list.add(s.toJson(msg, me));
		} else {
			List<Store.Message> matching = new ArrayList<Store.Message>();
			for (Store.Message msg : mine) {
				if (from != null ? (msg.senderId.equals(from) && msg.receiverId.equals(me.id))
						: (msg.receiverId.equals(to) && msg.senderId.equals(me.id)))
					matching.add(msg);
			}
			for (Store.Message msg : page(matching, page(r))) {
				list.add(s.toJson(msg, me));
				if (msg.receiverId.equals(me.id))
					msg.unread = false;
			}
		}
		return Reply.json(Store.objects(list));
	}

	private static Reply sendMessage(Store s, Request r, Member me) {
		Member to = s.members.get(String.valueOf(r.param("ReceiverID")));
		String text = r.param("Message");
		String problem = null;
		if (to == null || to == me)
			problem = "That member can't be found";
		else if (text == null || text.trim().isEmpty())
			problem = "Please enter a message";
		else if (blocks(to, me) || blocks(me, to))
			problem = "Messages between you and this member are blocked";
		else if (!to.contactable)
			problem = "This member doesn't accept messages";
		if (problem != null) {
			ObjectNode o = Store.JSON.createObjectNode();
			o.put("Status", "Failed");
			o.put("ErrorMessage", problem);
			return Reply.json(o);
		}

		Store.Message msg = new Store.Message();
		msg.id = s.newMessageId();
		msg.senderId = me.id;
		msg.receiverId = to.id;
		msg.text = text;
		msg.created = new Date();
		msg.unread = true;
		s.messages.add(msg);

		ObjectNode o = Store.JSON.createObjectNode();
		o.put("Status", "Success");
		o.set("Object", s.toJson(msg, me));
		return Reply.json(o);
	}

	private static Reply deleteMessage(Store s, Member me, String id) {
		boolean done = false;
		for (Store.Message msg : s.messages) {
			if (msg.id.equals(id) && visible(msg, me)) {
				msg.deletedFor.add(me.id);
				done = true;
			}
		}
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("success", done);
		return Reply.json(o);
	}

	private static Reply deleteConversation(Store s, Member me, String otherId) {
		for (Store.Message msg : s.messages) {
			if (msg.between(me.id, otherId))
				msg.deletedFor.add(me.id);
		}
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("success", s.members.containsKey(otherId));
		return Reply.json(o);
	}

	//endregion

	//region Events and businesses

	private static Reply events(Store s, Request r) {
		String type = r.param("eventType");
		String country = r.param("country");
		List<Store.Event> found = new ArrayList<Store.Event>();
		for (Store.Event e : s.events.values()) {
			if ((type == null || e.typeId.equals(type)) && (country == null || e.countryId.equals(country)))
				found.add(e);
		}
		// soonest first
		Collections.sort(found, new Comparator<Store.Event>() {
			@Override
			public int compare(Store.Event a, Store.Event b) {
				int c = a.start.compareTo(b.start);
				return c != 0 ? c : Integer.compare(Integer.parseInt(a.id), Integer.parseInt(b.id));
			}
		});
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (Store.Event e : page(found, page(r)))
			list.add(s.toJson(e));
		return Reply.json(Store.objects(list));
	}

	private static Reply event(Store s, String id) {
		Store.Event e = s.events.get(id);
		return Reply.json(Store.objects(e == null ? List.<ObjectNode>of() : List.of(s.toJson(e))));
	}

	private static Reply businesses(Store s, Request r) {
		String type = r.param("businessType");
		String country = r.param("country");
		List<Store.Business> found = new ArrayList<Store.Business>();
		for (Store.Business b : s.businesses.values()) {
			if ((type == null || b.typeId.equals(type)) && (country == null || b.countryId.equals(country)))
				found.add(b);
		}
		// featured first, then by title
		Collections.sort(found, new Comparator<Store.Business>() {
			@Override
			public int compare(Store.Business a, Store.Business b) {
				int c = b.featured.compareTo(a.featured);
				if (c == 0)
					c = a.title.compareToIgnoreCase(b.title);
				return c != 0 ? c : Integer.compare(Integer.parseInt(a.id), Integer.parseInt(b.id));
			}
		});
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (Store.Business b : page(found, page(r)))
			list.add(s.toJson(b));
		return Reply.json(Store.objects(list));
	}

	private static Reply business(Store s, String id) {
		Store.Business b = s.businesses.get(id);
		return Reply.json(Store.objects(b == null ? List.<ObjectNode>of() : List.of(s.toJson(b))));
	}

	private static Reply createFailed(String message) {
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("Status", "Failed");
		o.put("ErrorMessage", message);
		return Reply.json(o);
	}

	private static Reply created() {
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("Status", "Success");
		return Reply.json(o);
	}

	private static String text(Request r, String name) {
		String value = r.param(name);
		return value == null ? "" : value.trim();
	}

	private static Reply createEvent(Store s, Request r, Member me) {
		String title = text(r, "Title");
		String typeId = text(r, "EventTypeID");
		String start = Store.dateTime(r.param("StartTime"));
		String end = Store.dateTime(r.param("EndTime"));
		if (title.isEmpty())
			return createFailed("Please enter the event's name");
		if (!Store.hasType(s.eventTypes, typeId))
			return createFailed("Please choose the type of event");
		if (start == null || end == null)
			return createFailed("Please choose when the event starts and ends");
		if (end.compareTo(start) < 0)
			return createFailed("The event can't end before it starts");

		Store.Event e = new Store.Event();
		e.id = s.newEventId();
		e.created = Store.now();
		e.title = title;
		e.content = text(r, "Content");
		e.typeId = typeId;
		e.countryId = text(r, "CountryID");
		e.start = start;
		e.end = end;
		e.locationName = text(r, "LocationName");
		e.locationAddress = text(r, "LocationAddress");
		e.link = text(r, "TicketURL");
		e.price = text(r, "Price");
		e.email = me.email;
		e.memberId = me.id;
		byte[] picture = r.file("picture");
		if (picture != null) {
			e.image = "event" + e.id + ".jpg";
			s.images.put("event/" + e.image, picture);
		}
		s.events.put(e.id, e);
		return created();
	}

	private static Reply createBusiness(Store s, Request r, Member me) {
		String title = text(r, "Title");
		String typeId = text(r, "BusinessTypeID");
		if (title.isEmpty())
			return createFailed("Please enter the business's name");
		if (!Store.hasType(s.businessTypes, typeId))
			return createFailed("Please choose the type of business");

		Store.Business b = new Store.Business();
		b.id = s.newBusinessId();
		b.created = Store.now();
		b.title = title;
		b.content = text(r, "Content");
		b.typeId = typeId;
		b.address = text(r, "Address");
		b.website = text(r, "Website");
		b.email = text(r, "Email");
		b.phone = text(r, "Phone");
		b.countryId = text(r, "CountryID");
		b.member = me.fullName();
		b.memberId = me.id;
		double[] at = position(r);
		if (at != null) {
			b.lat = String.valueOf(at[0]);
			b.lng = String.valueOf(at[1]);
		}
		byte[] picture = r.file("picture");
		if (picture != null) {
			b.image = "business" + b.id + ".jpg";
			s.images.put("business/" + b.image, picture);
		}
		s.businesses.put(b.id, b);
		return created();
	}

	//endregion

}
