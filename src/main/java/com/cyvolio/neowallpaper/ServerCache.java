/*
 * Caches server JSON replies by key in two levels: an in-memory map, backed by the private
 * "server" SharedPreferences file so values outlive the process. add writes both levels, while get
 * and getJsonArray read the map first and otherwise parse the stored string. getInstance must have
 * been given a non-null Context before any call reaches the preferences.
 */
package com.cyvolio.neowallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCache {
	
	//NextDate 
	public static String CACHE_KEY_NEXTDAY = "next_day";
	public static String CACHE_KEY_DAILY = "daily";
	private static ServerCache sInstance = null;
	
	/**
	 * JSONObject and JSONArray values share one key space; reading a key with the getter for the
	 * other type throws ClassCastException.
	 */
	private HashMap<String, Object> mServerCache  = new HashMap<String, Object>(); 
	private Context mContext;
	
	private ServerCache(){
		
	}
	
	public static ServerCache getInstance(Context c){
		if (sInstance == null){
			sInstance = new ServerCache();
		}
		// A null context keeps the one stored by an earlier call.
		if (c != null)
			sInstance.mContext = c;
		return sInstance;
	}
	
	public void add(String type,JSONObject jo){
		Log.i("ServerCache", "add type:" + type);
		mServerCache.put(type, jo);
		recordData(type,jo.toString());
	}
	
	public JSONObject get(String type){
		JSONObject jo = null;
		if (mServerCache.containsKey(type)){
			jo = (JSONObject) mServerCache.get(type);
		}else{
			// A value loaded from preferences is not put back into the map, so each such call
			// parses it again.
			String data = loadData(type);
			// An empty string means the key was never stored; stored text that fails to parse is
			// logged and null is returned.
			if (!data.equals("")){
				try {
					jo = new JSONObject(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		Log.i("ServerCache", "get type:" + type);
		return jo;
	}
	
	/**
	 * Never falls back to preferences, so values from an earlier process run come back as null
	 * here.
	 */
	public JSONObject getInMem(String type){
		JSONObject jo = null;
		if (mServerCache.containsKey(type)){
			jo = (JSONObject) mServerCache.get(type);
		}
		Log.i("ServerCache", "getInMem type:" + type);
		return jo;
	}
	
	public void add(String type,JSONArray jo){
		Log.i("ServerCache", "add type:" + type);
		mServerCache.put(type, jo);
		recordData(type,jo.toString());
	}
	
	public JSONArray getJsonArray(String type){
		JSONArray jo = null;
		if (mServerCache.containsKey(type)){
			jo = (JSONArray) mServerCache.get(type);
		}else{
			String data = loadData(type);
			if (!data.equals("")){
				try {
					jo = new JSONArray(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		Log.i("ServerCache", "get type:" + type);
		return jo;
	}
	
	public void recordData(String key, String value) {
		SharedPreferences sp = mContext.getSharedPreferences("server",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(key, value);
		// commit writes to storage synchronously on the calling thread.
		edit.commit();
	}
	
	public String loadData(String key){
		SharedPreferences sp = mContext.getSharedPreferences("server",
				Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}
	

}
