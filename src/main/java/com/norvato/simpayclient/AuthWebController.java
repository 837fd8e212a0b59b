package com.norvato.simpayclient;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Runs the web authorization in a WebView. The authorization page ends by navigating to a URL that
 * carries ResultCode, StatusCode, StatusDesc and ExtraInfo; those values go to the result callback.
 */
public class AuthWebController {

	public String backDialogTitle = "中華電信小額付款";
	public String backDialogMessage = "確定要取消這次授權嗎？";
	public String backDialogPositive = "確定";
	public String backDialogNegative = "取消";

	private final WebView webView;
	private String authUrl;
	private String merchantId;
	private String tokenId;
	private String timestamp;
	private int mode;
	private ResultCallback resultCallback;

	public AuthWebController(Activity activity) {
		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleResultUrl(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				handleResultUrl(url);
			}
		});
	}

	public void setAuthParams(String authUrl, String merchantId, String tokenId, String timestamp) {
		this.authUrl = authUrl;
		this.merchantId = merchantId;
		this.tokenId = tokenId;
		this.timestamp = timestamp;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setResultCallback(ResultCallback resultCallback) {
		this.resultCallback = resultCallback;
	}

	/**
	 * Loads the authorization page with the parameters appended to its query.
	 */
	public void start() {
		webView.loadUrl(Uri.parse(authUrl).buildUpon()
				.appendQueryParameter("MerchantId", merchantId)
				.appendQueryParameter("TokenId", tokenId)
				.appendQueryParameter("Timestamp", timestamp)
				.appendQueryParameter("Mode", String.valueOf(mode))
				.build().toString());
	}

	public View getView() {
		return webView;
	}

	/**
	 * True when the URL is the result URL; its values then go to the callback once.
	 */
	private boolean handleResultUrl(String url) {
		Uri uri = Uri.parse(url);
		if (uri.isHierarchical() == false || uri.getQueryParameter("ResultCode") == null) {
			return false;
		}
		if (resultCallback != null) {
			ResultCallback callback = resultCallback;
			resultCallback = null;
			callback.onResult(uri.getQueryParameter("ResultCode"), uri.getQueryParameter("StatusCode"),
					uri.getQueryParameter("StatusDesc"), uri.getQueryParameter("ExtraInfo"));
		}
		return true;
	}
}
