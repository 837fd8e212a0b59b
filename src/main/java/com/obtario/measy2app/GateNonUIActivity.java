/*
 * Runs the same staged payment flow as GateActivity without a payment screen, showing every step
 * through progress spinners and AlertDialogs only. advanceState accepts or rejects a stage request
 * through params.advance and then acts on params.stage. The confirmation stage runs
 * NonUIConfirmTask instead of asking the user, and failures show a one-button alert. SMS
 * activation is stepped through showNextStep on state; alert buttons lead to sendActivationSms,
 * which opens the SMS app addressed to 55968 and returns through onActivityResult. Step 6 ends the
 * activation by clearing state and requesting stage 5.
 */
package com.obtario.measy2app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;

import com.obtario.measy.client.MeasyClient;
import com.obtario.measy2app.gate.GatewayRegistry;

public class GateNonUIActivity extends Activity {

	ProgressDialog progressDialog;
	/**
	 * Holds the most recently created alert; every branch that builds an alert assigns it.
	 */
	AlertDialog alertDialog;
	GateParams params;
	GateState state;
	
	/**
	 * showDialog hands these to NonUIContinueListener, and sendActivationSms branches on them:
	 * ACTION_CONTINUE comes from the step 2 dialog, ACTION_CANCEL from showResendDialog.
	 */
	private final int ACTION_CONTINUE = 0;
	private final int ACTION_CANCEL = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Parses the extras and requests stage 1 on a new instance; no content view is set, so the
		// window shows only dialogs.
		if (params == null) {
			params = new GateParams(this, getIntent().getExtras());
			
			advanceState(1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (GatewayRegistry.isGatewayRequest(requestCode)) {
			// A gateway screen closed without a result intent hands on no extras.
			Bundle bundle = data != null ? data.getExtras() : new Bundle();
			// The gateway named in params.gateway parses the result before stage 3 is requested.
			params.payResult = GatewayRegistry.get(params.gateway).parseResult(resultCode, bundle);
			
			advanceState(3);
		} else if (GateState.isSmsRequest(requestCode) && state != null) {
			// After a re-send, step 6 has cleared state: the SMS app's result changes nothing.
			showNextStep(5);
			
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses a showing spinner before the window goes away, so it is not left attached to a
		// destroyed activity.
		dismissProgress();
		super.onDestroy();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back requests stage 4 and consumes the key, so it never finishes the activity by itself.
		if(keyCode == KeyEvent.KEYCODE_BACK) { 
			advanceState(4);
			return true;
		}

		return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Makes a stage 2 request every time the activity returns to the front, e.g. after the SMS
		// app or a gateway screen closes.
		advanceState(2);
	}
	
	final void proceedToPayment() {
		advanceState(5);
	}
	
	final void advanceState(int s) {
		// Rejected requests do nothing; the branch follows params.stage as it stands after
		// advance.
		if (params.advance(s)) {
			if (params.stage == 1) {
				new NonUIInitTask(this).execute();
			} else if (params.stage == 2) {
				new NonUISendSmsTask(this).execute();
				
			} else if (params.stage == 3) {
				// A pending SMS activation takes priority; otherwise confirmation runs as a
				// background task with no prompt to the user.
				if (state != null) {
					showNextStep(2);
				} else {
					
					new NonUIConfirmTask(this).execute();
				}
			} else if (params.stage == 4) {
				// Launches the gateway's own screen; its result comes back through
				// onActivityResult under a gateway request code.
				GatewayRegistry.get(params.gateway).pay(this, params.measyTrxNo, params.payData, params.production);
				
			} else if (params.stage == 5) {
				new NonUIPaySuccessTask(this).execute();
				
			} else if (params.stage == 6) {
				// The spinner is removed before the failure alert, whose single OK button goes to
				// NonUIFailureOkListener.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				
				builder.setMessage(params.message).setTitle(params.title);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("\u78ba\u5b9a", new NonUIFailureOkListener(this));
				
				alertDialog = builder.create();
				alertDialog.show();
				
			} else if (params.stage == 7) {
				// The only place a result is returned: both transaction numbers are attached, and
				// params.resultCode is the code the caller sees.
				Intent intent = new Intent();
				intent.putExtra(MeasyClient.TRX_RESULT_PARAM_TRXNO, params.trxNo);
				intent.putExtra(MeasyClient.TRX_RESULT_PARAM_MEASY_TRXNO, params.measyTrxNo);
				
				setResult(params.resultCode, intent);
				
				finish();
				
			} else {
				// Any other stage shows a two-button, non-cancelable alert built from params.title
				// and params.message.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				
				builder.setMessage(params.message).setTitle(params.title);
				builder.setPositiveButton("\u78ba\u5b9a", new NonUIAlertOkListener(this));
				
				builder.setNegativeButton("\u53d6\u6d88", new NonUIAlertCancelListener(this));
				
				alertDialog = builder.create();
				alertDialog.show();
			}
		} 
	}
	
	final void showNextStep(int s) {
		// Acts only when state.moveTo accepts s; the branch follows state.step.
		if (state.moveTo(s)) {
			if (state.step == 2) {
				// Asks the user to start activation; continuing carries ACTION_CONTINUE into
				// sendActivationSms.
				this.showDialog("\u6b61\u8fce\u4f7f\u7528\u624b\u6a5f\u4fbf\u5229\u4ed8\uff0c\u5373\u5c07\u70ba\u60a8\u9032\u884c\u9996\u6b21\u4f7f\u7528\u8a2d\u5b9a--\u767c\u9001\u4e00\u5247\u514d\u8cbb\u7c21\u8a0a\u81f355968\uff0c\u78ba\u5b9a\u8acb\u6309\u7e7c\u7e8c\uff0c\u7c21\u8a0a\u767c\u9001\u5f8c\u82e5\u672a\u81ea\u52d5\u8fd4\u56deAPP\uff0c\u8acb\u6309\u8fd4\u56de\u9375\u5373\u53ef\u3002", ACTION_CONTINUE);
				
			} else if (state.step == 3) {
				// nothing to do in this step
				
			} else if (state.step == 5) {
				// Unlike GateActivity, step 5 has no dialog of its own to update; the check task
				// runs alone.
				new NonUISmsCheckTask(this).execute();
				
			} else if (state.step == 6) {
				// Clearing state first makes the stage 3 and SMS-result checks skip the activation
				// from here on.
				state = null;
				advanceState(5);
				
			}
			
		}
	}
	
	/**
	 * Offers a re-send: continuing carries ACTION_CANCEL, which sends the SMS again and leaves the
	 * activation flow.
	 */
	final void showResendDialog(String message) {
		showDialog(message, ACTION_CANCEL);
	}
	
	/**
	 * Replaces any spinner with a non-cancelable alert with a fixed title; the positive button
	 * carries action to NonUIContinueListener, and the negative button goes to
	 * NonUICancelListener.
	 */
	final void showDialog(String sms, int action) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(sms).setTitle("手機便利付");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("繼續", new NonUIContinueListener(this, action));
		builder.setNegativeButton("取消", new NonUICancelListener(this));
		
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	// opens the SMS app with the activation message to 55968
	final void sendActivationSms(int action) {
		// Moves to step 5 before opening the SMS app, so the check task starts at once; while
		// state remains, the SMS app's later result triggers another step 5 request.
		if (action == ACTION_CONTINUE) {
			showNextStep(5);
			Uri uri = Uri.parse("sms:55968");
			Intent intent = new Intent("android.intent.action.SENDTO", uri);
			intent.putExtra("sms_body", state.smsBody);
			intent.putExtra("exit_on_sent", true);
			// The result returns with GateState.SMS_REQUEST_CODE, which onActivityResult tells
			// apart from gateway request codes.
			startActivityForResult(intent, GateState.SMS_REQUEST_CODE);
			return;
		}
		// Action values other than the two constants do nothing.
		if (ACTION_CANCEL == action) {
			// The body is taken first: step 6 clears state and requests stage 5.
			String smsBody = state.smsBody;
			showNextStep(6);
			Uri uri = Uri.parse("sms:55968");
			Intent intent = new Intent("android.intent.action.SENDTO", uri);
			intent.putExtra("sms_body", smsBody);
			intent.putExtra("exit_on_sent", true);
			startActivityForResult(intent, GateState.SMS_REQUEST_CODE);
		}
	}
	
	final void showProgress(String message) {
		// Any previous spinner is dismissed first; the HTML-wrapped message is parsed by
		// Html.fromHtml, and the user cannot cancel the dialog.
		dismissProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(Html.fromHtml("<font color='white'>" + message + "</font>"));
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("\u624b\u6a5f\u4fbf\u5229\u4ed8");
		progressDialog.setIcon(android.R.drawable.ic_dialog_info);
		progressDialog.show();
	}
	
	final void dismissProgress() {
		// A dialog that exists but is not showing keeps its reference; with no dialog at all, this
		// does nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
