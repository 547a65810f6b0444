/*
 * Starts UpdateService with the "updateurl" value of the array's first element, unless the static
 * upFlag is already true, in which case the call does nothing.
 */
package com.lorvazo.android.activity;

import android.content.Context;
import android.content.Intent;

import com.lorvazo.android.service.UpdateService;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateAppActivity {
	
	private static Context mContext = null;
	private static UpdateAppActivity instance = null;
	public static boolean upFlag = false;
	
	private UpdateAppActivity() {}
	public static UpdateAppActivity getInstance(Context ctx) {
        if (instance == null) {
        	instance = new UpdateAppActivity();
        }
        mContext = ctx;
        return instance;
    }
	public void updateApp(JSONArray data) {
		if(!upFlag){
			System.out.println("启动下载服务");
			try {
				Intent updateIntent = new Intent(mContext,UpdateService.class);
				updateIntent.putExtra("updateurl", data.getJSONObject(0).getString("updateurl"));
				// A missing "updateurl" throws before startService, so no service starts and the
				// exception is only printed.
				mContext.startService(updateIntent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
