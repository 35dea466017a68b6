/*
 * A SeekBar that ignores a press unless it lands close to the current thumb position, which stops
 * a tap elsewhere from jumping the progress. Every other action is passed straight to SeekBar.
 */
package com.selvetix.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class Slider extends SeekBar {
	public Slider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Slider(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isTouchConsumed = true;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int width = getWidth();
			int available = width - getPaddingLeft() - getPaddingRight();
			int x = (int) event.getX();
			float scale = 0;
			if (x < getPaddingLeft()) {
				scale = 0.0f;
			} else if (x > width - getPaddingRight()) {
				scale = 1.0f;
			} else {
				// For example width 300 with 10 px padding on each side gives available 280. A
				// press at x = 150 gives (150 - 10) / 280 = 0.5, or position 50 when max is 100.
				scale = (float) (x - getPaddingLeft()) / (float) available;
			}
			int max = getMax();
			float newPosition = scale * max;
			if (newPosition < 0) {
				newPosition = 0;
			} else if (newPosition > max) {
				newPosition = max;
			}

			// The threshold of 10 is in progress units, not pixels. If the press is farther from
			// the thumb, false is returned, and the view then receives no later events of that
			// gesture.
			isTouchConsumed = (Math.abs(newPosition - getProgress()) < 10);
			if (true == isTouchConsumed) {
				// only trigger event handlers of the super class if the
				// user touch the thumb.
				isTouchConsumed = super.onTouchEvent(event);
			}
			break;
		default:
			isTouchConsumed = super.onTouchEvent(event);
		}
		return isTouchConsumed;
	}
}
