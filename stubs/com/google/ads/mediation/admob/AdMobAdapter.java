// Stand-in for AdMob's mediation adapter class (not served): only the key of AdMob's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
