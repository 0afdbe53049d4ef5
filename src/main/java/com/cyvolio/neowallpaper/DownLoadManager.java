/*
 * Streams an update package over HTTP to external storage while driving a ProgressDialog, and
 * deletes downloaded wallpapers through FileUtils. getFileFromServer blocks the calling thread for
 * the whole download and updates the dialog after every buffer it reads.
 */
package com.cyvolio.neowallpaper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update package and removes downloaded wallpapers.
 */
public class DownLoadManager {

	/**
	 * Saves the package under the external storage root with the name the URL ends in, setting
	 * the dialog's max to the content length and its progress to the bytes read so far.
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		// The content length is read before the body is opened, so max and progress are both byte
		// counts.
		pd.setMax(conn.getContentLength());
		InputStream is = conn.getInputStream();
		File file = new File(Environment.getExternalStorageDirectory(),
				HttpDownloader.getFileNameInPath(conn.getURL().getPath()));
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buffer = new byte[1024];
		int len;
		int total = 0;
		// At most 1024 bytes are read per pass, and total sums what was written: a 3000-byte body
		// sets progress to 1024, 2048, then 3000.
		while ((len = is.read(buffer)) != -1) {
			fos.write(buffer, 0, len);
			total += len;
			pd.setProgress(total);
		}
		fos.close();
		is.close();
		return file;
	}

	/**
	 * The folder argument is fixed to "NeoWallpaper"; callers give only the file name.
	 */
	public static boolean deleteDownloadFile(String fileName, Context context) {
		return new FileUtils().deleteDownloadFile("NeoWallpaper", fileName, context);
	}
}
