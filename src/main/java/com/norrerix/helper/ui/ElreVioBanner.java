/*
 * MoPub custom event banner that hands the request to a TNSpotView and maps the spot's callbacks
 * back to the MoPub listener. A received ad becomes a loaded banner and an analytics impression, a
 * failure becomes a no-fill, and a URL load becomes a click. The listener stored by loadBanner is
 * shared with the anonymous event listener. onInvalidate invalidates the spot if one was built.
 */
package com.norrerix.helper.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.norrerix.helper.analytics.PrognosisAnalytics;
import com.norrerix.prognosis.R;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.elrevio.wrapper.TNAdSize;
import com.elrevio.wrapper.TNSpotEventListener;
import com.elrevio.wrapper.TNSpotView;

import java.util.Map;

public class ElreVioBanner extends CustomEventBanner {

    private CustomEventBannerListener mBannerListener;
    private TNSpotView spot;

    @Override
    public void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, final Map<String, String> serverExtras) {
        this.mBannerListener = customEventBannerListener;

        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        // The spot is only built for an Activity context; any other context fails at once with a
        // null error code.
        if (activity == null) {
            mBannerListener.onBannerFailed(null);
        } else {
            spot = new TNSpotView(context, TNAdSize.TN_XX_WIDE_BANNER, context.getResources().getString(R.string.TN_XX_WIDE_BANNER), false);
            spot.setVisibility(View.VISIBLE);
            spot.setAutoUpdateInterval(0);
            // Targeting is applied only when a "role" key is present. The "specialty" value then
            // feeds both Specialty and SpecialtyCode, and a missing specialty is passed as null.
            if (localExtras.containsKey("role")) {
                spot.setTargetingParameter("Profession", (String) localExtras.get("role"));
                spot.setTargetingParameter("Specialty", (String) localExtras.get("specialty"));
                spot.setTargetingParameter("SpecialtyCode", (String) localExtras.get("specialty"));
            }
            spot.startUpdate();
            spot.addEventListener(new TNSpotEventListener() {
                @Override
                public void onAdRemovedFromSuperView() {
                    System.out.println("onAdRemovedFromSuperView");
                }

                @Override
                public void onFailedToReceiveAd(TNSpotView tnSpotView, int errorCode) {
                    System.out.println("onFailedToReceiveAd");
                    mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
                }

                @Override
                public void onFinishLoadingAd(TNSpotView tnSpotView) {
                }

                @Override
                public void onMetadataReceive(String metaData) {
                    System.out.println("Meta Data : " + metaData);
                }

                @Override
                public void onReceiveAd(TNSpotView tnSpotView) {
                    System.out.println("onReceiveAd");
                    PrognosisAnalytics.trackAdImpression("TommorowNetworks");
                    mBannerListener.onBannerLoaded(tnSpotView);
                }

                @Override
                public boolean shouldStartUrlLoading(TNSpotView tnSpotView, String s) {
                    mBannerListener.onBannerClicked();
                    return true;
                }
            });
        }
    }

    @Override
    public void onInvalidate() {
        if (spot != null) spot.invalidate();
        System.out.println("Invalidate");

    }
}
