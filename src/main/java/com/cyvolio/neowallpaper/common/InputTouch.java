/*
 * Touch listener that, on each finger-down, either reports onShow or hides the soft keyboard and
 * reports onHide, depending on the isShow value fixed at construction.
 */
package com.cyvolio.neowallpaper.common;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputTouch implements View.OnTouchListener {

	InputMethodManager input;
	boolean isShow;
	OnSoftInputListener onSoftInputListener;

	public InputTouch(InputMethodManager _input, boolean _isShow, OnSoftInputListener onSoftInputListener) {
		this.input = _input;
		this.isShow = _isShow;
		this.onSoftInputListener = onSoftInputListener;
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
                                if (isShow) {
                                	// Only the callback runs here; the keyboard itself is not
                                	// shown by this code.
                                	onSoftInputListener.onShow();
                                } else {
                            		input.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            		onSoftInputListener.onHide();
                                }
                                break;
			}
		}
		// Returning false leaves the touch unconsumed, so the view still handles it.
		return false;
	}

	public static interface OnSoftInputListener{
		public void onShow();
		public void onHide();
	}
}
