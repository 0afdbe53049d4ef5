/*
 * Universal Image Loader displayer that sizes each view to the screen width and a height matching
 * the bitmap's aspect ratio, then shows the bitmap.
 */
package com.cyvolio.neowallpaper.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class MyBitmapDisplayer implements BitmapDisplayer {
 
 
    private int screenWidth;
 
    /**
     *
     * @param screenWidth Screen width
     */
    public MyBitmapDisplayer(int screenWidth){
        this.screenWidth = screenWidth;
    }
 
    @Override
    public void display(Bitmap bitmap, ImageAware imageView, LoadedFrom loadedFrom){
        // Multiplying before dividing keeps integer precision: a 500x1000 bitmap on a 1080-wide
        // screen gives 1080*1000/500 = 2160.
        int height = screenWidth * bitmap.getHeight() / bitmap.getWidth();
 
        View v = imageView.getWrappedView();
 
        // Replaces the view's layout params with LinearLayout ones, so the wrapped view is
        // expected to sit in a LinearLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));
 
        imageView.setImageBitmap(bitmap);
 
    }
}
