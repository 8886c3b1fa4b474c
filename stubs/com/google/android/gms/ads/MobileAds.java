// Stand-in for the AdMob SDK's MobileAds (not served): one rewarded video ad per activity, loading
// through AdRequest; showing a loaded one opens it, starts it, rewards and closes it, and it is then
// no longer loaded. Its pause, resume and destroy are noted in android.util.Log under "AdMob".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Map;
import java.util.WeakHashMap;

public final class MobileAds {
    private static final Map<Context, RewardedVideoAd> rewardedVideoAds = new WeakHashMap<>();

    private MobileAds() {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return rewardedVideoAds.computeIfAbsent(context, c -> new Rewarded());
    }

    private static final class Rewarded implements RewardedVideoAd {
        private RewardedVideoAdListener listener;
        private boolean loaded;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            request.load(adUnitId, () -> {
                loaded = true;
                if (listener != null) listener.onRewardedVideoAdLoaded();
            }, code -> {
                if (listener != null) listener.onRewardedVideoAdFailedToLoad(code);
            });
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            if (!loaded) return;
            loaded = false;
            // Nothing plays: open, start, reward and close run back to back, and the reward always
            // comes, where the real ad reports as the user watches and closes it.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener == null) return;
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewarded(new RewardItem() {
                });
                listener.onRewardedVideoAdClosed();
            });
        }

        @Override
        public void pause(Context context) {
            Log.i("AdMob", "pause rewarded video");
        }

        @Override
        public void resume(Context context) {
            Log.i("AdMob", "resume rewarded video");
        }

        @Override
        public void destroy(Context context) {
            Log.i("AdMob", "destroy rewarded video");
            listener = null;
            loaded = false;
        }
    }
}
