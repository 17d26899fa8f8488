/*
 * Base activity that wires up a MoPub banner found in the subclass's layout. On create it applies
 * saved keywords and local extras, registers itself as the banner listener, sets the ad unit id
 * from resources and starts loading. On destroy it releases the banner. Of the listener callbacks,
 * only failure does anything, and it reports the failure to analytics.
 */
package com.norrerix.helper.ui;

import android.app.Activity;
import android.os.Bundle;

import com.norrerix.helper.SettingsHelper;
import com.norrerix.helper.analytics.PrognosisAnalytics;
import com.norrerix.prognosis.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public abstract class AdvertisingActivity extends Activity implements MoPubView.BannerAdListener {

    private MoPubView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsHelper settingsHelper = new SettingsHelper(this);

        // findViewById can only find the banner if the subclass has already set a content view
        // containing R.id.adview before calling super.onCreate; otherwise mAdView is null and the
        // calls below throw.
        mAdView = (MoPubView) findViewById(R.id.adview);

        if (settingsHelper.isSettingsSaved()) {
            mAdView.setKeywords(settingsHelper.getMoPubKeywords());
        }
        // Local extras reach custom banner classes such as MobileTheoryBanner and
        // ElreVioBanner as their localExtras map.
        mAdView.setLocalExtras(settingsHelper.getLocalExtra());
        mAdView.setBannerAdListener(this);
        mAdView.setAdUnitId(getString(R.string.mopubKey));
        mAdView.loadAd();

    }

    @Override
    public void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        PrognosisAnalytics.trackAdFail();
    }

    @Override
    public void onBannerClicked(MoPubView banner) {

    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
    }
}
