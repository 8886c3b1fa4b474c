// Stand-in for the InMobi SDK's InMobiSdk (not served): init with an account id, and the log level.
package com.inmobi.sdk;

import android.content.Context;
import android.util.Log;

public final class InMobiSdk {
    /** The application the SDK was initialized for (an ad of another one is not served). */
    private static Context initializedFor;

    public enum LogLevel { NONE, DEBUG }

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId) {
        if (accountId == null || accountId.isEmpty()) {
            Log.e("InMobi", "init failed: no account id");
            return;
        }
        initializedFor = context.getApplicationContext();
        Log.i("InMobi", "initialized for account " + accountId);
    }

    public static void setLogLevel(LogLevel level) {
        Log.i("InMobi", "log level " + level);
    }

    /** Whether init succeeded in the application of context (asked by the ad classes). */
    public static boolean isSDKInitialized(Context context) {
        return initializedFor != null && initializedFor == context.getApplicationContext();
    }
}
