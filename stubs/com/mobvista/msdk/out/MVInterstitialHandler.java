// Stand-in for the Mobvista SDK's MVInterstitialHandler (not served): an interstitial of the unit given under "unit_id".
package com.mobvista.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class MVInterstitialHandler {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String unitId;
    private InterstitialListener listener;
    private boolean ready;

    public MVInterstitialHandler(Context context, Map<String, Object> preloadMap) {
        unitId = (String) preloadMap.get("unit_id");
    }

    public void setInterstitialListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void preload() {
        main.post(() -> {
            if (unitId.isEmpty()) {
                listener.onInterstitialLoadFail("no unit id");
                return;
            }
            ready = true;
            listener.onInterstitialLoadSuccess();
        });
    }

    public void show() {
        if (!ready) return;
        ready = false;
        // No ad appears here: show success and close are reported together.
        main.post(() -> {
            listener.onInterstitialShowSuccess();
            listener.onInterstitialClosed();
        });
    }
}
