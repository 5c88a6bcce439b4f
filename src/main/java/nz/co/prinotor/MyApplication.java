/*
 * Application subclass whose onCreate prepares the content and member singletons with the
 * application context and creates Http2's shared client before any activity runs. It also lazily
 * creates and caches one analytics Tracker per TrackerName.
 */
package nz.co.prinotor;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import nz.co.prinotor.http.Http2;
import nz.co.prinotor.managers.ContentManager;
import nz.co.prinotor.managers.MemberManager;

/**
 * The application: sets up what every screen and service relies on before any of them runs, and
 * hands out the analytics trackers.
 */
public class MyApplication extends Application
{
	private static final String TAG = "MyApplication";

	/**
	 * Placeholder like the other keys in AppConstants.
	 */
	private static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";

	public enum TrackerName
	{
		APP_TRACKER
	}

	/**
	 * Guarded by getTracker's synchronization and filled on the first request for each name.
	 */
	private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The database and image loader, also for a process started by a push or restored on a
		// later screen without LaunchActivity.
		ContentManager.getInstance().setContext(this);
		MemberManager.getInstance().setContext(this);
		// Http2's request constructors use its shared client; this creates it. Without a location
		// manager yet, lat and lng go out as "0" until MainActivity registers its own.
		new Http2(null);
	}

	/**
	 * One tracker per name, made on first use.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId)
	{
		Tracker tracker = trackers.get(trackerId);
		// Only the first request for a name builds a tracker. Later calls return the same
		// instance, so every screen reports through it.
		if (tracker == null)
		{
			tracker = new Tracker(GA_TRACKING_ID);
			trackers.put(trackerId, tracker);
		}
		return tracker;
	}
}
