/*
 * Builds a full-screen vertical page in three bands sized from ScreenHeight: a title (10%),
 * content (72%) and a footer (18%), totalling 100%. The status from TransactionManager picks the
 * content: a login form, or a result page showing the account and a success or error title. The
 * size string sets font sizes and which size button looks highlighted. Callers attach click
 * listeners to the two buttons, read the content through getContent_LinearLayout, and wrap the
 * page in a ScrollView with getLayout.
 */
package com.peltarel.iap.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peltarel.iap.R;
import com.peltarel.iap.core.TransactionManager;

public class GeneralLayout extends BaseLinearLayout{
	private LinearLayout content_LinearLayout;
	private Context ctx;
	private Button small_Button;
	private Button big_Button;
	/**
	 * size must not be null, since it is compared with equals. SMALLSIZE takes 2 sp off each text
	 * size, and any other value keeps the base sizes.
	 */
	public GeneralLayout(Activity act,Context context,String size,TransactionManager mng) {
		super(context);
		this.ctx=context;
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT));
		
		LinearLayout title_LinearLayout = new LinearLayout(context);
		title_LinearLayout.setOrientation(VERTICAL);
		// For example, ScreenHeight 1870 gives a 187 px title band.
		LayoutParams title_LayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,persize(10,ScreenHeight));
		
		TextView  title_TextView = new TextView(context);
		title_TextView.setText(act.getApplicationContext().getResources().getString(R.string.phone_bill_pay));
		// 25 sp normally, or 23 sp when size is SMALLSIZE.
		title_TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(size,25));
		title_TextView.setTextColor(Color.BLACK);
		title_TextView.setGravity(Gravity.CENTER);
		// A height of 0 with a weight lets the text, the band's only child, take the band's
		// height.
		LayoutParams titl2_LayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0,0.73f);
		title_LinearLayout.addView(title_TextView, titl2_LayoutParams);
		
		// LOGIN shows the login form, and every other status shows the result page.
		switch (mng.getStatus()) {
		case TransactionManager.LOGIN:
			// 登入頁面
			content_LinearLayout=new LoginLayout(act, context, size);
			break;
		default:
			// 登入結果頁面
			content_LinearLayout=new LoginResultLayout(act, context,size,mng);
			((LoginResultLayout)content_LinearLayout).getAccount().setText(act.getApplicationContext().getResources().getString(R.string.result_layout_account)+mng.getMsisdn());
			
			// Only RESULT_SUCESS gets the success title; any other non-LOGIN status gets the error
			// title.
			switch (mng.getStatus()) {
			case TransactionManager.RESULT_SUCESS:
				//登入成功結果頁
				((LoginResultLayout)content_LinearLayout).getTitle().setText(act.getApplicationContext().getResources().getString(R.string.result_title_login_success));
				break;
			default:
				//登入失敗結果頁
				((LoginResultLayout)content_LinearLayout).getTitle().setText(act.getApplicationContext().getResources().getString(R.string.result_title_login_error));
				break;
			}
			
			break;
		}
		content_LinearLayout.setOrientation(VERTICAL);
		content_LinearLayout.setGravity(Gravity.CENTER);
		// Percentages: 10 for the title, 72 here and 18 for the footer, so the three bands fill
		// ScreenHeight.
		LayoutParams content_LayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,persize(72,ScreenHeight));
		
		content_LinearLayout.setBackgroundDrawable(act.getApplicationContext().getResources().getDrawable(R.drawable.footer_sub_bg));
		
		LinearLayout footer_LinearLayout = new LinearLayout(context);
		footer_LinearLayout.setOrientation(VERTICAL);
		footer_LinearLayout.setGravity(Gravity.CENTER);
		LayoutParams footer_LayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, persize(18,ScreenHeight));
		footer_LinearLayout.setBackgroundDrawable(act.getApplicationContext().getResources().getDrawable(R.drawable.footer_sub_bg));
		
		LinearLayout sizeButton_Layout = new LinearLayout(context);
		sizeButton_Layout.setGravity(Gravity.CENTER);
		sizeButton_Layout.setOrientation(HORIZONTAL);
		LayoutParams sizeButton_LayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// getDp includes the -2 offset, so a 5 dp margin at density 2.0 becomes 8 px.
		sizeButton_LayoutParams.topMargin = getDp(5);
		
		small_Button = new Button(context);
		small_Button.setText(act.getApplicationContext().getResources().getString(R.string.small));
		// A zero-alpha background shows only the text until one button gets a highlight drawable
		// below.
		small_Button.getBackground().setAlpha(0);
		small_Button.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(size,17));
		small_Button.setTextColor(Color.BLACK);
		LayoutParams  small_Button_LayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		small_Button_LayoutParams.topMargin = getDp(10);
		
		big_Button = new Button(context);
		big_Button.setText(act.getApplicationContext().getResources().getString(R.string.big));
		big_Button.getBackground().setAlpha(0);
		big_Button.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(size,17));
		big_Button.setTextColor(Color.BLACK);
		LayoutParams  big_Button_LayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		big_Button_LayoutParams.topMargin = getDp(5);
		big_Button_LayoutParams.leftMargin = getDp(20);		
		
		// The button matching the current size gets the highlight drawable, and the other stays
		// transparent.
		if(size.equals(SMALLSIZE))
			small_Button.setBackgroundDrawable(act.getApplicationContext().getResources().getDrawable(R.drawable.btn_on_01));
		else
			big_Button.setBackgroundDrawable(act.getApplicationContext().getResources().getDrawable(R.drawable.btn_on_01));
		
		TextView copy_Button = new TextView(context);
		copy_Button.setText(act.getApplicationContext().getResources().getString(R.string.copy_right));
		copy_Button.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(size,17));
		copy_Button.setTextColor(Color.BLACK);
		copy_Button.setGravity(Gravity.CENTER);
		LayoutParams copy_Button_LayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		copy_Button_LayoutParams.rightMargin = getDp(10);
		copy_Button_LayoutParams.leftMargin = getDp(10);
		
		sizeButton_Layout.addView(small_Button, small_Button_LayoutParams);
		sizeButton_Layout.addView(big_Button, big_Button_LayoutParams);
		footer_LinearLayout.addView(sizeButton_Layout, sizeButton_LayoutParams);
		footer_LinearLayout.addView(copy_Button, copy_Button_LayoutParams);
		
		ImageView divideline_ImageView = new ImageView(context);
		divideline_ImageView.setScaleType(ScaleType.FIT_XY);
		divideline_ImageView.setBackgroundDrawable(act.getApplicationContext().getResources().getDrawable(R.drawable.divideline));
		LayoutParams divideline_LayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		divideline_LayoutParams.leftMargin = getDp(5);
		divideline_LayoutParams.rightMargin = getDp(5);
		
		
		// Added in top-to-bottom order: title, content, footer.
		this.addView(title_LinearLayout, title_LayoutParams);
		this.addView(content_LinearLayout,content_LayoutParams);
		this.addView(footer_LinearLayout,footer_LayoutParams);
	}
	
	/**
	 * Wraps this layout in a new ScrollView that stretches to fill the viewport. Call it only
	 * once, because adding this view to a second parent throws IllegalStateException.
	 */
	public ScrollView getLayout(){
		ScrollView  outerscrollview = new ScrollView(ctx);
		outerscrollview.setFillViewport(true);
		FrameLayout.LayoutParams outerscroll_LayoutParams=new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		outerscrollview.setLayoutParams(outerscroll_LayoutParams);
		outerscrollview.addView(this);
		return outerscrollview;
	}
	
	/**
	 * The buttons do not change sizes themselves; the listener passed in decides what a click
	 * does.
	 */
	public void setBig_ButtonOnclick(OnClickListener li){
		big_Button.setOnClickListener(li);
	}
	
	public void setSmall_ButtonOnclick(OnClickListener li){
		small_Button.setOnClickListener(li);
	}
	
	/**
	 * Returns either a LoginLayout or a LoginResultLayout, depending on the status at
	 * construction.
	 */
	public LinearLayout getContent_LinearLayout(){
		return content_LinearLayout;
	}

}
