// Stand-in for the AdMob SDK's RewardedVideoAd (not served): a rewarded video ad, had from
// MobileAds.getRewardedVideoAdInstance.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();

    void pause(Context context);

    void resume(Context context);

    void destroy(Context context);
}
