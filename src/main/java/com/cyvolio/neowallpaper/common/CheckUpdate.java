/*
 * Checks a remote endpoint for a newer app version, tells the user, and downloads and installs the
 * new package. CheckVersionTask and CheckVersionTaskStart are Runnables that fetch and parse the
 * update info into the shared field info. They compare its version with userAuth.localVersion and
 * post a message code to handler, which shows toasts or dialogs. The dialogs read info, so they
 * run only after a task has filled it. Choosing to update calls downLoadApk, which downloads on
 * its own thread, checks the package name and signatures against the installed app, and opens the
 * installer. The "update" preferences file keeps the date of the last declined startup prompt and
 * the version recorded by doClick.
 */
package com.cyvolio.neowallpaper.common;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.cyvolio.neowallpaper.DownLoadManager;
import com.cyvolio.neowallpaper.UpdataInfo;
import com.cyvolio.neowallpaper.UpdataInfoParser;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CheckUpdate {

	private UpdataInfo info;
	/**
	 * Message codes posted by the tasks and the download thread and dispatched in handler.
	 */
	private final int UPDATA_NONEED = 0;
	private final int UPDATA_CLIENT = 1;
	private final int GET_UNDATAINFO_ERROR = 2;
	private final int DOWN_ERROR = 3;
	private final int UPDATA_CLIENT_START = 4;
	private UserAuthorize userAuth;
	Context mContext;

	public CheckUpdate(Context context) {
		userAuth = UserAuthorize.getInstance(mContext);
		mContext = context;
	}


	/**
	 * A Handler built without a Looper binds to the thread that constructs CheckUpdate, so the
	 * toasts and dialogs below run there; the tasks only post codes to it.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATA_NONEED:
				MobclickAgent.onEvent(mContext, "Wallpaper_an_noupdate");
				Toast.makeText(mContext, "已经为最新版本", Toast.LENGTH_SHORT).show();
				break;
			case UPDATA_CLIENT:
				// 如果有，提示更新
				userAuth.needUpdate = true;
				showUpdataDialog();
				break;
			case GET_UNDATAINFO_ERROR:
				Toast.makeText(mContext, "获取服务器更新信息失败", Toast.LENGTH_SHORT)
						.show();
				break;
			case DOWN_ERROR:
				Toast.makeText(mContext, "下载新版本失败", Toast.LENGTH_SHORT).show();
				break;
			// Startup path: it sets the same flag as UPDATA_CLIENT but uses the once-per-day
			// dialog.
			case UPDATA_CLIENT_START:
				userAuth.needUpdate = true;
				showUpdataDialogStart();
			}

		}
	};

	/**
	 * Compares two version strings segment by segment, with null ordering lowest; for example
	 * "1.10" against "1.9" splits into [1,10] and [1,9], and the second segment gives 10 - 9 = 1,
	 * so the first is newer.
	 */
	private int compare(String s, String t) {
		if (s == null && t == null)
			return 0;
		if (s == null)
			return -1;
		if (t == null)
			return 1;

		// Runs of characters other than letters and digits act as separators, so "1.2-3" yields
		// [1,2,3].
		String sn[] = s.split("[^a-zA-Z0-9]+");
		String tn[] = t.split("[^a-zA-Z0-9]+");

		final int x = Math.min(sn.length, tn.length);

		// The loop goes one step past the shorter array so the length checks decide prefixes:
		// "1.2" against "1.2.1" reaches i = 2 with sn exhausted and returns -1.
		for (int i = 0; i <= x; i++) {
			if (i == sn.length)
				return (i == tn.length) ? 0 : -1;
			else if (i == tn.length)
				return 1;

			// A segment that is not a whole number keeps Integer.MAX_VALUE, so it orders after any
			// numeric segment. Two non-numeric segments tie here and fall through to the string
			// comparison.
			int n1 = Integer.MAX_VALUE, n2 = Integer.MAX_VALUE;
			try {
				n1 = Integer.parseInt(sn[i]);
			} catch (Exception e) {
			}
			try {
				n2 = Integer.parseInt(tn[i]);
			} catch (Exception e) {
			}

			if (n1 != n2)
				return n1 - n2;
			else {
				final int r = sn[i].compareTo(tn[i]);
				if (r != 0)
					return r;
			}
		}
		return 0;
	}

	public class CheckVersionTask implements Runnable {
		public void run() {
			try {
				String path = "http://update.wallpaper.example/wallpaper/checkupdate";
				// 包装成url的对象
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// 5000 ms limit on establishing the connection.
				conn.setConnectTimeout(5000);
				InputStream is = conn.getInputStream();
				info = UpdataInfoParser.getUpdataInfo(is);
				is.close();
				conn.disconnect();
				// Zero or negative means the server version is the same or older, so no update is
				// offered.
				if (compare(info.getVersion(), userAuth.localVersion) <= 0) {
					// 服务器版本不高于本地版本
					Message msg = new Message();
					msg.what = UPDATA_NONEED;
					handler.sendMessage(msg);
				} else {
					// 版本号不相同
					Message msg = new Message();
					msg.what = UPDATA_CLIENT;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = GET_UNDATAINFO_ERROR;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}

	public class CheckVersionTaskStart implements Runnable {

		public void run() {
			try {
				String path = "http://update.wallpaper.example/wallpaper/checkupdate";
				// 包装成url的对象
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5000);
				InputStream is = conn.getInputStream();
				info = UpdataInfoParser.getUpdataInfo(is);
				is.close();
				conn.disconnect();
				// Only a strictly newer server version posts a message; otherwise the startup
				// check shows nothing.
				if (compare(info.getVersion(), userAuth.localVersion) > 0) {
					// 版本号不相同
					Message msg = new Message();
					msg.what = UPDATA_CLIENT_START;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Failures are only logged, so the startup check stays silent on error.
				e.printStackTrace();
			}
		}
	}

	/*
	 * 
	 * 弹出对话框通知用户更新程序
	 */
	protected void showUpdataDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setMessage("检测到最新版本" + info.getVersion() + "，是否立即更新？\n\n更新内容:\n"
				+ info.getDescription());
		builder.setPositiveButton("立即更新",
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						MobclickAgent.onEvent(mContext,
								"Wallpaper_an_updatego");
						dialog.dismiss();
						// The dialog is dismissed before downloading, and the progress dialog
						// replaces it.
						downLoadApk();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// 点击取消按钮，取消对话框
						MobclickAgent.onEvent(mContext, "Wallpaper_an_updateno");
						dialog.dismiss();

					}
				});
		builder.create().show();
	}
	
	@SuppressLint("SimpleDateFormat")
	protected void showUpdataDialogStart() {
		// The action-bar flag is shown whenever a newer version is found, even when the prompt is
		// skipped today.
		userAuth.homeActionBar.showFlag();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");     
		Date curDate = new Date(System.currentTimeMillis());
		// Today's date as yyyyMMdd; "no_update_date" holds the day the user last declined, or ""
		// if never.
		final String dateStr = formatter.format(curDate);
		String recordDate = loadToken("no_update_date");
		// Declining stores today's date at the negative button, so later startup checks that day
		// skip the dialog; on the next day the strings differ and it appears again.
		if(!dateStr.equals(recordDate)){
			MobclickAgent.onEvent(mContext, "Wallpaper_an_updateauto");
			CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
			builder.setMessage("检测到最新版本" + info.getVersion() + "，是否立即更新？\n\n更新内容:\n"
					+ info.getDescription());
			builder.setPositiveButton("立即更新",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MobclickAgent.onEvent(mContext,
									"Wallpaper_an_updatego");
							dialog.dismiss();
							downLoadApk();
						}
					});
			builder.setNegativeButton("暂不更新",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 点击取消按钮，取消对话框
							MobclickAgent.onEvent(mContext, "Wallpaper_an_updateno");
							recordToken("no_update_date", dateStr);
							dialog.dismiss();

						}
					});
			builder.create().show();
		}
	}

	/**
	 * Writes one string into the "update" preferences file; commit saves it before returning.
	 */
	public void recordToken(String key, String value) {
		SharedPreferences preferences = mContext.getSharedPreferences("update",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public String loadToken(String key) {
		SharedPreferences preferences = mContext.getSharedPreferences("update",
				Context.MODE_PRIVATE);
		// Missing keys read as "".
		return preferences.getString(key, "");
	}

	/**
	 * True only when the stored value equals the current local version, so a new installed version
	 * makes this false until doClick runs again.
	 */
	public boolean isClicked() {
		String flag = loadToken("is_clicked");
		return flag.equals(userAuth.localVersion);
	}

	public void doClick() {
		recordToken("is_clicked", userAuth.localVersion);
	}

	// 下载新版本的apk
	protected void downLoadApk() {
		// 进度条
		final ProgressDialog pd = new ProgressDialog(mContext);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();

		// The download runs on a new thread; results reach the UI through installApk or a
		// DOWN_ERROR message.
		new Thread() {
			@Override
			public void run() {
				try {
					File file = DownLoadManager.getFileFromServer(
							info.getUrl(), pd);
					sleep(3000);
					// Throwing here sends a mismatched file down the same path as a failed
					// download, so DOWN_ERROR is posted and nothing is installed.
					if (!matchesInstalledPackage(file)) {
						throw new IllegalStateException(
								"package signature does not match");
					}
					installApk(file);
					pd.dismiss();
				} catch (Exception e) {
					pd.dismiss();
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}

		}.start();

	}

	/**
	 * Returns true only when the file parses as a package with at least one signature, has this
	 * app's package name, and its signature array equals the installed app's element by element.
	 */
	private boolean matchesInstalledPackage(File file) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return mContext.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 下载完成
	protected void installApk(File file) {
		MobclickAgent.onEvent(mContext, "Wallpaper_an_updatecon");
		Intent intent = new Intent();
		// ACTION_VIEW with the package-archive MIME type hands the file URI to the system
		// installer.
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
