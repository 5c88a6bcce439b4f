/*
 * Supplies scribe with LinkedIn's endpoints. getAuthorizationUrl builds the page the user
 * approves; the token endpoint, verb and extractor describe the exchange of the code for a token.
 * createService returns a service whose signRequest attaches that token. host() is read on every
 * call, so a change to the property applies to the next URL built.
 */
package nz.co.prinotor.libs.scribe.builder.api;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuth20ServiceImpl;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

import java.util.UUID;

/**
 * LinkedIn's OAuth 2.0 api for scribe. The access token is fetched with a POST and read from
 * LinkedIn's JSON answer, and requests carry it as the oauth2_access_token query parameter.
 * The Java system property prinotor.linkedin, when set (a base URL such as
 * http://127.0.0.1:8080), replaces LinkedIn's host in both endpoints.
 */
public class LinkedInApi20 extends DefaultApi20 {

	private static final String HOST = "https://www.linkedin.com";
	/**
	 * The three %s are filled in order with the encoded api key, the encoded callback and the
	 * state.
	 */
	private static final String AUTHORIZE_PATH = "/uas/oauth2/authorization?response_type=code&client_id=%s&redirect_uri=%s&state=%s";
	private static final String ACCESS_TOKEN_PATH = "/uas/oauth2/accessToken?grant_type=authorization_code";

	private static String host() {
		return System.getProperty("prinotor.linkedin", HOST);
	}

	@Override
	public String getAccessTokenEndpoint() {
		return host() + ACCESS_TOKEN_PATH;
	}

	@Override
	public Verb getAccessTokenVerb() {
		return Verb.POST;
	}

	@Override
	public AccessTokenExtractor getAccessTokenExtractor() {
		return new JsonTokenExtractor();
	}

	/**
	 * A new random state each time, as LinkedIn requires one.
	 */
	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		String url = host() + String.format(AUTHORIZE_PATH, OAuthEncoder.encode(config.getApiKey()),
				OAuthEncoder.encode(config.getCallback()), UUID.randomUUID().toString());
		// Scope is added only when the config has one, URL-encoded like the other values.
		if (config.hasScope()) {
			url += "&scope=" + OAuthEncoder.encode(config.getScope());
		}
		return url;
	}

	@Override
	public OAuthService createService(OAuthConfig config) {
		return new OAuth20ServiceImpl(this, config) {
			@Override
			public void signRequest(Token accessToken, OAuthRequest request) {
				// Replaces scribe's default signing: the token goes in the query string, not in a
				// header.
				request.addQuerystringParameter("oauth2_access_token", accessToken.getToken());
			}
		};
	}
}
