// Stand-in for the myTarget SDK's InterstitialAd (not served): a full-screen video ad of a numbered slot, played to its end.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);

        void onNoAd(String reason, InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onDisplay(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final int slotId;
    private InterstitialAdListener listener;
    private boolean ready;

    public InterstitialAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** Slots are numbered from 1. */
    public void load() {
        // Unlike the SDK, no ad is requested: any positive slot loads and others get onNoAd.
        main.post(() -> {
            if (slotId <= 0) {
                listener.onNoAd("no slot " + slotId, this);
                return;
            }
            ready = true;
            listener.onLoad(this);
        });
    }

    public void show() {
        if (!ready) return;
        ready = false;
        // Nothing is displayed; the video completes at once.
        main.post(() -> {
            listener.onDisplay(this);
            listener.onVideoCompleted(this);
            listener.onDismiss(this);
        });
    }

    public void destroy() {
        ready = false;
        main.removeCallbacksAndMessages(null);
    }
}
