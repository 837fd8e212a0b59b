/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt): a rewarded video that loads at once
 * and, shown, plays opened, started, completed, rewarded and closed to its listener. A test may ask
 * for failed loads (failLoads).
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    /** When set, every load fails with ERROR_CODE_NO_FILL (3). */
    public static boolean failLoads = false;

    private RewardedVideoAdListener listener;
    private boolean loaded;
    /** What the activity's life cycle last handed on: "resume", "pause" or "destroy". */
    public String lifecycle = "";

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        if (failLoads) {
            loaded = false;
            listener.onRewardedVideoAdFailedToLoad(3);
        } else {
            loaded = true;
            listener.onRewardedVideoAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewardedVideoCompleted();
        listener.onRewarded(new RewardItem("coins", 10));
        listener.onRewardedVideoAdClosed();
    }

    public void resume(Context context) {
        lifecycle = "resume";
    }

    public void pause(Context context) {
        lifecycle = "pause";
    }

    public void destroy(Context context) {
        lifecycle = "destroy";
        listener = null;
        loaded = false;
    }
}
