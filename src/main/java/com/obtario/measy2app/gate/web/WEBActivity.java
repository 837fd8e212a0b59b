/*
 * Shows a payment authorization page in a WebView inside a layout built in code, with an optional
 * top bar holding a title and close button and an optional bottom bar holding refresh and mail
 * buttons. onCreate reads the auth URL, transaction number, production flag, bar flag and allowed
 * URL prefixes from the launching intent, derives the server URLs and calls buildLayout.
 * buildLayout creates the views, attaches the web client and listeners, and loads the page.
 * finishWithResult ends the screen with a code and data for the launching activity, and the back
 * key uses it to report a user cancel.
 */
package com.obtario.measy2app.gate.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtario.measy.client.MeasyClient;
import com.obtario.measy2app.ServerConfig;

import java.util.ArrayList;

public class WEBActivity extends Activity {
    /**
     * Package-private fields can be reached by the helper classes in this package that are given
     * this activity.
     */
    WebView webView;
    ProgressBar progressBar;
    private ImageButton closeButton;
    String authUrl;
    String resultUrl;
    private RelativeLayout titleBar;
    private TextView titleText;
    private RelativeLayout bottomBar;
    private ImageButton refreshButton;
    private ImageButton mailButton;
    private RelativeLayout rootLayout;
    String measyTrxNo;
    private boolean production;
    /**
     * onResume rebuilds the page only while this is true; onCreate starts it as false.
     */
    boolean reloadOnResume;
    private boolean barEnabled;
    /**
     * Prefixes from the validWebURLs extra, null when that extra is absent; WEBGate.isValidUrl
     * tests a URL against such a list.
     */
    ArrayList<String> validWebUrls;
    String feedbackErrorUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootLayout = new RelativeLayout(this);

        setContentView(rootLayout);

        String titlename = "手機便利付";

        // AuthUrl and MeasyTrxNo must be in the extras, since toString on a missing value throws.
        // Missing booleans read as false, so without BarEnable neither bar is shown.
        String authUrl = getIntent().getExtras().get("AuthUrl").toString();
        measyTrxNo = getIntent().getExtras().getString("MeasyTrxNo").toString();
        production = getIntent().getExtras().getBoolean("Production");
        barEnabled = getIntent().getExtras().getBoolean("BarEnable");
        validWebUrls = getIntent().getExtras().getStringArrayList("validWebURLs");
        reloadOnResume = false;

        // The trailing question mark lets a query be appended directly; onResume builds the same
        // path with measyTrxNo and action=auth.
        this.resultUrl = ServerConfig.getServerUrl(production) + "/measy/vibo/loginresult?";
        this.authUrl = authUrl;
        this.feedbackErrorUrl = WEBGate.getFeedbackErrorUrl(production);

        buildLayout(authUrl, titlename);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reloadOnResume) {
            // For transaction number T1 this loads
            // .../measy/vibo/loginresult?measyTrxNo=T1&action=auth on the server chosen by
            // production, through a fresh call to buildLayout.
            String url = ServerConfig.getServerUrl(production) + "/measy/vibo/loginresult?measyTrxNo=" + measyTrxNo + "&action=auth";
            String titlename = "手機便利付";

            buildLayout(url, titlename);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back reports a user cancel with ErrorCode error_user_cancel, which
            // WEBGate.buildResult maps to the same status string; the key event is then still
            // passed to the superclass.
            case KeyEvent.KEYCODE_BACK:
                Bundle b = new Bundle();
                b.putString("ErrorCode", "error_user_cancel");
                b.putString("ErrorMsg", "您已成功取消交易。");
                finishWithResult(MeasyClient.TRX_RESULT_STATUS_USER_CANCEL, b);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void buildLayout(String authUrl, String titlename) {
        // Every call creates all views anew and adds them to rootLayout.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);

        titleBar = new RelativeLayout(this, null, android.R.attr.windowTitleBackgroundStyle);
        // The bars get fixed ids so the WebView can be anchored below the title bar and above the
        // bottom bar.
        titleBar.setId(5000);
        titleBar.setBackgroundColor(Color.parseColor("#FF4169E1"));

        titleText = new TextView(this);
        titleText.setTextColor(Color.WHITE);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        titleText.setTextSize(textSize);
        titleText.setText(titlename);
        titleText.setId(6000);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        textParams.setMargins(padding, padding, padding, padding);
        titleBar.addView(titleText, textParams);

        closeButton = new ImageButton(this);
        closeButton.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        // 10 dip converted to pixels and tripled gives a 30 dip square; at density 2 that is 60 by
        // 60 pixels.
        float closeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams close_param = new RelativeLayout.LayoutParams((int) (closeSize * 3), (int) (closeSize * 3));
        close_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        close_param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        titleBar.addView(closeButton, close_param);

        RelativeLayout.LayoutParams bar_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bar_param.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        bar_param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        // The bars are built either way but added only when BarEnable was true.
        if (barEnabled) {
            rootLayout.addView(titleBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        bottomBar = new RelativeLayout(this, null, android.R.attr.windowTitleBackgroundStyle);
        bottomBar.setId(8000);
        bottomBar.setBackgroundColor(Color.parseColor("#FF4169E1"));

        refreshButton = new ImageButton(this);
        refreshButton.setBackgroundResource(android.R.drawable.ic_menu_rotate);
        refreshButton.setId(9000);
        float refreshSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // The refresh and mail buttons use four times 10 dip, a 40 dip square.
        RelativeLayout.LayoutParams refresh_param = new RelativeLayout.LayoutParams((int) (refreshSize * 4), (int) (refreshSize * 4));
        refresh_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        refresh_param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        bottomBar.addView(refreshButton, refresh_param);


        mailButton = new ImageButton(this);
        mailButton.setBackgroundResource(android.R.drawable.ic_dialog_email);
        float mailSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams mail_param = new RelativeLayout.LayoutParams((int) (mailSize * 4), (int) (mailSize * 4));
        mail_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        mail_param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        bottomBar.addView(mailButton, mail_param);

        RelativeLayout.LayoutParams barParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        barParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        barParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        if (barEnabled) {
            rootLayout.addView(bottomBar, barParam);
        }

        webView = new WebView(this);
        webView.setId(7000);

        RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webParams.addRule(RelativeLayout.BELOW, titleBar.getId());
        webParams.addRule(RelativeLayout.ABOVE, bottomBar.getId());
        rootLayout.addView(webView, webParams);

        RelativeLayout.LayoutParams progParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progParam.addRule(RelativeLayout.CENTER_VERTICAL);
        // Added after the WebView, so the spinner is drawn centered on top of it.
        rootLayout.addView(this.progressBar, progParam);

        // The web client and each listener are handed this activity, not individual views.
        webView.setWebViewClient(new AuthWebViewClient(this));
        webView.setOnTouchListener(new WebTouchListener(this));

        webView.setWebChromeClient(new WebChromeClient());

        closeButton.setClickable(true);
        closeButton.setOnClickListener(new CloseClickListener(this));

        webView.getSettings().setJavaScriptEnabled(true);

        // setSavePassword is switched off only on API 18 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setSavePassword(false);
        }

        // Loading starts after the client is attached, so the first navigation already goes
        // through AuthWebViewClient.
        webView.loadUrl(authUrl);

        refreshButton.setOnClickListener(new RefreshClickListener(this));

        mailButton.setOnClickListener(new MailClickListener(this));
    }


    /**
     * Puts data into the result intent, sets it with the given code for the activity that started
     * this one, and closes the screen.
     */
    public final void finishWithResult(int result, Bundle data) {
        Intent resultIntent = new Intent();
        resultIntent.putExtras(data);
        setResult(result, resultIntent);
        finish();
    }
}
