/*
 * Hosts the Cordova web page and bridges native events into it. BackgroundService and other code
 * post Messages to the static activity's myHandler. There, msg.what picks a case that builds a
 * JSON object and calls a window.* JavaScript function through myLoadurl. In the other direction,
 * call_android resolves a class in com.lorvazo.android.activity by name, calls its static
 * getInstance(Context) and invokes the named method by reflection. onCreate sets the static
 * activity, then starts TTS setup on a separate thread and starts location.
 */
package com.lorvazo.itop.customer.taxis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.baidu.location.BDLocation;
import com.lorvazo.android.activity.BaiDuLocationActivity;
import com.lorvazo.android.activity.BaiDuTTSActivity;
import com.lorvazo.android.activity.BaseUiListener;
import com.lorvazo.android.alipay.PayResult;
import com.tencent.tauth.Tencent;

import java.lang.reflect.Method;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
	/**
	 * Set in onCreate and null before that; code outside the activity, such as BackgroundService,
	 * reaches myHandler through it.
	 */
	public static MainActivity activity = null;
	/**
	 * Values of Message.what that select a case in myHandler.
	 */
	public static final int CHANNELID = 0;
	public static final int INFORMATION = 1;
	public static final int ADKALIPAY = 2;
	public static final int ONCELOCATION = 3;
	public static final int MOEWLOCATION = 4;
	public static final int SDKWXPAY = 5;
	public static final int SDK_SHARE_XXX = 6;
	public static final int TEST = 7;
	@SuppressLint("HandlerLeak")
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch( msg.what ) {
				case CHANNELID :
					try {
						JSONObject jobj = new JSONObject();
						jobj.put("channelid", msg.obj);
						myLoadurl("window.getChannelId", jobj);
						System.out.println("信道ID");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case INFORMATION :
					try {
						// msg.obj is the raw server frame as a string. Two titles are also spoken
						// aloud before the whole frame reaches the page as {"information":
						// "<frame>"}.
						JSONObject tempjobj = new JSONObject((String)msg.obj);
						if ("ORDER_ARRIVED".equals((String)tempjobj.get("title"))) {
							BaiDuTTSActivity.getInstance(MainActivity.this).speak("司机已到达指定地点请尽快上车");
						} else if ("SERVER_ORDER_CANCEL".equals((String)tempjobj.get("title"))) {
							BaiDuTTSActivity.getInstance(MainActivity.this).speak("司机取消订单请重新下单");
						}
						JSONObject jobj = new JSONObject();
						jobj.put("information", msg.obj);
						myLoadurl("window.getInformation", jobj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case ADKALIPAY :
					// msg.obj must be the result string that PayResult parses. The page gets
					// result "success", "8000" or "others".
					PayResult payResult = new PayResult((String)msg.obj);
					payResult.getResult();// 同步返回需要验证的信息
					String resultStatus = payResult.getResultStatus();
					// 判断resultStatus 为9000则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
						try {
							JSONObject jobj = new JSONObject();
							jobj.put("result", "success");
							myLoadurl("window.payCallBack", jobj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (TextUtils.equals(resultStatus, "8000")) {
						// 8000 代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准
						try {
							JSONObject jobj = new JSONObject();
							jobj.put("result", "8000");
							myLoadurl("window.payCallBack", jobj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						try {
							JSONObject jobj = new JSONObject();
							jobj.put("result", "others");
							myLoadurl("window.payCallBack", jobj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case ONCELOCATION :
					// Only location types 61 and 161 reach the page; other types are dropped
					// without a call.
					int locType = ((BDLocation) msg.obj).getLocType();
					if (locType == 61 || locType == 161) {
						try {
							JSONObject jobj = new JSONObject();
							jobj.put("lng", ((BDLocation) msg.obj).getLongitude());
							jobj.put("lat", ((BDLocation) msg.obj).getLatitude());
							myLoadurl("window.bdLocation", jobj);
							System.out.println("定位");
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case SDKWXPAY :
					try {
						JSONObject jobj = new JSONObject();
						// msg.obj must be an Integer. 0 maps to "success" and any other value,
						// e.g. -2, maps to "others".
						if ((Integer)msg.obj == 0) {
							jobj.put("result", "success");
						} else {
							jobj.put("result", "others");
						}
						myLoadurl("window.payCallBack", jobj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case SDK_SHARE_XXX :
					try {
						JSONObject jobj = new JSONObject();
						// When posted from onActivityResult, the result is the request code 123321
						// itself.
						jobj.put("result", msg.obj);
						myLoadurl("window.shareCallBack", jobj);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case TEST :
					// Injects a script tag that loads test.js relative to the current page.
					String createScript = "var script = document.createElement(\"script\");";
					String setSource = "script.src = \"test.js\";";
					String appendScript = "document.body.appendChild(script);";
					appView.loadUrl("javascript:" + createScript + setSource + appendScript);
					break;
				default :
					break;
			}
		};
	};
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		//屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// launchUrl comes from Cordova's configuration and is loaded into appView.
		loadUrl(launchUrl);
		// TTS setup runs on its own thread so onCreate does not wait for it.
		new Thread(new Runnable() {
			public void run() {
				BaiDuTTSActivity.getInstance(getApplicationContext()).initialTts();
			}
		}).start();
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("locationType", "more");
			BaiDuLocationActivity.getInstance(getApplicationContext()).startLocation(jobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onDestroy() {
		BaiDuTTSActivity.getInstance(this).stopTTS(false);
		super.onDestroy();
	}
	
	public JSONObject call_android(JSONArray data) throws JSONException {
		// Only classes in this package can be reached. For example,
		// [{"clazz":"BaiDuLocationActivity","function":"startLocation","locationType":"more"}] has
		// three keys, so startLocation is invoked with the whole array.
		String packageName = "com.lorvazo.android.activity.";
		JSONObject jobj = null;
		try {
			Class<?> clazz = Class.forName(packageName + data.getJSONObject(0).getString("clazz").trim());
			Method getInstance = clazz.getMethod("getInstance", Context.class);
			// getInstance is static, hence the null target. It receives the static activity rather
			// than this.
			Object object = getInstance.invoke(null, activity);
			// Exactly two keys (clazz and function) select the no-argument method. Any other key
			// count passes the whole array to a JSONArray overload.
			if(data.getJSONObject(0).length() == 2) {
				Method method = clazz.getMethod(data.getJSONObject(0).getString("function").trim());
				jobj = (JSONObject) method.invoke(object);
			} else {
				Method method = clazz.getMethod(data.getJSONObject(0).getString("function").trim(), JSONArray.class);
				jobj = (JSONObject) method.invoke(object, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Cordova answers the page with an error, where a null would report "操作成功".
			throw new JSONException(e.toString());
		}
		return jobj;
	}
	public void myLoadurl(String methodname, JSONObject jobj) {
		// jobj.toString() is JSON and so a valid JavaScript literal, e.g.
		// window.payCallBack({"result":"success"}).
		appView.loadUrl("javascript:" + methodname + "(" + jobj + ")");
	}
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);
		System.out.println(requestCode + "......" + responseCode);
		// 123321 goes to the page through the SDK_SHARE_XXX case. Results for 10103 and 10104 go
		// to Tencent.onActivityResultData with a new BaseUiListener.
		if (requestCode == 123321) {
			Message msg = new Message();
			msg.what = MainActivity.SDK_SHARE_XXX;
			msg.obj = 123321;
			activity.myHandler.sendMessage(msg);
		} else if(requestCode == 10103 || requestCode == 10104) {
			Tencent.onActivityResultData(requestCode, responseCode, data, new BaseUiListener());
		}
	}
}
