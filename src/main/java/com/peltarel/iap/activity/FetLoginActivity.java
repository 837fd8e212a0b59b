/*
 * Runs a phone-number login and payment flow driven by TransactionManager, and hands its outcome
 * back to the caller through setResult and finish. onCreate builds the manager and starts
 * QueryMsisdnTask to read the SIM number. init rebuilds the whole screen from the manager's
 * status, choosing a login form or a result screen and wiring its buttons. LoginTask rechecks the
 * number and requests payment off the UI thread, then either rebuilds the screen or opens a dialog
 * through showResult, whose buttons route through Action to sendResult. The Finish flag and
 * tempPwd carry a typed password across pause and resume until a result is on its way.
 */
package com.peltarel.iap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.peltarel.iap.R;
import com.peltarel.iap.client.FetClient;
import com.peltarel.iap.client.FetException;
import com.peltarel.iap.core.TransactionManager;
import com.peltarel.iap.ui.GeneralLayout;
import com.peltarel.iap.ui.LoginLayout;
import com.peltarel.iap.ui.LoginResultLayout;

import java.util.Date;

public class FetLoginActivity extends Activity {
	/**
	 * Holds the Class's toString, such as "class com.peltarel.iap.activity.FetLoginActivity", and
	 * serves as the log tag in QueryMsisdnTask.
	 */
	private String tag = this.getClass().toString();
	/**
	 * The content view that GeneralLayout supplies. It is replaced on each init and cast to
	 * LoginLayout or LoginResultLayout depending on the manager's status at that moment.
	 */
	private LinearLayout content_LinearLayout;
	private GeneralLayout linearLayout;
	private CheckBox chk_Edit;
	private EditText pwd_Edit;
	private TransactionManager transactionManager;
	private AlertDialog resultDialog;
	private ProgressDialog loadingDialog;
	/**
	 * Written by QueryMsisdnTask on its background thread and read on the UI thread. When true,
	 * the checkbox is locked and the login click no longer demands that it be ticked.
	 */
	private boolean mpayReg;
	/**
	 * The last login form shown. The status-5 confirm pays again with its password and checkbox,
	 * as the result screen has neither.
	 */
	private LoginLayout loginLayout;
	
	//定义Title按钮事件.
	private final int ACTION_CLOSE_DIALOG = 1;
	//定义Dialog按钮事件.
	private final int ACTION_ERROR_NETWORK = 2;
	/**
	 * Button codes that showResult passes to Action. A button with no code reads 0 from the
	 * Bundle, which matches none of them.
	 */
	private final int ACTION_CANCEL_CONFIRM = 3;
	private final int ACTION_RETRY = 4;
	private final int ACTION_ERROR_OP = 5;
	private final int ACTION_ERROR_NONACTIVE = 6;
	private final int ACTION_ERROR_OTHER = 7;
	private final int ACTION_ERROR_MISMATCH_MSISDN = 8;
	/**字型大小.*/
	private String FontSize = "SMALL";
	/**
	 * The password saved in onPause and written back in onResume, because init always builds a
	 * fresh login form with an empty field.
	 */
	private String tempPwd = "";
	/**
	 * Once true, onPause stops saving the password. It is set by sendResult and by every Action
	 * except ACTION_CLOSE_DIALOG.
	 */
	private boolean Finish = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (transactionManager == null) {
			try {
				// The constructor can throw FetException. In that case transactionManager stays
				// null and the catch below ends the activity.
				transactionManager = new TransactionManager(this);
	
				Intent iLog = getIntent();
				String param_msisdn = null;
				if (iLog.getExtras().containsKey("param_msisdn")) {
					param_msisdn = iLog.getExtras().getString("param_msisdn");
				}
				// 取得SIM卡資訊.
				QueryMsisdnTask queryMsisdnTask = new QueryMsisdnTask();
				// The first screen is built by onResume, which follows onCreate. The task's
				// onPostExecute then reads content_LinearLayout, so it relies on init having run.
				queryMsisdnTask.execute();
			} catch (FetException e) {
				e.printStackTrace();
				
				Bundle statusData = new Bundle();
				// A missing SIM and any other construction failure both end with
				// RESULT_STATUS_ERROR_OTHER, and differ only in returnCode and statusDesp.
				if(e.getErrorCode().equals("error_param_non_imsi")) {
					Log.e("error", "ERROR_PARAM_NON_SIM");
					statusData.putString("returnCode", "error_param_non_imsi");
					statusData.putString("statusDesp", getApplicationContext().getResources().getString(R.string.error_param_non_sim));
				}else {
					Log.e("error", "ERROR_INVALID_PARAM");
					statusData.putString("returnCode", "error_invalid_param");
					statusData.putString("statusDesp", getApplicationContext().getResources().getString(R.string.error_param_invalid));
				}

				Intent iResult = new Intent();
				iResult.putExtras(statusData);

				// Because transactionManager is still null, onResume skips init and no screen is
				// built before the activity closes.
				this.setResult(FetClient.RESULT_STATUS_ERROR_OTHER, iResult);
				this.finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The password is only kept while the login form is showing and no result has been chosen.
		if(!Finish) {
			if(content_LinearLayout instanceof LoginLayout) {
				tempPwd = ((LoginLayout)content_LinearLayout).getPwd();
			}
		}
	}
	
	protected void onResume() {
		super.onResume();		
		if(transactionManager !=null){
			
			// While the manager reports LOADING, the current screen is left as it is.
			if (transactionManager.getStatus() != TransactionManager.LOADING) {
				// 初始化畫面.
				init();
				// Restores the password saved in onPause into the login form that init has just
				// created.
				if(content_LinearLayout instanceof LoginLayout) {
					((LoginLayout)content_LinearLayout).setPwd_Edit(tempPwd);
				}
				//若已绑定快速通行证，勾选框预设勾选，使用者不能取消勾选.----------------------------------------------------
			  	if(mpayReg && transactionManager.getStatus() == TransactionManager.LOGIN){
			  		System.out.println("進入onResume flag.");
			  		((LoginLayout) content_LinearLayout).disableChkBox();
			  	}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("onKeyDown", String.valueOf(keyCode));
		// Back opens a confirm dialog, and returning true stops the system from closing the
		// activity. Cancel only closes the dialog. OK sends a result chosen by status: for
		// example, RESULT_OTP picks ACTION_ERROR_OP, which Action turns into "error_op" and
		// sendResult reports as RESULT_STATUS_ERROR_OTHER. Any unlisted status sends
		// "error_user_cancel".
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Message msg = Message.obtain();
			msg.getData().putString("Title", getApplicationContext().getResources().getString(R.string.dialog_title));
			msg.getData().putString("Message", getApplicationContext().getResources().getString(R.string.dialog_cancel_confirm));
			msg.getData().putString("NegativeButtonName", getApplicationContext().getResources().getString(R.string.button_cancel));
			msg.getData().putInt("NegativeButtonAction", ACTION_CLOSE_DIALOG);
			msg.getData().putString("PositiveButtonName", getApplicationContext().getResources().getString(R.string.button_ok));
			int PositiveButtonAction = ACTION_CANCEL_CONFIRM;
			if (transactionManager.getStatus() == TransactionManager.NONACTIVE_ERROR)
				PositiveButtonAction = ACTION_ERROR_NONACTIVE;
			else if (transactionManager.getStatus() == TransactionManager.RESULT_ERROR)
				PositiveButtonAction = ACTION_ERROR_OTHER;
			else if (transactionManager.getStatus() == TransactionManager.RESULT_OTP)
				PositiveButtonAction = ACTION_ERROR_OP;
			msg.getData().putInt("PositiveButtonAction", PositiveButtonAction);
			showResult(msg);
			return(true);
		}
		
		return (super.onKeyDown(keyCode, event));
	}
	
	public void init() {

		// Each call builds a new GeneralLayout with the current FontSize and status, so the screen
		// always reflects the manager's present state.
		linearLayout = new GeneralLayout(this, this, FontSize, transactionManager);
		content_LinearLayout = linearLayout.getContent_LinearLayout();

		if (transactionManager.getStatus() == TransactionManager.LOGIN) {

			loginLayout = (LoginLayout) content_LinearLayout;
			((LoginLayout) content_LinearLayout).setAccount_Edit(transactionManager.getMsisdn());

			((LoginLayout) content_LinearLayout).setLogin_ButtonOnclick(new View.OnClickListener() {
				
				public void onClick(View v) {
					String pwd = ((LoginLayout) content_LinearLayout).getPwd();
		             boolean chk = ((LoginLayout) content_LinearLayout).isChecked();
					// Checks run in order: an empty password comes first, then a missing checkbox
					// tick, and only after both does payment start.
					if (TextUtils.isEmpty(pwd)) {
						// 非法性檢查. (Pwd). // 判斷是否虛線輸入密碼.
						Message msg = Message.obtain();
						Bundle b = new Bundle();
						b.putString("Title", getApplicationContext().getResources().getString(R.string.dialog_title));
						b.putString("Message", getApplicationContext().getResources().getString(R.string.dialog_not_input_pwd));
						b.putString("PositiveButtonName", getApplicationContext().getResources().getString(R.string.button_ok));
						b.putBoolean("Cancelable", false);
						msg.setData(b);
						showResult(msg);
						
					}
					
					else if (mpayReg == false && chk == false){
						
						Message msg = Message.obtain();
						Bundle b = new Bundle();
						b.putString("Title", getApplicationContext().getResources().getString(R.string.dialog_mpay_checked_title));
						b.putString("Message", getApplicationContext().getResources().getString(R.string.dialog_not_checked));
						b.putString("PositiveButtonName", getApplicationContext().getResources().getString(R.string.button_ok));
						b.putBoolean("Cancelable", false);
						msg.setData(b);
						showResult(msg);
					}
					else {
		                   LoginTask loginTask = new LoginTask();
						   // The task receives the password first and the checkbox as "Y" or "N"
						   // second, in the order that doInBackground reads them.
						   loginTask.execute(pwd, chk?"Y":"N");
                             }
				}
			});
		} else if (transactionManager.getStatus() == TransactionManager.RESULT_ERROR_RELOGIN) {

			((LoginResultLayout) content_LinearLayout).setConfirm_ButtonOnclick(new View.OnClickListener() {
				
				public void onClick(View v) {
					// After backLogin the SIM number is queried again and the screen is rebuilt
					// from the status that backLogin leaves.
					transactionManager.backLogin();
					QueryMsisdnTask queryMsisdnTask = new QueryMsisdnTask();
			  		queryMsisdnTask.execute();
					init();
				}
			});
		} else if (transactionManager.getStatus() == TransactionManager.RESULT_SUCESS) {
			((LoginResultLayout) content_LinearLayout).setConfirm_ButtonOnclick(new View.OnClickListener() {
				
				public void onClick(View v) {
					// sendResult maps "result_auth_sucess" to RESULT_STATUS_AUTH_SUCCSS.
					sendResult("result_auth_sucess");
				}
			});
		} else if (transactionManager.getStatus() == TransactionManager.RESULT_OTP) {
			((LoginResultLayout) content_LinearLayout).setConfirm_ButtonOnclick(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The result screen has no fields of its own, so the password and tick come
					// from the form stored in loginLayout.
					String pwd = loginLayout.getPwd();
		             boolean chk = loginLayout.isChecked();
					//開始繳費.
					LoginTask loginTask = new LoginTask();
					loginTask.execute(pwd, chk?"Y":"N");
				}
			});
		} else if (transactionManager.getStatus() == TransactionManager.NONACTIVE_ERROR) {
			((LoginResultLayout) content_LinearLayout).setConfirm_ButtonOnclick(new View.OnClickListener() {
				
				public void onClick(View v) {
					sendResult("error_nonactive");
				}
			});
		} else {

			((LoginResultLayout) content_LinearLayout).setConfirm_ButtonOnclick(new View.OnClickListener() {
				
				public void onClick(View v) {
					// sendResult maps "result_auth_error" to RESULT_STATUS_AUTH_ERROR. Every other
					// status string maps to RESULT_STATUS_ERROR_OTHER.
					sendResult("result_auth_error");
				}
			});
		}
		
		linearLayout.setBig_ButtonOnclick(new View.OnClickListener() {
			
			public void onClick(View v) {
				// init reads FontSize when it builds the next GeneralLayout. The SIM query is
				// repeated so that the rebuilt form gets its account number again.
				FontSize = "BIG";
				QueryMsisdnTask queryMsisdnTask = new QueryMsisdnTask();
		  		queryMsisdnTask.execute();
				init();
			}
		});

		linearLayout.setSmall_ButtonOnclick(new View.OnClickListener() {
			
			public void onClick(View v) {
				FontSize = "SMALL";
				QueryMsisdnTask queryMsisdnTask = new QueryMsisdnTask();
		  		queryMsisdnTask.execute();
				init();
			}
		});
		
		// The content view is replaced entirely, so listeners set by earlier init calls go with
		// the old views.
		super.setContentView(linearLayout.getLayout());
	}
	
	private void showLoading() {
		
		// Any spinner still showing is dismissed first, so that loadingDialog always refers to the
		// one on screen.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		loadingDialog = new ProgressDialog(FetLoginActivity.this);
		loadingDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setTitle(getApplicationContext().getResources().getString(R.string.dialog_title));
		loadingDialog.setIcon(android.R.drawable.ic_dialog_info);
		loadingDialog.show();
	}
	
	private void showResult(Message msg) {

		// Closes the spinner from a running task before the result dialog appears.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		String Title = msg.getData().getString("Title");
		String Message = msg.getData().getString("Message");
		String NegativeButtonName = msg.getData().getString("NegativeButtonName");
		final int NegativeButtonAction = msg.getData().getInt("NegativeButtonAction");
		String PositiveButtonName = msg.getData().getString("PositiveButtonName");
		final int PositiveButtonAction = msg.getData().getInt("PositiveButtonAction");

		AlertDialog.Builder ab = new AlertDialog.Builder(FetLoginActivity.this);
		// The dialog closes only through its buttons. A button name that is missing or empty
		// leaves that button out.
		ab.setCancelable(false);
		ab.setMessage(Message).setTitle(Title);
		ab.setIcon(android.R.drawable.ic_dialog_info);
		if (!TextUtils.isEmpty(PositiveButtonName))
			ab.setPositiveButton(PositiveButtonName,
				new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							Action(PositiveButtonAction);
						}
					});
		if (!TextUtils.isEmpty(NegativeButtonName))
			ab.setNegativeButton(NegativeButtonName,
				new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							Action(NegativeButtonAction);
						}
					});
		resultDialog = ab.create();
		resultDialog.show();
	}
	
	private void Action(int act) {
		// Finish is preset to true and cleared only for a plain close, so even a button with no
		// code (0) sets it.
		Finish = true;
		if (act == ACTION_CLOSE_DIALOG)
			Finish = false;
		else if (act == ACTION_CANCEL_CONFIRM)
			sendResult("error_user_cancel");
		else if (act == ACTION_ERROR_NETWORK || act == ACTION_ERROR_OP || act == ACTION_ERROR_MISMATCH_MSISDN || act == ACTION_ERROR_NONACTIVE || act == ACTION_ERROR_OTHER) {
			String ErrorResultString = "error_network";
			if (act == ACTION_ERROR_OP)
				ErrorResultString = "error_op";
			else if (act == ACTION_ERROR_MISMATCH_MSISDN)
				ErrorResultString = "error_mismatch_msisdn";
			else if (act == ACTION_ERROR_NONACTIVE)
				ErrorResultString = "error_nonactive";
			else if (act == ACTION_ERROR_OTHER)
				ErrorResultString = "error_other";
				
			sendResult(ErrorResultString);
		}
		else if (act == ACTION_RETRY) {
			// A retry goes back to login and rebuilds the form without querying the SIM number
			// again.
			transactionManager.backLogin();
			init();
		}
	}
	
	private void sendResult(String status) {
		Intent iResult = new Intent();
		// The extras come from the manager for the given status, and the result code is chosen
		// from the same status string.
		iResult.putExtras(transactionManager.getResultData(status));
		if (status.equals("result_auth_sucess"))
			this.setResult(FetClient.RESULT_STATUS_AUTH_SUCCSS, iResult);
		else if (status.equals("result_auth_error"))
			this.setResult(FetClient.RESULT_STATUS_AUTH_ERROR, iResult);
		else
			this.setResult(FetClient.RESULT_STATUS_ERROR_OTHER, iResult);
		Finish = true;
		this.finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is not rebuilt on orientation or keyboard changes.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
		}
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
		}

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("onDestroy", "DEL Activity");
	}
	
	
	/**
	 * 負責繳費.
	 *
	 */
	public class LoginTask extends AsyncTask<String, Integer, Integer>{
		/**
		 * Used only to log how long the payment call took.
		 */
		private Date startTimeDate;
		private Date endTimeDate;
		//定義AsyncTask回傳值.
		/**成功(0).*/
		private final int SUCCESS = 0;
		/**網路異常(1).*/
		private final int ERROR_NETWORK = 1;
		/**營運商與Proxy異常(2).*/
		private final int ERROR_OP = 2;
		/**其他異常(4).*/
		private final int ERROR = 4;
		/**輸入手機與SIM卡不一致(5).*/
		private final int ERROR_MISMATCH_MSISDN = 5;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startTimeDate = new Date(System.currentTimeMillis());
			showLoading();
		}

		@Override
		protected Integer doInBackground(String... params) {
			String pwd = params[0];
			String chk = params[1];

			try {					
				// The SIM number is fetched again before paying. The mpay flag that requestMsisdn
				// returns is not used here.
				transactionManager.requestMsisdn(); //再次認證门號是否有變更.
				String msisdnFromCSP = transactionManager.getMsisdnFromCSP();  //取出MSISDN.
				// The two numbers must be equal, so the emptiness check only rejects both being
				// empty. For example, "" and "" give ERROR_MISMATCH_MSISDN instead of a payment
				// request.
				if(msisdnFromCSP.equals(transactionManager.getMsisdn()) && (!TextUtils.isEmpty(msisdnFromCSP) || !TextUtils.isEmpty(transactionManager.getMsisdn()))){
					transactionManager.requestPayment(pwd, chk);
				}else{
				  return ERROR_MISMATCH_MSISDN;
				}
				
			} catch (FetException e) {
				Log.e("ErrorCode", e.getMessage());
				// Maps the manager's error codes onto this task's return values. Any code not
				// listed becomes ERROR.
				if ("error_network".equals(e.getErrorCode())) {
					return ERROR_NETWORK;
				} else if ("error_op".equals(e.getErrorCode())) {
					return ERROR_OP;
				}else if("error_mismatch_msisdn".equals(e.getErrorCode())) {
			 		return ERROR_MISMATCH_MSISDN;
				}else {
					return ERROR;
				}
			} finally {
				Log.e("End", "Finish calling FET IAP Module.");
			}
		
			// Reached only when requestPayment returns without throwing.
			return SUCCESS;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			endTimeDate = new Date(System.currentTimeMillis());
			Log.e("call API time", String.valueOf(endTimeDate.getTime() - startTimeDate.getTime()));
			loadingDialog.dismiss();
			if(result == SUCCESS) {
				
				// Success shows whatever result screen the manager's new status selects.
				init();
				
			} else if (result == ERROR_NETWORK) {

				Message msg = Message.obtain();
				msg.getData().putString("Title", getApplicationContext().getResources().getString(R.string.dialog_title));
				msg.getData().putString("Message", getApplicationContext().getResources().getString(R.string.dialog_error_network));
				msg.getData().putString("PositiveButtonName", getApplicationContext().getResources().getString(R.string.button_ok));
				// A network error offers OK to retry from the login form, or Cancel to send
				// "error_user_cancel".
				msg.getData().putInt("PositiveButtonAction", ACTION_RETRY);
				msg.getData().putString("NegativeButtonName", getApplicationContext().getResources().getString(R.string.button_cancel));
				msg.getData().putInt("NegativeButtonAction", ACTION_CANCEL_CONFIRM);
				showResult(msg);
			} else if (result == ERROR_OP) {
				Message msg = Message.obtain();
				msg.getData().putString("Title", getApplicationContext().getResources().getString(R.string.dialog_title));
				msg.getData().putString("Message", getApplicationContext().getResources().getString(R.string.error_op));
				msg.getData().putString("PositiveButtonName", getApplicationContext().getResources().getString(R.string.button_ok));
				msg.getData().putInt("PositiveButtonAction", ACTION_ERROR_OP);
				showResult(msg);
			} else if (result == ERROR_MISMATCH_MSISDN) {
				Message msg = Message.obtain();
				msg.getData().putString("Title", getApplicationContext().getResources().getString(R.string.dialog_title));
				msg.getData().putString("Message", getApplicationContext().getResources().getString(R.string.error_mismatch_msisdn));
				msg.getData().putString("PositiveButtonName", getApplicationContext().getResources().getString(R.string.button_ok));
				msg.getData().putInt("PositiveButtonAction", ACTION_ERROR_MISMATCH_MSISDN);
				showResult(msg);
			}else {
				// ERROR rebuilds the screen as well, showing the status the manager was left in.
				init();
			}
		}

	}

	/**
	 * 取得SIM卡資訊.
	 *
	 */
	public class QueryMsisdnTask extends AsyncTask<String, Integer, Integer>{
		
		//定義AsyncTask回傳值.
		/**成功(0).*/
		private final int SUCCESS = 0;
		/**其他異常(4).*/
		private final int ERROR = 4;
		
		@Override
		protected void onPreExecute() {
			Log.d(tag, "------QueryMsisdnTask onPreExecute");
			super.onPreExecute();
			showLoading();
		}

		@Override
		protected Integer doInBackground(String... params) {
			Log.d(tag, "------QueryMsisdnTask doInBackground");
	      try {
	    	  // Runs on the background thread, so mpayReg changes while the UI thread may be
	    	  // reading it.
	    	  mpayReg = transactionManager.requestMsisdn();
	    	  
			}catch (FetException e) {
					e.printStackTrace();
		 		// onPostExecute only logs the result, so a failed query still goes through the
		 		// number checks below.
		 		return ERROR;	
			}
			return SUCCESS;
		}
		 
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			String param_msisdn = "";
			String msisdnTransactionManager =  transactionManager.getMsisdnFromCSP();
			Intent iLog = getIntent();
	  	    if (iLog.getExtras().containsKey("param_msisdn")){
	  		   param_msisdn = iLog.getExtras().getString("param_msisdn");
	  	    }
	  	  // With no number passed in, the login form is filled with the number read from the SIM.
	  	  if(TextUtils.isEmpty(param_msisdn)) {
	  		msisdnTransactionManager =  transactionManager.getMsisdnFromCSP();
	  		if (transactionManager.getStatus() == TransactionManager.LOGIN) {
	  			((LoginLayout) content_LinearLayout).setAccount_Edit(msisdnTransactionManager);
	  		}
	  	  }
	  	  
	  	 // A passed number that differs from the SIM number ends the activity with result 2 and
	  	 // "error_mismatch_msisdn".
	  	 else if(!param_msisdn.equals(msisdnTransactionManager)) {
			Bundle statusData = new Bundle();
			statusData.putString("returnCode", "error_mismatch_msisdn");
			statusData.putString("statusDesp", getApplicationContext().getResources().getString(R.string.error_mismatch_msisdn));
			Intent iResult = new Intent();
			iResult.putExtras(statusData);
	        
			FetLoginActivity.this.setResult(FetClient.RESULT_STATUS_ERROR_OTHER, iResult);
			FetLoginActivity.this.finish();
		 }
	  	  
	  	// Also reached after finish() on a mismatch, so the lock and dismiss below still run in
	  	// that case.
	  	Log.i(tag, "===========================================");
		 Log.d(tag, "------onPostExecute " + result);
		 
		//若已绑定快速通行证，勾选框预设勾选，使用者不能取消勾选.----------------------------------------------------
		 if(mpayReg){
			 //繳費狀態為處理中.
			 if (transactionManager.getStatus() == TransactionManager.LOGIN) {
				 ((LoginLayout) content_LinearLayout).disableChkBox();
			 }
       }
		 // Closes the spinner that onPreExecute opened.
		 loadingDialog.dismiss();
	}

		
	}
}
