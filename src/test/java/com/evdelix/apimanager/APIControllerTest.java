/*
 * Tests APIController against a real HTTP server on the loopback address. The server's routes are:
 * /object echoes the query, body and Authorization header as JSON, while the others give an array,
 * an empty body, HTML or a 404. Calls go through callOn, which hands a new Recorder to the call
 * and returns at once. await then drives Robolectric's main looper until the callback has run
 * there. The tests cover success and failure codes, the controller's flags for empty and HTML
 * answers, the no-internet code, and the shared APIManager's parameters and credentials.
 */
package com.evdelix.apimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.okhttp.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;

import nz.co.dradevex.library.volley.network.HttpGetParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIControllerTest {
	private HttpServer server;
	private APIController controller;
	private String baseUrl;

	/** What one call handed to its callback, on the main thread. */
	private static class Recorder extends APICallback {
		/**
		 * done is set last, after the other fields, and it is what await polls.
		 */
		boolean done, valid; int code; Object json;
		@Override public void onResult(boolean valid, int code, String message, Object json) {
			this.valid = valid; this.code = code; this.json = json; done = true;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for baseUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int status = 200;
			String answer;
			// JSONObject.quote escapes the body and header so the echo stays valid JSON; an absent
			// Authorization header is quoted as an empty string.
			if (path.equals("/object")) answer = "{\"got\":\"" + exchange.getRequestURI().getQuery() + "\",\"body\":" + JSONObject.quote(body)
					+ ",\"auth\":" + JSONObject.quote(exchange.getRequestHeaders().getFirst("Authorization")) + "}";
			else if (path.equals("/array")) answer = "[1,2]";
			else if (path.equals("/empty")) answer = "";
			else if (path.equals("/html")) answer = "<p>hi</p>";
			else { status = 404; answer = "{\"error\":\"missing\"}"; }
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body
			// of any length; this is how /empty answers with nothing.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		controller = new APIController(baseUrl);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Recorder await(Recorder recorder) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds; the callback is posted to the main
		// thread, so the looper must be idled for it to run.
		for (int i = 0; i < 500 && !recorder.done; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("callback ran", recorder.done);
		return recorder;
	}

	@Test
	public void jsonBodiesSucceedAndCarryTheParameters() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("q", "kiwi");
		Recorder get = await(callOn(r -> controller.GET("object", params, null, r)));
		assertTrue(get.valid);
		// The GET puts the parameters in the query, which the server echoes back as "got".
		assertEquals("q=kiwi", ((JSONObject) get.json).getString("got"));

		Recorder post = await(callOn(r -> controller.formPOST("object", params, null, r)));
		// formPOST sends the same parameters as a form body instead, echoed as "body".
		assertEquals("q=kiwi", ((JSONObject) post.json).getString("body"));

		Recorder array = await(callOn(r -> controller.GET("array", null, null, r)));
		assertTrue(array.valid);
		assertEquals(2, ((JSONArray) array.json).length());
	}

	@Test
	public void errorsEmptyAndUnparsableBodiesFollowTheControllerSettings() throws Exception {
		// An unknown path takes the 404 route; the status still reaches the callback as code
		// although the call is not valid.
		Recorder missing = await(callOn(r -> controller.GET("nothing", null, null, r)));
		assertFalse(missing.valid);
		assertEquals(404, missing.code);

		// An empty body counts as valid until allowEmptyResponses is turned off, and the change
		// applies from the next call on.
		assertTrue(await(callOn(r -> controller.GET("empty", null, null, r))).valid);
		controller.allowEmptyResponses = false;
		assertFalse(await(callOn(r -> controller.GET("empty", null, null, r))).valid);

		// HTML is not JSON and fails by default; with allowHTMLResponse set, the raw text is
		// handed back as json.
		assertFalse(await(callOn(r -> controller.GET("html", null, null, r))).valid);
		controller.allowHTMLResponse = true;
		assertEquals("<p>hi</p>", await(callOn(r -> controller.GET("html", null, null, r))).json);
	}

	@Test
	public void noServerIsNoInternet() throws Exception {
		// With the server stopped the connection fails, which the controller reports as
		// APIErrorCode.NoInternet rather than as an HTTP status.
		server.stop(0);
		Recorder down = await(callOn(r -> controller.GET("object", null, null, r)));
		assertFalse(down.valid);
		assertEquals(APIErrorCode.NoInternet, down.code);
	}

	@Test
	public void theSharedManagerSendsJoinedParametersAndUtf8Credentials() throws Exception {
		APIManager.getInstance().setBaseUrl(baseUrl);
		// HttpGetParams joins the parameters in no fixed order, so the echoed query is compared as
		// a set.
		HttpGetParams url = new HttpGetParams("object?");
		url.addParameters("a", "1");
		url.addParameters("b", "2");
		// A non-ASCII user name and password check that the Basic header encodes "user:password"
		// as UTF-8 before Base64.
		Headers auth = APITools.authorizationHeaders("Zoë", "ключ");
		JSONObject got = (JSONObject) await(callOn(r -> APIManager.getInstance().GET(url.toUrl(), null, auth, r))).json;

		assertEquals(new HashSet<String>(Arrays.asList("a=1", "b=2")), new HashSet<String>(Arrays.asList(got.getString("got").split("&"))));
		String basic = got.getString("auth").substring("Basic ".length());
		assertEquals("Zoë:ключ", new String(Base64.getDecoder().decode(basic), StandardCharsets.UTF_8));
	}

	private interface Call { void on(Recorder recorder); }

	/**
	 * Returns the recorder as soon as the call is started; the result arrives later through await.
	 */
	private Recorder callOn(Call call) {
		Recorder recorder = new Recorder();
		call.on(recorder);
		return recorder;
	}
}
