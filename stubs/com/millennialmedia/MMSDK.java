// Stand-in for the Millennial Media SDK's MMSDK (not served): notes the app it is started for and its AppInfo.
package com.millennialmedia;

import android.app.Application;
import android.util.Log;

public final class MMSDK {
    static final String TAG = "MillennialMedia";

    private MMSDK() {
    }

    public static void initialize(Application application) throws MMException {
        Log.i(TAG, "initialize " + application.getPackageName());
    }

    public static void setAppInfo(AppInfo appInfo) throws MMException {
        Log.i(TAG, "site id " + appInfo.siteId + ", coppa " + appInfo.coppa);
    }
}
