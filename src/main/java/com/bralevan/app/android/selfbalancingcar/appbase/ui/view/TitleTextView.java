/*
 * Draws a single title line centered on a yellow rectangle that fills the view. The constructor
 * reads the title, its color and its size from the DeviceView style attributes and measures the
 * text once. onDraw reuses those bounds to center the text on every frame, so the title and its
 * size are fixed after construction.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

public class TitleTextView extends View {

    /**
     * title文本内容
     */
    private String title = "";
    /**
     * 文本颜色
     */
    private int titleColor;
    /**
     * 文本字体大小
     */
    private int titleSize;

    private Paint paint;
    private Rect textBounds;

    public TitleTextView(Context context) {
        this(context, null);
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.DeviceView,
                defStyleAttr, 0);

        // Only attributes present in the XML are visited, and the defaults below are not used for
        // attributes that are absent. A missing color leaves titleColor at 0, which is fully
        // transparent, and a missing size leaves titleSize at 0.
        int count = ta.getIndexCount();
        for (int index = 0; index < count; index++) {
            int attr = ta.getIndex(index);
            if (attr == R.styleable.DeviceView_titleText) {
                // Without titleText the title stays empty, as it does for a view made in code.
                title = ta.getString(attr);
            } else if (attr == R.styleable.DeviceView_titleTextYanSe) {
                titleColor = ta.getColor(attr, Color.BLACK);
            } else if (attr == R.styleable.DeviceView_titleTextSize) {
                titleSize = ta.getDimensionPixelSize(attr,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                                16,
                                getResources().getDisplayMetrics()));
            }
        }
        ta.recycle();
        paint = new Paint();
        paint.setTextSize(titleSize);
        textBounds = new Rect();
        //获取所给文本的高度和宽度，用于居中绘制
        paint.getTextBounds(title, 0, title.length(), textBounds);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With default View measuring, wrap_content takes the whole size the parent offers rather
        // than the size of the text.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        paint.setColor(Color.YELLOW);
        // One Paint serves both the fill and the text, so its color is set before each draw.
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
        //绘制文本
        paint.setColor(titleColor);
        // With width 200 and text 60 wide, x = 100 - 30 = 70. With height 100 and text 20 high,
        // the baseline is at y = 50 + 10 = 60, which roughly centers text that sits on the
        // baseline.
        canvas.drawText(title, getWidth() / 2 - textBounds.width() / 2, getHeight() / 2 + textBounds.height() / 2, paint);

    }
}
