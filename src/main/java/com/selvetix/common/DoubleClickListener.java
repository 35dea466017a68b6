package com.selvetix.common;

import android.view.View;

/**
 * A convenient class to minimize boilerplate for handling single and double
 * click events.
 * 
 */
public abstract class DoubleClickListener implements View.OnClickListener {

	/** Maximum duration in milliseconds between two consecutive clicks */
	private static final long DOUBLE_CLICK_TIME_DELTA = 300;

	long lastClickTime = 0;

	@Override
	public void onClick(View v) {
		long clickTime = System.currentTimeMillis();
		if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA)
			onDoubleClick(v);
		else
			onSingleClick(v);
		lastClickTime = clickTime;
	}

	public abstract void onSingleClick(View v);

	public abstract void onDoubleClick(View v);
}
