// Stand-in for the InMobi SDK's InMobiBanner (not served): a banner View for a placement that loads
// and reports through its BannerAdListener.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Map;

public class InMobiBanner extends FrameLayout {
    private final long placementId;
    private BannerAdListener listener;

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);
        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);
        void onAdDisplayed(InMobiBanner banner);
        void onAdDismissed(InMobiBanner banner);
        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);
        void onUserLeftApplication(InMobiBanner banner);
        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Only logged; the banner is never reloaded, unlike the SDK's periodic refresh.
     */
    public void setRefreshInterval(int seconds) {
        Log.i("InMobi", "banner " + placementId + " refresh interval " + seconds + " s");
    }

    /** Answers later on the main thread, as the network would. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InMobiAdRequestStatus failure = InMobiAdRequestStatus.check(getContext(), placementId);
                if (failure != null) {
                    listener.onAdLoadFailed(InMobiBanner.this, failure);
                } else {
                    // A successful load adds no ad content, so the View stays blank.
                    listener.onAdLoadSucceeded(InMobiBanner.this);
                }
            }
        });
    }

    public void pause() {
        Log.i("InMobi", "banner " + placementId + " paused");
    }

    public void resume() {
        Log.i("InMobi", "banner " + placementId + " resumed");
    }
}
