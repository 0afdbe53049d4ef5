/*
 * Drives the home screen's side menu through the shared AppHost helpers: each test starts the app,
 * taps views found by resource id, and checks view state, toasts, dialogs, the image loader's disk
 * cache and log output. The cache test builds real state first, with theme logos in the disk cache
 * and a junk file in the app cache dir, so cleaning has something to keep and something to remove.
 * The update test steers the server's answer by stopping the host server and by setting the
 * server.version system property. Both are restored in finally blocks so later steps and tests see
 * the defaults.
 */
package com.cyvolio.neowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.neowallpaper.common.CustomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The side menu: toggling, version, cache size and cleaning, update check, feedback. */
public class MenuTest extends AppHost {


	@Test
	public void menuButtonTogglesTheMenuWithVersionAndCacheSize() throws Exception {
		HomeFlipperActivity home = startApp();
		// The menu container is reached as the parent of emptyLayout; its visibility is what the
		// bar button switches between GONE and VISIBLE.
		View menu = (View) home.findViewById(R.id.emptyLayout).getParent();
		assertEquals(View.GONE, menu.getVisibility());
		click(home.findViewById(R.id.barMenu));
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals("1.0.0", ((TextView) home.findViewById(R.id.version)).getText().toString());
		// Lets pending work settle before the screenshot; the size unit is checked only after this
		// wait and after the menu closes.
		idle(2000);
		screenshot(home, "menu");
		click(home.findViewById(R.id.barMenu));
		assertEquals(View.GONE, menu.getVisibility());
		// Requires only that some size unit is shown, since its value depends on what happens to
		// be cached.
		assertNotEquals("", ((TextView) home.findViewById(R.id.sizeType)).getText().toString());
	}

	@Test
	public void cleaningTheCacheKeepsTheThemeImagesShowsZeroAndCanBeDoneAgain() throws Exception {
		HomeFlipperActivity home = startApp();
		click(home.findViewById(R.id.ThemeBotton));
		String logo = "http://api.wallpaper.example/images/t1m.jpg";
		// Opening the theme page makes the app fetch the theme logos; waiting for this logo's disk
		// cache entry guarantees an image that cleaning must keep.
		waitFor("theme logos cached", () -> ImageLoader.getInstance().getDiskCache().get(logo) != null);
		// A file placed directly in the app cache dir, which cleaning must delete.
		File junk = new File(app.getCacheDir(), "junk.tmp");
		assertTrue(junk.createNewFile());
		click(home.findViewById(R.id.barMenu));
		TextView sizeText = (TextView) home.findViewById(R.id.sizeText);
		// The shown size must be nonzero before cleaning, so the later 0 proves the cleanup reset
		// it.
		assertNotEquals("0", sizeText.getText().toString());

		click(home.findViewById(R.id.clean_cache));
		// Cleaning asks for confirmation first; only the positive button actually runs it.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("缓存清理完成！", ShadowToast.getTextOfLatestToast());
		assertEquals("0", sizeText.getText().toString());
		assertEquals("B", ((TextView) home.findViewById(R.id.sizeType)).getText().toString());
		assertFalse(junk.exists());
		// The junk file is gone but the logo's disk cache file still exists, so cleaning spares
		// the image loader's cache.
		assertTrue(ImageLoader.getInstance().getDiskCache().get(logo).exists());

		// Closes the menu so that the next tap reopens it and reads the size again after the new
		// junk file exists.
		click(home.findViewById(R.id.barMenu));
		assertTrue(junk.createNewFile());
		click(home.findViewById(R.id.barMenu));
		assertNotEquals("0", sizeText.getText().toString());
		click(home.findViewById(R.id.clean_cache));
		// A second clean must build a new confirmation dialog rather than reuse the one already
		// dismissed.
		assertNotSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void checkUpdateAnswersForEachServerVersion() throws Exception {
		HomeFlipperActivity home = startApp();
		View check = home.findViewById(R.id.check_update);
		click(check);
		waitForToast("已经为最新版本");

		// With the server stopped the check fails; finally restarts it even if the wait times out.
		server().stop();
		try {
			click(check);
			waitForToast("获取服务器更新信息失败");
		} finally {
			server().start();
		}

		// Makes the server report 2.0.0, above the app's 1.0.0, so the check offers an update; the
		// property is cleared in finally.
		System.setProperty("server.version", "2.0.0");
		try {
			click(check);
			// Both the type and isShowing are checked because the latest dialog may still be an
			// older one or not shown yet.
			waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog
					&& ShadowDialog.getLatestDialog().isShowing());
			CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
			String message = ((TextView) dialog.findViewById(R.id.tipTxt)).getText().toString();
			assertTrue(message, message.contains("2.0.0") && message.contains("版本 2.0.0 的更新内容"));
			click(dialog.findViewById(R.id.btnConfirm));
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			// The download is expected to fail. The progress dialog then closes with its bar at
			// max, and none of the activities started may be an ACTION_VIEW intent.
			waitForToast("下载新版本失败");
			assertFalse(progress.isShowing());
			assertTrue(progress.getMax() > 0 && progress.getProgress() == progress.getMax());
			Intent started;
			// Drains every started activity, so no view intent can hide behind an earlier one.
			while ((started = shadowOf(app).getNextStartedActivity()) != null) {
				assertNotEquals(Intent.ACTION_VIEW, started.getAction());
			}
		} finally {
			System.clearProperty("server.version");
		}
	}

	@Test
	public void feedbackHandsOverToTheFeedbackAgent() throws Exception {
		HomeFlipperActivity home = startApp();
		click(home.findViewById(R.id.feedback));
		// The feedback agent is observed only through its log tag; its first entry must name
		// startFeedbackActivity.
		assertTrue(ShadowLog.getLogsForTag("FeedbackAgent").get(0).msg.contains("startFeedbackActivity"));
	}
}
