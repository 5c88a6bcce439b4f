/*
 * Builds a Scribe OAuthService with LinkedInApi20, whose URLs are expected to start with the host
 * in the prinotor.linkedin system property. It then walks the OAuth 2 code flow against
 * StubServer: it builds the authorization URL, reads the code from its redirect without a browser,
 * trades the code for a token and signs a profile request. Finally it shows that a reused code
 * yields no token. It runs as plain JUnit, so the test starts the server itself.
 */
package nz.co.prinotor.libs.scribe.builder.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

import server.StubServer;

/**
 * LinkedInApi20 as LinkedinManager builds its service, against LinkedIn's stand-in on the stub
 * server (prinotor.linkedin): the authorization URL, the token read from the answer, signed requests.
 */
public class LinkedInApi20Test {

	/** Outside Robolectric's sandbox: the port is left free for the app's tests. */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void authorizationUrlThenTokenFromTheAnswer() throws Exception {
		StubServer.start();
		StubServer.setLinkedinUser("li-ben");
		String host = System.getProperty("prinotor.linkedin");
		OAuthService service = new ServiceBuilder().provider(LinkedInApi20.class).apiKey("key 1").apiSecret("secret")
				.callback("http://www.callback.example").build();

		String url = service.getAuthorizationUrl(null);
		// "key 1" checks that the client id and redirect URI are percent-encoded, with the space
		// as %20 and ':' and '/' escaped; the state is random, so two URLs must differ.
		assertTrue(url, url.startsWith(host + "/uas/oauth2/authorization?response_type=code&client_id=key%201"
				+ "&redirect_uri=http%3A%2F%2Fwww.callback.example&state="));
		assertNotEquals(url, service.getAuthorizationUrl(null));

		HttpURLConnection sign = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed so the Location header holding the code can be read;
		// getHeaderField sends the request itself.
		sign.setInstanceFollowRedirects(false);
		String location = sign.getHeaderField("Location");
		assertTrue(location, location.startsWith("http://www.callback.example?code="));
		// The regex keeps the text after code= up to the next '&', which is then URL-decoded.
		String code = java.net.URLDecoder.decode(location.replaceAll(".*code=([^&]*).*", "$1"), "UTF-8");

		Token token = service.getAccessToken(null, new Verifier(code));
		assertTrue(token.getToken().length() > 0);
		OAuthRequest profile = new OAuthRequest(Verb.GET, host + "/v1/people/~:(id)");
		service.signRequest(token, profile);
		Response answer = profile.send();
		assertEquals(200, answer.getCode());
		assertTrue(answer.getBody(), answer.getBody().contains("li-ben"));

		// a spent code: LinkedIn's error answer holds no token
		try {
			service.getAccessToken(null, new Verifier(code));
			fail();
		} catch (OAuthException expected) {
		}
	}
}
