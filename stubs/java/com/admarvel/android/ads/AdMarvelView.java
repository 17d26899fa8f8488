/*
 * Stand-in for the AdMarvel SDK's banner view: a request for a site id shows a plain placeholder ad
 * (a coloured box naming the site) and reports it to the listener on the main looper; a request
 * without a site id fails. Nothing is fetched from the network.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

public class AdMarvelView extends TextView {

	public interface AdMarvelViewListener {
		void onRequestAd(AdMarvelView adMarvelView);
		void onReceiveAd(AdMarvelView adMarvelView);
		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);
		void onClickAd(AdMarvelView adMarvelView, String url);
		void onExpand();
		void onClose();
	}

	private static final int ERROR_SITE_ID_NOT_PRESENT = 1;
	private static final int[] COLOURS = { 0xff3a6ea5, 0xff4f8a3c, 0xffa5653a, 0xff7a3aa5 };

	private AdMarvelViewListener mListener;
	private boolean mDisableAnimation;

	public AdMarvelView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		setVisibility(View.GONE);
	}

	public void setListener(AdMarvelViewListener listener) {
		mListener = listener;
	}

	public void setDisableAnimation(boolean disableAnimation) {
		mDisableAnimation = disableAnimation;
	}

	public void requestNewAd(final Map<String, Object> targeting, String partnerId, final String siteId, Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) mListener.onRequestAd(AdMarvelView.this);
				if (siteId == null || siteId.length() == 0) {
					if (mListener != null) {
						mListener.onFailedToReceiveAd(AdMarvelView.this, ERROR_SITE_ID_NOT_PRESENT, AdMarvelUtils.ErrorReason.SITE_ID_NOT_PRESENT);
					}
					return;
				}
				showPlaceholder(siteId, targeting);
				if (mListener != null) mListener.onReceiveAd(AdMarvelView.this);
			}
		});
	}

	private void showPlaceholder(String siteId, Map<String, Object> targeting) {
		String text = "Ad for site " + siteId;
		if (targeting != null && targeting.get("specialty") != null) {
			text += " (" + targeting.get("specialty") + ")";
		}
		setText(text);
		setTextColor(Color.WHITE);
		// The site id picks the box colour, so different sites look different.
		setBackgroundColor(COLOURS[Math.abs(siteId.hashCode() % COLOURS.length)]);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) mListener.onClickAd(AdMarvelView.this, null);
			}
		});
		if (mDisableAnimation) {
			setVisibility(View.VISIBLE);
		} else {
			setAlpha(0f);
			setVisibility(View.VISIBLE);
			animate().alpha(1f).setDuration(300);
		}
	}
}
