/*
 * Runs a provider's authorisation page in a full-screen WebView dialog and checks every navigation
 * for the callback URL. shouldOverrideUrlLoading and onPageStarted both go through handleUrl. The
 * finished flag is shared with the cancel listener and onReceivedError, so the callback gets at
 * most one of success, error or cancel. The dialog dismisses itself before reporting an error but
 * stays open after success.
 */
package nz.co.prinotor.fragments.login.linkedinDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.NameValuePair;

import java.util.ArrayList;

import nz.co.prinotor.managers.login.LinkedinManager;

/**
 * Dialog showing a provider's authorisation page in a WebView. When the page redirects to
 * LinkedinManager.OAUTH_CALLBACK_URL the full redirect URL goes to authSuccess (or its "error"
 * to authError); the dialog stays open until the caller dismisses it. Closing it with back or a
 * touch outside calls authCancel.
 */
public class SocialAuthDialog extends Dialog {

	/**
	 * authSuccess receives the whole redirect URL, query string included; the dialog does not
	 * extract any parameter from it.
	 */
	public interface AuthCallback {
		void authSuccess(String url);
		void authError(String message);
		void authCancel();
		/**
		 * Not called by the dialog: the caller's token exchange reports its result here.
		 */
		void authCompleted(Bundle values, ArrayList<NameValuePair> params);
	}

	private final String authUrl;
	private final AuthCallback authCallback;
	// Set once the redirect or an error has been reported, so each is reported only once
	private boolean finished;

	public SocialAuthDialog(Context context, String authUrl, String providerName, AuthCallback authCallback) {
		super(context);
		this.authUrl = authUrl;
		this.authCallback = authCallback;
		setTitle(providerName);
		// Runs only when the dialog is cancelled, not when dismiss() is called. It is also guarded
		// by finished, so closing the dialog after a reported result never adds authCancel.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (!finished) {
					finished = true;
					SocialAuthDialog.this.authCallback.authCancel();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new AuthWebViewClient());
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Set after setContentView so the dialog window fills the screen instead of wrapping the
		// WebView.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.loadUrl(authUrl);
	}

	/**
	 * Reports the callback redirect. Returns true when url is the callback, which is then not loaded.
	 */
	private boolean handleUrl(String url) {
		// A prefix match, so the callback URL with any query string appended is caught.
		if (url == null || !url.startsWith(LinkedinManager.OAUTH_CALLBACK_URL)) {
			return false;
		}
		// Later hits on the callback still return true, so it is never loaded, but they report
		// nothing.
		if (!finished) {
			finished = true;
			Uri uri = Uri.parse(url);
			// Example: a redirect with error=X and no error_description reports X; with a
			// description, the description is reported instead.
			String error = uri.getQueryParameter("error");
			if (error != null) {
				String description = uri.getQueryParameter("error_description");
				// finished is already set, so this dismiss cannot lead to a second report.
				dismiss();
				authCallback.authError(description != null ? description : error);
			} else {
				// The dialog is left open; the caller must dismiss it, typically after the token
				// exchange.
				authCallback.authSuccess(url);
			}
		}
		return true;
	}

	class AuthWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleUrl(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A redirect that did not pass shouldOverrideUrlLoading
			if (handleUrl(url)) {
				// Stops the WebView from fetching the callback page once it has been reported.
				view.stopLoading();
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (!finished) {
				finished = true;
				// Any load error ends the flow: the dialog closes and only the first error is
				// reported.
				dismiss();
				authCallback.authError(description);
			}
		}
	}
}
