/*
 * Checks what the app does on each start, restarting it within a test to compare a first start
 * with later ones. On a first start the splash shows a bundled background, and on later starts a
 * cached wallpaper. The launcher shortcut broadcast goes out once. A preload puts tomorrow into
 * the daily cache, and theme blur images are fetched only on connected Wi-Fi. A newer server
 * version shows the dot, with a dialog at most once a day. A saved token logs in again or is
 * cleared.
 */
package com.cyvolio.neowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.neowallpaper.common.CustomDialog;
import com.cyvolio.neowallpaper.common.DateEntity;
import com.cyvolio.neowallpaper.common.UserAuthorize;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs that run from the start: splash, next-day preload, update check at start, automatic login. */
public class StartJobsTest extends AppHost {
	/**
	 * A splash drawable created from one of these resources means no downloaded wallpaper was
	 * shown, as on a first start with nothing cached.
	 */
	private static final List<Integer> BUNDLED = Arrays.asList(R.drawable.start_bg1, R.drawable.start_bg2,
			R.drawable.start_bg3, R.drawable.start_bg4, R.drawable.start_bg5, R.drawable.start_bg6);

	/**
	 * Counts every broadcast the application sent with the launcher's install-shortcut action, as
	 * Robolectric records them. The test reads it again after a restart and still expects 1, so
	 * the second start must send none.
	 */
	private int shortcutBroadcasts() {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The tests take a non-empty day text as the sign that the daily data has arrived.
	 */
	private void waitForDaily(HomeFlipperActivity home) {
		TextView day = (TextView) home.findViewById(R.id.dayView);
		waitFor("the daily page", () -> day.getText().length() > 0);
	}

	@Test
	public void splashShowsTodaysCachedWallpaperAndAddsTheShortcutOnce() throws Exception {
		HomeFlipperActivity home = startApp();
		ImageView first = (ImageView) splash.findViewById(R.id.bgImage);
		assertTrue(BUNDLED.contains(shadowOf(first.getDrawable()).getCreatedFromResId()));
		assertEquals(1, shortcutBroadcasts());
		waitForDaily(home);

		restart();
		ImageView second = (ImageView) splash.findViewById(R.id.bgImage);
		assertFalse(BUNDLED.contains(shadowOf(second.getDrawable()).getCreatedFromResId()));
		assertTrue(second.getDrawable().getIntrinsicWidth() > 300);
		assertEquals(1, shortcutBroadcasts());
	}

	@Test
	public void preloadPutsTomorrowBeforeTodayOnceAndLoadsThemeImagesOnWifi() throws Exception {
		HomeFlipperActivity home = startApp();
		waitForDaily(home);
		String tomorrow = DateEntity.getDate(1, "yyyyMMdd");
		// Gives the next-day preload 31 seconds to run before the cache is read. After that, index
		// 0 must hold tomorrow's yyyyMMdd date and index 1 today's.
		idle(31000);
		JSONArray cached = ServerCache.getInstance(app).getJsonArray(ServerCache.CACHE_KEY_DAILY);
		assertEquals(tomorrow, cached.getJSONObject(0).getString("date"));
		assertEquals(DateEntity.getCurDate("yyyyMMdd"), cached.getJSONObject(1).getString("date"));
		JSONArray firsts = api("themesfirst").getJSONArray("datas");
		// The blur URL is the original URL with ".jpg" replaced by "_blur.jpg", so a/b.jpg becomes
		// a/b_blur.jpg. String.replace changes every occurrence, not only the suffix.
		String blur = firsts.getJSONObject(0).getString("original_url").replace(".jpg", "_blur.jpg");
		// Wi-Fi is on but not connected.
		assertNull(ImageLoader.getInstance().getDiskCache().get(blur));

		home = restart();
		ImageView splashImage = (ImageView) splash.findViewById(R.id.bgImage);
		assertFalse(BUNDLED.contains(shadowOf(splashImage.getDrawable()).getCreatedFromResId()));
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's shadow now reports Wi-Fi as connected, the only state in which the blur
		// images are expected to download.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		waitForDaily(home);
		idle(31000);
		cached = ServerCache.getInstance(app).getJsonArray(ServerCache.CACHE_KEY_DAILY);
		assertEquals(DateEntity.getCurDate("yyyyMMdd"), cached.getJSONObject(0).getString("date"));
		for (int i = 0; i < firsts.length(); i++) {
			String url = firsts.getJSONObject(i).getString("original_url").replace(".jpg", "_blur.jpg");
			waitFor(url, () -> ImageLoader.getInstance().getDiskCache().get(url) != null);
		}
	}

	@Test
	public void newerVersionShowsTheDotAndTheDialogOnceADay() throws Exception {
		// The update dialog is expected to show this version. The finally block clears the
		// property so that other tests in the same JVM do not see it.
		System.setProperty("server.version", "9.9.9");
		try {
			HomeFlipperActivity home = startApp();
			waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
			assertEquals(View.VISIBLE, home.findViewById(R.id.new_flag).getVisibility());
			CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
			assertTrue(((TextView) dialog.findViewById(R.id.tipTxt)).getText().toString().contains("9.9.9"));
			click(dialog.findViewById(R.id.btnCancel));
			// Cancel must record today's date under no_update_date in the update preferences, and
			// that record keeps the dialog away for the rest of the day.
			assertEquals(DateEntity.getCurDate("yyyyMMdd"),
					app.getSharedPreferences("update", Context.MODE_PRIVATE).getString("no_update_date", ""));

			int shown = ShadowDialog.getShownDialogs().size();
			HomeFlipperActivity restarted = restart();
			waitFor("the dot", () -> restarted.findViewById(R.id.new_flag).getVisibility() == View.VISIBLE);
			// The dot comes back on restart, but the count of shown dialogs is unchanged, so no
			// second dialog appeared on the same day.
			assertEquals(shown, ShadowDialog.getShownDialogs().size());

			System.setProperty("server.version", "1.0.0");
			home = restart();
			idle(1500);
			assertNotEquals(View.VISIBLE, home.findViewById(R.id.new_flag).getVisibility());
		} finally {
			System.clearProperty("server.version");
		}
	}

	@Test
	public void savedTokenIsCheckedAtStart() throws Exception {
		HomeFlipperActivity home = startApp();
		click(home.findViewById(R.id.go_login));
		waitFor("login", () -> UserAuthorize.getInstance(null).isLogin);

		home = restart();
		assertFalse(UserAuthorize.getInstance(null).getToken().isEmpty());
		waitFor("automatic login", () -> UserAuthorize.getInstance(null).isLogin);
		assertEquals(View.VISIBLE, home.findViewById(R.id.loginout).getVisibility());

		// commit() writes the bad token synchronously, before the restart reads it.
		app.getSharedPreferences("user", 0).edit().putString("token", "expired").commit();
		restart();
		// The default "x" keeps a missing key from passing: the wait ends only when the stored
		// token is an empty string.
		waitFor("the token cleared", () -> app.getSharedPreferences("user", 0).getString("token", "x").isEmpty());
		assertFalse(UserAuthorize.getInstance(null).isLogin);
	}
}
