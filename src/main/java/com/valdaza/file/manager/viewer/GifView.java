/*
 * Decodes a GIF with the platform Movie class and draws it frame by frame. setGif loads the file
 * and asks for a new layout sized to it, and play records the start time. Each onDraw then picks
 * the frame for the elapsed time and, while playing, requests the next draw.
 */
package com.valdaza.file.manager.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

/**
 * Plays an animated GIF file, drawing the frame for the time since play() was called.
 */
@SuppressWarnings("deprecation")
public class GifView extends View {

	private Movie mMovie;
	private long mStart;
	private boolean mPlaying;

	public GifView(Context context) {
		super(context);
		// Movie draws in software only
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setGif(String path) {
		mMovie = Movie.decodeFile(path);
		requestLayout();
		invalidate();
	}

	public void play() {
		mStart = SystemClock.uptimeMillis();
		mPlaying = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// The view takes the GIF's own pixel size and ignores the parent's measure specs.
			setMeasuredDimension(mMovie.width(), mMovie.height());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMovie == null) return;
		int duration = mMovie.duration();
		int time = 0;
		if (mPlaying && duration > 0) {
			// Elapsed time wraps by the duration so the GIF loops; for example, 2500 ms into a
			// 1000 ms GIF shows its 500 ms frame. A zero duration stays on frame 0.
			time = (int) ((SystemClock.uptimeMillis() - mStart) % duration);
		}
		mMovie.setTime(time);
		mMovie.draw(canvas, 0, 0);
		// Invalidating from onDraw schedules the next frame, so playback continues for as long as
		// the view keeps drawing.
		if (mPlaying) invalidate();
	}
}
