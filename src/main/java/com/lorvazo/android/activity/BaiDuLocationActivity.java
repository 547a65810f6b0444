/*
 * Singleton listener that runs a Baidu LocationClient and posts each received BDLocation to
 * MainActivity.activity.myHandler. getInstance must hand it a context before startLocation builds
 * the client from that context. mOnce, set from the request, decides in onReceiveLocation whether
 * the client is stopped after a fix.
 */
package com.lorvazo.android.activity;

import android.content.Context;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.lorvazo.itop.customer.taxis.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiDuLocationActivity implements BDLocationListener {
	private static Context mContext = null;
	private static BaiDuLocationActivity instance = null;
	private LocationClient mLocationClient = null;
	private boolean mOnce = false;

	private BaiDuLocationActivity() {}
	public static BaiDuLocationActivity getInstance(Context ctx) {
		if (instance == null) instance = new BaiDuLocationActivity();
		// The context is replaced on every call, even when the instance already exists, so
		// startLocation uses the latest caller's context.
		mContext = ctx;
		return instance;
	}
	/**
	 * Starts afresh with the current context: "once" stops after the first fix, "more" goes on.
	 * Every fix goes to MainActivity as ONCELOCATION.
	 */
	public void startLocation(JSONObject data) throws JSONException {
		mOnce = "once".equals(data.getString("locationType"));
		if (mLocationClient != null) {
			// The old client is still registered to this listener, so it would keep delivering
			// fixes if it were not stopped before being replaced.
			mLocationClient.stop();
		}
		mLocationClient = new LocationClient(mContext);
		mLocationClient.registerLocationListener(this);
		mLocationClient.start();
	}
	@Override
	public void onReceiveLocation(BDLocation location) {
		if (mOnce) {
			mLocationClient.stop();
		}
		Message msg = new Message();
		msg.what = MainActivity.ONCELOCATION;
		msg.obj = location;
		MainActivity.activity.myHandler.sendMessage(msg);
	}
}
