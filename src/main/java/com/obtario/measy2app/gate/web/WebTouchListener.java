package com.obtario.measy2app.gate.web;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gives the web view the focus on touch, so its text fields take the keyboard.
 */
public class WebTouchListener implements View.OnTouchListener {

    private final WEBActivity activity;

    public WebTouchListener(WEBActivity activity) {
        this.activity = activity;
    }

    public boolean onTouch(View v, MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) && !v.hasFocus()) {
            v.requestFocus();
        }
        return false;
    }
}
