// Stand-in for the Mobvista SDK's MVRewardVideoHandler (not served): a video ad of one unit, shown to its end.
package com.mobvista.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MVRewardVideoHandler {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String unitId;
    private RewardVideoListener listener;
    private boolean ready;

    public MVRewardVideoHandler(Context context, String unitId) {
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        main.post(() -> {
            if (unitId.isEmpty()) {
                listener.onVideoLoadFail("no unit id");
                return;
            }
            ready = true;
            listener.onVideoLoadSuccess(unitId);
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Plays the video to its end; the reward is one of the reward id's. */
    public void show(String rewardId) {
        if (!ready) return;
        ready = false;
        main.post(() -> {
            listener.onAdShow();
            listener.onAdClose(true, rewardId, 1);
        });
    }
}
