package com.sylelor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The SDK layer's hold on the game: its activity, the UI thread and the engine's GL thread.
 */
public class GSGameInstance {

    private static GSGameInstance sharedInstance = null;

    private Activity activity;

    public static GSGameInstance getSharedInstance() {
        if (sharedInstance == null) {
            synchronized (GSGameInstance.class) {
                if (sharedInstance == null) {
                    sharedInstance = new GSGameInstance();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Set by the game's activity when it starts.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The game's activity, which the SDK classes also use as an Activity.
     */
    public Context getContext() {
        return activity;
    }

    public void runOnUIThread(Runnable r) {
        activity.runOnUiThread(r);
    }

    public void runOnGLThread(Runnable r) {
        Cocos2dxHelper.runOnGLThread(r);
    }

    public static void Log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
