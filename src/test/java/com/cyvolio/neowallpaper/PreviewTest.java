/*
 * Opens PreviewActivity from the daily page, the share page and directly, and checks what it shows
 * and does. Each test stores the activity in the preview field so the helpers can read its views,
 * and reads its position, themeSize and mList fields directly. Actions are verified on several
 * sides at once: the labels, the server's counts through api and likes, the files under
 * NeoWallpaper, the wallpaper manager, the local paper records and the statistics requests seen in
 * the log.
 */
package com.cyvolio.neowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cyvolio.neowallpaper.common.ImageEntity;
import com.cyvolio.neowallpaper.common.UserAuthorize;
import com.cyvolio.neowallpaper.localpaper.LocalPaperItem;
import com.cyvolio.neowallpaper.localpaper.LocalPaperManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The preview and its actions. */
public class PreviewTest extends AppHost {

	/**
	 * Set by each test before the helpers run; text, waitForPicture and tap all read it.
	 */
	private PreviewActivity preview;

	private String text(int id) {
		return ((TextView) preview.findViewById(id)).getText().toString();
	}

	/**
	 * The picture counts as shown once the loading layer is no longer visible and the flipper's
	 * child at index 1, the image in view, has a drawable.
	 */
	private void waitForPicture() {
		ViewFlipper flipper = (ViewFlipper) preview.findViewById(R.id.viewflipper);
		waitFor("the picture", () -> preview.findViewById(R.id.loading_layer).getVisibility() != View.VISIBLE
				&& ((ImageView) flipper.getChildAt(1)).getDrawable() != null);
	}

	/**
	 * Both events share one down time and one point with no movement, so together they form a tap
	 * rather than a swipe.
	 */
	private void tap() {
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(down, down + 50, action, 160, 200, 0);
			preview.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/**
	 * A statistics request counts as sent when a line logged under the getOptStat tag contains
	 * type=<type>&id=<id>&. The trailing & keeps id 12 from matching a request for id 123.
	 */
	private boolean statSent(int type, int id) {
		return ShadowLog.getLogsForTag("Protocal getOptStat").stream()
				.anyMatch(log -> log.msg.contains("type=" + type + "&id=" + id + "&"));
	}

	@Test
	public void previewFromTheDailyPageFlipsFetchesMoreAndTogglesBars() throws Exception {
		HomeFlipperActivity home = startApp();
		// Text in the day label means the first daily page has arrived.
		waitFor("today", () -> ((TextView) home.findViewById(R.id.dayView)).getText().length() > 0);
		// The first image of the first day at offset 0 is what tapping the day view opens.
		JSONObject today = api("daily2?offset=0").getJSONArray("datas").getJSONObject(0).getJSONArray("images")
				.getJSONObject(0);
		click((View) home.findViewById(R.id.dayView).getParent());
		preview = (PreviewActivity) follow();
		waitForPicture();
		assertEquals(today.getString("title"), text(R.id.txt_title));
		assertEquals(today.getString("desc"), text(R.id.txt_desc));
		assertEquals("by " + today.getString("author_name"), text(R.id.txt_auth));
		assertEquals(today.getString("likeit_total"), text(R.id.txt_like_num));
		screenshot(preview, "preview");

		// Swiping from 20% to 80% of the width moves back; at position 0 it only shows the
		// already-first toast.
		swipe(preview, preview.findViewById(R.id.main), 0.2f, 0.8f);
		assertEquals("已到达第一张", ShadowToast.getTextOfLatestToast());
		// themeSize before moving on; three swipes forward must make the preview load more, so it
		// grows.
		int loaded = preview.themeSize;
		for (int i = 1; i <= 3; i++) {
			swipe(preview, preview.findViewById(R.id.main), 0.8f, 0.2f);
			idle(700);
			assertEquals(i, preview.position);
			assertEquals(preview.mList.get(i).getDesc(), text(R.id.txt_desc));
		}
		waitFor("more pictures", () -> preview.themeSize > loaded);

		// The first tap shows the bottom bar and back button; after a pause, the second hides the
		// bottom bar again.
		tap();
		assertEquals(View.VISIBLE, preview.findViewById(R.id.bottom_bar).getVisibility());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.BackBotton).getVisibility());
		idle(500);
		tap();
		assertEquals(View.INVISIBLE, preview.findViewById(R.id.bottom_bar).getVisibility());
	}

	@Test
	public void likeSaveWallpaperAndLockScreenFromTheSharePage() throws Exception {
		HomeFlipperActivity home = startApp();
		click(home.findViewById(R.id.ShareBotton));
		ListView list = ShareTest.list(home);
		waitFor("the shared posts", () -> list.getCount() > 2 && list.getChildCount() > 0);
		// Position 1 opens the preview on the second post, which is then mList.get(1).
		list.performItemClick(list.getChildAt(0), 1, 1);
		preview = (PreviewActivity) follow();
		waitForPicture();
		ImageEntity item = preview.mList.get(1);
		int before = likes(item.getId());

		// A like is confirmed by the selected like image; label, server count and the user's
		// action map must all show it.
		click(preview.findViewById(R.id.LikeBotton));
		waitFor("the like", () -> preview.findViewById(R.id.txt_like_image).isSelected());
		assertEquals(String.valueOf(before + 1), text(R.id.txt_like_num));
		assertEquals(before + 1, likes(item.getId()));
		assertTrue(UserAuthorize.getInstance(null).actionMap.get(item.getId()).islike);
		// A second like on the same item is refused with the already-liked toast.
		click(preview.findViewById(R.id.LikeBotton));
		waitForToast("你已经点过赞了");

		// Downloading saves p<id>.jpg and sends a type 3 statistics request; a second tap finds
		// the file and refuses.
		click(preview.findViewById(R.id.DownloadBotton));
		waitForToast("下载成功");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "NeoWallpaper/p" + item.getId() + ".jpg").exists());
		assertTrue(statSent(3, item.getId()));
		click(preview.findViewById(R.id.DownloadBotton));
		waitForToast("文件已存在");

		// Moves forward to the item at index 2.
		swipe(preview, preview.findViewById(R.id.main), 0.8f, 0.2f);
		idle(500);
		ImageEntity next = preview.mList.get(2);
		// Setting the wallpaper also saves the file, sets the system wallpaper bitmap and sends
		// type 2.
		click(preview.findViewById(R.id.SetPaperBotton));
		waitForToast("壁纸设置成功");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "NeoWallpaper/p" + next.getId() + ".jpg").exists());
		assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		assertTrue(statSent(2, next.getId()));

		// Setting the lock screen goes through a chooser wrapping an ATTACH_DATA intent for a
		// JPEG, and sends type 1.
		click(preview.findViewById(R.id.SetScreenBotton));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertEquals("image/jpeg", attach.getType());
		assertTrue(statSent(1, next.getId()));
		// Each item's actions are kept as OR'd flags: set-paper and set-lock-paper for the next
		// item, like and download for the liked one.
		assertEquals(LocalPaperItem.OP_SETPAPER | LocalPaperItem.OP_SETLOCKPAPER,
				LocalPaperManager.getInstance(app).getPaperItem(next.getId()).getOptype());
		assertEquals(LocalPaperItem.OP_LIKE | LocalPaperItem.OP_DOWNLAOD,
				LocalPaperManager.getInstance(app).getPaperItem(item.getId()).getOptype());

		click(preview.findViewById(R.id.BackBotton));
		returnToPrevious();

		// Back on the share page, row 1's like label must show the new count without a manual
		// refresh.
		waitFor("the share list updated", () -> String.valueOf(before + 1).equals(((TextView) list.getChildAt(1)
				.findViewById(R.id.like_count)).getText().toString()));
	}

	@Test
	public void likeFromTheDailyPreviewLeavesTheShareRowsAlone() throws Exception {
		HomeFlipperActivity home = startApp();
		ListView shares = ShareTest.list(home);
		waitFor("both lists", () -> shares.getCount() > 1
				&& ((TextView) home.findViewById(R.id.dayView)).getText().length() > 0);
		// A like on a daily image must leave the share list's count for its first post unchanged.
		int shareLikes = ((ImageEntity) shares.getItemAtPosition(0)).getLikeCount();
		click((View) home.findViewById(R.id.dayView).getParent());
		preview = (PreviewActivity) follow();
		waitForPicture();
		click(preview.findViewById(R.id.LikeBotton));
		waitFor("the like", () -> preview.findViewById(R.id.txt_like_image).isSelected());
		click(preview.findViewById(R.id.BackBotton));
		returnToPrevious();
		idle(300);
		assertEquals(shareLikes, ((ImageEntity) shares.getItemAtPosition(0)).getLikeCount());
		// Unlike the share-page like above, a daily like adds nothing to the action map.
		assertTrue(UserAuthorize.getInstance(null).actionMap.isEmpty());
	}

	@Test
	public void draggingTheFontBarPansThePicture() throws Exception {
		HomeFlipperActivity home = startApp();
		waitFor("today", () -> ((TextView) home.findViewById(R.id.dayView)).getText().length() > 0);
		click((View) home.findViewById(R.id.dayView).getParent());
		preview = (PreviewActivity) follow();
		waitForPicture();
		View bar = preview.findViewById(R.id.font_bar);
		View image = ((ViewFlipper) preview.findViewById(R.id.viewflipper)).getChildAt(1);
		// Positions before the drag; moving the bar 40 px right must move it by exactly 40 and
		// move the image too.
		int barLeft = bar.getLeft();
		int imageLeft = image.getLeft();
		long down = SystemClock.uptimeMillis();
		float x = bar.getLeft() + 10;
		// The touch starts 10 px inside the bar's left edge.
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x + 40, 5, 0));
		assertEquals(barLeft + 40, bar.getLeft());
		assertNotEquals(imageLeft, image.getLeft());
		// On release the bar snaps back to its start and both views get an animation.
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x + 40, 5, 0));
		assertEquals(barLeft, bar.getLeft());
		assertNotNull(bar.getAnimation());
		assertNotNull(image.getAnimation());
	}

	@Test
	public void aThemeTheServerDoesNotKnowLeavesThePreviewOpenAndEmpty() throws Exception {
		// 999 is a theme id the server does not know; the preview must stay open with its three
		// flipper children.
		preview = (PreviewActivity) launch(new Intent(app, PreviewActivity.class).putExtra("tid", 999));
		idle(1000);
		assertFalse(preview.isFinishing());
		assertEquals(3, ((ViewFlipper) preview.findViewById(R.id.viewflipper)).getChildCount());
	}
}
