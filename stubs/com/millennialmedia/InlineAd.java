// Stand-in for the Millennial Media SDK's InlineAd (not served): a banner of one placement that fills the container it is given.
package com.millennialmedia;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class InlineAd {
    public interface InlineListener {
        void onRequestSucceeded(InlineAd ad);

        void onRequestFailed(InlineAd ad, InlineErrorStatus errorStatus);

        void onClicked(InlineAd ad);

        void onResize(InlineAd inlineAd, int width, int height);

        void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize);

        void onExpanded(InlineAd inlineAd);

        void onCollapsed(InlineAd inlineAd);

        void onAdLeftApplication(InlineAd inlineAd);
    }

    public static class InlineErrorStatus {
        private final String description;

        InlineErrorStatus(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    public static class AdSize {
        public static final AdSize BANNER = new AdSize(320, 50);
        public static final AdSize FULL_BANNER = new AdSize(468, 60);
        final int width;
        final int height;

        private AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class InlineAdMetadata {
        AdSize adSize = AdSize.BANNER;

        public InlineAdMetadata setAdSize(AdSize adSize) {
            this.adSize = adSize;
            return this;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final ViewGroup container;
    private InlineListener listener;

    private InlineAd(String placementId, ViewGroup container) {
        this.placementId = placementId;
        this.container = container;
    }

    /**
     * Never throws here; the SDK throws MMException when MMSDK is not initialized.
     */
    public static InlineAd createInstance(String placementId, ViewGroup container) throws MMException {
        return new InlineAd(placementId, container);
    }

    public void setListener(InlineListener listener) {
        this.listener = listener;
    }

    /**
     * Only logged; the served ad never refreshes.
     */
    public void setRefreshInterval(int refreshInterval) {
        Log.i(MMSDK.TAG, "refresh interval " + refreshInterval);
    }

    /** A served ad replaces the one shown in the container. */
    public void request(InlineAdMetadata metadata) {
        Log.i(MMSDK.TAG, "request " + placementId + " " + metadata.adSize.width + "x" + metadata.adSize.height);
        main.post(() -> {
            if (placementId.isEmpty()) {
                listener.onRequestFailed(this, new InlineErrorStatus("no placement"));
                return;
            }
            container.removeAllViews();
            // The ad is a blank FrameLayout filling the container, whatever AdSize was asked for.
            container.addView(new FrameLayout(container.getContext()),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onRequestSucceeded(this);
        });
    }

    public void destroy() {
        main.removeCallbacksAndMessages(null);
        container.removeAllViews();
    }
}
