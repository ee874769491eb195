/*
 * Lays out an icon and a text label side by side in a horizontal row, with setters that pass an
 * image, text or color straight to the matching child view.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ICON + 文本的组合视图
 */
public class IconTextView extends LinearLayout {

	private ImageView icon = null;
	private TextView label = null;
	
	@TargetApi(Build.VERSION_CODES.M)
	public IconTextView(Context context ,int drawableId, String text) {
		super(context);
		icon = new ImageView(context);
		label = new TextView(context);
		// The icon and label must exist before the setters run, since the setters call into them.
		setImageResource(drawableId);
		// The padding pushes the icon 20 pixels down from its top, and the label below gets 10
		// pixels.
		icon.setPadding(0, 20, 0, 0);
		setText(text);
		label.setGravity(Gravity.CENTER);
		label.setPadding(0, 10, 0, 0);
		// A float passed to setTextSize is read as scaled pixels, so the label text is 12sp.
		label.setTextSize(12.0f);
		setClickable(false);
		setFocusable(true);
		setBackgroundResource(android.R.color.transparent);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(icon);
		this.addView(label);
	}

	public void setImageResource(int resId) {
		icon.setImageResource(resId);
	}

	public void setText(int res) {
		label.setText(res);
	}

	public void setText(CharSequence text) {
		label.setText(text);
	}

	public void setTextColor(int color) {
		label.setTextColor(color);
	}


}
