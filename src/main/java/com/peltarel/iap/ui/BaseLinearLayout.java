/*
 * LinearLayout base that measures usable screen height when built and offers size helpers for
 * subclasses. getDp converts dp to pixels, getfontSize adjusts text sizes, and persize takes a
 * percentage of ScreenHeight. The constructor casts its Context to Activity, so it must receive
 * one.
 */
package com.peltarel.iap.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

public class BaseLinearLayout  extends LinearLayout {
	
	private String FontSize;
	public static final String SMALLSIZE = "SMALL";
	public final static  String BIGSIZE = "BIG";
	
	public int ScreenHeight;
	
	/**
	 * Initialised before the constructor body runs, from the display density.
	 */
	float dp= getResources().getDisplayMetrics().density;
	/**
	 * getDp always adds this -2, and getfontSize adds it only for SMALL.
	 */
	private int changeFontSize = -2;

	public BaseLinearLayout(Context context) {
		super(context);
		getScreenHeight((Activity)context);
	}
	
	public String getFontSize() {
		if(TextUtils.isEmpty(FontSize)){
			FontSize=SMALLSIZE;
		}
		return FontSize;
	}
	/**
	 * 把 dp 轉成手機像素
	 * */
        public int getDp(int value){
		// For example, density 2.0 and value 5 give (int)10.5 = 10, then 10 - 2 = 8.
		return (int)(value*dp+0.5f)+changeFontSize;
	}
	
	public int getfontSize(String size,int value){
		if(size.equals(SMALLSIZE))
			return value+changeFontSize;
		else
			return value;
	}
	
	/**
	 * Uses the longer display side whatever the orientation. For example, 1080x1920 with a 50 px
	 * status bar gives ScreenHeight 1870.
	 */
	public void getScreenHeight(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		int statusBarHeight = 0;
		
		// If the reflective lookup fails, the status bar counts as 0 high.
		try {
			//利用反射取得狀態列高度
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			// The reflected field holds a resource id, which the next line turns into a pixel
			// size.
			statusBarHeight = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = act.getApplication().getResources().getDimensionPixelSize(statusBarHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//判斷螢幕方向
		if (width > height) {
			ScreenHeight = width - statusBarHeight;
		}
		else {
			ScreenHeight = height - statusBarHeight;
		}
		Log.i("ScreenHeight", String.valueOf(ScreenHeight));

	}

	public int persize(float j, int mScreenHeight) {
		// For example, j = 10 and mScreenHeight = 1870 give 187.
		return (int)(mScreenHeight * (j / 100));
	}
}
