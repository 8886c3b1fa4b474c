// Stand-in for the AdMob SDK's AdRequest (not served): what an ad load asks for; the load is noted in
// android.util.Log under "AdMob", and answered later on the main thread as the network would.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.function.IntConsumer;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final String asked;

    private AdRequest(String asked) {
        this.asked = asked;
    }

    /** Loads an ad of the unit: one without an id fails as an invalid request, any other loads. */
    void load(String adUnitId, Runnable loaded, IntConsumer failed) {
        Log.i("AdMob", "load " + adUnitId + asked);
        new Handler(Looper.getMainLooper()).post(adUnitId == null || adUnitId.isEmpty()
                ? () -> failed.accept(ERROR_CODE_INVALID_REQUEST) : loaded);
    }

    public static final class Builder {
        private final StringBuilder asked = new StringBuilder();

        public Builder addTestDevice(String deviceId) {
            asked.append(", test device ").append(deviceId);
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean tag) {
            asked.append(", child directed ").append(tag);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            asked.append(", extras for ").append(adapter.getSimpleName()).append(' ').append(extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(asked.toString());
        }
    }
}
