/*
 * Serves as a splash screen that shows for one second and then opens HomeFlipperActivity with a
 * fade, finishing itself. Its background is the first image of today's entry in the cached daily
 * data, or a random bundled drawable when there is no such entry. On a first run it asks the
 * launcher for a home-screen shortcut and records that in the "update" preferences. It also binds
 * BackgroundService and starts its preload once connected, unbinding in onDestroy.
 */
package com.cyvolio.neowallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.DateEntity;
import com.cyvolio.neowallpaper.common.MyBitmapProcessor;
import com.cyvolio.neowallpaper.services.BackgroundService;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Bundled fallback backgrounds; setRandBackground picks an index with nextInt(length), so with
	 * six entries it is 0 to 5.
	 */
	private int[] startBgs = { R.drawable.start_bg1, R.drawable.start_bg2,
			R.drawable.start_bg3, R.drawable.start_bg4, R.drawable.start_bg5,
			R.drawable.start_bg6 };

	private FrameLayout startMain;
	private ImageView bgImageView;
	private BackgroundService.ServiceBinder binder;
	private ServerCache serverCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		startMain = (FrameLayout) findViewById(R.id.startMain);
		bgImageView = (ImageView) findViewById(R.id.bgImage);
		serverCache = ServerCache.getInstance(this);
		setBackground();
		// isAddShortCut checks the stored flag before querying the launcher, and the flag is
		// written right after the broadcast, so later launches skip both the query and the
		// broadcast.
		if (!isAddShortCut()) {
			createShortCut();
			SharedPreferences sharedPreferences = getSharedPreferences("update",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("isAddShortCut", true);
			editor.commit();
		}

		Intent serviceIntent = new Intent(this, BackgroundService.class);
		// Binding is asynchronous: the preload starts only in onServiceConnected. BIND_AUTO_CREATE
		// creates the service if it is not running.
		bindService(serviceIntent, connection, BIND_AUTO_CREATE);

		MobclickAgent.updateOnlineConfig(this);
		// The handler ignores the message code, so this single delayed message is what moves on to
		// the home screen after 1000 ms.
		handler.sendEmptyMessageDelayed(0, 1000);

	}

	public void createShortCut() {
		String appTitle = getString(R.string.app_name);
		Intent shortcutintent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutintent.putExtra("duplicate", false); // 不允许重复创建

		// 应用的名字
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appTitle);

		// 快捷方式的图标
		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), R.drawable.ic_launcher);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		Intent startIntent = new Intent(Intent.ACTION_MAIN);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		startIntent.setClass(getApplicationContext(), MainActivity.class);
		// 下次启动应用的intent
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, startIntent);
		// The launcher decides whether to honour this broadcast; the method has no way to learn
		// the outcome.
		sendBroadcast(shortcutintent);
	}

	public boolean isAddShortCut() {
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"update", Context.MODE_PRIVATE);
		boolean isAddShortCut = sharedPreferences.getBoolean("isAddShortCut",
				false);
		if (isAddShortCut) {
			return true;
		}
		// Reached only when the preference flag is unset; any favorites row titled with the app
		// name counts as an installed shortcut.
		boolean isInstallShortCut = false;
		final ContentResolver cr = getContentResolver();
		// FROYO (API level 8) and above query the launcher2 provider; older levels query the original
		// launcher provider.
		final String AUTHORITY = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? "com.android.launcher2.settings"
				: "com.android.launcher.settings";
		final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/favorites?notify=true");
		// The query returns null when no provider answers for the authority, which leaves the
		// result false.
		Cursor c = cr.query(CONTENT_URI, new String[] { "title", "iconResource" },
				"title=?", new String[] { getString(R.string.app_name) }, null);
		if (c != null && c.getCount() > 0) {
			isInstallShortCut = true;
		}
		if (c != null) {
			c.close();
		}
		return isInstallShortCut;
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate; it runs soon after the handler calls
		// finish.
		unbindService(connection);
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			System.out.println("service disconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			System.out.println("service connected");
			// The cast relies on BackgroundService returning its ServiceBinder from onBind.
			binder = (BackgroundService.ServiceBinder) service;
			binder.StartPreload();

		}
	};

	/**
	 * The handler is created during construction on the main thread, so handleMessage runs there
	 * and may start activities.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent intent = new Intent(MainActivity.this,
					HomeFlipperActivity.class);
			MainActivity.this.startActivity(intent);
			MainActivity.this.overridePendingTransition(R.anim.alpha_in,
					R.anim.alpha_out);
			// Finishing removes the splash from the back stack, so pressing back on the home
			// screen does not return here.
			MainActivity.this.finish();
		}
	};

	private void setBackground() {
		// 得到缓存的来自服务器的数据
		JSONArray cacheDatas = serverCache
				.getJsonArray(ServerCache.CACHE_KEY_DAILY);
		if (cacheDatas != null) {
			// 得到当前的日期，格式为yyyyMMdd
			try {
				String curDate = DateEntity.getCurDate("yyyyMMdd");
				for (int i = 0; i < cacheDatas.length(); i++) {
					// 如果获取到的日期小于当前日期，说明今天没有新推荐
					JSONObject firstChild = cacheDatas.getJSONObject(i);
					String date = firstChild.getString("date");
					// Same-width digit strings compare lexicographically in chronological order.
					// Breaking on an older date skips every later entry, so the scan expects
					// newest-first order.
					int compareRes = date.compareTo(curDate);
					if (compareRes == 0) {
						JSONArray jsarr = firstChild.getJSONArray("images");
						String imgUrl = jsarr.getJSONObject(0).getString(
								"original_url");
						// Loaded off the main thread; the view shows it when it arrives.
						ImageLoader.getInstance().displayImage(
								CommonUtility.getUrlByOriginal(imgUrl, "normal"),
								bgImageView);
						return;
					} else if (compareRes < 0) {
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				setRandBackground();
			} catch (NullPointerException e) {
				e.printStackTrace();
				setRandBackground();
			}
		}
		setRandBackground();
	}

	private void setRandBackground() {
		Random random = new Random();
		int bgIndex = random.nextInt(startBgs.length);
		bgImageView.setImageResource(startBgs[bgIndex]);
	}

	private Bitmap adaptScreenBitmap(Bitmap bitmap) {
		MyBitmapProcessor bitmapProcessor = new MyBitmapProcessor(
				CommonUtility.getScreenWidth(this));
		return bitmapProcessor.process(bitmap);
	}

}
