/*
 * Stand-in for the MoPub SDK's custom event banner: the base of a mediated ad network adapter that
 * MoPubView instantiates by class name and asks to load one banner.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

public abstract class CustomEventBanner {

	/**
	 * MoPub's listener also has expand, collapse and leave-application callbacks.
	 */
	public interface CustomEventBannerListener {
		void onBannerLoaded(View bannerView);
		void onBannerFailed(MoPubErrorCode errorCode);
		void onBannerClicked();
	}

	public abstract void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras);

	public abstract void onInvalidate();
}
