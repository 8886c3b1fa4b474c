// Stand-in for the AdMob SDK's RewardItem (not served): the reward a rewarded video gives.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
