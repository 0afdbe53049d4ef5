/*
 * Base for screens with a sliding side menu, where subclasses pass the title resource to the
 * constructor. onCreate sets that title, puts the UserMenuBar view behind the content, looks up
 * the menu_bar list fragment and configures the shadow, fade and full-screen swipe.
 */
package com.cyvolio.neowallpaper;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.DimenUtils;
import com.cyvolio.neowallpaper.common.UserMenuBar;

/**
 * 菜单列表的基类
 * 
 */
public class MainBaseActivity extends SlidingFragmentActivity {
	protected ListFragment mFrag;
	private int mTitleRes;

	public MainBaseActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTitle(mTitleRes);
		UserMenuBar userMenu = new UserMenuBar(this);
		setBehindContentView(userMenu.initUserMenu());
		FragmentManager fm = getSupportFragmentManager();
		mFrag = (ListFragment) fm.findFragmentById(R.id.menu_bar);
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		// The offset leaves the menu 220dp wide: a 1080px screen at density 3 gives 1080 − 660 =
		// 420px.
		int rightOffset = CommonUtility.getScreenWidth(this)	- DimenUtils.dip2px(this, 220);
		sm.setBehindOffset(rightOffset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

}
