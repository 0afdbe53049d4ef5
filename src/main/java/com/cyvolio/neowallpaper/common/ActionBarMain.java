/*
 * Builds a custom title bar for an activity from the bar_main layout, with a centred title, an
 * optional menu button that toggles a sliding side menu, an optional three-tab bottom bar, and
 * double-back-to-quit handling. The constructor only prepares views, and nothing appears on screen
 * until showActionBar inserts the bar, and the bottom bar if any, into the activity's content
 * root. The side menu view is inflated once per instance and holds the login state, cache size,
 * update check, feedback and logout actions. Opening the menu refreshes the menu stored in
 * UserAuthorize.userMenu, not necessarily this instance's. mIsExit and the quit handler are
 * static, so all instances share the double-press state.
 */
package com.cyvolio.neowallpaper.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.cyvolio.neowallpaper.AsyncImageLoader;
import com.cyvolio.neowallpaper.DataCleanManager;
import com.cyvolio.neowallpaper.GetFileSizeUtil;
import com.cyvolio.neowallpaper.HomeActivity;
import com.cyvolio.neowallpaper.MainBaseActivity;
import com.cyvolio.neowallpaper.MyPaperActivity;
import com.cyvolio.neowallpaper.R;
import com.cyvolio.neowallpaper.ShareActivity;

public class ActionBarMain {
	private Context mContext;
	private Activity mActivity;
	private View customView;
	private FrameLayout actionBar;
	private TextView barTitle;
	private View mMenuBar;
	private TextView go_login;
	private TextView user_nick;
	private ImageView user_avatar;
	private TextView sizeText;
	private TextView sizeType;
	private LinearLayout bottomBar;

	/**
	 * Holds the isShowBottom argument: zero or less means no bottom bar, and 1 to 3 also picks
	 * which tab starts highlighted.
	 */
	private int isShowBottomMenu;

	/**
	 * One-based selected tab, so the pager page is mCurIndex - 1. After a login, a value of 3 also
	 * opens ShareActivity.
	 */
	private int mCurIndex = 1;

	private UserAuthorize userAuth;

	/**
	 * Static, so the pending-quit state is shared across instances: set on the first back press
	 * and cleared by the handler 2000 ms later.
	 */
	private static boolean mIsExit = false;
	private static final int DOUBLE_GOBACK_TO_QUIT_INTERVAL = 2000;

	private CheckUpdate checkUpdate;

	private AsyncImageLoader loader;

	private GetFileSizeUtil fileUtil;

	private String[] cacheSize;
	private LinearLayout loginout;
	/**
	 * Static and replaced by every constructor call with the menu button enabled; exitApp needs it
	 * to exist, so it must follow such a construction.
	 */
	private static Handler mPressAgainToQuitHandler;
	private UserAuthorize.OnLogStateListener mOnLogStateListener;
	private ImageView new_label;
	
	/**
	 * The context must be an Activity, or the cast throws ClassCastException. A null title falls
	 * back to app_name. The title then gets the bar's own params, size 18 and white, which
	 * replaces the WRAP_CONTENT/CENTER params, size 16 and black set in getTitleView.
	 */
	@SuppressLint("HandlerLeak")
	public ActionBarMain(Context context, String title, boolean isShowMenuBotton, int isShowBottom) {
		mContext = context;
		mActivity = ((Activity) mContext);
		userAuth = UserAuthorize.getInstance(mContext);
		checkUpdate = new CheckUpdate(mContext);
		loader = new AsyncImageLoader(mContext);
		fileUtil = GetFileSizeUtil.getInstance();
		isShowBottomMenu = isShowBottom;
		actionBar = (FrameLayout) mActivity.getLayoutInflater().inflate(R.layout.bar_main, null);
		FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) mContext.getResources().getDimension(R.dimen.activity_caption_height));
		actionBar.setLayoutParams(barParams);
		
		getTitleView();
		String titleText = title==null ? mContext.getResources().getString(R.string.app_name) : title;  
		barTitle.setText(titleText);
    	barTitle.setTextSize(18.0F);
    	barTitle.setTextColor(mContext.getResources().getColor(R.color.white));
    	barTitle.setLayoutParams(barParams);
        
		if (isShowMenuBotton) {
			addMenuButton();
			 // Any message, delivered after the delay set in exitApp, resets the quit flag so the
			 // next back press starts over.
			 mPressAgainToQuitHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						mIsExit = false;
					}	
				};
		} 
		 
		// bottomBar stays null unless isShowBottom is positive, so setBottomBarFocus,
		// setBottomItemOnclick and getBottomBar are only usable in that case.
		if (isShowBottom > 0) {
			initBottomBar();
		}

	}
	
	/**
	 * The first call arms the flag, shows a toast and schedules its reset. A second call within
	 * 2000 ms sends a HOME intent and finishes the activity instead.
	 */
	public void exitApp()
	{		
		
	    if(!mIsExit) {//刚进入，mIsExit 是静态变量，默认为false
	        mIsExit = true;//标记已经进入，两秒钟之内再按一次就是退出
	    	Toast.makeText(mContext, "再按一次退出程序", Toast.LENGTH_SHORT).show();
	        mPressAgainToQuitHandler.sendEmptyMessageDelayed(0, DOUBLE_GOBACK_TO_QUIT_INTERVAL);
	    } else {
	    	Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			mContext.startActivity(intent);
			((Activity) mContext).overridePendingTransition(R.anim.home_in, R.anim.app_out);
			((Activity) mContext).finish();
	    }
	}

	public ActionBarMain(Context context, String title, boolean isShowMenuBotton, int isShowBottom, View view) {
		this(context, title, isShowMenuBotton, isShowBottom);

		// Set after the delegating constructor has run, so only showActionBar, not construction,
		// uses it.
		customView = view;
	}

	/**
	 * Call once after setContentView, because it adds views each time. The bar goes to index 0 of
	 * the content root's first child, which must be a ViewGroup. The bottom bar then goes to index
	 * 2, e.g. a root with child C becomes [bar, C, bottom].
	 */
	public void showActionBar() {
		// The title is appended after the children inflated from bar_main, so it draws above them.
		actionBar.addView(barTitle);
		if (customView != null) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.RIGHT;
			actionBar.addView(customView, lp);
		}

		ViewGroup topView = (ViewGroup) mActivity.getWindow().findViewById(android.R.id.content);

		((ViewGroup) topView.getChildAt(0)).addView(actionBar, 0);

		if (isShowBottomMenu > 0) {
			((ViewGroup) topView.getChildAt(0)).addView(bottomBar, 2);
		}
	}

	public void addViewLeft(View view, int pos) {

		// The view's existing params must be FrameLayout params or the cast throws. With no
		// params, the view is added without LEFT gravity.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		if (params != null) {
			params.gravity = Gravity.LEFT;
			view.setLayoutParams(params);
		}
		actionBar.addView(view, pos);
	}

	public void addViewRight(View view, int pos) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		if (params != null) {
			params.gravity = Gravity.RIGHT;
			view.setLayoutParams(params);
		}
		// pos counts back from the end: with 4 children, pos 0 appends at index 4 and pos 1
		// inserts at index 3, before the last child.
		actionBar.addView(view, actionBar.getChildCount() - pos);
	}

	public void removeView(int pos) {
		actionBar.removeViewAt(pos);
	}

	public void removeViewRight(int pos) {
		// Counts from the last child: with 4 children, pos 0 removes index 3 and pos 1 removes
		// index 2.
		actionBar.removeViewAt(actionBar.getChildCount() - pos - 1);
	}

	public LinearLayout getBottomBar() {
		return bottomBar;
	}

	private void initBottomBar() {
		bottomBar = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.bar_bottom, null);

		setBottomBarFocus(isShowBottomMenu);
	}

	/**
	 * Greys all three tabs first, then highlights the chosen one. Any index other than 1 to 3
	 * leaves every tab grey.
	 */
	public void setBottomBarFocus(int index) {

		((TextView) bottomBar.findViewById(R.id.HomeBotton)).setTextColor(mContext.getResources().getColor(R.color.daily_gray));
		((TextView) bottomBar.findViewById(R.id.ThemeBotton)).setTextColor(mContext.getResources().getColor(R.color.daily_gray));
		((TextView) bottomBar.findViewById(R.id.ShareBotton)).setTextColor(mContext.getResources().getColor(R.color.daily_gray));

		switch (index) {
		case 1:
			((TextView) bottomBar.findViewById(R.id.HomeBotton)).setTextColor(mContext.getResources().getColor(R.color.daily_blue));

			break;
		case 2:
			((TextView) bottomBar.findViewById(R.id.ThemeBotton)).setTextColor(mContext.getResources().getColor(R.color.daily_blue));

			break;
		case 3:
			((TextView) bottomBar.findViewById(R.id.ShareBotton)).setTextColor(mContext.getResources().getColor(R.color.daily_blue));
			break;
		default:
			break;
		}

	}

	/**
	 * Each tab sets mCurIndex and moves the pager to page mCurIndex - 1, so Home, Theme and Share
	 * map to pages 0, 1 and 2.
	 */
	public void setBottomItemOnclick(ViewPager mViewPager) {

		((TextView) bottomBar.findViewById(R.id.HomeBotton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCurIndex = 1;

				mViewPager.setCurrentItem(mCurIndex - 1);
				setBottomBarFocus(mCurIndex);
			}
		});
		((TextView) bottomBar.findViewById(R.id.ThemeBotton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCurIndex = 2;

				mViewPager.setCurrentItem(mCurIndex - 1);
				setBottomBarFocus(mCurIndex);
			}
		});
		((TextView) bottomBar.findViewById(R.id.ShareBotton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCurIndex = 3;

				mViewPager.setCurrentItem(mCurIndex - 1);
				setBottomBarFocus(mCurIndex);
			}
		});
	}

	/**
	 * Creates the title view only. The constructor adds text and overrides size, colour and
	 * params, and showActionBar attaches it.
	 */
	private void getTitleView() {
		barTitle =  new TextView(mContext);
		FrameLayout.LayoutParams params = getLayoutParams();
		params.gravity = Gravity.CENTER;
		barTitle.setGravity(Gravity.CENTER);
		barTitle.setTextColor(mContext.getResources().getColor(R.color.black));
    	barTitle.setTextSize(16.0F);
    	barTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    	barTitle.setLayoutParams(params);
	}

	/**
	 * Builds the side menu once per instance and wires the bar's menu button, then shows the
	 * update flag if one is pending.
	 */
	private void addMenuButton() {
		mMenuBar = initPopupWindow();
		((ImageView) actionBar.findViewById(R.id.barMenu)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				clickFlag();
				Class activityClass = mActivity.getClass();
				// Compares exact classes, so any activity other than HomeActivity also clears the
				// home bar's update flag, keeping both flags in step.
				if(HomeActivity.class!=activityClass&&userAuth.homeActionBar!=null){
					userAuth.homeActionBar.clickFlag();
				}
				showMenuBar();
			}
		});
		((ImageView) actionBar.findViewById(R.id.barMenu)).setVisibility(View.VISIBLE);
		showFlag();
	}
	
	/**
	 * Acts only while the flag is visible, so doClick runs once per shown flag however often the
	 * menu is tapped.
	 */
	public void clickFlag(){
		if(((ImageView) actionBar.findViewById(R.id.new_flag)).getVisibility()==View.VISIBLE){
			((ImageView) actionBar.findViewById(R.id.new_flag)).setVisibility(View.INVISIBLE);
			checkUpdate.doClick();
		}
	}
	
	public void showFlag(){
		// Shown only when an update is needed and the user has not yet clicked it. Otherwise the
		// flag keeps its layout visibility.
		if(userAuth.needUpdate&&!checkUpdate.isClicked()){
			((ImageView) actionBar.findViewById(R.id.new_flag)).setVisibility(View.VISIBLE);
		}
	}

	public FrameLayout.LayoutParams getLayoutParams() {
		return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * 初始化popuwindow
	 */
	private View initPopupWindow() {
		// Inflates the side menu, caches its labels in fields for later refreshes, and wires each
		// item.
		View popView = LayoutInflater.from(mContext).inflate(R.layout.popup_menu_bar, null);
		View emptyLayout = popView.findViewById(R.id.emptyLayout);
		go_login = (TextView) popView.findViewById(R.id.go_login);
		user_nick = (TextView) popView.findViewById(R.id.user_nick);
		user_avatar = (ImageView) popView.findViewById(R.id.user_avatar);
		View clean_cache = popView.findViewById(R.id.clean_cache);
		sizeText = (TextView) popView.findViewById(R.id.sizeText);
		sizeType = (TextView) popView.findViewById(R.id.sizeType);
		View check_update = popView.findViewById(R.id.check_update);
		TextView version = (TextView) popView.findViewById(R.id.version);
		version.setText(userAuth.localVersion);
		new_label = (ImageView) popView.findViewById(R.id.new_label);
		View feedback = popView.findViewById(R.id.feedback);
		View mypaperView = popView.findViewById(R.id.my_paper);
		
		mypaperView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				Intent intent = new Intent(mActivity, MyPaperActivity.class);
				mActivity.startActivity(intent);
			}
		});
		
		loginout = (LinearLayout) popView.findViewById(R.id.loginout);
		// Must follow the loginout lookup above, because updateLoginStatus toggles loginout's
		// visibility.
		updateLoginStatus();
		go_login.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				
				MobclickAgent.onEvent(mContext, "Wallpaper_an_lendclick");
				
				// A new listener is made on each tap and replaces the last tap's one. It removes
				// itself after the first login, so it reacts once.
				userAuth.detachOnLogStateListener(mOnLogStateListener);
				mOnLogStateListener = new UserAuthorize.OnLogStateListener() {
					@Override
					public void onLogOut() {

					}

					@Override
					public void onLogIn() {
						MobclickAgent.onEvent(mContext, "Wallpaper_an_lendsuccess");
						
						Log.i("onLogIn","mCurIndex"+mCurIndex);
						updateLoginStatus();
						// A login started while the Share tab is selected continues straight into
						// ShareActivity.
						if(mCurIndex == 3){

							Intent intentShare = new Intent(mActivity,ShareActivity.class);
							mActivity.startActivity(intentShare);
						}
						
						userAuth.detachOnLogStateListener(mOnLogStateListener);
					}
				};
				userAuth.attachOnLogStateListener(mOnLogStateListener);
				
				UserAuthorize.getInstance(mContext).doQQLogin();

			}

		});

		showCacheSize();
		clean_cache.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				MobclickAgent.onEvent(mContext, "Wallpaper_an_clearclick");
				// Compares the displayed size label, so the confirm dialog is skipped only when
				// the label reads exactly "0".
				if (!sizeText.getText().equals("0")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage("确定要清除本地的临时文件吗？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MobclickAgent.onEvent(mContext, "Wallpaper_an_clearsuccess");
							dialog.dismiss();
							DataCleanManager.cleanApplicationData(mContext);
							Toast toast = Toast.makeText(mContext, "缓存清理完成！", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							// Recomputes the labels after cleaning, so the menu shows the new
							// size.
							showCacheSize();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		});
		check_update.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				MobclickAgent.onEvent(mContext, "Wallpaper_an_update");
				// The task is an inner class of this checkUpdate instance and runs on a new
				// thread, keeping the update check off the UI thread.
				CheckUpdate.CheckVersionTask cv = checkUpdate.new CheckVersionTask();
				new Thread(cv).start();
			}
		});

		feedback.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				FeedbackAgent m_FeedBackAgent = new FeedbackAgent(arg0.getContext());
				m_FeedBackAgent.startFeedbackActivity();
			}
		});

		loginout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("确定要退出登录吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						userAuth.loginOut();
						updateLoginStatus();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();

			}

		});

		// Returning true consumes every touch on the empty area, so none reaches views underneath.
		// Only the final ACTION_UP, after masking the pointer index, calls hideMenuBar.
		emptyLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					hideMenuBar();
					break;
				}
				return true;

			}
		});
		return popView;
	}

	/**
	 * Sums the external and internal cache sizes when external storage is mounted, or the internal
	 * one alone otherwise. Index 0 of the formatted array is the number and index 1 the unit. On
	 * any exception the labels keep their previous text.
	 */
	public void showCacheSize() {
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				cacheSize = fileUtil.FormetFileSizeToArray(fileUtil.getFileSize(mContext.getExternalCacheDir())
						+ fileUtil.getFileSize(mContext.getCacheDir()));
			} else {
				cacheSize = fileUtil.FormetFileSizeToArray(fileUtil.getFileSize(mContext.getCacheDir()));
			}
			sizeText.setText(cacheSize[0]);
			sizeType.setText(cacheSize[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logged in: the login button hides, and logout, nickname and avatar from userAuth show.
	 * Logged out: the reverse, with the launcher icon as the avatar.
	 */
	private void updateLoginStatus() {
		if(userAuth.isLogin){
			go_login.setVisibility(View.GONE);
			loginout.setVisibility(View.VISIBLE);
			user_nick.setVisibility(View.VISIBLE);
			user_nick.setText(userAuth.userNick);
			loader.setImageViewByUrl(userAuth.avatarUrl, user_avatar, 50, mContext);
		}else{
			go_login.setVisibility(View.VISIBLE);
			loginout.setVisibility(View.GONE);
			user_nick.setVisibility(View.GONE);
			user_avatar.setImageResource(R.drawable.ic_launcher);
		}
	}

	/**
	 * The context must be a MainBaseActivity. The refresh targets the shared userAuth.userMenu,
	 * which need not be this instance.
	 */
	private void showMenuBar() {
		((MainBaseActivity)mContext).getSlidingMenu().toggle();
		userAuth.userMenu.showCacheSize();
		userAuth.userMenu.updateLoginStatus();

	}

	private void hideMenuBar() {
		Window window = ((Activity) mContext).getWindow();
		if (window == null || (window.getDecorView() == null)) {
			return;
		}
	}
}
