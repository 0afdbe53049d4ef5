/*
 * Measures a file or a whole folder tree in bytes and turns a byte count into a display number and
 * unit, through one lazily created shared instance. getFileSize recurses into subfolders and adds
 * up file lengths. FormetFileSizeToArray picks the unit by powers of 1024.
 */
package com.cyvolio.neowallpaper;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Sizes of files and folders, and their display as a number and a unit.
 */
public class GetFileSizeUtil {
	private static GetFileSizeUtil instance;

	/**
	 * Created on the first call and reused afterwards; the class holds no state of its own.
	 */
	public static GetFileSizeUtil getInstance() {
		if (instance == null) {
			instance = new GetFileSizeUtil();
		}
		return instance;
	}

	/**
	 * The bytes of a file, or of every file under a folder; 0 for null or a missing path.
	 */
	public long getFileSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		// listFiles gives null when the folder cannot be read, and such a folder counts as 0.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getFileSize(child);
			}
		}
		return size;
	}

	/**
	 * [0] is the number and [1] its unit: 0 gives {"0", "B"}, 1536 gives {"1.50", "KB"}.
	 */
	public String[] FormetFileSizeToArray(long size) {
		// Every unit above B gets two decimals: 1048576 bytes falls in the MB branch and gives
		// "1.00". Below 1024 the plain integer is used, with no decimals.
		DecimalFormat df = new DecimalFormat("#.00");
		if (size == 0) {
			return new String[] { "0", "B" };
		} else if (size < 1024) {
			return new String[] { Long.toString(size), "B" };
		} else if (size < 1048576) {
			return new String[] { df.format(size / 1024.0), "KB" };
		} else if (size < 1073741824) {
			return new String[] { df.format(size / 1048576.0), "MB" };
		}
		return new String[] { df.format(size / 1073741824.0), "GB" };
	}
}
