/*
 * Shows SocialAuthDialog over a bare Activity with an AuthCallback that records each call, finds
 * the dialog's WebView by walking its decor view, and calls the WebViewClient's methods directly
 * in the order a browser would. calls keeps every callback as a string in order, so the assertions
 * check both which callbacks came and how many. The main looper is idled after each cancel so that
 * work posted by the cancel runs before anything is checked.
 */
package nz.co.prinotor.fragments.login.linkedinDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import nz.co.prinotor.managers.login.LinkedinManager;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sign-in dialog as LinkedinManager shows it: its WebView's pages, the callback URL, closing it. */
@RunWith(RobolectricTestRunner.class)
public class SocialAuthDialogTest {

	/**
	 * Cleared between the three cases in the test, so each case sees only its own callbacks.
	 */
	private final List<String> calls = new ArrayList<String>();

	private SocialAuthDialog show(Activity activity) {
		SocialAuthDialog dialog = new SocialAuthDialog(activity, "http://127.0.0.1/uas/oauth2/authorization?state=1", "Linkedin",
				new SocialAuthDialog.AuthCallback() {
					public void authSuccess(String url) { calls.add("success " + url); }
					public void authError(String message) { calls.add("error " + message); }
					public void authCancel() { calls.add("cancel"); }
					public void authCompleted(Bundle values, ArrayList<NameValuePair> params) { calls.add("completed"); }
				});
		dialog.show();
		return dialog;
	}

	/**
	 * Depth-first search that returns the first WebView found, or null when the tree holds none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) return (WebView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void callbackUrlReportsOnceAndClosingCancels() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SocialAuthDialog dialog = show(activity);
		WebView web = webView(dialog.getWindow().getDecorView());
		assertEquals("http://127.0.0.1/uas/oauth2/authorization?state=1", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();

		// the provider's own pages load in the dialog; the callback is reported, not loaded, once
		assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/uas/login"));
		String callback = LinkedinManager.OAUTH_CALLBACK_URL + "?code=c1&state=1";
		// The callback URL reaches both shouldOverrideUrlLoading and onPageStarted, yet calls must
		// hold a single success.
		assertTrue(client.shouldOverrideUrlLoading(web, callback));
		client.onPageStarted(web, callback, null);
		assertEquals(List.of("success " + callback), calls);
		assertTrue(dialog.isShowing());
		// closed after the success: no cancel on top
		dialog.cancel();
		idle();
		// The size stays at 1, with no cancel after the success.
		assertEquals(1, calls.size());

		// a refused sign-in comes back as an error with its description, and the dialog closes
		calls.clear();
		dialog = show(activity);
		web = webView(dialog.getWindow().getDecorView());
		client = shadowOf(web).getWebViewClient();
		// The description arrives form-encoded; the callback receives it decoded, so
		// "user+cancelled" becomes "user cancelled".
		client.onPageStarted(web, LinkedinManager.OAUTH_CALLBACK_URL + "?error=access_denied&error_description=user+cancelled", null);
		assertEquals(List.of("error user cancelled"), calls);
		// On an error the dialog closes itself, with no cancel from the test.
		assertFalse(dialog.isShowing());

		// closed before any answer: authCancel
		calls.clear();
		dialog = show(activity);
		dialog.cancel();
		idle();
		assertEquals(List.of("cancel"), calls);
	}
}
