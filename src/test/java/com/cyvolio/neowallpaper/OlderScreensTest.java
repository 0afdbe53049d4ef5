/*
 * Launches HomeActivity, ThemeActivity and ShareActivity directly instead of through the flipper
 * home screen. Each must build its layout and load its list from the host server. The second test
 * makes one page request fail by stopping the server while scrolling. It then scrolls again with
 * the server back and expects that same page to be requested and appended.
 */
package com.cyvolio.neowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cyvolio.neowallpaper.common.UserAuthorize;
import com.example.simplepulltorefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Test;

/** The older screens HomeActivity, ThemeActivity and ShareActivity open with their layouts and lists. */
public class OlderScreensTest extends AppHost {

	@Test
	public void olderScreensOpenWithTheirContent() throws Exception {
		HomeActivity home = (HomeActivity) launch(new Intent(app, HomeActivity.class));
		ViewGroup root = (ViewGroup) home.findViewById(R.id.firstDayLayout).getParent();
		// The root holding firstDayLayout must have exactly three children.
		assertEquals(3, root.getChildCount());
		assertNotNull(home.findViewById(R.id.barMenu));
		assertNotNull(home.findViewById(R.id.HomeBotton));
		assertNotNull(home.findViewById(1001));

		ThemeActivity themes = (ThemeActivity) launch(new Intent(app, ThemeActivity.class));
		ViewFlipper flipper = (ViewFlipper) themes.findViewById(R.id.viewflipper);
		ListView list = ((PullToRefreshListView) themes.findViewById(R.id.list_lv)).getRefreshableView();
		// Waits for both flipper pages and at least one laid-out row before clicking.
		waitFor("the themes", () -> flipper.getChildCount() == 2 && list.getChildCount() > 0);
		click(list.getChildAt(0));
		Intent preview = shadowOf(app).getNextStartedActivity();
		// Clicking a theme row starts the preview with a positive theme id under tid.
		assertTrue(preview.getIntExtra("tid", 0) > 0);

		ShareActivity share = (ShareActivity) launch(new Intent(app, ShareActivity.class));
		ListView posts = ((PullToRefreshListView) share.findViewById(R.id.imagelistview)).getRefreshableView();
		// The server's first page holds six posts; the next page starts at offset 6.
		waitFor("the posts", () -> posts.getCount() == 6);
		ViewGroup bar = (ViewGroup) share.findViewById(R.id.barMenu).getParent();
		// The share button is taken as the last child of the bar that holds barMenu and identified
		// by its text.
		TextView shareButton = (TextView) bar.getChildAt(bar.getChildCount() - 1);
		assertEquals(app.getString(R.string.txt_share), shareButton.getText().toString());
		// The first tap logs in; only once logged in does the second tap open the picture picker.
		click(shareButton);
		waitFor("login", () -> UserAuthorize.getInstance(null).isLogin);
		click(shareButton);
		assertEquals(Intent.ACTION_PICK, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void theThemeListAsksAgainForAPageThatFailed() throws Exception {
		ThemeActivity themes = (ThemeActivity) launch(new Intent(app, ThemeActivity.class));
		ListView list = ((PullToRefreshListView) themes.findViewById(R.id.list_lv)).getRefreshableView();
		waitFor("the themes", () -> list.getChildCount() > 0);
		// The count after page one; the retried page must add exactly the themes of page
		// position=1.
		int first = list.getCount();
		server().stop();
		try {
			// Scrolling to the end with the server stopped makes the next page load fail with the
			// load-failed toast.
			DailyTest.scrollToEnd(list);
			waitForToast("数据加载失败");
		} finally {
			server().start();
		}
		// Scrolling again must re-request the failed page rather than skip it, so its first theme
		// lands right after the first page.
		DailyTest.scrollToEnd(list);
		JSONArray page = api("themelist?position=1&offset=2").getJSONObject("datas").getJSONArray("themes");
		waitFor("the next page", () -> list.getCount() == first + page.length());
		assertEquals(page.getJSONObject(0).getInt("id"), ((TagInfo) list.getItemAtPosition(first)).id);
	}
}
