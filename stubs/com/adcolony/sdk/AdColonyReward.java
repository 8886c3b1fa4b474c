// Stand-in for the AdColony SDK's AdColonyReward (not served): the reward of an ad played through.
package com.adcolony.sdk;

public class AdColonyReward {
}
