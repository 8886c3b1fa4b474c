// Stand-in for the InMobi SDK's InMobiInterstitial (not served): a full-screen ad for a placement
// that loads, is shown once and reports through its InterstitialAdListener2.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final long placementId;
    private final InterstitialAdListener2 listener;
    private boolean ready;

    public interface InterstitialAdListener2 {
        void onAdLoadSucceeded(InMobiInterstitial ad);
        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);
        void onAdReceived(InMobiInterstitial ad);
        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);
        void onAdDisplayFailed(InMobiInterstitial ad);
        void onAdWillDisplay(InMobiInterstitial ad);
        void onAdDisplayed(InMobiInterstitial ad);
        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);
        void onAdDismissed(InMobiInterstitial ad);
        void onUserLeftApplication(InMobiInterstitial ad);
    }

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    /** Answers later on the main thread, as the network would. */
    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                InMobiAdRequestStatus failure = InMobiAdRequestStatus.check(context, placementId);
                if (failure != null) {
                    listener.onAdLoadFailed(InMobiInterstitial.this, failure);
                    return;
                }
                ready = true;
                listener.onAdReceived(InMobiInterstitial.this);
                listener.onAdLoadSucceeded(InMobiInterstitial.this);
            }
        });
    }

    /** Runs a ready ad through to its end (watched in full: the reward action completes); then it is used up. */
    public void show() {
        if (!ready) return;
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdWillDisplay(InMobiInterstitial.this);
                listener.onAdDisplayed(InMobiInterstitial.this);
                listener.onAdRewardActionCompleted(InMobiInterstitial.this, new HashMap<Object, Object>());
                listener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }
}
