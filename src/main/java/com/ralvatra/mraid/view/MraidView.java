package com.ralvatra.mraid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvatra.sdk.AGUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

/**
 * WebView that shows an ad and is the container side of /ag_assets/mraid.js.
 * <p>
 * The page reaches the view through the JavaScript object "RalvatraMraidBridge" (close, expand,
 * resize, open, storePicture); the view answers by calling mraid._setState, mraid._setViewable,
 * mraid._fireReady and mraid._storePictureDone in the page. Navigations never load in the ad:
 * a URL whose scheme was registered goes to the listener first, and anything the listener does
 * not take opens in {@link Browser}.
 */
public class MraidView extends WebView {

	private static final String LOG_TAG = "MraidView";
	private static final String BRIDGE_NAME = "RalvatraMraidBridge";

	public enum ViewState {
		LOADING,
		DEFAULT,
		EXPANDED,
		RESIZED,
		HIDDEN
	}

	public interface MraidViewListener {
		/** Return true when the URL was handled (or refused), false to let the view open it. */
		boolean shouldOverrideUrlLoading(WebView view, String url);
		void onPageFinished(WebView view, String url);
		void onAdHide(MraidView mraidView);
		void onAdExpand(MraidView mraidView);
		void onAdCloseExpanded(MraidView mraidView);
		void onAdResize(MraidView mraidView);
	}

	private MraidViewListener listener;
	/**
	 * LOADING until the first page finishes; the page hears nothing of state or viewability before
	 * then.
	 */
	private ViewState viewState = ViewState.LOADING;
	/**
	 * Schemes are stored lower-cased; isRegisteredProtocol lower-cases the URL's scheme the same
	 * way.
	 */
	private HashSet<String> registeredProtocols = new HashSet<String>();
	private boolean viewable = true;
	private boolean destroyed = false;
	private float scale = 1.0f;
	/**
	 * Bridge calls arrive on a WebView thread; this handler runs them on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	// where the view sat before expand or resize
	private ViewGroup defaultParent;
	private int defaultIndex;
	private ViewGroup.LayoutParams defaultLayoutParams;
	private int defaultWidth, defaultHeight;

	public MraidView(Context context) {
		super(context);
	}

	/**
	 * @param scale pixels per dip of the ad content, used for the initial zoom and for resize.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public void setUpView(float scale, MraidViewListener listener, String html) {
		this.scale = scale;
		this.listener = listener;
		getSettings().setJavaScriptEnabled(true);
		// setInitialScale takes a percentage: scale 2.0 gives 200.
		setInitialScale((int)(scale * 100));
		setBackgroundColor(Color.TRANSPARENT);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setWebViewClient(new MraidWebViewClient());
		// The page sees only the methods of MraidBridge marked @JavascriptInterface.
		addJavascriptInterface(new MraidBridge(), BRIDGE_NAME);
		// A null html loads as an empty page that still gets mraid.js.
		loadDataWithBaseURL(null, withMraidJs(html == null ? "" : html), "text/html", "UTF-8", null);
	}

	/**
	 * Pages that do not already carry mraid.js (HTML5 payloads) get it at the top of their head.
	 */
	private String withMraidJs(String html) {
		// A page that already names the bridge is taken to carry mraid.js and is left as it is.
		if (html.indexOf(BRIDGE_NAME) >= 0) {
			return html;
		}
		// Without the script, the page loads as given.
		String mraidJs = AGUtility.getFileContentsFromJar("/ag_assets/mraid.js", MraidView.class);
		if (mraidJs == null) {
			return html;
		}
		String script = "<script type=\"text/javascript\">" + mraidJs + "</script>";
		// Matched case-insensitively but only as the exact tag "<head>"; a head tag with
		// attributes does not match, and the script then goes before the whole page.
		int head = html.toLowerCase(Locale.US).indexOf("<head>");
		if (head < 0) {
			return script + html;
		}
		// 6 is the length of "<head>", so the script lands right after the tag.
		return html.substring(0, head + 6) + script + html.substring(head + 6);
	}

	public void registerProtocol(String protocol) {
		if (protocol != null) {
			registeredProtocols.add(protocol.toLowerCase(Locale.US));
		}
	}

	private boolean isRegisteredProtocol(String url) {
		// colon > 0: a URL with no colon, or one that starts with it, has no scheme.
		int colon = url.indexOf(':');
		return colon > 0 && registeredProtocols.contains(url.substring(0, colon).toLowerCase(Locale.US));
	}

	public ViewState getViewState() {
		return viewState;
	}

	private void setViewState(ViewState state) {
		viewState = state;
		// The page gets the lower-case name, e.g. EXPANDED becomes 'expanded'.
		injectJavaScript("mraid._setState('" + state.name().toLowerCase(Locale.US) + "')");
	}

	private void injectJavaScript(String js) {
		if (!destroyed) {
			// The if keeps a page without a mraid object from throwing; after destroy nothing is
			// sent.
			loadUrl("javascript:if(window.mraid){" + js + "}");
		}
	}

	public void setViewable(boolean viewable) {
		this.viewable = viewable;
		// Before the page is ready the value is only stored; onPageFinished sends it along with
		// fireReady.
		if (viewState != ViewState.LOADING) {
			injectJavaScript("mraid._setViewable(" + viewable + ")");
		}
	}

	/**
	 * A registered scheme is offered to the listener; what it does not take opens in the Browser.
	 */
	void open(String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		// The listener is asked only for registered schemes; when it returns false, the URL opens
		// in the Browser.
		if (isRegisteredProtocol(url) && listener != null && listener.shouldOverrideUrlLoading(this, url)) {
			return;
		}
		// NEW_TASK lets this start from a context that is not an activity.
		Intent i = new Intent(getContext(), Browser.class).putExtra(Browser.URL_EXTRA, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(i);
	}

	private void saveDefault() {
		// Gives a view without parameters a set that can be saved and restored.
		if (getLayoutParams() == null) {
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		defaultParent = (ViewGroup)getParent();
		// Kept so restoreDefault can put the view back at the same place among its siblings.
		defaultIndex = defaultParent != null ? defaultParent.indexOfChild(this) : 0;
		defaultLayoutParams = getLayoutParams();
		// Sizes are copied because expand and resize change these same params in place.
		defaultWidth = defaultLayoutParams.width;
		defaultHeight = defaultLayoutParams.height;
	}

	private void restoreDefault() {
		defaultLayoutParams.width = defaultWidth;
		defaultLayoutParams.height = defaultHeight;
		ViewGroup parent = (ViewGroup)getParent();
		// Expand may have moved the view to the root; then it goes back into its old parent.
		if (parent != defaultParent) {
			if (parent != null) {
				parent.removeView(this);
			}
			if (defaultParent != null) {
				// Clamped because the old parent may have fewer children by now.
				defaultParent.addView(this, Math.min(defaultIndex, defaultParent.getChildCount()), defaultLayoutParams);
			}
		} else {
			setLayoutParams(defaultLayoutParams);
		}
		setViewState(ViewState.DEFAULT);
	}

	/**
	 * Expanded or resized: back to the default place and size. Default: the ad hides itself.
	 */
	void close() {
		// LOADING and HIDDEN ignore close.
		if (viewState == ViewState.EXPANDED || viewState == ViewState.RESIZED) {
			restoreDefault();
			if (listener != null) listener.onAdCloseExpanded(this);
		} else if (viewState == ViewState.DEFAULT) {
			setVisibility(View.GONE);
			setViewState(ViewState.HIDDEN);
			if (listener != null) listener.onAdHide(this);
		}
	}

	/**
	 * Moves the view to the top of its window, filling it; a url, when given, is loaded there.
	 */
	void expand(String url) {
		// Only DEFAULT (place saved now) or RESIZED (place saved by resize) can expand; other
		// states ignore the call.
		if (viewState == ViewState.DEFAULT) {
			saveDefault();
		} else if (viewState != ViewState.RESIZED) {
			return;
		}
		ViewGroup parent = (ViewGroup)getParent();
		View root = getRootView();
		// When the root is a container other than the parent, the view moves there; otherwise it
		// fills its current parent.
		if (root instanceof ViewGroup && root != parent && root != this) {
			parent.removeView(this);
			((ViewGroup)root).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			ViewGroup.LayoutParams params = getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			setLayoutParams(params);
		}
		if (url != null && url.length() > 0) {
			loadUrl(url);
		}
		setViewState(ViewState.EXPANDED);
		if (listener != null) listener.onAdExpand(this);
	}

	/**
	 * Resizes in place to width x height in dips of the ad content.
	 */
	void resize(int width, int height) {
		// A second resize keeps the place saved by the first.
		if (viewState == ViewState.DEFAULT) {
			saveDefault();
		} else if (viewState != ViewState.RESIZED) {
			return;
		}
		ViewGroup.LayoutParams params = getLayoutParams();
		// Example: 300 x 250 at scale 2.0 becomes 600 x 500 pixels.
		params.width = (int)(width * scale);
		params.height = (int)(height * scale);
		setLayoutParams(params);
		setViewState(ViewState.RESIZED);
		if (listener != null) listener.onAdResize(this);
	}

	void storePicture(String url) {
		// Runs on its own thread; the outcome comes back through
		// mraidStorePictureDownloadComplete.
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		new Thread(new MraidStorePictureRunable(this, url, folder)).start();
	}

	void mraidStorePictureDownloadComplete(boolean success) {
		Log.d(LOG_TAG, "storePicture success: " + success);
		injectJavaScript("mraid._storePictureDone(" + success + ")");
	}

	/**
	 * Back closes an expanded or resized ad; otherwise it is not handled here.
	 */
	public boolean onBackPressed() {
		if (viewState == ViewState.EXPANDED || viewState == ViewState.RESIZED) {
			close();
			return true;
		}
		return false;
	}

	/**
	 * Before a new ad is requested: back to the default state without telling the listener.
	 */
	public void closeForReload() {
		// The page is still told of the DEFAULT state; only the listener hears nothing.
		if (viewState == ViewState.EXPANDED || viewState == ViewState.RESIZED) {
			restoreDefault();
		}
	}

	public void pause() {
		onPause();
	}

	public void resume() {
		onResume();
	}

	@Override
	public void destroy() {
		// Cleared first, so no listener call is made from here on and injectJavaScript stops
		// sending.
		listener = null;
		destroyed = true;
		// Taken out of its parent before the WebView is destroyed.
		if (getParent() != null) {
			((ViewGroup)getParent()).removeView(this);
		}
		super.destroy();
	}

	private class MraidWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation, links in the ad included, goes through open; true keeps it out of
			// this WebView.
			open(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Only the first finished page makes the ad ready; later pages, such as an expand url,
			// only reach the listener.
			if (viewState == ViewState.LOADING) {
				viewState = ViewState.DEFAULT;
				injectJavaScript("mraid._setViewable(" + viewable + ");mraid._fireReady()");
			}
			if (listener != null) listener.onPageFinished(view, url);
		}
	}

	/**
	 * Called from the page's JavaScript thread; every call is handed to the main thread.
	 */
	private class MraidBridge {
		@JavascriptInterface
		public void close() {
			handler.post(new Runnable() {
				public void run() { MraidView.this.close(); }
			});
		}

		@JavascriptInterface
		public void expand(final String url) {
			handler.post(new Runnable() {
				public void run() { MraidView.this.expand(url); }
			});
		}

		@JavascriptInterface
		public void resize(final int width, final int height) {
			handler.post(new Runnable() {
				public void run() { MraidView.this.resize(width, height); }
			});
		}

		@JavascriptInterface
		public void open(final String url) {
			handler.post(new Runnable() {
				public void run() { MraidView.this.open(url); }
			});
		}

		@JavascriptInterface
		public void storePicture(final String url) {
			handler.post(new Runnable() {
				public void run() { MraidView.this.storePicture(url); }
			});
		}
	}

	/**
	 * Downloads the picture into the given folder under its own file name, then reports the
	 * outcome to the MraidView on the main thread.
	 */
	static class MraidStorePictureRunable implements Runnable {
		/**
		 * Weak, so a running download does not keep the view alive.
		 */
		final WeakReference<MraidView> callBack;
		private final String url;
		private final File folder;
		boolean success = false;

		MraidStorePictureRunable(MraidView callBack, String url, File folder) {
			this.callBack = new WeakReference<MraidView>(callBack);
			this.url = url;
			this.folder = folder;
		}

		public void run() {
			InputStream in = null;
			FileOutputStream out = null;
			try {
				URL u = new URL(url);
				// The last path segment names the file; a path with no segment, empty or "/", gets
				// a time-stamped name.
				String name = new File(u.getPath()).getName();
				if (name.length() == 0) {
					name = "picture_" + System.currentTimeMillis() + ".jpg";
				}
				folder.mkdirs();
				in = u.openStream();
				// A file of the same name is overwritten.
				out = new FileOutputStream(new File(folder, name));
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				// Set only once every byte has been written.
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {if (in != null) in.close();}
				catch (Exception e) { e.printStackTrace(); }
				try {if (out != null) out.close();}
				catch (Exception e) { e.printStackTrace(); }
			}
			// The view may be gone by now; then nothing is reported.
			if (callBack.get() != null) {
				// The success flag is read when this runs, not when this is created.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						callBack.get().mraidStorePictureDownloadComplete(success);
					}
				});
			}
		}
	}
}
