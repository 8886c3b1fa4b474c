// Stand-in for the Kidoz SDK's KidozInterstitial (not served): an interstitial or rewarded video
// that loads once the SDK is initialized, is shown once and reports through its listeners.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial;

public class KidozInterstitial {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final AD_TYPE type;
    private BaseInterstitial.IOnInterstitialEventListener listener;
    private BaseInterstitial.IOnInterstitialRewardedEventListener rewardedListener;
    private boolean loaded;

    public enum AD_TYPE { INTERSTITIAL, REWARDED_VIDEO }

    public KidozInterstitial(Activity activity, AD_TYPE type) {
        this.activity = activity;
        this.type = type;
    }

    public void setOnInterstitialEventListener(BaseInterstitial.IOnInterstitialEventListener listener) {
        this.listener = listener;
    }

    public void setOnInterstitialRewardedEventListener(BaseInterstitial.IOnInterstitialRewardedEventListener listener) {
        this.rewardedListener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Answers later on the main thread, as the network would. */
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!KidozSDK.isInitialised(activity)) {
                    listener.onLoadFailed();
                    return;
                }
                loaded = true;
                listener.onReady();
            }
        });
    }

    /** Runs a loaded ad through to its end (a rewarded video to its reward); then it is used up. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened();
                if (type == AD_TYPE.REWARDED_VIDEO && rewardedListener != null) {
                    rewardedListener.onRewardedStarted();
                    rewardedListener.onRewardReceived();
                }
                listener.onClosed();
            }
        });
    }
}
