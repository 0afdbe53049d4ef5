/*
 * Each call reads the current density and pixel sizes again, with nothing cached, so a
 * configuration change is picked up.
 */
package com.cyvolio.neowallpaper.common;

import android.content.Context;

/**
 * dp to px and the screen size, read from the display metrics so any context will do.
 */
public class DimenUtils {

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest for positive values: 3 dp at density 1.5 is
		// 4.5 + 0.5 = 5 px, where truncation alone gives 4.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
