/*
 * Wraps a single rewarded-video ad for the game's native code. initialize stores the ad object and
 * this listener in statics and starts the first load. Until it runs, show and reload do nothing
 * and getHaveGoogleAD returns false. Loading, showing and checking all run on the activity's UI
 * thread. The listener records any reward and, when the ad closes, reports CLOSE or
 * CLOSE_AND_GET_AWARD to native code on the GL thread and loads the next ad.
 */
package com.sylelor;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class GSGoogleAD implements RewardedVideoAdListener {

    /**
     * Native code receives the ordinals, so the order of constants is part of that contract: NONE
     * is 0, CLOSE 1 and START_AD 6, and reordering them changes the numbers.
     */
    enum GSGoogleADEnum {
        NONE,
        CLOSE,
        CLOSE_AND_GET_AWARD,
        WATCHING_AND_LEAVE_APP,
        FAILED_TO_LOAD,
        IS_LOADED,
        START_AD
    }

    private static GSGoogleAD sharedInstance = null;
    private static RewardedVideoAd rewardedVideoAd = null;
    private static String ADMOB_APP_ID = "";
    private static String AD_ID = "";

    /**
     * Filled by onRewarded and cleared on close, so each ad decides its close type on its own.
     */
    private static String rewardType = "";
    private static int rewardAmount = 0;

    @SuppressLint("MissingPermission")
    public static void initialize(Context cont, String appID, final String ID)
    {
        // A repeat call replaces the instance and re-registers the listener on the ad object.
        sharedInstance = new GSGoogleAD();
        ADMOB_APP_ID = appID;
        AD_ID = ID;

        MobileAds.initialize(cont, ADMOB_APP_ID);
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(cont);
        rewardedVideoAd.setRewardedVideoAdListener(sharedInstance);

        reloadGoogleAD();
    }

    /**
     * Every caller shown passes -1 as errorCode.
     */
    private void callbackToC(final GSGoogleADEnum type, final int errorCode)
    {
        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                googleADCallback(type.ordinal(), errorCode);
            }
        });
    }

    static public void showGoogleAD()
    {
        if (rewardedVideoAd != null)
        {
            GSGameInstance.getSharedInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rewardedVideoAd.isLoaded())
                    {
                        rewardedVideoAd.show();
                    }
                }
            });
        }
    }

    static public boolean getHaveGoogleAD()
    {
        if (rewardedVideoAd != null)
        {
            // The check runs on the UI thread and the caller blocks in get() until it finishes;
            // from the UI thread itself, runOnUiThread runs it at once, so get() returns without
            // waiting.
            FutureTask<Boolean> getHaveGoogleADTask = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return rewardedVideoAd.isLoaded();
                }
            });

            GSGameInstance.getSharedInstance().getActivity().runOnUiThread(getHaveGoogleADTask);

            try
            {
                return getHaveGoogleADTask.get();

            } catch (Exception e)
            {
                // Any failure or interruption while waiting reports that no ad is loaded.
                return false;
            }
        }

        return false;
    }

    static public void reloadGoogleAD()
    {
        if (rewardedVideoAd != null)
        {
            GSGameInstance.getSharedInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rewardedVideoAd.loadAd(AD_ID, new AdRequest.Builder().build());
                }
            });
        }
    }

    public static void onResume(Context cont)
    {
        if(rewardedVideoAd != null)
            rewardedVideoAd.resume(cont);
    }

    public static void onPause(Context cont)
    {
        if(rewardedVideoAd != null)
            rewardedVideoAd.pause(cont);
    }

    public static void onDestroy(Context cont)
    {
        if(rewardedVideoAd != null)
            rewardedVideoAd.destroy(cont);
    }

    @Override
    public void onRewarded(RewardItem ri) {
        rewardType = ri.getType();
        rewardAmount = ri.getAmount();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // A reward counts only when both parts are set, e.g. type "coins" with amount 0 reports
        // plain CLOSE.
        if (rewardType.length() > 0 && rewardAmount > 0)
        {
            callbackToC(GSGoogleADEnum.CLOSE_AND_GET_AWARD, -1);
        }
        else
        {
            callbackToC(GSGoogleADEnum.CLOSE, -1);
        }

        rewardType = "";
        rewardAmount = 0;

        // Each close starts loading the next ad, so getHaveGoogleAD can become true again.
        reloadGoogleAD();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // A load failure is reported through a named notification rather than googleADCallback,
        // and no new load is started here.
        GSNativeMethod.postNotificationMessage("NotifyGoogleAdRewardedVideoAdFailedToLoad");
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
        callbackToC(GSGoogleADEnum.START_AD, -1);
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    private static native void googleADCallback(int type, int errorCode);
}
