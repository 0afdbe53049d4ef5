/*
 * Sets up the shared Universal Image Loader when the app starts and builds one DisplayImageOptions
 * that callers fetch through getDisplayerOption. The loader is initialised before the options are
 * built. The options are static and stay null until onCreate has run.
 */
package com.cyvolio.neowallpaper;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.cyvolio.neowallpaper.common.DimenUtils;
import com.cyvolio.neowallpaper.common.MyBitmapProcessor;

public class WallpaperApplication extends Application{

    /**
     * One options object shared by every image display; it is also returned by getDisplayerOption.
     */
    public static DisplayImageOptions options;
    @TargetApi(9)
    public void onCreate() {
    	super.onCreate();
    	
        initImageLoader(getApplicationContext());

		// The screen width goes to MyBitmapProcessor, which processes each image before display.
		int imgWidth = DimenUtils.getScreenWidth(getApplicationContext());

        // RGB_565 uses 2 bytes per pixel instead of 4, halving memory; ImageScaleType.NONE decodes
        // at full size; a null fail image shows nothing when loading fails.
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.thumb_empty) // 设置图片下载期间显示的图片
        .showImageForEmptyUri(R.drawable.thumb_empty) // 设置图片Uri为空或是错误的时候显示的图片
        .showImageOnFail(null) // 设置图片加载或解码过程中发生错误显示的图片
        .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
        .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.NONE).preProcessor(new MyBitmapProcessor(imgWidth))
        .displayer(new SimpleBitmapDisplayer()) // 直接显示图片，无动画
        .build(); // 构建完成
    	
    }
    public void initImageLoader(Context context) {
    	Log.i("Application", StorageUtils.getCacheDirectory(context).toString());
        DimenUtils.getScreenWidth(getApplicationContext());
        DimenUtils.getScreenHeight(getApplicationContext());
    	
        //Configuration for the all images in Gallery
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .threadPriority(7)
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .writeDebugLogs()
        .diskCacheFileCount(10000)//缓存最多的数量
        .threadPoolSize(5)
        .build();

        // The loader must be initialised before any display call. The config loads the newest
        // requests first (LIFO), keeps one size per image in memory, names disk files by the MD5
        // of the URI, caps the disk cache at 10000 files and uses 5 threads.
        ImageLoader.getInstance().init(config);
        

    }
    
    public static DisplayImageOptions getDisplayerOption(){
    	return options;
    }
    

}
