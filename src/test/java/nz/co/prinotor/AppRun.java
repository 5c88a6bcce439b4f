/*
 * Test helpers that run the whole app against the stub server within one JVM. launch first calls
 * freshProcess, which waits for an earlier launch's calls to end, drops their pending answers and
 * resets the app's statics. It then builds LaunchActivity and the MainActivity that LaunchActivity
 * asks for. waitFor and idle drive Robolectric's main looper while the network threads answer, and
 * shown and texts read back what the screens show. beforeTheAnswer holds the stub server's lock so
 * a test can act while a request is still unanswered.
 */
package nz.co.prinotor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.squareup.okhttp.OkHttpClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import nz.co.prinotor.activities.LaunchActivity;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.activities.UpdateActivity;
import nz.co.prinotor.managers.ContentManager;
import nz.co.prinotor.managers.HTTPManager;
import nz.co.prinotor.managers.MemberManager;
import nz.co.prinotor.managers.MetaDataManager;
import nz.co.prinotor.managers.login.LoginManager;
import nz.co.prinotor.managers.UserPrefsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/**
 * Runs the app as it starts on a device: the stub server on 127.0.0.1, the settings that point
 * the app at it, LaunchActivity, then the MainActivity that it starts.
 */
public class AppRun {

	/** Starts (or reseeds) the stub server at the port that the build's prinotor.server gives. */
	public static String startServer() throws Exception {
		return StubServer.start();
	}

	/** Stores a login as the app keeps it, so that the start restores that session. */
	public static void loggedInAs(String accessToken) {
		UserPrefsManager prefs = new UserPrefsManager(RuntimeEnvironment.getApplication());
		prefs.setAccessToken(accessToken);
		prefs.commit();
	}

	/**
	 * The app's statics outlive a test in this JVM; a new process starts without them. Its
	 * AsyncTasks get a serial executor of their own too: a task of an earlier test that was still
	 * running when that test ended (and Robolectric ended its SharedPreferences writer) can wait
	 * for ever, and would hold up every later task.
	 */
	public static void freshProcess() {
		// The answers to an earlier launch's requests reach the main thread after Robolectric
		// has reset it: they are dropped, as a process that ended would drop them.
		for (long end = System.currentTimeMillis() + 5000; !answered() && System.currentTimeMillis() < end; ) {
			// Waits in 10 ms steps, for at most five seconds, for running calls to end before
			// their answers are dropped below.
			LockSupport.parkNanos(10_000_000L);
		}
		// Reflection reaches the controller's private handler; removing all its callbacks and
		// messages discards answers already posted for the main thread.
		Object api = ReflectionHelpers.getField(HTTPManager.getInstance(), "apiController");
		((Handler) ReflectionHelpers.getField(api, "handler")).removeCallbacksAndMessages(null);
		// The thread is a daemon, so a task that never ends cannot keep the JVM alive after the
		// tests.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(task -> {
			Thread thread = new Thread(task, "AsyncTask");
			thread.setDaemon(true);
			return thread;
		}));
		// Each reset puts a singleton back as a new process starts: cached countries, contexts,
		// the nationality flag, the profile-setup guard, the member, the token, the update screen
		// flag and the active session.
		ReflectionHelpers.setField(MetaDataManager.INSTANCE, "countries", null);
		ReflectionHelpers.setField(ContentManager.getInstance(), "context", null);
		ContentManager.getInstance().setHasLoadedNationalities(false);
		ReflectionHelpers.setField(MemberManager.getInstance(), "context", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "setupProfileLaunched", false);
		LoginManager.currentMember = null;
		HTTPManager.getInstance().accessToken = null;
		UpdateActivity.hasShownActivity = false;
		Session.setActiveSession(null);
	}

	/** True once HTTPManager runs no call: each answer has then been posted to the main thread. */
	public static boolean answered() {
		Object api = ReflectionHelpers.getField(HTTPManager.getInstance(), "apiController");
		return ((OkHttpClient) ReflectionHelpers.getField(api, "client")).getDispatcher().getRunningCallCount() == 0;
	}

	/** Runs the steps while the stub server holds back its answers (it answers under its store's lock). */
	public static void beforeTheAnswer(Runnable steps) {
		// A request handled meanwhile blocks on this monitor, so steps that wait for an answer
		// would only time out.
		synchronized (ReflectionHelpers.<Object>getStaticField(StubServer.class, "store")) {
			steps.run();
		}
	}

	/** As a new process: LaunchActivity, until it starts MainActivity; then MainActivity itself. */
	public static MainActivity launch() {
		freshProcess();
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// A one-element array lets the lambda store the started intent, since a lambda cannot
		// assign a local variable.
		final Intent[] next = new Intent[1];
		// getNextStartedActivity takes the intent off the shadow's queue, so it is kept in next as
		// soon as it appears.
		waitFor("LaunchActivity starts MainActivity", () -> (next[0] = shadowOf(launch).getNextStartedActivity()) != null);
		// The intent is passed on so that MainActivity gets the extras LaunchActivity gave it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		idle();
		return main;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper while requests come back, until the condition holds; the clock moves on
	 * with it, so that delayed posts (the wait for a location fix) run.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) {
		// Fifteen seconds of wall time, apart from the looper clock, which idleFor moves on by 50
		// ms each round.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				if (condition.call()) {
					idle();
					return;
				}
				// The sleep gives the network threads real time to answer between rounds.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// A condition that throws ends the wait as an assertion failure naming what was
			// awaited.
			throw new AssertionError(what, e);
		}
		// Reached only when the time ran out without the condition holding.
		assertTrue("timed out waiting: " + what, false);
	}

	/** The fragment shown last under the tag, once it is shown. */
	public static Fragment shown(MainActivity main, String tag) {
		// Presence alone is not enough: the fragment found under the tag must also be visible.
		waitFor(tag + " shown", () -> {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.isVisible();
		});
		// Looked up again, since the lambda cannot hand out the fragment it found.
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The texts that a person sees under the view, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Invisible and gone views end the walk for their whole subtree, so nothing a person
		// cannot see is collected.
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		// Buttons and edit fields are TextViews too, so their labels and input are included; empty
		// texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are visited depth-first in child order, so texts come in the order the
			// views sit in the tree.
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
		}
	}
}
