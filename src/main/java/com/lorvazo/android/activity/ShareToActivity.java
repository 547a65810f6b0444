/*
 * Shares a fixed promotional link through the channel chosen by the "type" field of the array's
 * first element: 0 and 1 go to WeChat, 2 to QQ, 3 to Qzone and 4 to the SMS app. Every channel
 * builds its link from that element's "url" plus a fixed path. The Context stored by getInstance
 * is replaced on each call, and for types 2 to 4 it also serves as the Activity that starts the
 * share.
 */
package com.lorvazo.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.lorvazo.itop.customer.taxis.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ShareToActivity {
	private static Context mContext = null;
	private static ShareToActivity instance = null;
	private final String Appid  = "YOUR_WECHAT_APP_ID";
	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api = null;
	
	private ShareToActivity() {}
	public static ShareToActivity getInstance(Context ctx) {
		if (instance == null) instance = new ShareToActivity();
		mContext = ctx;
		return instance;
	}
	public void share(final  JSONArray array){
		try {
			// A type outside 0 to 4 matches no case, so nothing is shared. A JSONException from
			// reading the array is only printed.
			switch(array.getJSONObject(0).getInt("type")){
			case 0:
			case 1:
					// 通过WXAPIFactory工厂，获取IWXAPI的实例
					api = WXAPIFactory.createWXAPI(mContext, Appid);
					api.registerApp(Appid);
					
					WXWebpageObject webpage = new WXWebpageObject();
					// The fixed path is appended to the given "url", so a value "base" becomes
					// "base/shareLink.go?method=shareAddressInfo".
					webpage.webpageUrl = array.getJSONObject(0).getString("url")+"/shareLink.go?method=shareAddressInfo";
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = "手机投广告，首选飞飞亮";
					msg.description = "我最近在使用飞飞亮APP，广告下单、投放，方便快捷，想投就投；更多优惠，等你来...";
					Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_zhuji);
					msg.thumbData = Util.bmpToByteArray(thumb, true);
					
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					// The type value itself becomes the WeChat scene, which is why cases 0 and 1
					// share one branch.
					req.scene = array.getJSONObject(0).getInt("type");
					api.sendReq(req);
				break;
			case 2:
				//qq
				Tencent mTencent= Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
				final Bundle params = new Bundle();
				params.putInt("req_type", 1);
				params.putString("title", "手机投广告，首选飞飞亮");
				params.putString("summary", "我最近在使用飞飞亮APP，广告下单、投放，方便快捷，想投就投；更多优惠，等你来...");
				params.putString("targetUrl",array.getJSONObject(0).getString("url")+"/shareLink.go?method=shareAddressInfo");
				params.putString("imageUrl", "http://imgcache.qq.com/qzone/space_item/pre/0/66768.gif");
				params.putString("appName", "YOUR_QQ_APP_NAME");
				// The cast requires the stored Context to be an Activity; a ClassCastException is
				// not caught by the JSONException handler.
				mTencent.shareToQQ((Activity) mContext, params, new BaseUiListener());

				break;
			case 3:
				Tencent qzoneTencent= Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
				final Bundle qzoneParams = new Bundle();
				qzoneParams.putInt("req_type", 1);
				qzoneParams.putString("title", "手机投广告，首选飞飞亮");
				qzoneParams.putString("summary", "我最近在使用飞飞亮APP，广告下单、投放，方便快捷，想投就投；更多优惠，等你来...");
				qzoneParams.putString("targetUrl", array.getJSONObject(0).getString("url")+"/shareLink.go?method=shareAddressInfo");
				ArrayList<String> imageUrls = new ArrayList<String>();
				imageUrls.add("http://imgcache.qq.com/qzone/space_item/pre/0/66768.gif");
				// Qzone takes the image as a list under "imageUrl", whereas the QQ branch passes a
				// single string under the same key.
				qzoneParams.putStringArrayList("imageUrl", imageUrls);
				qzoneTencent.shareToQzone((Activity) mContext, qzoneParams, new BaseUiListener());
				break;
			case 4:
				Uri smsToUri = Uri.parse("smsto:");
				// Opens the SMS app with the text prefilled; its result comes back to the stored
				// Activity under the request code given below.
				Intent mIntent = new Intent( android.content.Intent.ACTION_VIEW, smsToUri );
				mIntent.putExtra("sms_body", "我最近在使用飞飞亮APP，广告下单、投放，方便快捷，想投就投；更多优惠，等你来...!" +
						"推荐你一起来使用。客户端下载地址： "+array.getJSONObject(0).getString("url")+"/shareLink.go?method=shareAddressInfo" );
				mIntent.setType("vnd.android-dir/mms-sms");
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity)mContext).startActivityForResult(mIntent,123321);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the transaction id as the type followed by the current time in milliseconds. For
	 * example, "webpage" with a clock of 1000 gives "webpage1000", and a null type gives just
	 * "1000".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
