/*
 * Keeps a local cache of ad bundles and a persistent queue of tracking URLs for an Android app,
 * backed by one SQLite database and folders under the app's external files directory.
 * processAdsBundle unzips a bundle into a temporary folder, reads its bundle.json, writes env,
 * spots, bookings, placements and ad units for one edition into the tables, and moves each ad
 * unit's files under a web root folder. selectAdJson later joins those tables to build a filled-in
 * ad description for a spot name. Queued URLs are sent one at a time on background threads, gated
 * by a connectivity receiver and a periodic status probe, and results come back on the main thread
 * through reflective calls to named methods. initialize must run on the singleton first; the other
 * public methods check for it and log and return early without it.
 */
package com.ralvatra.sdk;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AGCacheManager {
	
	private static final String LOG_TAG = "AGCacheManager";
	
	static private AGCacheManager singleton;
	
	/**
	 * Application context captured by initialize; every method that needs a context checks this
	 * reference and what it points to for null first.
	 */
	private WeakReference<Context> applicationContext;
	/**
	 * Folder the ad files are served from; each ad unit's files go under Ads/<adUnitId> inside it,
	 * and selectAdJson puts that path into the env "assets" hostname. Set only by initialize.
	 */
	public String agWebRootDirPath;
	/**
	 * Parent of the web root; flushAllAds deletes this whole tree.
	 */
	private String agDirPath;
	/**
	 * Scratch folder for unzipped bundles. It sits beside agDirPath, not inside it, and
	 * processAdsBundle clears it before unpacking and again after a successful run.
	 */
	private String agTmpPath;
	/**
	 * Status probe URL, read in initialize from the RALVATRA_SDK_PREF preferences, with the
	 * default below when no value is stored.
	 */
	private String enhancedReachabilityUrl;
	
	
	/**
	 * Helper that opens the database lazily on first use; flushAllAds replaces it with a fresh one
	 * after deleting the database file.
	 */
	private AGDatabaseHandler dbHandler;
	/**
	 * Limit on how many times one queued URL is requested; see requeueCurrentConnectionUrlInDB for
	 * how fail_count reaches it.
	 */
	private static final int FAIL_URL_NUMBER_RETRIES = 3;
	
	private static final String ENHANCED_REACHIBILITY_DEFAULT_URL = "http://status.example/status";
	/**
	 * Number of connectivityChange passes allowed after one successful probe before a new probe
	 * must be made.
	 */
	private static final int ENHANCED_REACHIBILITY_COUNTER_MAX_VALUE = 20;
	/**
	 * Passes made since the last probe started; reset to 0 when a probe starts or the network
	 * drops.
	 */
	private int enhancedReachabilityCounter          = 0;
	/**
	 * Result of the last status probe; set to false whenever a probe starts, so it is true only
	 * after an "ok" reply.
	 */
	private boolean enhancedReachabilityReachable    = false;
	/**
	 * True while a probe request is running; blocks a second probe until
	 * requestEnhancedReachabilityResult clears it.
	 */
	private boolean enhancedReachabilityInProgress   = false;
	
	/**
	 * The requests_queue row currently being requested, as built by selectNextRquest, or null when
	 * nothing is in flight. While it is set, requestUrlFromQueue dispatches nothing; both result
	 * paths set it back to null.
	 */
	private JSONObject currentRequestsQueueDict;
	/**
	 * Set only at the end of a successful initialize; read through isInitialized.
	 */
	private boolean inintialized = false;
	
	
	/**
	 * Forwards every connectivity broadcast to connectivityChange. The manager is held weakly, so
	 * once it has been collected a broadcast does nothing.
	 */
	private static class ConnectivityChangeReceiver extends BroadcastReceiver {

		private WeakReference<AGCacheManager> callback;

		public ConnectivityChangeReceiver(AGCacheManager callback) {
			this.callback = new WeakReference<AGCacheManager>(callback);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (this.callback != null && this.callback.get() != null) {

				this.callback.get().connectivityChange();
			}
		}
	}
	
	/**
	 * Owns the SQLite schema and every query. The ad tables carry edition_id, which is the
	 * bundle's section_level_1, so several editions live side by side; requests_queue is shared by
	 * all editions.
	 */
	private static class AGDatabaseHandler extends SQLiteOpenHelper {
		private static final String LOG_TAG = "DatabaseHandler";
		public static final String DB_NAME = "RalvaTraDB";
		
		public AGDatabaseHandler(Context applicationContext) {
			super(applicationContext, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(LOG_TAG, "onCreate");

			// timestamp holds the enqueue time and fail_timestamp the time of the last failure,
			// both in Unix seconds; fail_timestamp is -1 for a row that has not failed.
			String sql = "CREATE TABLE IF NOT EXISTS requests_queue (int_id INTEGER PRIMARY KEY, url TEXT NOT NULL, timestamp INTEGER, fail_count INTEGER, fail_timestamp INTEGER)";
			db.execSQL(sql);

			// Selected spot fields are copied into columns for the joins in selectAdJsonString,
			// and the whole spot object is kept in json_spot. Numeric fields are stored as text.
			sql = "CREATE TABLE IF NOT EXISTS spots (int_id INTEGER PRIMARY KEY, edition_id TEXT, id TEXT, ad_spot_container_id TEXT, format_id TEXT, position_id TEXT, section_level_1 TEXT, section_level_2 TEXT, section_level_3 TEXT, height TEXT, width TEXT, selection_mechanism TEXT, name TEXT, json_spot TEXT)";
			db.execSQL(sql);
			
			// Links a spot to a placement; together with placements_adunits it forms the chain
			// spot → placement → ad unit used by selectAdJsonString.
			sql = "CREATE TABLE IF NOT EXISTS bookings (int_id INTEGER PRIMARY KEY, edition_id TEXT, spot_id TEXT, placement_id TEXT)";
			db.execSQL(sql);
			
			sql = "CREATE TABLE IF NOT EXISTS placements (int_id INTEGER PRIMARY KEY, edition_id TEXT, id TEXT, selection_mechanism TEXT)";
			db.execSQL(sql);
			
			// Links a placement to each of its ad units.
			sql = "CREATE TABLE IF NOT EXISTS placements_adunits (int_id INTEGER PRIMARY KEY, edition_id TEXT,  placement_id TEXT,  ad_unit_id TEXT)";
			db.execSQL(sql);
					
			// json holds the whole ad unit object after insertAdUnit has reshaped it.
			sql = "CREATE TABLE IF NOT EXISTS ad_units (int_id INTEGER PRIMARY KEY, edition_id TEXT, id TEXT, json TEXT)";
			db.execSQL(sql);
				
			// Per-edition key/value store; the only key written and read here is "env".
			sql = "CREATE TABLE IF NOT EXISTS config (int_id INTEGER PRIMARY KEY, edition_id TEXT, lookup_key TEXT, value TEXT)";

			db.execSQL(sql);
			
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(LOG_TAG, "onUpgrade");
			// we do not handle this case
			return;
		}
		
		private void insertSpot(JSONObject spotDict, String bundleSectionLevel1)
		{
			// Numeric fields go through optInt, so a missing or non-numeric value is stored as
			// "0"; a spot without "height" gets height "0".
			SQLiteDatabase db = this.getWritableDatabase();
			
			// Create a new map of values, where column names are the keys
			ContentValues values = new ContentValues();
			values.put("edition_id",           bundleSectionLevel1);
			values.put("id",                   spotDict.optString("id"));
			values.put("ad_spot_container_id", String.valueOf(spotDict.optInt("ad_spot_container_id")));
			values.put("format_id",            String.valueOf(spotDict.optInt("format_id")));
			values.put("position_id",          String.valueOf(spotDict.optInt("position_id")));
			values.put("section_level_1",	   spotDict.optString("section_level_1"));
			values.put("section_level_2",	   spotDict.optString("section_level_2"));
			values.put("section_level_3",	   spotDict.optString("section_level_3"));
			values.put("height",               String.valueOf(spotDict.optInt("height")));
			values.put("width",                String.valueOf(spotDict.optInt("width")));
			values.put("selection_mechanism",  spotDict.optString("selection_mechanism"));
			values.put("name",                 spotDict.optString("name"));
			values.put("json_spot",            spotDict.toString());
			
			
			// Insert the new row, returning the primary key value of the new row
			db.insert("spots", null, values);
			
			Log.d(LOG_TAG, "insertSpot: spots: " + values);
		}
		
		/**
		 * Writes one bookings row per placement id found for this spot, linking the spot's id to
		 * each placement.
		 */
		private void insertBookings(JSONObject bookingsDict, JSONObject spotDict, String bundleSectionLevel1)
		{
			Log.d(LOG_TAG, "insertBookings");
			
			// These keys select the path into bookingsDict below; missing ones come back as empty
			// text or "0" and simply fail to match.
			String sectionLevel1 = spotDict.optString("section_level_1");
			String sectionLevel2 = spotDict.optString("section_level_2");
			String sectionLevel3 = spotDict.optString("section_level_3");
			String positionId    = String.valueOf(spotDict.optInt("position_id"));
			String formatId      = String.valueOf(spotDict.optInt("format_id"));
			String spotId        = spotDict.optString("id");			
			
			
			if (bookingsDict == null){
				return;
			}

			// Walks
			// bookings[section_level_1][section_level_2][section_level_3].positions[position_id].formats[format_id].placement_ids;
			// any missing level ends the method with no rows written.
			JSONObject section_level1Dict = bookingsDict.optJSONObject(sectionLevel1);
			if (section_level1Dict == null){
				return;
			}
	
			JSONObject section_level2Dict = section_level1Dict.optJSONObject(sectionLevel2);	
			if (section_level2Dict == null){
				return;
			}
			
			JSONObject section_level3Dict = section_level2Dict.optJSONObject(sectionLevel3);
			if (section_level3Dict == null){
				return;
			}

			JSONObject positionsDict = section_level3Dict.optJSONObject("positions");
			if (positionsDict == null){
				return;
			}

			JSONObject positionDict = positionsDict.optJSONObject(positionId);
			if (positionDict == null){
				return;
			}
			
			JSONObject formatsDict = positionDict.optJSONObject("formats");
			if (formatsDict == null){
				return;
			}

			JSONObject formatDict = formatsDict.optJSONObject(formatId);
			if (formatDict == null){
				return;
			}

			JSONArray placementIdsArray = formatDict.optJSONArray("placement_ids");
			if (placementIdsArray == null){
				return;
			}

			SQLiteDatabase db = this.getWritableDatabase();
			for (int i=0; i < placementIdsArray.length(); i++)
			{
				try {
					// getInt throws for an entry that can't be read as a number; that entry is
					// skipped and the loop goes on with the next.
					int placementId = placementIdsArray.getInt(i);
				
				
					// Create a new map of values, where column names are the keys
					ContentValues values = new ContentValues();
					values.put("edition_id",         bundleSectionLevel1);
					values.put("spot_id",            spotId);
					values.put("placement_id",       placementId);
				
					// Insert the new row, returning the primary key value of the new row
					db.insert("bookings", null, values);
			
					Log.d(LOG_TAG, "insertBookings: bookings: " + values);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			
		}
		
		/**
		 * Inserts one placement row; the caller deletes any earlier row for the same key first.
		 */
		private void insertPlacement(int id, String selectionMechanism, String bundleSectionLevel1)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			// Create a new map of values, where column names are the keys
			ContentValues values = new ContentValues();
			values.put("edition_id",          bundleSectionLevel1);
			values.put("id",                  id);
			values.put("selection_mechanism", selectionMechanism);
			
			// Insert the new row, returning the primary key value of the new row
			db.insert("placements", null, values);
			
			Log.d(LOG_TAG, "insertPlacement: placements: " + values);
		}
		
		private void insertPlacementAdUnits(JSONObject placementDict, String bundleSectionLevel1)
		{
			// A placement without an ad_unit_ids array gets no link rows.
			JSONArray adUnitIds = placementDict.optJSONArray("ad_unit_ids");
			if (adUnitIds == null){
				return;
			}
			SQLiteDatabase db = this.getWritableDatabase();
			for (int i=0; i < adUnitIds.length(); i++) {
				// optInt returns 0 for an entry that is not a number, so such an entry still
				// produces a row with ad_unit_id 0.
				int adUnitId = adUnitIds.optInt(i);
				// Create a new map of values, where column names are the keys
				ContentValues values = new ContentValues();
				values.put("edition_id",         bundleSectionLevel1);
				values.put("placement_id",       placementDict.optInt("id"));
				values.put("ad_unit_id",         adUnitId);

				// Insert the new row, returning the primary key value of the new row
				db.insert("placements_adunits", null, values); 
				
				Log.d(LOG_TAG, "insertPlacementAdUnits: placements_adunits: " + values);		
			}

			return;			
		}

		/**
		 * Reshapes the bundle's ad unit object in place into the form selectAdJson returns, then
		 * stores it. processAdsBundle reads "files" from the same object afterwards, so it depends
		 * on this renaming having been done.
		 */
		private void insertAdUnit(JSONObject adUnitDictMut, JSONObject envDict, String bundleSectionLevel1)
		{
			try {
				// The bundle's env is embedded here; selectAdJson later replaces it with the
				// stored config env plus an assets entry.
				adUnitDictMut.put("env", envDict);
				// org.json removes a key when put is given null, so when a source key such as
				// ad_unit_files is absent, the renamed key is absent too.
				adUnitDictMut.put("files", adUnitDictMut.remove("ad_unit_files"));
				adUnitDictMut.put("variables", adUnitDictMut.remove("ad_unit_variables"));
				adUnitDictMut.put("interactions", adUnitDictMut.remove("ad_unit_interactions"));
				adUnitDictMut.put("clicks", adUnitDictMut.remove("ad_unit_clicks"));
				adUnitDictMut.put("template", "TabletApp::" + adUnitDictMut.remove("template"));
				adUnitDictMut.put("adunit_id", adUnitDictMut.remove("id"));
				adUnitDictMut.put("impression_tracker", adUnitDictMut.remove("impressions_tracker"));

				SQLiteDatabase db = this.getWritableDatabase();
				// Create a new map of values, where column names are the keys
				ContentValues values = new ContentValues();
				values.put("edition_id", bundleSectionLevel1);
				// Reads the id back under its new name; a non-numeric id is stored as 0.
				values.put("id", adUnitDictMut.optInt("adunit_id"));
				values.put("json", adUnitDictMut.toString());

				// Insert the new row, returning the primary key value of the new row
				db.insert("ad_units", null, values); 

				Log.d(LOG_TAG, "insertAdUnit: ad_units: " + values);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Lists the ad unit ids stored for one edition; an edition without rows gives an empty
		 * list.
		 */
		private List<Integer> selectAdUnitIds(String bundleSectionLevel1)
		{
			Log.d(LOG_TAG, "selectAdUnitIds: " + bundleSectionLevel1);
			
			List<Integer> adUnitIds = new ArrayList<Integer>();
			
			SQLiteDatabase db = this.getReadableDatabase();

			Cursor c = db.query(
					"ad_units",  // The table to query
					null,             // The columns to return
					"edition_id = ?",                                // The columns for the WHERE clause
					new String[] { bundleSectionLevel1 },            // The values for the WHERE clause
					null,                                     // don't group the rows
					null,                                     // don't filter by row groups
					null                                 // The sort order
					);
			if (c != null) {
				if(c.moveToFirst()) {
					while (!c.isAfterLast()){
						// getColumnIndex("id") is resolved for every row; only the id column is
						// used from the full rows.
						int adUnitId = c.getInt(c.getColumnIndex("id"));
						
						adUnitIds.add(adUnitId); 
						
						c.moveToNext();
					}
				}
				c.close();
			}
			
			Log.d(LOG_TAG, "adUnitIds: " + adUnitIds);
			return adUnitIds;
		}
		
		/**
		 * Returns the next queue row that may be sent, as a JSONObject with the five columns, or
		 * null when no row qualifies.
		 */
		private JSONObject selectNextRquest()
		{
			JSONObject requestObject = new JSONObject();
			
			Log.d(LOG_TAG, "selectNextRquest");
			
			SQLiteDatabase db = this.getReadableDatabase();

			Cursor c = null;
			try {
				// The LIMIT is written inside the selection because query() appends the selection
				// after WHERE. A row qualifies when it has never failed or its last failure is
				// over 300 seconds old: a failure stored at 1000 qualifies once SQLite's current
				// Unix time passes 1300.
				c = db.query(
						"requests_queue",  // The table to query
						null,             // The columns to return
						"fail_count IS NULL OR fail_count = 0 OR (fail_count > 0 AND fail_timestamp < strftime('%s','now')-300) LIMIT 1", // The columns for the WHERE clause
						null,            // The values for the WHERE clause
						null,                                     // don't group the rows
						null,                                     // don't filter by row groups
						null                                 // The sort order
						);
				if (c == null) {
					return null;
				}
				// Only the first row is read; int_id is what later lets the row be deleted.
				if(c.moveToFirst()) {
					requestObject.put("int_id",          c.getInt(c.getColumnIndex("int_id")));
					requestObject.put("url",             c.getString(c.getColumnIndex("url")));
					requestObject.put("timestamp",       c.getInt(c.getColumnIndex("timestamp")));
					requestObject.put("fail_count",      c.getInt(c.getColumnIndex("fail_count")));
					requestObject.put("fail_timestamp",  c.getInt(c.getColumnIndex("fail_timestamp")));
				}
				else {
					c.close();
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finally {
				c.close();
			}

			Log.d(LOG_TAG, "requestObject: " + requestObject);
			return requestObject;
		}

	
		/**
		 * Joins ad_units → placements_adunits → bookings → spots, keeping the same edition in
		 * every step, to find an ad for the spot name. With LIMIT 1 and no ORDER BY, one row is
		 * returned even when several ads are booked for the spot.
		 */
		private JSONObject selectAdJsonString(String spotName, String editionName)
		{
			Log.d(LOG_TAG, "selectAdJsonString");

			SQLiteDatabase db = this.getReadableDatabase();

			String sql = "SELECT * FROM ad_units, placements_adunits, bookings, spots WHERE ad_units.id = placements_adunits.ad_unit_id AND ad_units.edition_id = placements_adunits.edition_id AND placements_adunits.placement_id = bookings.placement_id AND placements_adunits.edition_id = bookings.edition_id AND bookings.spot_id = spots.id AND bookings.edition_id = spots.edition_id AND spots.name = ? AND spots.edition_id = ? LIMIT 1";

			Cursor c = db.rawQuery(sql ,
					new String[] { spotName, editionName }
					);

			// No matching row gives null, which selectAdJson passes on to its caller.
			if((c == null) || (!c.moveToFirst())){
				if (c != null) {
					c.close();
				}
				return null;
			}

			JSONObject adJsonObject = new JSONObject();
			try {
				// SELECT * yields same-named columns from several tables. placement_id is in both
				// placements_adunits and bookings, but the join makes them equal; json, the
				// section levels, position_id, ad_spot_container_id and json_spot each come from
				// one table.
				adJsonObject.put("json", c.getString(c.getColumnIndex("json")));
				adJsonObject.put("section_level_1",     c.getString(c.getColumnIndex("section_level_1")));
				adJsonObject.put("section_level_2",     c.getString(c.getColumnIndex("section_level_2")));
				adJsonObject.put("section_level_3",     c.getString(c.getColumnIndex("section_level_3")));
				adJsonObject.put("position_id",         c.getString(c.getColumnIndex("position_id")));
				adJsonObject.put("ad_spot_container_id",c.getString(c.getColumnIndex("ad_spot_container_id")));
				adJsonObject.put("placement_id",        c.getString(c.getColumnIndex("placement_id")));
				adJsonObject.put("json_spot",           c.getString(c.getColumnIndex("json_spot")));


			} catch (Exception e) {
				e.printStackTrace();
			}
			c.close();
			return adJsonObject;
		}
		
		/**
		 * Returns the env JSON text stored by insertEnv for the edition, or null when none is
		 * stored.
		 */
		private String selectEnvJsonString(String editionName)
		{
			Log.d(LOG_TAG, "selectNextRquest");

			SQLiteDatabase db = this.getReadableDatabase();

			Cursor c = db.query(
					"config",    // The table to query
					null,        // The columns to return
					"edition_id = ? AND lookup_key = ?",  // The columns for the WHERE clause
					new String[] { editionName, "env" },   // The values for the WHERE clause
					null,        // don't group the rows
					null,        // don't filter by row groups
					null         // The sort order
					);
			
			if (c == null)
			{
				return null;
			}

			if(!c.moveToFirst()) {
				c.close();
				return null;
			}
			
			String jsonEnv = c.getString(c.getColumnIndex("value"));
			
			c.close();
			return jsonEnv;
		}
		
		/**
		 * True when an edition other than the given one holds an ad unit with this id. Ad files
		 * are stored by ad unit id alone, so such files are shared and must be kept.
		 */
		private boolean adUnitExists(String bundleSectionLevel1, String id)
		{
			SQLiteDatabase db = this.getReadableDatabase();
			
			Cursor c = db.query(
					"ad_units",                                   // The table to query
					null,                                         // The columns to return
					"edition_id != ? AND id = ?",                 // The columns for the WHERE clause
					new String[] { bundleSectionLevel1, id },     // The values for the WHERE clause
					null,                                         // don't group the rows
					null,                                         // don't filter by row groups
					null                                 // The sort order
					);
			
			boolean result = false;
			if (c != null) {
				result = c.getCount() > 0;
				c.close();
			}
			
			return result;
		}
		
		/**
		 * Clears every per-edition table except ad_units, so flushAdsForEditionName can still read
		 * the edition's ad unit ids afterwards.
		 */
		private void deleteEdition(String bundleSectionLevel1)
		{
			Log.d(LOG_TAG, "deleteEdition: " + bundleSectionLevel1);
			
			SQLiteDatabase db = this.getWritableDatabase();
			
			
			db.delete("config", 
		              "edition_id = ?",
		              new String[] { bundleSectionLevel1 } );
			
			db.delete("spots", 
		              "edition_id = ?",
		              new String[] { bundleSectionLevel1 } );
			
			db.delete("bookings", 
		              "edition_id = ?",
		              new String[] { bundleSectionLevel1 } );
			
			db.delete("placements", 
		              "edition_id = ?",
		              new String[] { bundleSectionLevel1 } );
			
			db.delete("placements_adunits", 
		              "edition_id = ?",
		              new String[] { bundleSectionLevel1 } );
		}
		
		/**
		 * Removes the spot row and the bookings that point at it, before processAdsBundle writes
		 * new ones.
		 */
		private void deleteSpot(String spotId, String bundleSectionLevel1)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			db.delete("spots", 
		              "edition_id = ? AND id = ?",
		              new String[] { bundleSectionLevel1, spotId } );
			
			db.delete("bookings", 
		              "edition_id = ? AND spot_id = ?",
		              new String[] { bundleSectionLevel1, spotId } );
			
			Log.d(LOG_TAG, "deleteSpot: spots: edition_id" + bundleSectionLevel1 + " id: " + spotId);
			Log.d(LOG_TAG, "deleteSpot: bookings: edition_id" + bundleSectionLevel1 + " spot_id: " + spotId);
		}
		
		/**
		 * Removes the placement row and its ad unit links, before processAdsBundle writes new
		 * ones.
		 */
		private void deletePlacement(String placementId, String bundleSectionLevel1)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			db.delete("placements", 
		              "edition_id = ? AND id = ?",
		              new String[] { bundleSectionLevel1, placementId } );
			
			db.delete("placements_adunits", 
		              "edition_id = ? AND placement_id = ?",
		              new String[] { bundleSectionLevel1, placementId } );
			
			Log.d(LOG_TAG, "deletePlacement: placements: edition_id" + bundleSectionLevel1 + " id: " + placementId);
			Log.d(LOG_TAG, "placements_adunits: placements: edition_id" + bundleSectionLevel1 + " placement_id: " + placementId);
			
		}
		
		/**
		 * Called last by flushAdsForEditionName, after the ids have been used to decide which
		 * folders to delete.
		 */
		private void deleteAdUnits(String bundleSectionLevel1)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			db.delete("ad_units", 
		              "edition_id = ?",
		              new String[] { bundleSectionLevel1 } );
			
			Log.d(LOG_TAG, "deleteAdUnit: ad_units: edition_id" + bundleSectionLevel1);
		}
		
		private void deleteAdUnit(String adUnitId, String bundleSectionLevel1)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			db.delete("ad_units", 
		              "edition_id = ? AND id = ?",
		              new String[] { bundleSectionLevel1, adUnitId } );
			
			Log.d(LOG_TAG, "deleteAdUnit: ad_units: edition_id" + bundleSectionLevel1 + " id: " + adUnitId);
		}
		
		/**
		 * Deletes by int_id, which is the identity of one queue row; a re-queued URL gets a new
		 * int_id.
		 */
		private void deleteUrlFromRequestQueue(int intId)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			db.delete("requests_queue", 
		              "int_id = ?",
		              new String[] { String.valueOf(intId) } );
			
			Log.d(LOG_TAG, "deleteUrlFromRequestQueue: requests_queue: int_id" + intId);
			
		}
		
		/**
		 * Keeps at most one env row per edition by deleting before inserting. A null env leaves
		 * any earlier row in place.
		 */
		private void insertEnv(JSONObject envDict, String bundleSectionLevel1)
		{
			if (envDict == null)
			{
				return;
			}
			
			SQLiteDatabase db = this.getWritableDatabase();
			
			db.delete("config", 
		              "edition_id = ? AND lookup_key = ?",
		              new String[] { bundleSectionLevel1, "env" } );
			
			ContentValues values = new ContentValues();
			values.put("edition_id",       bundleSectionLevel1);
			values.put("lookup_key",       "env");
			values.put("value",            envDict.toString());
			
			// Insert the new row, returning the primary key value of the new row
			db.insert("config", null, values);
			
			Log.d(LOG_TAG, "insertEnv: config: " + values);
		}
		
		/**
		 * A new row gets a new int_id; failed rows are re-added through here too, keeping their
		 * original timestamp.
		 */
		private void insertUrl(String url, int timestamp, int failCount, int failTimestamp)
		{
			
			SQLiteDatabase db = this.getWritableDatabase();
			
			// Create a new map of values, where column names are the keys
			ContentValues values = new ContentValues();
			values.put("url",            url);
			values.put("timestamp",      timestamp);
			values.put("fail_count",     failCount);
			values.put("fail_timestamp", failTimestamp);
			
			// Insert the new row, returning the primary key value of the new row
			db.insert("requests_queue", null, values);
			
			Log.d(LOG_TAG, "insertUrl: requests_queue: " + values);
		}

	}
	
	/**
	 * Performs one HTTP GET on the thread that runs it, then posts the result to the main thread
	 * and invokes the method named callBackMethod on the manager with (int status, String body).
	 */
	static class RequestURLRunable implements Runnable {
		
		private static final String LOG_TAG = "RequestURLRunable";
		private String url;
		/**
		 * Stays 0 when the request throws before a status line is read.
		 */
		int statusCode;
		/**
		 * Stays null unless the reply is 2xx and its body was read.
		 */
		String responseString;
		String callBackMethod;
		WeakReference<AGCacheManager> callback;
		
		public RequestURLRunable(String aUrl, String aCallBackMethod, AGCacheManager callback)
		 {
			callBackMethod = aCallBackMethod;
			url = aUrl;
			
			this.callback = new WeakReference<AGCacheManager>(callback);
		}
		
		@Override
		public void run() {
			
			// A collected manager means no one can take the result, so no request is made.
			if (callback == null || callback.get() == null) {
				Log.e(RequestURLRunable.LOG_TAG, "ERROR: Cannot run RequestURLRunable: callback is null");
				return;
			}
			
            DefaultHttpClient httpclient = new DefaultHttpClient();
	        HttpResponse response;
	        
	        try {
		        response = httpclient.execute(new HttpGet(url));
	            StatusLine statusLine = response.getStatusLine();
	            statusCode = statusLine.getStatusCode();
	            Log.d(RequestURLRunable.LOG_TAG, "response status code: " + statusCode + " url: " + url);
	            // A non-2xx reply throws, so the catch skips reading the body; the status code
	            // already stored is still delivered below.
	            if(statusCode >= 200 && statusCode < 300){
	                ByteArrayOutputStream out = new ByteArrayOutputStream();
	                response.getEntity().writeTo(out);
	                out.close();
	                responseString = out.toString();
	            } else{
	            	throw new IOException(response.getStatusLine().getReasonPhrase());
	            }
	        } catch (Exception e) {
	        	e.printStackTrace();
			}
	        // Released whether the request succeeded or threw.
	        httpclient.getConnectionManager().shutdown();

            // deliver the result to the named callback method on the main thread
            Handler mUIHandler = new Handler(Looper.getMainLooper());
            mUIHandler.post(new Runnable(){
                public void run() {
                    // The manager may have gone while the request ran.
                    if (callback.get() == null) {
                        return;
                    }

                    try {
                        // The target must take exactly (int, String). getDeclaredMethod finds the
                        // manager's own methods of any access, such as the package-private result
                        // handlers; getMethod then tries public ones, inherited included. Renaming
                        // a handler without changing its name string makes the call log and do
                        // nothing.
                        Class paramTypes[] = {Integer.TYPE, String.class};
                        Method method = null;
                        try {
                            method = callback.get().getClass().getDeclaredMethod(callBackMethod, paramTypes);
                        }catch (NoSuchMethodException nsme) {
                                try {
                                        method = callback.get().getClass().getMethod (callBackMethod, paramTypes);
                                }catch (NoSuchMethodException e) {
                                	Log.d(LOG_TAG, "ERROR: NoSuchMethodException. Method too biding");
                                        return;
                                }
                        }
                        // statusCode is boxed to Integer here, which the int parameter accepts.
                        Object[] params = {statusCode, responseString};
                        method.invoke (callback.get(), params);

                    }catch (InvocationTargetException ite) {
                    	Log.e(RequestURLRunable.LOG_TAG, "ERROR: Failed to invoke method 'requestEnhancedReachabilityResult'. ite: " + ite);
                           ite.printStackTrace();
                    	
                    }catch (IllegalAccessException iae) {
                    	Log.e(RequestURLRunable.LOG_TAG, "ERROR: Failed to invoke method 'requestEnhancedReachabilityResult'. iae: " + iae);
                           iae.printStackTrace();
                    }
                }
            });
        }

	}
	
	/**
	 * Creates the one instance on first call; it does nothing useful until initialize has run on
	 * it.
	 */
	static public synchronized AGCacheManager getInstance() {
		if (singleton == null) {
			singleton = new AGCacheManager();
		}
		Log.d(LOG_TAG, "getInstance");
		return singleton;
	}

	/**
	 * Returns this when set up, or null with inintialized left false when the context or the
	 * external files folder is missing.
	 */
	public AGCacheManager initialize(Context context){
		
		Log.d(LOG_TAG, "Initializing AGCacheManager...");
		
		if (context == null) {
			Log.e(LOG_TAG, "ERROR: Cannot initialize AGCacheManager: context is null");
			return null;
		}
		
		File extFiesDir = context.getExternalFilesDir(null);
		
		if (extFiesDir == null) {
			Log.e(LOG_TAG, "ERROR: Cannot initialize AGCacheManager: extFiesDir is null");
			return null;
		}
		
		// Only the application context is kept, so the caller's context is not held.
		applicationContext = new WeakReference<Context>(context.getApplicationContext());
		applicationContext.get().registerReceiver(
        		new ConnectivityChangeReceiver(this),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );
        
		String extFilseDirString = extFiesDir.getAbsolutePath();
		// With an external files folder "/e/files", this gives "/e/files/RalvaTraAds", a web root
		// "/e/files/RalvaTraAds/RalvaTraWebRoot" and a temp path "/e/files/RalvaTraTmp".
		agDirPath                = extFilseDirString + File.separator + "RalvaTraAds";
		agWebRootDirPath         = agDirPath         + File.separator + "RalvaTraWebRoot";
		agTmpPath                = extFilseDirString + File.separator + "RalvaTraTmp";
		
		File agDir = new File(agDirPath);
		agDir.mkdirs();
		
		Log.d(LOG_TAG, "agDirPath: " + agDirPath); 
		Log.d(LOG_TAG, "agWebRootDirPath: " + agWebRootDirPath); 
		Log.d(LOG_TAG, "agTmpPath: " + agTmpPath); 
		
		// create database
		dbHandler = new AGDatabaseHandler(applicationContext.get()); 
		// SQLiteOpenHelper opens the database, and runs onCreate for a new file, on the first
		// getReadableDatabase or getWritableDatabase call; closing here leaves it unopened until
		// then.
		dbHandler.close();
		
		SharedPreferences settings = applicationContext.get().getSharedPreferences("RALVATRA_SDK_PREF", Context.MODE_PRIVATE);
		enhancedReachabilityUrl = settings.getString("enhancedReachabilityUrl", ENHANCED_REACHIBILITY_DEFAULT_URL);
		
		inintialized = true;
		
		return this;
	}
	
	/**
	 * Gate for the public methods; logs the required call order when it fails.
	 */
	private boolean isInitialized() {
		if (!inintialized) {
			Log.e(LOG_TAG, "AGCacheManager has not been initialized. Run initialization before attempting to call any method. Ex: AGCacheManager.getInstance().initialize(context);");
		}
		return inintialized;
	}
	
	/**
	 * Deletes every cached ad file and the whole database; queued URLs in requests_queue go with
	 * it.
	 */
	public void flushAllAds() {
		Log.d(LOG_TAG, "flushAllAds");
		if (!isInitialized() || applicationContext == null || applicationContext.get() == null)
		{
			Log.e(LOG_TAG, "ERROR: cannot flushAllAds: context is null");
			return;
		}
		File adsDir = new File(agDirPath);
		deleteFolder(adsDir);
		// Files go first, then the database file, once the helper's connection is closed. A new
		// helper is made so that later calls reopen and recreate the tables through onCreate.
		dbHandler.close();
		applicationContext.get().deleteDatabase(AGDatabaseHandler.DB_NAME);
		
		dbHandler = null;
		dbHandler = new AGDatabaseHandler(applicationContext.get());
		dbHandler.close();
	}
	
	/**
	 * Removes one edition. The order matters: the edition's link tables go first, its ad unit ids
	 * are read while ad_units still holds them, folders not used by another edition are deleted,
	 * and the ad_units rows go last.
	 */
	public void flushAdsForEditionName(String bundleSectionLevel1)
	{
		Log.d(LOG_TAG, "flushAdsForEditionName");
		if (!isInitialized()) 
		{
			return;
		}
		
		dbHandler.deleteEdition(bundleSectionLevel1);
		List<Integer> adUnitIdsFromDelEdition = dbHandler.selectAdUnitIds(bundleSectionLevel1);
		for (Integer adUnitId : adUnitIdsFromDelEdition)
		{
			// delete folders and files of ads that does not exist in any other edition 
			if (!dbHandler.adUnitExists(bundleSectionLevel1, String.valueOf(adUnitId)) ) {
				
				Log.d(LOG_TAG, "Remove files for ad with id: " + adUnitId);
				
				String adunitFilesDir = agWebRootDirPath + File.separator + "Ads" + File.separator + adUnitId; 
				File adunitFilesDirFile = new File(adunitFilesDir);
				deleteFolder(adunitFilesDirFile);

			}
		}
		
		dbHandler.deleteAdUnits(bundleSectionLevel1);
	}
	
	/**
	 * Drives the URL queue. It runs on every connectivity broadcast, after each queue result and
	 * after addUrlToQueue, and either sends the next queued URL or starts a status probe.
	 */
	private void connectivityChange() {
		if (applicationContext == null || applicationContext.get() == null) {
			Log.e(LOG_TAG, "ERROR: cannot handle connectivityChange: context is null");
			return;
		}
		// exit here on not connected
		ConnectivityManager cm = (ConnectivityManager) applicationContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
        
        boolean connectedOrConnecting = false;
        if (netInfo != null) {
    		connectedOrConnecting = netInfo.isConnectedOrConnecting();
        }

		// Losing the network resets the probe state, so the next connection starts with a fresh
		// probe.
		if (!connectedOrConnecting)
		{
			enhancedReachabilityCounter      = 0;
			enhancedReachabilityReachable    = false;
			enhancedReachabilityInProgress   = false;
			return;
		}
		
		
		Log.d(LOG_TAG, "reachabilityChanged: Reachable, enhancedReachability: " + (enhancedReachabilityReachable ? "REACHABLE" : "NOT REACHABLE") + ", enhancedReachabilityCounter: " + enhancedReachabilityCounter);
		
        // While the status probe has reported reachable and the counter is below 20, queued URLs
        // are sent directly, each pass counting one. Otherwise a new status probe is started,
        // unless one is already running, so no two probes overlap.
        if (enhancedReachabilityReachable && enhancedReachabilityCounter < ENHANCED_REACHIBILITY_COUNTER_MAX_VALUE) {
        	// After a successful probe the counter is 0; calls 1 to 20 each add one and try the
        	// queue, and call 21 sees 20 and starts a new probe instead.
        	enhancedReachabilityCounter++;
        	requestUrlFromQueue();
		}
        else if (!enhancedReachabilityInProgress) {
			Log.d(LOG_TAG, "Requesting status message");
				
			// Reachable is set false before the probe, so a probe that fails leaves it false and
			// the next call probes again.
			enhancedReachabilityCounter    = 0;
			enhancedReachabilityReachable  = false;
			enhancedReachabilityInProgress = true;
			
			// The result comes back through requestEnhancedReachabilityResult, found by name.
			new Thread(new RequestURLRunable(enhancedReachabilityUrl, "requestEnhancedReachabilityResult", this)).start();
        }
	}
	
	/**
	 * Reached by name from RequestURLRunable, so its name and (int, String) signature must stay as
	 * they are. In-progress is cleared first, so a failed or unparsable reply still lets the next
	 * connectivityChange start another probe.
	 */
	final void requestEnhancedReachabilityResult(int status, String responseString) {
		Log.d(LOG_TAG, "requestEnhancedReachabilityResult: status: " + status + " responseString: " + responseString);
		
        enhancedReachabilityInProgress = false;
        if (responseString == null || status < 200 || status >= 300) return;
        try {
            JSONObject jsonObject = new JSONObject(responseString);

            // A body such as {"status":"OK"} counts as reachable, since the match ignores case.
            if(jsonObject.has("status") && jsonObject.optString("status").equalsIgnoreCase("ok")) {
            	enhancedReachabilityReachable = true;
            }
            else {
            	enhancedReachabilityReachable = false;
            }

            Log.d(LOG_TAG, "enhancedReachability: " + (enhancedReachabilityReachable ? "REACHABLE" : "NOT REACHABLE"));
            
            // Starts the queue at once instead of waiting for the next connectivity event.
            if (enhancedReachabilityReachable) {
            	requestUrlFromQueue();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

	}
	
	
	/**
	 * Sends at most one queued URL at a time, taking the next eligible row from the database.
	 */
	private void requestUrlFromQueue() {
		Log.d(LOG_TAG, "requestUrlFromQueue");
		
		if (applicationContext == null || applicationContext.get() == null) {
			Log.e(LOG_TAG, "ERROR: Cannot request url form queue: context is null");
			return;
		}
		// One row at a time: the one in flight stays in the table until its result arrives.
		if (currentRequestsQueueDict != null) {
			return;
		}
		currentRequestsQueueDict = dbHandler.selectNextRquest();
		
		if (currentRequestsQueueDict == null)
		{
			Log.d(LOG_TAG, "currentRequestsQueueDict is NULL from dbHandler.selectNextRquest");
			return; 
		}
		String urlString = currentRequestsQueueDict.optString("url");
		// The timestamp is the original enqueue time, which stays the same across retries because
		// requeueing copies it.
		String timestampString = String.valueOf(currentRequestsQueueDict.optInt("timestamp"));
		
		if (timestampString != null) {
			urlString = AGUtility.appendUrlQueryParameter(urlString, "timestamp", timestampString);
		}
		
		// The result comes back through requestUrlFromQueueResult, found by name.
		new Thread(new RequestURLRunable(urlString, "requestUrlFromQueueResult", this)).start();
	}
		
	
	/**
	 * A 2xx reply deletes the row and moves on to the next one. Any other reply goes through
	 * requeueCurrentConnectionUrlInDB.
	 */
	final void requestUrlFromQueueResult(int status, String responseString)
	{
		Log.d(LOG_TAG, "requestUrlResult: status: " + status + " responseString: " + responseString);
		
		// A status of 0 means the request threw before any reply, and takes the requeue path.
		if (status >= 200 && status < 300) {
			// remove url from db
			if (currentRequestsQueueDict != null && currentRequestsQueueDict.has("int_id")) {
				dbHandler.deleteUrlFromRequestQueue(currentRequestsQueueDict.optInt("int_id"));
			}
			currentRequestsQueueDict = null;
			// Goes straight on to the next row while the probe result still allows it.
			connectivityChange();
			return;
		}		
		requeueCurrentConnectionUrlInDB();
	}
	
	/**
	 * Runs after every failed response and adds one to fail_count each time. Stored
	 * counts 0 and 1 are re-added as 1 and 2. A row stored with 2 reaches 3, which is not below
	 * FAIL_URL_NUMBER_RETRIES, so it is dropped. A URL is therefore requested at most three times.
	 */
	private void requeueCurrentConnectionUrlInDB()
	{
		Log.d(LOG_TAG, "requeueCurrentConnectionUrlInDB");
		
		if (currentRequestsQueueDict == null)
		{
			Log.d(LOG_TAG, "currentRequestsQueueDict is NULL");
			
			return;
		}
		
		// Deleting and re-adding gives the row a new int_id and sets fail_timestamp to now, which
		// starts the 300 second wait in selectNextRquest.
		int  failCount    = 1;
		if (currentRequestsQueueDict != null) {
			if (currentRequestsQueueDict.has("fail_count")) {
				failCount += currentRequestsQueueDict.optInt("fail_count");
			}
			
			if (currentRequestsQueueDict.has("int_id")) {
				dbHandler.deleteUrlFromRequestQueue(currentRequestsQueueDict.optInt("int_id"));
			}
			
			// check if the fail count is not out of the limit for the current url
			if (failCount < FAIL_URL_NUMBER_RETRIES) {
				
				Log.d(LOG_TAG, "failCount: " + failCount + " (not exceeded). Re-adding url to queue.");
				
				// re add url to queue
				addUrlToQueue(currentRequestsQueueDict.optString("url"),  currentRequestsQueueDict.optInt("timestamp"), failCount);
			}
		}
		// Cleared on every path through here so the next dispatch can go ahead.
		currentRequestsQueueDict = null;
		
		connectivityChange();

	}
	
	/**
	 * Public entry: queues with the current Unix time in seconds, cast to int, and no failures,
	 * then tries to send at once.
	 */
	public void addUrlToQueue(String url) {
		Log.d(LOG_TAG, "addUrlToQueue: " + url);
		if (!isInitialized()) {
			return;
		}
		addUrlToQueue(url, (int)(new Date().getTime()/1000), 0);
		connectivityChange();
	}
	
	private void addUrlToQueue(String url, int timestamp, int failCount) {
		Log.d(LOG_TAG, "addUrlToQueue: " + url + " timestamp: " + timestamp + " failCount: " + failCount);

		// -1 marks a row that has never failed; a retried row carries the time of its last
		// failure.
		int failTimestamp = -1;
		if (failCount > 0) {
			failTimestamp = (int)(new Date().getTime()/1000);
		}
		dbHandler.insertUrl(url, timestamp, failCount, failTimestamp);
	}
	
	/**
	 * Process an ads bundle read from a ZIP input stream
	 * @param inputStream Input stream containing the ZIP file data
	 * @param editionName The <code>edition</code> name passed from the ad bundle request
	 * @return true if process successful, or false otherwise
	 */
	public boolean processAdsBundle(InputStream inputStream, String editionName) {
		
		Log.d(LOG_TAG, "processAdsBundle");
		
		if (!isInitialized()) {
			return false;
		}
		
		Log.d(LOG_TAG, "Unpack inputStream into temporary directory");
		
		// Bundles are unpacked into the shared temp path, so two calls at the same time would use
		// the same folder.
		File AdsTmpFile = new File(agTmpPath);
		
		// first remove any left over files from temporary directory
		deleteFolder(AdsTmpFile);
		
		if (!unpackZip(inputStream))
		{
			Log.w(LOG_TAG, "zip NOT unpacked");
			return false;
		}
		
		Log.d(LOG_TAG, "zip unpacked");
		Log.d(LOG_TAG, "Getting bundle subfolder");
		
		// The first entry listFiles returns is taken as the bundle folder; listFiles gives no
		// fixed order, so the zip is expected to hold one top-level folder.
		File[] children = AdsTmpFile.listFiles(new FileFilter() {  
	        @Override  
	        public boolean accept(File pathname) {  
	            return true;  
	        }  
	    });

		File tmpBundleSubfolder = null;
	    if (children != null && children.length > 0) {  
	        tmpBundleSubfolder = children[0];
	    }  
		
	    if (tmpBundleSubfolder == null)
	    {
	    	Log.w(LOG_TAG, "ERROR: tmpBundleSubfolder not found");
	    	return false;
	    }
	    
	    Log.d(LOG_TAG, "tmpBundleSubfolder: " + tmpBundleSubfolder);
	    
	    Log.d(LOG_TAG, "Checking if bundle.json exists in the unpacked folder");
		
		File ralvatraBundleJsonFile = new File(tmpBundleSubfolder.getAbsolutePath() + File.separator + "bundle.json");
		
		Log.d(LOG_TAG, "ralvatraBundleJsonFile: " + ralvatraBundleJsonFile);
		
		if (!ralvatraBundleJsonFile.exists())
		{
			Log.w(LOG_TAG, "ERROR: bundle JSON file not found");
			return false;
		}
		
		Log.d(LOG_TAG, "Reading bundle json");
		
		String ralvatraBundleJsonText = null;
		
		InputStream is = null;
		// Reads bundle.json into a buffer sized from the file length; read may return fewer bytes
		// than asked, so the loop runs until the buffer is full or the stream ends.
		try {
			// open file stream
			byte b[] = new byte[(int) ralvatraBundleJsonFile.length()];
		    is = new FileInputStream(ralvatraBundleJsonFile);
		    
		    // read from stream
		    int offset = 0;
		    int numRead = 0;
		    if (is != null) {
		        while (offset < b.length
		                && (numRead = is.read(b, offset, b.length - offset)) >= 0) {
		            offset += numRead;
		        }
		    }

		    ralvatraBundleJsonText = new String(b,"UTF-8");
			
		}  catch (Exception e) {
			e.printStackTrace();
		} finally {
		   if (is != null) {
			   try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		   }
		}
		
		Log.d(LOG_TAG, "ralvatraBundleJsonText: " + ralvatraBundleJsonText);
		
		Log.d(LOG_TAG, "Parsing JSON text");
		
		JSONObject json = null;
		
		try {
			json = new JSONObject(ralvatraBundleJsonText);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		Log.d(LOG_TAG, "json: " + json.toString());
		
		String bundleSectionLevel1 = null;
		String download_tracker = null;
		JSONObject envDict = null;
		JSONObject spotsDict = null;
		JSONObject bookingsDict = null;
		JSONObject placementsDict = null;
		JSONObject adUnitsDict = null;

		try {
			// getString throws when section_level_1 is missing; bundleSectionLevel1 then stays
			// null and the edition check below rejects the bundle.
			bundleSectionLevel1 = json.getString("section_level_1");
			download_tracker = json.optString("download_tracker", null);
			envDict = json.optJSONObject("env");
			spotsDict = json.optJSONObject("spots");
			bookingsDict = json.optJSONObject("bookings");
			placementsDict = json.optJSONObject("placements");
			adUnitsDict = json.optJSONObject("ad_units");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The bundle's section_level_1 must equal the requested edition, as every row below is
		// stored under that edition.
		if (!editionName.equals(bundleSectionLevel1))
		{
			Log.w(LOG_TAG, "ERROR: this bundle is for different edition");
			return false;
		}
		
		// Env is written first; a bundle without env keeps the stored one.
		dbHandler.insertEnv(envDict, bundleSectionLevel1);
		
		if (spotsDict != null)
		{
			
			// Each spot replaces its earlier rows: the delete uses the dictionary key, while the
			// insert takes the id field from the spot object.
			for (Iterator key = spotsDict.keys(); key.hasNext(); ) {
				String spotsDictKey = (String)key.next();
				
				JSONObject spotDict = spotsDict.optJSONObject(spotsDictKey);
				if (spotDict == null) {
					continue;
				}

				dbHandler.deleteSpot(spotsDictKey, bundleSectionLevel1);
				
				dbHandler.insertSpot(spotDict,   bundleSectionLevel1);
				
				// Bookings are looked up by the spot's section levels, position and format, and
				// written with the spot's id.
				dbHandler.insertBookings(bookingsDict, spotDict, bundleSectionLevel1);

			}
		}    
		
		if (placementsDict != null)
		{
		
			// Each placement replaces its earlier row and ad unit links, keyed as for spots.
			for (Iterator key = placementsDict.keys(); key.hasNext(); ) {
				String placementsDictKey = (String)key.next();
				
				JSONObject placementDict = placementsDict.optJSONObject(placementsDictKey);
				if (placementDict == null) {
					continue;
				}

				dbHandler.deletePlacement(placementsDictKey, bundleSectionLevel1);
								
				dbHandler.insertPlacement(placementDict.optInt("id"), placementDict.optString("selection_mechanism"), bundleSectionLevel1);
				
				
				dbHandler.insertPlacementAdUnits(placementDict, bundleSectionLevel1);
			}
		}
		
		
		if (adUnitsDict != null)
		{

			// For each ad unit: replace its row, then move its files from the bundle into
			// Ads/<key> under the web root.
			for (Iterator key = adUnitsDict.keys(); key.hasNext(); ) {
				String adUnitsDictKey = (String)key.next();
				JSONObject adUnitDict = adUnitsDict.optJSONObject(adUnitsDictKey);
				if (adUnitDict == null) {
					continue;
				}
				
				dbHandler.deleteAdUnit(adUnitsDictKey, bundleSectionLevel1);
				
				// This call renames ad_unit_files to files inside adUnitDict, which is why "files"
				// is read from the same object below.
				dbHandler.insertAdUnit(adUnitDict, envDict, bundleSectionLevel1);		
				
				String adunitFilesDir = agWebRootDirPath + File.separator + "Ads" + File.separator + adUnitsDictKey; 
				
				
				// now lets insert files
				
				JSONObject adUnitFilesDict = adUnitDict.optJSONObject("files");
				if (adUnitFilesDict == null)
				{
					continue;
				}
				
				for (Iterator fileKey = adUnitFilesDict.keys(); fileKey.hasNext(); ) {
					String filename = (String)fileKey.next();
					// Each files entry maps a name to a path relative to the bundle folder; the
					// same relative path is kept under the ad unit's folder.
					String filePath = adUnitFilesDict.optString(filename);
					
					// lets move that file
					String fullFilePath = tmpBundleSubfolder + File.separator + filePath;
					
					Log.d(LOG_TAG, "File path: " + fullFilePath);
					
					File file = new File(fullFilePath);
					
					// move the file to its final destination
					String fullDestinationFilePath = adunitFilesDir + File.separator + filePath;
					
					File fullDestinationFile = new File(fullDestinationFilePath);
					
					// referenced files must stay inside the bundle and the ad unit directory
					try {
						if (!isInsideFolder(tmpBundleSubfolder, file)
								|| !isInsideFolder(new File(agWebRootDirPath + File.separator + "Ads"), new File(adunitFilesDir))
								|| !isInsideFolder(new File(adunitFilesDir), fullDestinationFile))
						{
							Log.w(LOG_TAG, "Referenced file '" + filename + "' points outside of its directory");
							continue;
						}
					} catch (IOException e) {
						e.printStackTrace();
						continue;
					}
					
					// check if the file exists
					if (!file.exists())
					{
						Log.w(LOG_TAG, "Referenced file '" + filename + "' does NOT exist in the bundle!");
						continue;
					}
					
					Log.d(LOG_TAG, "fullDestinationFilePath: " + fullDestinationFilePath);
					
					// create any parent directories if needed
					fullDestinationFile.getParentFile().mkdirs();
					
					// renameTo moves the file without copying. A failed move returns false at
					// once, leaving the temp folder and the rows already written in place.
					if (!file.renameTo(fullDestinationFile))
					{
						Log.w(LOG_TAG, "Could not move file from tmp storage to web direcrory: " + file.getAbsolutePath());
						return false;
					}
				}
				
			}
			
		}
		
		// remove tmp bundle folder
		deleteFolder(new File(agTmpPath));
		
		
		// The download tracker is a path joined to the delivery base URL taken from the env, then
		// queued like any other URL.
		if (download_tracker != null) {
			
			boolean useHTTPS = false;
			if (applicationContext != null && applicationContext.get() != null) {
				// USE_HTTPS in the shared preferences chooses the scheme of that base URL; it is
				// false when unset.
				SharedPreferences settings = applicationContext.get().getSharedPreferences("RALVATRA_SDK_PREF", Context.MODE_PRIVATE);
				if (settings != null) {
					useHTTPS = settings.getBoolean("USE_HTTPS", false);
				}
			}
			
			download_tracker = AGUtility.appendUrlPathComponent(AGUtility.getDeliveryUrlBaseFromEnvironment(envDict, useHTTPS), download_tracker);
			
			addUrlToQueue(download_tracker);
		}

		return true;
	}
	
	
	/**
	 * Builds the ad for a spot in one edition: the stored ad unit JSON with its placeholders
	 * filled from the joined spot and placement, plus the edition's env. Returns null when not
	 * initialized or when no ad is booked for the spot.
	 */
	public JSONObject selectAdJson(String spotName, String bundleSectionLevel1)
	{
		if (!isInitialized()) {
			return null;
		}
		
		JSONObject jsonObject = dbHandler.selectAdJsonString(spotName, bundleSectionLevel1);
		
		if (jsonObject == null) {
			return null;
		}
		
		String jsonString             = jsonObject.optString("json");
		String sectionLevel1          = jsonObject.optString("section_level_1");
		String sectionLevel2          = jsonObject.optString("section_level_2");
		String sectionLevel3          = jsonObject.optString("section_level_3");
		String positionId             = jsonObject.optString("position_id");
		String adSpotContainerId      = jsonObject.optString("ad_spot_container_id");
		String placementId            = jsonObject.optString("placement_id");
		String jsonSpotString         = jsonObject.optString("json_spot");
		
		String envJsonString = dbHandler.selectEnvJsonString(bundleSectionLevel1);
		
		if (jsonSpotString != null) {
			try {
				JSONObject jsonSpot = new JSONObject(jsonSpotString);
				
				// A spot's urlsafe_section_level_N values, when present, replace the plain section
				// levels used to fill the placeholders.
				if (jsonSpot.has("urlsafe_section_level_1")) {
					sectionLevel1 = jsonSpot.optString("urlsafe_section_level_1");
				}
				
				if (jsonSpot.has("urlsafe_section_level_2")) {
					sectionLevel2 = jsonSpot.optString("urlsafe_section_level_2");
				}
				
				if (jsonSpot.has("urlsafe_section_level_3")) {
					sectionLevel3 = jsonSpot.optString("urlsafe_section_level_3");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		JSONObject adJson = null;
		if (jsonString != null) {
			try {
				// Placeholders in the stored JSON text are replaced before parsing, so they may
				// stand anywhere in the text, inside strings included.
				jsonString = jsonString.replaceAll("__POSITION_ID__",        positionId);
				jsonString = jsonString.replaceAll("__AD_SPOT_CONTAINER_ID__",adSpotContainerId);
				jsonString = jsonString.replaceAll("__PLACEMENT_ID__",		 placementId);
				jsonString = jsonString.replaceAll("__SECTION_LEVEL_1__",    sectionLevel1);
				jsonString = jsonString.replaceAll("__SECTION_LEVEL_2__",    sectionLevel2);
				jsonString = jsonString.replaceAll("__SECTION_LEVEL_3__",    sectionLevel3);
				
				adJson = new JSONObject(jsonString );
				
				// A missing env row gives an empty env object, so "assets" can still be added.
				JSONObject envJson = new JSONObject(envJsonString != null ? envJsonString : "{}");
				
				// With a web root "/w" and adunit_id 42 this sets env.assets.file.hostname to
				// "/w/Ads/42", the folder processAdsBundle moved the unit's files into.
				envJson.put("assets", new JSONObject("{file:{hostname:\""+agWebRootDirPath+"/Ads/"+ adJson.optInt("adunit_id") + "\"}}"));
				
				adJson.put("env", envJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Stays null if parsing failed; the exception is only printed.
		return adJson;
	}
	
	/**
	 * Unzips the stream into agTmpPath. It returns false only when an IOException escapes the
	 * entry loop; a file that can't be opened is printed and skipped, and files written before a
	 * failure stay on disk.
	 */
	private boolean unpackZip(InputStream inputStream)
	{
		Log.d(LOG_TAG, "unpackZip");
		
		String path = agTmpPath;
	    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream));
	    boolean ret = true;
	    try 
	    {
	        String filename;
	        ZipEntry ze;
	        byte[] buffer = new byte[1024];
	        int count;

	        while ((ze = zis.getNextEntry()) != null) 
	        {
	            filename = ze.getName();

	            // Need to create directories if not exists, or
	            // it will generate an Exception...
	            File f = new File(path  + File.separator + filename);
	            
	            Log.d("ZIP FILE", f.getAbsolutePath());
	            
	            // Entries whose canonical path leaves the temp folder are skipped, and the rest of
	            // the archive is still unpacked.
	            if (!isInsideFolder(new File(path), f)) {
	                Log.w(LOG_TAG, "Skipping zip entry outside of target directory: " + filename);
	                continue;
	            }
	            
	            // Directory entries create their folders; file entries are opened directly, so
	            // their parent folders must already exist.
	            if (ze.isDirectory()) {
	                f.mkdirs();
	                continue;
	            }
	            FileOutputStream fout = null;
	            try {
	                fout = new FileOutputStream(f.getAbsoluteFile());

	                try {
	                    // read returns -1 at the end of the current entry, not the whole archive,
	                    // so each file gets only its own bytes.
	                    while ((count = zis.read(buffer)) != -1) 
	                    {
	                        fout.write(buffer, 0, count);             
	                    }
	                } catch (IOException e) {
	                    e.printStackTrace();
	                } finally {
	                    /* close input stream */
	                    try {
	                        zis.closeEntry();
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }
	                }

	            } catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
	                /* close output stream */
	                try {
	                    if(fout != null) fout.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	     } catch (IOException e1) {
	         e1.printStackTrace();
	         ret = false;
	     } finally {
	        try {
	          zis.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	     }
	     
	    return ret;
	}
	
	
	/**
	 * Canonical paths resolve "." and ".." and symbolic links before the prefix test, so a path
	 * that only looks nested is still caught. The folder itself counts as inside.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		// Example: with base "/d/RalvaTraTmp", the entry "b/../../evil" resolves to "/d/evil". That
		// does not start with "/d/RalvaTraTmp/", so it is rejected.
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	/**
	 * Deletes a folder tree depth first, since a folder can be deleted only when empty. Missing
	 * folders and failed deletes are ignored: listFiles then returns null and delete returns
	 * false.
	 */
	private static void deleteFolder(File folder)
	{   
		Log.d(LOG_TAG, "deleteFolder: " + folder);
		
	    File[] files = folder.listFiles();
	    if (files!=null) {  
	        for (File f : files) {

	            if (f.isDirectory()) {
	            	deleteFolder(f);
            	}
            	else {
            		f.delete();
            	}
	        }
	    }
	    folder.delete();
	}

	
}
