/*
 * Builds a fixed device row in code: a horizontal, centered strip on a beige background holding a
 * device icon followed by a white text label, placed inside this frame. Every constructor runs the
 * same setup, so views made from XML and views made in code look alike. The attributes passed in
 * are not read.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

public class DeviceItemView extends FrameLayout {


    private LinearLayout container;
    private Context context;

    public DeviceItemView(Context context) {
        super(context);
        initView(context, null);
    }

    public DeviceItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public DeviceItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * The row wraps its content, so it is as wide as the icon plus the label, and its gravity
     * centers both children within it.
     */
    private void initView(Context context, AttributeSet attrs) {
        container = new LinearLayout(context);
        LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);
        container.setBackgroundColor(Color.parseColor("#F5F5DC"));
        // The icon is added first, so it sits to the left of the label in the horizontal row.
        container.addView(createIconView(context));
        container.addView(createTextView(context));
        this.addView(container);
    }

    private View createIconView(Context context) {
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.ic_device_circle_device_icon);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconView.setLayoutParams(params);
        return iconView;
    }

    private View createTextView(Context context) {
        TextView textView = new TextView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        // The label text is fixed and drawn in white on the beige strip; no method in this class
        // changes it.
        textView.setText("demouser");
        textView.setTextColor(Color.rgb(255, 255, 255));
        return textView;
    }

    /**
     * Measuring is left to FrameLayout, which sizes this view around the row.
     */
    @ Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
