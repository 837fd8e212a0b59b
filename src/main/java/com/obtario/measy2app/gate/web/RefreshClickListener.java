/*
 * Reloads the gate activity's web view when the refresh button is clicked, reading the activity's
 * webView field at click time.
 */
package com.obtario.measy2app.gate.web;

import android.view.View;

/**
 * The refresh button reloads the page.
 */
public class RefreshClickListener implements View.OnClickListener {

    private final WEBActivity activity;

    public RefreshClickListener(WEBActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.webView.reload();
    }
}
