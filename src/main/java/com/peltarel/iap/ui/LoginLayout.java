/*
 * Builds a login form entirely in code: a title, a hint, a white panel with an account field, a
 * masked password field and a checkbox that starts checked, an image confirm button, and a tip
 * panel, all sized by weights. The caller fills the account with setAccount_Edit, because the
 * field can't take focus. The caller reads input through getPwd and isChecked and attaches the
 * login action with setLogin_ButtonOnclick. disableChkBox is the only change to the view tree
 * after construction, and isChecked still answers from the detached checkbox.
 */
package com.peltarel.iap.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltarel.iap.R;

/**
 * 登入Layout
 */
public class LoginLayout extends BaseLinearLayout {

    //帳號
    private EditText account_Edit;
    //密碼
    private EditText pwd_Edit;
    /**
     * Starts checked. disableChkBox only detaches it from the panel, so the object and its last
     * state stay reachable afterwards.
     */
    private CheckBox chk_Edit;

    //確認按鈕
    private ImageButton login_Submit_Button;
    private Activity activity;

    /**
     * Kept as a field so disableChkBox can reach the panel that owns the checkbox after the
     * constructor ends.
     */
    private LinearLayout pwd_edit_LinearLayout;

    /**
     * Builds the whole tree once. Text sizes go through getfontSize with screenSize and a base
     * size (25, 20 or 17), and margins go through getDp. activity serves only to reach the
     * application's resources for strings and images.
     */
    public LoginLayout(Activity activity, Context context, String screenSize) {
        super(context);

        //主體layout
        LinearLayout bodyLayout = new LinearLayout(context);
        bodyLayout.setOrientation(LinearLayout.VERTICAL);
        // Each child added to this layout has a 0 height and a weight, so the weights alone divide
        // the space: 2 here, then 9, 2, 2.3 and 0.5 for the spacer. That is 15.8 in all, which
        // gives this block 2/15.8, about 13%.
        LayoutParams bodyLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 2.0f);

        //主題title
        TextView title = new TextView(context);
        title.setText(activity.getApplicationContext().getResources().getString(R.string.login_layout_subtitle));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                25));
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // The title is the block's only child, so its 0.4 weight still leaves it the block's full
        // height.
        LayoutParams titleParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.4f);
        titleParams.leftMargin = getDp(10);
        titleParams.rightMargin = getDp(10);
        bodyLayout.addView(title, titleParams);

        //內容
        LinearLayout centerLayout = new LinearLayout(context);
        centerLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams centerLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 9.0f);

        //內容下的提示subcontent
        TextView subcontent = new TextView(context);
        subcontent.setText(activity.getApplicationContext().getResources().getString(R.string.login_layout_subcontent));
        subcontent.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                17));
        subcontent.setTextColor(Color.BLACK);
        // Inside centerLayout the hint's 0.9 sits beside the form panel's 3, so the hint gets
        // 0.9/3.9, about 23%, and the panel gets the rest.
        LayoutParams contentParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.9f);
        contentParams.rightMargin = getDp(10);
        contentParams.leftMargin = getDp(10);

        //帳號密碼輸入輸出框框
        pwd_edit_LinearLayout = new BoardLinearLayout(context);
        pwd_edit_LinearLayout.setGravity(Gravity.CENTER);
        pwd_edit_LinearLayout.setBackgroundColor(Color.WHITE);
        pwd_edit_LinearLayout.setOrientation(LinearLayout.VERTICAL);
        // The rows divide 4 parts: label 0.7, field 1.0, label 0.7, field 1.0 and checkbox 0.6.
        // Once the checkbox is removed the rows total 3.4, so they keep their height and 0.6 of a
        // part stays empty instead of stretching them.
        pwd_edit_LinearLayout.setWeightSum(4);
        LayoutParams ChildLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 3);
        ChildLayoutParams.rightMargin = getDp(10);
        ChildLayoutParams.leftMargin = getDp(10);

        TextView account_Text;
        account_Text = new TextView(context);
        account_Text.setText(activity.getApplicationContext().getResources().getString(R.string.account_text));
        account_Text.setGravity(Gravity.CENTER_VERTICAL);
        account_Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                20));
        account_Text.setTextColor(Color.BLACK);
        LayoutParams acTextParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.7f);
        acTextParams.leftMargin = getDp(10);
        acTextParams.topMargin = getDp(10);

        // Not focusable, so the user can't type here; its text comes only from setAccount_Edit.
        account_Edit = new EditText(context);
        account_Edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                17));
        account_Edit.setGravity(Gravity.CENTER_VERTICAL);
        account_Edit.setTextColor(Color.BLACK);
        account_Edit.setEms(10);
        account_Edit.setMaxLines(1);
        // This call replaces the limit from the line before, so 16 lines is the limit in effect;
        // the password field below does the same.
        account_Edit.setMaxLines(16);
        account_Edit.setFocusable(false);
        LinearLayout.LayoutParams accountParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1.0f);
        accountParams.leftMargin = getDp(10);
        accountParams.rightMargin = getDp(10);

        LayoutParams ViewAmountParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        ViewAmountParams.topMargin = getDp(5);
        ViewAmountParams.leftMargin = getDp(5);
        ViewAmountParams.rightMargin = getDp(5);

        TextView pwd_Text;
        pwd_Text = new TextView(context);
        pwd_Text.setText(activity.getApplicationContext().getResources().getString(R.string.pwd_text));
        pwd_Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                20));
        pwd_Text.setGravity(Gravity.CENTER_VERTICAL);
        pwd_Text.setTextColor(Color.BLACK);
        LayoutParams pwTextParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.7f);
        pwTextParams.leftMargin = getDp(10);

        pwd_Edit = new EditText(context);
        pwd_Edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                17));
        pwd_Edit.setGravity(Gravity.CENTER_VERTICAL);
        pwd_Edit.setTextColor(Color.BLACK);
        pwd_Edit.setEms(10);
        pwd_Edit.setMaxLines(1);
        // The password variation masks what is shown, while getPwd still returns the plain text.
        pwd_Edit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwd_Edit.setMaxLines(16);
        LinearLayout.LayoutParams pwdParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1.0f);
        pwdParams.leftMargin = getDp(10);
        pwdParams.rightMargin = getDp(10);

        chk_Edit = new CheckBox(context);

        chk_Edit.setText(activity.getApplicationContext().getResources().getString(R.string.chk_box_content));
        chk_Edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                17));
        chk_Edit.setGravity(Gravity.CENTER_VERTICAL);
        chk_Edit.setTextColor(Color.BLACK);
        chk_Edit.setEms(10);
        chk_Edit.setChecked(true);
        LinearLayout.LayoutParams chk_editParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.6f);
        chk_editParams.leftMargin = getDp(10);
        chk_editParams.rightMargin = getDp(10);

        // Rows stack in add order. Adding the checkbox last keeps it at the bottom, so removing it
        // leaves the fields above in place.
        pwd_edit_LinearLayout.addView(account_Text, acTextParams);
        pwd_edit_LinearLayout.addView(account_Edit, accountParams);

        pwd_edit_LinearLayout.addView(pwd_Text, pwTextParams);
        pwd_edit_LinearLayout.addView(pwd_Edit, pwdParams);
        pwd_edit_LinearLayout.addView(chk_Edit, chk_editParams);

        centerLayout.addView(subcontent, contentParams);
        centerLayout.addView(pwd_edit_LinearLayout, ChildLayoutParams);

        //按鈕layout
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setGravity(Gravity.CENTER);
        LayoutParams buttonLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 2.0f);
        //確定按鈕
        login_Submit_Button = new ImageButton(context);
        login_Submit_Button.setImageBitmap(BitmapFactory.decodeResource(activity.getApplicationContext().getResources(),
                R.drawable.btn_confirm));
        login_Submit_Button.setScaleType(ScaleType.FIT_CENTER);

        //背景透明
        login_Submit_Button.getBackground().setAlpha(0);

        // The button is buttonLayout's only child, so weight 1 gives it the block's full height.
        // Its width wraps the image, and CENTER gravity places it in the middle.
        LayoutParams submitParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, 0, 1.0f);

        buttonLayout.addView(login_Submit_Button, submitParams);

        // The tip panel splits its weights into 0.5 blank, 1 for the tip row and 0.5 blank, so the
        // tip sits in the middle half.
        BoardLinearLayout bottonLayout = new BoardLinearLayout(context);
        LinearLayout topLine, bottomLine;
        ImageView bulletImage;
        TextView mesageTextView;

        LayoutParams bulletImageParams, messageTextParams, topBottonLineLayoutParams;
        LinearLayout tipLayout;
        bottonLayout.setOrientation(LinearLayout.VERTICAL);
        bottonLayout.setGravity(Gravity.CENTER);
        bottonLayout.setBackgroundColor(Color.WHITE);

        LayoutParams bottonLayoutLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 2.3f);
        bottonLayoutLayoutParams.leftMargin = getDp(10);
        bottonLayoutLayoutParams.rightMargin = getDp(10);

        tipLayout = new LinearLayout(context);
        tipLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Replaces the CENTER gravity set above with CENTER_VERTICAL; the later repeat of this
        // call changes nothing further.
        bottonLayout.setGravity(Gravity.CENTER_VERTICAL);

        LayoutParams tipLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1.0f);

        bulletImage = new ImageView(context);
        bulletImage.setImageDrawable(activity.getApplicationContext().getResources()
                .getDrawable(R.drawable.point_03));
        bulletImageParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);

        bulletImageParams.leftMargin = getDp(10);
        bulletImageParams.rightMargin = getDp(10);

        mesageTextView = new TextView(context);
        mesageTextView.setText(activity.getApplicationContext().getResources().getString(R.string.tip_content));
        mesageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                17));
        mesageTextView.setTextColor(Color.BLACK);
        mesageTextView.setGravity(Gravity.CENTER_VERTICAL);

        // The bullet keeps its own width, and the message, the row's only weighted child, takes
        // all remaining width.
        messageTextParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT, 1.1f);

        tipLayout.addView(bulletImage, bulletImageParams);
        tipLayout.addView(mesageTextView, messageTextParams);

        topLine = new LinearLayout(context);
        bottomLine = new LinearLayout(context);

        tipLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottonLayout.setGravity(Gravity.CENTER_VERTICAL);

        // One params object serves both blank lines of the tip panel and the spacer at the foot of
        // this layout, so changing it resizes all three.
        topBottonLineLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.5f);

        bottonLayout.addView(topLine, topBottonLineLayoutParams);

        bottonLayout.addView(tipLayout, tipLayoutParams);

        bottonLayout.addView(bottomLine, topBottonLineLayoutParams);

        // Add order is display order: title block, content, button, tip panel, then the blank
        // spacer.
        addView(bodyLayout, bodyLayoutParams);

        addView(centerLayout, centerLayoutParams);

        addView(buttonLayout, buttonLayoutParams);

        addView(bottonLayout, bottonLayoutLayoutParams);

        LinearLayout bottomLineLayout;
        bottomLineLayout = new LinearLayout(context);
        addView(bottomLineLayout, topBottonLineLayoutParams);
    }

    public void setAccount_Edit(String accountString) {
        // The only way the account field gets text, since it can't be focused.
        this.account_Edit.setText(accountString);
    }

    public String getPwd() {
        // Returns the field's current unmasked text, or an empty string when nothing was typed or
        // set.
        return this.pwd_Edit.getText().toString();
    }

    public boolean isChecked() {
        // Still works after disableChkBox and returns the detached checkbox's last state, which is
        // true unless the user cleared it.
        return this.chk_Edit.isChecked();
    }

    /**
     * @param pwd_Edit the pwd_Edit to set
     */
    public void setPwd_Edit(String pwd_Edit) {
        this.pwd_Edit.setText(pwd_Edit);
    }

    public void setLogin_ButtonOnclick(View.OnClickListener clickLogin) {
        // Replaces any earlier listener. Until this is called, taps on the button run no action.
        this.login_Submit_Button.setOnClickListener(clickLogin);
    }

    /**
     * 移除checkbox
     */
    public void disableChkBox() {
        // Detaches the checkbox from the form panel. The object stays in its field, so isChecked
        // keeps working.
        this.pwd_edit_LinearLayout.removeView(this.chk_Edit);
    }
}
