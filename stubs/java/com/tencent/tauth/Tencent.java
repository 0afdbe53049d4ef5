// Stand-in for Tencent's QQ sign-in SDK, a sign-in service that is not rebuilt here. login answers
// at once with an openid made for this device and a fresh access token; the session then stays
// valid, across createInstance calls, until logout.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private static boolean sessionValid = false;
	private final Context context;

	private Tencent(Context context) {
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(context);
	}

	public boolean isSessionValid() {
		return sessionValid;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		JSONObject values = new JSONObject();
		try {
			values.put("openid", UUID.nameUUIDFromBytes(("qq" + androidId).getBytes()).toString()
					.replace("-", "").toUpperCase());
			values.put("access_token", UUID.randomUUID().toString().replace("-", ""));
		} catch (JSONException e) {
			UiError error = new UiError();
			error.errorMessage = e.getMessage();
			listener.onError(error);
			return;
		}
		sessionValid = true;
		Log.i("Tencent", "login " + scope);
		listener.onComplete(values);
	}

	public void logout(Activity activity) {
		sessionValid = false;
	}
}
