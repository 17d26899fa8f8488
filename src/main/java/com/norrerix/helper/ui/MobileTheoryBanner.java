/*
 * MoPub custom event banner that requests an ad from an AdMarvelView and relays its callbacks to
 * the stored MoPub listener. The site id is looked up in serverExtras by the lowercased country
 * code from localExtras, or by "us" if none is given. A missing site or a non-Activity context
 * fails the request. Received ads are tracked as impressions and passed on as loaded, clicks and
 * expansions are both reported as clicks, and onInvalidate detaches this listener from the view.
 */
package com.norrerix.helper.ui;

import android.app.Activity;
import android.content.Context;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.norrerix.helper.analytics.PrognosisAnalytics;
import com.norrerix.prognosis.R;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Locale;
import java.util.Map;

public class MobileTheoryBanner extends CustomEventBanner implements AdMarvelView.AdMarvelViewListener {

    private CustomEventBannerListener mBannerListener;
    private AdMarvelView adMarvelView;

    @Override
    public void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        this.mBannerListener = customEventBannerListener;
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        if (activity == null) {
            mBannerListener.onBannerFailed(null);
        } else {
            try {
                String country_code;
                if (localExtras.containsKey("country_code")) {
                    country_code = (String) localExtras.get("country_code");
                } else {
                    country_code = "us";
                }
                // For example, a country_code of "DE" is looked up as "de"; if serverExtras holds
                // no "de" key, the banner fails with a null error code instead of requesting an
                // ad.
                if (serverExtras.containsKey(country_code.toLowerCase(Locale.ENGLISH))) {
                    String mobileTheorySite = serverExtras.get(country_code.toLowerCase(Locale.ENGLISH));
                    adMarvelView = new AdMarvelView(context);
                    adMarvelView.setListener(this);
                    adMarvelView.setDisableAnimation(true);
                    // The whole localExtras map is passed along with the request.
                    adMarvelView.requestNewAd(localExtras, context.getString(R.string.mobileTheoryKey), mobileTheorySite, activity);

                } else {
                    mBannerListener.onBannerFailed(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onInvalidate() {
        if (adMarvelView != null) adMarvelView.setListener(null);
    }

    @Override
    public void onClickAd(AdMarvelView arg0, String arg1) {
        mBannerListener.onBannerClicked();
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onExpand() {
        mBannerListener.onBannerClicked();
    }

    @Override
    public void onFailedToReceiveAd(AdMarvelView arg0, int arg1, AdMarvelUtils.ErrorReason arg2) {
        mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
    }

    @Override
    public void onReceiveAd(AdMarvelView adMarvelView) {
        PrognosisAnalytics.trackAdImpression("MobileTheory");
        mBannerListener.onBannerLoaded(adMarvelView);
    }

    @Override
    public void onRequestAd(AdMarvelView arg0) {
    }
}
