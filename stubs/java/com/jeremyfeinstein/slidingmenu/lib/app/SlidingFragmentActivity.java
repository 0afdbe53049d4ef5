// Stand-in for the SlidingMenu library's activity, which no registry serves: a support
// FragmentActivity whose window content is wrapped in a SlidingMenu holding the behind view.
// android.R.id.content and its first child stay as setContentView left them.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu mSlidingMenu;
	private View mBehindView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	public void setBehindContentView(View view) {
		mBehindView = view;
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		View windowContent = decor.getChildAt(0);
		decor.removeView(windowContent);
		mSlidingMenu.attach(windowContent, mBehindView);
		decor.addView(mSlidingMenu, 0);
	}
}
