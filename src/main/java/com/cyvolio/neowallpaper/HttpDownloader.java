/*
 * HTTP helpers for text and wallpaper files. download reads a URL as UTF-8 text. downFile picks a
 * local name under NeoWallpaper/ from the URL's last path segment, then requests the image from
 * the download service by picture id and a resolution flag chosen from the screen width. It writes
 * the result through FileUtils and asks CommonUtility to scan the saved photo, and
 * getInputStreamFromUrl opens the connection that supplies the file body.
 */
package com.cyvolio.neowallpaper;

import android.content.Context;

import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.DimenUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {
	
	/**
	 * 根据URL下载文本内容，放到StringBuffer中
	 */
	public String download(String urlStr) {
		StringBuffer stringBuffer = new StringBuffer();
		BufferedReader bufferedReader = null;
		
		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			bufferedReader = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream(), "UTF-8"));
			
			String flag = null;
			while((flag = bufferedReader.readLine())!= null) {
				// Lines are joined without separators, so line breaks in the response are dropped;
				// on any failure the text read so far, possibly empty, is returned.
				stringBuffer.append(flag);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				bufferedReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return stringBuffer.toString();
	}
	

	/**
	 * @param urlStr
	 * @param picid
	 * @param isAllDownload
	 * @param context
	 * @return
	 * -1为下载失败
	 * 0为下载成功
	 * 1为已经存在该文件
	 */
	public static int downFile(String urlStr, int picid, boolean isAllDownload, Context context) {
		InputStream inputStream = null;
		FileUtils fileUtils = new FileUtils();
		String path = "NeoWallpaper/";
		String filename = getFileNameInPath(urlStr);
		String localFilename = filename;
				
		try {
			if(isAllDownload) {
				// A duplicate gets a counter before the extension, starting at 2: "p.jpg" becomes
				// "p(2).jpg", then "p(3).jpg". The suffix is always built from the original name,
				// so counters don't stack, and a name without a dot becomes "p(2)".
				int i = 2;
				while(fileUtils.isFileExist(path+localFilename)) {
					int point = filename.lastIndexOf(".");
					if(point == -1) {
						localFilename = filename + "(" + i + ")";
					}else {
						String filename1 = filename.substring(0, point);
						String filename2 = filename.substring(point, filename.length());
						localFilename = filename1 + "(" + i + ")" + filename2;
					}
					
					i++;
				}
			}else if(fileUtils.isFileExist(path+localFilename)) {
				return 1;
			}
			
			int res = 0;
			// A screen width of 1080 or more asks for res=1 and anything narrower for res=0; for
			// example, 720 gives 0.
			if(DimenUtils.getScreenWidth(context) >= 1080) res = 1;
			
			String urlDownload = "http://download.wallpaper.example/wallpaper/download?id=" + picid + "&res="+res;
			
			inputStream = getInputStreamFromUrl(urlDownload);
			File resultFile = fileUtils.writeToSDFromInput(path, localFilename,
					inputStream);
			if (resultFile == null)
				return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		//通知图库更新   
		String fileName = fileUtils.getSDPATH()+path+localFilename;
		CommonUtility.scanPhotos(fileName,context);
		
		return 0;
	}

	/**
	 * 根据URL得到输入流
	 * 
	 * @param urlStr
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static InputStream getInputStreamFromUrl(String urlStr)
			throws MalformedURLException, IOException {
		URL url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		return urlConn.getInputStream();
	}

	public static String getFileNameInPath(String Path) {
		int pos = Path.lastIndexOf("/");
		// Without a slash, lastIndexOf gives -1 and the whole string is returned; "a/b/p.jpg"
		// gives "p.jpg".
		return Path.substring(pos + 1, Path.length());

	}
}
