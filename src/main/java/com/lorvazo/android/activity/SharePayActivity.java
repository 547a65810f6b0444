/*
 * Sends a WeChat payment request built from JSON supplied by the caller. getInstance keeps one
 * shared object and replaces the stored Context on every call, so the payment uses the Context
 * given most recently.
 */
package com.lorvazo.android.activity;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharePayActivity {
	public static String mPayMoney = null;
	public static String mGoods  = null;
	private static Context mContext = null;
	private static SharePayActivity instance = null;
	private final String Appid  = "YOUR_WECHAT_APP_ID";
	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;
	
	private SharePayActivity() {}
	public static SharePayActivity getInstance(Context ctx) {
		if (instance == null) instance = new SharePayActivity();
		mContext = ctx;
		return instance;
	}
	public void sharePay(final  JSONArray data) {
		// The request is built and sent on a new background thread, so sharePay returns at once
		// and reports no outcome to its caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only the "payinfo" object of the array's first element is read. A missing
					// key makes getString throw, which ends the thread before sendReq and is
					// swallowed silently.
					JSONObject paydata = data.getJSONObject(0).getJSONObject("payinfo");
					System.out.println(paydata);
					// 通过WXAPIFactory工厂，获取IWXAPI的实例
					api = WXAPIFactory.createWXAPI(mContext, null);
					// 将该app注册到微信
					api.registerApp(Appid);
					
					PayReq req = new PayReq();
					req.appId = paydata.getString("appid");
					req.partnerId = paydata.getString("partnerid");
					req.prepayId = paydata.getString("prepayid");
					req.nonceStr = paydata.getString("noncestr");
					req.timeStamp = paydata.getString("timestamp");
					req.packageValue = paydata.getString("package");
					req.sign = paydata.getString("sign");
					req.extData = "app data";
					api.sendReq(req);
				} catch (Exception e) {
					// 支付请求失败时忽略
				}
			}
		}).start();
	}
}
