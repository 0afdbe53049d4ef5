/*
 * Main screen built on MainBaseActivity's side menu: a three-page ViewPager holding daily, theme
 * and share fragments sits above a bottom action bar whose items are tied to the pager and whose
 * focus follows scrolling. While the pager rests at position 2, an extra share button is shown on
 * the right of the action bar, and tapping it either starts login or opens the image picker. The
 * picked image then flows through onActivityResult: request 1 opens UploadActivity, and a
 * successful request 2 refreshes the share list. Like the single-screen home, it records the
 * version and action bar in UserAuthorize and starts a background version check.
 */
package com.cyvolio.neowallpaper;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.cyvolio.neowallpaper.common.ActionBarMain;
import com.cyvolio.neowallpaper.common.CheckUpdate;
import com.cyvolio.neowallpaper.common.DimenUtils;
import com.cyvolio.neowallpaper.common.UserAuthorize;

import java.util.HashMap;
import java.util.Map;

public class HomeFlipperActivity extends MainBaseActivity {

	ActionBarMain actionBarMain;
	private DailyPaperList dailyPaperList;
	private UserAuthorize userAuth;
	private CheckUpdate checkUpdate;
	private ViewPager mViewPager;

	private Map<Integer, Fragment> fragList;
	private boolean isShareFrag = false;
	
	
	public HomeFlipperActivity() {
		// Passes the app name string resource to MainBaseActivity.
		super(R.string.app_name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		userAuth = UserAuthorize.getInstance(this);
		
		// Set before super.onCreate builds the side menu, which shows the version.
		try {
			userAuth.localVersion = getVersionName();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home_flipper);
		
		actionBarMain = new ActionBarMain(this, null, true, 1);
		// The bottom bar spans the full width, takes its height from activity_bottom_menu_height,
		// and is pinned to the bottom of its parent.
		RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, (int) getResources().getDimension(
						R.dimen.activity_bottom_menu_height));
		lParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		actionBarMain.getBottomBar().setLayoutParams(lParam);
		actionBarMain.showActionBar();
		userAuth.homeActionBar = actionBarMain;
		
		mViewPager = (ViewPager) findViewById(R.id.activityFlipper);
		// With three pages, a limit of two keeps every page alive next to whichever one is shown,
		// so no page is torn down while swiping.
		mViewPager.setOffscreenPageLimit(2);
		// Must exist before initView, because the adapter reads and fills this map when the pager
		// first asks for pages.
		fragList = new HashMap<Integer, Fragment>();
		initView();

		checkUpdate = new CheckUpdate(this);

		CheckUpdate.CheckVersionTaskStart cv = checkUpdate.new CheckVersionTaskStart();
		// The version check runs on its own thread so onCreate doesn't wait for it.
		new Thread(cv).start();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回键时退出应用
			actionBarMain.exitApp();
			return false;
		}
		return super.onKeyDown(keyCode, event);

	}

	private String getVersionName() throws Exception {
		// 获取packagemanager的实例

		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名

		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionName;

	}

	@Override
	public void onResume() {
		super.onResume();
		//友盟数据统计
		MobclickAgent.onEvent(this, "Wallpaper_an_recom");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    Log.i("onActivityResult" ,"requestCode "+requestCode+"resultCode"+resultCode);
	    // Cancelled or failed results fall through, and nothing is done for either request code.
	    if (resultCode == RESULT_OK)
	    {
	        if (requestCode == 1)
	        {
	            // Request 1 is the gallery pick started by the share button; its content URI is
	            // forwarded to UploadActivity under the "imageuri" extra.
	            Intent intent = new Intent(HomeFlipperActivity.this, UploadActivity.class);  
	            Uri uri = data.getData();
	            intent.putExtra("imageuri", uri);
	            startActivityForResult(intent, 2);
	        }
	        else if(requestCode==2)
	        {
	        	Log.i("onActivityResult" ,"fuck");
	        	// Request 2 is the upload; on success the share list view is looked up by id and
	        	// refreshed so the new item appears.
	        	SharePaperList sharePaperList = (SharePaperList) findViewById(R.id.share_list);
	        	sharePaperList.Refresh();
	        }
	    }
	}
	
	private void initView()
	{
	    //关联viewpager和adapter
		FragmentManager fm = getSupportFragmentManager();
	    ViewPagerAdapter adapter = new ViewPagerAdapter(fm);
	    mViewPager.setAdapter(adapter);
	    mViewPager.setOnPageChangeListener(new PageChangeListener());
	    mViewPager.setPersistentDrawingCache(ViewPager.PERSISTENT_ALL_CACHES);
	    mViewPager.setSaveEnabled(true);
	    // The action bar's bottom items are given the pager so they can drive it.
	    actionBarMain.setBottomItemOnclick(mViewPager);
	}
	
	
	//分享按钮组件
	private void addShareBtn()
	{
		TextView view = new TextView(this);  
		view.setText(getString(R.string.txt_share));
		view.setGravity(Gravity.RIGHT | Gravity.CENTER);
		view.setTextColor(getResources().getColor(R.color.white));
	    view.setTextSize(18);
		view.setPadding(DimenUtils.dip2px(this, 8), 0, DimenUtils.dip2px(this, 8), 0);
		view.setBackgroundResource(R.drawable.bar_background_state);

	    // 设置布局参数
	    view.setLayoutParams(actionBarMain.getLayoutParams());

	    // 设置消息点击事件
	    view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logged-out users are sent to login instead of the picker, so they must tap again
				// once logged in.
				if (!userAuth.isLogin)
					UserAuthorize.getInstance(HomeFlipperActivity.this).doQQLogin();
				else
				{
				    Intent intent = new Intent( Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				    intent.setType("image/*");
				    Log.i("selectpid" ,"select pick");
				    // Request code 1 is what onActivityResult matches to continue to the upload
				    // screen.
				    startActivityForResult(intent, 1);
				}
			}
	    });

	    // 添加到actionbar
	    actionBarMain.addViewRight(view, 0);
	}
	
	private void removeShareBtn()
	{
		actionBarMain.removeViewRight(0);
	}
	
	private class PageChangeListener implements ViewPager.OnPageChangeListener 
	{
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// arg0 is the leftmost visible page, and the bottom bar counts its items from 1, so
			// page 0 focuses item 1.
			actionBarMain.setBottomBarFocus(arg0 + 1);
			// isShareFrag keeps add and remove paired: the button is added once on reaching page 2
			// and removed once on leaving it, however many scroll callbacks arrive.
			if (arg0 == 2 && !isShareFrag) {
				addShareBtn();
				isShareFrag = true;
			} else if (arg0 != 2 && isShareFrag) {
				removeShareBtn();
				isShareFrag = false;
			}
		}

		@Override
		public void onPageSelected(int arg0) {
			// Page 0 has nothing to its left, so a rightward swipe anywhere there can open the
			// menu; on later pages only edge swipes do, which leaves the rest of the screen to
			// page changes.
			switch (arg0)
	    	{
	    		case 0:
	    			// 全屏滑动打开侧边菜单
	    			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	    			break;
	    		default:
	    			// 仅边缘滑动打开侧边菜单
	    			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
	    			break;
	    	}
		}
		
	}
	
	//主框左右滑动类
	private class ViewPagerAdapter extends FragmentPagerAdapter
	{
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			Fragment fragment;
			// Each position's fragment is created once and reused from fragList afterwards, so a
			// position always keeps one instance.
			if (fragList.containsKey(arg0)) {
				Log.i("viewpager", "get item from map");
				fragment = fragList.get(arg0);
			} else {
				Log.i("viewpager", "new item");
				switch (arg0) {
				case 0:
					fragment = new DailyFragment();
					break;
				case 1:
					fragment = new ThemeFragment();
					break;
				case 2:
					fragment = new ShareFragment();
					break;
				// Positions outside 0..2 fall back to a daily fragment, but with getCount at 3 the
				// pager only asks for 0 to 2.
				default:
					fragment = new DailyFragment();
					break;
				}
				fragList.put(arg0, fragment);
			}
			return fragment;
		}
		@Override
		public int getCount() {
			return 3;
		}
	}
}
