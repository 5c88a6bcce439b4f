package server;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import server.Store.Member;
import server.StubServer.Reply;

/**
 * Part of the stand-in for the app's own server: accounts. Email sign-in, Facebook sign-in (the
 * member is found by the Facebook access token the app forwards), LinkedIn sign-in (the member is
 * found by the LinkedIn identity behind a token of LinkedInStandIn), logout, password reset,
 * registration and profile updates.
 */
final class Accounts {

	private Accounts() {
	}

	private static String text(Request r, String name) {
		String value = r.param(name);
		return value == null ? "" : value.trim();
	}

	private static ObjectNode failure(String message) {
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("success", false);
		o.putArray("error_messages").add(message);
		return o;
	}

	/** api/login: Email and Password, answered with access_token; 401 otherwise. */
	static Reply login(Store s, Request r) {
		Member m = s.memberByEmail(text(r, "Email"));
		if (m == null || !m.password.equals(r.param("Password")))
			return Reply.json(401, StubServer.error("Wrong email or password"));
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("access_token", s.issueToken(m));
		return Reply.json(o);
	}

	private static Reply socialLogin(Store s, Member m, String provider) {
		if (m == null)
			return Reply.json(failure("No account is linked to this " + provider + " account"));
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("success", true);
		o.put("access_token", s.issueToken(m));
		o.set("user", s.toJson(m, m, null));
		return Reply.json(o);
	}

	/** api/user/facebook: accessToken is the Facebook access token linked to a member. */
	static Reply facebook(Store s, Request r) {
		String token = text(r, "accessToken");
		Member found = null;
		for (Member m : s.members.values()) {
			if (!token.isEmpty() && m.facebookToken.equals(token))
				found = m;
		}
		return socialLogin(s, found, "Facebook");
	}

	/** api/user/linkedin: accessToken is a token issued by LinkedInStandIn. */
	static Reply linkedin(Store s, Request r) {
		String identity = s.linkedinTokens.get(text(r, "accessToken"));
		Member found = null;
		for (Member m : s.members.values()) {
			if (identity != null && m.linkedinId.equals(identity))
				found = m;
		}
		return socialLogin(s, found, "LinkedIn");
	}

	/** api/user/logout: ends the session of the Access-Token; success false when there was none. */
	static Reply logout(Store s, Request r) {
		String token = r.header("Access-Token");
		boolean loggedIn = s.memberByToken(token) != null;
		if (loggedIn)
			s.tokens.remove(token);
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("success", loggedIn);
		return Reply.json(o);
	}

	/** api/user/forgot: records a reset for a known email (no mail is sent). */
	static Reply forgot(Store s, Request r) {
		String email = text(r, "email");
		if (email.isEmpty())
			return Reply.json(failure("Please enter your email address"));
		Member m = s.memberByEmail(email);
		if (m == null)
			return Reply.json(failure("There is no account with that email address"));
		s.passwordResets.put(m.email, Store.newToken());
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("success", true);
		return Reply.json(o);
	}

	/** api/members/create: a new member, answered as Object with its AccessToken. */
	static Reply register(Store s, Request r) {
		String email = text(r, "Email");
		if (email.isEmpty() || !email.contains("@"))
			return Reply.json(400, StubServer.error("Please enter a valid email address"));
		if (text(r, "Password").isEmpty())
			return Reply.json(400, StubServer.error("Please enter a password"));
		if (s.memberByEmail(email) != null)
			return Reply.json(409, StubServer.error("An account with that email address already exists"));

		Member m = new Member();
		m.id = s.newMemberId();
		m.email = email;
		m.password = r.param("Password");
		m.firstName = text(r, "FirstName");
		m.surname = text(r, "Surname");
		m.company = text(r, "Company");
		m.jobTitle = text(r, "JobTitle");
		m.gender = Store.gender(text(r, "Gender"));
		m.dateOfBirth = Store.date(text(r, "DateOfBirth"));
		m.city = text(r, "LocationCity");
		m.countryId = s.countryIdOf(text(r, "Country"));
		m.biography = text(r, "Biography");
		m.facebookId = text(r, "facebook");
		m.linkedinId = text(r, "linkedin");
		// the profile-setup wizard finishes the profile and sends AppUser=true
		m.appUser = false;
		s.members.put(m.id, m);
		storePicture(s, r, m);

		ObjectNode member = s.toJson(m, m, null);
		member.put("AccessToken", s.issueToken(m));
		ObjectNode o = Store.JSON.createObjectNode();
		o.set("Object", member);
		return Reply.json(o);
	}

	/** The "picture" part of a registration or profile update, stored under the member id. */
	private static void storePicture(Store s, Request r, Member m) {
		byte[] picture = r.file("picture");
		if (picture != null && picture.length > 0) {
			// the member id is also the name the own-profile screen asks for
			m.image = m.id;
			s.images.put("user/" + m.id, picture);
		}
	}

	/** A text field as sent; HTTPManager sends a null field as "null". */
	private static String value(Request r, String name) {
		String v = r.param(name).trim();
		return v.equals("null") ? "" : v;
	}

	private static boolean flag(Request r, String name) {
		String v = r.param(name).trim();
		return v.equalsIgnoreCase("true") || v.equals("1");
	}

	/**
	 * api/members/me/update: every field sent is applied (the setup wizard, the contactable
	 * switch, the push registration id, the profile edit form with its picture). Answered with
	 * Status, Object and objects so that each caller finds what it reads.
	 */
	static Reply update(Store s, Request r, Member me) {
		if (r.has("FirstName"))
			me.firstName = value(r, "FirstName");
		if (r.has("Surname"))
			me.surname = value(r, "Surname");
		if (r.has("Company"))
			me.company = value(r, "Company");
		if (r.has("JobTitle"))
			me.jobTitle = value(r, "JobTitle");
		if (r.has("Biography"))
			me.biography = value(r, "Biography");
		if (r.has("LocationCity"))
			me.city = value(r, "LocationCity");
		if (r.has("NZRelationship"))
			me.relationship = value(r, "NZRelationship");
		if (r.has("NZFriendStatus"))
			me.friendStatus = value(r, "NZFriendStatus");
		if (r.has("Gender"))
			me.gender = Store.gender(value(r, "Gender"));
		if (r.has("DateOfBirth"))
			me.dateOfBirth = Store.date(value(r, "DateOfBirth"));
		if (r.has("Contactable"))
			me.contactable = flag(r, "Contactable");
		if (r.has("AppUser"))
			me.appUser = flag(r, "AppUser");
		if (r.has("NZStudent"))
			me.student = flag(r, "NZStudent");
		if (r.has("University"))
			me.university = value(r, "University");
		if (r.has("CurrentCountryID") && s.country(value(r, "CurrentCountryID")) != null)
			me.countryId = value(r, "CurrentCountryID");
		if (r.has("AndroidID"))
			me.androidId = value(r, "AndroidID");
		storePicture(s, r, me);

		ObjectNode member = s.toJson(me, me, null);
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("Status", "Success");
		o.set("Object", member);
		o.set("objects", Store.JSON.createArrayNode().addAll(List.of(member)));
		return Reply.json(o);
	}
}
