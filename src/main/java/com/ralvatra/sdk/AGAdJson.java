/*
 * Fetches one ad's JSON metadata, picks the ad type from its template field, then fetches the
 * image or HTML payload that type needs and reports each stage to a listener. The constructor
 * chooses where the metadata comes from: a caller-supplied JSON object handled at once on the
 * caller's thread, a fixed URL, or a URL built from the spot id with targeting parameters and an
 * optional device location. Network work runs on new threads through RequestRunable. It copies
 * WebView cookies into the HTTP client and back, then posts the result to the main thread by
 * calling requestJsonResult, requestImagePayloadResult or requestHtmlPayloadResult by name. Those
 * methods share the dictionary and URL fields, so requestJsonResult must run before the payload
 * and impression steps use them.
 */
package com.ralvatra.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AGAdJson {
    private static final String LOG_TAG = "RalvatraJson";

    /**
     * Callbacks that follow a network request arrive on the main thread;
     * onMetadataDownloadComplete can receive null for both arguments when the request, the parse
     * or the template match fails.
     */
    public interface AGAdJsonListener {
        void onMetadataDownloadComplete(JSONObject dictionary, AGSpotView.AGSpotType adType);
        void onImagePayloadDownloadComplete(Bitmap image);
        void onHtmlPayloadDownloadComplete(String payload);
    }

    /**
     * Cleared by reset, after which every later result is dropped without notice.
     */
    private AGAdJsonListener listener;
    /**
     * Held weakly so a pending request does not keep the context alive; each step that finds it
     * null or cleared skips its network call.
     */
    private WeakReference<Context> context;
    /**
     * Targeting key/value pairs, URL-encoded and appended as query parameters each time the
     * spot-id URL is built.
     */
    private Map<String, Object> parameters;
    private AGSpotView.AGSpotType adType;
    /**
     * Metadata of the latest result; null after a failed fetch or parse. HTML token replacement
     * reads it.
     */
    private JSONObject dictionary;
    private String spotId;
    /**
     * Read from shared preferences, defaulting to "default", and passed to the ad URL builder.
     */
    private String chipKey;
    private String impressionTrakerUrl;
    private String imageAdClickUrl;
    /**
     * Read from the USE_HTTPS preference and passed to the URL and token helpers.
     */
    private boolean shouldUseSSL;
    private boolean geolocated;

    /**
     * When set, it replaces the network fetch; a null argument becomes an empty object, so that
     * constructor still takes this path, and its empty template yields no ad type.
     */
    private JSONObject customeDictionary;
    /**
     * Fixed metadata URL, requested as is, with no targeting parameters or location appended.
     */
    private String adUrl;

    private LocationManager locationManager;
    /**
     * Last known fix at construction, replaced by the first update; while it is null no
     * coordinates are sent.
     */
    private Location location;
    private LocationListener locationListener;

    /**
     * When true, callUrl hands URLs to AGCacheManager's queue instead of requesting them now.
     */
    private boolean cachedMode = false;

    /**
     * Metadata will come from a URL built from this spot id.
     */
    public AGAdJson(Context context, AGAdJsonListener listener, String spotId, boolean geolocated) {
        init(context, listener, geolocated);
        this.spotId = spotId;
    }

    public AGAdJson(Context context, AGAdJsonListener listener, URL adUrl, boolean geolocated) {
        init(context, listener, geolocated);
        this.adUrl = adUrl.toString();
    }

    public AGAdJson(Context context, AGAdJsonListener listener, JSONObject dictionary, boolean geolocated) {
        init(context, listener, geolocated);
        customeDictionary = (dictionary == null? new JSONObject() : dictionary);
    }

    /**
     * Detaches this object: later results find no listener, requestJson and callUrl skip their
     * requests because context is null, and location updates stop. Threads already running still
     * finish their request.
     */
    public void reset() {
        context = null;
        listener = null;
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
            locationManager = null;
        }
    }

    /**
     * Shared setup for every constructor. It reads the SDK preferences, so context must not be
     * null, and parameters is created before the location block because that block can return
     * early.
     */
    private void init(Context context, AGAdJsonListener listener, boolean geolocated) {
        SharedPreferences settings = context.getSharedPreferences("RALVATRA_SDK_PREF", Context.MODE_PRIVATE);
        this.context = new WeakReference<Context>(context);
        this.listener = listener;
        this.geolocated = geolocated;

        shouldUseSSL = settings.getBoolean("USE_HTTPS", false);
        chipKey = settings.getString("CHIP_KEY", "default");
        parameters = new HashMap<String, Object>();

        //Setup location monitor
        if (geolocated) {
            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // Asks for a coarse, low-power provider, and the true argument limits the choice to
            // providers that are enabled.
            String provider = locationManager.getBestProvider(criteria, true);
            // With every provider off there is none to ask, and the ad goes without a location.
            if (provider == null) {
                locationManager = null;
                return;
            }
            // The cached fix, possibly null or stale, lets the first request carry coordinates
            // without waiting for an update.
            location = locationManager.getLastKnownLocation(provider);
            Log.d(LOG_TAG, "location: " + location);
            // One-shot listener: it stores the first new fix and unregisters itself, so later
            // requests reuse that fix.
            locationListener = new LocationListener() { 
                public void onLocationChanged(Location loc) { 
                    Log.d(LOG_TAG, "requestLocationUpdates: loc: " + loc);
                    location = loc;
                    locationManager.removeUpdates(locationListener);
                } 
                public void onStatusChanged(String provider, int status, Bundle extras) {} 
                public void onProviderEnabled(String provider) {} 
                public void onProviderDisabled(String provider) {} 
            }; 
            // Zero time and distance mean the first available update is delivered. With no Looper
            // argument, callbacks go to the calling thread's Looper, so construction must happen
            // on a thread that has one, such as the main thread.
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
        }
    }

    /**
     * Starts one metadata fetch; repeated calls start independent requests whose results each
     * overwrite the shared fields in turn.
     */
    public void requestNewAd() {
        requestJson();
    }

    private void requestJson() {
        // The supplied object is serialized and parsed again by requestJsonResult before this call
        // returns.
        if (customeDictionary != null) {
            requestJsonResult(customeDictionary.toString());
        } else if (adUrl != null) {
            // Make call to ad server using context
            if (context != null && context.get() != null)
                (new Thread(new RequestRunable(adUrl, context.get(), this, "requestJsonResult"))).start();
        } else {
            // Create key value param string
            String url = AGUtility.generateAdUrl(spotId, chipKey, shouldUseSSL);
            // Each pair is appended after encoding; a pair whose encoding throws, such as one with
            // a null value, is skipped and the rest still go out.
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    try {
                        String keyEncoded = URLEncoder.encode(key, "UTF-8");
                        String paramEncoded = URLEncoder.encode(parameters.get(key).toString(), "UTF-8");
                        url = AGUtility.appendUrlQueryParameter(url, keyEncoded, paramEncoded);
                    } catch(Exception e) {e.printStackTrace();}
                }
            }

            // Make call to ad server using context and if set, location
            if(geolocated && location != null) {
                // Coordinates are appended after the targeting pairs; setTargetingParameter
                // refuses these two names, so they cannot appear twice.
                url = AGUtility.appendUrlQueryParameter(url, "mobileGeoLat", String.valueOf(location.getLatitude()));
                url = AGUtility.appendUrlQueryParameter(url, "mobileGeoLon", String.valueOf(location.getLongitude()));
            }
            if (context != null && context.get() != null)
                (new Thread(new RequestRunable(url, context.get(), this, "requestJsonResult"))).start();
        }
    }

    /**
     * Parses the metadata, derives the tracking and click URLs, sets adType from the template
     * prefix, starts the payload fetch for image and HTML ads, and finally notifies the listener.
     * For example, template "MobileApp::MImage-300x250" sets the image type and starts an image
     * request, while "Foo" leaves adType null and the listener gets the dictionary with no type.
     */
    public void requestJsonResult(String result) {
        if (result == null) {
            dictionary = null;
        } else {
            // A null result from a failed request and unparseable text both leave dictionary null,
            // which skips all setup below.
            try {dictionary = new JSONObject(result);} catch (JSONException e) {dictionary = null; e.printStackTrace();}
            Log.d(LOG_TAG, "TEMPLATE: " + (dictionary != null ? dictionary.optString("template") : null));
        }

        // A failed result or an unknown template leaves no type from the previous ad.
        this.adType = null;

        //Setup urls and content
        if (dictionary != null) {
            // Both bases come from the optional env object; optJSONObject hands the helpers null
            // when env is absent.
            String deliveryUrlBase = AGUtility.getDeliveryUrlBaseFromEnvironment(dictionary.optJSONObject("env"), shouldUseSSL);
            String assetsUrlBase = AGUtility.getAssetsUrlBaseFromEnvironment(dictionary.optJSONObject("env"), shouldUseSSL);
            // The impression URL is built now but requested only when sendImpressionTracker runs.
            this.impressionTrakerUrl = AGUtility.appendUrlPathComponent(deliveryUrlBase, dictionary.optString("impression_tracker"));
            // Cleared so a non-image ad never keeps the previous image ad's click URL.
            this.imageAdClickUrl = null;

            // optString returns an empty string when template is missing, so no branch matches;
            // otherwise the first matching prefix, in the order below, decides the type.
            String template = dictionary.optString("template");
            if (template.startsWith("MobileApp::MThirdParty")) {
                this.adType = AGSpotView.AGSpotType.AGTypeMobileThirdParty;
            } else if (template.startsWith("MobileApp::MNative-")) {
                this.adType = AGSpotView.AGSpotType.AGTypeMobileNativeThirdParty;
            } else if (template.startsWith("MobileApp::MJavascript") || template.startsWith("TabletApp::MJavascript")) {
                this.adType = AGSpotView.AGSpotType.AGTypeMobileCustomJavascript;
            } else if (template.startsWith("MobileApp::MImage")) {
                this.adType = AGSpotView.AGSpotType.AGTypeMobileImage;

                // Set click url
                if (dictionary.has("clicks")) {
                    // The clickTAG path is resolved against the delivery base, not the assets
                    // base.
                    this.imageAdClickUrl = AGUtility.appendUrlPathComponent(deliveryUrlBase, dictionary.optJSONObject("clicks").optString("clickTAG"));
                }

                // Send image request
                if(dictionary.optJSONObject("files") != null) {
                    (new Thread(new RequestRunable(AGUtility.appendUrlPathComponent(assetsUrlBase, dictionary.optJSONObject("files").optString("image")),
                                                   context != null? context.get() : null,
                                                   this,
                                                   "requestImagePayloadResult"))).start();
                }
            } else if (template.startsWith("MobileApp::MHtml5") || template.startsWith("TabletApp::THtml5")) {
                this.adType = AGSpotView.AGSpotType.AGTypeMobileHtml5;
                if(dictionary.optJSONObject("files") != null) {
                    if (assetsUrlBase.startsWith("http")) {
                        //Send html request
                        (new Thread(new RequestRunable(AGUtility.appendUrlPathComponent(assetsUrlBase, dictionary.optJSONObject("files").optString("html_file")),
                                                       context != null? context.get() : null,
                                                       this,
                                                       "requestHtmlPayloadResult"))).start();
                    } else {
                        // Read html from local file
                        String htmlFile = dictionary.optJSONObject("files").optString("html_file");
                        String filename = AGUtility.appendUrlPathComponent(assetsUrlBase, htmlFile);
                        filename = filename.replace("file://", "/");
                        File file = new File(filename);
                        FileInputStream in = null;
                        String fullString = null;
                        try {
                            // Read file from disk and construct fullString
                            if (!hasParentSegment(htmlFile)) {
                                in = new FileInputStream(file);
                            }
                            // No stream is opened when htmlFile has a ".." segment, so fullString
                            // stays null and a null payload is passed on.
                            if (in != null) {
                                // available() is taken as the whole file size and a single read
                                // fills the buffer; the bytes are decoded with the platform
                                // default charset.
                                byte[] b = new byte[in.available()];
                                in.read(b);
                                fullString = new String(b);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try{if (in != null) in.close();}
                            catch (Exception e) { e.printStackTrace(); }
                        }

                        // Call html payload request result
                        requestHtmlPayloadResult(fullString);
                    }
                }
            }
        }

        // Tell listener the result is ready if we have one
        if(listener != null) {listener.onMetadataDownloadComplete(dictionary, adType);}
    }

    /**
     * Splits on both forward and back slashes, so "a/../b" and "a\..\b" each return true, while
     * "a..b" returns false.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bitmap is null when the download failed or the bytes could not be decoded.
     */
    public void requestImagePayloadResult(Bitmap image) {
        // Tell listener the result is ready if we have one
        if(listener != null) {listener.onImagePayloadDownloadComplete(image);}
    }

    /**
     * Runs after requestJsonResult has set dictionary, whose values fill the tokens; once the
     * context is gone the HTML is passed on without replacement.
     */
    public void requestHtmlPayloadResult(String html) {
        // Replace tokens
        if (context != null && context.get() != null) {
            html = AGUtility.replaceTokens(html, dictionary, shouldUseSSL);
        }

        // Tell listener the result is ready if we have one
        if(listener != null) {listener.onHtmlPayloadDownloadComplete(html);}
    }

    /**
     * The URL is null until metadata has loaded; outside cached mode nothing is sent then.
     */
    public void sendImpressionTracker() {
        callUrl(impressionTrakerUrl);
    }

    /**
     * Fire-and-forget GET: no callback method is given, so the response is read and discarded.
     */
    public void callUrl(String url) {
        Log.d(LOG_TAG, "callUrl: " + url);
        if(cachedMode == true) {
            AGCacheManager.getInstance().addUrlToQueue(url);
        } else if (url != null && context != null && context.get() != null){
            (new Thread(new RequestRunable(url, context.get(), this, null))).start();
        }
    }

    /**
     * Reserved names are refused, compared without regard to case, so "chip_key" is ignored too.
     * Changes apply from the next requestNewAd, because the map is read when the URL is built.
     */
    public void setTargetingParameter(String parameter, Object value) {
        if (    !parameter.equalsIgnoreCase("AG_R") &&
                !parameter.equalsIgnoreCase("AG_LT") &&
                !parameter.equalsIgnoreCase("CHIP_KEY") &&
                !parameter.equalsIgnoreCase("mobileGeoLon") &&
                !parameter.equalsIgnoreCase("mobileGeoLat")) {
            parameters.put(parameter, value);
        }
    }

    /**
     * Uses the same reserved list, so reserved names can be neither set nor removed.
     */
    public void removeTargetingParameter(String parameter) {
        if (    !parameter.equalsIgnoreCase("AG_R") &&
                !parameter.equalsIgnoreCase("AG_LT") &&
                !parameter.equalsIgnoreCase("CHIP_KEY") &&
                !parameter.equalsIgnoreCase("mobileGeoLon") &&
                !parameter.equalsIgnoreCase("mobileGeoLat")) {
            parameters.remove(parameter);
        }
    }

    /**
     * Null until a metadata result with a known template has arrived.
     */
    public AGSpotView.AGSpotType getAdType() { return adType; }
    public String getImageAdClickUrl() { return imageAdClickUrl; }
    public String getImpressionTrakerUrl() { return impressionTrakerUrl; }
    public JSONObject getDictionary() { return dictionary; }
    public boolean getShouldUseSSL() { return shouldUseSSL; }
    public boolean isGeolocated() { return geolocated; }

    public void setListener(AGAdJsonListener listener) { this.listener = listener; }
    public boolean isCachedMode() { return cachedMode; }
    public void setCachedMode(boolean cachedMode) { this.cachedMode = cachedMode; }

    //Class used to get data from ad server and creates bitmaps on a runnable thread
    static class RequestRunable implements Runnable {
        private static final String LOG_TAG = "RequestRunable";

        private String url;
        private final WeakReference<Context> context;
        /**
         * Weak so a finished spot can be collected while its request still runs; the result is
         * then dropped.
         */
        final WeakReference<AGAdJson> callBack;
        /**
         * Name of the AGAdJson method to call with the result; null means no callback. It also
         * selects bitmap or string decoding.
         */
        String callBackMethod;
        /**
         * Only this or responseBitmap is filled, chosen by callBackMethod; both stay null on any
         * failure.
         */
        String responseString;
        Bitmap responseBitmap;

        public RequestRunable(String url, Context context, AGAdJson callBack, String callBackMethod) {
            this.url = url;
            this.context = new WeakReference<Context>(context);
            this.callBack = new WeakReference<AGAdJson>(callBack);
            this.callBackMethod = callBackMethod;
            this.responseString = null;
            this.responseBitmap = null;
            Log.d(LOG_TAG, "RequestRunable url: " + url);
        }

        /**
         * Runs on a worker thread: copies WebView cookies into the client, performs the GET,
         * writes the client's cookies back to the WebView store, decodes the body, then posts the
         * result to the main thread.
         */
        public void run() {
            if (context != null && context.get() != null && callBack != null && callBack.get() != null) {
                Context c = context.get();

                // Attempt to get instance of CookieSyncManager, if this fails, create a new instance
                try {
                    // getInstance throws IllegalStateException until createInstance has been
                    // called once, which the catch then does.
                    CookieSyncManager.getInstance();
                } catch (Exception e) {
                    CookieSyncManager.createInstance(c);
                }
                DefaultHttpClient httpClient = new DefaultHttpClient();
                URI uri = null;
                // With a malformed URL, uri stays null and both cookie transfers are skipped;
                // HttpGet below then fails too and the callback receives null.
                try{uri = new URI(url);} catch (URISyntaxException e) {e.printStackTrace();}

                // If cookies exist and they have been set, add cookies from cookiejar to httpClient
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    if (cookieManager.hasCookies() && uri != null) {
                        String[] keyValueSets = cookieManager.getCookie(uri.getScheme() + "://" + uri.getHost()).split(";");
                        for(String cookie : keyValueSets) {
                            // Limit 2 keeps any '=' inside the value, so "t=a=b" gives name t and
                            // value "a=b".
                            String[] keyValue = cookie.split("=", 2);
                            BasicClientCookie bcc = new BasicClientCookie(keyValue[0].trim(), keyValue[1].trim());
                            // RalvaTra_UID is scoped to ".ralvatra.com"; every other cookie is scoped
                            // to "d.ralvatra.com".
                            if(keyValue[0].trim().equalsIgnoreCase("RalvaTra_UID")) {
                                bcc.setDomain(".ralvatra.com");
                            } else {
                                bcc.setDomain("d.ralvatra.com");
                            }
                            httpClient.getCookieStore().addCookie(bcc);
                        }
                    }
                } catch(Exception e) {e.printStackTrace();}

                // Build http request
                try {
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = httpClient.execute(get);
                    Log.d(LOG_TAG, "response status code: " + response.getStatusLine().getStatusCode() + " url: " + url);
                    int status = response.getStatusLine().getStatusCode();
                    // Any status other than 200 closes the body and throws into the catch below,
                    // so the result fields stay null and the callback still runs with null.
                    if (status != HttpStatus.SC_OK) {
                        response.getEntity().getContent().close();
                        throw new IOException(response.getStatusLine().getReasonPhrase());
                    }

                    // Pull cookies out of httpClient and add them to cookieJar
                    List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                    if (!cookies.isEmpty()) {
                        for (Cookie sessionCookie : cookies) {
                            if(sessionCookie != null && uri != null) {
                                CookieManager.getInstance().setCookie(uri.getScheme() + "://" + uri.getHost(), sessionCookie.getName().trim() + "=" + sessionCookie.getValue().trim() + "; domain=" + sessionCookie.getDomain().trim());
                                CookieSyncManager.getInstance().sync();
                            }
                        }
                    }

                    // Create data from response
                    if ("requestImagePayloadResult".equals(callBackMethod)) {
                        byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                        // decodeByteArray returns null for bytes it cannot decode.
                        responseBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } else {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        response.getEntity().writeTo(out);
                        out.close();
                        // toString decodes with the platform default charset.
                        responseString = out.toString();
                    }
                } catch(Exception e) {e.printStackTrace();}

                // Post runnable to ui thread if we have callback method
                if (callBackMethod != null) {
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        public void run() {
                            // The spot may have gone while the request ran.
                            if (callBack.get() == null) {
                                return;
                            }
                            // Names other than these three are ignored.
                            if ("requestJsonResult".equals(callBackMethod)) {
                                callBack.get().requestJsonResult(responseString);
                            } else if ("requestHtmlPayloadResult".equals(callBackMethod)) {
                                callBack.get().requestHtmlPayloadResult(responseString);
                            } else if ("requestImagePayloadResult".equals(callBackMethod)) {
                                callBack.get().requestImagePayloadResult(responseBitmap);
                            }
                        }
                    });
                }
            } else {
                Log.e(LOG_TAG, "Cannot run RequestRunable: context and/or callBack is null");
            }
        }
    }
}
