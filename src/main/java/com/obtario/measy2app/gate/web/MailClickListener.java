/*
 * Opens the transaction's feedback page in whatever app handles a view intent, built from the
 * activity's feedbackErrorUrl and measyTrxNo.
 */
package com.obtario.measy2app.gate.web;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * The mail button opens the feedback page for this transaction.
 */
public class MailClickListener implements View.OnClickListener {

    private final WEBActivity activity;

    public MailClickListener(WEBActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // The number goes on as a query with "?", e.g. number 123 adds "?measyTrxNo=123".
        String url = activity.feedbackErrorUrl + "?measyTrxNo=" + activity.measyTrxNo;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
