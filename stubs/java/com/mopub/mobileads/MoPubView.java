/*
 * Stand-in for the MoPub SDK's banner view: a FrameLayout that mediates each load to the custom event
 * class named in the app's "mopub_mediation" preferences ("custom_event_class", "server_extras" as a
 * JSON object), shows the view that class loads and reports the outcome to its BannerAdListener.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MoPubView extends FrameLayout {

	/**
	 * This stub never calls onBannerExpanded or onBannerCollapsed, because its custom event
	 * listener has no expand or collapse callbacks to forward.
	 */
	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);
		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		void onBannerClicked(MoPubView banner);
		void onBannerExpanded(MoPubView banner);
		void onBannerCollapsed(MoPubView banner);
	}

	private static final String DEFAULT_CUSTOM_EVENT = "com.norrerix.helper.ui.ElreVioBanner";

	private String mKeywords;
	private String mAdUnitId;
	private Map<String, Object> mLocalExtras = new HashMap<String, Object>();
	private BannerAdListener mBannerAdListener;
	private CustomEventBanner mCustomEvent;

	public MoPubView(Context context) {
		super(context);
	}

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeywords(String keywords) {
		mKeywords = keywords;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setLocalExtras(Map<String, Object> localExtras) {
		mLocalExtras = new HashMap<String, Object>(localExtras);
	}

	public void setBannerAdListener(BannerAdListener listener) {
		mBannerAdListener = listener;
	}

	/**
	 * Unlike the MoPub SDK, which asks its ad server which network to load for the ad unit ID,
	 * this stub never uses the ad unit ID or keywords and instead takes the adapter class and
	 * server extras from local preferences.
	 */
	public void loadAd() {
		invalidateCustomEvent();
		SharedPreferences prefs = getContext().getSharedPreferences("mopub_mediation", Context.MODE_PRIVATE);
		CustomEventBanner customEvent;
		Map<String, String> serverExtras = new HashMap<String, String>();
		try {
			JSONObject extras = new JSONObject(prefs.getString("server_extras", "{}"));
			Iterator<String> keys = extras.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				serverExtras.put(key, extras.getString(key));
			}
			String className = prefs.getString("custom_event_class", DEFAULT_CUSTOM_EVENT);
			customEvent = (CustomEventBanner) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			reportFailed(MoPubErrorCode.ADAPTER_NOT_FOUND);
			return;
		}
		mCustomEvent = customEvent;
		customEvent.loadBanner(getContext(), new Listener(customEvent), new HashMap<String, Object>(mLocalExtras), serverExtras);
	}

	public void destroy() {
		invalidateCustomEvent();
		removeAllViews();
	}

	private void invalidateCustomEvent() {
		if (mCustomEvent != null) {
			mCustomEvent.onInvalidate();
			mCustomEvent = null;
		}
	}

	private void reportFailed(MoPubErrorCode errorCode) {
		if (mBannerAdListener != null) {
			mBannerAdListener.onBannerFailed(this, errorCode == null ? MoPubErrorCode.UNSPECIFIED : errorCode);
		}
	}

	private void onMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	/**
	 * Hears one custom event; calls from an event that has since been invalidated are dropped.
	 */
	private class Listener implements CustomEventBanner.CustomEventBannerListener {
		private final CustomEventBanner customEvent;

		Listener(CustomEventBanner customEvent) {
			this.customEvent = customEvent;
		}

		@Override
		public void onBannerLoaded(final View bannerView) {
			onMainThread(new Runnable() {
				@Override
				public void run() {
					if (customEvent != mCustomEvent) return;
					removeAllViews();
					if (bannerView.getParent() instanceof ViewGroup) {
						((ViewGroup) bannerView.getParent()).removeView(bannerView);
					}
					addView(bannerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					if (mBannerAdListener != null) mBannerAdListener.onBannerLoaded(MoPubView.this);
				}
			});
		}

		@Override
		public void onBannerFailed(final MoPubErrorCode errorCode) {
			onMainThread(new Runnable() {
				@Override
				public void run() {
					if (customEvent != mCustomEvent) return;
					reportFailed(errorCode);
				}
			});
		}

		@Override
		public void onBannerClicked() {
			onMainThread(new Runnable() {
				@Override
				public void run() {
					if (customEvent != mCustomEvent) return;
					if (mBannerAdListener != null) mBannerAdListener.onBannerClicked(MoPubView.this);
				}
			});
		}
	}
}
