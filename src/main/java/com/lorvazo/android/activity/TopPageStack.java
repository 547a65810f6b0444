/*
 * Keeps the latest "topPage" strings received and then sends the user to the home screen, using
 * the Context passed to getInstance most recently.
 */
package com.lorvazo.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.lorvazo.itop.customer.taxis.MainActivity;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;

public class TopPageStack {
	
	private static Context mContext = null;
	private static TopPageStack  instance = null;
	Stack<String> stack = new Stack<String>();
	private TopPageStack() {}
	public static TopPageStack getInstance(Context ctx) {
		if (instance == null) {
			instance = new TopPageStack();
		}
		mContext = ctx;
		return instance;
	}
	public void saveTopPage(JSONArray data){
		try {
			stack.add(data.getJSONObject(0).getString("topPage"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Adding a fourth entry drops the oldest at index 0, so saveTopPage keeps three at most.
		// On a JSONException nothing is added, but the home screen is still shown.
		if(stack.size()>3){
			stack.remove(0);
		}
		getTopPage();
	}
	public void getTopPage(){
		// ACTION_MAIN with CATEGORY_HOME opens the launcher; NEW_TASK is needed when mContext is
		// not an Activity.
		final Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		mContext.startActivity(i);
	}
	public void test(){
		// Posts a TEST message to the handler of MainActivity's static activity, which must
		// already be set.
		Message msg = new Message();
		msg.what = MainActivity.TEST;
		MainActivity.activity.myHandler.sendMessage(msg);
	}
}
