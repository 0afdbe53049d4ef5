/*
 * Process-wide cache of liked item IDs kept as decimal strings. It is loaded once from
 * CustomConfigure, and the whole set is written back on each addition.
 */
package com.cyvolio.neowallpaper.common;

import android.content.Context;

import java.util.Set;

public class LikeUtils {

	private CustomConfigure configure;
	private Set<String> likeRecordSet;
	
	private static LikeUtils instance;
	
	public static LikeUtils getInstance(Context context) {
		if (instance == null) {
			instance = new LikeUtils(context);
		}
		return instance;
	}
	
	public LikeUtils(Context context){
		configure = CustomConfigure.getInstance(context);
		// Loaded once per instance, so the cached set stays the source of truth after that.
		likeRecordSet = configure.getLikeRecordSet();
	}
	
	public boolean isLiked(int pid){
		return likeRecordSet.contains(Integer.toString(pid));
	}
	
	public void addLikeRecord(int pid){
		// Adding an ID that is already present leaves the set unchanged, but the set is still
		// written back.
		likeRecordSet.add(Integer.toString(pid));
		configure.setLikeRecordSet(likeRecordSet);
	}
	
}
