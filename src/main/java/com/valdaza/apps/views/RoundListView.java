/*
 * A ListView that clips drawing to a rounded rectangle the size of its measured bounds. Every
 * constructor sets both corner radii to the default, the public fields or setters can change them,
 * and onDraw rebuilds the clip path from them on each draw.
 */
package com.valdaza.apps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ListView;

public class RoundListView extends ListView {

	/**
	 * [optional] Exist to round the corner's x radius.
	 */
	public int roundingRadiusX;

	/**
	 * [optional] Exist to round the corner's y radius.
	 */
	public int roundingRadiusY;

	private static final int DEFAULT_RADIUS = 40;

	public RoundListView(Context context) {
		super(context);
		initParameters();
	}

	public RoundListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initParameters();
	}

	public RoundListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParameters();
	}

	private void initParameters() {
		roundingRadiusX = DEFAULT_RADIUS;
		roundingRadiusY = DEFAULT_RADIUS;
	}

	public int getRoundingRadiusX() {
		return roundingRadiusX;
	}

	public int getRoundingRadiusY() {
		return roundingRadiusY;
	}

	/**
	 * super.onDraw runs before the clip is set, so the rounded clip limits only what is drawn on
	 * this canvas afterward.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Path clipPath = new Path();
		clipPath.addRoundRect(
			new RectF(
				0,
				0,
				this.getMeasuredWidth(),
				this.getMeasuredHeight()),
			roundingRadiusX,
			roundingRadiusY,
			Path.Direction.CCW);
		canvas.clipPath(clipPath);
	}

	/**
	 * No invalidate is called here, so a new radius appears only on the next redraw.
	 */
	public void setRoundingRadiusX(int radiusX) {
		roundingRadiusX = radiusX;
	}

	public void setRoundingRadiusY(int radiusY) {
		roundingRadiusY = radiusY;
	}

}
