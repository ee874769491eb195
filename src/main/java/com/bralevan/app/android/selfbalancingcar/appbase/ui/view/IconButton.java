/*
 * Button that centers its compound icon or icons together with the text by setting side padding
 * after each layout. setCompoundDrawablesWithIntrinsicBounds records which sides carry an icon and
 * their total width, and the iconPadding attribute gives the gap. onLayout turns the leftover
 * width into padding.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

public class IconButton extends Button {

	enum IconPosition { NONE, LEFT_AND_RIGHT, LEFT, RIGHT }

	/**
	 * Neither iconWidth nor alignment has an initializer, so a value assigned while the superclass
	 * constructor runs is kept.
	 */
	private int iconWidth;
	private int iconPadding;
	private IconPosition alignment;
	Rect textBounds = new Rect();

	public IconButton(Context context) {
		this(context, null);
	}

	public IconButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IconButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttributes(attrs);
	}

	protected void initAttributes(AttributeSet attrs) {

		if (textBounds == null) {
			textBounds = new Rect();
		}
		TypedArray ta = this.getContext().obtainStyledAttributes(attrs,
				R.styleable.IconButton);
		// The iconPadding attribute in pixels, 0 when absent.
		setIconPadding(ta.getDimensionPixelSize(
				R.styleable.IconButton_iconPadding, 0));

		ta.recycle();
	}

	public void setIconPadding(int iconPadding) {
		this.iconPadding = iconPadding;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		Paint textPaint = getPaint();
		String text = getText().toString();
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		int textWidth = textBounds.width();

		// Icons on both sides need the gap twice. For example, width 300, one left icon 40 wide,
		// text 100 wide and padding 10 give contentWidth 150 and startPadding 150 - 75 = 75.
		int contentWidth = iconWidth + textWidth
				+ (alignment == IconPosition.LEFT_AND_RIGHT ? 2 * iconPadding : iconPadding);
		int startPadding = (int) (getWidth() / 2.0 - contentWidth / 2.0);

		setCompoundDrawablePadding(iconPadding - startPadding);
		// Padding goes only on the side or sides that have an icon; NONE zeroes both sides.
		switch (alignment) {
		case LEFT_AND_RIGHT:
			setPadding(startPadding, getPaddingTop(), startPadding,
					getPaddingBottom());
			break;
		case LEFT:
			setPadding(startPadding, getPaddingTop(), 0, getPaddingBottom());
			break;
		case RIGHT:
			setPadding(0, getPaddingTop(), startPadding, getPaddingBottom());
			break;
		default:
			setPadding(0, getPaddingTop(), 0, getPaddingBottom());
			break;
		}
	}

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left,
			Drawable top, Drawable right, Drawable bottom) {
		super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		// The widths of icons on both sides are summed, so onLayout treats them as one block.
		if ((left != null) && (right != null)) {
			iconWidth = left.getIntrinsicWidth() + right.getIntrinsicWidth();
			alignment = IconPosition.LEFT_AND_RIGHT;
		} else if (left != null) {
			iconWidth = left.getIntrinsicWidth();
			alignment = IconPosition.LEFT;
		} else if (right != null) {
			iconWidth = right.getIntrinsicWidth();
			alignment = IconPosition.RIGHT;
		} else {
			alignment = IconPosition.NONE;
		}
		requestLayout();
	}

}
