// Stand-in for the Chartboost SDK's ChartboostDelegate (not served): told of interstitials.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Interface here; the SDK's is an abstract class with defaults.
 */
public interface ChartboostDelegate {
    boolean shouldRequestInterstitial(String location);

    boolean shouldDisplayInterstitial(String location);

    void didCacheInterstitial(String location);

    void didFailToLoadInterstitial(String location, CBError.CBImpressionError error);

    void didDisplayInterstitial(String location);

    void didClickInterstitial(String location);

    void didCloseInterstitial(String location);

    void didDismissInterstitial(String location);
}
