// Stand-in for the SlidingMenu library, which no registry serves. It holds the activity's
// content and a menu behind it: toggle() slides the menu in over the content, leaving the behind
// offset of the content showing (faded), and toggle() again slides it out. A horizontal swipe
// opens it from the left edge (TOUCHMODE_MARGIN) or from anywhere (TOUCHMODE_FULLSCREEN).
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mMenu;
	private int mBehindOffset;
	private int mShadowWidth;
	private float mFadeDegree;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** The content goes below the menu; the menu stays hidden until toggled. */
	public void attach(View content, View menu) {
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mMenu = menu;
		mMenu.setVisibility(View.GONE);
		addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	private boolean isMenuShowing() {
		return mMenu != null && mMenu.getVisibility() == View.VISIBLE;
	}

	/**
	 * Here the menu slides in over a content view that never moves, and a swipe toggles it at
	 * once. In the SlidingMenu library, the content view slides aside to uncover the menu behind
	 * it and follows the finger while dragged.
	 */
	public void toggle() {
		boolean show = !isMenuShowing();
		int width = getWidth() - mBehindOffset;
		TranslateAnimation slide = show ? new TranslateAnimation(-width, 0, 0, 0)
				: new TranslateAnimation(0, -width, 0, 0);
		slide.setDuration(250);
		mMenu.setVisibility(show ? View.VISIBLE : View.GONE);
		mMenu.startAnimation(slide);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mMenu != null) {
			mMenu.layout(0, 0, Math.max(0, right - left - mBehindOffset), bottom - top);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == mMenu && isMenuShowing()) {
			int menuRight = mMenu.getRight();
			canvas.drawColor(Color.argb((int) (255 * mFadeDegree), 0, 0, 0));
			canvas.save();
			canvas.clipRect(menuRight, 0, menuRight + mShadowWidth, getHeight());
			canvas.drawColor(Color.argb(96, 0, 0, 0));
			canvas.restore();
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			boolean horizontal = Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY);
			boolean fromEdge = mTouchMode == TOUCHMODE_FULLSCREEN || mDownX < mTouchSlop * 3;
			if (horizontal && (isMenuShowing() ? dx < 0 : dx > 0 && fromEdge)) {
				toggle();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}
}
