// Stand-in for the StartApp SDK's StartAppSDK (not served): init keeps the app's id for its ads.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.WeakHashMap;

public class StartAppSDK {
    private static final Map<Context, String> appIds = new WeakHashMap<>();

    public static void init(Context context, String appId, boolean returnAds) {
        Log.i("StartApp", "init " + appId + " returnAds=" + returnAds);
        appIds.put(context.getApplicationContext(), appId);
    }

    /** Whether init gave this app an id that ads can be loaded with. */
    public static boolean hasAppId(Context context) {
        String appId = appIds.get(context.getApplicationContext());
        return appId != null && !appId.isEmpty();
    }
}
