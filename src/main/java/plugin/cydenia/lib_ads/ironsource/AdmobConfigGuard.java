/*
 * Routes every AdMob request configuration through a guard before it reaches MobileAds. configure
 * stores the test device ids and a debug flag, then arms the guard. After that, each
 * setRequestConfiguration call passes the incoming configuration through apply and installs the
 * result. It also logs the installed fields when debug mode is on. Until configure runs,
 * configurations reach MobileAds unchanged. All state is held in volatile statics shared by every
 * caller.
 */
package plugin.cydenia.lib_ads.ironsource;

import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AgeRestrictedTreatment;
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration;

import java.util.List;

// Once configured, every request configuration passed in is replaced by a child-directed
// configuration (rating G, child-directed, under age of consent, age restricted treatment CHILD,
// configured test device ids). Only the publisher privacy personalization state is taken
// over from the incoming configuration.
public final class AdmobConfigGuard {
    private static final String TAG = "plugin.ironsource";

    /**
     * Stays false until configure runs; while false, apply returns its argument untouched.
     */
    private static volatile boolean configured = false;
    private static volatile List<String> testDeviceIds;
    private static volatile boolean debug_mode;

    private AdmobConfigGuard() {}

    /**
     * May be called again; the next apply then uses the newest ids and flag.
     */
    static void configure(List<String> testDeviceIds, boolean debug_mode) {
        AdmobConfigGuard.testDeviceIds = testDeviceIds;
        AdmobConfigGuard.debug_mode = debug_mode;
        // Written after the other two volatiles, so a thread that reads true here also sees the
        // ids and debug flag set above.
        configured = true;
    }

    static RequestConfiguration apply(RequestConfiguration current_request_config) {

        // Before configuration, the same instance that was passed in is returned and installed.
        if (!configured) return current_request_config;

        RequestConfiguration newRequestConfiguration = new RequestConfiguration.Builder()
                .setMaxAdContentRating(RequestConfiguration.MaxAdContentRating.MAX_AD_CONTENT_RATING_G)
                .setTagForChildDirectedTreatment(RequestConfiguration.TagForChildDirectedTreatment.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                .setTagForUnderAgeOfConsent(RequestConfiguration.TagForUnderAgeOfConsent.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
                .setPublisherPrivacyPersonalizationState(current_request_config.getPublisherPrivacyPersonalizationState())
                .setAgeRestrictedTreatment(AgeRestrictedTreatment.CHILD)
                .setTestDeviceIds(testDeviceIds)
                .build();

        return newRequestConfiguration;
    }

    /**
     * The companion argument is ignored; the call is forwarded to the single-argument overload.
     */
    public static void setRequestConfiguration(MobileAds.Companion companion, RequestConfiguration request_config) {
        setRequestConfiguration(request_config);
    }

    public static void setRequestConfiguration(
            RequestConfiguration request_config
    ) {

        RequestConfiguration newRequestConfiguration = apply(request_config);

        // Runs in both states, so an unconfigured call still sets the caller's own configuration.
        MobileAds.setRequestConfiguration(newRequestConfiguration);

        // Logging needs both an armed guard and debug_mode true.
        if (configured) {

            if (debug_mode) {
                Log.d(TAG, "-- AdmobConfigGuard: adapter config merged --------");
                Log.d(TAG, "MaxAdContentRating:                   " + newRequestConfiguration.getMaxAdContentRating());
                Log.d(TAG, "TagForChildDirectedTreatment:         " + newRequestConfiguration.getTagForChildDirectedTreatment());
                Log.d(TAG, "TagForUnderAgeOfConsent:              " + newRequestConfiguration.getTagForUnderAgeOfConsent());
                Log.d(TAG, "PublisherPrivacyPersonalizationState: " + newRequestConfiguration.getPublisherPrivacyPersonalizationState());
                Log.d(TAG, "AgeRestrictedTreatment:               " + newRequestConfiguration.getAgeRestrictedTreatment());
                Log.d(TAG, "TestDeviceIds:                        " + newRequestConfiguration.getTestDeviceIds());
            }

        }

    }
}
