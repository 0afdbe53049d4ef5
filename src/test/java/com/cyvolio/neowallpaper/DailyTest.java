/*
 * Tests the home screen's daily page against the stub server: the first day's header and the
 * paging of the list, the reload image when the server is down, likes from a row, the bottom tabs,
 * and the double Back that leaves the app. Helpers find the list, drive its scroll listener and
 * count the rows that are not pictures. Each test starts the app through AppHost and compares what
 * it shows with the answers of api.
 */
package com.cyvolio.neowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.neowallpaper.common.DailyImageEntity;
import com.cyvolio.neowallpaper.common.ImageEntity;
import com.cyvolio.neowallpaper.localpaper.LocalPaperItem;
import com.cyvolio.neowallpaper.localpaper.LocalPaperManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The daily page, likes on its rows, the tabs and Back. */
public class DailyTest extends AppHost {

	static ListView list(HomeFlipperActivity home) {
		// mListView is read straight from the DailyPaperList, so the test sees the same adapter
		// the page fills.
		return ((DailyPaperList) home.findViewById(1001)).mListView;
	}

	/** The user scrolls the list to its last row and lets go. */
	static void scrollToEnd(ListView list) {
		// Selecting the last row and running measure and layout brings that row on screen without
		// touch events. The scroll listener is then told by hand that scrolling went idle, since
		// no real scroll happened to report it.
		list.setSelection(list.getCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static int titleRows(ListView list) {
		int titles = 0;
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are DailyImageEntity, and those whose getIsPic is false are counted; the rest
			// are pictures.
			titles += ((DailyImageEntity) list.getItemAtPosition(i)).getIsPic() ? 0 : 1;
		}
		return titles;
	}

	@Test
	public void dailyPageShowsTodayThenOlderDaysToTheEnd() throws Exception {
		HomeFlipperActivity home = startApp();
		TextView day = (TextView) home.findViewById(R.id.dayView);
		// The day number is filled in only after the first daily reply has arrived.
		waitFor("today", () -> day.getText().length() > 0);
		// daily2?offset=0 gives the same first page the app shows, and the header must show that
		// page's first image's title and desc.
		JSONObject today = api("daily2?offset=0").getJSONArray("datas").getJSONObject(0).getJSONArray("images")
				.getJSONObject(0);
		Calendar now = Calendar.getInstance();
		assertEquals(String.valueOf(now.get(Calendar.DAY_OF_MONTH)), day.getText().toString());
		assertEquals((now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.YEAR),
				((TextView) home.findViewById(R.id.monthView)).getText().toString());
		assertEquals(today.getString("title"), ((TextView) home.findViewById(R.id.titleView)).getText().toString());
		assertEquals(today.getString("desc"), ((TextView) home.findViewById(R.id.descView)).getText().toString());

		ListView list = list(home);
		// The first page has two rows that are not pictures, and it starts with one of them.
		assertEquals(2, titleRows(list));
		assertFalse(((DailyImageEntity) list.getItemAtPosition(0)).getIsPic());
		// Each round waits 800 ms for the next page before scrolling again; after five rounds the
		// list must hold exactly ten rows that are not pictures.
		for (int page = 0; page < 5; page++) {
			scrollToEnd(list);
			idle(800);
		}
		assertEquals(10, titleRows(list));

		// Row 1, right after the first non-picture row, is a picture row.
		int picture = 1;
		list.performItemClick(list.getChildAt(0), picture, picture);
		Intent preview = shadowOf(app).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("home", preview.getStringExtra("referer"));
		// The preview gets the pictures as a serialized list plus an index into it. The list
		// begins with today's image, and position indexes this list of pictures only, so it need
		// not equal the list row clicked.
		ArrayList<ImageEntity> datas = (ArrayList<ImageEntity>) preview.getSerializableExtra("datas");
		int position = preview.getIntExtra("position", -1);
		assertEquals(today.getInt("id"), datas.get(0).getId());
		assertEquals(((ImageEntity) list.getItemAtPosition(picture)).getId(), datas.get(position).getId());
	}

	@Test
	public void failedFirstLoadShowsTheReloadImage() throws Exception {
		// The server is down before the app starts, so the first load fails. The finally block
		// brings it back even when an assertion fails, because later tests share it.
		server().stop();
		HomeFlipperActivity home;
		View reload;
		try {
			home = startApp();
			ViewGroup firstDayLayout = (ViewGroup) home.findViewById(R.id.firstDayLayout);
			// The reload image is the third child of firstDayLayout.
			reload = firstDayLayout.getChildAt(2);
			waitFor("the reload image", () -> reload.getVisibility() == View.VISIBLE);
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo online = cm.getActiveNetworkInfo();
			// With no active network, the reload click must answer with the offline toast.
			shadowOf(cm).setActiveNetworkInfo(null);
			click(reload);
			assertEquals(app.getString(R.string.net_offline_tip), ShadowToast.getTextOfLatestToast());
			shadowOf(cm).setActiveNetworkInfo(online);
		} finally {
			server().start();
		}
		// With the server and the network back, the same image reloads the days and hides itself.
		click(reload);
		waitFor("the days", () -> list(home).getCount() > 0);
		assertEquals(View.GONE, reload.getVisibility());
	}

	@Test
	public void likeOnADailyRowCountsOnce() throws Exception {
		HomeFlipperActivity home = startApp();
		ListView list = list(home);
		// Waits until row 1 is both in the adapter and laid out as a child, since its like count
		// view is clicked.
		waitFor("the days", () -> list.getCount() > 1 && list.getChildCount() > 1);
		ImageEntity item = (ImageEntity) list.getItemAtPosition(1);
		// The server's count before the click is taken here, so the test does not depend on the
		// stub's starting value.
		int before = likes(item.getId());
		TextView count = (TextView) list.getChildAt(1).findViewById(R.id.image_likecount);
		click(count);
		waitFor("the like", () -> String.valueOf(before + 1).equals(
				((TextView) list.getChildAt(1).findViewById(R.id.image_likecount)).getText().toString()));
		assertEquals(before + 1, likes(item.getId()));
		// The selected state marks the row as liked, and the local database records the like as
		// OP_LIKE.
		assertTrue(list.getChildAt(1).findViewById(R.id.image_likecount).isSelected());
		LocalPaperItem record = LocalPaperManager.getInstance(app).getPaperItem(item.getId());
		assertEquals(LocalPaperItem.OP_LIKE, record.getOptype());

		click(list.getChildAt(1).findViewById(R.id.image_likecount));
		// A second click on the same row brings the toast saying the picture is already liked, and
		// the server's count stays at before + 1.
		waitForToast("你已经点过赞了");
		assertEquals(before + 1, likes(item.getId()));
	}

	static View shareButton(HomeFlipperActivity home) {
		// The share button is found among the siblings of barMenu by its text 分享, so the result is
		// null while that bar has no such child.
		ViewGroup bar = (ViewGroup) home.findViewById(R.id.barMenu).getParent();
		for (int i = 0; i < bar.getChildCount(); i++) {
			View child = bar.getChildAt(i);
			if (child instanceof TextView && "分享".contentEquals(((TextView) child).getText())) {
				return child;
			}
		}
		return null;
	}

	@Test
	public void tabsFollowThePagesAndBackTwiceLeaves() throws Exception {
		HomeFlipperActivity home = startApp();
		ViewPager pager = (ViewPager) home.findViewById(R.id.activityFlipper);
		TextView homeTab = (TextView) home.findViewById(R.id.HomeBotton);
		TextView themeTab = (TextView) home.findViewById(R.id.ThemeBotton);
		TextView shareTab = (TextView) home.findViewById(R.id.ShareBotton);
		// The tab for the current page is shown in daily_blue and the others in daily_gray.
		int blue = app.getResources().getColor(R.color.daily_blue);
		int gray = app.getResources().getColor(R.color.daily_gray);

		click(themeTab);
		idle(600);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(blue, themeTab.getCurrentTextColor());
		assertEquals(gray, homeTab.getCurrentTextColor());
		// The share button is absent on pages 0 and 1 and present on page 2.
		assertNull(shareButton(home));

		// Moving the page without a tab click must still move the highlight.
		pager.setCurrentItem(2);
		idle(600);
		assertEquals(blue, shareTab.getCurrentTextColor());
		assertTrue(shareButton(home) != null);
		click(homeTab);
		idle(600);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(blue, homeTab.getCurrentTextColor());
		assertNull(shareButton(home));

		// The first Back only shows the press-again toast.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// After 2.2 s the next Back counts as a first press again: the activity stays and a second
		// toast is shown.
		idle(2200);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(home.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		// An immediate third Back finishes the activity and sends the user to the home screen with
		// a CATEGORY_HOME intent.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
		Intent leave = shadowOf(app).getNextStartedActivity();
		assertTrue(leave.hasCategory(Intent.CATEGORY_HOME));
	}
}
