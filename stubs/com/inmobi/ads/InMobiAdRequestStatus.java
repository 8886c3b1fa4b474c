// Stand-in for the InMobi SDK's InMobiAdRequestStatus (not served): why an ad request failed.
package com.inmobi.ads;

import android.content.Context;

import com.inmobi.sdk.InMobiSdk;

public class InMobiAdRequestStatus {
    private final String message;

    private InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    /** Why a request for placementId in the application of context fails, or null if it can be served. */
    static InMobiAdRequestStatus check(Context context, long placementId) {
        if (placementId <= 0) return new InMobiAdRequestStatus("invalid placement id " + placementId);
        if (!InMobiSdk.isSDKInitialized(context)) return new InMobiAdRequestStatus("SDK not initialized");
        return null;
    }

    public String getMessage() {
        return message;
    }
}
