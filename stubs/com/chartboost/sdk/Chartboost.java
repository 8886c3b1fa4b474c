// Stand-in for the Chartboost SDK's Chartboost (not served): the session, its interstitials.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {
    private static final String TAG = "Chartboost";
    private static boolean started;
    private static ChartboostDelegate delegate;
    private static final Set<String> cached = new HashSet<>();

    private Chartboost() {
    }

    /** Starts a new session; it can load ads only with an app id and a signature. */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        started = !appId.isEmpty() && !appSignature.isEmpty();
        delegate = null;
        cached.clear();
        Log.i(TAG, started ? "started " + appId : "not started: app id and signature needed");
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void setActivityCallbacks(boolean enabled) {
        Log.i(TAG, "activity callbacks " + enabled);
    }

    /**
     * Only logged: nothing is cached again after a show, unlike the SDK's auto caching.
     */
    public static void setAutoCacheAds(boolean enabled) {
        Log.i(TAG, "auto cache " + enabled);
    }

    public static void setLoggingLevel(CBLogging.Level level) {
        Log.i(TAG, "logging level " + level);
    }

    /** Answers later on the main thread: cached in a started session, else the failure. */
    public static void cacheInterstitial(final String location) {
        if (delegate != null && !delegate.shouldRequestInterstitial(location)) return;
        post(new Runnable() {
            @Override
            public void run() {
                if (started && !location.isEmpty()) {
                    cached.add(location);
                    if (delegate != null) delegate.didCacheInterstitial(location);
                } else if (delegate != null) {
                    delegate.didFailToLoadInterstitial(location, started ? CBError.CBImpressionError.NO_LOCATION
                            : CBError.CBImpressionError.SESSION_NOT_STARTED);
                }
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return cached.contains(location);
    }

    /** Shows a cached interstitial, which is then used up: displayed, closed, dismissed. */
    public static void showInterstitial(final String location) {
        if (!cached.contains(location)) return;
        if (delegate != null && !delegate.shouldDisplayInterstitial(location)) return;
        cached.remove(location);
        post(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) return;
                // Nothing is shown and no click is reported: display, close and dismiss run back
                // to back, where the real SDK waits for the user to close the ad.
                delegate.didDisplayInterstitial(location);
                delegate.didCloseInterstitial(location);
                delegate.didDismissInterstitial(location);
            }
        });
    }

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate");
    }

    public static void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
