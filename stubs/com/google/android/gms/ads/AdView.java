// Stand-in for the AdMob SDK's AdView (not served): a banner View that loads through AdRequest; its
// pause, resume and destroy are noted in android.util.Log under "AdMob".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener = new AdListener() {
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        request.load(adUnitId, () -> listener.onAdLoaded(), code -> listener.onAdFailedToLoad(code));
    }

    public void pause() {
        Log.i("AdMob", "pause banner");
    }

    public void resume() {
        Log.i("AdMob", "resume banner");
    }

    public void destroy() {
        Log.i("AdMob", "destroy banner");
    }
}
