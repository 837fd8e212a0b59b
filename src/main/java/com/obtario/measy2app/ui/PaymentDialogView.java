/*
 * Builds the payment gate's dialog screen in code as a white, scrolling, vertical column. reset
 * must run before any setter, because it creates the title, message and button views that the
 * others fill and add. After that, each add and set call appends to the column in call order. The
 * exception is setMessage, which inserts the message above any retry button or button row already
 * present. Buttons start GONE: setLeftButton and setRightButton show theirs, while the retry
 * button's visibility is left to the caller.
 */
package com.obtario.measy2app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The gate's dialog-like screen, built in code: title, product lines, a message and a row of
 * buttons, stacked in scrollView in the order the add and set calls come.
 */
public class PaymentDialogView {

	/**
	 * The root view a caller attaches to its activity, e.g. with layoutParams().
	 */
	public ScrollView scrollView;
	/**
	 * Public so a caller can change its visibility; each reset replaces it with a new hidden
	 * button.
	 */
	public Button retryButton;

	private final Activity activity;
	/**
	 * The vertical column inside scrollView that holds every added view.
	 */
	private LinearLayout content;
	private TextView titleView;
	private TextView messageView;
	private Button leftButton;
	private Button rightButton;
	/**
	 * Null after reset until addButtonRow runs; setMessage uses it to find where to insert.
	 */
	private LinearLayout buttonRow;

	public PaymentDialogView(Activity activity) {
		this.activity = activity;
		scrollView = new ScrollView(activity);
		scrollView.setBackgroundColor(Color.WHITE);
		content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		// 16 dp on all four sides, turned into pixels for the screen's density.
		int padding = dp(16);
		content.setPadding(padding, padding, padding, padding);
		scrollView.addView(content);
	}

	public static ViewGroup.LayoutParams layoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Empties the screen and makes new views; the buttons stay hidden until they are set.
	 */
	public void reset() {
		// Views from the earlier round are detached and dropped, so references to them held
		// elsewhere no longer point at anything on screen.
		content.removeAllViews();
		titleView = text(20);
		messageView = text(16);
		leftButton = button();
		rightButton = button();
		retryButton = button();
		buttonRow = null;
	}

	public void setTitle(String title) {
		titleView.setText(title);
		// Added only on the first call after a reset, at the column's end at that moment; later
		// calls change just the text.
		if (titleView.getParent() == null) {
			content.addView(titleView);
		}
	}

	public void setProductInfo(String applicationName, String productName, double price) {
		// Each call adds a new text block, so two calls show two product blocks.
		TextView info = text(16);
		// The price is shown as a whole number, e.g. 30.0 shows as 30 and 49.5 rounds to 50.
		info.setText("\u61c9\u7528\u7a0b\u5f0f\uff1a" + applicationName + "\n\u5546\u54c1\uff1a" + productName
				+ "\n\u91d1\u984d\uff1aNT$" + String.format("%.0f", price));
		content.addView(info);
	}

	public void addDivider() {
		View divider = new View(activity);
		divider.setBackgroundColor(Color.GRAY);
		content.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
	}

	public void addSpacing() {
		// An empty gap 12 dp high.
		content.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(12)));
	}

	public void addButtonRow() {
		// Call at most once per reset: a view can have only one parent, and adding the buttons to
		// a second row throws.
		buttonRow = new LinearLayout(activity);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		// Width 0 with weight 1 each splits the row evenly; a GONE button takes no space, so the
		// visible one then fills the row.
		buttonRow.addView(leftButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		buttonRow.addView(rightButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		content.addView(buttonRow);
	}

	/**
	 * The retry button on its own row, then the row of the left and right buttons.
	 */
	public void addRetryRow() {
		// Like addButtonRow, this may run only once per reset, because the retry button can join
		// only one parent.
		content.addView(retryButton);
		addButtonRow();
	}

	/**
	 * The message stands above the button rows, whenever it is first set.
	 */
	public void setMessage(String message) {
		messageView.setText(message);
		if (messageView.getParent() == null) {
			// The default is the end of the column.
			int index = content.getChildCount();
			// The retry button comes before the left and right row, so inserting before it keeps
			// the message above both rows, e.g. [title, retry, row] gets the message at index 1.
			if (retryButton.getParent() == content) {
				index = content.indexOfChild(retryButton);
			} else if (buttonRow != null) {
				index = content.indexOfChild(buttonRow);
			}
			content.addView(messageView, index);
		}
	}

	public void setLeftButton(String text, View.OnClickListener listener) {
		show(leftButton, text, listener);
	}

	public void setRightButton(String text, View.OnClickListener listener) {
		show(rightButton, text, listener);
	}

	/**
	 * The retry button stays hidden until the caller makes it visible.
	 */
	public void setRetryButton(String text, View.OnClickListener listener) {
		// Unlike show, this leaves the button GONE.
		retryButton.setText(text);
		retryButton.setOnClickListener(listener);
	}

	private void show(Button button, String text, View.OnClickListener listener) {
		button.setText(text);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);
	}

	private TextView text(int sp) {
		TextView view = new TextView(activity);
		view.setTextColor(Color.BLACK);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		view.setPadding(0, dp(4), 0, dp(4));
		return view;
	}

	private Button button() {
		Button button = new Button(activity);
		button.setVisibility(View.GONE);
		return button;
	}

	/**
	 * Converts density-independent pixels to pixels and truncates the result, e.g. 16 dp at
	 * density 2.0 gives 32.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
	}
}
