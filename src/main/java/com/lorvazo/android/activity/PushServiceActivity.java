/*
 * Singleton that starts BackgroundService with a token from a JSON array, using the context last
 * passed to getInstance.
 */
package com.lorvazo.android.activity;

import android.content.Context;
import android.content.Intent;

import com.lorvazo.android.service.BackgroundService;

import org.json.JSONArray;
import org.json.JSONException;

public class PushServiceActivity {

	private static Context mContext = null;
	private static PushServiceActivity instance = null;

	private PushServiceActivity() {}
	public static PushServiceActivity getInstance(Context ctx) {
		if (instance == null) {
			instance = new PushServiceActivity();
		}
		mContext = ctx;
		return instance;
	}
	public void startPush(JSONArray data) {
		// BackgroundService sets mStartFlag itself, so a second call while it runs starts nothing.
		if (!BackgroundService.mStartFlag) {
			System.out.println("启动推送服务");
			try {
				Intent pushIntent = new Intent(mContext, BackgroundService.class);
				// Only the first element's "token" is used; an empty array or a missing token
				// throws JSONException, which is printed, and no service is started.
				pushIntent.putExtra("token", data.getJSONObject(0).getString("token"));
				mContext.startService(pushIntent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
