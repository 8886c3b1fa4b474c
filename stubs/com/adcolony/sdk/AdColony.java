// Stand-in for the AdColony SDK's AdColony (not served): app id and zones, ad requests, options.
package com.adcolony.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AdColony {
    static final String TAG = "AdColony";
    /** The application configured; its zones, options and reward listener are kept for it alone. */
    private static Context app;
    private static final Set<String> zones = new HashSet<>();
    private static AdColonyAppOptions options;
    private static AdColonyRewardListener rewardListener;

    /** Adds the zones for the app id; without an app id nothing is configured. */
    public static void configure(Activity activity, String appId, String... zoneIds) {
        if (app != activity.getApplicationContext()) {
            app = activity.getApplicationContext();
            zones.clear();
            options = new AdColonyAppOptions();
            rewardListener = null;
        }
        if (appId.isEmpty()) {
            Log.w(TAG, "configure: no app id");
            return;
        }
        for (String zoneId : zoneIds) {
            if (!zoneId.isEmpty()) zones.add(zoneId);
        }
        Log.i(TAG, "configured " + appId + " with zones " + zones);
    }

    public static AdColonyZone getZone(String zoneId) {
        return new AdColonyZone(zones.contains(zoneId));
    }

    /** Answers later on the main thread: an ad for a configured zone, none for any other. */
    public static void requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        final AdColonyZone zone = getZone(zoneId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (zone.isValid()) listener.onRequestFilled(new AdColonyInterstitial(listener));
                else listener.onRequestNotFilled(zone);
            }
        });
    }

    public static AdColonyAppOptions getAppOptions() {
        return options;
    }

    public static void setAppOptions(AdColonyAppOptions appOptions) {
        options = appOptions;
        Log.i(TAG, "app options: test mode " + appOptions.testMode);
    }

    public static AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }
}
