package com.valdaza.linearcolorbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar of three plain colour segments, left to right inside the padding: other used
 * space, the used space that is shown (the listed files), and free space.
 */
public class LinearColorBar extends View {

	private static final int OTHER_COLOR = 0xff0099cc;
	private static final int USED_COLOR = 0xff99cc00;
	private static final int FREE_COLOR = 0xff555555;

	private final Paint mPaint = new Paint();
	private float mFirst;
	private float mSecond;
	private float mThird;

	public LinearColorBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Each ratio is a fraction of the width, clamped to 0..1.
	 */
	public void setRatios(float first, float second, float third) {
		mFirst = clamp(first);
		mSecond = clamp(second);
		mThird = clamp(third);
		invalidate();
	}

	private static float clamp(float ratio) {
		return ratio < 0 ? 0 : (ratio > 1 ? 1 : ratio);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();
		// Example: width 100 with 10 px of padding on each side gives 80, so ratios 0.25, 0.5 and
		// 0.25 draw 20, 40 and 20 px, starting at x = 10.
		int width = getWidth() - left - getPaddingRight();
		int right = getWidth() - getPaddingRight();
		float x = left;
		x = drawSegment(canvas, x, width * mFirst, top, bottom, right, OTHER_COLOR);
		x = drawSegment(canvas, x, width * mSecond, top, bottom, right, USED_COLOR);
		drawSegment(canvas, x, width * mThird, top, bottom, right, FREE_COLOR);
	}

	private float drawSegment(Canvas canvas, float x, float length, int top, int bottom, int right, int color) {
		// Each segment starts where the last one ended and is cut at the right padding, so a sum
		// over 1 shortens the later segments rather than overflowing. With 0.5, 0.5, 0.5 the third
		// segment is empty.
		float end = Math.min(x + length, right);
		// A zero-length segment draws nothing.
		if (end > x) {
			mPaint.setColor(color);
			canvas.drawRect(x, top, end, bottom, mPaint);
		}
		return end;
	}
}
