// Stand-in for the AdColony SDK's AdColonyAppOptions (not served): the app's options, here test mode.
package com.adcolony.sdk;

public class AdColonyAppOptions {
    boolean testMode;

    public void setTestModeEnabled(boolean enabled) {
        testMode = enabled;
    }
}
