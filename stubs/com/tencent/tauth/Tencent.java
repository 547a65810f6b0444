// Stand-in for the QQ SDK (not served), a share service: a share starts QQ's activity for result
// (10103 QQ, 10104 Qzone) with the Bundle; the result is read back by onActivityResultData.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, 10103);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, 10104);
	}

	private void share(Activity activity, Bundle params, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mobileqq");
		intent.putExtra("appid", appId).putExtras(params);
		activity.startActivityForResult(intent, requestCode);
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (resultCode == Activity.RESULT_OK) {
			listener.onComplete(data == null ? null : data.getExtras());
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		} else {
			listener.onError(new UiError(resultCode, "share failed", null));
		}
		return true;
	}
}
