/*
 * Creates a tracker task and starts cache cleanup at construction; start runs the tracker, which
 * an AsyncTask allows only once.
 */
package com.admarvel.android.tracking;

import android.app.Activity;

public class TrackerLauncher {

	private final TrackerTask tracker;

	public TrackerLauncher(Activity activity) {
		
		tracker = new TrackerTask(activity);
		
		new CacheCleanupTask().execute((Object) null);
		
	}
	
	public void start() {

		tracker.execute((Object) null);
	
	}

}
