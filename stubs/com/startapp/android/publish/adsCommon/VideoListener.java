// Stand-in for the StartApp SDK's VideoListener (not served): told when a rewarded video was watched.
package com.startapp.android.publish.adsCommon;

public interface VideoListener {
    void onVideoCompleted();
}
