// Stand-in for the Kidoz SDK's KidozSDK (not served): initialize with a publisher id and security
// token, reported to the SDK listener, and the SDK's logging.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kidoz.sdk.api.interfaces.SDKEventListener;

public final class KidozSDK {
    private static SDKEventListener listener;
    /** The application the SDK was initialized for (its ads load only there). */
    private static Context initializedFor;

    private KidozSDK() {
    }

    public static void setSDKListener(SDKEventListener sdkListener) {
        listener = sdkListener;
    }

    /** Answers later on the main thread, as the network would. */
    public static void initialize(final Activity activity, final String publisherId, final String securityToken) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (publisherId == null || publisherId.isEmpty() || securityToken == null || securityToken.isEmpty()) {
                    if (listener != null) listener.onInitError("invalid publisher id or security token");
                    return;
                }
                initializedFor = activity.getApplicationContext();
                if (listener != null) listener.onInitSuccess();
            }
        });
    }

    public static void setLoggingEnabled(boolean enabled) {
        Log.i("Kidoz", "logging " + (enabled ? "enabled" : "disabled"));
    }

    static boolean isInitialised(Context context) {
        return initializedFor != null && initializedFor == context.getApplicationContext();
    }
}
