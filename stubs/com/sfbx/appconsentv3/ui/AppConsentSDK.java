// Stand-in for the SFBX consent SDK's AppConsentSDK (not served): initializes the SDK of the running app.
package com.sfbx.appconsentv3.ui;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sfbx.appconsentv3.AppConsent;
import com.sfbx.appconsentv3.ui.model.ACConfiguration;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AppConsentSDK {
    /** The instance of the app it was initialized in; another app (a new process) starts uninitialized. */
    private static Application application;
    private static AppConsent instance;

    private AppConsentSDK() {
    }

    public static void initialize(String appKey, ACConfiguration configuration, Function1<? super AppConsent, Unit> callback) {
        Application app = ActivityThread.currentApplication();
        Log.i("AppConsent", "initialize " + appKey + " with " + configuration);
        AppConsent consent = new AppConsent(app);
        new Handler(Looper.getMainLooper()).post(() -> {
            application = app;
            instance = consent;
            callback.invoke(consent);
        });
    }

    public static boolean isSdkInitialized() {
        return getInstance() != null;
    }

    public static AppConsent getInstance() {
        return application == ActivityThread.currentApplication() ? instance : null;
    }
}
