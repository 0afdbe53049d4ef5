/*
 * Scales each loaded bitmap uniformly so its height equals the height passed in, as a
 * post-processing step for the image loader.
 */
package com.cyvolio.neowallpaper.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class MyBitmapHeightProcessor implements BitmapProcessor {

	private int screenHeight;

	public MyBitmapHeightProcessor(int screenHeight) {
		super();
		this.screenHeight = screenHeight;
	}
	
	@Override
	public Bitmap process(Bitmap bmp) {
		// Example: a target of 1920 over a 960-pixel-high image gives 2.0, so a 540-wide image
		// becomes 1080 wide.
		float fScale = (float) screenHeight / (float)bmp.getHeight();
		Log.i("MyBitmapHeightProcessor", "MyBitmapHeightProcessor  fScale"+fScale);
		Matrix matrix = new Matrix();
		matrix.postScale(fScale, fScale);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), matrix, true);
	}

}
