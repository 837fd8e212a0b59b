/*
 * Drives the payment flow on screen as a staged state machine. Every move goes through
 * advanceState, which asks params.advance whether a requested stage is accepted and then acts on
 * params.stage. Depending on the stage it runs background tasks for init, SMS sending and payment
 * success, shows a confirm screen, launches a gateway payment, shows a failure screen, or returns
 * the result and finishes. An SMS-activation sub-flow held in state is stepped through
 * showNextStep; at step 6 it clears state and rejoins the main flow at stage 5. Lifecycle
 * callbacks, the back key, and gateway and SMS results all feed requests into these two methods.
 */
package com.obtario.measy2app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;

import com.obtario.measy.client.MeasyClient;
import com.obtario.measy2app.gate.GatewayRegistry;
import com.obtario.measy2app.ui.PaymentDialogView;

public class GateActivity extends Activity {
	
	/**
	 * paymentDialog is rebuilt in every onCreate; retryDialog exists only once SMS step 2 has run.
	 */
	PaymentDialogView paymentDialog, retryDialog;
	ProgressDialog progressDialog;
	GateParams params;
	/**
	 * While non-null, this steers stage 3 and SMS results into the activation steps; showNextStep
	 * dereferences it, so it must be set before that method is called.
	 */
	GateState state;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A new instance has no params yet, so the extras are parsed and stage 1 is requested
		// here; onResume then follows with a stage 2 request.
		if (params == null) {
			params = new GateParams(this, getIntent().getExtras());
			
			advanceState(1);
		}
		
		//ui
		paymentDialog = new PaymentDialogView(this);
		paymentDialog.reset();
		paymentDialog.setTitle("\u624b\u6a5f\u4fbf\u5229\u4ed8");
		paymentDialog.setProductInfo(params.applicationName, params.productName, params.price);
		paymentDialog.addDivider();
		paymentDialog.addSpacing();
		paymentDialog.addButtonRow();
		setContentView(paymentDialog.scrollView, PaymentDialogView.layoutParams());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (GatewayRegistry.isGatewayRequest(requestCode)) {
			// A gateway screen closed without a result intent hands on no extras.
			Bundle bundle = data != null ? data.getExtras() : new Bundle();
			// The gateway named in params.gateway turns the result code and extras into payResult
			// before stage 3 is requested.
			params.payResult = GatewayRegistry.get(params.gateway).parseResult(resultCode, bundle);
			
			advanceState(3);
		} else if (GateState.isSmsRequest(requestCode) && state != null) {
			// A new instance (the old one was destroyed while the SMS app was open) has no state.
			showNextStep(5);
			
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses a showing progress dialog before the window goes away, so it is not left
		// attached to a destroyed activity.
		dismissProgress();
		super.onDestroy();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never closes the activity directly; it requests stage 4 and consumes the key,
		// leaving the outcome to params.advance.
		if(keyCode == KeyEvent.KEYCODE_BACK) { 
			advanceState(4);
			return true;
		}

		return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, including the return from a gateway or SMS screen, so a stage 2
		// request is made each time the activity comes to the front.
		advanceState(2);
	}
	
	/**
	 * Package-visible entry point that requests stage 5.
	 */
	final void proceedToPayment() {
		advanceState(5);
	}
	
	final void advanceState(int s) {
		// Requests that params.advance refuses do nothing; the branch is chosen from params.stage
		// as it stands after advance, not from s.
		if (params.advance(s)) {
			if (params.stage == 1) {
				new InitTask(this).execute();
			} else if (params.stage == 2) {
				new SendSmsTask(this).execute();
				
			} else if (params.stage == 3) {
				// With an SMS activation pending, stage 3 shows the activation screen instead of
				// the purchase confirmation.
				if (state != null) { 
					showNextStep(2);
				} else {
					paymentDialog.setMessage("\u8acb\u78ba\u8a8d\u60a8\u8cfc\u8cb7\u7684\u5546\u54c1\u5167\u5bb9\uff0c\u6309\u4e0b\u7e7c\u7e8c\u5f8c\uff0c\u5c07\u6703\u7e7c\u7e8c\u9032\u884c\u4ea4\u6613\u3002");
					paymentDialog.setLeftButton("\u53d6\u6d88", new ConfirmCancelListener(this));
					paymentDialog.setRightButton("\u7e7c\u7e8c", new ConfirmContinueListener(this));
					setContentView(paymentDialog.scrollView, PaymentDialogView.layoutParams());
				}
			} else if (params.stage == 4) {
				// Launches the gateway's own screen; its result comes back through
				// onActivityResult under a gateway request code.
				GatewayRegistry.get(params.gateway).pay(this, params.measyTrxNo, params.payData, params.production);
				
			} else if (params.stage == 5) {
				new PaySuccessTask(this).execute();
				
			} else if (params.stage == 6) {
				paymentDialog.setMessage(params.message);
				paymentDialog.setLeftButton("\u56de\u5831\u554f\u984c", new ReportProblemListener(this));
				paymentDialog.setRightButton("\u78ba\u5b9a", new FailureOkListener(this));
				setContentView(paymentDialog.scrollView, PaymentDialogView.layoutParams());
				
			} else if (params.stage == 7) {
				// The only place a result is set: the intent carries both transaction numbers, and
				// params.resultCode becomes the caller's result code.
				Intent intent = new Intent();
				intent.putExtra(MeasyClient.TRX_RESULT_PARAM_TRXNO, params.trxNo);
				intent.putExtra(MeasyClient.TRX_RESULT_PARAM_MEASY_TRXNO, params.measyTrxNo);
				
				setResult(params.resultCode, intent);
				
				finish();
				
			} else {
				// Any other stage shows a non-cancelable alert built from params.title and
				// params.message; a showing spinner is removed first so it does not sit above the
				// alert.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				
				builder.setMessage(params.message).setTitle(params.title);
				builder.setPositiveButton("\u78ba\u5b9a", new AlertOkListener(this));
				
				builder.setNegativeButton("\u53d6\u6d88", new AlertCancelListener(this));
				
				builder.create().show();
			}
		} 
	}
	
	final void showNextStep(int s) {
		// Nothing happens unless state.moveTo accepts s; the branch then follows state.step.
		if (state.moveTo(s)) {
			if (state.step == 2) {
				// Builds a second dialog view with a retry row and replaces the content view with
				// it.
				retryDialog = new PaymentDialogView(this);
				retryDialog.reset();
				retryDialog.setTitle("\u624b\u6a5f\u4fbf\u5229\u4ed8");
				retryDialog.addDivider();
				retryDialog.setMessage("\u72c0\u614b\uff1a\u7b49\u5f85\u958b\u901a\u7c21\u8a0a\u767c\u9001\n\n\u6b61\u8fce\u4f7f\u7528\u624b\u6a5f\u4fbf\u5229\u4ed8\uff0c\u5373\u5c07\u70ba\u60a8\u9032\u884c\u9996\u6b21\u4f7f\u7528\u8a2d\u5b9a--\u767c\u9001\u4e00\u5247\u514d\u8cbb\u7c21\u8a0a\u81f355968\uff0c\u78ba\u5b9a\u8acb\u6309\u7e7c\u7e8c\uff0c\u7c21\u8a0a\u767c\u9001\u5f8c\u82e5\u672a\u81ea\u52d5\u8fd4\u56deAPP\uff0c\u8acb\u6309\u8fd4\u56de\u9375\u5373\u53ef\u3002");
				retryDialog.setRetryButton("\u91cd\u65b0\u767c\u9001", new ResendSmsListener(this));
				retryDialog.addSpacing();
				retryDialog.addRetryRow();
				retryDialog.setLeftButton("\u53d6\u6d88", new SmsCancelListener(this));
				retryDialog.setRightButton("\u7e7c\u7e8c", new SmsContinueListener(this));
				
				setContentView(retryDialog.scrollView, PaymentDialogView.layoutParams());
				
			} else if (state.step == 3) {
				// nothing to do in this step
				
			} else if (state.step == 5) {
				// Starts the check and reuses the retryDialog from step 2, so step 5 needs step 2
				// to have run; the retry button becomes visible and the right button now confirms
				// the check.
				new SmsCheckTask(this).execute();
				
				retryDialog.setMessage("\u72c0\u614b\uff1a\u7528\u6236\u78ba\u8a8d\u4e2d\n\n\u8acb\u6309\u4e0b\u78ba\u5b9a\uff0c\u78ba\u8a8d\u662f\u5426\u6210\u529f\u958b\u901a\u9996\u6d88\u3002\u82e5\u7121\u958b\u901a\u5247\u53ef\u6309\u91cd\u65b0\u767c\u9001\u6309\u9215\u91cd\u65b0\u767c\u9001\u958b\u901a\u7c21\u8a0a\u3002\u82e5\u6b32\u53d6\u6d88\u53ef\u6309\u53d6\u6d88\u6309\u9215\u3002");
				retryDialog.retryButton.setVisibility(View.VISIBLE);
				retryDialog.setRightButton("\u78ba\u5b9a", new SmsCheckOkListener(this));
				
			} else if (state.step == 6) {
				// Clearing state first ends the sub-flow: later stage 3 requests show the purchase
				// confirmation, and SMS results are ignored.
				state = null;
				advanceState(5);
				
			}
			
		}
	}
	
	final void showProgress(String message) {
		// Any previous spinner is dismissed first, so only one is ever held in progressDialog.
		dismissProgress();
		progressDialog = new ProgressDialog(this);
		// The message is embedded in HTML and parsed by Html.fromHtml, so any markup characters in
		// it are interpreted.
		progressDialog.setMessage(Html.fromHtml("<font color='white'>" + message + "</font>"));
		// The user cannot cancel it; dismissProgress or the alert branch of advanceState removes
		// it.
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
