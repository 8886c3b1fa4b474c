// Stand-in for the AdMob SDK's AdSize (not served): the banner sizes the project asks for.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
