/*
 * Starts a payment transaction by packing the merchant credentials and the per-transaction details
 * into an Intent, then launching one of two gate activities for a result under
 * REQUESTCODE_EXECUTE_TRX. The constructor fixes the credentials and the host activity and
 * resolves the app label once. isRequireUI chooses which gate screen the next executeTrx launches.
 * The gate answers with one of the TRX_RESULT_* codes as the result code, plus the two
 * TRX_RESULT_PARAM_* extras. release nulls the credentials and the activity, so executeTrx throws
 * after it.
 */
package com.obtario.measy.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.obtario.measy2app.GateActivity;
import com.obtario.measy2app.GateNonUIActivity;
import com.obtario.measy2app.util.SimInfo;

public class MeasyClient {
	/**
	 * Request code passed to startActivityForResult; the host's onActivityResult compares against
	 * it to pick out the gate's answer.
	 */
	public static final int REQUESTCODE_EXECUTE_TRX = 55968;
	
	/**
	 * Intent extra keys read on the gate side; each key pairs with one putExtra call in
	 * executeTrx.
	 */
	public static final String PARAM_ACCOUNT = "param_account";
	public static final String PARAM_APPKEY = "param_appkey";
	public static final String PARAM_SERVICECODE = "param_servicecode";
	public static final String PARAM_PRICE = "param_price";
	public static final String PARAM_PRODUCTNAME = "param_productname";
	public static final String PARAM_TRXNO = "param_trxno";
	public static final String PARAM_PRODUCTION = "param_production";
	public static final String PARAM_APPLICATIONNAME = "param_applicationname";
	
	/**
	 * Extra keys on the result intent: the caller's own trxNo echoed back, and the number assigned
	 * on the gate side.
	 */
	public static final String TRX_RESULT_PARAM_TRXNO = "trx_result_param_trxno";
	public static final String TRX_RESULT_PARAM_MEASY_TRXNO = "trx_result_param_measy_trxno";
	
	/**
	 * 扣款成功
	 */
	public static final int TRX_RESULT_STATUS_SUCCESS = 200;
	/**
	 * 取消
	 */
	public static final int TRX_RESULT_STATUS_USER_CANCEL = 201;
	/**
	 * 扣款过程中断
	 */
	public static final int TRX_RESULT_ERROR_INTERRUPT = 998;
	/**
	 * 未知错误
	 */
	public static final int TRX_RESULT_ERROR_UNKNOWN = 999;
	/**
	 * 扣款失败
	 */
	public static final int TRX_RESULT_ERROR_OP = 101;
	/**
	 * 交易过期
	 */
	public static final int TRX_RESULT_ERROR_TRX_EXPIRED = 100;
	/**
	 * 目前无任何可支持的付费渠道
	 */
	public static final int TRX_RESULT_ERROR_PAYMENT_NOT_SUPPORT = 102;
	/**
	 * 账户余额不足
	 */
	public static final int TRX_RESULT_ERROR_OVER_CREDIT = 103;
	/**
	 * 无权处理
	 */
	public static final int TRX_RESULT_ERROR_USER_AUTHORIZED = 104;
	/**
	 * 用户未认证
	 */
	public static final int TRX_RESULT_ERROR_USER_AUTHENTICATED = 105;
	/**
	 * 返回提问
	 */
	public static final int TRX_RESULT_ERROR_USER_FEEDBACK = 106;
	/**
	 * IMSI单纯确认
	 */
	public static final int TRX_RESULT_ERROR_USER_CONFIRM_IMSI = 107;
	/**
	 * 密码错误请重新认证
	 */
	public static final int TRX_RESULT_ERROR_USER_AUTHENTICATED_PASSWORD = 108;
	public static final int TRX_RESULT_ERROR_APPKEY_INVALID = 109;
	public static final int TRX_RESULT_ERROR_NONACTIVE = 110;
	/**
	 * 参数错误
	 */
	public static final int TRX_RESULT_ERROR_PARAM_INVALID = 400;
	/**
	 * 没有SIM卡
	 */
	public static final int TRX_RESULT_ERROR_NON_SIM = 401;
	/**
	 * 网络错误
	 */
	public static final int TRX_RESULT_ERROR_NETWORK = 402;
	/**
	 * 手机号码错误
	 */
	public static final int TRX_RESULT_ERROR_MSISDN_CONFIRM = 403;
	/**
	 * 模拟器环境
	 */
	public static final int TRX_RESULT_ERROR_EMULATOR = 404;
	/**
	 * 手机不属于台湾
	 */
	public static final int TRX_RESULT_ERROR_COUNTRY = 405;
	
	public static final int TRX_RESULT_STATUS_SYSTEM_UNAVAILABLE = 500;
	
	/**
	 * Cleared by release; executeTrx checks account, appKey and activity, so a released client
	 * cannot start a transaction.
	 */
	private String account;
	private String appKey;
	private String serviceCode;
	private String applicationName;
	private Activity activity;
	/**
	 * Taken from the application context in the constructor, and kept across release, unlike the
	 * activity.
	 */
	private PackageManager pm;
	/**
	 * True picks GateActivity and false picks GateNonUIActivity; the constructor sets it to true.
	 */
	private boolean isRequireUI; 
	
	public MeasyClient(String account, String appKey, String serviceCode, Activity activity) {
		this.account = account;
		this.appKey = appKey;
		this.serviceCode = serviceCode;
		this.activity = activity;
		this.pm = activity.getApplicationContext().getPackageManager();
		
		isRequireUI = true;
		
		// Looks up this package's own label so the gate can display it; a NameNotFoundException
		// leaves info null, and the label falls back to "(unknown)".
		ApplicationInfo info;
		try {
		    info = pm.getApplicationInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		    info = null;
		}
		applicationName = (String)(info != null ? pm.getApplicationLabel(info) : "(unknown)");
	}
	
	public void executeTrx(String trxNo, double price, String productName, boolean isProduction) throws MeasyException {
		// account, appKey and activity are required; serviceCode is not checked and is passed on
		// as it is.
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(appKey) || activity == null) throw new MeasyException("executeTrx", "error_param_not_exist", "error_param_not_exist");
		// Rejects an empty trxNo or productName and any price of zero or below, e.g. 0.0 or -5.0;
		// a price of 30.0 passes.
		if (TextUtils.isEmpty(trxNo) || price <= 0 || TextUtils.isEmpty(productName)) throw new MeasyException("executeTrx", "error_param_invalid", "error_param_invalid");

		Intent intent;
		// The class is chosen at call time, so an isRequireUI call made after construction still
		// applies to the next transaction.
		if (isRequireUI) intent = new Intent(activity, GateActivity.class);
		else intent = new Intent(activity, GateNonUIActivity.class);
		intent.putExtra(PARAM_ACCOUNT, account);
		intent.putExtra(PARAM_APPKEY, appKey);
		intent.putExtra(PARAM_SERVICECODE, serviceCode);
		intent.putExtra(PARAM_PRICE, price);
		intent.putExtra(PARAM_PRODUCTNAME, productName);
		intent.putExtra(PARAM_TRXNO, trxNo);
		intent.putExtra(PARAM_PRODUCTION, isProduction);
		intent.putExtra(PARAM_APPLICATIONNAME, applicationName);
		// The outcome arrives later in the host activity's onActivityResult; this method returns
		// as soon as the gate is launched.
		activity.startActivityForResult(intent, REQUESTCODE_EXECUTE_TRX);
	}
	
	/**
	 * After this, executeTrx throws error_param_not_exist; pm and applicationName are kept.
	 */
	public void release() {
		account = null;
		appKey = null;
		serviceCode = null;
		activity = null;
	}
	
	/**
	 * Needs an available SIM whose mobile country code is 466. An operator code, when present,
	 * must also begin with 466: 46692 passes and 44010 fails. An empty operator code passes.
	 */
	public boolean isValidEnv() {
		SimInfo si = SimInfo.getInstance(activity);

		if (!si.isAvailable(activity)) return false;
		// 466 is Taiwan's mobile country code
		if (!"466".equals(si.info.mcc)) return false;
		String operatorCode = si.info.operator;
		if (!TextUtils.isEmpty(operatorCode) && !operatorCode.startsWith("466")) return false;
		
		return true;
	}
	
	/**
	 * A setter despite its is-prefix; it affects only executeTrx calls made after it.
	 */
	public void isRequireUI(boolean isRequireUI) {
		this.isRequireUI = isRequireUI;
	}
	
	/**
	 * Fixed version string of this client; it does not depend on any instance.
	 */
	public static String getVersion() {
		return "3.0";
	}
}
