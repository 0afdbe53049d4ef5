/*
 * Builds the user popup menu and wires its actions: QQ login, log-out, my wallpapers, cache size
 * and cleaning, update check and feedback. Login state is shared through the UserAuthorize
 * singleton. The menu registers itself there so a successful auto-login can refresh it, and it
 * redraws through updateLoginStatus after login and log-out. initUserMenu must run before
 * updateLoginStatus or showCacheSize, because those use the views it binds.
 */
package com.cyvolio.neowallpaper.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.cyvolio.neowallpaper.AsyncImageLoader;
import com.cyvolio.neowallpaper.DataCleanManager;
import com.cyvolio.neowallpaper.GetFileSizeUtil;
import com.cyvolio.neowallpaper.MyPaperActivity;
import com.cyvolio.neowallpaper.R;
import com.cyvolio.neowallpaper.ShareActivity;

public class UserMenuBar {
	private String[] cacheSize;
	/**
	 * The context must be an Activity, since it is cast here and used to start screens; the update
	 * checker and image loader are built once per menu.
	 */
	public UserMenuBar(Context context) {
		mContext = context;
		mActivity = (Activity) mContext;
		userAuth = UserAuthorize.getInstance(mContext);
		checkUpdate = new CheckUpdate(mContext);
		loader = new AsyncImageLoader(mContext);
		fileUtil = GetFileSizeUtil.getInstance();
	}

	/**
	 * Read only when a login completes: a value of 3 opens the share screen afterwards.
	 */
	private int mCurIndex = 1;
	private Context mContext;
	private Activity mActivity;
	private TextView go_login;
	private LinearLayout loginout;
	private TextView user_nick;
	private ImageView user_avatar;
	private TextView sizeText;
	private TextView sizeType;
	private UserAuthorize userAuth;
	private CheckUpdate checkUpdate;
	private AsyncImageLoader loader;
	private GetFileSizeUtil fileUtil;

	private UserAuthorize.OnLogStateListener mOnLogStateListener;

	/**
	 * Inflates a fresh view on every call and rebinds the fields to it, so later updates reach
	 * only the latest view.
	 */
	@SuppressLint("HandlerLeak")
	public View initUserMenu() {
		// Registering here lets the auto-login handler refresh this menu; a later menu replaces
		// this one.
		userAuth.userMenu = this;
		View popView = LayoutInflater.from(mContext).inflate(
				R.layout.popup_menu_bar, null);

		go_login = (TextView) popView.findViewById(R.id.go_login);
		user_nick = (TextView) popView.findViewById(R.id.user_nick);
		user_avatar = (ImageView) popView.findViewById(R.id.user_avatar);
		View clean_cache = popView.findViewById(R.id.clean_cache);
		sizeText = (TextView) popView.findViewById(R.id.sizeText);
		sizeType = (TextView) popView.findViewById(R.id.sizeType);		
		View check_update = popView.findViewById(R.id.check_update);
		TextView version = (TextView) popView.findViewById(R.id.version);
		version.setText(userAuth.localVersion);
		View feedback = popView.findViewById(R.id.feedback);
		
		View mypaperView = popView.findViewById(R.id.my_paper);
		mypaperView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,MyPaperActivity.class);
				mActivity.startActivity(intent);			
			}
		});
		loginout = (LinearLayout) popView.findViewById(R.id.loginout);
		
		// Needs go_login, loginout, user_nick and user_avatar bound first, which is why it comes
		// after the lookups above.
		updateLoginStatus();

		go_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				MobclickAgent.onEvent(mContext, "Wallpaper_an_lendclick");
				// A new one-shot listener is made per click and replaces the last click's one. It
				// removes itself after the first login event, so it reacts to that event only once.
				userAuth.detachOnLogStateListener(mOnLogStateListener);
				mOnLogStateListener = new UserAuthorize.OnLogStateListener() {
					@Override
					public void onLogIn() {
						MobclickAgent.onEvent(mContext, "Wallpaper_an_lendsuccess");
						Log.i("onLogIn", "mCurIndex" + mCurIndex);

						updateLoginStatus();

						if (mCurIndex == 3) {

							Intent intentShare = new Intent(mActivity,ShareActivity.class); 
							mActivity.startActivity(intentShare);
						}
						userAuth.detachOnLogStateListener(mOnLogStateListener);
					}

					@Override
					public void onLogOut() {
					}
				};
				userAuth.attachOnLogStateListener(mOnLogStateListener);
				// The handler for this login fires the event that reaches the listener attached
				// above.
				UserAuthorize.getInstance(mContext).doQQLogin();

			}

		});

		showCacheSize();

		clean_cache.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				MobclickAgent.onEvent(mContext, "Wallpaper_an_clearclick");
				if (!sizeText.getText().equals("0")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setMessage("确定要清除本地的临时文件吗？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MobclickAgent.onEvent(mContext, "Wallpaper_an_clearsuccess");
									// Set before refreshing so showCacheSize shows 0 B whatever
									// size it computes; it shows the real size from the next time.
									userAuth.isCleanData = true;
									dialog.dismiss();
									DataCleanManager
											.cleanApplicationData(mContext);
									Toast toast = Toast.makeText(mContext,
											"缓存清理完成！", Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();

									showCacheSize();

								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		});

		check_update.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "Wallpaper_an_update");
				// CheckVersionTask is an inner class of CheckUpdate, so it is built from that
				// instance and run on a new thread, one per click.
				CheckUpdate.CheckVersionTask cv = checkUpdate.new CheckVersionTask();
				new Thread(cv).start();
				
			}
		});


		feedback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FeedbackAgent m_FeedBackAgent = new FeedbackAgent(v.getContext());
				m_FeedBackAgent.startFeedbackActivity();				
			}
		});
		
		loginout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext);
				builder.setMessage("确定要退出登录吗？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								
								// Redrawn here directly because loginOut notifies no listener.
								userAuth.loginOut();
								
								updateLoginStatus();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
		return popView;
	}

	/**
	 * When external storage is mounted, the external and internal cache folders are summed;
	 * otherwise only the internal one counts. The formatter's result is read as a number at index
	 * 0 and a unit at index 1. Any exception is printed and leaves the labels unchanged.
	 * isCleanData makes a single call show 0 B and is then reset.
	 */
	public void showCacheSize() {
		try {

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				cacheSize = fileUtil.FormetFileSizeToArray(fileUtil
						.getFileSize(mContext.getExternalCacheDir())
						+ fileUtil.getFileSize(mContext.getCacheDir()));
			} else {
				cacheSize = fileUtil.FormetFileSizeToArray(fileUtil
						.getFileSize(mContext.getCacheDir()));
			}

			if (userAuth.isCleanData) {
				sizeText.setText("0");
				sizeType.setText("B");
				userAuth.isCleanData = false;
			} else {
				sizeText.setText(cacheSize[0]);
				sizeType.setText(cacheSize[1]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Logged in: hides the login link, shows the log-out row and nickname, and loads the avatar
	 * URL into the image. Logged out: the nickname is hidden rather than cleared, and the avatar
	 * goes back to the launcher icon.
	 */
	public void updateLoginStatus()
	{
		if (userAuth.isLogin)
		{
			go_login.setVisibility(View.GONE);
			loginout.setVisibility(View.VISIBLE);
			user_nick.setVisibility(View.VISIBLE);
			user_nick.setText(userAuth.userNick);
			loader.setImageViewByUrl(userAuth.avatarUrl, user_avatar, 50, mContext);
		}
		else
		{
			go_login.setVisibility(View.VISIBLE);
			loginout.setVisibility(View.GONE);
			user_nick.setVisibility(View.GONE);
			user_avatar.setImageResource(R.drawable.ic_launcher);
		}
	}

}
