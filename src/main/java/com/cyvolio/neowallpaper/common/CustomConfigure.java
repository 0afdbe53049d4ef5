/*
 * Process-wide settings object over the "app_setting" preferences that stores the liked-item IDs.
 * It saves them as a string set and also as the set's toString text, which is read back only for
 * logging.
 */
package com.cyvolio.neowallpaper.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class CustomConfigure {
	private Set<String> likeRecordSet = new HashSet<String>();
	private SharedPreferences preferences;
	private Context mContext;
	/**
	 * Created by the first getInstance call and keeps that call's context; later contexts are
	 * ignored.
	 */
	private static CustomConfigure instance;
	
	public static CustomConfigure getInstance(Context context){
		if(instance == null){
			instance = new CustomConfigure(context);
		}
		return instance;
	}
	
	public CustomConfigure(Context context) {
		mContext = context;
		preferences = mContext.getSharedPreferences("app_setting",
				Context.MODE_APPEND);
	}
	
	public Set<String> getLikeRecordSet(){
		String rString = preferences.getString("likeRecordString", "");
		Log.i("likerecord", rString);
		// Falls back to the in-memory empty set when nothing has been saved yet.
		return preferences.getStringSet("likeRecordSet", likeRecordSet);
	}
	
	public void setLikeRecordSet(Set<String> set){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putStringSet("likeRecordSet", set);
		// Text copy of the set, read only by the log line in getLikeRecordSet.
		editor.putString("likeRecordString", set.toString());
		editor.commit();
	}
}
