// Stand-in for the StartApp SDK's Ad (not served): an ad, with the reason its last load failed.
package com.startapp.android.publish.adsCommon;

public class Ad {
    String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
