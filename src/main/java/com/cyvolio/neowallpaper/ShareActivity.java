/*
 * Shows the list of shared pictures with an action-bar button that either starts a login or lets
 * the user pick an image to upload. A picked image (request 1) opens UploadActivity with the
 * image's Uri, and a successful return from it (request 2) reloads the list. On each resume,
 * changes waiting in UserAuthorize.actionMap are applied to the list and the map is cleared.
 */
package com.cyvolio.neowallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.cyvolio.neowallpaper.common.ActionBarMain;
import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.DimenUtils;
import com.cyvolio.neowallpaper.common.UserAuthorize;

public class ShareActivity extends Activity {
	private UserAuthorize userAuth;
	Context mContext;
	 ActionBarMain actionBarMain;
	SharePaperList list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		CommonUtility.activityList.add(this);
		mContext = this;
		list = (SharePaperList)findViewById(R.id.share_list);
		//actionbar
		TextView tv = new TextView(mContext);
		tv.setText(this.getResources().getString(R.string.txt_share));
		tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		tv.setTextColor(mContext.getResources().getColor(R.color.white));
		tv.setTextSize(18);
		tv.setPadding(DimenUtils.dip2px(this,8), 0, DimenUtils.dip2px(this, 8), 0);
		tv.setBackgroundResource(R.drawable.bar_background_state);
		tv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// userAuth is assigned at the end of onCreate; clicks are delivered only after
				// onCreate returns, so it is set by then.
				if (!userAuth.isLogin){
					UserAuthorize.getInstance(mContext).doQQLogin();
				}else{	
					Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					Log.i("selectpid", "select pick");
					startActivityForResult(intent,1);
				}
				
			}
			
		});
		// logo style 3
		actionBarMain = new ActionBarMain(this,
				null, true, 3,tv);
		actionBarMain.showActionBar();		
		userAuth = UserAuthorize.getInstance(mContext);
	}
	/**
	 * Back never reaches the default handling: it calls exitApp on the action bar and returns
	 * false instead of finishing this activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean bRet = true;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	actionBarMain.exitApp();
	    	bRet = false;
	    } else {
	        bRet = super.onKeyDown(keyCode, event);
	    }
	    return bRet;
	}
	public void onResume(){
		super.onResume();
		if (userAuth.actionMap != null && userAuth.actionMap.size() > 0){
			list.refreshUpdateData(userAuth.actionMap);
			// Clearing after applying keeps the same changes from being applied again on the next
			// resume.
			userAuth.actionMap.clear();
		}
		// The analytics event is sent on every resume, not only on the first display.
		MobclickAgent.onEvent(this, "Wallpaper_an_shere");
		MobclickAgent.onResume(this);
	}
	@Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	public void onStop(){
		super.onStop();
	}
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("onActivityResult","requestCode "+requestCode+"resultCode"+resultCode);
		// A cancelled pick or upload leaves the list as it is.
		if(resultCode == Activity.RESULT_OK){
			if (requestCode == 1){
				Intent intent = new Intent(this, UploadActivity.class);
				Uri originalUri = data.getData(); 
				// The Uri is passed as a Parcelable extra under "imageuri" for UploadActivity to
				// read.
				intent.putExtra("imageuri", originalUri);
				startActivityForResult(intent,2);
			}
			else if (requestCode == 2){
				Log.i("onActivityResult","fuck");
				list.Refresh();
			}
		}
		
	}
	public void onDestroy(){
		super.onDestroy();
		// The list's refresh popup is dismissed here so it does not outlive the activity window.
		list.dismissRefreshWindow();
	}
	
}
