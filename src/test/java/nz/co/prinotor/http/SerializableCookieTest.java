/*
 * Builds a cookie with every field set, sends it through Http2's encodeCookie and then
 * decodeCookie, and checks each field that comes back. It also checks that re-encoding gives the
 * same text, that a cookie with no expiry keeps none, and the two null cases.
 */
package nz.co.prinotor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import nz.co.prinotor.managers.MyLocationManager;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cookies as Http2 keeps them in the preferences: encodeCookie, then decodeCookie. */
@RunWith(RobolectricTestRunner.class)
public class SerializableCookieTest {

	@Test
	public void cookieSurvivesHttp2EncodeAndDecode() {
		Http2 http = new Http2((MyLocationManager) null);
		BasicClientCookie token = new BasicClientCookie("token", "abc 123");
		token.setDomain("127.0.0.1");
		token.setPath("/api");
		token.setComment("c");
		// A fixed millisecond value, so the exact time can be compared after decoding.
		token.setExpiryDate(new Date(1900000000000L));
		token.setVersion(1);
		token.setSecure(true);

		String encoded = http.encodeCookie(new SerializableCookie(token));
		// The encoded form contains only uppercase hex digits.
		assertTrue(encoded.matches("[0-9A-F]+"));
		Cookie back = http.decodeCookie(encoded);
		assertEquals("token", back.getName());
		assertEquals("abc 123", back.getValue());
		assertEquals("127.0.0.1", back.getDomain());
		assertEquals("/api", back.getPath());
		assertEquals("c", back.getComment());
		assertEquals(1900000000000L, back.getExpiryDate().getTime());
		assertEquals(1, back.getVersion());
		assertTrue(back.isSecure());
		// encoding the decoded cookie gives the same text, so Http2 does not store it again
		assertEquals(encoded, http.encodeCookie(new SerializableCookie(back)));

		BasicClientCookie session = new BasicClientCookie("PHPSESSID", "s1");
		// A cookie with no expiry date decodes with a null date, so a session cookie stays a
		// session cookie.
		assertNull(http.decodeCookie(http.encodeCookie(new SerializableCookie(session))).getExpiryDate());
		// no cookie: nothing to store; text that is no cookie: none
		assertNull(http.encodeCookie(new SerializableCookie(null)));
		// Short hex text that is not a stored cookie decodes to null and does not throw.
		assertNull(http.decodeCookie("00FF"));
	}
}
