/*
 * Two-level image cache keyed by URL: soft references in a static map, backed by JPEG files under
 * cachePath/image that are named after the URL's last segment. getInstance creates the single
 * instance and fixes the context and cache directory on its first call. add always writes to disk
 * and optionally to memory. get serves from memory and rewrites the file, and otherwise falls back
 * to useTheImage, which decodes the file or returns null.
 */
package com.cyvolio.neowallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache {

	static private ImageCache sInstance = null;
	/**
	 * Soft references let the runtime drop bitmaps under memory pressure, so a key can be present
	 * while its value has been cleared.
	 */
	static private HashMap<String, SoftReference<Drawable>> mImageCache = new HashMap<String, SoftReference<Drawable>>();
	private static String cachePath;
	private static Context mContext;
	public ImageCache() {
	}

	public static ImageCache getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ImageCache();
			// The context and cache path are captured only on the first call, and later contexts
			// are ignored; mContext must be set before GetCacheDir, which reads it.
			mContext = context;
			cachePath = GetCacheDir();
		}
		return sInstance;
	}

	public void add(String url, Drawable drawable,boolean mem) {
		if (mem)
			mImageCache.put(url, new SoftReference<Drawable>(drawable));
		saveFile(drawable, url);
	}

	public static String GetCacheDir() {
		String ret = "";
		// The external cache is used when storage is mounted, and the internal cache directory
		// otherwise.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{   
			//得到缓存的目录 SD卡对应的路径
			File f =  mContext.getExternalCacheDir();
			if(!f.exists())
			{
				f.mkdirs();
			}   

			ret = f.getPath();
		}
		else
		{
			//得到缓存的目录，手机内存对应的路径
			File f =   mContext.getCacheDir(); 
			if(!f.exists())
			{
				f.mkdirs();
			}
			ret = f.getPath();
		}

		return ret;
	}

	public Drawable get(String url) {
		Drawable drawable = null;

		if (mImageCache.containsKey(url))
			drawable = mImageCache.get(url).get();

		if (drawable != null)
			saveFile(drawable, url);

		else
			drawable = useTheImage(url);

		return drawable;
	}
	
	/**
     * 把获取到的图片通过IO流已字节的形式存入缓存目录
     * 
     * @param drawable  图片信息
     * @param url     图片网络地址
     * */
    public void saveFile(Drawable drawable, String url) {
        try {
            BitmapDrawable bmpDraw = (BitmapDrawable) drawable;
            // Get bitmap
            Bitmap bmp = bmpDraw.getBitmap();
            // 把图片存入SD卡
            String subFix = url.substring(url.lastIndexOf("/") + 1, url.length()).toLowerCase();
            // 将图片流以字节形式存储到文件中
            File imageFile = new File(cachePath + "/image/" + subFix);
            // 取得SD卡状态
            boolean haveSDcard = Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);
            // The image folder is needed in the internal cache directory too.
            File imageDir = new File(cachePath + "/image");
            imageDir.mkdirs();
            if (haveSDcard) {
                File saveDir = new File(cachePath);
                if (!saveDir.exists())
                    saveDir.mkdir();
                else if (!imageDir.exists())
                    imageDir.mkdir();
                if (!imageFile.exists()) {
                    imageFile.createNewFile(); // 创建文件
                }
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
            try {
                // Always encoded as JPEG at quality 100, whatever extension the name carries.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
            } finally {
                bos.close();
            }
        } catch (Exception e) {
        }
    }
	
	
	/**
	 * 通过拼装URL,检测缓存目录中是否存在存储的图片，如果存在，就直接读取，否则返回null
	 * 
	 * @param imageUrl
	 * @return Drawable
	 */
	public Drawable useTheImage(String imageUrl) {
		Drawable drawableFromSD = null;
		
        String subFix = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.length()).toLowerCase();
        String imageSDCardPath = cachePath + "/image/" + subFix;
        File file = new File(imageSDCardPath);
        if (file.exists()) {// 如果存在，再去判断是否为空文件
            // A file that fails to decode gives null, and the method then returns null just as for
            // a missing file.
            Bitmap bmpDefaultPic = BitmapFactory.decodeFile(imageSDCardPath, null);
            if (bmpDefaultPic != null && bmpDefaultPic.toString().length() > 3) {
                drawableFromSD = new BitmapDrawable(bmpDefaultPic);
                return drawableFromSD;
            }
        }
        return null;
		
	}

}
