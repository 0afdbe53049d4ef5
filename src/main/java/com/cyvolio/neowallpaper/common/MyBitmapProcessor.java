/*
 * Scales each loaded bitmap uniformly so its width equals the width passed in, as a
 * post-processing step for the image loader.
 */
package com.cyvolio.neowallpaper.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class MyBitmapProcessor implements BitmapProcessor {

	private int screenWidth;

	public MyBitmapProcessor(int screenWidth) {
		super();
		this.screenWidth = screenWidth;
	}
	
	@Override
	public Bitmap process(Bitmap bmp) {
		// Example: a target of 1080 over a 720-pixel-wide image gives 1.5, so a 1280-high image
		// becomes 1920 high.
		float fScale = (float) screenWidth / (float)bmp.getWidth();
		Log.i("MyBitmapProcessor", "MyBitmapProcessor  fScale"+fScale);
		Matrix matrix = new Matrix();
		matrix.postScale(fScale, fScale);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), matrix, true);
	}

}
