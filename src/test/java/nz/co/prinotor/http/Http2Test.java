/*
 * Adds a handler under /api/http2test/ to the stub server's HttpServer, which it reads from
 * StubServer's static field by reflection, then sends Http2 requests and waits for each Recorder
 * to get its callback. The handler answers /moved with a 303 to /page, /page with a small valid
 * JSON object, and any other path with cut-off JSON. The context is removed after each test,
 * because HttpServer refuses to create a context whose path is already registered, and the next
 * setUp creates it again.
 */
package nz.co.prinotor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

import nz.co.prinotor.AppRun;
import nz.co.prinotor.managers.HTTPManager;
import nz.co.prinotor.managers.MyLocationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** Http2's answers to bodies that the stub server never sends: they are served here, under api/http2test/. */
@RunWith(RobolectricTestRunner.class)
public class Http2Test {
	private HttpServer server;

	/** What one request handed to its callback. */
	private static class Recorder implements HttpCallback {
		/**
		 * Only the failure's title is kept, because the tests compare titles.
		 */
		String failure; JSONObject success;
		@Override public void onFail(String errorTitle, String errorResponse) { failure = errorTitle; }
		@Override public void onSuccess(JSONObject response) { success = response; }
		@Override public void onStart() {}
		@Override public void onProgressUpdate(Integer... progress) {}
	}

	@Before
	public void setUp() throws Exception {
		AppRun.startServer();
		server = ReflectionHelpers.getStaticField(StubServer.class, "server");
		server.createContext("/api/http2test/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/moved")) {
				exchange.getResponseHeaders().set("Location", "/api/http2test/page");
				// A length of -1 sends the 303 with no body; the Location header alone points at
				// /page.
				exchange.sendResponseHeaders(303, -1);
			} else {
				byte[] body = (path.endsWith("/page") ? "{\"page\":1}" : "{\"broken\"").getBytes(StandardCharsets.UTF_8);
				// The content length is the byte count of the UTF-8 body.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		new Http2((MyLocationManager) null);
		HTTPManager.getInstance(); // its handler belongs to the main thread, as in the app
	}

	@After
	public void tearDown() {
		server.removeContext("/api/http2test/");
	}

	private Recorder await(Recorder recorder) {
		// onStart and onProgressUpdate set nothing, so the wait ends only on onFail or onSuccess.
		AppRun.waitFor("Http2 callback", () -> recorder.failure != null || recorder.success != null);
		return recorder;
	}

	@Test
	public void malformedJsonFailsAndOtherRedirectsAreRead() throws Exception {
		Recorder post = new Recorder();
		new Http2(RuntimeEnvironment.getApplication(), "http2test/broken", null, post).post();
		// An unparsable body gives the failure title "Bad Json Response"; postWithFile, here with
		// null file arguments, must give the same title.
		assertEquals("Bad Json Response", await(post).failure);

		Recorder upload = new Recorder();
		new Http2(RuntimeEnvironment.getApplication(), "http2test/broken", null, null, upload).postWithFile();
		assertEquals("Bad Json Response", await(upload).failure);

		Recorder moved = new Recorder();
		new Http2(RuntimeEnvironment.getApplication(), "http2test/moved", null, moved).post();
		// The 303 is followed to /page, so the request succeeds with the parsed object instead of
		// failing.
		assertNull(await(moved).failure);
		assertEquals(1, moved.success.getInt("page"));
	}
}
