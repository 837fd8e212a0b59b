/*
 * Overlays a full-size web view with JavaScript enabled on a translucent black backdrop, with a
 * close button 48 dp high pinned top right. The layout does nothing on close by itself. The caller
 * passes the close listener with each setWebViewURL or setWebViewTransport call. The caller also
 * forwards onResume and onPause so the web view follows the activity's lifecycle.
 */
package com.sylelor;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * A web page over the game, with a close button in its top right corner.
 */
public class GSWebViewPopupLayout extends RelativeLayout {

    private final WebView webView;
    private final Button closeButton;

    public GSWebViewPopupLayout(Context context) {
        super(context);
        // Alpha 160 of 255 darkens whatever lies behind the page.
        setBackgroundColor(Color.argb(160, 0, 0, 0));

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        closeButton = new Button(context);
        closeButton.setText("關閉");
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, size);
        closeParams.addRule(ALIGN_PARENT_TOP);
        closeParams.addRule(ALIGN_PARENT_RIGHT);
        // It is added after the web view, so it is drawn on top of it.
        addView(closeButton, closeParams);
    }

    public void setWebViewURL(String url, View.OnClickListener closeListener) {
        // Replaces any listener set by an earlier call.
        closeButton.setOnClickListener(closeListener);
        webView.loadUrl(url);
    }

    /**
     * Serves a page's window.open: the new window's content loads in this layout's web view.
     */
    public void setWebViewTransport(WebView.WebViewTransport transport, View.OnClickListener closeListener) {
        closeButton.setOnClickListener(closeListener);
        // The new window loads here only after the caller sends the result message that came with
        // the transport.
        transport.setWebView(webView);
    }

    /**
     * Like PurchaseLayout: a flag above 0 hides the layout, any other shows it.
     */
    public void setIsVisible(int viewTypeFlag) {
        // For example, 1 hides the layout, while 0 or -1 shows it.
        setVisibility(viewTypeFlag > 0 ? View.GONE : View.VISIBLE);
    }

    public boolean getIsVisible() {
        // INVISIBLE and GONE both count as not visible.
        return getVisibility() == View.VISIBLE;
    }

    public void loadURL(String url) {
        webView.loadUrl(url);
    }

    public void refresh() {
        webView.reload();
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }
}
