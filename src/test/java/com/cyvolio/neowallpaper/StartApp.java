/*
 * Starts the app from the launcher intent the package manager gives for its own package,
 * screenshots the splash and lets a second pass. It then takes the next activity as the home
 * flipper and checks three things: the splash finishes, the day text fills in, and the day view's
 * container is visible.
 */
package com.cyvolio.neowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the app launched as a phone launches it, on to the home screen with the daily page
 * filled from the server. Screenshots go to target/screens/.
 */
public class StartApp extends AppHost {

	@Test
	public void startsOnTheDailyPage() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity splash = (MainActivity) launch(launcher);
		screenshot(splash, "splash");
		idle(1000);
		HomeFlipperActivity home = (HomeFlipperActivity) follow();
		assertTrue(splash.isFinishing());
		View firstDay = home.findViewById(R.id.dayView);
		waitFor("today's wallpaper", () -> ((TextView) firstDay).getText().length() > 0);
		idle(1500);
		screenshot(home, "home");
		assertEquals(View.VISIBLE, ((View) firstDay.getParent()).getVisibility());
	}
}
