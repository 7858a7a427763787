/*
 * A ViewPager that refuses to intercept a touch landing inside any child registered through
 * setScrollViewIds, so that child keeps the gesture instead of it becoming a page swipe; any other
 * touch gets the normal pager handling.
 */
package com.valdaza.file.manager;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CustomViewPager extends ViewPager {

	private int[] scrollViewIds;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// let touches on the registered scrollable children through to them
		for (int id : scrollViewIds) {
			// Ids of zero or below are skipped, and so is an id that finds no view.
			if (id > 0) {
				View child = findViewById(id);
				if (child != null) {
					Rect rect = new Rect();
					child.getHitRect(rect);
					if (rect.contains((int) ev.getX(), (int) ev.getY())) {
						return false;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	public void setScrollViewIds(int[] ids) {
		scrollViewIds = ids;
	}
	
}
