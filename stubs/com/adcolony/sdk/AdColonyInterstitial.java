// Stand-in for the AdColony SDK's AdColonyInterstitial (not served): a filled ad, shown once.
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

public class AdColonyInterstitial {
    private final AdColonyInterstitialListener listener;
    private boolean shown;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    /** A shown ad is used up. */
    public boolean isExpired() {
        return shown;
    }

    /**
     * Plays the ad later on the main thread: opened, the reward, closed. No zone settings are known
     * here, so the reward listener, when set, hears of every ad played through.
     */
    public boolean show() {
        if (shown) return false;
        shown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(AdColonyInterstitial.this);
                AdColonyRewardListener rewardListener = AdColony.getRewardListener();
                if (rewardListener != null) rewardListener.onReward(new AdColonyReward());
                listener.onClosed(AdColonyInterstitial.this);
            }
        });
        return true;
    }
}
