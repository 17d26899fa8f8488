/*
 * In the background, deletes files older than ten days from a tracker directory on mounted
 * external storage; any failure is only printed.
 */
package com.admarvel.android.tracking;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

public class CacheCleanupTask extends AsyncTask<Object, Object, Object> {

	/**
	 * Ten days in milliseconds, 864,000,000; the int product fits before it is widened to long.
	 */
	private static long maxAge = 10 * 24 * 60 * 60 * 1000;

	@Override
	protected Object doInBackground(Object... params) {

		try {
			
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				
				File externalStorageDirectory = Environment.getExternalStorageDirectory();
				
				File trackerDirectory = new File(externalStorageDirectory, "/" + StringCodec.encode("adm_tracker_dir"));
				
				if (trackerDirectory.exists()) {
				
					// listFiles returns null if the path is not a directory; the resulting
					// exception is caught below.
					for (File currentFile : trackerDirectory.listFiles()) {
						
						// delete files older than ten days
	
						if ((System.currentTimeMillis() - currentFile.lastModified()) > maxAge) {
							
							currentFile.delete();
						}
					}
				}
			}

		} catch (Exception exception) {

			exception.printStackTrace();

		}

		return null;
	}

}
