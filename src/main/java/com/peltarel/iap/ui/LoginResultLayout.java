/*
 * Builds a transaction result screen whose content depends on transactionManager's status at
 * construction. On RESULT_SUCESS a white panel lists the service name, price and paid amount
 * between two line separators. On any other status it shows the result message centered, in red
 * for RESULT_OTP. A title row, a confirm image button and a tip panel surround the content. For
 * RESULT_OTP the button stays hidden for three seconds until a background thread reveals it
 * through handler.
 */
package com.peltarel.iap.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltarel.iap.R;
import com.peltarel.iap.core.TransactionManager;

/**
 * 登入結果layout
 */
public class LoginResultLayout extends BaseLinearLayout {
    /**
     * Created with the layout, so it binds to the looper of the thread building the view, and that
     * thread must have one. The delayed reveal posts through it, so the button is changed on that
     * thread rather than on the sleeping one.
     */
    private Handler handler = new Handler();
    //標題
    private TextView title, serviceName, price, pay, account;
    //確定按鈕
    private ImageButton ok_Button;
    /**
     * Exists only when the status isn't RESULT_SUCESS, while serviceName, price and pay exist only
     * when it is. Whichever views weren't built stay null.
     */
    private TextView result_TextView;

    /**
     * The status is read during construction only, so a later change doesn't rebuild anything.
     * Weights here are title 2, content 3.6 (success) or 4.0, button 2, tip 1.5 and spacer 0.5.
     * That gives the content 3.6/9.6, about 38%, or 4/10.
     */
    public LoginResultLayout(final Activity activity, Context context, String screenSize, TransactionManager transactionManager) {
        super(context);

        // title and account split the row's width 0.8 to 1.0, so the title gets about 44% and
        // account about 56%, right-aligned.
        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams titleLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 2.0f);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);

        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                25));
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.LEFT);
        // Replaces the LEFT gravity just set. No text is set here, so the caller fills the title
        // through getTitle.
        title.setGravity(Gravity.CENTER_VERTICAL);

        LayoutParams titleParams = new LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 0.8f);
        titleParams.leftMargin = getDp(10);
        titleParams.rightMargin = getDp(10);

        account = new TextView(context);
        account.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                15));
        account.setTextColor(Color.BLACK);
        account.setGravity(Gravity.RIGHT);

        LayoutParams accountParams = new LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1.0f);
        accountParams.rightMargin = getDp(10);

        titleLayout.addView(title, titleParams);
        titleLayout.addView(account, accountParams);

        BoardLinearLayout contentLayout = new BoardLinearLayout(context);

        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // With a sum of 5, the success rows use 1+0.5+1+0.5+1 = 4 units and the message rows use
        // 1+1+1 = 3. The rest stays empty, and CENTER gravity keeps the used rows in the middle.
        contentLayout.setWeightSum(5);

        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setPadding(getDp(5), 0, getDp(5), 0);

        LayoutParams contentLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 3.6f);

        contentLayoutParams.leftMargin = getDp(10);
        contentLayoutParams.rightMargin = getDp(10);

        //狀態2:顯示服務名稱、價格與付款金額
        if (transactionManager.getStatus() == TransactionManager.RESULT_SUCESS) {
            serviceName = new TextView(context);
            serviceName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            serviceName.setPadding(getDp(20), 0, 0, 0);
            serviceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                    20));
            serviceName.setTextColor(Color.BLACK);

            LayoutParams serviceNameParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, 0, 1.0f);

            // Label and value are joined with nothing between them, so any separator must be part
            // of the resource string.
            serviceName.setText(activity.getApplicationContext().getResources()
                    .getString(R.string.result_layout_service_name) + transactionManager.getServiceName());

            price = new TextView(context);
            price.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            price.setPadding(getDp(20), 0, 0, 0);
            price.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                    20));
            price.setTextColor(Color.BLACK);

            LayoutParams priceParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, 0, 1.0f);

            price.setText(activity.getApplicationContext().getResources()
                    .getString(R.string.result_layout_price) + transactionManager.getAmount());

            pay = new TextView(context);
            pay.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            pay.setPadding(getDp(20), 0, 0, 0);
            pay.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                    20));
            pay.setTextColor(Color.BLACK);

            LayoutParams payParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, 0, 1.0f);

            pay.setText(activity.getApplicationContext().getResources()
                    .getString(R.string.result_layout_pay_amt) + transactionManager.getPayAmt());
            TextView alignView1 = new TextView(context);
            TextView alignView2 = new TextView(context);
            LayoutParams alignViewParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5f);
            // One drawable is the background of both separators, so a change to it shows on both.
            // The LINE shape draws the 1-pixel black stroke across each view.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.WHITE);

            gradientDrawable.setShape(GradientDrawable.LINE);

            int rectAngle = 3;
            gradientDrawable.setCornerRadius(rectAngle);
            gradientDrawable.setStroke(1, Color.BLACK);
            alignView1.setBackgroundDrawable(gradientDrawable);
            alignView2.setBackgroundDrawable(gradientDrawable);

            contentLayout.addView(serviceName, serviceNameParams);
            contentLayout.addView(alignView1, alignViewParams);
            contentLayout.addView(price, priceParams);
            contentLayout.addView(alignView2, alignViewParams);
            contentLayout.addView(pay, payParams);
        } else {
            // Replaces the params made above, raising the content weight from 3.6 to 4.0. The
            // margins must be set again on the new object.
            contentLayoutParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, 0, 4.0f);

            contentLayoutParams.leftMargin = getDp(10);
            contentLayoutParams.rightMargin = getDp(10);

            result_TextView = new TextView(context);
            result_TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                    17));
            result_TextView.setTextColor(Color.BLACK);
            result_TextView.setGravity(Gravity.CENTER_VERTICAL);
            result_TextView.setText(transactionManager.getResultMsg());
            if (transactionManager.getStatus() == TransactionManager.RESULT_OTP) {
                //狀態5 只改變字體顏色
                result_TextView.setTextColor(Color.RED);
            }
            LayoutParams result_TextView_Params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
            result_TextView_Params.leftMargin = getDp(10);
            result_TextView_Params.rightMargin = getDp(10);

            //== contentLayout start ==

            //位置置中為主
            TextView topAlign = new TextView(context);

            TextView bottomAlign = new TextView(context);
            LayoutParams alignParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, 0, 1f);

            contentLayout.addView(topAlign, alignParams);
            contentLayout.addView(result_TextView, result_TextView_Params);
            contentLayout.addView(bottomAlign, alignParams);
            //== contentLayout end ==
        }

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setGravity(Gravity.CENTER);
        LayoutParams buttonLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 2.0f);
        buttonLayoutParams.leftMargin = getDp(10);
        buttonLayoutParams.rightMargin = getDp(10);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);

        ok_Button = new ImageButton(context);
        // All three branches load the same image; only RESULT_OTP differs, by hiding the button.
        if (transactionManager.getStatus() == TransactionManager.RESULT_ERROR_RELOGIN) {
            ok_Button.setImageDrawable(
                    activity.getApplicationContext().getResources()
                            .getDrawable(R.drawable.btn_confirm));
            //狀態5:先隱藏確定按鈕
        } else if (transactionManager.getStatus() == TransactionManager.RESULT_OTP) {
            ok_Button.setImageDrawable(
                    activity.getApplicationContext().getResources()
                            .getDrawable(R.drawable.btn_confirm));
            // Hidden and taking no space until the reveal makes it visible.
            ok_Button.setVisibility(View.GONE);
            //delay 3s show the OK button
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(3000);
                        handler.post(new Runnable() {
                            public void run() {
                                //show the button
                                ok_Button.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            ok_Button.setImageDrawable(
                    activity.getApplicationContext().getResources()
                            .getDrawable(R.drawable.btn_confirm));
        }

        ok_Button.setScaleType(ScaleType.FIT_CENTER);
        ok_Button.getBackground().setAlpha(0);
        // The button is buttonLayout's only child, so weight 1 gives it the full height while its
        // width wraps the image.
        LayoutParams cancelParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, 0, 1.0f);

        buttonLayout.addView(ok_Button, cancelParams);

        // Same tip panel as on the login screen: 0.5 blank, 1 for the tip row, 0.5 blank, with
        // weight 1.5 in this layout.
        BoardLinearLayout bottonLayout = new BoardLinearLayout(context);
        bottonLayout.setOrientation(LinearLayout.VERTICAL);
        bottonLayout.setGravity(Gravity.CENTER);
        bottonLayout.setBackgroundColor(Color.WHITE);

        LayoutParams messageLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1.5f);
        messageLayoutParams.leftMargin = getDp(10);
        messageLayoutParams.rightMargin = getDp(10);

        LinearLayout messageLayout = new LinearLayout(context);
        messageLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Replaces the CENTER gravity set above with CENTER_VERTICAL.
        bottonLayout.setGravity(Gravity.CENTER_VERTICAL);

        LayoutParams messageParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1.0f);

        ImageView bulletImage = new ImageView(context);
        bulletImage.setImageDrawable(
                activity.getApplicationContext().getResources()
                        .getDrawable(R.drawable.point_03));
        LayoutParams bulletImageParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        bulletImageParams.leftMargin = getDp(10);
        bulletImageParams.rightMargin = getDp(10);

        TextView mesageTextView = new TextView(context);
        mesageTextView.setText(activity.getApplicationContext().getResources().getString(R.string.tip_content));
        mesageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getfontSize(screenSize,
                17));
        mesageTextView.setTextColor(Color.BLACK);
        mesageTextView.setGravity(Gravity.CENTER_VERTICAL);

        LayoutParams messageTextParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT, 1.1f);

        messageLayout.addView(bulletImage, bulletImageParams);
        messageLayout.addView(mesageTextView, messageTextParams);

        //---------------------
        // 上下區域 negative space
        LinearLayout topLine = new LinearLayout(context);
        LinearLayout buttomLine = new LinearLayout(context);

        // Shared by both blank lines of the tip panel and the spacer at the foot of this layout,
        // so changing it resizes all three.
        LayoutParams topButtonLineLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.5f);
        //---------------------
        bottonLayout.addView(topLine, topButtonLineLayoutParams);
        bottonLayout.addView(messageLayout, messageParams);

        bottonLayout.addView(buttomLine, topButtonLineLayoutParams);

        //region 螢幕下緣空白
        LinearLayout bottomLineLayout = new LinearLayout(context);
        //endregion

        addView(titleLayout, titleLayoutParams);
        // Add order sets display order: title row, content, button, tip panel, spacer.
        addView(contentLayout, contentLayoutParams);
        addView(buttonLayout, buttonLayoutParams);
        addView(bottonLayout, messageLayoutParams);

        addView(bottomLineLayout, topButtonLineLayoutParams);
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getAccount() {
        return account;
    }

    /**
     * Null unless the status was RESULT_SUCESS at construction; getPay and getPrice behave the
     * same way.
     */
    public TextView getServicename() {
        return this.serviceName;
    }

    public TextView getPay() {
        return this.pay;
    }

    public TextView getPrice() {
        return this.price;
    }

    /**
     * Null when the status was RESULT_SUCESS.
     */
    public TextView getResult_TextView() {
        return result_TextView;
    }

    /**
     * Requires a status other than RESULT_SUCESS at construction, since only then does
     * result_TextView exist.
     */
    public void setResult_TextView(String text) {
        this.result_TextView.setText(text);
    }

    /**
     * For RESULT_OTP the listener can be attached at once, but the button can only be tapped after
     * it appears three seconds later.
     */
    public void setConfirm_ButtonOnclick(View.OnClickListener clickLogin) {
        this.ok_Button.setOnClickListener(clickLogin);
    }
}
