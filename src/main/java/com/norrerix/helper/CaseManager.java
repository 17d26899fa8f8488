/*
 * Wraps one downloaded case file: the constructor reads its JSON, and getters derive the name,
 * specialty and examine image from it, falling back to defaults on errors. Comment calls build
 * server URLs and add the access token and service from ResultsSyncHelper's shared instance when
 * it reports authentication. calculateScore grades boolean choices against the case's
 * investigations and management arrays and keeps the best score per file in the "case_scores"
 * preferences, which CasesListManager reads.
 */
package com.norrerix.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.norrerix.prognosis.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CaseManager {
	private FileHelper fileHelper;
	private JSONObject caseData;
	private Context context;
	private JSONObject metaData;
	private String filename;
	
	/**
	 * If reading the file throws, the exception propagates and no manager is created.
	 */
	public CaseManager(Context c, String file) throws Exception {
		context = c;
		fileHelper = new FileHelper(c);
		caseData = fileHelper.readJSONObject(file);
		filename = file;
	}
	
	public JSONObject getCaseData() {
		return caseData;
	}
	
	public long getLastModifiedTime() {
		// optLong gives 0 when the time is missing, so such a case counts as older than any later
		// check.
		return caseData.optLong("time");
	}
	
	public String getSpecialty()  {
		// The list entry is looked up once and cached; if it is not found, the resulting exception
		// makes the specialty empty.
		if(metaData == null) {
			CasesListManager listManager = new CasesListManager(context);
			metaData = listManager.getCaseData(filename);
		}
		String specialty;
		try {
			specialty =  metaData.getString("speciality");
		} catch (Exception e) {
			e.printStackTrace();
			specialty = "";
		}
		return specialty;
	}
	
	public String getName() {
		String name;
		try {
			name = caseData.getString("name");
		} catch (Exception e) {
			e.printStackTrace();
			name = context.getString(R.string.app_name);
		}
		return name;
	}
	
	public Bitmap getExamineImage(int reqWidth, int reqHeight) {
		Bitmap examineImage;
		try {
			String image = caseData.getString("examine_image");
			examineImage = fileHelper.readBitmap(image);

		    int newWidth = reqWidth;
		    int newHeight;
		    
		    // Scale to the requested width, keeping the aspect ratio
		    newHeight = (int) (examineImage.getHeight() * ((float)reqWidth / examineImage.getWidth()) );
		    if(newHeight > reqHeight) { // too tall: fit to the requested height instead
		    	newHeight = reqHeight;
		    	newWidth = (int) (examineImage.getWidth() * ((float)reqHeight / examineImage.getHeight()) );
		    }
		    if (newWidth != -1 && newHeight != -1) {
		    	examineImage = Bitmap.createScaledBitmap(examineImage, newWidth, newHeight, true);
		    }
		} catch(Exception e) {
			e.printStackTrace();
			examineImage = null;
		}
		return examineImage;
	}

	public Bitmap getInvestigationImage(String filename) {
		Bitmap bitmap;
		try {
			bitmap = fileHelper.readBitmap(filename);
		}catch(Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}
	
	public JSONArray getComments() throws Exception {
		NetworkHelper networkHelper = new NetworkHelper(context.getString(R.string.app_code));
		String url = context.getString(R.string.comments_url) + "?filename=" + filename;

		// Unauthenticated requests carry only the file name; errors from the request propagate to
		// the caller.
		if(ResultsSyncHelper.getSharedInstace().isAuthenticated()) {
			JSONObject authInfo = ResultsSyncHelper.getSharedInstace().getAuthenticationInfo();
			url = url + "&access_token=" + authInfo.getString("access_token");
			url = url + "&service=" + authInfo.getString("service");
		}

		return networkHelper.apiJSONArray(url);
	}
	
	public boolean addComment(String comment) {
		boolean success = false;
		if(ResultsSyncHelper.getSharedInstace().isAuthenticated()) {
			try {
				NetworkHelper networkHelper = new NetworkHelper(context.getString(R.string.app_code));
				JSONObject authInfo = ResultsSyncHelper.getSharedInstace().getAuthenticationInfo();
				String url = context.getString(R.string.add_comment_url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("access_token", authInfo.getString("access_token")));
				params.add(new BasicNameValuePair("service", authInfo.getString("service")));
				params.add(new BasicNameValuePair("filename", filename));
				params.add(new BasicNameValuePair("text", comment));
				JSONArray postedResult = networkHelper.apiPostJSONArray(url, params);
				// Success means the user is authenticated and the server returned a non-empty
				// array.
				if(postedResult.length()>0) {
					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	public JSONArray deleteComment(String commentId) {
		// Stays null when the user is not authenticated or the request fails.
		JSONArray deleteResult = null;
		if(ResultsSyncHelper.getSharedInstace().isAuthenticated()) {
			JSONObject authInfo = ResultsSyncHelper.getSharedInstace().getAuthenticationInfo();
			NetworkHelper networkHelper = new NetworkHelper(context.getString(R.string.app_code));
			try {
				String url = context.getString(R.string.delete_comment_url);
				url = url + "?filename=" + filename;
				url = url + "&id=" + commentId;
				url = url + "&access_token=" + authInfo.getString("access_token");
				url = url + "&service=" + authInfo.getString("service");
				deleteResult =  networkHelper.apiJSONArray(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		return deleteResult;
	}
	
	public int calculateScore(boolean[] inChoices, boolean[] mcChoices) {
		int score = 0;
		try {
			// If the first array throws, score stays 0; if only the second throws, the
			// investigations score is kept.
			score = calculateScore(inChoices, caseData.getJSONArray("investigations"));
			score += calculateScore(mcChoices, caseData.getJSONArray("management"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SharedPreferences mPrefs = context.getSharedPreferences("case_scores", Context.MODE_PRIVATE);
		// Only an improvement is stored; the NOT_PLAYED default of -10 lets any first score of -9
		// or more be saved, and each save marks results as out of sync.
		if(score > mPrefs.getInt(filename, CasesListManager.NOT_PLAYED)) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putInt(filename, score);
			ed.commit();
			ResultsSyncHelper.getSharedInstace().setResultsOutOfSync();
		}
		return score;
	}
	
	
	/**
	 * Each item adds between -1 and +1, so the result ranges from minus to plus the item count;
	 * choices must be at least as long as data, or the index throws.
	 */
	private int calculateScore(boolean[] choices, JSONArray data) throws Exception {
		int score = 0;
		
		for(int i=0; i<data.length(); i++) {
			JSONObject choiceInfo = data.getJSONObject(i);
			String correctChoice = choiceInfo.getString("correct");
			// Example: labels essential, relevant, irrelevant with choices true, false, true give
			// 1 + 0 + 0 = 1.
			if(choices[i]) {
				if(correctChoice.equals("essential")) {
					score += 1;
				}else if(correctChoice.equals("relevant")) {
					score += 1;
				}else if(correctChoice.equals("irrelevant")) {
					score += 0;
				}else {
					score -= 1;
				}
			}else {
				if(correctChoice.equals("essential")) {
					score -= 1;
				}else if(correctChoice.equals("relevant")) {
					score += 0;
				}else if(correctChoice.equals("irrelevant")) {
					score += 1;
				}else {
					score += 1;
				}
			}
		}
		
		return score;
	}
}
