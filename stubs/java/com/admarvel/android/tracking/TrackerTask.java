/*
 * Stand-in for the AdMarvel SDK's tracker task: records one tracking file, named by the time and
 * holding the app's package name, in the tracker folder that CacheCleanupTask cleans.
 */
package com.admarvel.android.tracking;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class TrackerTask extends AsyncTask<Object, Object, Object> {

	private final String packageName;

	public TrackerTask(Activity activity) {
		packageName = activity.getPackageName();
	}

	@Override
	protected Object doInBackground(Object... params) {

		try {

			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

				File trackerDirectory = new File(Environment.getExternalStorageDirectory(), "/" + StringCodec.encode("adm_tracker_dir"));
				trackerDirectory.mkdirs();

				FileOutputStream out = new FileOutputStream(new File(trackerDirectory, String.valueOf(System.currentTimeMillis())));
				try {
					out.write(packageName.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}

		} catch (Exception exception) {

			exception.printStackTrace();

		}

		return null;
	}

}
