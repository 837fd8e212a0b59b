package com.zentefen.ToolBox;

import android.content.Context;
import android.content.res.Configuration;

import java.net.NetworkInterface;
import java.util.Collections;

public class CodeUtility {

	/**
	 * Large and extra-large screens count as tablets.
	 */
	public static boolean isPad(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The hardware address of the wlan0 interface as "aa:bb:cc:dd:ee:ff", or null when there is none.
	 */
	public static String getWifiMacAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}
				byte[] mac = nif.getHardwareAddress();
				if (mac == null) {
					return null;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					sb.append(String.format("%02x", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
		}
		return null;
	}
}
