/*
 * Builds request URLs for the wallpaper backend and sends them through loopj HTTP clients, handing
 * each reply straight to the caller's JSON handler. Every method creates a fresh client per call,
 * so the only shared state is the base host string. Most calls use AsyncHttpClient, while
 * getDailyByDate and getThemesFirst use SyncHttpClient, which runs the request on the calling
 * thread. getOptStatEx sends the same optstat request as getOptStat but wraps it in its own
 * handler that reduces the JSON reply to a status code and message for an OnOptListner.
 */
package com.cyvolio.neowallpaper;

import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocal {

	/**
	 * Callback used by getOptStatEx: status 0 means the server accepted the stat, status 1 means
	 * it refused and msg carries the reason.
	 */
	public interface OnOptListner {
        public void OnSucess(int status, String msg);  
	}    

	static private Protocal instance ;
	/**
	 * Creates the shared instance on first call; the constructor is public too, and separate
	 * instances behave the same because the class keeps no mutable state.
	 */
	static public Protocal getinstace() {
		if (instance == null)
			instance = new Protocal() ;
		return instance ;
	}

	/**
	 * Every endpoint name such as "daily2" is appended directly to this string, so it must keep
	 * its trailing slash.
	 */
	final private String mHost = "https://api.wallpaper.example/wallpaper/";

	public Protocal() {



	}


	public void getDailyList(int offset,final JsonHttpResponseHandler handler){
		AsyncHttpClient client = new AsyncHttpClient() ;
		// The Uri builder percent-encodes query values; offset 20 gives the host followed by
		// daily2?offset=20.
		String url = Uri.parse(mHost+"daily2").buildUpon()
				.appendQueryParameter("offset", Integer.toString(offset))
				.build().toString();   
		Log.i("Protocal getDailyList", url);
		// Ten-second timeout; methods that never call setTimeout keep the library default.
		client.setTimeout(10*1000);
		client.get(url, handler) ;
	}

	public void getDailyByDate(String date,final JsonHttpResponseHandler handler){
		// SyncHttpClient runs the request on the calling thread and calls the handler before get
		// returns, so the caller can read what the handler stored as soon as this method returns.
		SyncHttpClient client = new SyncHttpClient() ;
		String url = Uri.parse(mHost+"daily2").buildUpon()
				.appendQueryParameter("date", date)
				.build().toString();   
		Log.i("Protocal getDailyByDate", url);
		client.setTimeout(10*1000);
		client.get(url, handler) ;
	}
	public void getShareList(int offset,String Token,final JsonHttpResponseHandler handler){
		AsyncHttpClient client = new AsyncHttpClient() ;
		String url = Uri.parse(mHost+"browsepost").buildUpon()
				.appendQueryParameter("token", Token)
				.appendQueryParameter("offset", Integer.toString(offset))
				.build().toString();   
		// the token stays out of the log
		Log.i("Protocal getShareList", mHost+"browsepost");
		client.setTimeout(10*1000);
		client.get(url, handler) ;
	}
	/**
	 * Same upload as postSharePic2, but the returned client is dropped, so the caller cannot
	 * cancel this upload.
	 */
	public void postSharePic(String filepath,String desc,String token,final JsonHttpResponseHandler handler) throws FileNotFoundException{
		postSharePic2(filepath, desc, token, handler);
	}
	/**
	 * Sends a multipart POST carrying the token, the description and the file under "upload_file".
	 * It returns the client so the caller can cancel it, and it throws FileNotFoundException from
	 * RequestParams.put when filepath names no readable file.
	 */
	public AsyncHttpClient postSharePic2(String filepath,String desc,String token,final JsonHttpResponseHandler handler)
			throws FileNotFoundException{

		RequestParams params = new RequestParams() ;  
		params.put("token", token) ;  
		params.put("desc", desc) ;  
		params.put("upload_file", new  File(filepath)) ;
		// No query parameters are added, so this is simply the host followed by "addpost".
		String url = Uri.parse(mHost+"addpost").buildUpon() 
				.toString();  
		Log.i("Protocal postSharePic", filepath);
		Log.i("Protocal postSharePic", url);
		AsyncHttpClient client = new AsyncHttpClient() ;
		client.setTimeout(10*60*1000);     //十分钟     
		client.post(url, params, handler) ;
		return client;
	}
	/**
	 * Sends the account type, openid and access token to the login endpoint; this request has no
	 * explicit timeout.
	 */
	public void getUserInfo(String otype,String openid,String access_token,JsonHttpResponseHandler handler){
		AsyncHttpClient client = new AsyncHttpClient() ;
		String url = Uri.parse(mHost+"login").buildUpon()
				.appendQueryParameter("otype", otype)
				.appendQueryParameter("openid", openid)
				.appendQueryParameter("access_token", access_token)
				.build().toString();   
		// the access token stays out of the log
		Log.i("Protocal getUserInfo", mHost+"login");
		client.get(url, handler) ;
	}
	public void getMyPost(String token,int p,JsonHttpResponseHandler handler){
		AsyncHttpClient client = new AsyncHttpClient() ;
		String url = Uri.parse(mHost+"mypost").buildUpon()
				.appendQueryParameter("token", token)
				.appendQueryParameter("p", Integer.toString(p))
				.build().toString();   
		// the token stays out of the log
		Log.i("Protocal getMyPost", mHost+"mypost");
		client.get(url, handler) ;
	}
	public void getThemeList(int position,int offset,JsonHttpResponseHandler handler){
		AsyncHttpClient client = new AsyncHttpClient() ;
		String url = Uri.parse(mHost+"themelist").buildUpon()
				.appendQueryParameter("position", Integer.toString(position))
				.appendQueryParameter("offset", Integer.toString(offset))
				.build().toString();   
		Log.i("Protocal getThemeList", url);
		client.get(url, handler) ;

	}
	public void getThemeImageList(int tid,int p,JsonHttpResponseHandler handler){
		AsyncHttpClient client = new AsyncHttpClient() ;
		String url = Uri.parse(mHost+"imagelist").buildUpon()
				.appendQueryParameter("tid", Integer.toString(tid))
				.appendQueryParameter("p", Integer.toString(p))
				.build().toString();   
		Log.i("Protocal getThemeImageList", url);
		client.get(url, handler) ;

	}
	public void getThemesFirst(JsonHttpResponseHandler handler){
		SyncHttpClient client = new SyncHttpClient() ;
		String url = Uri.parse(mHost+"themesfirst").buildUpon()
				.build().toString();   
		Log.i("Protocal themesfirst", url);
		client.get(url, handler) ;
	}
	/**
	 * ids travels as a single query value, so any list of ids must already be joined into one
	 * string by the caller.
	 */
	public void getQueryLike(String ids,JsonHttpResponseHandler handler){
		AsyncHttpClient client = new AsyncHttpClient() ;
		String url = Uri.parse(mHost+"querylike").buildUpon()
				.appendQueryParameter("ids", ids)
				.build().toString();   
		Log.i("Protocal getQueryLike", url);
		client.get(url, handler) ;
	}
	public void getOptStat(int type,int id,String sno,JsonHttpResponseHandler handler){
		AsyncHttpClient client = new AsyncHttpClient() ;
		String url = Uri.parse(mHost+"optstat").buildUpon()
				.appendQueryParameter("type", Integer.toString(type))
				.appendQueryParameter("id", Integer.toString(id))
				.appendQueryParameter("sno", sno)
				.build().toString();   
		Log.i("Protocal getOptStat", url);
		client.get(url, handler) ;
	}
	
	public void getOptStatEx(int type,int id,String sno,final OnOptListner l){
        AsyncHttpClient client = new AsyncHttpClient() ;
        String url = Uri.parse(mHost+"optstat").buildUpon()
                .appendQueryParameter("type", Integer.toString(type))
                .appendQueryParameter("id", Integer.toString(id))
                .appendQueryParameter("sno", sno)
                .build().toString();   
				Log.i("Protocal getOptStat", url);
		// Only the JSONObject form of onSuccess is overridden, so failures and array or string
		// replies fall to the library's default handling and the listener is never called for
		// them.
		client.get(url,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    JSONObject response) {
				Log.i("Protocal",response.toString());
                try {
                    int type = response.getInt("type");
                    // Replies whose type is not 0 end here without calling the listener.
                    if (type == 0){
                        int status = response.getInt("status");
                        if (status == 0){
								if (l != null)
								l.OnSucess(0,"");
                            }else{
                                String msg = response.getString("msg");
                                // The server's "duplicate stat" reason is swapped for a fixed
                                // localized message; any other reason reaches the listener
                                // unchanged.
                                if (msg.equals("duplicate stat")){
                                    msg = "你已经点过赞了";
                                }
                                if (l != null)
								l.OnSucess(1,msg);  
                        }
                    }
                } catch (JSONException e) {

                    // A reply missing "type", "status" or "msg" ends here, and the listener is not
                    // called.
                    e.printStackTrace();
                }
            }
        }); 
    }
	
}
