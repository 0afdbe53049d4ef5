/*
 * Puts remote images into ImageViews in two ways. One path fetches a Drawable by URL on a new
 * thread, stores it in a TagInfo, and passes it back to the caller's thread through a Handler and
 * an ImageCallBack. The other path hands the URL to Universal Image Loader with display options
 * built here. The second setImageViewByUrl chooses between them: with isMemCache set, it checks
 * ImageCache first, falls back to the thread path, and stores what that path returns in
 * ImageCache.
 */
package com.cyvolio.neowallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.cyvolio.neowallpaper.common.DimenUtils;
import com.cyvolio.neowallpaper.common.MyBitmapHeightProcessor;

import java.io.InputStream;
import java.net.URL;

public class AsyncImageLoader {

	/**
	 * Only the ImageCache lookups in setImageViewByUrl use this; the first overload takes its own
	 * Context for unit conversion.
	 */
	private Context mContext;

	public AsyncImageLoader(Context context) {
		this.mContext = context;
	}

	@SuppressLint("HandlerLeak")
	/***
	 * Loads the drawable on a background thread and hands the result to the
	 * callback on the calling thread.
	 * 
	 * @param tag
	 * @param callback
	 * @return always null
	 */
	public Drawable loadDrawableByTag(final TagInfo tag,
			final ImageCallBack callback) {
		// Handler() with no arguments binds to the looper of the calling thread, so this method
		// must be called on a thread that has a Looper, such as the main thread, for the callback
		// to run there.
		@SuppressLint("HandlerLeak")
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				TagInfo info = (TagInfo) msg.obj;
				callback.obtainImage(info);
				super.handleMessage(msg);
			}
		};
		// The network fetch runs on a fresh thread for each call, with no pooling and no limit on
		// how many run at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				TagInfo info = getDrawableIntoTag(tag);
				Message msg = new Message();
				msg.what = 0;
				msg.obj = info;
				handler.sendMessage(msg);
			}
		}).start();
		return null;
	}

	/**
	 * Any failure (bad URL, I/O error, undecodable stream) is caught and printed, so the returned
	 * TagInfo then carries a null drawable rather than throwing; the same TagInfo instance is
	 * filled in and returned.
	 */
	public TagInfo getDrawableIntoTag(TagInfo info) {
		Drawable drawable = null;
		try {
			URL request = new URL(info.url);
			InputStream content = (InputStream) request.getContent();
			drawable = Drawable.createFromStream(content, "src");
			content.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		info.drawable = drawable;
		return info;
	}

	/**
	 * Invoked on the Handler's thread with the filled TagInfo, whose drawable may be null.
	 */
	public interface ImageCallBack {
		public void obtainImage(TagInfo ret_info);
	}

	/**
	 * Using universal-image-loader load Image
	 * 
	 * @param url
	 * @param imageview
	 * @param height
	 * @param context
	 */
	public void setImageViewByUrl(String url, ImageView imageview, int height,
			Context context) {
		// height is in dp and becomes pixels inside getDisplayerOption; only a completed load
		// changes the view's scale type and background, while failure and cancel do nothing here.
		ImageLoader.getInstance().displayImage(url, imageview,
				getDisplayerOption(context, height), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String arg0, View arg1) {
					}

					@Override
					public void onLoadingFailed(String arg0, View arg1,
							FailReason arg2) {

					}

					@Override
					public void onLoadingComplete(String arg0, View arg1,
							Bitmap loadedImage) {

						imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageview.setBackgroundResource(R.drawable.transparent);

					}

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {

					}
				});

	}

	public void setImageViewByUrl(String url, final ImageView imageview,
			final boolean isMemCache, ImageLoadingListener listener) {

		// false goes through Universal Image Loader with its own memory and disk caching; true
		// uses ImageCache plus the thread path.
		if (!isMemCache) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.thumb_empty)
					.showImageOnFail(R.drawable.thumb_empty)
					.cacheInMemory(true).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.NONE)
					.displayer(new SimpleBitmapDisplayer()).build();
			ImageLoader.getInstance().displayImage(url, imageview, options,
					listener);

		} else {
			TagInfo imageTag = new TagInfo();
			imageTag.url = url;
			// A cache hit is shown at once with CENTER_CROP and no network request.
			Drawable drawable = ImageCache.getInstance(mContext)
					.get(url);
			if (drawable != null) {
				imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageview.setImageDrawable(drawable);
			} else {
				// loadDrawableByTag returns null, so this branch runs on every cache miss: the
				// empty thumbnail is shown right away and the callback swaps in the real image
				// later if one arrives.
				if (loadDrawableByTag(imageTag, new ImageCallBack() {

					@Override
					public void obtainImage(TagInfo ret_info) {
						// The result is added to ImageCache even when the drawable is null;
						// isMemCache is true on this path.
						ImageCache
								.getInstance(mContext)
								.add(ret_info.url, ret_info.getDrawable(),isMemCache);
						if (ret_info.getDrawable() != null) {
							imageview.setImageDrawable(ret_info.getDrawable());
							imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
					}
				}) == null) {
					imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageview.setImageResource(R.drawable.thumb_empty);
				}
			}

		}
	}

	/**
	 * Both dimensions are given in dp and converted to pixels, for example a height of 200 becomes
	 * dip2px(context, 200); corners are rounded with a 10 dp radius, and a failed load shows no
	 * image.
	 */
	public static DisplayImageOptions getDisplayerOption(Context context,
			int height) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.thumb_empty)
				.showImageForEmptyUri(R.drawable.thumb_empty)
				.showImageOnFail(null).cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.NONE)
				.preProcessor(
						new MyBitmapHeightProcessor(DimenUtils.dip2px(context,
								height)))
				.displayer(
						new RoundedBitmapDisplayer(DimenUtils
								.dip2px(context, 10))).build();
		return options;
	}
	
	
}
