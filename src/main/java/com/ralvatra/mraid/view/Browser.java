/*
 * Shows a web page inside an in-app activity, with a bottom bar holding back, forward, progress,
 * refresh and close controls. onCreate makes the web view and its two clients, then starts
 * BuildLayoutAsync. That task picks a density folder and preloads the bar images into a
 * process-wide bitmap cache in the background, then builds the views and loads the intent's URL on
 * the UI thread. BrowserWebViewClient routes every link and swaps the forward arrow image as
 * history changes. BrowserWebChromeClient drives both progress indicators and shows web content
 * fullscreen over the window; the activity reads its fullscreen flag on back presses.
 */
package com.ralvatra.mraid.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralvatra.sdk.AGUtility;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * In-app browser activity with a navigation bar.
 * 
 */
public class Browser extends Activity {

	private static final String LOG_TAG = "Browser";

	// element IDs
	private static final int NAVBAR_ID = 100, FORWARD_ID = 102, BACKWARD_ID = 103;

	/**
	 * Intent extra key for the URL string that onPostExecute loads into the web view.
	 */
	public static final String URL_EXTRA = "extra_url";
	private RelativeLayout contentView;
	private BrowserWebViewClient webViewClient;
	private BrowserWebChromeClient webChromeClient;
	/**
	 * Package-private so the nested task and clients can reach it; onDestroy sets it to null, and
	 * the click handlers check for that.
	 */
	WebView webview;
	private ProgressBar progressBar;
	// we will load the appropriate set of NavBar button images depending on the devices pixel density
	private String drawableDensityFolder;

	/**
	 * Boolean intent extras for the back, forward and refresh buttons; each button shows unless
	 * its extra is explicitly false, since all three are read with a default of true.
	 */
	public static final String SHOW_BACK_EXTRA = "open_show_back";
	public static final String SHOW_FORWARD_EXTRA = "open_show_forward";
	public static final String SHOW_REFRESH_EXTRA = "open_show_refresh";

	/**
	 * Initialize members of the class.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	/** Called when the activity is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window features below are requested before any content view is set; setContentView
		// only runs later, in BuildLayoutAsync.onPostExecute.
		super.onCreate(savedInstanceState);

		contentView = new RelativeLayout(this);
		// The web view exists before the layout is built, so onPostExecute can check it for null
		// to detect a destroyed activity.
		webview = new WebView(this);

		webChromeClient = new BrowserWebChromeClient(this);
		webViewClient = new BrowserWebViewClient(this);
		webview.setWebViewClient(this.webViewClient);
		webview.setWebChromeClient(this.webChromeClient);

		// set up activity custom nav bar options
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Turns on the window's progress indicator, which BrowserWebChromeClient.onProgressChanged
		// feeds through setProgress.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		
	    // Until this task's onPostExecute runs, the activity has no content view.
	    new Browser.BuildLayoutAsync(this).execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with startSync in onResume so cookie syncing runs only while the activity is in
		// the foreground.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// createInstance returns the process's instance, making it on the first launch.
		CookieSyncManager.createInstance(getApplicationContext()).startSync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webViewClient = null;
		// Leaves any fullscreen custom view first; onHideCustomView does nothing when none is
		// shown, so this call needs no check.
		webChromeClient.onHideCustomView();
		webChromeClient = null;
		contentView.removeAllViews();
		contentView = null;
		// Loading a blank page before destroy stops the current page from running; the view is
		// then emptied and destroyed, and the field is cleared so late callbacks see null.
		webview.loadUrl("about:blank");
		webview.removeAllViews();
		webview.destroy();
		webview = null;
	}

	@Override
	public void onBackPressed() {
		// Back leaves fullscreen first, then steps back through page history, and only closes the
		// activity when neither applies.
		if (webChromeClient != null && webChromeClient.fullscreen) {
			webChromeClient.onHideCustomView();
		} else if (webview != null && webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Get the given asset as a bitmap.
	 * 
	 * @param name
	 *        The asset name to retrieve.
	 * @return The bitmap or null if it could not be read.
	 */
	public Bitmap bitmapFromJar(String name) {
		// Returns a cached bitmap when one is usable; otherwise reads the resource out of the
		// archive that holds it, decodes it, and caches the result.
		Bitmap map = null;
		if (BrowserLayoutResourcesCache.getInstance().has(name)) {
			map = BrowserLayoutResourcesCache.getInstance().get(name);
			// A null or recycled cache entry is removed and reloaded rather than returned.
			if (map != null && !map.isRecycled()) {
				return map;
			} else {
				map = null;
				BrowserLayoutResourcesCache.getInstance().remove(name);
			}
		}

		// The resource is looked up through the class loader, so the images ship inside the code
		// archive, not as Android resources.
		URL u = getClassLoader().getResource(name);
		if (u != null) {
			// For a jar: URL the file part looks like
			// "file:/data/app/x.apk!/ag_res/drawable-mdpi/close.png"; removing "file:" and
			// everything from "!" leaves "/data/app/x.apk", the archive to open.
			String file = u.getFile();
			if (file != null) {
				if (file.startsWith("file:")) {
					file = file.substring(5);
				}
				int pos = file.indexOf("!");
				// With no "!" (indexOf gives -1) the whole path is opened as the archive.
				if (pos > 0) {
					file = file.substring(0, pos);
				}
				JarFile jar = null;
				InputStream is = null;
				try {
					jar = new JarFile(file);
					JarEntry entry = jar.getJarEntry(name);
					is = jar.getInputStream(entry);
					if (is == null) {
						// nothing is cached when the entry yields no stream
						return null;
					}
					// Stays null if decoding fails, and any exception above is only printed, so
					// map is null on failure.
					map = BitmapFactory.decodeStream(is);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (jar != null) {
						try {
							jar.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				Log.i(LOG_TAG, "Putting bitmap into cache: " + name);
				// A null result is cached too; the next call finds it, drops it and tries again.
				BrowserLayoutResourcesCache.getInstance().put(name, map);
			}
		}
		return map;
	}

	/**
	 * This handles custom layout of Browser activity
	 * 
	 * @see AsyncTask
	 */
	static class BuildLayoutAsync extends AsyncTask<Void, Void, Void> {

		/**
		 * A weak reference so the task does not keep a finished activity alive; every step checks
		 * that the activity is still there.
		 */
		WeakReference<Browser> browser;
		/**
		 * Set in doInBackground and read in onPostExecute as the progress bar's width and height
		 * in pixels.
		 */
		private int progressBarHeight;

		public BuildLayoutAsync(Browser browser) {
			this.browser = new WeakReference<Browser>(browser);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(browser != null && browser.get() != null && browser.get().getIntent() != null){
				Browser b = browser.get();
				// Pixel sizes scale with density, for example 2.625 falls in the 2.0 branch,
				// giving the xhdpi folder and 60 px, and 1.333 falls to mdpi and 30 px.
				progressBarHeight = 20;
				
				float density = AGUtility.getScreenDensity(b);
				Log.d(LOG_TAG, "density: "+density);
				if (density >= 4.0f) {
					b.drawableDensityFolder = "drawable-xxxhdpi/";
					progressBarHeight = 120;
				} else if (density >= 3.0f) {
					b.drawableDensityFolder = "drawable-xxhdpi/";
					progressBarHeight = 90;
				} else if (density >= 2.0f) {
					b.drawableDensityFolder = "drawable-xhdpi/";
					progressBarHeight = 60;
				} else if (density >= 1.5) { // there's a difference between 1.333 and 1.5...
					b.drawableDensityFolder = "drawable-hdpi/";
					progressBarHeight = 45;
				} else if (density >= 1.0f) {
					b.drawableDensityFolder = "drawable-mdpi/";
					progressBarHeight = 30;
				} else {
					b.drawableDensityFolder = "drawable-ldpi/";
					progressBarHeight = 20;
				}
				// Warms the cache off the UI thread so onPostExecute's bitmapFromJar calls for the
				// same names hit memory; results are not used here.
				b.bitmapFromJar("ag_res/" + b.drawableDensityFolder + "leftarrow.png");
				b.bitmapFromJar("ag_res/" + b.drawableDensityFolder + "unrightarrow.png");
				b.bitmapFromJar("ag_res/" + b.drawableDensityFolder + "refresh.png");
				b.bitmapFromJar("ag_res/" + b.drawableDensityFolder + "close.png");
			}
			return null;
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		protected void onPostExecute(Void result) {
			// A browser destroyed meanwhile, closed or rotated, has no web view left to lay out.
			if(browser != null && browser.get() != null && browser.get().getIntent() != null && browser.get().webview != null){
				Browser b = browser.get();
				Intent i = b.getIntent();
				LinearLayout linearLayout = new LinearLayout(b);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.setId(NAVBAR_ID);
				// Each of the five bar items gets weight 20 out of this 100, a fifth of the spare
				// width.
				linearLayout.setWeightSum(100f);

				RelativeLayout.LayoutParams webviewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				// The web view fills the space above the bar, which is pinned to the parent's
				// bottom below.
				webviewLayoutParams.addRule(RelativeLayout.ABOVE,NAVBAR_ID);

				linearLayout.setBackgroundColor(Color.DKGRAY);

				b.contentView.addView(b.webview, webviewLayoutParams);

				RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				linearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				b.contentView.addView(linearLayout, linearLayoutParams);

				LinearLayout.LayoutParams backButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				backButtonLayoutParams.weight = 20f;
				backButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;

				ImageButton goBackButton = new ImageButton(b);

				goBackButton.setBackgroundColor(b.getResources().getColor(android.R.color.transparent));
				goBackButton.setId(BACKWARD_ID);
				linearLayout.addView(goBackButton, backButtonLayoutParams);
				// Hidden with GONE, so it takes no space in the bar.
				if (!i.getBooleanExtra(SHOW_BACK_EXTRA, true)) {
					goBackButton.setVisibility(View.GONE);
				}
				goBackButton.setImageBitmap(b.bitmapFromJar("ag_res/" + b.drawableDensityFolder + "leftarrow.png"));
				goBackButton.setMaxHeight(20);
				goBackButton.setMaxWidth(20);
				goBackButton.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
							((ImageButton)view).setBackgroundColor(Color.TRANSPARENT);
						} else {
							((ImageButton)view).setBackgroundColor(Color.GRAY);
						}
						// Returning false leaves the event unconsumed, so the button's own press
						// handling and its click listener still run.
						return false;
					}
				});
				goBackButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Steps back in page history, or closes the activity when there is none.
						WebView wv = ((Browser)browser.get()).webview;

						if (wv != null && wv.canGoBack()) {
							wv.goBack();
						} else {
							((Browser)browser.get()).finish();
						}
					}
				});

				ImageButton goForwardButton = new ImageButton(b);
				// The forward button starts with the disabled arrow and no touch feedback;
				// onPageStarted switches both once forward history exists.
				goForwardButton.setImageBitmap(b.bitmapFromJar("ag_res/" + b.drawableDensityFolder + "unrightarrow.png"));
				goForwardButton.setBackgroundColor(b.getResources().getColor(android.R.color.transparent));
				goForwardButton.setId(FORWARD_ID);
				LinearLayout.LayoutParams forwardButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				forwardButtonLayoutParams.weight = 20f;
				forwardButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
				linearLayout.addView(goForwardButton, forwardButtonLayoutParams);
				if (!i.getBooleanExtra(SHOW_FORWARD_EXTRA, true)) {
					goForwardButton.setVisibility(View.GONE);
				}
				goForwardButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						WebView wv = ((Browser)browser.get()).webview;

						if (wv == null) {
							return;
						}
						wv.goForward();
					}
				});

				b.progressBar = new ProgressBar(b);
				// Indeterminate, so it only signals loading; onProgressChanged shows it while a
				// page loads and hides it at 100.
				b.progressBar.setIndeterminate(true);
				LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				progressBarLayoutParams.weight = 20f;
				progressBarLayoutParams.height = progressBarHeight;
				progressBarLayoutParams.width = progressBarHeight;
				progressBarLayoutParams.gravity = Gravity.CENTER_VERTICAL;

				linearLayout.addView(b.progressBar, progressBarLayoutParams);

				ImageButton refreshButton = new ImageButton(b);
				refreshButton.setImageBitmap(b.bitmapFromJar("ag_res/" + b.drawableDensityFolder + "refresh.png"));
				refreshButton.setBackgroundColor(b.getResources().getColor(android.R.color.transparent));
				LinearLayout.LayoutParams refreshButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,	ViewGroup.LayoutParams.WRAP_CONTENT);
				refreshButtonLayoutParams.weight = 20f;
				refreshButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
				linearLayout.addView(refreshButton, refreshButtonLayoutParams);
				if (!i.getBooleanExtra(SHOW_REFRESH_EXTRA, true)) {
					refreshButton.setVisibility(View.GONE);
				}
				refreshButton.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
							((ImageButton)view).setBackgroundColor(Color.TRANSPARENT);
						} else {
							((ImageButton)view).setBackgroundColor(Color.GRAY);
						}
						return false;
					}
				});
				refreshButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						WebView wv = ((Browser)browser.get()).webview;
						if (wv == null) {
							return;
						}
						wv.reload();
					}
				});

				ImageButton closeButton = new ImageButton(b);
				closeButton.setImageBitmap(b.bitmapFromJar("ag_res/" + b.drawableDensityFolder + "close.png"));
				closeButton.setBackgroundColor(b.getResources().getColor(android.R.color.transparent));
				LinearLayout.LayoutParams closeButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				closeButtonLayoutParams.weight = 20f;
				closeButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
				linearLayout.addView(closeButton, closeButtonLayoutParams);
				// Pressed-state feedback for an image button: ACTION_UP or ACTION_CANCEL restores
				// a transparent background, and every other action applies the pressed color.
				closeButton.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
							((ImageButton)view).setBackgroundColor(Color.TRANSPARENT);
						} else {
							((ImageButton)view).setBackgroundColor(Color.GRAY);
						}
						return false;
					}
				});
				closeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((Browser)browser.get()).finish();
					}
				});

				// getInstance throws when no instance has been created yet, so the catch creates
				// one before syncing starts.
				try {
					CookieSyncManager.getInstance();
				} catch (Exception ex) {
					CookieSyncManager.createInstance(b.getApplicationContext());
				}
				CookieSyncManager.getInstance().startSync();

				b.webview.getSettings().setBuiltInZoomControls(true);
				b.webview.getSettings().setSupportZoom(true);
				// JavaScript is on for every page loaded here, including the one from the intent.
				b.webview.getSettings().setJavaScriptEnabled(true);
				b.webview.getSettings().setLoadWithOverviewMode(true);
				b.webview.getSettings().setUseWideViewPort(true);

				b.webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				b.webview.setScrollbarFadingEnabled(true);
				// Loads the URL passed under URL_EXTRA.
				b.webview.loadUrl(i.getStringExtra(URL_EXTRA));
				b.webview.setWebViewClient(b.webViewClient);
				b.webview.setWebChromeClient(b.webChromeClient);

				// The activity's content appears only here, after the bar and web view are in
				// place.
				b.setContentView(b.contentView);
			}
		}
	}

	/**
	 * Handle URL loading and the start of page loading.
	 * 
	 */
	static class BrowserWebViewClient extends WebViewClient {

		/**
		 * A weak reference to the activity that owns the web view, used to start intents and to
		 * find the forward button.
		 */
		private WeakReference<Browser> callback;

		public BrowserWebViewClient(Browser browser) {
			callback = new WeakReference<Browser>(browser);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// open mailto links in the native composer
			if (url.startsWith("mailto:")) {
				// The mailto: address, subject, cc and body are copied into a plain-text send
				// intent; cc is only passed as an array when present.
				MailTo mt = MailTo.parse(url);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
				i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
				i.putExtra(Intent.EXTRA_CC, mt.getCc() != null ? new String[]{mt.getCc()} : null);
				i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
				callback.get().startActivity(i);
				// The page is reloaded after handing off to the mail or dial app.
				view.reload();
			} else if (url.startsWith("tel:")) {
				// open tel: links with SIM support in the dialer
				TelephonyManager tm = (TelephonyManager) callback.get().getSystemService(Context.TELEPHONY_SERVICE);
				// Dials only with a SIM in the ready state; otherwise the tel: URL is passed to
				// the web view like any other link.
				if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
					Intent i = new Intent(Intent.ACTION_DIAL);
					i.setData(Uri.parse(url));
					callback.get().startActivity(i);
					view.reload();
				} else {
					// if there is no sim, then keep the browser open to load the url
					view.loadUrl(url);
				}
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (callback != null && callback.get() != null) {
				Browser b = callback.get();

				final ImageButton forwardButton = (ImageButton) b.findViewById(FORWARD_ID);
				if (forwardButton != null) {
					// Each page start re-checks forward history: with history the arrow becomes
					// the enabled image with press feedback, without it the disabled image returns
					// and feedback is removed.
					if (view.canGoForward()) {
						forwardButton.setOnTouchListener(new View.OnTouchListener() {
							public boolean onTouch(View view, MotionEvent motionEvent) {
								if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
									((ImageButton)view).setBackgroundColor(Color.TRANSPARENT);
								} else {
									((ImageButton)view).setBackgroundColor(Color.GRAY);
								}
								return false;
							}
						});
						// Unlike the other images, this one is not preloaded, so the first call
						// reads it from the archive on the UI thread; a null result leaves the
						// current image.
						Bitmap fwdEnabled = b.bitmapFromJar("ag_res/" + b.drawableDensityFolder + "rightarrow.png");
						if (fwdEnabled != null) {
							forwardButton.setImageBitmap(fwdEnabled);
						}
					} else {
						Bitmap fwdDisabled = b.bitmapFromJar("ag_res/" + b.drawableDensityFolder + "unrightarrow.png");
						forwardButton.setOnTouchListener(null);
						if (fwdDisabled != null) {
							forwardButton.setImageBitmap(fwdDisabled);
						}
					}
				}
			} else {
				Log.e(LOG_TAG, "ERROR: cannot handle BrowserWebViewClient onPageStarted: callback is null");
			}
		}
	}

	/**
	 * Handle fullscreen custom views and loading progress.
	 * 
	 */
	public static class BrowserWebChromeClient extends WebChromeClient {

		/**
		 * Weak reference to the activity whose window hosts the fullscreen view.
		 */
		protected WeakReference<Browser> activity;
		private View customView;
		private FrameLayout fullscreenContainer;
		private CustomViewCallback customViewCallback;
		/**
		 * Read by Browser.onBackPressed to decide whether back should leave fullscreen.
		 */
		private boolean fullscreen = false;
		private final static FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		public BrowserWebChromeClient(Browser webViewWindow) {
			activity = new WeakReference<Browser>(webViewWindow);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only one custom view is shown at a time; a second request is refused at once through
			// its own callback, which also skips the super call.
			if (activity != null && activity.get() != null) {
				Activity a = activity.get();
				if (customView != null) {
					callback.onCustomViewHidden();
					return;
				}

				// The holder covers the window's decor view, above the activity's whole layout;
				// the code expects the decor view to be a FrameLayout.
				fullscreenContainer = new FullScreenHolder(a);
				fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
				if (a.getWindow() != null && a.getWindow().getDecorView() != null) {
					FrameLayout decor = (FrameLayout) a.getWindow().getDecorView();
					decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS);
				}
				customView = view;
				setFullscreen(true);
				// Stored so onHideCustomView can tell the web view the custom view has been
				// dismissed.
				customViewCallback = callback;
			}
			super.onShowCustomView(view, callback);
		}

		@Override
		public void onHideCustomView() {
			// Does nothing when no custom view is showing, so repeated calls are harmless.
			if (customView != null) {
				setFullscreen(false);
				if (activity != null && activity.get() != null && activity.get().getWindow() != null && activity.get().getWindow().getDecorView() != null) {
					FrameLayout decor = (FrameLayout) activity.get().getWindow().getDecorView();
					decor.removeView(fullscreenContainer);
				}
				fullscreenContainer = null;
				customView = null;
				// Runs after the container is removed and state cleared, telling the web view its
				// custom view is gone.
				customViewCallback.onCustomViewHidden();
			}
		}

		/**
		 * Sets or clears only the FLAG_FULLSCREEN bit in the window flags, leaving other flags as
		 * they were, and records the state in fullscreen.
		 */
		private void setFullscreen(boolean enabled) {
			if (activity != null && activity.get() != null) {
				fullscreen = enabled;
				Window win = activity.get().getWindow();
				WindowManager.LayoutParams winParams = win.getAttributes();
				final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
				if (enabled) {
					winParams.flags |= bits;
				} else {
					winParams.flags &= ~bits;
				}
				win.setAttributes(winParams);
			}
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (activity != null && activity.get() != null) {
				Browser b = activity.get();
				// WebView progress runs 0 to 100 while the window indicator runs 0 to 10000, so
				// for example 45 becomes 4500.
				b.setProgress(progress * 100);
				if (b.progressBar != null) {
					// The bar is visible while a page is still loading, from 0 up to 99, and
					// hidden at 100.
					if (progress >= 0 && progress < 100) {
						b.progressBar.setVisibility(View.VISIBLE);
					} else {
						b.progressBar.setVisibility(View.INVISIBLE);
					}
				}
			}
		}

		private static class FullScreenHolder extends FrameLayout {

			public FullScreenHolder(Context ctx) {
				super(ctx);
				// A black background fills any part of the screen the custom view does not cover.
				setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
			}

			@Override
			public boolean onTouchEvent(MotionEvent evt) {
				// Consumes every touch so none pass through to the views underneath the fullscreen
				// container.
				return true;
			}
		}
	}

	/**
	 * Bitmap cache for the nav bar images
	 */
	private static class BrowserLayoutResourcesCache {

		/**
		 * Created lazily on first use; being static, it is shared by every Browser instance in the
		 * process and outlives each activity.
		 */
		private static BrowserLayoutResourcesCache instance = null;
		private Map<String, Bitmap> resources = null;

		protected BrowserLayoutResourcesCache() {
			resources = new HashMap<String, Bitmap>();
		}

		public static BrowserLayoutResourcesCache getInstance() {
			if (null == instance) {
				instance = new BrowserLayoutResourcesCache();
			}

			return instance;
		}

		public boolean has(String key) {
			// Reports true for a key stored with a null bitmap, which bitmapFromJar treats as a
			// miss to reload.
			return resources.containsKey(key);
		}

		public Bitmap get(String key) {
			return resources.get(key);
		}

		public void put(String key, Bitmap bm) {
			resources.put(key, bm);
		}

		public Bitmap remove(String key) {
			return resources.remove(key);
		}
	}
}
