/*
 * Keeps one app-wide login session made of a token, nickname, avatar URL and QQ open id, saved in
 * the "user" shared preferences. The first getInstance call loads the saved token and, when it is
 * non-empty, sends it through getMyPost; tokenHandler then marks the user logged in or clears the
 * session. doQQLogin runs QQ sign-in and passes the open id and access token to getUserInfo. That
 * call's handler stores the returned session and notifies attached log-state listeners. A
 * registered userMenu is refreshed after a successful auto-login.
 */
package com.cyvolio.neowallpaper.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.neowallpaper.Protocal;
import com.cyvolio.neowallpaper.UploadActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthorize {
	
	public interface OnLogStateListener {
		void onLogIn();
		void onLogOut();
	}

	Context mContext;

	private static UserAuthorize userAuth;
	
	/**
	 * Creates the single instance lazily, and its constructor starts auto-login. A non-null
	 * context replaces the stored one, while null keeps the previous one, so the first call needs
	 * a real context.
	 */
	public static UserAuthorize getInstance(Context context)
	{
		if (null == userAuth)
		{
			userAuth = new UserAuthorize(context);
		}

		if (context != null)
		{
			userAuth.mContext = context;
		}
		
		return userAuth;
	}  

	public String localVersion;
	public ActionBarMain homeActionBar;
	public UserMenuBar userMenu;
	static String APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * Field initializers, including isLogin, both handlers and the listener list, run before this
	 * body, so autoLogin can already use them.
	 */
	private UserAuthorize(Context context) {
		mContext = context;
		autoLogin();
	}
	
	public boolean isLogin = false;
	Activity mActivity;
	String token;
	String userNick;
	String accessToken;
	String uniqueId;
	String avatarUrl;
	String openId;
	@SuppressLint("UseSparseArrays") public HashMap<Integer, ActionInfo> actionMap = new HashMap<Integer, ActionInfo>();
	public boolean needUpdate = false;
	
	public String getToken()
	{
		if (token != null)
			return token;
		
		return "";
	}
	
	/**
	 * Computed once, then cached. Prefixing with "" turns a null id into the text "null", so it
	 * still hashes. The UUID's high half is the Android id hash; its low half is the device id
	 * hash shifted up 32 bits, OR-ed with the SIM serial hash.
	 */
	public String getUniqueId()
	{
		if (uniqueId != null)
			return uniqueId;
		
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(mContext.getContentResolver(), 
                android.provider.Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        uniqueId = deviceUuid.toString();
        
        return uniqueId;
	}
	
	public String getUserNick()
	{
		return userNick;
	}
	
	/**
	 * commit writes synchronously. openId and avatarUrl are saved as they stand, so logging out
	 * keeps them.
	 */
	public void recordToken()
	{
		SharedPreferences preferences = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("token", token);
		editor.putString("user_nick", userNick);
		editor.putString("avatar_url", avatarUrl);
		editor.putString("open_id", openId);
		editor.commit();
	}
	
	/**
	 * Missing keys load as empty strings.
	 */
	public void loadToken() {
		SharedPreferences preferences = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
		token = preferences.getString("token", "");
		userNick = preferences.getString("user_nick","");
		avatarUrl = preferences.getString("avatar_url","");
		openId = preferences.getString("open_id","");
	}

	/**
	 * Status 0 means success: the session fields are filled, isLogin is set and everything is
	 * persisted, including the openId stored by doQQLogin. fireLogInEvent runs for every reply
	 * that reaches onSuccess, even a non-zero status or bad JSON, so listeners may see isLogin
	 * still false.
	 */
	JsonHttpResponseHandler handler =  new JsonHttpResponseHandler()
	{

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
		{
			Log.i("Protocal", response.toString());
			
			try 
			{
				if (response.getInt("status") == 0)
				{
					token = response.getString("token");
					userNick = response.getString("nickname");
					avatarUrl = response.getString("avatar");
					
 					isLogin = true;
					recordToken();
				}
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			fireLogInEvent();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseBody, Throwable error) {
			Log.i("Protocal failed", responseBody);
			super.onFailure(statusCode, headers, responseBody, error);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("Protocal onFinish", "onFinish");
		}

	};
	
	/**
	 * Status 2 clears the token and nickname and saves that. Any other status keeps the loaded
	 * values and sets isLogin. No log-in event is fired; only userMenu, when set, is refreshed.
	 */
	JsonHttpResponseHandler tokenHandler =  new JsonHttpResponseHandler()
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
		{
			Log.i("Protocal", response.toString());
			
			try 
			{
				if (response.getInt("status") == 2)
				{
					userNick = "";
					token = "";
					isLogin = false;
					recordToken();
				}
				else
				{
					isLogin = true;
					MobclickAgent.onEvent(mContext, "Wallpaper_an_autolend");
					if (userMenu != null)
						userMenu.updateLoginStatus();
				}
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseBody, Throwable error) {
			Log.i("Protocal failed", responseBody);
			super.onFailure(statusCode, headers, responseBody, error);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("Protocal onFinish", "onFinish");
		}

	};
	
	/**
	 * mContext must be an Activity. With a valid QQ session this only logs out of QQ and leaves
	 * the local session as it is.
	 */
	public	void doQQLogin()
	{
		Tencent mTencent = Tencent.createInstance(APP_ID, (Activity)mContext);
		if (!mTencent.isSessionValid()) 
		{
			IUiListener listener = new BaseUiListener() 
			{
				@Override
				protected void doComplete(JSONObject values) 
				{					
					openId = values.optString("openid");
					accessToken = values.optString("access_token");
					Protocal.getinstace().getUserInfo("qq", openId, accessToken, handler);
				}
				
			};
			        
			mTencent.login((Activity) mContext, "all", listener);
		} 
		else 
		{
			mTencent.logout((Activity) mContext);
		}	
	}
	
	/**
	 * An empty token means nothing was saved, so no request is made.
	 */
	public void autoLogin() 
	{
		if (token == null)
			loadToken();
		
		Log.i("UA", "autoLogin "+token);
		if(!"".equals(token))
		{
			Protocal.getinstace().getMyPost(token, 1, tokenHandler);
		}
		
	}
	
	/**
	 * No log-out event is fired.
	 */
	public void loginOut()
	{
		Tencent mTencent = Tencent.createInstance(APP_ID, (Activity)mContext);
		mTencent.logout((Activity) mContext);		
		userNick = "";
		token = "";
		isLogin = false;
		recordToken();
	}
	
	private class BaseUiListener implements IUiListener
	{
		protected void doComplete(JSONObject values)
        {			
		}
		
		@Override
		public void onComplete(Object response) {
			doComplete((JSONObject) response);
		}
		
		@Override
		public void onError(UiError e) 
		{
			
		}
		
		/**
		 * Only an exact UploadActivity is closed, because getClass().equals does not match
		 * subclasses.
		 */
		@Override
		public void onCancel() {
			 Activity activity = (Activity)mContext;
			 if(activity.getClass().equals(UploadActivity.class))
			 {
				 activity.finish();
			 }
		}
		
	}
	
	/**
	 * Listeners are kept in attach order. Adding a listener twice stores it twice, and detach
	 * removes one copy.
	 */
	ArrayList<OnLogStateListener> 	mLogStateListener = new ArrayList<OnLogStateListener>();
	
	public void 	attachOnLogStateListener(OnLogStateListener listener)
	{
		if (listener != null)
			mLogStateListener.add(listener);
	}
	
	public void 	detachOnLogStateListener(OnLogStateListener listener)
	{
		if (listener != null)
			mLogStateListener.remove(listener);
	}
	
	public void 	fireLogInEvent()
	{
		Log.i("UA", "fireLogInEvent");
		// Walks a copy, so a listener can detach itself inside onLogIn without the next one
		// being skipped.
		for(OnLogStateListener listener : new ArrayList<OnLogStateListener>(mLogStateListener)){
			listener.onLogIn();
		}
	}

	/**
	 * Set by the menu's clean-cache action and reset by showCacheSize once it has shown zero.
	 */
	public boolean 	isCleanData = false;
}
