/*
 * Runs as a bound service that warms local data ahead of time. StartPreload on the binder
 * schedules one delayed task that refreshes tomorrow's daily wallpaper entry in ServerCache and,
 * on Wi-Fi, prefetches theme images. onCreate must have set serverCache before the task fires,
 * since preloadNextDayData reads and writes it. Results arrive through asynchronous HTTP handlers,
 * which parse the JSON, update the cache and ask ImageLoader to fetch images with no listener, so
 * the images are only loaded, not shown.
 */
package com.cyvolio.neowallpaper.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvolio.neowallpaper.Protocal;
import com.cyvolio.neowallpaper.ServerCache;
import com.cyvolio.neowallpaper.WallpaperApplication;
import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.DateEntity;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends Service{
	
	/**
	 * Delay in milliseconds before the preload task runs; 30000 means 30 seconds.
	 */
	private int loadNextDayDataTime = 30000;
	private ServiceBinder binder = new ServiceBinder();
	private ServerCache serverCache;
	
	public class ServiceBinder extends Binder{		
		public void StartPreload(){
			
			// Each call makes its own daemon timer, so calling StartPreload twice schedules two
			// preloads; a daemon timer thread does not keep the process alive.
			Timer timer = new Timer(true);    
			TimerTask task = new TimerTask(){    
			      public void run() {    
			    	  Log.i("service","start preload");
			    	  preloadNextDayData();
			    	  
			    	  // The theme prefetch requests two images per theme, so it runs only when a
			    	  // Wi-Fi connection is present.
			    	  if(CommonUtility.checkWifiConnection(getApplicationContext()))
			    	  {
			    		  loadThemeImage();	
			    	  }
			          
			      }    
			};    
			 
			timer.schedule(task, loadNextDayDataTime);    
		}		
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return binder;
	}

	@Override
	public void onCreate() {
		Log.i("service","create service");
		serverCache = ServerCache.getInstance(getApplicationContext());
	}
	
	private void preloadNextDayData(){
		
		try{
			Log.i("service","load next day");
		JSONObject tempData = serverCache.get(ServerCache.CACHE_KEY_NEXTDAY);
		String nextdate =  DateEntity.getDate(1, "yyyyMMdd");
		
		// The yyyyMMdd strings are fixed-width digits, so string order equals date order. A fetch
		// starts when there is no cached entry or its date is before tomorrow. An entry already
		// dated tomorrow skips the network.
		if (tempData == null
				|| tempData.getString("date").compareTo(nextdate) < 0) {
			
			JsonHttpResponseHandler httpHandler = new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.i("service",response.toString());
					try{
					// The cache changes only for status 0 with at least one day that holds at
					// least one image; any other response is dropped.
					if(response.getInt("status")==0)
					{
						JSONArray dataset = response.getJSONArray("datas");
						
						if(dataset.length()>0)
						{
							JSONArray images = dataset.getJSONObject(0).getJSONArray("images");
							
							if(images.length()>0)
							{
								JSONArray cacheddays = serverCache.getJsonArray(ServerCache.CACHE_KEY_DAILY);   
								
								// The fetched day goes in front of the cached days, which stay newest
								// first, and is kept as the next day's cache.
								JSONArray tempnextdata = new JSONArray().put(dataset.getJSONObject(0));
								for (int i = 0; i < cacheddays.length(); i++)
									tempnextdata.put(cacheddays.get(i));
								
								serverCache.add(ServerCache.CACHE_KEY_DAILY,tempnextdata);								
								serverCache.add(ServerCache.CACHE_KEY_NEXTDAY, dataset.getJSONObject(0));
							
								// Only the first image's normal variant is prefetched.
								ImageLoader.getInstance().loadImage(CommonUtility.getUrlByOriginal(images.getJSONObject(0).getString("original_url"),"normal"), WallpaperApplication.getDisplayerOption(), null);								
							}
						}
					}		
					}catch(JSONException e){
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable e, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, e, errorResponse);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String content, Throwable error) {
					Log.i("Protocal failed", content);
					super.onFailure(statusCode, headers, content, error);
				}
			};
			Protocal.getinstace().getDailyByDate(nextdate, httpHandler);
			
		} 
		}catch(JSONException e){
			// A cached entry without a date key ends up here, and no request is sent.
			e.printStackTrace();
		}
	}
	
	private void loadThemeImage() {
		
		Log.i("service","load theme first");		
		
		JsonHttpResponseHandler httpHandler = new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i("service",response.toString());
				try {
					if (response.getInt("status") == 0) {
						JSONArray datas = response.getJSONArray("datas");
						
						if(datas.length()>0)
						{
							for(int i=0; i<datas.length(); i++)
							{
								JSONObject data = datas.getJSONObject(i);
								
								// Both the normal and the blur variant of every theme image are
								// requested.
								ImageLoader.getInstance().loadImage(CommonUtility.getUrlByOriginal(data.getString("original_url"),"normal"), WallpaperApplication.getDisplayerOption(), null);
								ImageLoader.getInstance().loadImage(CommonUtility.getUrlByOriginal(data.getString("original_url"),"blur"), WallpaperApplication.getDisplayerOption(), null);						
							}
														
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, e, errorResponse);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String content, Throwable error) {
				Log.i("Protocal failed", content);
				super.onFailure(statusCode, headers, content, error);
			}
		};

		Protocal.getinstace().getThemesFirst(httpHandler);

	}

}
