/*
 * Decides, for each link the authorization page follows, whether the link ends the flow, leaves
 * the WebView or loads in place, and shows the progress bar while a page loads. Result links call
 * finishWithResult on WEBActivity, and outside links set reloadOnResume before another app opens.
 */
package com.obtario.measy2app.gate.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtario.measy.client.MeasyClient;

/**
 * Follows the web authorization: the login-result page and the confirm-payment page end it with a
 * result; a page outside the web flow opens in another app, and coming back reloads the login result.
 */
public class AuthWebViewClient extends WebViewClient {

    private final WEBActivity activity;

    public AuthWebViewClient(WEBActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The match is on the prefix, so any query after the result URL still counts.
        if (url.startsWith(activity.resultUrl)) {
            // ".../loginresult?measyTrxNo=T1&status=success", or status=fail with errorCode and errorMsg
            Uri uri = Uri.parse(url);
            Bundle b = new Bundle();
            // Any status other than success, including a missing one, ends as an authentication
            // error that carries the page's errorCode and errorMsg.
            if ("success".equals(uri.getQueryParameter("status"))) {
                activity.finishWithResult(MeasyClient.TRX_RESULT_STATUS_SUCCESS, b);
            } else {
                b.putString("ErrorCode", uri.getQueryParameter("errorCode"));
                b.putString("ErrorMsg", uri.getQueryParameter("errorMsg"));
                activity.finishWithResult(MeasyClient.TRX_RESULT_ERROR_USER_AUTHENTICATED, b);
            }
            return true;
        }
        if (WEBGate.isConfirmPaymentUrl(url)) {
            activity.finishWithResult(MeasyClient.TRX_RESULT_STATUS_SUCCESS, new Bundle());
            return true;
        }
        boolean web = url.startsWith("http://") || url.startsWith("https://");
        // A non-http link always leaves the WebView. An http link leaves only when a whitelist is
        // set and the URL fails it, and a null whitelist allows every web URL.
        if (!web || (activity.validWebUrls != null && !WEBGate.isValidUrl(url, activity.validWebUrls))) {
            activity.reloadOnResume = true;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        // Returning false lets the WebView load the page itself.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
    }
}
