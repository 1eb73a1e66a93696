package com.alvivo.android.fifcoclub.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that the user can zoom with two fingers, between its own size and four times it.
 */
public class TouchImageView extends ImageView {

	private float scale = 1f;
	private final ScaleGestureDetector detector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector gesture) {
				scale = Math.max(1f, Math.min(4f, scale * gesture.getScaleFactor()));
				setScaleX(scale);
				setScaleY(scale);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumed from the first finger on, so that the second finger's events arrive here; a list
		// around it still scrolls, as it takes over moves itself.
		detector.onTouchEvent(event);
		return true;
	}
}
