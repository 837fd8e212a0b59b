package com.sylelor;

/**
 * Calls into the engine that belong to no other class.
 */
public class GSNativeMethod {

    public static native void postNotificationMessage(String message);
}
