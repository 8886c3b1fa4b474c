// Stand-in for the StartApp SDK's StartAppAd (not served): a full-screen ad that loads in the mode
// asked for once the app has its id, and runs through its listeners when shown.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {
    public enum AdMode { AUTOMATIC, REWARDED_VIDEO }

    public enum State { EMPTY, LOADING, READY }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private AdMode mode;
    private State state = State.EMPTY;
    private VideoListener videoListener;

    public StartAppAd(Context context) {
        this.context = context;
    }

    public static void disableAutoInterstitial() {
        Log.i("StartApp", "auto interstitial off");
    }

    public static void disableSplash() {
        Log.i("StartApp", "splash off");
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void loadAd(final AdMode mode, final AdEventListener listener) {
        this.mode = mode;
        state = State.LOADING;
        // Unlike the SDK, which fetches an ad, loading here succeeds whenever init gave this app a
        // non-empty id.
        handler.post(() -> {
            if (StartAppSDK.hasAppId(context)) {
                state = State.READY;
                listener.onReceiveAd(this);
            } else {
                state = State.EMPTY;
                errorMessage = "no app id";
                listener.onFailedToReceiveAd(this);
            }
        });
    }

    public boolean isReady() {
        return state == State.READY;
    }

    public State getState() {
        return state;
    }

    public void showAd(final AdDisplayListener listener) {
        if (!isReady()) return;
        state = State.EMPTY;
        handler.post(() -> listener.adDisplayed(this));
        handler.post(() -> {
            // Nothing is played: a rewarded video counts as completed at once, before adHidden.
            if (mode == AdMode.REWARDED_VIDEO && videoListener != null) videoListener.onVideoCompleted();
            listener.adHidden(this);
        });
    }

    public void onPause() {
        Log.i("StartApp", "pause");
    }

    public void onResume() {
        Log.i("StartApp", "resume");
    }
}
