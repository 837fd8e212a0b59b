package com.sylelor;

import android.content.Context;

import com.zentefen.ToolBox.Base64Coder;
import com.zentefen.mj.GameInstance;

/**
 * What the game knows of this device and of where it was installed from.
 */
public class GSDeviceInfo {

    private static final String GOOGLE_PLAY = "com.android.vending";

    /**
     * The device UUID GameInstance keeps in its preferences (under "u", in the game's Base64
     * alphabet), decoded; "" before one was made.
     */
    public static String getUUID() {
        String stored = GameInstance.getSharedInstance().getSharedPreferences().getString("u", "");
        if (stored.length() == 0) {
            return "";
        }
        Base64Coder.setMapType(true);
        try {
            return Base64Coder.decodeString(stored);
        } catch (IllegalArgumentException e) {
            return "";
        } finally {
            Base64Coder.setMapType(false);
        }
    }

    public static boolean getIsDownloadFromGooglePlay() {
        return GOOGLE_PLAY.equals(getInstaller());
    }

    /**
     * An APK from Sylelor's own site: not installed by Google Play, with the "enc" value in its
     * install referrer.
     */
    public static boolean getEncIsDownloadFormSylelor() {
        return !getIsDownloadFromGooglePlay() && GameInstance.getSharedInstance().getInstallReferrerEnc().length() > 0;
    }

    /**
     * 1 when another store than Google Play installed the game, else 0.
     */
    public static int getEncIsDownloadFromThirdStore() {
        String installer = getInstaller();
        return installer != null && installer.length() > 0 && !GOOGLE_PLAY.equals(installer) ? 1 : 0;
    }

    private static String getInstaller() {
        Context context = GSGameInstance.getSharedInstance().getContext();
        try {
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
