/*
 * Ends the gate's web activity as a user cancellation when the close button is clicked, returning
 * an error code and message in a Bundle through WEBActivity.finishWithResult.
 */
package com.obtario.measy2app.gate.web;

import android.os.Bundle;
import android.view.View;

import com.obtario.measy.client.MeasyClient;

/**
 * The close button cancels like the back key.
 */
public class CloseClickListener implements View.OnClickListener {

    private final WEBActivity activity;

    public CloseClickListener(WEBActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        Bundle b = new Bundle();
        b.putString("ErrorCode", "error_user_cancel");
        b.putString("ErrorMsg", "您已成功取消交易。");
        // The user-cancel status is the result, so the caller sees the same outcome as a cancel by
        // the back key.
        activity.finishWithResult(MeasyClient.TRX_RESULT_STATUS_USER_CANCEL, b);
    }
}
