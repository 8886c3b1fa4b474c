// Stand-in for the AdColony SDK's AdColonyRewardListener (not served): hears of rewards.
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
