/*
 * A Cordova plugin that forwards "LorvazoAction" calls and their JSON arguments to
 * MainActivity.activity.call_android, then returns the result to JavaScript as a success.
 */
package com.lorvazo.android.plugin;

import com.lorvazo.itop.customer.taxis.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LorvazoPlugin extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		boolean rtn = false;
		if (action.equals("LorvazoAction")) {
			JSONObject params = MainActivity.activity.call_android(data);
			// A null result still reports success, with a fixed text message.
			if (params == null)
				callbackContext.success("操作成功");
			else {
				callbackContext.success(params);
			}
			rtn = true;
		}

		// False tells Cordova that any other action was not handled.
		return rtn;
	}
}
