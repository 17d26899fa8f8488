/*
 * Downloads case content from a server into local files. checkNewCases fetches cases newer than
 * the last stored id, saves each case's image, appends it to the cases list and then rewrites the
 * list file. checkCaseModifications asks for cases changed since a time kept in the "settings"
 * preferences and re-fetches, through downloadCase, those already downloaded; downloadCase saves
 * the case JSON and its images. Every server-supplied name passes relativeName before it becomes a
 * local file name.
 */
package com.norrerix.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrerix.prognosis.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaseDownloader {
	
	private Context context;
	private NetworkHelper networkHelper;
	private FileHelper fileHelper;
	
	public CaseDownloader(Context c) {
		context = c;
		networkHelper = new NetworkHelper(context.getString(R.string.app_code));
		fileHelper = new FileHelper(context);
	}

	public boolean checkNewCases() {
		boolean success = false;
		String base_url = context.getString(R.string.base_url);
		CasesListManager casesListManager = new CasesListManager(context);
		// The since parameter is the id of the last listed case, or 0 when the list is empty or
		// unreadable.
		String cases_url = context.getString(R.string.cases_url) + "?since=" + casesListManager.getLastCaseID();
		try {
			JSONArray newCases = networkHelper.apiJSONArray(cases_url);
			if(newCases.length() != 0) {
				for(int i=0; i<newCases.length(); i++) {
					JSONObject newCase = newCases.getJSONObject(i);
					String image = relativeName(newCase.getString("image"));
					ByteArrayOutputStream outputstream = networkHelper.downloadFile(base_url + image);
					fileHelper.writeFile(image, outputstream.toByteArray());
					casesListManager.addCase(newCase);
				}
				// The list file is rewritten only after every new case was added; an exception
				// midway skips this write and returns false, though images already saved stay on
				// disk.
				fileHelper.writeFile(context.getString(R.string.cases_file), casesListManager.getCasesList());
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	public void checkCaseModifications() {
		SharedPreferences mPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Seconds since the epoch, compared below with case times and stored as the next check
		// time.
		long current_time = Calendar.getInstance().getTime().getTime()/1000l;
		long last_time = mPrefs.getLong("case_modification_checked_time", 0);
		CasesListManager casesListManager = new CasesListManager(context);
		String modification_url = context.getString(R.string.modification_url) + "?time=" + last_time;
		boolean success = true;
		try {
			JSONArray modifiedCases = networkHelper.apiJSONArray(modification_url);
			for(int i=0; i<modifiedCases.length(); i++) {
				JSONObject caseObject = modifiedCases.getJSONObject(i);
				String filename = caseObject.getString("filename");
				if(casesListManager.isDownloaded(filename)) {
					CaseManager caseManager = new CaseManager(context, filename);
					// A case is fetched again only if its stored time is older than the previous
					// check; a missing time reads as 0.
					if(caseManager.getLastModifiedTime()<last_time) {
						success &= downloadCase(filename);
					}
				}
			}
			SharedPreferences.Editor ed = mPrefs.edit();
			// A case that failed to download keeps the last check time, so it is tried again.
			ed.putLong("case_modification_checked_time", success ? current_time : last_time);
			ed.commit();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
		
	/**
	 * Returns true only when the case JSON, its examine image, every investigation image and the
	 * case file were all written; the first failure stops the rest.
	 */
	public boolean downloadCase(String filename) {
		String base_url = context.getString(R.string.base_url);
		String case_json_url = context.getString(R.string.case_json_url);
		boolean success = false;
		try {
			JSONObject caseData = networkHelper.apiJSONObject(case_json_url + "?filename=" + filename);

			String image_file = relativeName(caseData.getString("examine_image"));
			ByteArrayOutputStream outputstream = networkHelper.downloadFile(base_url + image_file);
			fileHelper.writeFile(image_file, outputstream.toByteArray());
			
			JSONArray investigations = caseData.getJSONArray("investigations");
			for(int i=0; i<investigations.length(); i++) {
				JSONObject investigation = investigations.getJSONObject(i);
				String tmp_image_file = investigation.optString("image");
				if(tmp_image_file.length()>0) {
					// Called only to reject an unsafe name by throwing; the name itself is
					// unchanged.
					relativeName(tmp_image_file);
				}
				if(tmp_image_file.length()>0) {
					ByteArrayOutputStream outputstream2 = networkHelper.downloadFile(base_url + tmp_image_file);
					fileHelper.writeFile(tmp_image_file, outputstream2.toByteArray());
				}
			}
			fileHelper.writeFile(relativeName(filename), caseData);
			
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Rejects names starting with / or \, absolute paths, and any segment equal to .. when split
	 * on either slash; for example a/../b throws, while a/b.png is returned as is.
	 */
	private static String relativeName(String name) throws IOException {
		if(name.startsWith("/") || name.startsWith("\\") || new File(name).isAbsolute()) {
			throw new IOException("Invalid file name: " + name);
		}
		for(String part : name.split("[/\\\\]")) {
			if(part.equals("..")) {
				throw new IOException("Invalid file name: " + name);
			}
		}
		return name;
	}
}
