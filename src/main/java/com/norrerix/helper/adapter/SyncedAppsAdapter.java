/*
 * Each row shows an app from the shared ResultsSyncHelper with its name and icon, then either a
 * spinner while a sync runs or a summary of that app's synced scores. The constructor fetches the
 * list on a worker thread and posts the outcome through a main-looper Handler, so the apps field
 * is written on the UI thread, where getCount and getView read it. Rows read the sync state each
 * time getView runs, so a row shows the current state only when it is redrawn.
 */
package com.norrerix.helper.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrerix.helper.CasesListManager;
import com.norrerix.helper.ResultsSyncHelper;
import com.norrerix.helper.ui.HTTPImageView;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The apps whose results are synced, each with its synced results. The list loads in the
 * background; "sync-apps-loaded" or "sync-apps-loading-error" is broadcast on the UI thread when
 * it ends. The count is 0 until the list has loaded.
 */
public class SyncedAppsAdapter extends BaseAdapter implements ListAdapter {
	private JSONArray apps;
	private ResultsSyncHelper syncHelper;

	public SyncedAppsAdapter() {
		this.syncHelper = ResultsSyncHelper.getSharedInstace();
		// Bound to the main looper so the assignment and the broadcast below run on the UI thread,
		// not on the worker.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				JSONArray loaded = null;
				try {
					// Any failure leaves loaded null, which selects the error broadcast.
					loaded = syncHelper.getApps();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Final copy so the posted Runnable can capture it.
				final JSONArray result = loaded;
				handler.post(new Runnable() {
					public void run() {
						String action = "sync-apps-loading-error";
						if (result != null) {
							// apps changes only on success; after an error it stays null and
							// getCount keeps returning 0.
							apps = result;
							action = "sync-apps-loaded";
						}
						LocalBroadcastManager.getInstance(PrognosisApp.getAppContext()).sendBroadcast(new Intent(action));
					}
				});
			}
		}).start();
	}

	public int getCount() {
		return apps == null ? 0 : apps.length();
	}

	public Object getItem(int position) {
		// optJSONObject gives null when the entry is not a JSON object.
		return apps.optJSONObject(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		View v = convertView;
		// A recycled row is reused and every field is set again below, so nothing from its old app
		// remains.
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.synced_app_row, parent, false);
		}
		JSONObject app = (JSONObject) getItem(position);
		TextView appName = (TextView) v.findViewById(R.id.appName);
		HTTPImageView appImage = (HTTPImageView) v.findViewById(R.id.appImage);
		TextView appResults = (TextView) v.findViewById(R.id.appResults);
		ProgressBar syncingProgress = (ProgressBar) v.findViewById(R.id.syncingProgress);

		appName.setText(app.optString("name"));
		appImage.loadHTTPImage(app.optString("icon"));
		// While a sync runs, the results text is hidden and the spinner shown instead.
		if (syncHelper.isSyncing()) {
			syncingProgress.setVisibility(View.VISIBLE);
			appResults.setVisibility(View.GONE);
		} else {
			syncingProgress.setVisibility(View.GONE);
			appResults.setVisibility(View.VISIBLE);
			appResults.setText(resultsText(syncHelper.getResults(app.optString("appcode"))));
		}
		return v;
	}

	/**
	 * results maps case file to best score; null means nothing synced for the app yet.
	 */
	private String resultsText(JSONObject results) {
		if (results == null) {
			return "Not synced yet";
		}
		int played = 0;
		int well = 0;
		Iterator<?> keys = results.keys();
		while (keys.hasNext()) {
			played++;
			// Every key counts as played. A score that is missing or not a number reads as
			// NOT_PLAYED. Example: one case at DONE_WELL and one below it gives "2 cases played, 1
			// done well".
			if (results.optInt((String) keys.next(), CasesListManager.NOT_PLAYED) >= CasesListManager.DONE_WELL) {
				well++;
			}
		}
		// Only "case" changes to the singular for exactly 1.
		return played + (played == 1 ? " case" : " cases") + " played, " + well + " done well";
	}
}
