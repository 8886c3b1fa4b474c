// Stand-in for the myTarget SDK's MyTargetView (not served): a banner View of a numbered slot; notes start, pause and resume.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

public class MyTargetView extends FrameLayout {
    public interface MyTargetViewListener {
        void onLoad(MyTargetView myTargetView);

        void onNoAd(String reason, MyTargetView myTargetView);

        void onClick(MyTargetView myTargetView);
    }

    private static final String TAG = "myTarget";
    private final Handler main = new Handler(Looper.getMainLooper());
    private int slotId;
    private MyTargetViewListener listener;

    public MyTargetView(Context context) {
        super(context);
    }

    public void init(int slotId) {
        this.slotId = slotId;
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    /** Slots are numbered from 1. */
    public void load() {
        // Unlike the SDK, no ad is requested here: a positive slot loads, any other gets onNoAd.
        main.post(() -> {
            if (slotId <= 0) {
                listener.onNoAd("no slot " + slotId, this);
            } else {
                listener.onLoad(this);
            }
        });
    }

    public void start() {
        Log.i(TAG, "start slot " + slotId);
    }

    public void pause() {
        Log.i(TAG, "pause slot " + slotId);
    }

    public void resume() {
        Log.i(TAG, "resume slot " + slotId);
    }

    public void destroy() {
        main.removeCallbacksAndMessages(null);
    }
}
