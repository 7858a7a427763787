package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.HashMap;

/**
 * Stand-in for the JazzyViewPager library (see the README): a plain ViewPager that keeps the
 * transition effect and the pages it is told of, and draws no transition.
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Tablet
	}

	private TransitionEffect mEffect;
	private final HashMap<Integer, Object> mObjects = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
	}

	public void setObjectForPosition(Object object, int position) {
		mObjects.put(Integer.valueOf(position), object);
	}
}
