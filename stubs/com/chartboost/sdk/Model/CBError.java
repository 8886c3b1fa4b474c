// Stand-in for the Chartboost SDK's CBError (not served): why an interstitial did not load.
package com.chartboost.sdk.Model;

public final class CBError {
    public enum CBImpressionError { SESSION_NOT_STARTED, NO_LOCATION }

    private CBError() {
    }
}
