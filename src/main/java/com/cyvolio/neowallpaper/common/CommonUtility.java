/*
 * Static helpers for the app: a registry of activities to finish on exit, file and path helpers, a
 * timestamp, a one-shot backup flag, thumbnail decoding and scaling, a file MD5, network checks, a
 * media-scan broadcast and string builders. GetImageThunmbial and getImageThunmbial work as a
 * pair. The first picks a decode sample size from the image bounds, and the second crops or fits
 * the decoded bitmap to the target size.
 */
package com.cyvolio.neowallpaper.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class CommonUtility {
	
	/**
	 * Untyped list whose entries are cast to Activity in exit; finished activities stay in the
	 * list.
	 */
	public static List activityList = new ArrayList();
	
	public static void exit(){
		int siz = activityList.size();
		for (int i = 0; i < siz; i++) {
			if (activityList.get(i) != null){
				((Activity) activityList.get(i)).finish();
			}
		}
	}
	
	public static boolean IsFileExist(String strFilePath){
		File file = new File(strFilePath);
		return file.exists();
	}
	
	public static String getFileName(String pathandname)  
	  {  
	        // Returns null when the path has no '/', whereas getFileNameInPath returns the whole
	        // string in that case.
	        int start = pathandname.lastIndexOf("/");  
	        return start != -1 ? pathandname.substring(start+1, pathandname.length()) : null;  	  
	  }  
	
	public static String GetCurTime(){
		Time localTime = new Time();
		localTime.setToNow();
		return localTime.format("%Y-%m-%d %H:%M:%S");
	}
	
	/**
	 * Returns true only on the first call while the flag is unset in the "backup" preferences, and
	 * stores false so later calls return false.
	 */
	public static boolean IsShowOpenBackup(Context context){
		SharedPreferences preferences = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		boolean bFirstShow = preferences.getBoolean("bFirstShow", true);
		if(bFirstShow){
			editor.putBoolean("bFirstShow", false);
			editor.commit();
		}
		
		return bFirstShow;
		
	}
	
	public static Bitmap GetImageThunmbial(String strFilePath, int nDesWidth, int nDesHeight, boolean bCenterClip) throws OutOfMemoryError, Exception{
		Log.i("CommonUtility", "strFilePath:"+strFilePath+" nDesWidth:"+nDesWidth+" nDesHeight:"+nDesHeight);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first decode reads only the dimensions into opts, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strFilePath,opts);

		Log.i("CommonUtility", " nSrcWidth:"+opts.outWidth+" nSrcHeight:"+opts.outHeight);
	    // Floor ratios of source to target. For a 4000x3000 image and a 1000x500 target, the
	    // height ratio is 6 and the width ratio is 4. Center clip takes the smaller, 4, so both
	    // sides can still cover the crop, and fit takes the larger, 6. With a ratio of 1 or less
	    // no sample size is set.
	    int nHeightRatio = (int) Math.floor(opts.outHeight/(float)nDesHeight);
	    int nWidthRatio = (int) Math.floor(opts.outWidth/(float)nDesWidth);
	    if (bCenterClip) {
	        if (nHeightRatio > 1 && nWidthRatio> 1) {
	        	int nSampleSize = (nHeightRatio > nWidthRatio) ? nWidthRatio : nHeightRatio;
	        	opts.inSampleSize = nSampleSize;
	        }
	    } else {
	    	if(nHeightRatio > 1 || nWidthRatio > 1)
	    	{
		        int nSampleSize = (nHeightRatio > nWidthRatio) ? nHeightRatio
						: nWidthRatio;
				opts.inSampleSize = nSampleSize;
	    	}
	    }

		opts.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(strFilePath,opts);
		return getImageThunmbial(bitmap, nDesWidth, nDesHeight, bCenterClip);
	}
	
	public static Bitmap getImageThunmbial(Bitmap bitmapOrg, int nDesWidth, int nDesHeight, boolean bCenterClip) throws OutOfMemoryError, Exception{
		Bitmap resizedBitmap = null;
		int nImgWidth = 0;
		int nImgHeight = 0;
		if(bitmapOrg == null) return null;
		nImgWidth = bitmapOrg.getWidth();
		nImgHeight = bitmapOrg.getHeight();

		Log.i("CommonUtility", "nImgWidth:"+nImgWidth+" nImgHeight:"+nImgHeight);
		if (bCenterClip) {
			int nWidth = nImgWidth;
			int nHeight = nImgHeight;
			// If the target is relatively wider than the image, the full width is kept and the
			// height is cropped. For a 1000x1000 image and a 400x200 target, the crop is 1000x500
			// at offset (0,250), scaled by 0.4 to 400x200.
			if((float)nDesWidth / nDesHeight > (float)nImgWidth / nImgHeight)
			{
				nWidth = nImgWidth;
				nHeight = (int)((nImgWidth * nDesHeight) / (float)nDesWidth);
			}
			else 
			{
				nHeight = nImgHeight;
				nWidth = (int)((nImgHeight * nDesWidth) / (float)nDesHeight);
			}

			Matrix matrix = new Matrix();
			float scaleWidth = ((float) nDesWidth) / nWidth;
			float scaleHeight = ((float) nDesHeight) / nHeight;
			matrix.postScale(scaleWidth, scaleHeight);
			resizedBitmap = Bitmap.createBitmap(bitmapOrg, (nImgWidth - nWidth)/2,
					(nImgHeight - nHeight)/2, nWidth, nHeight, matrix, true);
			// Returns a mutable ARGB_8888 copy and recycles both the intermediate and the input,
			// so callers must not use bitmapOrg afterwards.
			Bitmap btmpTmp = resizedBitmap.copy(Bitmap.Config.ARGB_8888, true);
			resizedBitmap.recycle();
			bitmapOrg.recycle();
			return btmpTmp;
		} else {
			int nNewWidth = nDesWidth;
			int nNewHeight = nDesHeight;
			// Fit mode keeps the aspect ratio inside the target. For a 2000x1000 image and a
			// 400x400 target, the height becomes 400*1000/2000 = 200 and the width 200*2000/1000 =
			// 400, giving a scale of 0.2.
			if (nImgWidth * 1.0 / nImgHeight > nDesWidth * 1.0 / nDesHeight)
				nNewHeight = (int) (nNewWidth * (1.0 * nImgHeight) / nImgWidth);
			nNewWidth = (int) (nNewHeight * (1.0 * nImgWidth) / nImgHeight);
			// calculate the scale
			float scaleWidth = ((float) nNewWidth) / nImgWidth;
			float scaleHeight = ((float) nNewHeight) / nImgHeight;
			// Images are never enlarged: when both scales are at least 1, the original bitmap is
			// returned unrecycled.
			if (scaleWidth >= 1 && scaleHeight >= 1) {
				resizedBitmap = bitmapOrg;
			} else {

				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
						bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix,
						true);

				Log.i("CommonUtility", "resizedBitmap width:"+resizedBitmap.getWidth()+" resizedBitmap height:"+resizedBitmap.getHeight());

				bitmapOrg.recycle();
			}
			return resizedBitmap;
		}
	}
	
	/**
	 * The context must be an Activity, or the cast throws ClassCastException; the same holds for
	 * getScreenWidth.
	 */
	public static Display getScreenDisplay(Context context) {
		return ((Activity) context).getWindowManager()
				.getDefaultDisplay();
	}

	public static int getScreenWidth(Context context) {
		return ((Activity) context).getWindowManager()
				.getDefaultDisplay().getWidth();
	}
	
	/**
	 * Reads the file in 4096-byte chunks until read returns zero or less, and returns null on any
	 * error. The hex text comes from BigInteger, so leading zero digits are not kept.
	 */
	public static String md5sum(String filePath) {
		int bufferSize = 4096;
		byte[] buffer = new byte[bufferSize];
		int num = 0;
		InputStream is = null;
		String md5 = null;
		try {
			is = new FileInputStream(filePath);
			MessageDigest md = MessageDigest.getInstance("MD5");
			while (true) {
				num = is.read(buffer);
				if (num > 0) {
					md.update(buffer, 0, num);
				} else {
					break;
				}
			}
			is.close();
			md5 = new BigInteger(1, md.digest()).toString(16);

		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (is != null)
					is.close();
				return null;
			} catch (Exception ex) {

			}
		}
		return md5;

	}

	public static boolean isActiveNetworkConnected(Context ctx) {
		ConnectivityManager conMan = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = conMan.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
	
	public static boolean checkWifiConnection(Context context){
		ConnectivityManager connMgr =  
        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		// Checks only the Wi-Fi network type, unlike isActiveNetworkConnected, which checks
		// whatever network is active.
		android.net.NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wifi != null && wifi.isConnected()){
			return true;
		}else{
			return false;
		}
	}
	
	public static String getFileNameInPath(String Path){
		int pos = Path.lastIndexOf("/");
		return Path.substring(pos+1, Path.length());
	}
	
	public static void scanPhotos(String filePath,Context context) {  
	    
	    // Asks the media scanner to index the single file at filePath.
	    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
	    Uri uri = Uri.fromFile(new File(filePath));  
	    intent.setData(uri);  
	    context.sendBroadcast(intent);  
	}
	
	/**
	 * Joins all but the last item with the separator and skips items that are empty or only
	 * spaces; the last item is always appended. ("," , "a", "  ", "b") gives "a,b".
	 */
	public static String implode(String separator, String... data) {
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < data.length - 1; i++) {
	        if(!data[i].matches(" *")){
	        		sb.append(data[i]);
	        		sb.append(separator);
	        }
	    }
	    sb.append(data[data.length - 1]);
	    return sb.toString();
	}
	
	public static String getUrlByOriginal(String original_url,String type){
		// Inserts "_" plus type before the last dot, so "dir/pic.jpg" with "small" becomes
		// "dir/pic_small.jpg".
		String url_pre = original_url.substring(0,original_url.lastIndexOf("."));
		String url_end = original_url.substring(original_url.lastIndexOf("."));
		return new StringBuilder(url_pre).append("_").append(type).append(url_end).toString();
	}
	
	public static String numAddZero(int num){
		// Pads single digits to two characters: 7 becomes "07", while 12 stays "12".
		return  (num < 10 ? "0"+num : Integer.toString(num));
	}

}
