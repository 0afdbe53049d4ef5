/*
 * As soon as a gesture starts on it, the flipper asks every ancestor to stop intercepting, then
 * lets normal dispatch go on; it never consumes or changes events itself.
 */
package com.cyvolio.neowallpaper.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

/**
 * The recommended-theme flipper. While a finger is on it, its parents (the home ViewPager) may
 * not take the gesture, so a horizontal swipe turns the flipper's page.
 */
public class ThemeFlipper extends ViewFlipper {

	public ThemeFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the down event needs this: the request reaches all ancestors and lasts until that
		// gesture ends, after which a ViewGroup clears it, so each new gesture asks again.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(ev);
	}
}
