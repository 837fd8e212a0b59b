package com.zentefen.mj;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * The store's web view. While it swallows keys, the back key stays in it: it goes back in the
 * page history and never reaches the game.
 */
public class GSWebView extends WebView {

	private boolean swallowKey = true;

	public GSWebView(Context context) {
		super(context);
	}

	public void setSwallowKey(boolean swallowKey) {
		this.swallowKey = swallowKey;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (swallowKey && keyCode == KeyEvent.KEYCODE_BACK) {
			if (canGoBack()) {
				goBack();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
