package com.elrevio.wrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralvatra.sdk.model.AGCGSize;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide entry point that keeps global targeting parameters in preferences, pushes them to
 * every registered TNSpotView, and reports them to Mixpanel as super properties.
 */
public class TNController {
	/**
	 * Preference file name shared with TNSpotView, which reads the same file when a spot is
	 * created and when it is cleared.
	 */
	static final String TN_GLOBAL_STATE_PREF ="TN_Global_State";
	/**
	 * Spots add themselves from their constructors and are removed in resetSpot, so a spot that is
	 * never reset stays in this list.
	 */
	private ArrayList<TNSpotView> activeSpotViews = new ArrayList<TNSpotView>();

	private static final String AdLibVersion ="1.0";
	private static final String AdLibVersion_Key ="TNAdLib Version";
	
	
	private static final String MIXPANEL_TOKEN ="YOUR_MIXPANEL_TOKEN";
	private static TNController controller;
	private MixpanelAPI mixpanel; 
	
	private TNController(){
	}

	/**
	 * Returns the static instance of controller.
	 * 
	 * @return TNController
	 */
	public static TNController getInstance()
	{
		// Lazy creation with no synchronization, so the first call should happen on one thread,
		// such as the UI thread.
		if(controller==null)
			controller = new TNController();
		return controller;
	}
	
	public MixpanelAPI getMixPanelInstance(Context context){
		// The first context passed in decides the Mixpanel instance; later contexts are ignored.
		if(mixpanel == null) {
			mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
		}
		return mixpanel;
	}
	
	/**
	 * Returns AdLib's current version.
	 * 
	 * @return String
	 */
	public String getLibVersion()
	{
		return AdLibVersion;
	}
	
	/**
	 * Sets a global targeting parameter.
	 * 
	 * @param context this is the application context which is used to store the parameter in preferences.
	 * 
	 * @param key identifying the parameter.
	 * @param value value associated with the parameter.
	 * 
	 * This function stores the passed in key-value pair in application preferences for reuse with all the {@link TNSpotView}
	 * and passes it on to every active {@link TNSpotView}.
	 * 
	 * @see TNSpotView#setTargetingParameter(String, String)
	 */
	
	public void  setGlobalState(Context context, String key , String value ){
		if(context==null || key==null || key == null) return ;
		// The value is written to preferences before it is sent to live spots, so spots created
		// afterwards also pick it up in their constructors.
		SharedPreferences  settings = context.getSharedPreferences(TN_GLOBAL_STATE_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
		
		
		JSONObject jsnObj = new JSONObject();
		// A JSON failure is only printed, and whatever was put before it is still registered.
		try {
			jsnObj.put(key, value);
			jsnObj.put("AppIdentifier", context.getPackageName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TNController.getInstance().getMixPanelInstance(context).registerSuperProperties(jsnObj);
		
		// send new parameter key value to all active spots..
		for (int i = 0; i < activeSpotViews .size() ; i++) {
			// Each spot is guarded on its own, so one failing spot does not stop the others from
			// getting the parameter.
			try	{
				activeSpotViews.get(i).setTargetingParameter(key, value);
				
			}catch (Exception e) {
				Log.e("TNController", "setGLobalState" +e);
				e.printStackTrace();
			}
		}	
	}

	
	/**
	 * Called by the Tomorrow spots to add itself to the activeSpotViews list
	 * 
	 * @param spotView {@link TNSpotView} 
	 * 
	 * This function stores the passed in TNSpotView reference in a list so that Global state updates can be sent directly
	 * 
	 */

	void addSpotView(TNSpotView spotView)
	{
		if(spotView !=null)
			 activeSpotViews.add(spotView);
	}
	
	/**
	 * Called by the Tomorrow spots to remove itself from the activeSpotViews list
	 * 
	 * @param spotView {@link TNSpotView} 
	 * 
	 * This function removes the passed in TNSpotView reference from the list so that Global state updates are no longer sent to it
	 * 
	 */
	void removeSpotView(TNSpotView spotView)
	{
		// Only the first matching entry is removed, because ArrayList.remove deletes one
		// occurrence.
		if(spotView !=null && activeSpotViews.contains(spotView))
			activeSpotViews.remove(spotView);
	}
	
	
	/**
	 * This function clears all the previously set parameters using global store.
	 * 
	 * 
	 * @param context this is the application context.
	 *  @see TNController#setGlobalState(Context, String, String)
	 */
	
	public void clearGobalState(Context context){
		if (context != null) {
			// Targeting keys have to be removed from live spots before the preferences are
			// cleared, because each spot reads the stored key set to know what to remove.
			if (activeSpotViews != null && activeSpotViews.size() > 0) {
				for (int i = 0; i < activeSpotViews .size() ; i++) {
					try	{
						activeSpotViews.get(i).clearGlobalState();
					}catch (Exception e) {
						Log.e("TNController", "clearGobalState" +e);
						e.printStackTrace();
					}
				}	
			}
			try	{
				SharedPreferences  settings = context.getSharedPreferences(TN_GLOBAL_STATE_PREF, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.clear();
				editor.commit();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		TNController.getInstance().getMixPanelInstance(context).clearSuperProperties();
	}

	
	/**
	 * This function is used for setting media content chipkey to be served
	 * 
	 * 
	 * @param context this is the application context.
	 * @param chipKey the chip key stored for the ad SDK
	 */
	
	public void setChipKey(Context context, String chipKey){
		if (context != null) {
	  		// These keys go into the ad SDK's own preference file, and HTTPS is always switched on
	  		// together with the chip key.
	  		SharedPreferences settings = context.getSharedPreferences("RALVATRA_SDK_PREF",Context.MODE_PRIVATE);
	  		SharedPreferences.Editor editor =  settings.edit();
			editor.putBoolean("USE_HTTPS", true);
			editor.putString("CHIP_KEY", chipKey);
			editor.commit();
			
			// The chip key and library version are also sent to Mixpanel, so later tracked events
			// carry them.
			JSONObject jsnObj = new JSONObject();
			try {
				jsnObj.put("USE_HTTPS", true);
				jsnObj.put("CHIP_KEY", chipKey);
				jsnObj.put("AppIdentifier", context.getPackageName());
				jsnObj.put(AdLibVersion_Key, AdLibVersion);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			TNController.getInstance().getMixPanelInstance(context).registerSuperProperties(jsnObj);
		}
	}
	
	
	
	/**
	 * Replaces the given spot in its parent view with a new spot of the given size,
	 * carrying over the client event listeners.
	 * 
	 * @param oldspot the spot to be replaced.
	 * @param newwidth width of the new spot.
	 * @param newheight requested height of the new spot.
	 */
	void resizeSpot(TNSpotView oldspot, int newwidth, int newheight) {
		if (oldspot != null) {
			// The spot must already be attached to a ViewGroup parent; the cast and the lookup
			// both depend on it.
			int index = ((ViewGroup) oldspot.getParent()).indexOfChild(oldspot);
			TNSpotView newSpot = null; 
			if (index != -1) {
				
				ViewGroup parentView = (ViewGroup) oldspot.getParent();
				// The new spot is placed at the same child index, so it takes the old spot's
				// position among its siblings.
				parentView.removeViewAt(index);
				AGCGSize size = new AGCGSize(newwidth, newheight);
				newSpot = new TNSpotView(oldspot.getContext(), size, oldspot.getTNSPotID(), false);
				newSpot.registerProtocol("http");
	
				parentView.addView(newSpot, index);
				parentView.invalidate();
				
			}
			
			// Resetting also removes the old spot from the active list, leaving only the new spot
			// to receive global state updates.
			oldspot.resetSpot();
			if (newSpot != null) {
				// The new spot starts hidden and updating; making it visible is left to the
				// client.
				newSpot.setVisibility(View.GONE);
				newSpot.startUpdate();
				
				// Client listeners are taken after the reset. getClientListeners drops the
				// internal metadata listener, so the new spot keeps only its own copy of that
				// listener.
				ArrayList<TNSpotEventListener> clientlistners = oldspot.getClientListeners();
				if (clientlistners != null) {
					for (int i = 0; i < clientlistners.size(); i++) {
						newSpot.addEventListener(clientlistners.get(i));
					}
				}
			}
		}
	}
	
}
