/*
 * Draws a round speed gauge: a dial image, a light image rotated with speed, a speed arc starting
 * at 135 degrees, the speed digits with a unit image, and a battery arc with its percentage. All
 * sizes come from the screen width, read once at construction, not from the view's own size, while
 * drawing centers everything on the view. setSpeedMaxValue, setSpeedValue and setBatteryPercent
 * store values that onDraw turns into sweep angles. Camera mode swaps the dial image and dims the
 * battery arc.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import unnamed.AppLog;
import unnamed.DisplayUtils;

public class Speedometer extends View {

	private static final String TAG = Speedometer.class.getSimpleName();

	private final float maxSweep = 270;// 速度表最大角度
	private final float batterySweep = 180;// 电量表最大角度
	private final float textHeightRatio = 2/14f;// 速盘度数字高度
	private final float dialRatio =2/3.f;
	// 起始角度
	private final float startAngle = 135F;
	
	private int screenWidth;

	private float gaugeRadius;
	private float dialRadius;
	private float arcRadius;

	private float dialStrokeWidth;
	private float batteryStrokeWidth;
	/**
	 * speedValue divided by maxSpeed, kept within 0 to 1 by setSpeedValue.
	 */
	private float speedRatio = 0F;
	/**
	 * Starts at -1. Until a maximum is set, setSpeedValue divides a positive speed by -1 and
	 * clamps the negative ratio to 0, and the light image is not drawn.
	 */
	private float maxSpeed = -1F;
	private float speedValue = 0F;
	private float textHeight;
	/**
	 * Charge as percent / 100. A value of exactly 1 hides both the battery arc and the percent
	 * text.
	 */
	private float batteryRatio = 0.0F;

	private final float radiusScale = 0.8F;
	private final float dialScale = 0.85F;
	private final float arcScale = 0.68F;

	private boolean showSpeed = true;

	private Canvas canvas;
	private Paint bitmapPaint;
	private Paint dialArcPaint;
	private Paint batteryArcPaint;
	private Paint textPaint;
	private Paint percentPaint;

	private Bitmap lightBitmap;
	private Bitmap scaledDialBitmap;
	private Bitmap dialBitmap;
	private Bitmap unitBitmap;

	private Rect textBounds;
	private Rect dialRect;

	public Speedometer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLayout();
	}

	public Speedometer(Context context) {
		this(context, null);
	}

	public Speedometer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initLayout() {
		WindowManager manager = ((WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE));
		Display display = manager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		// Stroke widths scale from a 720-pixel-wide design: a 720-pixel screen gives 14 and 39,
		// and a 1080-pixel screen gives 21 and 58.5.
		dialStrokeWidth = 14F / (720F / screenWidth);
		batteryStrokeWidth = 39F / (720F / screenWidth);
		// On a 720-pixel screen, gaugeRadius is 288, dialRadius 244.8, arcRadius about 195.8 and
		// textHeight about 56.
		gaugeRadius = screenWidth * radiusScale / 2.0F;
		dialRadius = gaugeRadius * dialScale;
		arcRadius = gaugeRadius * arcScale;
		textHeight = arcRadius * 2.0F * textHeightRatio;

		lightBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.dashboard_light);

		dialBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.dashboard_main);
		unitBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.speedometer_unit);
		textBounds = new Rect();

		initBitmapPaint();
		initDialArcPaint();
		initBatteryArcPaint();
		initTextPaint();
		initPercentPaint();
	}

	private void initBitmapPaint() {
		this.bitmapPaint = new Paint();
		this.bitmapPaint.setStyle(Paint.Style.STROKE);
		this.bitmapPaint.setAntiAlias(true);
	}

	private void initDialArcPaint() {
		this.dialArcPaint = new Paint();
		this.dialArcPaint.setStyle(Paint.Style.STROKE);
		this.dialArcPaint.setAntiAlias(true);
		this.dialArcPaint.setStrokeWidth(this.dialStrokeWidth);
		int color = ContextCompat.getColor(getContext(), R.color.menu_item);
		this.dialArcPaint.setColor(color);
	}

	private void initBatteryArcPaint() {
		this.batteryArcPaint = new Paint();
		this.batteryArcPaint.setStyle(Paint.Style.STROKE);
		this.batteryArcPaint.setAntiAlias(true);
		this.batteryArcPaint.setStrokeWidth(this.batteryStrokeWidth);
		this.batteryArcPaint.setColor(ContextCompat.getColor(getContext(),
				R.color.color_arc_power));
	}

	private void initTextPaint() {
		this.textPaint = new Paint();
		this.textPaint.setColor(Color.WHITE);
		this.textPaint.setAntiAlias(true);
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		this.textPaint.setShadowLayer(5.0F, 2.0F, 2.0F, Color.WHITE);
	}

	private void initPercentPaint() {
		this.percentPaint = new Paint();
		this.percentPaint.setColor(Color.WHITE);
		this.percentPaint.setAntiAlias(true);
		this.percentPaint.setTextAlign(Paint.Align.CENTER);
		float textSize = DisplayUtils.toPixels(getResources(), 10.0F);
		this.percentPaint.setTextSize(textSize);
	}

	protected void onDraw(Canvas canvas) {
		this.canvas = canvas;
		float x = getWidth();
		float y = getHeight();

		// Order matters: the dial image covers the light image, and the arcs and text are drawn on
		// top.
		drawDialBackground(canvas, x, y);

		drawSpeedArc(canvas, x, y);

		drawSpeedValue(canvas, x, y);

		drawBatteryArc(canvas, x, y);

		drawBatteryPercent(canvas, x, y);

	}

	private void drawDialBackground(Canvas canvas, float x, float y) {
		Bitmap lightFinalBitmap;
		// The light image is drawn only when both the speed ratio and the maximum are positive.
		if ((this.speedRatio > 0.0F) && (this.maxSpeed > 0.0F)) {
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(this.lightBitmap,
					(int) (this.gaugeRadius * 2.0F),
					(int) (this.gaugeRadius * 2.0F), true);

			Matrix matrix = new Matrix();
			matrix.reset();
			// The light image rotates with speed, up to maxSweep at full speed; for example, a
			// ratio of 0.5 turns it 135 degrees.
			matrix.setRotate(maxSweep * speedRatio);
			lightFinalBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
					(int)(gaugeRadius * 2.0F),
					(int)(gaugeRadius * 2.0F), matrix, true);

			// A rotated bitmap has a larger bounding box, so it is centered on its own size rather
			// than on gaugeRadius.
			int left = (int) (x / 2.0F - lightFinalBitmap.getWidth() / 2);
			int top = (int) (y / 2.0F - lightFinalBitmap.getHeight() / 2);
			int right = (int) (x / 2.0F + lightFinalBitmap.getWidth() / 2);
			int bottom = (int) (y / 2.0F + lightFinalBitmap.getHeight() / 2);
			Rect lightRect = new Rect(left, top, right, bottom);
			canvas.drawBitmap(lightFinalBitmap, null, lightRect, this.bitmapPaint);
		}
		scaledDialBitmap = Bitmap.createScaledBitmap(
				this.dialBitmap,
				(int) (this.dialRadius * 2.0F),
				(int) (this.dialRadius * 2.0F), true);
		int left = (int) (x / 2.0F - this.dialRadius);
		int top = (int) (y / 2.0F - this.dialRadius);
		int right = (int) (x / 2.0F + this.dialRadius);
		int bottom = (int) (y / 2.0F + this.dialRadius);
		dialRect = new Rect(left, top, right, bottom);
		canvas.drawBitmap(this.scaledDialBitmap, null, dialRect, this.bitmapPaint);
	}

	private void drawSpeedArc(Canvas canvas, float x, float y) {
		float sweep = maxSweep * speedRatio;
		RectF rectf = new RectF();
		float dialDiameter = 2.0F * dialRadius;
		// The rectangle is inset by half the stroke, so the stroke's outer edge lies on the dial
		// image's edge.
		rectf.set(x / 2.0F - dialDiameter / 2.0F + dialStrokeWidth / 2.0F,
				y / 2.0F - dialDiameter / 2.0F + dialStrokeWidth / 2.0F, x / 2.0F
						+ dialDiameter / 2.0F - dialStrokeWidth / 2.0F,
				y / 2.0F + dialDiameter / 2.0F - dialStrokeWidth / 2.0F);
		// Canvas angles run clockwise from 3 o'clock, so 135 degrees is lower left and a full
		// 270-degree sweep ends lower right.
		canvas.drawArc(rectf, startAngle, sweep, false, this.dialArcPaint);
	}

	private void drawBatteryArc(Canvas canvas, float x, float y) {
		// The arc shows the spent share, 1 - batteryRatio, drawn both ways from about 225 degrees.
		// For example 40% battery gives 108 degrees each way.
		if (this.batteryRatio != 1.0F) {
			float sweep = batterySweep * (1.0F - this.batteryRatio);
			RectF rectf = new RectF();
			float arcDiameter = 2.0F * this.arcRadius;
			rectf.set(x / 2.0F - arcDiameter / 2.0F + this.batteryStrokeWidth
					/ 2.0F,
					y / 2.0F - arcDiameter / 2.0F + this.batteryStrokeWidth
							/ 2.0F, x / 2.0F + arcDiameter / 2.0F
							- this.batteryStrokeWidth / 2.0F, y / 2.0F + arcDiameter
							/ 2.0F - this.batteryStrokeWidth / 2.0F);

			canvas.drawArc(rectf, 225.0F, sweep,
					false, this.batteryArcPaint);
			canvas.drawArc(rectf, 226.0F, -sweep,
					false, this.batteryArcPaint);
		}
	}

	private void drawSpeedValue(Canvas canvas, float x, float y) {
		if (this.showSpeed) {
			if (this.speedValue < 0.0F) {
				// A negative speed is clamped to 0 here and stored back.
				this.speedValue = 0.0F;
			}
			// DecimalFormat uses the default locale's decimal separator, so a comma is turned into
			// a dot.
			String text = formatSpeed(this.speedValue).replace(',', '.');
			fitTextSize(text);
			// The baseline is at center plus half of textHeight, so digits about textHeight tall
			// sit vertically centered.
			canvas.drawText(text, x / 2.0F, y / 2.0F + this.textHeight / 2.0F,
					this.textPaint);

			// The unit image keeps its own size and sits above the digits with a 32-pixel gap.
			int left = (int) (x / 2.0F - this.unitBitmap.getWidth() / 2);
			int top = (int) (y / 2.0F - this.textHeight / 2.0F
					- this.unitBitmap.getHeight() - 32.0F);
			int right = (int) (x / 2.0F + this.unitBitmap.getWidth() / 2);
			int bottom = (int) (y / 2.0F - this.textHeight / 2.0F - 32.0F);

			Rect unitRect = new Rect(left, top, right, bottom);
			canvas.drawBitmap(this.unitBitmap, null, unitRect, this.bitmapPaint);
		}
	}

	private void drawBatteryPercent(Canvas canvas, float x, float y) {
		if (this.batteryRatio < 1.0F) {
			// Same sweep as the battery arc: 0.4 gives 108 degrees, so the text angle is 45 - 108
			// = -63 degrees.
			float angle = batterySweep * (1.0F - this.batteryRatio);
			// Uses the default locale's percent format; 0.4 is "40%" in an English locale.
			String percent = NumberFormat.getPercentInstance().format(
					this.batteryRatio);

			double radian = (45.0F - angle) * Math.PI / 180.0D;
			// Anchors the text mid-stroke at canvas angle 225 - angle, next to the end of the arc
			// drawn backwards. For 0.4 that is 117 degrees, left of center and below it.
			float tx = (float) (x / 2.0F - Math.cos(radian) * (this.arcRadius * 2.0F - this.batteryStrokeWidth) / 2.0D);
			float ty = (float) (y / 2.0F - Math.sin(radian) * (this.arcRadius * 2.0F - this.batteryStrokeWidth) / 2.0D);
			// Turns the text around its anchor point so it follows the arc.
			canvas.rotate(45.0F - angle, tx, ty);
			canvas.drawText(percent, tx, ty, this.percentPaint);
		}
	}

	public void setCameraMode() {
		AppLog.debug(TAG, "Speedometer   setCameraMode");
		dialBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.indicator_bg_white);
		// Alpha 25 out of 255 nearly hides the battery arc in camera mode; cancelCameraMode sets
		// it back to 255.
		batteryArcPaint.setAlpha(25);

		// postInvalidate lets the mode switches be called from outside the UI thread.
		postInvalidate();
	}

	public void cancelCameraMode() {
		AppLog.debug(TAG, "Speedometer   cancleCameraMode");
		dialBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.dashboard_main);
		batteryArcPaint.setAlpha(255);
		postInvalidate();
	}

	public void setSpeedMaxValue(Float maxSpeed) {
		if (maxSpeed != null) {
			if (maxSpeed < 0.0F)
				this.maxSpeed = 0;
			this.maxSpeed = maxSpeed;
		} else {
			// A null maximum clears the stored speed but leaves speedRatio unchanged, and no
			// redraw is requested.
			this.speedValue = 0F;
		}
	}

	public void setSpeedValue(Float speedValue) {
		if (speedValue != null) {
			// The ratio is recomputed only when the value changes. For example, max 20 and speed
			// 25 give 1.25, which is clamped to 1, a full 270-degree arc.
			if (this.speedValue != speedValue) {
				this.speedValue = speedValue;
				if (this.maxSpeed != 0) {
					this.speedRatio = this.speedValue / this.maxSpeed;
				}else {
					this.speedRatio = 0;
				}
				if (this.speedRatio < 0) {
					this.speedRatio = 0f;
				} else if (this.speedRatio > 1) {
					this.speedRatio = 1f;
				}
			}
		} else {
			this.speedValue = 0F;
		}
		// invalidate must be called on the UI thread, unlike the postInvalidate used by the
		// camera-mode methods.
		invalidate();
	}

	public void setBatteryPercent(int percent) {
		if (percent < 0) {
			percent = 0;
		}
		// An unchanged value returns without redrawing; for example, 40 gives 0.4.
		if (this.batteryRatio == percent / 100.0F)
			return;

		this.batteryRatio = (percent / 100.0F);
		invalidate();
	}

	public void setShowSpeed(boolean show) {
		// No redraw is requested here; the change shows on the next draw.
		this.showSpeed = show;
	}

	private String formatSpeed(float speed) {
		// The pattern gives at least two integer digits and one decimal, so 5.27 shows as 05.3 and
		// 12 as 12.0.
		String pattern = "##00.0";
		if (speed < 10.0F) {
			pattern = "##00.0";
		}
		String text = new DecimalFormat(pattern).format(speed);
		return text;
	}

	private void fitTextSize(String text) {
		Rect rect = new Rect();
		int size = 0;
		// Grows the size one unit at a time from 0 while the measured glyph height stays within
		// textHeight. It then steps back one and records the final bounds in textBounds.
		while (rect.height() <= textHeight) {
			textPaint.setTextSize(size);
			textPaint.getTextBounds(text, 0, text.length(), rect);
			size++;
		}
		size--;
		textPaint.setTextSize(size);
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
	}

}
