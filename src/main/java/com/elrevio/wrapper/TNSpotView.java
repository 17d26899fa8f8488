/*
 * Wraps the ad SDK's spot view so client code can use TNSpotEventListener, and ties each spot to
 * the shared TNController. Each client listener is wrapped in an AGSpotEventListener adapter, and
 * the map of adapters lets it be removed later. Every constructor installs an internal listener
 * that reads ad metadata and sends it to Mixpanel through the controller. It then applies the
 * global targeting parameters saved in preferences and registers the spot with the controller, so
 * later setGlobalState and clearGobalState calls reach it until resetSpot unregisters it.
 */
package com.elrevio.wrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;

import com.ralvatra.sdk.AGSpotView;
import com.ralvatra.sdk.model.AGCGSize;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TNSpotView extends AGSpotView {
	
	/**
	 * Maps each client listener to the adapter registered with the superclass, so
	 * removeEventListener can find that adapter. Because the client listener is the key, adding
	 * the same instance twice wraps it only once.
	 */
	private HashMap<TNSpotEventListener,AGSpotView.AGSpotEventListener> listeners = new HashMap<TNSpotEventListener, AGSpotView.AGSpotEventListener>();
	/**
	 * The internal metadata listener; setSelfEventListener replaces it each time it runs.
	 */
	private  TNSpotEventListener tnSpotEventListener;
	/**
	 * Only the spot-id constructor and set() assign this, so spots built any other way report the
	 * initial value as "Spot Id" in tracked events and in resizeSpot's replacement.
	 */
	private String tn_spotId="";// to keep track of adspot id (set by the spot id constructor and set())

	
	/**
	 * Every constructor runs the same three steps after super: install the internal listener,
	 * apply the saved global parameters, then register with the controller.
	 */
	public TNSpotView(Context context) {
		super(context);
		setSelfEventListener();
		assignAllGlobalStateToTNSpot();
		TNController.getInstance().addSpotView(this);
	}

	public TNSpotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSelfEventListener();
		assignAllGlobalStateToTNSpot();
		TNController.getInstance().addSpotView(this);
	}

	public TNSpotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSelfEventListener();
		assignAllGlobalStateToTNSpot();
		TNController.getInstance().addSpotView(this);
	}

	/**
	 * Creates a new ad view that automatically takes the name of the ad spot.
	 * 
	 * Parameters for ad units set using {@link TNController#setGlobalState(Context, String, String)} will be used.
	 * 
	 *  @param spotId the id of this ad spot.
	 */
	public TNSpotView(Context context, AGCGSize sizeDip, String spotId,
			boolean geolocated) {
		super(context, sizeDip, spotId, geolocated);
		tn_spotId =spotId;
		setSelfEventListener();
		assignAllGlobalStateToTNSpot();
		TNController.getInstance().addSpotView(this);
	}

	public TNSpotView(Context context, String jsonString, AGCGSize sizeDip,
			boolean geolocated) {
		super(context, jsonString, sizeDip, geolocated);
		setSelfEventListener();
		assignAllGlobalStateToTNSpot();
		TNController.getInstance().addSpotView(this);
	}

	public TNSpotView(Context context, String spotName, String editionName,
			AGCGSize sizeDip) {
		super(context, spotName, editionName, sizeDip);
		setSelfEventListener();
		assignAllGlobalStateToTNSpot();
		TNController.getInstance().addSpotView(this);
	}

	public TNSpotView(Context context, URL adUrl, AGCGSize sizeDip,
			boolean geolocated) {
		super(context, adUrl, sizeDip, geolocated);
		setSelfEventListener();
		assignAllGlobalStateToTNSpot();
		TNController.getInstance().addSpotView(this);
	}


	/**
	 * Records the new spot id and replaces the internal listener, but does not reapply global
	 * state or register the spot with the controller again.
	 */
	@Override
	public void set(AGCGSize sizeDip, String spotId, boolean geolocated) {
		super.set(sizeDip, spotId, geolocated);
		tn_spotId =spotId;
		setSelfEventListener();
	}
	
	/**
	 * Add another event listener to this view. 
	 * 
	 * If this is already registered listener then ignore it.
	 * 
	 * @param eventListener to be notified about subsequent ad events
	 */
	public void addEventListener(final TNSpotEventListener eventListener) {
		// A null listener, or one that is already registered, is ignored.
		if (eventListener != null && !listeners.containsKey(eventListener)) {
			// The casts back to TNSpotView succeed only while the SDK passes a TNSpotView to these
			// callbacks; anything else throws ClassCastException.
			AGSpotEventListener agSpotListener = new AGSpotEventListener() {

				@Override
				public void onReceiveAd(AGSpotView adView) {
					eventListener.onReceiveAd((TNSpotView) adView);
				}

				@Override
				public void onFailedToReceiveAd(AGSpotView adView, int errorCode) {
					eventListener.onFailedToReceiveAd((TNSpotView) adView, errorCode);
				}

				@Override
				public void onMetadataReceive(String jsonStr) {
					eventListener.onMetadataReceive(jsonStr);
				}

				@Override
				public boolean shouldStartUrlLoading(AGSpotView adView,	String url) {
					return eventListener.shouldStartUrlLoading((TNSpotView) adView, url);
				}

				@Override
				public void onAdRemovedFromSuperView() {
					eventListener.onAdRemovedFromSuperView();
					
				}

				@Override
				public void onFinishLoadingAd(AGSpotView spot) {
					eventListener.onFinishLoadingAd((TNSpotView) spot);
				}
			};
			
			// Stored in the map before it is handed to the superclass, so the pairing is always
			// available for removal.
			listeners.put(eventListener, agSpotListener);
			super.addEventListener(agSpotListener);
		}
	}

	String getTNSPotID(){
		return tn_spotId;
	}
	
	/**
	 * Removing the previous internal listener first keeps at most one of them registered when
	 * set() is called repeatedly.
	 */
	private void setSelfEventListener(){
		if (tnSpotEventListener != null) {
			removeEventListener(tnSpotEventListener);
		}
		
		tnSpotEventListener = new TNSpotEventListener() {
			
			@Override
			public void onReceiveAd(TNSpotView adView) {
				
			}
			
			@Override
			public void onFinishLoadingAd(TNSpotView spot) {
				
			}
			
			@Override
			public void onFailedToReceiveAd(TNSpotView adView, int errorCode) {
			}

			
			@Override
			public void onAdRemovedFromSuperView() {
			}
			
			@Override
			public boolean shouldStartUrlLoading(TNSpotView adView, String url) {
				// The result of getAdVariables is discarded, and every URL is allowed to load.
				adView.getAdVariables();
				return true;
			}
			
			@Override
			public void onMetadataReceive(String jsonStr) {
				// A null or empty string is skipped, and nothing is tracked for it.
				if(jsonStr != null){
					int length= jsonStr.length();
						try {
							if (length > 0) {
								JSONObject metaDataObj = new JSONObject(jsonStr);
								String placementId= "";
								String adunitid= "";
								String campaignId= "";
								String latitude = "";
								String longitude = "";
								
								// Each field is read in its own try, so a missing key leaves that
								// value as "" without losing the others.
								try {
									placementId = metaDataObj.getString("placement_id");
								} catch (Exception e) {	}
								
								try {
									adunitid = metaDataObj.getString("adunit_id");
								} catch (Exception e) { }
								
								try {
									campaignId = metaDataObj.getString("campaign_id");
								} catch (Exception e) { }
								
								try {
									latitude = metaDataObj.getJSONObject("impression_hints").getString("mobileGeoLat");
								} catch (Exception e) { }
								
								try {
									longitude = metaDataObj.getJSONObject("impression_hints").getString("mobileGeoLon");
								} catch (Exception e) { }
								
								
								// fall back to the "geo" object when the impression hints carry no location
								if( latitude!= null && (latitude.length()<2) ){
									// For example, if mobileGeoLat is missing, latitude stays ""
									// (length 0, below 2) and is read from "geo"; a one-character
									// value such as "5" also falls back.
									try {
										latitude = metaDataObj.getJSONObject("geo").getString("latitude");
									} catch (Exception e) {	
										e.printStackTrace();
									}
								}
								if( longitude!= null && (longitude.length()<2) ){
									try {
										longitude = metaDataObj.getJSONObject("geo").getString("longitude");
									} catch (Exception e) {	
										e.printStackTrace();
									}
								}

								// If the whole string is not valid JSON, the JSONException is
								// caught below and nothing is tracked.
								trackMetaData(getContext(), adunitid, placementId, campaignId, latitude, longitude);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				
			}
		};
		addEventListener(tnSpotEventListener);
	}
	
	/**
	 * A null or unknown listener is ignored; otherwise the adapter is removed from the superclass
	 * first, then the map entry.
	 */
	public void removeEventListener(final TNSpotEventListener eventListener){
		if (eventListener != null && listeners.containsKey(eventListener)) {
			super.removeEventListener(listeners.get(eventListener));
			listeners.remove(eventListener);
		}
	}
	
	/**
	 * Has a side effect: the internal listener is unregistered, so this spot stops tracking
	 * metadata afterwards. resizeSpot calls this on a spot it is discarding. The order follows
	 * HashMap key order, and the result is null only if an exception is caught.
	 */
	ArrayList<TNSpotEventListener> getClientListeners(){
		ArrayList<TNSpotEventListener> clientlistners = null;
		// return only client listener skipping 1st metadata listner.
		try {
			removeEventListener(tnSpotEventListener);
			Set<TNSpotEventListener> keys = listeners.keySet();
			clientlistners = new ArrayList<TNSpotEventListener>(keys);
		} catch (Exception e) {
		}
		return clientlistners;
	}



	public void setTargetingParameter(String key, String value) {
		super.setTargetingParameter(key, value);
	}
	
	/**
	 * Sends a "Set Target Parameter" event whose properties hold the single key/value pair.
	 */
	private void trackLocalState(Context context , String key , String value) {
		JSONObject jsnObj = new JSONObject();
		try {
			jsnObj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TNController.getInstance().getMixPanelInstance(context).track("Set Target Parameter", jsnObj);
	}
	

	/**
	 * Logs the values and then tracks them as a "Meta Data" event, tagged with this spot's
	 * tn_spotId.
	 */
	private void trackMetaData(Context context ,String adUnitID, String placementId , String campaignId, 
					String latitude, String longitude) {
		JSONObject jsnObj = new JSONObject();
		Log.d("TNSpotView", "adUnitID:"+adUnitID+" placementId:"+placementId+" campaignId:"+campaignId+" tn_spotId:"+tn_spotId+" latitude:"+latitude+" longitude:"+longitude);
		try {
			jsnObj.put("Ad Unit Id", adUnitID);
			jsnObj.put("Placement Id", placementId);
			jsnObj.put("Campaign Id", campaignId);
			jsnObj.put("Spot Id", tn_spotId);
			jsnObj.put("Latitude", latitude);
			jsnObj.put("Longitude", longitude);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TNController.getInstance().getMixPanelInstance(context).track("Meta Data", jsnObj);
	}

	/**
	 * Tracks an "Impression" event that carries only the spot id.
	 */
	private void trackImpression(){
		JSONObject jsnObj = new JSONObject();
		try {
			jsnObj.put("Spot Id", tn_spotId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TNController.getInstance().getMixPanelInstance(getContext()).track("Impression", jsnObj);
	}
	
	
	/**
	 * Reads every entry that setGlobalState saved. Each key has its own try, so one failing entry
	 * does not stop the rest; the outer catch covers reading the preferences.
	 */
	private void assignAllGlobalStateToTNSpot() {
		try {
			SharedPreferences settings = getContext().getSharedPreferences(
					TNController.TN_GLOBAL_STATE_PREF, Context.MODE_PRIVATE);
			Map<String, String> items = (Map<String, String>) settings.getAll();
			if (items != null && items.size() > 0) {
				Iterator<String> keys = items.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					try {
						setTargetingParameter(key, items.get(key).toString());
					} catch (Exception e) {
						Log.e("TNSpotView", "Error in assignGlobalState inner loop:" + e);
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			Log.e("TNSpotView", "Error in assignGlobalState:" + e);
			e.printStackTrace();
		}
	}
	/**
	 * TNController.clearGobalState calls this on every active spot before it clears the
	 * preferences. That order matters, because the stored keys are the only record of which
	 * parameters to remove.
	 */
	void clearGlobalState() {
		try {
			SharedPreferences settings = getContext().getSharedPreferences(
					TNController.TN_GLOBAL_STATE_PREF, Context.MODE_PRIVATE);
			Map<String, String> items = (Map<String, String>) settings.getAll();
			if (items != null && items.size() > 0) {
				Iterator<String> keys = items.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					try {
						removeTargetingParameter(key);
					} catch (Exception e) {
						Log.e("TNSpotView",	"Error in assignGlobalState inner loop:" + e);
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			Log.e("TNSpotView", "Error in assignGlobalState:" + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Unregisters from the controller so later global-state changes skip this spot; resizeSpot
	 * calls it on the spot being replaced.
	 */
	@Override
	public void resetSpot() {
		super.resetSpot();
		TNController.getInstance().removeSpotView(this);
	}

}
