// Stand-in for the Millennial Media SDK's InterstitialAd (not served): a full-screen ad of one placement.
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    public interface InterstitialListener {
        void onLoaded(InterstitialAd ad);

        void onLoadFailed(InterstitialAd ad, InterstitialErrorStatus errorStatus);

        void onShown(InterstitialAd ad);

        void onShowFailed(InterstitialAd ad, InterstitialErrorStatus errorStatus);

        void onClosed(InterstitialAd ad);

        void onClicked(InterstitialAd ad);

        void onAdLeftApplication(InterstitialAd ad);

        void onExpired(InterstitialAd ad);
    }

    public static class InterstitialErrorStatus {
        private final String description;

        InterstitialErrorStatus(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    public static class InterstitialAdMetadata {
    }

    public final String placementId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private InterstitialListener listener;
    private boolean ready;

    private InterstitialAd(String placementId) {
        this.placementId = placementId;
    }

    public static InterstitialAd createInstance(String placementId) throws MMException {
        return new InterstitialAd(placementId);
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unlike the SDK, which requests an ad over the network, this stub succeeds for any non-empty
     * placement id and fails only for an empty one.
     */
    public void load(Context context, InterstitialAdMetadata metadata) {
        main.post(() -> {
            if (placementId.isEmpty()) {
                listener.onLoadFailed(this, new InterstitialErrorStatus("no placement"));
                return;
            }
            ready = true;
            listener.onLoaded(this);
        });
    }

    public void show(Context context) throws MMException {
        if (!ready) return;
        ready = false;
        // Nothing is displayed here: onShown and onClosed fire together.
        main.post(() -> {
            listener.onShown(this);
            listener.onClosed(this);
        });
    }

    public void destroy() {
        ready = false;
        main.removeCallbacksAndMessages(null);
    }
}
