// Stand-in for the SFBX consent SDK's AppConsent (not served): the consent kept for this install and its notice.
package com.sfbx.appconsentv3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.sfbx.appconsentv3.ui.listener.OnPresentNoticeListener;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class AppConsent {
    private final Context context;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnPresentNoticeListener listener;

    public AppConsent(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("appconsent", Context.MODE_PRIVATE);
    }

    public boolean isLimitedTrackingEnabled() {
        return Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) != 0;
    }

    public String getUserId() {
        String id = prefs.getString("user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", id).apply();
        }
        return id;
    }

    public void setOnPresentNoticeListener(OnPresentNoticeListener listener) {
        this.listener = listener;
    }

    public boolean consentGiven() {
        return prefs.getBoolean("consent_given", false);
    }

    public void clearConsent() {
        prefs.edit().remove("consent_given").apply();
    }

    /** Shows the notice when no consent is stored or when forced; the user accepts it. */
    public boolean tryToDisplayNotice(boolean force) {
        if (!force && consentGiven()) return false;
        main.post(() -> {
            prefs.edit().putBoolean("consent_given", true).apply();
            if (listener != null) listener.presentConsentGiven();
        });
        return true;
    }

    /** The notice held is the one consented to, so an update is due only while no consent is stored. */
    public void checkForUpdate(Function1<? super Boolean, Unit> success, Function1<? super Throwable, Unit> error) {
        main.post(() -> success.invoke(!consentGiven()));
    }
}
