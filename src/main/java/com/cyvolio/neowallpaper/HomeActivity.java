/*
 * Single-screen home activity: on creation it registers itself in CommonUtility.activityList,
 * stores the app's version name and its action bar in the shared UserAuthorize instance, and
 * starts a version check on a background thread. When it resumes, pending entries in
 * userAuth.actionMap are applied to the daily list once and then cleared, and analytics calls
 * bracket resume and pause.
 */
package com.cyvolio.neowallpaper;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.umeng.analytics.MobclickAgent;
import com.cyvolio.neowallpaper.common.ActionBarMain;
import com.cyvolio.neowallpaper.common.CheckUpdate;
import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.UserAuthorize;

public class HomeActivity extends Activity {

	ActionBarMain actionBarMain;
	private UserAuthorize userAuth;
	private CheckUpdate checkUpdate;
	DailyPaperList dailyPaperList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		CommonUtility.activityList.add(this);
		
		userAuth = UserAuthorize.getInstance(this);
		
		try {
			// If the package lookup throws, the exception is only printed and localVersion keeps
			// whatever value it already had.
			userAuth.localVersion = getVersionName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		actionBarMain = new ActionBarMain(this, null, true, 1);
		actionBarMain.showActionBar();
		// Published on the shared UserAuthorize so other code can reach this action bar.
		userAuth.homeActionBar = actionBarMain;
		
		dailyPaperList = (DailyPaperList) findViewById(1001);
		
		checkUpdate = new CheckUpdate(this);
	
		CheckUpdate.CheckVersionTaskStart cv = checkUpdate.new CheckVersionTaskStart();
		new Thread(cv).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回键时退出应用
			actionBarMain.exitApp();
			// super.onKeyDown is skipped for the back key, so the default back handling is not
			// started and exitApp alone decides what happens.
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
		if(userAuth.actionMap!=null&&userAuth.actionMap.size()>0) {
			dailyPaperList.refreshUpdateData(userAuth.actionMap);
			// Cleared after use so the same updates are not applied again on the next resume.
			userAuth.actionMap.clear();
		}
		//友盟数据统计
		MobclickAgent.onEvent(this, "Wallpaper_an_recom");
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		//友盟数据统计
		MobclickAgent.onPause(this);
	}
}
