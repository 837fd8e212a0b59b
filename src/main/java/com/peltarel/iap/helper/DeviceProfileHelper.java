/*
 * Takes one snapshot of SIM, network, screen and build data from an Activity in getInstance, and
 * answers environment checks from that snapshot. Fields are filled only by getInstance, plus
 * setImsi. An instance from the plain constructor keeps null strings, zero numbers and network -1.
 * isValidEnv combines the other checks: it needs a non-emulator device, an MCC of "466", a ready
 * SIM with mobile data available, and a connected network at snapshot time.
 * isCurrentCellularAvailable is the only check that reads live state instead of the stored fields.
 */
package com.peltarel.iap.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;

public class DeviceProfileHelper {

	private String mcc;
	private String mnc;
	private String imei;
	private String simNo;
	private String osVer;
	private int heightPixel;
	private int widthPixel;
	private String packageName;
	private String imsi;
	private String udid;
	private int simState;
	private boolean cellularAvailable;
	private String cellularExtInfo;
	private String screenSize;
	private String model;// 機型
	private String product;// google_sdk表示模擬器
	private String userAgent;
	private String googleAccount;

	/**
	 * -1 means neither mobile nor Wi-Fi was connected when getInstance ran; otherwise it holds
	 * ConnectivityManager.TYPE_MOBILE or TYPE_WIFI.
	 */
	private int network = -1;

	/**
	 * Writes one "Label: value\n" line per field in a fixed order, and string concatenation prints
	 * null fields as "null". Screen size, product, user agent and Google account are left out.
	 */
	public String getAll() {
		StringBuffer appendMsg = new StringBuffer();
		appendMsg.append("Imei: " + this.getImei() + "\n")
				.append("Imsi: " + this.getImsi() + "\n")
				.append("Mcc: " + this.getMcc() + "\n")
				.append("Mnc: " + this.getMnc() + "\n")
				.append("Network: " + this.getNetwork() + "\n")
				.append("Os Ver: " + this.getOsVer() + "\n")
				.append("Model: " + this.getModel() + "\n")
				.append("Sim No: " + this.getSimNo() + "\n")
				.append("Height Pixel: " + this.getHeightPixel() + "\n")
				.append("Width Pixel: " + this.getWidthPixel() + "\n")
				.append("PackageName: " + this.getPackageName() + "\n")
				.append("udid: " + this.getUdid() + "\n")
				.append("simState: " + this.simState + "\n")
				.append("cellularAvailable: " + this.cellularAvailable + "\n")
				.append("cellularExtInfo: " + this.cellularExtInfo + "\n");
		return appendMsg.toString();
	}

	/**
	 * 是否取得台灣
	 */
	public boolean isTaiwan() {
		// mcc stays null when the SIM operator string was empty, so a device without SIM operator
		// data is never counted as matching.
		if ("466".equals(this.getMcc())) {
			return true;
		}
		return false;
	}

	/**
	 * 是否為模擬器
	 */
	public boolean isEmulator() {
		// A match on either model or product is enough to count as an emulator.
		if ("google_sdk".equals(this.model)) {
			return true;
		}
		if ("google_sdk".equals(this.product)) {
			return true;
		}
		return false;
	}

	public boolean isSIMReady() {
		// All three conditions must hold. cellularAvailable means mobile data was available, not
		// necessarily connected, when the snapshot was taken.
		return !TextUtils.isEmpty(this.imsi)
				&& simState == TelephonyManager.SIM_STATE_READY
				&& cellularAvailable;
	}

	/**
	 * 是否有網路
	 */
	public boolean isNetworkReady() {
		return network != -1;
	}

	/**
	 * 是否為合格環境
	 */
	public boolean isValidEnv() {
		// Checks run in order: emulator, then MCC, then SIM and network. The first failure returns
		// false.
		if (isEmulator()) {
			return false;
		} else if (!isTaiwan()) {
			return false;
		} else if (isSIMReady() && isNetworkReady()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Whether the mobile network (TYPE_MOBILE) is available.
	 * 
	 * @param mwpsdkActivity
	 */
	public boolean isCurrentCellularAvailable(Activity mwpsdkActivity) {
		// Queries ConnectivityManager on every call, so the result can differ from the
		// cellularAvailable field stored by getInstance. A device with no mobile NetworkInfo
		// (null) yields false.
		ConnectivityManager connectivityManager = (ConnectivityManager) mwpsdkActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobNetInfo != null) {
			return mobNetInfo.isAvailable();
		} else {
			return false;
		}
	}

	/**
	 * Builds and fills a new profile on every call, with no caching. The Activity supplies the
	 * system services, resources and content resolver.
	 */
	public static DeviceProfileHelper getInstance(Activity mwpsdkActivity) {
		DeviceProfileHelper profile = new DeviceProfileHelper();
		TelephonyManager manager = (TelephonyManager) mwpsdkActivity
				.getSystemService(Context.TELEPHONY_SERVICE);

		String simOperator = manager.getSimOperator();
		if (!TextUtils.isEmpty(simOperator)) {
			// The first three characters become mcc and the rest mnc; for example, "12345" gives
			// mcc "123" and mnc "45".
			profile.mcc = simOperator.substring(0, 3);
			profile.mnc = simOperator.substring(3, simOperator.length());
		}
		profile.imsi = manager.getSubscriberId();
		profile.imei = manager.getDeviceId();
		profile.simNo = manager.getSimSerialNumber();
		profile.simState = manager.getSimState();

		// 檢察網路狀態
		ConnectivityManager connectivityManager = (ConnectivityManager) mwpsdkActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Mobile wins when both are connected. A network must be both available and connected to
		// count, and if neither is, network keeps -1.
		if (mobNetInfo != null && mobNetInfo.isAvailable()
				&& mobNetInfo.isConnected()) {
			profile.network = ConnectivityManager.TYPE_MOBILE;
		} else if (wifiNetInfo != null && wifiNetInfo.isAvailable()
				&& wifiNetInfo.isConnected()) {
			profile.network = ConnectivityManager.TYPE_WIFI;
		}
		// Stays false and null when the device reports no mobile NetworkInfo.
		if (mobNetInfo != null) {
			profile.cellularAvailable = mobNetInfo.isAvailable();
			profile.cellularExtInfo = mobNetInfo.getExtraInfo();
		}

		// These come from display metrics, separately from screenSize below, which is read from
		// the default Display.
		profile.heightPixel = mwpsdkActivity.getResources().getDisplayMetrics().heightPixels;
		profile.widthPixel = mwpsdkActivity.getResources().getDisplayMetrics().widthPixels;
		profile.packageName = mwpsdkActivity.getPackageName();
		profile.osVer = Build.VERSION.RELEASE;
		profile.model = Build.MODEL;
		profile.product = Build.PRODUCT;
		profile.udid = Settings.System.getString(mwpsdkActivity.getContentResolver(),
				Settings.System.ANDROID_ID);
		profile.userAgent = System.getProperty("http.agent");

		// Newer releases fill a Point with getSize, and older ones use getWidth and getHeight.
		// Both store height first, such as "1920X1080".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Display display = mwpsdkActivity.getWindowManager()
					.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			profile.screenSize = height + "X" + width;
		} else {
			Display display = mwpsdkActivity.getWindowManager()
					.getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			profile.screenSize = height + "X" + width;
		}

		return profile;
	}

	public String getGoogleAccount() {
		return googleAccount;
	}

	public String getScreenSize() {
		return screenSize;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getImei() {
		return imei;
	}

	public String getMcc() {
		return mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public int getNetwork() {
		return network;
	}

	public String getModel() {
		return model;
	}

	public String getOsVer() {
		return osVer;
	}

	public String getSimNo() {
		return simNo;
	}

	public int getHeightPixel() {
		return heightPixel;
	}

	public int getWidthPixel() {
		return widthPixel;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getUdid() {
		return udid;
	}

}
