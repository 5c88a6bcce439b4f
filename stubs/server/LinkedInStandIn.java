package server;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import server.StubServer.Reply;

/**
 * Stands in for LinkedIn's OAuth 2.0 and profile endpoints, served on the stub server's host (the
 * system property prinotor.linkedin replaces LinkedIn's host in LinkedInApi20 and LinkedinManager):
 * uas/oauth2/authorization signs in the current LinkedIn profile (StubServer.setLinkedinUser) and
 * redirects to redirect_uri with a code; uas/oauth2/accessToken exchanges the code for a token;
 * v1/people/~... answers that profile for the token. api/user/linkedin finds the member linked to
 * the profile behind the token.
 */
final class LinkedInStandIn {

	/** Seconds a token lasts, as answered in expires_in. */
	private static final int EXPIRES_IN = 5184000;

	private LinkedInStandIn() {
	}

	static Reply route(Store s, Request r) {
		if (r.path.equals("uas/oauth2/authorization") && r.method.equals("GET"))
			return authorize(s, r);
		// Any method is accepted and only the code is checked, whereas OAuth 2.0 token requests to
		// LinkedIn are POSTs carrying grant_type, redirect_uri, client_id and client_secret.
		if (r.path.equals("uas/oauth2/accessToken"))
			return accessToken(s, r);
		if (r.path.startsWith("v1/people/~") && r.method.equals("GET"))
			return profile(s, r);
		return StubServer.notFound();
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static Reply authorize(Store s, Request r) {
		String redirect = r.param("redirect_uri");
		if (redirect == null)
			return Reply.json(400, error("invalid_request", "redirect_uri is missing"));
		String separator = redirect.contains("?") ? "&" : "?";
		String state = r.param("state");
		String stateParam = state == null ? "" : "&state=" + encode(state);

		if (s.linkedinUser == null || !s.linkedinProfiles.containsKey(s.linkedinUser))
			return Reply.redirect(302, redirect + separator + "error=access_denied" + stateParam);

		// The code is granted at once, with no client_id check and no consent page, unlike
		// LinkedIn.
		String code = Store.newToken();
		s.linkedinCodes.put(code, s.linkedinUser);
		return Reply.redirect(302, redirect + separator + "code=" + encode(code) + stateParam);
	}

	private static Reply accessToken(Store s, Request r) {
		String code = r.param("code");
		String identity = code == null ? null : s.linkedinCodes.remove(code);
		if (identity == null)
			return Reply.json(400, error("invalid_grant", "The authorization code is not valid"));

		String token = Store.newToken();
		// The token never lapses here, although expires_in is answered.
		s.linkedinTokens.put(token, identity);
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("access_token", token);
		o.put("expires_in", EXPIRES_IN);
		return Reply.json(o);
	}

	private static Reply profile(Store s, Request r) {
		String token = r.param("oauth2_access_token");
		if (token == null)
			token = r.param("access_token");
		String authorization = r.header("Authorization");
		if (token == null && authorization != null && authorization.startsWith("Bearer "))
			token = authorization.substring("Bearer ".length()).trim();

		String identity = token == null ? null : s.linkedinTokens.get(token);
		ObjectNode profile = identity == null ? null : s.linkedinProfiles.get(identity);
		if (profile == null) {
			ObjectNode o = Store.JSON.createObjectNode();
			o.put("errorCode", 0);
			o.put("message", "Invalid access token");
			o.put("status", 401);
			return Reply.json(401, o);
		}
		return Reply.json(profile);
	}

	private static ObjectNode error(String error, String description) {
		ObjectNode o = Store.JSON.createObjectNode();
		o.put("error", error);
		o.put("error_description", description);
		return o;
	}
}
