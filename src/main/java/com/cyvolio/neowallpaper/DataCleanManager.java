/*
 * Records, per key, the URLs whose cached images must survive a cleanup, in the private "clean"
 * preferences, and later deletes everything else in the cache folders. recordToken must run before
 * cleanApplicationData for those images to be spared. cleanApplicationData turns each recorded URL
 * into the disk-cache name Md5FileNameGenerator gives it and hands that set to deleteFiles, which
 * walks both cache trees recursively. Folders themselves are never deleted, only the files in
 * them.
 */
package com.cyvolio.neowallpaper;

import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cleans the app's cache folders, keeping the cached images whose URLs were recorded.
 */
public class DataCleanManager {

	/**
	 * Replaces the whole set stored under key, so a second call with the same key drops URLs the
	 * first call kept; duplicate URLs collapse into one entry. commit writes synchronously, so a
	 * cleanup started right after sees the new set.
	 */
	public static void recordToken(String key, List<String> urls, Context context) {
		SharedPreferences preferences = context.getSharedPreferences("clean", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putStringSet(key, new HashSet<String>(urls));
		editor.commit();
	}

	/**
	 * Deletes every file under the internal and the external cache directory except the image
	 * loader's disk-cache files of the recorded URLs (named by their MD5, with an index suffix) and
	 * that cache's journal, which still lists them.
	 */
	public static void cleanApplicationData(Context context) {
		Set<String> keep = new HashSet<String>();
		Md5FileNameGenerator names = new Md5FileNameGenerator();
		// Every value in "clean" is read as a string set, which is all recordToken stores; URLs
		// under different keys are merged into one keep set.
		for (Object urls : context.getSharedPreferences("clean", Context.MODE_PRIVATE).getAll().values()) {
			for (Object url : (Set<?>) urls) {
				keep.add(names.generate((String) url));
			}
		}
		// Either directory may be null, for example the external one when no external storage is
		// available; deleteFiles then returns at once.
		deleteFiles(context.getCacheDir(), keep);
		deleteFiles(context.getExternalCacheDir(), keep);
	}

	private static void deleteFiles(File dir, Set<String> keep) {
		// listFiles also gives null when dir is not a readable folder, so both cases end the walk
		// here.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteFiles(file, keep);
			} else if (!keep.contains(file.getName().split("\\.")[0]) && !file.getName().startsWith("journal")) {
				file.delete();
			}
		}
	}
}
