package com.sylelor.sdk;

/**
 * The engine's analytics data client.
 */
public class GSDataClientNative {

    public static native void setPurchase(String json);
}
