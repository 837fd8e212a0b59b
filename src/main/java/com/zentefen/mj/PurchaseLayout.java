/*
 * Hosts an in-app store page in a WebView and connects it to native payment paths: Google Play
 * billing through a v3 helper or an older billing service, and a MeasyClient transaction. Page
 * script calls the "zentefen" JavaScript interface, which parses a JSON command and posts a
 * ZenteFenMessages code to the game's shared Handler, and handleMessage carries out each code.
 * Purchase outcomes come back through listeners and the observer, which post
 * PURCHASE_GOOGLE_IAB_RESULT so handleMessage can report them to the server callback URLs, while
 * the game hears of them through notifications run on the GL thread. The success, fail and notify
 * URLs are set by a payment command before its result arrives, and a saved unfinished purchase
 * blocks new purchases until del_purchase or a successful multi-consume clears it. initialize runs
 * first, and setWebViewMargins must create the WebView before any page load or WebView message.
 */
package com.zentefen.mj;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sylelor.GSDeviceInfo;
import com.sylelor.GSSylelorSDK;
import com.sylelor.GSPermissionEnum;
import com.sylelor.GSSMSReceiver;
import com.sylelor.GSWebViewPopupLayout;
import com.zentefen.ToolBox.DebugLog;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.mj.Communication.DataProcess;
import com.zentefen.mj.Communication.GetHost;
import com.zentefen.mj.Data.ProfileData;
import com.zentefen.mj.GameInstance.ZenteFenMessages;
import com.zentefen.mj.android.R;
import com.zentefen.purchase.ZenteFenBillingService;
import com.zentefen.purchase.ZenteFenPurchaseConsts;
import com.zentefen.purchase.ZenteFenPurchaseObserver;
import com.zentefen.purchase.ZenteFenPurchaseResponseHandler;
import com.zentefen.purchaseV3.ZenteFenIabHelper;
import com.zentefen.purchaseV3.ZenteFenIabResult;
import com.zentefen.purchaseV3.ZenteFenInventory;
import com.zentefen.purchaseV3.ZenteFenPurchase;
import com.zentefen.purchaseV3.ZenteFenSkuDetails;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obtario.measy.client.MeasyClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements OnCancelListener only so the progress dialog can register it; onCancel is empty, so
 * cancelling just closes the dialog.
 */
public class PurchaseLayout extends RelativeLayout implements DialogInterface.OnCancelListener {
	/**
	 * Both debug flags gate the Log helper; while both are false it prints nothing.
	 */
	private static final boolean DEBUG_URL = false;
	private static final boolean DEBUG_LOG_OF_PURCHASE = false;
	/**
	 * Used as the log tag and compared against stack frame class names in Log.
	 */
	private static final String TAG = "PurchaseActivity2";
	
	
	/**
	 * Passed as the account and service code to MeasyClient in createMeasy.
	 */
	private static final String MEASY_SERVICE_CODE = "YOUR_MEASY_SERVICE_CODE";
	private static final String MEASY_ACCOUNT = "YOUR_MEASY_ACCOUNT";
	
	/**
	 * Static, so every instance and the static generateGooglePurchaseData see the same value; it
	 * stays false until the IAB setup listener reports success, and a failed setup sets it back to
	 * false.
	 */
	private static boolean bIABV3Enable = false;
	/**
	 * True after a game-driven PURCHASE_NATIVE_GOOGLE_IAB command; it makes result reporting
	 * return before navigating the WebView and selects NotifyNativeSendPurchase as the game
	 * notification.
	 */
	private boolean isUseNativeGoogleIAB = false;
	/**
	 * Only checkMeasyEnable sets it, and only to true; it adds bit 0x20 to payment_bits in page
	 * URLs.
	 */
	private boolean bMEASYEnable = false;

	private Context mContext;
	private ZenteFenBillingService mBillingService;
	private PurchaseObserver mPurchaseObserver;
	private ZenteFenIabHelper mHelper;
	private ProgressDialog mProgressDialog;
	private AlertDialog.Builder mAlertDialogBuilder;
	private GSWebViewPopupLayout mWebViewPopupLayout;
	private MeasyClient mMeasyClient = null;
	private GSWebView mWebView = null;
	private GSWebViewPopupLayout mTeachWebViewPopupLayout = null;
	/**
	 * Static and set to the most recent instance in initialize; popups are added to and removed
	 * from it, and the chrome client checks its visibility.
	 */
	private static RelativeLayout mContentView;
	/**
	 * 40dp in pixels; popups use it as left and right padding and half of it at top and bottom,
	 * e.g. 80px and 40px at density 2.0.
	 */
	private int mWebViewPopupPadding;
	/**
	 * Sent as drt by PURCHASE_JSCMD_REQUEST_DRT, as an empty string while null; initialize resets
	 * it to null.
	 */
	private String mDeviceReferenceToken;
	/**
	 * The three callback URLs are written by a payment command and read when the matching result
	 * message arrives; they are null until the first payment command.
	 */
	private String mGoogleBillingSuccessCallback;
	private String mGoogleBillingFailCallback;
	private String mGoogleBillingNotifyCallback;
	/**
	 * Prefix to which a received SMS body is appended before loading; del_purchase clears it.
	 */
	private String mFETSMSCallback;
	/**
	 * Armed by each home-page load and cleared at the first 100% progress, so saved purchase data
	 * is re-sent once per home load.
	 */
	private boolean mIsFirstInWeb = false;
	/**
	 * While true, an empty query string still loads the home page; that load clears it, and
	 * webviewGoHome sets it again.
	 */
	private boolean mIsFirstWebLoad = true;

	/**
	 * Scratch arrays that storeAndPassJSONArray and the multi-consume listener replace wholesale
	 * rather than append to.
	 */
	private JSONArray jAllSignatureArray = new JSONArray();
	private JSONArray jAllPurchaseArray = new JSONArray();

	/**
	 * Public and static; set to the inventory from a successful PURCHASE_SKUDETAIL_REQUEST query.
	 */
	public static ZenteFenInventory mZenteFenInventory;
	
	/**
	 * Each constructor defers to initialize, so the setup is the same however the view is created.
	 */
	public PurchaseLayout(Context context) {
		super(context);
		
		this.initialize(context);
	}

	public PurchaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.initialize(context);
	}

	public PurchaseLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.initialize(context);
	}
	
	
	/**
	 * The context is cast to Activity for the observer, so this view must be built from an
	 * Activity. The observer is registered with the response handler here and unregistered in
	 * onDestroy.
	 */
	private void initialize(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sylelor_cocos2d_web_layout, this);
		
		mContext = context;
		mContentView = this;
		
		mWebViewPopupPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage(context.getString(R.string.zentefen_purchase_loading_content));
		// Cancelling the spinner by back press calls onCancel, which adds nothing to the
		// dismissal.
		mProgressDialog.setOnCancelListener(this);
		mAlertDialogBuilder = new AlertDialog.Builder(context);
		// Alerts made from this builder can't be dismissed by back press; each one shows a single
		// OK button instead.
		mAlertDialogBuilder.setCancelable(false);
		
		// The observer gets the game's shared handler, the same one every message in this class is
		// posted to.
		mPurchaseObserver = new PurchaseObserver((Activity)context, GameInstance.getSharedInstance().getHandler());		
		mBillingService = new ZenteFenBillingService();
		mBillingService.setContext(context);
		ZenteFenPurchaseResponseHandler.register(mPurchaseObserver);
		
		jAllPurchaseArray = new JSONArray();
		jAllSignatureArray = new JSONArray();
		mDeviceReferenceToken = null;
		
		// Needs mContext for the telephony service, so it has to follow the assignment above.
		checkMeasyEnable();
		
		// Stays hidden until setIsVisible is called with zero or a negative flag.
		setVisibility(View.GONE);
	}
	
	/**
	 * MEasy is offered only when the SIM is ready and the SDK is above Lollipop (API 21); on API
	 * 21 it stays off even with a ready SIM. The check never clears the flag once it is set.
	 */
	public void checkMeasyEnable() {
		TelephonyManager telephoneManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    	Log(Log.ERROR, "Sim.State :" + ((telephoneManager.getSimState() == TelephonyManager.SIM_STATE_READY)? "YES":"NO"));
    	Log(Log.ERROR, "Build.VERSION > 10 :" + ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)? "YES":"NO"));
    	if (telephoneManager.getSimState() == TelephonyManager.SIM_STATE_READY && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
    		bMEASYEnable = true;
    	}
	}
	
	/**
	 * Any positive flag hides the layout and zero or negative shows it, e.g. 1 hides it and 0
	 * shows it.
	 */
	public void setIsVisible(int viewTypeFlag) {
		if (viewTypeFlag > 0) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
	}
	
	public boolean getIsVisible() {
		return (getVisibility() == View.VISIBLE);
	}
	
	/**
	 * The only caller of recreateWebView, so it is what first makes mWebView non-null. Float
	 * margins are truncated to int pixels, e.g. 12.9 becomes 12, and any open popup is closed
	 * afterwards.
	 */
	public void setWebViewMargins(float left, float top, float right, float bottom) {
		if (mWebView == null) {
			recreateWebView();
		}
		
		LayoutParams layoutParams = (LayoutParams) mWebView.getLayoutParams();
		layoutParams.setMargins((int) left, (int) top, (int) right, (int) bottom);

		mWebView.setLayoutParams(layoutParams);
        
        closePopupWebView();
	}
	
	/**
	 * Resumes the open popup, then calls WebView.onResume by reflection; every exception,
	 * including the NullPointerException from a null mWebView, is swallowed.
	 */
	public void onResume() {
		try {
			if (mTeachWebViewPopupLayout != null) {
				mTeachWebViewPopupLayout.onResume();
			}
			
			Class.forName("android.webkit.WebView")
			.getMethod("onResume", (Class[]) null)
			.invoke(mWebView, (Object[])null);
		} catch (Exception e) {}
	}
	
	/**
	 * Mirror of onResume: pauses the popup and then the WebView, swallowing any exception.
	 */
	public void onPause() {
		try {
			if (mTeachWebViewPopupLayout != null) {
				mTeachWebViewPopupLayout.onPause();
			}
			
			Class.forName("android.webkit.WebView")
			.getMethod("onPause", (Class[]) null)
			.invoke(mWebView, (Object[]) null);
		} catch (Exception e) {}
	}
	
	/**
	 * Releases the observer registration, the legacy billing binding, any MEasy client and the SMS
	 * receiver; the v3 helper is disposed only while the setup flag is true. The WebView is
	 * destroyed in onDetachedFromWindow instead.
	 */
	public void onDestroy() {
        ZenteFenPurchaseResponseHandler.unregister(mPurchaseObserver);
        mBillingService.unbind();
        
        if (mMeasyClient != null) {
        	mMeasyClient.release();
        }
        
        GSSMSReceiver.getInstance().unregisterSMSReceiver();
        
        if (bIABV3Enable && mHelper != null) {
	        mHelper.dispose();
	        mHelper = null;
        }
	}
	
	/**
	 * The WebView is destroyed when this view leaves its window, apart from onDestroy.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (mWebView != null) {
			mWebView.destroy();
		}
	}

	/**
	 * Dereferences mWebView, so setWebViewMargins has to have run first.
	 */
	public void setUseWideViewPort(boolean _useWideViewPort) {
		mWebView.getSettings().setUseWideViewPort(_useWideViewPort);
	}
	
	/**
	 * Returns the isApk query value, checked in order so the first match wins: "7168" when
	 * GSDeviceInfo.getEncIsDownloadFormSylelor is true, "1" for a Google Play install, "2"
	 * otherwise.
	 */
	private String getIsAPKEnc() {
		if (GSDeviceInfo.getEncIsDownloadFormSylelor()) {
			return String.valueOf(7168);
		} else if (GSDeviceInfo.getIsDownloadFromGooglePlay()) {
			return "1";
		} else {
			return "2";
		}
	}
	
	/**
	 * Maps msg.what back to a ZenteFenMessages value, and every sender here uses ordinal(), so the
	 * enum order and the senders must stay in step. Returns true in every case, unknown codes
	 * included.
	 */
	public boolean handleMessage(Message msg) {
		ZenteFenMessages zentefenMsg = ZenteFenMessages.valueOf(msg.what);
		switch (zentefenMsg) {
			case PURCHASE_PROGRESS_SHOW:
				// A non-zero arg1 shows the spinner and zero hides it; request_drt sends 1, and
				// the chrome client sends 0 half a second after a page reaches 100%.
				if (msg.arg1 != 0) {
					mProgressDialog.show();
				} else {
					mProgressDialog.dismiss();
				}
				break;
			case PURCHASE_GOOGLE_IAB_SETUP:
		    	Log(Log.DEBUG, "Creating IAB helper.");
		    	
		        mHelper = new ZenteFenIabHelper(mContext, "");		        
		        try {
		            // Setup is asynchronous, so the v3 flag only changes when this listener fires;
		            // page URLs built before then report the v3 bit as off.
		            mHelper.startSetup(new ZenteFenIabHelper.OnIabSetupFinishedListener() {
		                public void onIabSetupFinished(ZenteFenIabResult result) {
		                    if (!result.isSuccess()) {
		                        Log(Log.DEBUG, result.getResponse() + "!");
		                        bIABV3Enable = false;
		                    }
		                    else {
		                        Log(Log.DEBUG, "Setup sucessed");
		                        try {
		                        	// Each helper call in this class is preceded by flagEndAsync
		                        	// to end any async operation still marked in progress before
		                        	// the new one starts.
		                        	mHelper.flagEndAsync();
			                        // The result goes to mGotInventoryListener, which sends any
			                        // still-owned purchases to the game.
			                        mHelper.queryInventoryAsync(mGotInventoryListener);
		                        }
		                        catch(IllegalStateException ex) {}
		                        // Set even when the inventory query threw, since setup itself
		                        // succeeded.
		                        bIABV3Enable = true;
		                    }
		                }
		            });
		        }
		        catch(IllegalStateException ex) {
		        	ex.printStackTrace();
		        }
		        break;
			// arg1 0 means failure with an error string in obj; any other value means success with
			// either a ZenteFenPurchase or a ready query string in obj.
			case PURCHASE_GOOGLE_IAB_RESULT:
				String newUrl = "";
				if (msg.arg1 == 0) {
					String errorMsg = (String) msg.obj;
					// The v3 form appends success=0 right after the fail URL, so that URL must
					// already end with ? or &, while the legacy form adds the ? itself; e.g. a
					// fail URL "f?x=1&" gives "f?x=1&success=0&msg=...&rnd=N".
					if (bIABV3Enable) {
						newUrl = String.format(
								Locale.ENGLISH, "%ssuccess=0&msg=%s&rnd=%d", 
								mGoogleBillingFailCallback, URLEncoder.encode(errorMsg), GameRandom.getIntRandomZeroTo(50000));
					} else {
						newUrl = String.format(
								Locale.ENGLISH, "%s?success=0&msg=%s&rnd=%d", 
								mGoogleBillingFailCallback, URLEncoder.encode(errorMsg), GameRandom.getIntRandomZeroTo(50000));
					}
					// The fail URL is fetched in the background with an 8 second timeout, and a
					// successful response calls GSSylelorSDK.sendRetrievePaymentSocket on the GL
					// thread.
					if (mGoogleBillingFailCallback.length() > 0) {
						AsyncHttpClient client = new AsyncHttpClient();
			            client.setTimeout(8000);
			            
			            client.get(newUrl, new AsyncHttpResponseHandler() {
			            	
			            	public void onSuccess(String response) {
			            		GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
									public void run() {
										GSSylelorSDK.sendRetrievePaymentSocket();
									}
								});
			                };
			            });
			            
			            // A native purchase never navigates the WebView, so returning here skips
			            // the loadUrl at the end of the case.
			            if (isUseNativeGoogleIAB) {
			            	return true;
			            }
					}
					
				} else {
		        	// The page-load re-send of saved data and the legacy observer send the purchase query itself.
		        	ZenteFenPurchase zentefenPurchase = msg.obj instanceof ZenteFenPurchase ? (ZenteFenPurchase) msg.obj : null;
		        	// When obj is a string the token is empty, so the success and notify URLs then
		        	// carry token= with no value.
		        	String purchaseToken = zentefenPurchase == null ? "" : zentefenPurchase.getToken();
		        	
	                String u = "";
	        		if (bIABV3Enable) { 
	        			// A string obj is used as the query unchanged; a purchase object is turned
	        			// into encoded signedData and signature parameters.
	        			u = zentefenPurchase == null ? (String) msg.obj : generateGooglePurchaseData(zentefenPurchase.getOriginalJson(), zentefenPurchase.getSignature());
	            		
	            		// Saved before reporting so the page can re-send it after a reload; while
	            		// it is saved, both payment commands refuse new purchases.
	            		GameInstance.getSharedInstance().savePurchaseData(u);
	            		
	        			// With an empty success callback nothing is reported and the WebView is
	        			// left alone.
	        			if (mGoogleBillingSuccessCallback.length() == 0) {
	        				break;
	        			}
	        			newUrl = String.format(Locale.ENGLISH, 
		        				"%s?%s&PSKEY=%s&rnd=%d&token=%s", 
		        				mGoogleBillingSuccessCallback, u, ProfileData.getSessionKey(), 
		        				GameRandom.getIntRandomZeroTo(50000), purchaseToken);
	        			
	        			// The notify URL carries the token and package name, and its response is
	        			// ignored.
	        			if(mGoogleBillingNotifyCallback.length() > 0) {
	        				String notifyUrl = String.format(Locale.ENGLISH, 
			        				"%s?token=%s&packageName=%s", 
			        				mGoogleBillingNotifyCallback, purchaseToken, GameInstance.getSharedInstance().getPackageName());
	        				
	        				AsyncHttpClient client = new AsyncHttpClient();
	        	            client.setTimeout(8000);
	        	            
	        	            client.get(notifyUrl, new AsyncHttpResponseHandler() {});
	        			}
	        			
	        			if (mGoogleBillingSuccessCallback.length() > 0) {
	        				AsyncHttpClient client = new AsyncHttpClient();
	        	            client.setTimeout(8000);
	        	            
	        	            client.get(newUrl, new AsyncHttpResponseHandler() {});
	        	            
	        	            if (isUseNativeGoogleIAB) 
	        	            	return true;
	        			}
	        		} else {
	                	// The legacy query starts with the path taken from the developer payload,
	                	// and it is appended to a fixed store prefix rather than to the success
	                	// callback.
	                	u = zentefenPurchase == null ? (String) msg.obj : generateGooglePurchaseData(zentefenPurchase.getOriginalJson(), zentefenPurchase.getSignature());

	                	newUrl = String.format(
	                			Locale.ENGLISH, "https://bill.pay-portal.example/store/android/%s&PSKEY=%s&rnd=%d", 
	                			u, ProfileData.getSessionKey(), GameRandom.getIntRandomZeroTo(50000));
	        		}
		        }
		        
				Log(Log.ERROR, newUrl);		        
		        // The WebView is navigated only when both callbacks are non-empty, so a page that
		        // leaves either one empty gets no navigation.
		        if (mGoogleBillingFailCallback.length() > 0 && mGoogleBillingSuccessCallback.length() > 0) {
		        	mWebView.loadUrl(newUrl);
		        }
				break;
			// obj is a JSON array of [token, sku] pairs, e.g. [["t1","s1"],["t2","s2"]] builds two
			// purchases that are consumed in one call; an empty array consumes nothing.
			case PURCHASE_TRY_TO_CONSUME:
				String jAllString = (String)msg.obj;
				try {
					JSONArray jsonallArray =  new JSONArray(jAllString);
					List<ZenteFenPurchase> purchaseList = new ArrayList<ZenteFenPurchase>();
					
					for (int i = 0; i < jsonallArray.length(); i++) {
						JSONArray jsontempArray = jsonallArray.getJSONArray(i);
						ZenteFenPurchase tmpPurchase = new ZenteFenPurchase("inapp", "", "");
						String token = jsontempArray.getString(0);
						String sku = jsontempArray.getString(1);
						tmpPurchase.setToken(token);
						tmpPurchase.setSku(sku);
						
						purchaseList.add(tmpPurchase);
					}
					
					if (purchaseList.size() > 0) {
						mHelper.flagEndAsync();
						mHelper.consumeAsync(purchaseList, mConsumeMultiFinishedListener);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IllegalStateException ex) {
		        	ex.printStackTrace();
		        }
				break;
			// arg1 1 loads the return URL unchanged; any other value appends err_msg with obj as
			// given, so the return URL must already contain a query.
			case PURCHASE_MEASY_RESULT:
				String measyUrl = "";
				if (msg.arg1 == 1) {
					measyUrl = String.format(Locale.ENGLISH, "%s", mGoogleBillingSuccessCallback);
				} else {
					measyUrl = String.format(Locale.ENGLISH, "%s&err_msg=%s", mGoogleBillingSuccessCallback, (String)msg.obj);
				}
				Log(Log.ERROR, measyUrl);	        
		        mWebView.loadUrl(measyUrl);
				break;
			// The URL comes from the browser JS command, which has already added PSKEY and rand.
			case PURCHASE_JSCMD_BROWSER:
				mWebView.loadUrl((String) msg.obj);
				break;
			// obj is the smsto intent built by the smsapp command; when no app can take it, an
			// alert says SMS is not supported.
			case PURCHASE_JSCMD_SMSAPP:
				try {
					getContext().startActivity((Intent) msg.obj);
				} catch (ActivityNotFoundException e) {
					AlertDialog noSupportDialog	= mAlertDialogBuilder.create();
					noSupportDialog.setMessage(getContext().getString(R.string.zentefen_purchase_sms_not_support));
					noSupportDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
					noSupportDialog.show();
				}				
				break;
			// Keeps the callback prefix and registers a listener that loads prefix plus SMS body,
			// e.g. prefix "...code=" and body "1234" load "...code=1234".
			case PURCHASE_JSCMD_AUTO_FETSMS:
				mFETSMSCallback = (String) msg.obj;
				GSSMSReceiver.getInstance().setGSSMSReceiverListener(new GSSMSReceiver.GSSMSReceiverListener() {
					public void onSMSReceivedCallback(String smsBody) {
						mWebView.loadUrl(mFETSMSCallback + smsBody);
					}
				});
				break;
			// Page-driven Google purchase: clears the native flag, stores the three callback URLs,
			// then buys only when no unfinished purchase is saved.
			case PURCHASE_JSCMD_GOOGLE_IAB:
				isUseNativeGoogleIAB = false;
				AndroidPaymentParam androidPaymentParam = (AndroidPaymentParam) msg.obj;
				mGoogleBillingSuccessCallback = androidPaymentParam.mSuccessUrl;
				mGoogleBillingFailCallback = androidPaymentParam.mFailUrl;
				mGoogleBillingNotifyCallback = androidPaymentParam.mNotifyUrl;
		
				// A saved purchase means an earlier one has not been cleared yet, so the new one
				// is refused with an alert.
				if (GameInstance.getSharedInstance().loadPurchaseData() == null) {
					if (bIABV3Enable) {
						try {
							mHelper.flagEndAsync();
							// The v3 outcome arrives in mPurchaseFinishedListener, with the
							// payload attached to the purchase.
							mHelper.launchPurchaseFlow((Activity) mContext, androidPaymentParam.mProductId, GameInstance.ACTIVITY_IAB_REQUEST_CODE, mPurchaseFinishedListener, androidPaymentParam.mPayload);
						}
						catch (IllegalStateException e) {
							e.printStackTrace();
						}
					} else {
						// The legacy path buys only when billing is supported; its outcome arrives
						// through PurchaseObserver.
						if (mBillingService.checkBillingSupported()) {
			                mBillingService.requestPurchase(androidPaymentParam.mProductId, androidPaymentParam.mPayload);
			            }
					}
				} else {
					AlertDialog noSupportDialog	= mAlertDialogBuilder.create();
					noSupportDialog.setTitle(R.string.zentefen_purchase_message_title);
					noSupportDialog.setMessage(getContext().getString(R.string.zentefen_purchase_has_unfinished));
					noSupportDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
					noSupportDialog.show();
				}

				break;
			// Same purchase flow as the page command, driven by a JSON string from the game. Keys
			// are read in order, so a missing key leaves it and every later one empty, e.g. no
			// fail_url leaves the fail and notify URLs empty, and the purchase still goes ahead.
			case PURCHASE_NATIVE_GOOGLE_IAB:
				String purchasePayload = "";
				String androidPaymentProductId = "";
				String retUrl = "";
				String failUrl = "";
				String notifyUrl = "";
				try {
					JSONObject purchaseObj = new JSONObject((String)msg.obj);
					androidPaymentProductId = purchaseObj.getString("productId");
					purchasePayload = purchaseObj.getString("payload");
					retUrl = purchaseObj.getString("ret_url");
					failUrl = purchaseObj.getString("fail_url");
					notifyUrl = purchaseObj.getString("notify_url");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				isUseNativeGoogleIAB = true;
				mGoogleBillingSuccessCallback = retUrl;
				mGoogleBillingFailCallback = failUrl;
				mGoogleBillingNotifyCallback = notifyUrl;
				if (GameInstance.getSharedInstance().loadPurchaseData() == null) {
					if (bIABV3Enable) {
						try {
							mHelper.flagEndAsync();
							mHelper.launchPurchaseFlow((Activity) mContext, androidPaymentProductId, GameInstance.ACTIVITY_IAB_REQUEST_CODE, mPurchaseFinishedListener, purchasePayload);
						}
						catch (IllegalStateException e) {
							e.printStackTrace();
						}
					} else {
						if (mBillingService.checkBillingSupported()) {
			                mBillingService.requestPurchase(androidPaymentProductId, purchasePayload);
			            }
					}
				} else {
					AlertDialog noSupportDialog	= mAlertDialogBuilder.create();
					noSupportDialog.setTitle(R.string.zentefen_purchase_message_title);
					noSupportDialog.setMessage(getContext().getString(R.string.zentefen_purchase_has_unfinished));
					noSupportDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
					noSupportDialog.show();
				}
				break;
			// Stores the parameters and return URL, then starts the transaction only if
			// READ_PHONE_STATE is already granted; otherwise it asks for the permission with a
			// rationale message and returns, and a later createMeasy call reads the stored
			// parameters. Any exception is swallowed.
			case PURCHASE_JSCMD_MEASY:
				try {
					isUseNativeGoogleIAB = false;
					_measyParam = (MeasyPaymentParam) msg.obj;
					mGoogleBillingSuccessCallback = _measyParam.mReturnUrl;
					
					String[] perms = {Manifest.permission.READ_PHONE_STATE};
					if (!EasyPermissions.hasPermissions(getContext(), perms)) {
						EasyPermissions.requestPermissions((Activity)getContext(), "請授權使用讀取通話狀態以便本遊戲為您服務，按下「確定」後請再按「允許」", 
								GSPermissionEnum.READ_PHONE_STATE.ordinal(), perms);
					}else {
						createMeasy();
					}
				} catch (Exception ex) {}
				break;
			// Clearing the saved purchase unblocks new purchases; SMS auto-fill is stopped at the
			// same time.
			case PURCHASE_JSCMD_DEL_PURCHASE:
				GameInstance.getSharedInstance().savePurchaseData(null);
				mFETSMSCallback = null;
				GSSMSReceiver.getInstance().unregisterSMSReceiver();
				break;
			// Consumes one purchase that holds only sku and token; the outcome goes to
			// mConsumeFinishedListener.
			case PURCHASE_JSCMD_CONSUME_PURCHASE:
				ZenteFenPurchase purchase = (ZenteFenPurchase) msg.obj;
				
				try {
					mHelper.flagEndAsync();
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
				catch (IllegalStateException ex) {
		        	ex.printStackTrace();
		        }
				break;
			// The go_play JS command sets the lobby refresh flag before posting this, and quick
			// play then starts on the GL thread.
			case PURCHASE_JSCMD_GO_PLAY:
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					public void run() {
						ProfileData.goQuickPlay();
					}
				});
				break;
			// obj is the return URL from request_drt, which must already end with ? or &; the
			// device reference token, session key, package name and version are appended to it.
			case PURCHASE_JSCMD_REQUEST_DRT:
				String drtURLString = (String) msg.obj;
				if (drtURLString != null) {
					String url = String.format(Locale.ENGLISH, 
							"%sdrt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&rand=%d", 
							drtURLString, 
							mDeviceReferenceToken == null ? "" : mDeviceReferenceToken, 
									getContext().getPackageName(), 
									ProfileData.getSessionKey(), 
									getContext().getPackageName(), 
									GameInstance.getSharedInstance().getVersionName(), 
									GameRandom.getIntRandomZeroTo(50000));
					mWebView.loadUrl(url);
				}
				break;
			// obj is the trimmed gmoney string; "1200" posts NotifyPurchaseSuccess and sets 1200
			// on the GL thread, while "12.5" or "" throws NumberFormatException and only reaches
			// the debug log.
			case PURCHASE_JSCMD_SET_MONEY:
				try {
					final long tmoney = Long.parseLong((String) msg.obj);
					GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
						public void run() {
							ProfileData.postNotificationMessage("NotifyPurchaseSuccess");
							ProfileData.setTMoney(tmoney);
						}
					});
				} catch (NumberFormatException ex) {
					DebugLog.sendDebugLog(
							GameInstance.getSharedInstance().getPackageName(), 
							GameInstance.getSharedInstance().getVersionName(), 
							String.format("got numberformatexception in setmoney = %s", (String) msg.obj)
						);
				}
				break;
			case PURCHASE_CLOSE_POPWINDOW:
				closePopupWebView();
				break;
			// An open help popup is closed first, so the null check below always passes and a new
			// popup is built each time.
			case PURCHASE_OPEN_TEACHWINDOW:
				if (mTeachWebViewPopupLayout != null) {
					closePopupWebView();
				}
				
				if (mTeachWebViewPopupLayout == null) {
					mTeachWebViewPopupLayout = new GSWebViewPopupLayout(mWebView.getContext());
					// Full padding at the sides, half at top and bottom.
					mTeachWebViewPopupLayout.setPadding(
							mWebViewPopupPadding, 
							mWebViewPopupPadding / 2, 
							mWebViewPopupPadding, 
							mWebViewPopupPadding / 2
							);			
					
					String sessionKey = ProfileData.getSessionKey();
					String isAPKEnc = getIsAPKEnc();
					int thirdStore = GSDeviceInfo.getEncIsDownloadFromThirdStore();
					
					String helpURL = "http://www.game-service.example/app/bill_explanation/help_index.php";
					
					// game is always 5 here, as in the other page URLs; the rest carries session,
					// install and device data.
					String popupUrl = String.format(Locale.ENGLISH, 
							"%s?game=%d&PSKEY=%s&bundleID=%s&version=%s&deviceName=%s&rand=%d&machineid=%s&isApk=%s&thirdstore=%d", 
							helpURL, 5, sessionKey, 
							getContext().getPackageName(), 
							GameInstance.getSharedInstance().getVersionName(), 
							GameInstance.DEVICE_STRING, GameRandom.getIntRandomZeroTo(50000), 
							GameInstance.getSharedInstance().getDeviceUUID(), isAPKEnc, thirdStore);
					
					// The popup's close control goes through closePopupWebView like every other
					// close.
					mTeachWebViewPopupLayout.setWebViewURL(popupUrl, new OnClickListener()
					{
						public void onClick(View v) {
							closePopupWebView();
						}
					});
					
					mContentView.addView(mTeachWebViewPopupLayout, new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, 
							FrameLayout.LayoutParams.MATCH_PARENT));
					
					// The main WebView stops swallowing keys while a popup is open;
					// closePopupWebView turns this back on.
					mWebView.setSwallowKey(false);
				}
				break;
			// Same flow as the help window with a different page; both use
			// mTeachWebViewPopupLayout, so opening one closes the other.
			case PURCHASE_OPEN_MEMBERWINDOW:
				if (mTeachWebViewPopupLayout != null) {
					closePopupWebView();
				}
				
				if (mTeachWebViewPopupLayout == null) {
					mTeachWebViewPopupLayout = new GSWebViewPopupLayout(mWebView.getContext());
					mTeachWebViewPopupLayout.setPadding(
							mWebViewPopupPadding, 
							mWebViewPopupPadding / 2, 
							mWebViewPopupPadding, 
							mWebViewPopupPadding / 2
							);			
					
					String sessionKey = ProfileData.getSessionKey();
					String isAPKEnc = getIsAPKEnc();
					int thirdStore = GSDeviceInfo.getEncIsDownloadFromThirdStore();
					
					String helpURL = "http://www.game-service.example/mobile/mjpoker_viplist/";
					
					String popupUrl = String.format(Locale.ENGLISH, 
							"%s?game=%d&PSKEY=%s&bundleID=%s&version=%s&deviceName=%s&rand=%d&machineid=%s&isApk=%s&thirdstore=%d", 
							helpURL, 5, sessionKey, 
							getContext().getPackageName(), 
							GameInstance.getSharedInstance().getVersionName(), 
							GameInstance.DEVICE_STRING, GameRandom.getIntRandomZeroTo(50000), 
							GameInstance.getSharedInstance().getDeviceUUID(), isAPKEnc, thirdStore);
					
					mTeachWebViewPopupLayout.setWebViewURL(popupUrl, new OnClickListener()
					{
						public void onClick(View v) {
							closePopupWebView();
						}
					});
					
					mContentView.addView(mTeachWebViewPopupLayout, new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, 
							FrameLayout.LayoutParams.MATCH_PARENT));
					
					mWebView.setSwallowKey(false);
				}
				break;
			// obj is a String array of product ids, queried with details. E.g. ["a","b"] where
			// only "a" is known sends the game a one-object array with its ProductID, Currency,
			// AmountMicro and Price.
			case PURCHASE_SKUDETAIL_REQUEST:
				String[] skuArray = (String[]) msg.obj;
				final List<String> skuList = Arrays.asList(skuArray);
				
				
				try {
					mHelper.flagEndAsync();
					mHelper.queryInventoryAsync(true, skuList, new ZenteFenIabHelper.QueryInventoryFinishedListener() {
						// The parameter shadows the static field, which is why the assignment
						// below is qualified with the class name.
						public void onQueryInventoryFinished(ZenteFenIabResult result, ZenteFenInventory mZenteFenInventory)
			            {
			                // A failed query sends nothing to the game and leaves the static
			                // inventory unchanged.
			                if (result.isFailure()) {
			                    return;
			                }
			                
							PurchaseLayout.mZenteFenInventory = mZenteFenInventory;
							int len = skuList.size();
							JSONArray skuArray = new JSONArray();
							for (int i = 0; i < len; i++) {		
								try {
									ZenteFenSkuDetails skuDetail = mZenteFenInventory.getSkuDetails(skuList.get(i));
									if (skuDetail != null) {
										JSONObject skuObj = new JSONObject ();
										skuObj.put("ProductID", skuDetail.getSku());
										skuObj.put("Currency", skuDetail.getCurrency());
										skuObj.put("AmountMicro", skuDetail.getAmountMicro());
										skuObj.put("Price", skuDetail.getPrice());
										skuArray.put(skuObj);
									}
								} catch (Exception e)
								{
									// An exception ends the loop, but products already added are
									// still sent.
									break;
								}
							}

							// Nothing is posted when no product had details.
							if (skuArray != null && skuArray.length() > 0) {
								final String finalStr = skuArray.toString();
								if (finalStr != null) {
									GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
										public void run() {
											ProfileData.postNotificationMessageWithValue("NotifySkuDetailFinish", finalStr);
										}
									});
								}
							}
			            }
					});
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				}
				
				break;
			default:
				break;
		}
		return true;
	}
	
	/**
	 * Does nothing until a MEasy command has stored parameters. Any earlier client is released
	 * first, so only one stays live; the transaction runs without the library's own UI, and
	 * production 1 selects production while any other value passes false.
	 */
	public void createMeasy(){
		if (_measyParam != null) {
			boolean isProduction = _measyParam.mProduction == 1;
			
			
			if(mMeasyClient != null) {
				mMeasyClient.release();
			}
			
			mMeasyClient = new MeasyClient(MEASY_ACCOUNT, _measyParam.mAppKey, MEASY_SERVICE_CODE, (Activity) mContext);
			mMeasyClient.isRequireUI(false);
			mMeasyClient.executeTrx(_measyParam.mTrxNo, _measyParam.mPrice, _measyParam.mProductName, isProduction);
		}
	}
	
	/**
	 * Returns null until PURCHASE_GOOGLE_IAB_SETUP has created the helper.
	 */
	public ZenteFenIabHelper getIabHelper() {
		return mHelper;
	}
	
    /**
     * Replaces both scratch arrays with one-entry arrays and returns [[originalJson],[signature]],
     * e.g. [["{...}"],["sig"]], the shape the game receives after "iapp_bill_try_to_consume ".
     */
    public JSONArray storeAndPassJSONArray(ZenteFenPurchase purchase) {
		jAllPurchaseArray = new JSONArray();
		jAllSignatureArray = new JSONArray();
		jAllPurchaseArray.put(purchase.getOriginalJson());
		jAllSignatureArray.put(purchase.getSignature());
		
		JSONArray jAllArray = new JSONArray();
		jAllArray.put(jAllPurchaseArray);
		jAllArray.put(jAllSignatureArray);
		
		return jAllArray;
	}
	
	/**
	 * Added to page script under the name "zentefen". Its method runs on the WebView's JavaScript
	 * bridge thread, so it only builds data and posts to the shared handler or the GL thread; the
	 * handler cases touch the views.
	 */
	private static final class GSPurchaseJSInterface
	{
		@JavascriptInterface
		public void runOnAndroidJavaScript(String d) {
			try {
				JSONObject data = new JSONObject(d);
				String cmd = data.getString("cmd");
				
				Log(Log.ERROR, "JS data:" + d);
				
				// PSKEY is appended with &, so the page's URL must already carry a query.
				if (cmd.equals("browser")) {
					String url = data.getString("url");
					String sessionKey = ProfileData.getSessionKey();
					
					String newUrl = String.format(
							Locale.ENGLISH, "%s&PSKEY=%s&rand=%d", 
							url, sessionKey, 
							GameRandom.getIntRandomZeroTo(50000));
					
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							ZenteFenMessages.PURCHASE_JSCMD_BROWSER.ordinal(), 
							newUrl).sendToTarget();
				} else if (cmd.equals("set_gmoney")) {
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							ZenteFenMessages.PURCHASE_JSCMD_SET_MONEY.ordinal(), 
							data.getString("gmoney").trim()).sendToTarget();
				} else if (cmd.equals("smsapp")) {
					String message = data.getString("body");
					String number = data.getString("phone");
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format(Locale.ENGLISH, "smsto:%s", number)));
					sendIntent.putExtra("sms_body", message).putExtra("compose_mode", true);
					
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							ZenteFenMessages.PURCHASE_JSCMD_SMSAPP.ordinal(), 
							sendIntent).sendToTarget();
				} else if (cmd.equals("android_payment")) {
					AndroidPaymentParam androidPaymentParam = new AndroidPaymentParam(
							data.getString("ret_url"), 
							data.getString("fail_url"), 
							data.getString("productId"), 
							data.getString("payload"), 
							data.getString("notify_url"));
					
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							ZenteFenMessages.PURCHASE_JSCMD_GOOGLE_IAB.ordinal(), 
							androidPaymentParam).sendToTarget();
				} else if (cmd.equals("measy_payment")) {
						MeasyPaymentParam measyPaymentParam = new MeasyPaymentParam(
								data.getString("trxNo"), 
								data.getString("productName"), 
								data.getString("return_url"), 
								data.getString("appKey"), 
								data.getInt("production"), 
								Double.parseDouble(data.getString("price")));
						
						GameInstance.getSharedInstance().getHandler().obtainMessage(
								ZenteFenMessages.PURCHASE_JSCMD_MEASY.ordinal(), 
								measyPaymentParam).sendToTarget();
				} else if (cmd.equals("del_purchase")) {
					GameInstance.getSharedInstance().getHandler().sendEmptyMessage(ZenteFenMessages.PURCHASE_JSCMD_DEL_PURCHASE.ordinal());
					
					int result = data.getInt("result");
					if (result == 0) {
						GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
							public void run() {
								ProfileData.postNotificationMessage("NotifyPurchaseFail");
								
							}
						});
					}
				} else if(cmd.equals("consume_purchase")) {
					Log(Log.ERROR, "consume_purchase");
					String token = data.getString("token");
					String productId = data.getString("productId");
					
					ZenteFenPurchase purchase = new ZenteFenPurchase("inapp", "", "");
					purchase.setSku(productId);
					purchase.setToken(token);
					
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							ZenteFenMessages.PURCHASE_JSCMD_CONSUME_PURCHASE.ordinal(), 
							purchase).sendToTarget();
					
				} else if (cmd.equals("request_drt")) {
					String urlString = data.getString("return");
					
					Handler handler = GameInstance.getSharedInstance().getHandler();

					Message msg = handler.obtainMessage(ZenteFenMessages.PURCHASE_JSCMD_REQUEST_DRT.ordinal(), urlString);
					handler.sendMessage(handler.obtainMessage(ZenteFenMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 1, 0));
					handler.sendMessageDelayed(msg, 500);
				} else if (cmd.equals("auto_fill_fetsms")) {
						String fetsmsUrl = data.getString("url");
						
						GameInstance.getSharedInstance().getHandler().obtainMessage(
								ZenteFenMessages.PURCHASE_JSCMD_AUTO_FETSMS.ordinal(), 
								fetsmsUrl).sendToTarget();
				} else if (cmd.equals("go_play")) {
					GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
						public void run() {
							GameInstance.setNeedRefreshLobby(2);
						}
						});
					GameInstance.getSharedInstance().getHandler().sendEmptyMessage(ZenteFenMessages.PURCHASE_JSCMD_GO_PLAY.ordinal());
				}
			} catch (JSONException e) {
				
			}
		}
	}
	
	private final class PurchaseWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// URLs prefixed with the package name are app callbacks redirected to the web host
			if (url.startsWith(getContext().getPackageName())) {				
				Uri parsedUri = Uri.parse(url);
				if (parsedUri != null) {
					List<String> pathSegments = parsedUri.getPathSegments();
					StringBuilder strB = new StringBuilder();
					for (int i = 1; i < pathSegments.size(); i++) {
						strB.append(pathSegments.get(i));
					}
					String sessionKey = ProfileData.getSessionKey();
					String callback = String.format(
							Locale.ENGLISH, "http://www.game-portal.example/%s&PSKEY=%s&rand=%d", 
							strB.toString(), sessionKey, GameRandom.getIntRandomZeroTo(50000));
					Log(Log.DEBUG, "callback = " + callback);
					mWebView.loadUrl(callback);
				}
				// Returning true stops the WebView from loading the original URL; any other URL
				// loads normally.
				return true;
			}
			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log(Log.DEBUG, "onPageFinished url = " + url);
		}
	}
	
	private final class PurchaseWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// While the layout is hidden, progress only dismisses the spinner, so background loads
			// never show it.
			if (mContentView != null && mContentView.getVisibility() == View.GONE) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				return;
			}
			
			if (newProgress == 100) {
				Handler handler = GameInstance.getSharedInstance().getHandler();
				// A delayed hide is posted as well as the immediate dismiss below.
				handler.sendMessageDelayed(
					handler.obtainMessage(ZenteFenMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 0, 0), 
					500);
				
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// After a home-page load, saved purchase data is re-sent once as a success result
				// so it is reported again.
				if (mIsFirstInWeb) {
					String purchaseData = GameInstance.getSharedInstance().loadPurchaseData();
					if (purchaseData != null) {
						GameInstance.getSharedInstance().getHandler().obtainMessage(
								ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
								1, 0, purchaseData).sendToTarget();
					}
					mIsFirstInWeb = false;
				}
				
			} else {
				// Any progress below 100 shows the spinner if it is not already up.
				if (mProgressDialog.isShowing() == false) {
					mProgressDialog.show();
				}
			}
		}
		
		/**
		 * Handles window.open: replaces any open popup with a padded one, gives the new WebView to
		 * the transport and sends resultMsg so the window loads there; returning true tells the
		 * WebView a window was created.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// closePopupWebView removes only one popup per call, the help popup first.
			closePopupWebView();
			
			mWebViewPopupLayout = new GSWebViewPopupLayout(view.getContext());
			mWebViewPopupLayout.setPadding(
					mWebViewPopupPadding, 
					mWebViewPopupPadding / 2, 
					mWebViewPopupPadding, 
					mWebViewPopupPadding / 2
					);			
			
			mWebViewPopupLayout.setWebViewTransport((WebView.WebViewTransport) resultMsg.obj, new OnClickListener()
			{
				public void onClick(View v)
				{
					closePopupWebView();
				}
			});
			
			mContentView.addView(mWebViewPopupLayout, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, 
					FrameLayout.LayoutParams.MATCH_PARENT));
			
			resultMsg.sendToTarget();
			
			mWebView.setSwallowKey(false);
			
			return true;
		}
		
		/**
		 * An empty query loads only while mIsFirstWebLoad is set, so closing a window normally
		 * leaves the current page in place.
		 */
		@Override
		public void onCloseWindow(WebView window) {
			loadPurchaseHomePageByQueryString("");
		}
	}
	
	/**
	 * Receives the legacy billing service's callbacks; only the signed-data state change and the
	 * purchase response do anything.
	 */
	private final class PurchaseObserver extends ZenteFenPurchaseObserver {
		public PurchaseObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}
		
		@Override
		public void onBillingSupported(boolean supported) {
		}
		
		@Override
		public void onPurchaseStateChange(ZenteFenPurchaseConsts.PurchaseState purchaseState, String developerPayload, int quantity, long purchaseTime, String signature) {
		}
		
		/**
		 * Signed data is turned into the payload-based query, saved, and posted as a success
		 * result with that string as obj.
		 */
		@Override
		public void onPurchaseStateChange(String _signedData, String _signature) {
			String u = generateGooglePurchaseData(_signedData, _signature);
			GameInstance.getSharedInstance().savePurchaseData(u);
			GameInstance.getSharedInstance().getHandler().obtainMessage(
					ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
					1, 0, u).sendToTarget();
		}
		
		@Override
		public void onRequestPurchaseResponse(ZenteFenBillingService.RequestPurchase request, ZenteFenPurchaseConsts.ResponseCode responseCode) {
			// RESULT_OK sends nothing, as the signed-data callback reports the purchase; every
			// other code posts a failure with a localized message, or the code's name for unlisted
			// codes.
			switch (responseCode) {
				case RESULT_OK:
					break;
				case RESULT_USER_CANCELED:
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
							0, 0, 
							PurchaseLayout.this.getContext().getString(R.string.zentefen_purchase_google_cancel)).sendToTarget();
					break;
				case RESULT_BILLING_UNAVAILABLE:
				case RESULT_SERVICE_UNAVAILABLE:
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
							0, 0,
							PurchaseLayout.this.getContext().getString(R.string.zentefen_purchase_google_unavailable)).sendToTarget();
					break;
				case RESULT_ITEM_UNAVAILABLE:
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
							0, 0,
							PurchaseLayout.this.getContext().getString(R.string.zentefen_purchase_google_item_unavailable)).sendToTarget();
					break;
				default:
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
							0, 0, 
							responseCode.name()).sendToTarget();
					break;
			}
		}
		
		@Override
		public void onRestoreTransactionsResponse(ZenteFenBillingService.RestoreTransactions request, ZenteFenPurchaseConsts.ResponseCode responseCode) {
		}
	};
	
    ZenteFenIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new ZenteFenIabHelper.OnIabPurchaseFinishedListener() {
    	public void onIabPurchaseFinished(ZenteFenIabResult result, ZenteFenPurchase purchase) {
            Log(Log.DEBUG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Every failure posts a result with arg1 0 and a user-facing message, and codes not
            // listed fall back to the helper's own message.
            if (result.isFailure()) {
            	// 4: item unavailable, 1: user canceled, 3: billing unavailable, 7: already owned, -1005: canceled in helper
            	if (result.getResponse() == 4) {
                	GameInstance.getSharedInstance().getHandler().obtainMessage(
							ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
	                        	0, 0, PurchaseLayout.this.getContext().getString(R.string.zentefen_purchase_google_item_unavailable)).sendToTarget();
            	} else if ( result.getResponse() == 1 ) {
	        		GameInstance.getSharedInstance().getHandler().obtainMessage(
	    			  		ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
	    			  		0, 0, 
	    			  		getContext().getString(R.string.zentefen_purchase_google_cancel)).sendToTarget();
	        	} else if ( result.getResponse() == 3 ) {
	        		GameInstance.getSharedInstance().getHandler().obtainMessage(
			  				ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
			  				0, 0, 
			  				getContext().getString(R.string.zentefen_purchase_google_unavailable)).sendToTarget();
	        	} else if ( result.getResponse() == 7 ) {
	        		GameInstance.getSharedInstance().getHandler().obtainMessage(
			  				ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
			  				0, 0, 
			  				getContext().getString(R.string.zentefen_purchase_has_unfinished)).sendToTarget();
	        	} else if ( result.getResponse() == -1005 ) {
	        		GameInstance.getSharedInstance().getHandler().obtainMessage(
			  				ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
			  				0, 0, 
			  				getContext().getString(R.string.zentefen_purchase_google_cancel)).sendToTarget();
	        	} else {
	        		GameInstance.getSharedInstance().getHandler().obtainMessage(
			  				ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
			  				0, 0, 
			  				result.getMessage()).sendToTarget();
	        	}
            	
                return;
            }
            
        	// The scratch arrays are rebuilt for this purchase; the result message carries the
        	// purchase itself, so the handler can read its token.
        	final JSONArray jAllArray = storeAndPassJSONArray(purchase);
        	
        	GameInstance.getSharedInstance().getHandler().obtainMessage(
					ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
                        1, 0, purchase).sendToTarget();
        	
        	// The game receives [[json],[signature]] after "iapp_bill_try_to_consume ", under
        	// NotifyNativeSendPurchase for native purchases and NotifyFinishPurchase otherwise.
        	GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
				public void run() {
					if (isUseNativeGoogleIAB) {
						ProfileData.postNotificationMessageWithValue("NotifyNativeSendPurchase", "iapp_bill_try_to_consume " + jAllArray.toString());
					} else {
						ProfileData.postNotificationMessageWithValue("NotifyFinishPurchase", "iapp_bill_try_to_consume " + jAllArray.toString());
					}
				}
			});
        }
    };
    
    /**
     * Still-owned purchases are sent together, all JSON strings in the first array and signatures
     * in the second, in matching order; e.g. two purchases give [[j1,j2],[s1,s2]]. An empty
     * inventory sends nothing.
     */
    ZenteFenIabHelper.QueryInventoryFinishedListener mGotInventoryListener = new ZenteFenIabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(ZenteFenIabResult result, final ZenteFenInventory inventory) {
            if (result.isFailure()) {
            	Log(Log.DEBUG, "failed to query inventory");
                return;
            }
            
            List<ZenteFenPurchase> allPurchases = inventory.getAllPurchases();
            if (inventory.getAllPurchases().size() !=0) {
                // These locals shadow the fields, so the scratch fields are not touched here.
                JSONArray jAllPurchaseArray = new JSONArray();
        		JSONArray jAllSignatureArray = new JSONArray();
                for (int i = 0; i < allPurchases.size(); i++) {
        			ZenteFenPurchase purchase = allPurchases.get(i);
        								
        			jAllPurchaseArray.put(purchase.getOriginalJson());
        			jAllSignatureArray.put(purchase.getSignature());
        		}
                final JSONArray jAllArray = new JSONArray();
                jAllArray.put(jAllPurchaseArray);
                jAllArray.put(jAllSignatureArray);
                
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
        			public void run() {
        				ProfileData.postNotificationMessageWithValue("NotifyHaveOldPurchase", "iapp_bill_try_to_consume " + jAllArray.toString());
        			}
        		});
            } else {
                Log(Log.DEBUG, "all consume"); 
            }
        }
    };
    
	/**
	 * Success tells the game the consume finished; failure sends the purchase back to the game
	 * under NotifyFinishPurchase so it can be tried again.
	 */
	ZenteFenIabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new ZenteFenIabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(ZenteFenPurchase purchase, ZenteFenIabResult result) {
			if (result.isSuccess()) {
				Log(Log.DEBUG, "Consume Success");
				
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					public void run() {
						ProfileData.postNotificationMessageWithValue("NotifyConsumeFinish", "PurchaseSuccess");
					}
				});
			} else {
				Log(Log.DEBUG, "Consume Failed" + result);
				final JSONArray jAllArray = storeAndPassJSONArray(purchase);
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					public void run() {
						ProfileData.postNotificationMessageWithValue("NotifyFinishPurchase", "iapp_bill_try_to_consume " + jAllArray.toString());
					}
				});
			}
		}
	};
	
    /**
     * Results pair with purchases by index. Each success clears the saved purchase, each failure
     * adds that purchase's toString and signature to the scratch arrays, and the game is notified
     * only when at least one consume failed.
     */
    ZenteFenIabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new ZenteFenIabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<ZenteFenPurchase> purchases,
        	List<ZenteFenIabResult> results) {
        	final JSONArray jAllArray = new JSONArray();
        	jAllPurchaseArray = new JSONArray();
    		jAllSignatureArray = new JSONArray();
            for (int i = 0; i < purchases.size(); i++) {
        		ZenteFenIabResult result = results.get(i);
        		ZenteFenPurchase pur = purchases.get(i);
        		
                if (result.isSuccess()) {
                	Log(Log.DEBUG, pur.getSku() + "had consumed success");
                	GameInstance.getSharedInstance().savePurchaseData(null);
                } else {
                	jAllPurchaseArray.put(pur.toString());
					jAllSignatureArray.put(pur.getSignature());
					jAllArray.put(jAllPurchaseArray);
					jAllArray.put(jAllSignatureArray);
                }        		
            }
            
            if (jAllArray.length() > 0) {
            	GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
    				public void run() {
    					ProfileData.postNotificationMessageWithValue("NotifyFinishPurchase", "iapp_bill_try_to_consume " + jAllArray.toString());
    				}
    			});
            }
        }
    };
	
	/**
	 * Carries the page's payment command values from the JS thread to the handler.
	 */
	private static final class AndroidPaymentParam {
		public String mSuccessUrl;
		public String mFailUrl;
		public String mProductId;
		public String mPayload;
		public String mNotifyUrl;
		
		public AndroidPaymentParam(String successUrl, String failUrl, String productId, String payload, String notifyUrl) {
			mSuccessUrl = successUrl; 
			mFailUrl = failUrl;
			mProductId = productId;
			mPayload = payload;
			mNotifyUrl = notifyUrl;
		}
	}
	
	/**
	 * Carries the MEasy command values to the handler; createMeasy treats mProduction 1 as
	 * production.
	 */
	private static final class MeasyPaymentParam {
		public String mTrxNo;
		public String mProductName;
		public String mReturnUrl;
		public String mAppKey;
		public int mProduction;
		public double mPrice;
		
		public MeasyPaymentParam(String trxNo, String productName, String returnUrl, String appKey, int production, double price) {
			mTrxNo = trxNo; 
			mProductName = productName;
			mReturnUrl = returnUrl;
			mAppKey = appKey;
			mProduction = production;
			mPrice = price;
		}
	}
	
	/**
	 * The most recent MEasy parameters, kept so createMeasy can start the transaction after the
	 * permission request.
	 */
	private MeasyPaymentParam _measyParam = null;

    /**
     * The home page loads only if the first load is still pending, while the spinner is shown
     * regardless; the chrome client hides it at 100%, or at once while the layout is hidden.
     */
    public void initializeWeb() {
    	loadPurchaseHomePageByQueryString("");
    	mProgressDialog.show();
    }
    
	/**
	 * Re-arms the first-load flag so that the empty-query load goes through.
	 */
	public void webviewGoHome() {
		mIsFirstWebLoad = true;
		loadPurchaseHomePageByQueryString("");
		
		
	}
	
	/**
	 * Tears down any current WebView and builds a new one with JavaScript, popup windows, zoom and
	 * wide viewport turned on, caching off, both clients set and the "zentefen" bridge added.
	 * Hardware acceleration is switched off for it.
	 */
	private void recreateWebView() {
		if (mWebView != null) {
			removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
			
			mWebView = null;
		}
		
		mWebView = new GSWebView(mContext);
		
		addView(mWebView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes every page come from the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);  
        
        mWebView.setWebViewClient(new PurchaseWebViewClient());
		mWebView.setWebChromeClient(new PurchaseWebChromeClient());
		mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "zentefen");
		
		GameInstance.setViewLayerTypeHardwareAccelerated(mWebView, false);
		
		mWebView.requestFocus(View.FOCUS_DOWN);
		// Requests focus on touch down and up; returning false leaves the touch itself to the
		// WebView.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	switch (event.getAction()) {
			    	case MotionEvent.ACTION_DOWN:
			    	case MotionEvent.ACTION_UP:
			            if (!v.hasFocus()) {
			                v.requestFocus();
			            }
			            break;
			    }
		    	return false;
		    }
		});
	}
	
	/**
	 * An empty query loads only while mIsFirstWebLoad is set, and a non-empty one always loads.
	 * Each load arms mIsFirstInWeb so saved purchase data is re-sent once the page finishes.
	 */
	public void loadPurchaseHomePageByQueryString(String queryString) {
		if (mIsFirstWebLoad == false && queryString.length() == 0) {
			return;
		}
		
		mIsFirstWebLoad = false;
		mIsFirstInWeb = true;
		
		// payment bits: 0x1 = Google IAB v3, 0x20 = MEasy
		int paymentBits = 0;
		if (bIABV3Enable) {
			paymentBits |= 1;
		}
		
		// With both flags set payment_bits is 33; with only MEasy it is 32.
		if (bMEASYEnable) {
			paymentBits |= 0x20;
		}
		
		// The result is used as the prefix for game=, so it must end with ? or &.
		String homePageURL = GetHost.getChangeUrl("http://www.game-portal.example/mobile/bill.php?");		
		String sessionKey = ProfileData.getSessionKey();
		String needdrt = DataProcess.getNeedDrt();		
		String isAPKEnc = getIsAPKEnc();
		int thirdStore = GSDeviceInfo.getEncIsDownloadFromThirdStore();
		
		// queryString comes last after &, e.g. "tab=2" adds &tab=2, and an empty one leaves a
		// trailing &.
		String newUrl = String.format(Locale.ENGLISH, 
				"%sgame=%d&drt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&payment_version=%d&deviceName=%s&rand=%d&payment_bits=%d&machineid=%s&isApk=%s&thirdstore=%d&%s", 
				homePageURL, 5, needdrt, 
				getContext().getPackageName(), 
				sessionKey, 
				getContext().getPackageName(), 
				GameInstance.getSharedInstance().getVersionName(), 
				5, 
				GameInstance.DEVICE_STRING, GameRandom.getIntRandomZeroTo(50000), paymentBits, 
				GameInstance.getSharedInstance().getDeviceUUID(), isAPKEnc, thirdStore, 
				queryString);
		
		Log(Log.ERROR, newUrl);
		// Clears the old page before the new one loads.
		mWebView.clearView();
    	mWebView.loadUrl(newUrl);
	}
	
	/**
	 * Unlike the home load, it appends the parameters after & to the caller's URL, which must
	 * already have a query. It neither checks nor sets the first-load flags, so saved data is not
	 * re-sent after it.
	 */
	public void loadURL(String homePageURL) {
		
		// payment bits: 0x1 = Google IAB v3, 0x20 = MEasy
		int paymentBits = 0;
		if (bIABV3Enable) {
			paymentBits |= 1;
		}
		
		if (bMEASYEnable) {
			paymentBits |= 0x20;
		}
				
		String sessionKey = ProfileData.getSessionKey();
		String needdrt = DataProcess.getNeedDrt();
		String isAPKEnc = getIsAPKEnc();
		int thirdStore = GSDeviceInfo.getEncIsDownloadFromThirdStore();
		
		String newUrl = String.format(Locale.ENGLISH,
				"%s&game=%d&drt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&payment_version=%d&deviceName=%s&rand=%d&payment_bits=%d&machineid=%s&isApk=%s&thirdstore=%d", 
				homePageURL, 5, needdrt, 
				getContext().getPackageName(), 
				sessionKey, 
				getContext().getPackageName(), 
				GameInstance.getSharedInstance().getVersionName(), 
				5, 
				GameInstance.DEVICE_STRING, GameRandom.getIntRandomZeroTo(50000), paymentBits, 
				GameInstance.getSharedInstance().getDeviceUUID(), isAPKEnc, thirdStore);
		
		Log(Log.ERROR, newUrl);
		mWebView.loadUrl(newUrl);
	}
	
    /**
     * Closes at most one popup per call, the help popup first, and turns key swallowing back on
     * once no popup remains; returns whether a popup was closed.
     */
    private boolean closePopupWebView() {
		if (mTeachWebViewPopupLayout != null) {
			mContentView.removeView(mTeachWebViewPopupLayout);
			mTeachWebViewPopupLayout = null;
			
			if (mWebViewPopupLayout == null) {
				mWebView.setSwallowKey(true);
			}
			return true;
		} else if (mWebViewPopupLayout != null) {
			mContentView.removeView(mWebViewPopupLayout);
			mWebViewPopupLayout = null;

			mWebView.setSwallowKey(true);
			return true;
		}
		return false;
	}
    
    // Builds the signed-data query; for the legacy billing the callback URL follows the first 'G' in the payload.
    private static String generateGooglePurchaseData(String _signedData, String _signature) {
    	String u = null;
		try {
			// Legacy form: takes the first order's developerPayload, drops everything up to and
			// including the first 'G', then appends encoded signedData and signature. E.g. payload
			// "xGpath/a.php" gives "path/a.php?signedData=...&signature=...", and a payload
			// without 'G' is used whole.
			if (bIABV3Enable == false) {
				JSONObject jsonSignedData = new JSONObject(_signedData);
				JSONArray jsonArrayOrders = jsonSignedData.optJSONArray("orders");
				if (jsonArrayOrders.length() > 0) {
					JSONObject jsonOrder = jsonArrayOrders.optJSONObject(0);
					if (jsonOrder != null) {
						// With no payload the result stays null.
						u = jsonOrder.optString("developerPayload", null);
						if (u != null) {
							String prefix = "G";
							int index = u.indexOf(prefix.charAt(0));
							if (index >= 0) {
								try {
									u = u.substring(index + prefix.length());
								} catch (IndexOutOfBoundsException e) {}
							}
							u += "?signedData=" + URLEncoder.encode(_signedData);
							u  += "&signature=" + URLEncoder.encode(_signature);
						}
					}
				}
			} else {
				// The v3 form is just the two encoded parameters with no path; handleMessage joins
				// it to the success callback after a ?.
				u  = "signedData=" + URLEncoder.encode(_signedData);
				u += "&signature=" + URLEncoder.encode(_signature);
			}
		} catch (JSONException e) {}
		return u;
    }

	/**
	 * Prints only when a debug flag is set, adding method, file and line of the first stack frame
	 * whose class name differs from TAG.
	 */
	private static void Log(int priority, String msg) {
		if (DEBUG_LOG_OF_PURCHASE || DEBUG_URL) {			
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

			String callerClassName = "";
			String callerMethodName = "";
			int callerLineNumber = -1;
			String callerPathName = "";
			for (int i = 1; i < stackTrace.length; i++){
				StackTraceElement st = stackTrace[i];
				String stackClassName = st.getClassName().toString();
				if (stackClassName.equals(TAG) == false) {
					callerClassName = stackClassName;
					callerMethodName = st.getMethodName().toString();
					callerLineNumber = st.getLineNumber();
					callerPathName =  st.getFileName().toString();
					break;
				}
			}
			
			Log.println(priority, TAG, msg + " (" + callerMethodName + '-' + callerPathName + '-' + callerLineNumber + ')');
		}
	}

	/**
	 * Required by OnCancelListener for the progress dialog; nothing extra happens when it is
	 * cancelled.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
	}


}
