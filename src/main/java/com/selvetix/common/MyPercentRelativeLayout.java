/*
 * Adds gesture detection to PercentRelativeLayout while it decides whether to intercept touches.
 * It reports horizontal swipes and pinch-outs to the listener given to setOnGestureListener. The
 * listener is called without a null check, so it must be set before any of these gestures occur.
 */
package com.selvetix.common;

import android.content.Context;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class MyPercentRelativeLayout extends PercentRelativeLayout {
	
	private ScaleGestureDetector mScaleDetector;
	private OnMyGestureListener mGestureListener;

	private float x1, x2;
	static final int MIN_DISTANCE = 150;
	
	public interface OnMyGestureListener {
		public void onSwipeRight();
		public void onSwipeLeft();
		public void onZoomIn();
	}
	
	public MyPercentRelativeLayout(Context context) {
		this(context, null);
	}
	
	public MyPercentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, 
				new ScaleGestureDetector.OnScaleGestureListener() {
					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						return true;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Returning false means the detector never treats an event as handled. It
						// therefore keeps measuring from the pinch start, and onZoomIn can fire on
						// every event once the span has grown more than 5%.
						if (detector.getScaleFactor() > 1.05) {
						    mGestureListener.onZoomIn();
						}
						return false;
					}
				});
	}

	/**
	 * This constructor never creates mScaleDetector, so pinch detection stays off and only swipes
	 * are reported.
	 */
	public MyPercentRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnGestureListener(OnMyGestureListener listener) {
		mGestureListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean isTouchConsumed = true;

		// Let the scale detector see every event first.
		if (mScaleDetector != null) {
			mScaleDetector.onTouchEvent(ev);
		}
		
		final int action = MotionEventCompat.getActionMasked(ev);
		switch (action) {
		case (MotionEvent.ACTION_DOWN):
			x1 = ev.getX();
			isTouchConsumed = false;
			break;
		case (MotionEvent.ACTION_MOVE):
			isTouchConsumed = false;
			break;
		// Only a release more than 150 px from the press returns true and is intercepted. For
		// example a press at 100 and a release at 300 give delta 200, which is a right swipe.
		// Every other event returns false, so child views keep receiving touches.
		case (MotionEvent.ACTION_UP):
			x2 = ev.getX();
			float deltaX = x2 - x1;
			if (Math.abs(deltaX) > MIN_DISTANCE) {
				if (x2 > x1) {
					mGestureListener.onSwipeRight();
				} else {
					mGestureListener.onSwipeLeft();
				}
			} else {
				isTouchConsumed = false;
			}
			break;
		case (MotionEvent.ACTION_CANCEL):
			isTouchConsumed = false;
			break;
		case (MotionEvent.ACTION_OUTSIDE):
			isTouchConsumed = false;
			break;
		default:
			isTouchConsumed = false;
		}
		return isTouchConsumed;
	}
}
