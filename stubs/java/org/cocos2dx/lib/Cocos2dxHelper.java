/*
 * Stand-in for the Java side of the cocos2d-x engine (the engine is not rebuilt). There is no GL
 * thread here: runOnGLThread hands the job to the main looper. The engine's integer user defaults
 * are kept in memory.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class Cocos2dxHelper {

    private static final Map<String, Integer> integers = new HashMap<String, Integer>();

    public static void runOnGLThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void setIntegerForKey(String key, int value) {
        integers.put(key, value);
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        Integer value = integers.get(key);
        return value == null ? defaultValue : value;
    }
}
