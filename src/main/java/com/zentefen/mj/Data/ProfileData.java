package com.zentefen.mj.Data;

/**
 * The player's profile as the engine holds it.
 */
public class ProfileData {

	public static native String getSessionKey();

	public static native void goQuickPlay();

	public static native void setTMoney(long tmoney);

	public static native void postNotificationMessage(String message);

	public static native void postNotificationMessageWithValue(String message, String value);
}
