package com.ralvatra.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralvatra.mraid.view.Browser;
import com.ralvatra.mraid.view.MraidView;
import com.ralvatra.sdk.model.AGCGSize;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AGSpotView extends RelativeLayout {
	/**
	 * An instance of the {@link AGSpotEventListener} is used to track the progress of the {@link AGSpotView}.
	 * <p>
	 * You can add your listener implementation using {@link AGSpotView#addEventListener}.
	 */
    public abstract static class AGSpotEventListener
    {
    	/**
    	 * This method will be called once the ad has been received and its view has been set up.
    	 * 
    	 * @param view 
    	 * 					the spot which is about to show the ad.
    	 */
    	public void onReceiveAd(AGSpotView view) { }
    	/**
    	 * This method will be called once we have finish loading the content of the WebView (or ImageView in case of a {@link AGSpotType#AGTypeMobileImage} type). 
    	 * 
    	 * @param view 
    	 * 					the spot which just finished loading.
    	 */
    	public void onFinishLoadingAd(AGSpotView view) { }
    	/**
    	 * This method will be called if we encounter an error when retrieving an ad, for example if there is no ad to display.
    	 * 
    	 * @param view 
    	 * 					the spot which is about to show the ad.
    	 * 
    	 * @param statusCode 
    	 *					the error status code; 0 when the received metadata is empty.
    	 */
    	public void onFailedToReceiveAd(AGSpotView view, int statusCode) { }
    	/**
    	 * This method is called when the spot has received the ad metadata.
    	 * 
    	 * @param response 
    	 * 					is the json string object that we received from our servers.
    	 * 
    	 */
    	public void onMetadataReceive(String response) { }
    	/**
    	 * 
    	 * This method will be called before the ad's WebView navigates to a URL.
    	 * <p> Return false to stop the WebView from loading the URL. 
    	 * @param view 
    	 * 					the spot which is about to navigate to a URL.
    	 * 
    	 * @param url 
    	 * 					is the URL of the destination.
    	 * @return true to let the URL load, false otherwise.
    	 * 
    	 */
    	public boolean shouldStartUrlLoading(AGSpotView view, String url) {
    		return true;
    	}
    	/**
    	 * This method will be called when the mraid-generated ad has removed itself from the super view.
    	 */
    	public void onAdRemovedFromSuperView() { }
    }
    
    /**
     * This enum is to specify the type of ad served for the request.
     * 
     * Ads of type AGTypeMobileImage are generated with the ImageView object, while the rest of them 
     * are generated with the WebView object.
     * 
     * @see AGSpotEventListener#onReceiveAd(AGSpotView)
     */
	public enum AGSpotType {
		AGTypeMobileImage,
		AGTypeMobileThirdParty,
		AGTypeMobileNativeThirdParty,
		AGTypeMobileCustomJavascript,
		AGTypeMobileHtml5
	};
    
	private static final String LOG_TAG = "RalvatraView";
	
	private int autoUpdateInterval = 40;
	private Timer updateTimer;
	
	AGAdJson ralvatraJson;
    
    private boolean viewable = true;
	
    private ArrayList<AGSpotEventListener> listeners =  null;
    
    private AGCGSize sizeDip, sizePix;
	private float density;

	private HashSet<String> registeredProtocols = new HashSet<String>();
	
	private MraidView mraidView;
	private ImageView imageView;
	private OnClickListener imageOnClickListener;
	private List<Integer> layoutRules = new ArrayList<Integer>();
	
	private boolean preventImpressionCall = false;
	
	public AGSpotView(Context context) {
		super(context);
	}

	public AGSpotView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AGSpotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 
	 * Constructor. Sets up the AGSpotView based on the existing parameters.
	 * 
	 * The size of the spot is used to scale the ad for the screen density.
	 * 
	 * @param context
	 * 					Used by the router and various utilities to perform operations on the ad, such as call the advertiser URL, play audio, etc.
	 * 
	 * @param sizeDip
	 * 					Size of the spot in dip.
	 * 
	 * @param spotIdentifier
	 * 					Spot Identifier 
	 * 
	 * @param fallbackLocation
	 * 					Whether the request is geolocated
	 * 
	 */
	public AGSpotView(Context context, AGCGSize sizeDip, String spotIdentifier, boolean fallbackLocation) {
		super(context);
		// Setup runs first so that the listener list, sizes and density exist before AGAdJson is
		// given a listener that points back at this view.
		commonSetup(sizeDip, fallbackLocation);
		ralvatraJson = new AGAdJson(getContext(), new AGAdJsonListenerImplementation(this), spotIdentifier, fallbackLocation);
	}
	
	/**
	 * 
	 * Constructor. Sets up the AGSpotView based on the existing parameters.
	 * 
	 * The size of the spot is used to scale the ad for the screen density.
	 * 
	 * @param context
	 * 					Used by the router and various utilities to perform operations on the ad, such as call the advertiser URL, play audio, etc.
	 * 
	 * @param jsonString
	 * 					Spot JSON string. 
	 * 
	 * @param sizeDip
	 * 					Size of the spot in dip.
	 * 
	 * @param geolocated
	 * 					Geo location
	 * 
	 */
	public AGSpotView(Context context, String jsonString, AGCGSize sizeDip, boolean geolocated) {
		super(context);
		commonSetup(sizeDip, geolocated);
		JSONObject jsonObj = null;
		try {
			// On a parse error `jsonObj` stays null and is passed to AGAdJson as null.
			jsonObj = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ralvatraJson = new AGAdJson(getContext(), new AGAdJsonListenerImplementation(this), jsonObj, geolocated);
	}
	
	/**
	 * 
	 * Constructor that is used when handling ads from cache that were preloaded ads
	 * 
	 * 
	 * @param context
	 * 					Used by the router and various utilities to perform operations on the ad, such as call the advertiser URL, play audio, etc.
	 * 
	 * @param spotIdentifier
	 * 					Spot Identifier 
	 * 
	 * @param edition
	 * 					Edition name
	 * 
	 * @param sizeDip
	 * 					Size of the spot in dip.
	 * 
	 */
	public AGSpotView(Context context, String spotIdentifier, String edition, AGCGSize sizeDip) {
		super(context);
		commonSetup(sizeDip, false);
		JSONObject adJson = AGCacheManager.getInstance().selectAdJson(spotIdentifier, edition);
		ralvatraJson = new AGAdJson(getContext(), new AGAdJsonListenerImplementation(this), adJson, false);
		// Cached mode is turned on only after AGAdJson has been built from the cached JSON.
		ralvatraJson.setCachedMode(true);
	}

	// loads the ad from the given URL
	public AGSpotView(Context context, URL adUrl, AGCGSize sizeDip, boolean geolocated) {
		super(context);
		commonSetup(sizeDip, geolocated);
		ralvatraJson = new AGAdJson(getContext(), new AGAdJsonListenerImplementation(this), adUrl, geolocated);
	}
	
	public void set(AGCGSize sizeDip, String spotIdentifier, boolean fallbackGeoLocator) {
		commonSetup(sizeDip, fallbackGeoLocator);
		ralvatraJson = new AGAdJson(getContext(), new AGAdJsonListenerImplementation(this), spotIdentifier, fallbackGeoLocator);
	}
	
	/**
	 * To be used internally
	 * 
	 * @param sizeDip
	 * @param fallbackLocation
	 */
	@SuppressLint("NewApi")
	private void commonSetup(AGCGSize sizeDip, boolean fallbackLocation) {
		// Debugging of WebView contents is enabled only for debuggable apps, and only on KitKat or
		// later where this call exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		
		// The shared session is initialized once, by the first spot set up.
		if (!AGSessionManager.getInstance().isInitialized()) {
		    AGSessionManager.getInstance().initialize(getContext());
		}
		
		// The list is recreated on every setup, so calling `set` drops any listeners added before
		// it.
		listeners = new ArrayList<AGSpotEventListener>();
        
		this.sizeDip = sizeDip;
        
		density = AGUtility.getScreenDensity(getContext());
        
        if (this.sizeDip != null) {
            if (this.sizeDip.widthPix != null && this.sizeDip.heightPix != null) {
                this.sizePix = new AGCGSize(this.sizeDip.widthPix.intValue(), this.sizeDip.heightPix.intValue());
            }
            else {
                // Explicit pixel sizes win. Otherwise dip is scaled by density and truncated:
                // 320x50 at density 2.0 gives 640x100, and 321 at 1.5 gives 481.
                this.sizePix = new AGCGSize((int)(this.sizeDip.width * this.density), (int)(this.sizeDip.height * this.density));
            }
        }
        else {
            // With no size the ad views are laid out at 0x0 pixels.
            this.sizePix = new AGCGSize(0, 0);
        }
		Log.i(LOG_TAG, "sizePix: " + sizePix.toString());
        
	}

	/**
	 * You can from activity onBackPressed call this function to enable optional
	 * back button behavior within the mraid webview.
	 * 
	 * @return The mraid view's result, false if there is no mraid view.
	 */
	public boolean onBackPressed()
	{
		// Back presses are handed to the mraid view so an expanded ad can handle them first.
		if(mraidView!=null)
			return mraidView.onBackPressed();
		else
			return false;
	}

	/**
	 * To make the spot begin fetching a new ad and refreshing.
	 */
	public void startUpdate() {
		// Any current mraid view is closed before the new request, and the timer restarts, so the
		// next automatic refresh is a full interval from now.
		if (mraidView != null) {
			mraidView.closeForReload();
		}
		if (ralvatraJson != null) {
			ralvatraJson.requestNewAd();
		}
		resumeAutoupdate();
	}

	/**
	 * To make the spot stop fetching new ads to refresh load.
	 */
	public void stopAutoupdate() {
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer.purge();
			updateTimer = null;
		}
	}

	/**
	 * To resume the auto refreshing of new ads to load.
	 */
	public void resumeAutoupdate() {
		// The existing timer is stopped first so that resuming never runs two timers.
		stopAutoupdate();
		// when auto update interval is zero we use manual update mode
		if (autoUpdateInterval != 0 && updateTimer == null && 
				(mraidView == null || mraidView.getViewState() == MraidView.ViewState.DEFAULT || mraidView.getViewState() == MraidView.ViewState.LOADING)) {
			updateTimer = new Timer();
			updateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (ralvatraJson != null) {
								ralvatraJson.requestNewAd();
							}
						}});
				}
			}, autoUpdateInterval * 1000L, autoUpdateInterval * 1000L);
		}
	}

	/**
	 * To add a layout rule that is applied to the image ad view.
	 * 
	 * @param layoutRule
	 * 					Layout rules, rule ID. See Android RelativeLayout class.
	 * 
	 */
	public void addRule(int layoutRule) {
		this.layoutRules.add(layoutRule);
	}

	/**
	 * Stops the auto refreshing and pauses the mraid view.
	 */
	public void pause() {
		stopAutoupdate();
		if (mraidView != null) {
			mraidView.pause();
		}
	}

	/**
	 * Resumes the auto refreshing and the mraid view.
	 */
	public void resume() {
		resumeAutoupdate();
		if (mraidView != null) {
			mraidView.resume();
		}
	}

	/**
	 * You need to call this method on your spot if you have reached the part of your application lifecycle after which you will not need to use the spot.
	 */
	public void destroy() {
		Log.i(LOG_TAG, "destroy");
		// The timer stops first so no tick requests an ad during teardown. After this, listeners
		// and protocols are null, so `addEventListener` and `registerProtocol` do nothing.
		stopAutoupdate();
		removeAllViews();
		destroyImageView();
		destroyMraidView();
		if (listeners != null)
		{
			listeners.clear();
			listeners = null;
		}
		if (ralvatraJson != null)
		{
			ralvatraJson.reset();
			ralvatraJson = null;
		}
		if (registeredProtocols != null)
		{
			registeredProtocols.clear();
			registeredProtocols = null;
		}
	}
	
	/**
	 * Deprecated. 
	 * 
	 * This function is changed to {@link #destroy}
	 * 
	 * @deprecated
	 * 
	 */
	@Deprecated
	public void resetSpot() {
		destroy();
	}

	private void destroyImageView() {
		if (imageView != null) {
			imageView.setOnClickListener(null);
			imageView.setImageBitmap(null);
			imageView.setImageDrawable(null);
			imageView = null;
		}
	}

	private void destroyMraidView() {
		if (mraidView != null)
		{
			mraidView.destroy();
			mraidView = null;
		}
	}
	
	/**
	 * To manually register an impression on the spot.
	 * You can set {@link #setPreventImpressionCall} to true to prevent the impression from being sent automatically.
	 */
	public void registerImpression() {
		if (ralvatraJson != null) {
			ralvatraJson.sendImpressionTracker();
		}
	}

	private static class MraidViewListenerImplementation implements MraidView.MraidViewListener {
		private final static String LOG_TAG = "MraidViewListenerImplementation";
		/**
		 * The weak reference keeps this listener from holding the spot alive. Every callback
		 * checks it and only logs once the spot is gone.
		 */
		private final WeakReference<AGSpotView> callBack;

		public MraidViewListenerImplementation(AGSpotView callBack) {
			this.callBack = new WeakReference<AGSpotView>(callBack); 
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (callBack != null && callBack.get() != null) {
				AGSpotView cb = callBack.get();
				// Every listener is asked, because `&=` does not short-circuit, so each one sees
				// the URL even after another has refused it. A true result from
				// `shouldOverrideUrlLoading` tells the WebView not to load, so the result is
				// `!ret`. When all listeners allow the navigation, auto update stops so that no
				// refresh replaces the ad while it is navigating.
				if (!url.toLowerCase(Locale.US).startsWith("ralvatra:")) {
					boolean ret = true;
					for(AGSpotEventListener listener : cb.listeners)
						ret &= listener.shouldStartUrlLoading(cb, url);
					if (ret)
						cb.stopAutoupdate();
					return !ret;
				} 
				else {
					Log.d(LOG_TAG, "shouldOverrideUrlLoading: " + url);
					URI uri = null;
					try {
						uri = new URI(url);
					} catch (URISyntaxException e) {
						;
					}
					// malformed ralvatra URL: swallow it
					if (uri == null)
						return true;
					String command = uri.getHost();
					String query = uri.getQuery();
					if (query == null)
						query = "";
					Map<String, String> params = new HashMap<String, String>();
					String[] queryPairs = query.split("&");
					if (queryPairs != null) {
						for (String s : queryPairs) {
							// The limit of 2 keeps any '=' inside a value, so "url=a=b" gives
							// "a=b". A pair without '=' is dropped, and for a repeated key the
							// last value wins.
							String[] keyValue = s.split("=", 2);
							if (keyValue != null && keyValue.length == 2) {
								params.put(keyValue[0], keyValue[1]);
							}
						}
						// Only the "regevent" command acts, and the host is matched
						// case-insensitively. Other commands are parsed and then ignored.
						if ("regevent".equalsIgnoreCase(command) && cb.ralvatraJson != null) {
							cb.ralvatraJson.callUrl(params.get("url"));
						}
					}
					// URLs with the ralvatra scheme are always consumed here and never loaded by
					// the WebView, whether or not the command is known.
					return true;
				}
			} else {
				Log.e(LOG_TAG, "ERROR: Cannot handle shouldOverrideUrlLoading: callback is null");
				return true;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (callBack != null && callBack.get() != null) {
				AGSpotView cb = callBack.get();
				for(AGSpotEventListener listener : cb.listeners)
					listener.onFinishLoadingAd(cb);
			} else {
				Log.e(LOG_TAG, "ERROR: Cannot handle onPageFinished: callback is null");
			}
		}

	    public void onAdHide(MraidView mraidView) {
			if (callBack != null && callBack.get() != null) {
				AGSpotView cb = callBack.get();
		        cb.stopAutoupdate();
		        ((ViewGroup) cb.getParent()).removeView(cb);
				for(AGSpotEventListener listener : cb.listeners)
		        	listener.onAdRemovedFromSuperView();	
			} else {
				Log.e(LOG_TAG, "ERROR: Cannot handle onPageFinished: callback is null");
			}
	    }

	    public void onAdExpand(MraidView mraidView) {
			if (callBack != null && callBack.get() != null) {
				AGSpotView cb = callBack.get();
		        cb.stopAutoupdate();
			} else {
				Log.e(LOG_TAG, "ERROR: Cannot handle onPageFinished: callback is null");
			}
	    }

	    /**
	     * Refresh resumes only when an expanded ad closes. Expanding, resizing and navigation stop
	     * it.
	     */
	    public void onAdCloseExpanded(MraidView mraidView) {
			if (callBack != null && callBack.get() != null) {
				AGSpotView cb = callBack.get();
		        cb.resumeAutoupdate();
			} else {
				Log.e(LOG_TAG, "ERROR: Cannot handle onPageFinished: callback is null");
			}
	    }
	    
	    public void onAdResize(MraidView mraidView) {
			if (callBack != null && callBack.get() != null) {
				AGSpotView cb = callBack.get();
		        cb.stopAutoupdate();
			} else {
				Log.e(LOG_TAG, "ERROR: Cannot handle onPageFinished: callback is null");
			}
	    }

	}

	private static class AGAdJsonListenerImplementation implements AGAdJson.AGAdJsonListener {
		WeakReference<AGSpotView> callBack;

		public AGAdJsonListenerImplementation(AGSpotView ralvatraView) {
			callBack = new WeakReference<AGSpotView>(ralvatraView);
		}

		public void onMetadataDownloadComplete(JSONObject dictionary,
				AGSpotType adType) {
			if (callBack != null && callBack.get() != null && callBack.get().getContext() != null) {
				AGSpotView v = callBack.get();
				// Null or empty metadata reports status 0 and stops, and `onMetadataReceive` is
				// not called.
				if (dictionary == null || dictionary.length() == 0) {
					for(AGSpotEventListener listener : v.listeners)
						listener.onFailedToReceiveAd(v, 0);
					return;
				}
				String dictionaryString = dictionary.toString();
				for(AGSpotEventListener listener : v.listeners)
					listener.onMetadataReceive(dictionaryString);
				// Only these two types build their page here from bundled scripts. HTML5 ads
				// arrive through `onHtmlPayloadDownloadComplete` and image ads through
				// `onImagePayloadDownloadComplete`.
				if (adType == AGSpotType.AGTypeMobileThirdParty || adType == AGSpotType.AGTypeMobileCustomJavascript) {
					// new web view
					// kill the old stuff
					v.removeAllViews();
					v.destroyImageView();
					v.destroyMraidView();
					// get the JS snippets
					String mraidJs = AGUtility.getFileContentsFromJar(
							"/ag_assets/mraid.js", getClass());
					String ralvatraMobileAppJs = AGUtility.getFileContentsFromJar(
							"/ag_assets/ralvatra_mobile_app.js", getClass());
					String ralvatraSpotJs = AGUtility.getFileContentsFromJar(
							"/ag_assets/ralvatra_spot.js", getClass());
					if (ralvatraSpotJs != null) {
						// Every "%@" in the spot script is replaced literally with the whole
						// metadata JSON text.
						ralvatraSpotJs = ralvatraSpotJs.replace("%@",
								dictionaryString);
					}
					// The three scripts run in document order inside the head, before the empty
					// body is parsed.
					String html = "<html><head><meta name=\"viewport\" content=\"user-scalable=no initial-scale=1.0\"/>"
							+ "<title>Advertisement</title>"
							+ "<script type=\"text/javascript\">"
							+ mraidJs
							+ "</script>"
							+ "<script type=\"text/javascript\">"
							+ ralvatraMobileAppJs
							+ "</script>"
							+ "<script type=\"text/javascript\">"
							+ ralvatraSpotJs
							+ "</script>"
							+ "</head>"
							+ "<body style=\"margin:0;padding:0;overflow:hidden;background-color:transparent;\">"
							+ "<div align=\"center\"></div></body></html>";
					addMraidView(html);
				}
			}
			else {
				Log.e(LOG_TAG, "ERROR: Cannot handle onMetadataDownloadComplete: callback or callback.context is null");				
			}
		}
		public void onHtmlPayloadDownloadComplete(String html) {
			if (callBack != null && callBack.get() != null) {
				AGSpotView v = callBack.get();
				// The payload is shown only if the ad type is still HTML5 when it arrives.
				if (v.ralvatraJson.getAdType() == AGSpotType.AGTypeMobileHtml5) {
					v.removeAllViews();
					v.destroyImageView();
					v.destroyMraidView();
					addMraidView(html);
				}
			} else {
				Log.e(LOG_TAG, "ERROR: Cannot handle onHtmlPayloadDownloadComplete: callback is null");
			}
		}
		private void addMraidView(String html) {
			if (callBack != null && callBack.get() != null) {
				AGSpotView v = callBack.get();
				v.mraidView = new MraidView(v.getContext());
				v.mraidView.setUpView(v.sizeDip.getScale(v.density),
						new MraidViewListenerImplementation(v), html);
				// The ralvatra scheme is always registered. The whole set is copied into each new
				// mraid view at creation, so `registerProtocol` calls made later reach only the
				// next mraid view.
				v.registerProtocol("ralvatra");
				for (String p : v.registeredProtocols)
					v.mraidView.registerProtocol(p);
				v.addView(v.mraidView, new RelativeLayout.LayoutParams(
						v.sizePix.width, v.sizePix.height));
				// The impression is sent before `onReceiveAd` is delivered. For mraid ads,
				// `onFinishLoadingAd` comes later from `onPageFinished`.
				v.downloadedAndReady();
				for(AGSpotEventListener listener : v.listeners)
					listener.onReceiveAd(v);
			} else {
				Log.e(LOG_TAG, "ERROR: Cannot handle addMraidView: callback is null");
			}
		}
		public void onImagePayloadDownloadComplete(Bitmap image) {
			if (callBack != null && callBack.get() != null) {
				AGSpotView v = callBack.get();
				v.removeAllViews();
				v.destroyImageView();
				v.destroyMraidView();
				v.imageView = new ImageView(v.getContext());
				// The layout params are set after `addView` and then read back so the rules from
				// `addRule` can be added to them. These rules apply only to image ads, and rules
				// added later affect only the next image.
				v.addView(v.imageView);
				v.imageView.setLayoutParams(new RelativeLayout.LayoutParams(
						v.sizePix.width, v.sizePix.height));
				v.imageView.setImageBitmap(image);
				v.imageOnClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click URL is read from the spot when the click happens, not when the
						// image was set.
						AGSpotView cb = callBack.get();
						String url = cb.ralvatraJson.getImageAdClickUrl();
						Intent i = new Intent(v.getContext(), Browser.class).putExtra(
								Browser.URL_EXTRA, url).addFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK);
						v.getContext().startActivity(i);
					}
				};
				v.imageView.setOnClickListener(v.imageOnClickListener);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.imageView.getLayoutParams();
				if (params != null) {
					for (Integer i : v.layoutRules)
						params.addRule(i);
				}
				v.downloadedAndReady();
				// The bitmap is already decoded, so an image ad reports received and finished
				// loading back to back.
				for(AGSpotEventListener listener : v.listeners)
					listener.onReceiveAd(v);
				for(AGSpotEventListener listener : v.listeners)
					listener.onFinishLoadingAd(v);
			} else {
				Log.e(LOG_TAG, "ERROR: Cannot handle onImagePayloadDownloadComplete: callback is null");
			}
		}
	}

	private void downloadedAndReady() {
		if (!preventImpressionCall) {
			// When automatic impressions are prevented, the host has to call `registerImpression`
			// itself.
			ralvatraJson.sendImpressionTracker();
		}
	}
	
	/**
	 * This will return a JSON Object with all declared click URL details from the ad.
	 * The description block is a JSON Object.
	 * The key is the name of the click URL declared in the ad.
	 * 
	 * @return null if there is no declared click URL
	 * 
	 */
	public JSONObject getAdDeclaredClickUrls() {
		JSONObject list = null;
		if (ralvatraJson!=null && ralvatraJson.getDictionary()!=null && ralvatraJson.getDictionary().has("declared_click_urls"))
		{
			list = ralvatraJson.getDictionary().optJSONObject("declared_click_urls");
		}
		return list;
	}

	/**
	 * This will return a JSON Object with all click tracker URL details from the ad.
	 * The description block is a JSON Object.
	 * The key is the name of the click tracker declared in the ad.
	 * 
	 * @return null if there is no click tracker.
	 * 
	 */
	public JSONObject getAdClickTrackerUrls() {
		JSONObject ret = null;
		if (ralvatraJson!=null && ralvatraJson.getDictionary()!=null && ralvatraJson.getDictionary().has("clicks"))
		{
			JSONObject list = ralvatraJson.getDictionary().optJSONObject("clicks");
			// The result is null both when "clicks" is missing and when it is not an object. Each
			// value is appended to the delivery base taken from "env", using SSL as AGAdJson
			// reports.
			ret = new JSONObject();
			if (list == null) {
				ret = null;
			}
			else {
				Iterator<?> keys = list.keys();
				String deliveryUrlBase = AGUtility.getDeliveryUrlBaseFromEnvironment(ralvatraJson.getDictionary().optJSONObject("env"), ralvatraJson.getShouldUseSSL());
				while(keys.hasNext()){
					String key = (String)keys.next();
					String url = AGUtility.appendUrlPathComponent(deliveryUrlBase, list.optString(key));
					try {
						ret.put(key, url);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return ret;
	}

	/**
	 * This will return a JSON Object with all interaction tracker URL details from the ad.
	 * The description block is a JSON Object.
	 * The key is the name of the interaction tracker declared in the ad.
	 * 
	 * @return null if there is no interaction tracker
	 * 
	 */
	public JSONObject getAdInteractionTrackerUrls() {
		JSONObject ret = null;
		if (ralvatraJson!=null && ralvatraJson.getDictionary()!=null && ralvatraJson.getDictionary().has("interactions"))
		{
			JSONObject list = ralvatraJson.getDictionary().optJSONObject("interactions");
			ret = new JSONObject();
			if (list==null)
			{
				ret = null;
			} else {
				Iterator<?> keys = list.keys();
				String deliveryUrlBase = AGUtility.getDeliveryUrlBaseFromEnvironment(ralvatraJson.getDictionary().optJSONObject("env"), ralvatraJson.getShouldUseSSL());
				while(keys.hasNext()){
					String key = (String)keys.next();
					String url = AGUtility.appendUrlPathComponent(deliveryUrlBase, list.optString(key));
					try {
						ret.put(key, url);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}				
			}
		}
		return ret;
	}
	
	/**
	 * This will return a JSON Object with all variables details from the ad.
	 * The description block is a JSON Object.
	 * The key is the name of the variable declared in the ad.
	 * 
	 * @return null if no variable is found
	 * 
	 */
	public JSONObject getAdVariables() {
		JSONObject list = null;
		if (ralvatraJson!=null && ralvatraJson.getDictionary()!=null && ralvatraJson.getDictionary().has("variables"))
		{
			list = ralvatraJson.getDictionary().optJSONObject("variables");
		}
		return list;
	}

	/**
	 * This will return a JSON Object with all file URL details from the ad.
	 * The description block is a JSON Object.
	 * The key is the filename declared in the ad.
	 * 
	 * @return null if no file is found
	 * 
	 */
	public JSONObject getAdFileUrls() {
		JSONObject ret = null;
		if (ralvatraJson!=null && ralvatraJson.getDictionary()!=null && ralvatraJson.getDictionary().has("files"))
		{
			JSONObject list = ralvatraJson.getDictionary().optJSONObject("files");
			ret = new JSONObject();
			if (list==null)
			{
				ret = null;
			} else {
				Iterator<?> keys = list.keys();
				// File URLs use the assets base from "env", not the delivery base used for
				// trackers.
				String assetsUrlBase = AGUtility.getAssetsUrlBaseFromEnvironment(ralvatraJson.getDictionary().optJSONObject("env"), ralvatraJson.getShouldUseSSL());
				while(keys.hasNext()){
					String key = (String)keys.next();
					String url = AGUtility.appendUrlPathComponent(assetsUrlBase, list.optString(key));
					try {
						ret.put(key, url);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}				
			}
		}
		return ret;
	}
	
	/**
	 * This is to map the ralvatraJson callUrl method.
	 * 
	 * @param urlString
	 */
	public void callTrackerUrl(String urlString) {
		if (ralvatraJson != null)
			ralvatraJson.callUrl(urlString);
	}
	
	/**
	 * Deprecated. Use {@link #addEventListener(com.ralvatra.sdk.AGSpotView.AGSpotEventListener)} instead.
	 * 
	 * @deprecated
	 * 
	 * @param listener
	 */
	@Deprecated
	public void addMyEventListener(AGSpotEventListener listener) {
		addEventListener(listener);
	}

	/**
	 * Deprecated. Use {@link #removeEventListener(com.ralvatra.sdk.AGSpotView.AGSpotEventListener)} instead.
	 * 
	 * @deprecated
	 * 
	 * @param listener
	 */
	@Deprecated
	public void removeMyEventListener(AGSpotEventListener listener) {
		removeEventListener(listener);
	}
	/**
	 * To add an event listener to this spot. Events such as FailedToReceiveAd, FinishedLoadingAd, etc. can be listened to for more control over you application.
	 * 
	 * @param listener
	 */
	public void addEventListener(AGSpotEventListener listener) {
		if (listeners!=null)
			listeners.add(listener);
	}
	/**
	 * To remove an event listener from this spot.
	 * 
	 * @param listener
	 */
	public void removeEventListener(AGSpotEventListener listener) {
		if (listeners != null)
			listeners.remove(listener);
	}
	
	/**
	 * To set the interval of updating the ad shown.
	 * If value is 0, the manual update would be used;
	 * other values below 10 are raised to 10.
	 * 
	 * @param updateInterval
	 * 			Interval in seconds
	 * 
	 */
	public void setAutoUpdateInterval(Integer updateInterval) {
		stopAutoupdate();
		// A value of 0 keeps manual mode, anything from 1 to 9 or below zero becomes 10, and 10 or
		// more is kept: 5 gives 10 and 25 gives 25. A null argument throws NullPointerException
		// when it is unboxed.
		autoUpdateInterval = (updateInterval >= 10 || updateInterval == 0) ? updateInterval : 10;
		resumeAutoupdate();
	}
	
	/**
	 * To determine if the ad shown is viewable.
	 * 
	 * @return True if is viewable false otherwise
	 * 
	 */
	public boolean isViewable() {
		return viewable;
	}
	
	/**
	 * To set the ad is viewable or not.
	 * 
	 * @param viewable
	 * 
	 */
	public void setViewable(boolean viewable) {
		this.viewable = viewable;
		// The value is stored and pushed only to the current mraid view.
		if (mraidView != null) {
			mraidView.setViewable(viewable);
		}
	}
	
	/**
	 * To register a protocol
	 * 
	 * @param protocol
	 * 
	 */
	public void registerProtocol(String protocol) {
		if (registeredProtocols != null)
			registeredProtocols.add(protocol.toLowerCase(Locale.US));
	}

	/**
	 * Deregister a protocol
	 * 
	 * @param protocol 
	 * 
	 */
	public void deregisterProtocol(String protocol) {
		if (registeredProtocols != null)
			registeredProtocols.remove(protocol.toLowerCase(Locale.US));
	}

	/**
	 * To determine whether a protocol is registered
	 * 
	 * @param protocol
	 * 
	 * @return
	 * 			True or false based on the status
	 * 
	 */
	public boolean isRegisteredProtocol(String protocol) {
		// Names are compared in lower case with `Locale.US`, so the result does not depend on the
		// device locale. A null protocol gives false.
		return (null != protocol) && (null != registeredProtocols) && registeredProtocols.contains(protocol.toLowerCase(Locale.US));
	}

	/**
	 * To set arbitrary parameters that we will forward to our servers with every ad request from this spot.
	 * 
	 * @param parameter
	 * 
	 * @param value
	 * 
	 */
	public void setTargetingParameter(String parameter, Object value) {
		if (ralvatraJson != null)
			ralvatraJson.setTargetingParameter(parameter, value);
	}
	
	/**
	 * To remove arbitrary parameters that we will forward to our servers with every ad request from this spot.
	 * 
	 * 
	 * @param parameter
	 * 
	 */
	public void removeTargetingParameter(String parameter) {
		if (ralvatraJson != null)
			ralvatraJson.removeTargetingParameter(parameter);
	}
	
	public void setPreventImpressionCall(boolean preventImpressionCall) {
		this.preventImpressionCall = preventImpressionCall;
	}
	
	public WebView getAdWebView() {
		// This is null for image ads and before any mraid ad has loaded.
		return mraidView;
	}
}
