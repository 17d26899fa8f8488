/*
 * Lists cases newest first for one tab at a time: either all cases or one of four specialities,
 * limited to languages enabled in SettingsHelper. loadData groups the manager's cases by language
 * and speciality, and setCasesFilter picks which group casesList points to. notifyDataSetChanged
 * rebuilds the groups first when the manager reports a refresh. Rows show download state, language
 * and result from CasesListManager. The search methods return positions in the all-cases order.
 */
package com.norrerix.helper.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrerix.helper.CasesListManager;
import com.norrerix.helper.FileHelper;
import com.norrerix.helper.SettingsHelper;
import com.norrerix.helper.Utils;
import com.norrerix.prognosis.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainMenuAdapter extends BaseAdapter implements ListAdapter {
	private Context context;
	private CasesListManager casesListManager;
	private FileHelper fileHelper;
	private JSONArray casesList;
	private JSONArray allCasesList;
	/**
	 * Maps a speciality name to its cases, holding only cases in an enabled language.
	 */
	private HashMap<String,JSONArray> filteredCases;
	
	private int filter;
	
	/**
	 * A zero-saturation filter that greys the image of a case not yet downloaded.
	 */
	private ColorMatrixColorFilter colorFilter;
	private SettingsHelper settingsHelper;
	private JSONArray filteredLanguageCases;
	
	/**
	 * settingsHelper has to be set before loadData, which reads the language flags.
	 */
	public MainMenuAdapter(CasesListManager manager, Context c) {
		super();
		this.casesListManager = manager;
		this.context = c;
		this.fileHelper = new FileHelper(this.context);
		this.filteredCases = new HashMap<String,JSONArray>();
		this.filter = R.id.allCasesButton;
		this.settingsHelper = new SettingsHelper(c);
		
		loadData();
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		colorFilter = new ColorMatrixColorFilter(matrix);
	}
	
	private void loadData() {
		this.allCasesList = this.casesListManager.getCasesList();
		try {
			this.filteredCases.clear();
			
			this.filteredLanguageCases = new JSONArray();
			
			// The four tab buckets exist even when empty, so setCasesFilter never reads null for
			// them. Other speciality values get a bucket that no tab shows.
			filteredCases.put("Medicine",new JSONArray());
			filteredCases.put("Surgery",new JSONArray());
			filteredCases.put("Gynecology & Obstetrics",new JSONArray());
			filteredCases.put("Pediatrics",new JSONArray());
			for(int i = 0; i < this.allCasesList.length(); i++) {
				JSONObject caseData = this.allCasesList.getJSONObject(i);
				// A case without "lang" counts as English, which is enabled by default.
				String lang = caseData.optString("lang",  "en");
				if(settingsHelper.isLanguageEnabled(lang)) {
					filteredLanguageCases.put(caseData);
					// A case without "speciality" throws here and ends the loop. Later cases are
					// left out, and because setCasesFilter is skipped, casesList keeps its
					// previous array.
					String disease = caseData.getString("speciality");
					if(!filteredCases.containsKey(disease)) {
						filteredCases.put(disease, new JSONArray());
					}
					filteredCases.get(disease).put(caseData);
					
				}
			}
			setCasesFilter(this.filter);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * An unknown button id stores the filter but keeps the current casesList.
	 */
	public void setCasesFilter(int tabButton) {
		this.filter = tabButton;
		if(this.filter == R.id.allCasesButton) {
			this.casesList = filteredLanguageCases;
		}else if(this.filter == R.id.medicineButton) {
			this.casesList = filteredCases.get("Medicine");			
		}else if(this.filter == R.id.surgeryButton) {
			this.casesList = filteredCases.get("Surgery");			
		}else if(this.filter == R.id.gynButton) {
			this.casesList = filteredCases.get("Gynecology & Obstetrics");			
		}else if(this.filter == R.id.pediatricsButton) {
			this.casesList = filteredCases.get("Pediatrics");			
		}
		this.notifyDataSetChanged();
	}
	
	public void notifyDataSetChanged() {
		// The flag is cleared before loadData because loadData calls setCasesFilter, which calls
		// this method again. Clearing first makes that nested call skip the reload.
		if(this.casesListManager.isRefreshed()) {
			this.casesListManager.setRefreshed(false);
			loadData();
		}		
		super.notifyDataSetChanged();
	}
	
	public int getCount() {
		return this.casesList.length();
	}

	/**
	 * With 4 cases, position 0 reads index 3 and position 3 reads index 0.
	 */
	public Object getItem(int position) {
		JSONObject jsonObject = null;
		try {
			// list is shown in reverse order, newest case first
			jsonObject = this.casesList.getJSONObject(this.casesList.length() - position -1);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public long getItemId(int position) {
		long item_id = 0;
		try {
			JSONObject jsonObject = (JSONObject) this.getItem(position);
			item_id = jsonObject.getInt("id");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return item_id;
	}
	
	public int getViewTypeCount() {
		return 1;
	}

	public int getItemViewType(int position) {
		return 1;
	}

	/**
	 * Rows are recycled, so each branch sets the visibility, text and filter of the views it uses,
	 * undoing what a previous case left behind.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if(convertView == null) {
			LayoutInflater factory = LayoutInflater.from(this.context);
			v = factory.inflate(R.layout.main_menu_row,parent, false);
		}else {
			v = convertView;
		}
		JSONObject c = (JSONObject) this.getItem(position);
		
		TextView name = (TextView) v.findViewById(R.id.caseName);
		ImageView caseImage = (ImageView) v.findViewById(R.id.caseImage);
		ImageView downloadIcon = (ImageView) v.findViewById(R.id.downloadIcon);
		ProgressBar downloadingProgress = (ProgressBar) v.findViewById(R.id.downloadingProgress);
		TextView caseDate = (TextView) v.findViewById(R.id.caseDate);
		TextView caseDisease = (TextView) v.findViewById(R.id.caseDisease);
		TextView langLabel = (TextView) v.findViewById(R.id.langLabel);
		ImageView caseResultImage = (ImageView) v.findViewById(R.id.caseResult);
		try {
			name.setText(c.getString("name"));
			// "date" holds a day as yyyy-MM-dd, parsed with the US locale so parsing does not
			// depend on the device language.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = formatter.parse(c.getString("date"));
			caseDate.setText(Utils.dateAgo(date));
			String imageName = c.getString("image");
			String lang = c.optString("lang", "en");
			if(!lang.equals("en")) {
				langLabel.setVisibility(View.VISIBLE);
				langLabel.setText(c.getString("lang").toUpperCase(Locale.getDefault()));
			}else {
				langLabel.setVisibility(View.GONE);
			}
			
			Bitmap imageBitmap = this.fileHelper.readBitmap(imageName);
			caseImage.setImageBitmap(imageBitmap);
			// A case being downloaded shows only the progress bar and no result. Otherwise the
			// download icon and grey filter mark a case not yet on the device.
			if(this.casesListManager.isDownloading(c.getString("filename"))) {
				downloadIcon.setVisibility(View.GONE);
				downloadingProgress.setVisibility(View.VISIBLE);
				caseResultImage.setVisibility(View.GONE);
				caseImage.setColorFilter(null);
				caseDisease.setText(this.context.getText(R.string.downloading));
			}else {
				downloadingProgress.setVisibility(View.GONE);
				if(this.casesListManager.isDownloaded(c.getString("filename"))) {
					downloadIcon.setVisibility(View.GONE);
					caseImage.setColorFilter(null);
					caseDisease.setText(this.context.getText(R.string.play_to_reveal));
				}else {
					downloadIcon.setVisibility(View.VISIBLE);
					caseImage.setColorFilter(this.colorFilter);
					caseDisease.setText(this.context.getText(R.string.tap_to_download));
				}
				// NOT_PLAYED means no result. DONE_WELL, DONE_OK and DONE_POORLY select well, ok and
				// poor icons, and any other value shows the result view with its previous image.
				int caseResult = this.casesListManager.getCaseResult(c.getString("filename"));
				if (caseResult != CasesListManager.NOT_PLAYED) {
					caseDisease.setText(c.getString("disease"));
					caseResultImage.setVisibility(View.VISIBLE);
					if(caseResult == CasesListManager.DONE_WELL) {
						caseResultImage.setImageResource(R.drawable.done_well_icon);
					}else if (caseResult == CasesListManager.DONE_OK) {
						caseResultImage.setImageResource(R.drawable.done_ok_icon);
					}else if (caseResult == CasesListManager.DONE_POORLY) {
						caseResultImage.setImageResource(R.drawable.done_poorly_icon);
					}	
				}else {
					caseResultImage.setVisibility(View.GONE);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}
	
	public boolean hasStableIds () {
		return true;	
	}

	/**
	 * Searches all cases in enabled languages, not only the current tab, for a name or disease
	 * equal to q, ignoring case. The index is flipped to match the newest-first rows: with 5
	 * cases, a match at i = 4 returns 0. Returns -1 when nothing matches or when a case lacking
	 * either key is reached first.
	 */
	public int searchCase(String q) {
		JSONArray casesList;
		casesList = this.filteredLanguageCases;		
		
		try {
			for(int i = 0; i < casesList.length(); i++) {
				JSONObject caseObject = casesList.getJSONObject(i);
				String name = caseObject.getString("name").toLowerCase(Locale.getDefault());
				String disease = caseObject.getString("disease").toLowerCase(Locale.getDefault());
				q = q.toLowerCase(Locale.getDefault());
				if(name.equals(q)) {					
					return casesList.length() - i - 1;
				}
				if(disease.equals(q)) {					
					return casesList.length() - i - 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
   	}

	/**
	 * Uses the same reversed index as searchCase, with an exact match on "filename"; returns -1
	 * when no case has that filename.
	 */
	public int searchCaseByFilename(String val) {
		JSONArray casesList;
		casesList = this.filteredLanguageCases;		
		
		try {
			for(int i = 0; i < casesList.length(); i++) {
				JSONObject caseObject = casesList.getJSONObject(i);
				String name = caseObject.getString("filename");
								
				if(name.equals(val)) {					
					return casesList.length() - i - 1;
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
}
