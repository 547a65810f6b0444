/*
 * Each QQ share callback ends in sendResult, which posts a one-word status to
 * MainActivity.activity.myHandler under SDK_SHARE_XXX.
 */
package com.lorvazo.android.activity;

import android.os.Message;

import com.lorvazo.itop.customer.taxis.MainActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * Hands the QQ share result ("success", "cancel" or "error") to the page as shareCallBack.
 */
public class BaseUiListener implements IUiListener {
	@Override
	public void onComplete(Object response) {
		sendResult("success");
	}

	@Override
	public void onError(UiError e) {
		System.out.println("分享出错:" + e.errorMessage);
		sendResult("error");
	}

	@Override
	public void onCancel() {
		sendResult("cancel");
	}

	/**
	 * A new Message is built each time, since a sent Message belongs to the handler's queue and
	 * cannot be sent again.
	 */
	private void sendResult(String result) {
		Message msg = new Message();
		msg.what = MainActivity.SDK_SHARE_XXX;
		msg.obj = result;
		MainActivity.activity.myHandler.sendMessage(msg);
	}
}
