// Stand-in for the Vungle SDK's VunglePub (not served): the one SDK instance. Init needs an app id
// and fixes the placements; only those load, and a played ad starts and ends completed.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VunglePub {
    private static final VunglePub instance = new VunglePub();

    private final AdConfig globalAdConfig = new AdConfig();
    private final List<VungleAdEventListener> listeners = new ArrayList<>();
    private final Set<String> placements = new HashSet<>();
    private final Set<String> playable = new HashSet<>();
    private boolean initialized;

    /** Answers on the main thread after the call, as the network would. */
    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static VunglePub getInstance() {
        return instance;
    }

    /** Starts over with this app id and these placements. */
    public void init(Context context, final String appId, String[] placementIds, final VungleInitListener listener) {
        initialized = false;
        placements.clear();
        playable.clear();
        if (appId == null || appId.isEmpty()) {
            post(() -> listener.onFailure(new IllegalArgumentException("no app id")));
            return;
        }
        placements.addAll(Arrays.asList(placementIds));
        post(() -> {
            initialized = true;
            Log.i("Vungle", "init " + appId + " " + Arrays.toString(placementIds));
            listener.onSuccess();
        });
    }

    public AdConfig getGlobalAdConfig() {
        return globalAdConfig;
    }

    public void clearAndSetEventListeners(VungleAdEventListener... added) {
        listeners.clear();
        listeners.addAll(Arrays.asList(added));
    }

    public void clearEventListeners() {
        listeners.clear();
    }

    public void loadAd(final String placementId) {
        post(() -> {
            boolean available = initialized && placements.contains(placementId);
            if (available) playable.add(placementId);
            for (VungleAdEventListener l : new ArrayList<>(listeners)) l.onAdAvailabilityUpdate(placementId, available);
        });
    }

    public boolean isAdPlayable(String placementId) {
        return playable.contains(placementId);
    }

    public void playAd(final String placementId, AdConfig config) {
        if (!playable.remove(placementId)) return;
        post(() -> {
            for (VungleAdEventListener l : new ArrayList<>(listeners)) l.onAdStart(placementId);
        });
        post(() -> {
            // Always reports a completed view with no click, posted right after the start, unlike
            // the Vungle SDK, which reports whether the user actually finished the ad and clicked
            // it.
            for (VungleAdEventListener l : new ArrayList<>(listeners)) l.onAdEnd(placementId, true, false);
        });
    }

    public void onPause() {
        Log.i("Vungle", "pause");
    }

    public void onResume() {
        Log.i("Vungle", "resume");
    }
}
