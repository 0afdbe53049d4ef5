/*
 * Opens the theme tab of the home pager and checks the recommended-theme flipper, its dots and the
 * theme list. The flipper must turn by itself with the selected dot following it. The list must
 * page to its end and open a theme's preview. A swipe must move the flipper, not the pager. With
 * the server down, the reload view must recover the list.
 */
package com.cyvolio.neowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.neowallpaper.common.ThemeEntity;
import com.cyvolio.neowallpaper.common.ThemeFlipper;
import com.example.simplepulltorefresh.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;

/** The theme page: recommended themes on the flipper with its dots, the theme list, a theme's pictures. */
public class ThemeTest extends AppHost {

	/**
	 * Set by themePage(), which must run before dotSelected() reads the dots through it.
	 */
	private HomeFlipperActivity home;

	private HomeFlipperActivity themePage() {
		home = startApp();
		click(home.findViewById(R.id.ThemeBotton));
		idle(600);
		return home;
	}

	private boolean dotSelected(int index) {
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.dotList);
		for (int i = 0; i < dots.getChildCount(); i++) {
			int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
			// Returns false on the first dot that disagrees. The dot at index must come from
			// dot_selected and every other dot must not: with two dots and index 1, dot 0 must be
			// plain and dot 1 selected.
			if ((res == R.drawable.dot_selected) != (i == index)) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void recommendedThemesPageInPairsAndTheListPagesToItsEnd() throws Exception {
		themePage();
		ThemeFlipper flipper = (ThemeFlipper) home.findViewById(R.id.viewflipper);
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.dotList);
		waitFor("two pages of recommended themes", () -> flipper.getChildCount() == 2 && dots.getChildCount() == 2);
		assertEquals(View.VISIBLE, dots.getVisibility());
		int shown = flipper.getDisplayedChild();
		assertTrue(dotSelected(shown));
		// With two pages, 1 - shown names the other page (0 gives 1, 1 gives 0). After 5.2 idle
		// seconds the flipper must have turned by itself.
		idle(5200);
		assertEquals(1 - shown, flipper.getDisplayedChild());
		assertTrue(dotSelected(1 - shown));
		screenshot(home, "themes");

		ListView list = ((PullToRefreshListView) home.findViewById(R.id.list_lv)).getRefreshableView();
		waitFor("the first page", () -> list.getCount() == 6);
		for (int page = 0; page < 4; page++) {
			DailyTest.scrollToEnd(list);
			idle(600);
		}
		assertEquals(15, list.getCount());

		ThemeEntity theme = (ThemeEntity) list.getItemAtPosition(7);
		list.setSelection(7);
		idle(200);
		// getChildAt counts only the rows on screen, so position 7 is found by subtracting the
		// first visible position.
		click(list.getChildAt(7 - list.getFirstVisiblePosition()));
		PreviewActivity preview = (PreviewActivity) follow();
		assertEquals(theme.getTid(), preview.getIntent().getIntExtra("tid", 0));
		JSONObject first = api("imagelist?tid=" + theme.getTid() + "&p=1").getJSONObject("datas")
				.getJSONArray("images").getJSONObject(0);
		TextView desc = (TextView) preview.findViewById(R.id.txt_desc);
		waitFor("the theme's first picture", () -> first.optString("desc").equals(desc.getText().toString()));
	}

	@Test
	public void swipeOnTheFlipperTurnsItsPageNotThePager() throws Exception {
		themePage();
		ThemeFlipper flipper = (ThemeFlipper) home.findViewById(R.id.viewflipper);
		waitFor("two pages", () -> flipper.getChildCount() == 2);
		ViewPager pager = (ViewPager) home.findViewById(R.id.activityFlipper);
		int shown = flipper.getDisplayedChild();
		swipe(home, flipper, 0.8f, 0.2f);
		idle(400);
		// After the leftward swipe from 80% to 20% across the flipper, the pager stays on item 1
		// while the flipper shows its other page.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1 - shown, flipper.getDisplayedChild());
		assertTrue(dotSelected(1 - shown));
	}

	@Test
	public void reloadImageAsksAgain() throws Exception {
		// With the server down, the theme page shows its reload view, the first child of
		// mainContainer. The server restarts in finally, before the click, so the reload request
		// can be answered.
		server().stop();
		View reload;
		try {
			themePage();
			reload = ((ViewGroup) home.findViewById(R.id.mainContainer)).getChildAt(0);
			idle(500);
			assertEquals(View.VISIBLE, reload.getVisibility());
		} finally {
			server().start();
		}
		click(reload);
		ListView list = ((PullToRefreshListView) home.findViewById(R.id.list_lv)).getRefreshableView();
		waitFor("the theme list", () -> list.getCount() == 6 && reload.getVisibility() == View.GONE);
	}
}
