/*
 * LinearLayout that sets a white background with 3 px rounded corners and a 1 px black border each
 * time it draws.
 */
package com.peltarel.iap.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

public class BoardLinearLayout extends LinearLayout {

	
	public BoardLinearLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.WHITE);
		gd.setCornerRadius(3);//顯示圓角
		gd.setStroke(1, Color.BLACK);//顯示邊框寬度及顏色
		// A new drawable is built and set on every onDraw call.
		setBackgroundDrawable(gd);
	}

}
