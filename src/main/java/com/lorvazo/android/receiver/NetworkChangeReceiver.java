/*
 * Logs each connectivity change once per transition using two static flags. A connected broadcast
 * acts only while mNetWorkFlag is true, a lost one only while mMobileWorkFlag is true. Each branch
 * clears its own flag and re-arms the other.
 */
package com.lorvazo.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {
	public static boolean mNetWorkFlag = true;
	public static boolean mMobileWorkFlag = true;
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A missing active network counts as disconnected, the same as an unavailable one.
		if (networkInfo != null && networkInfo.isAvailable()) {
			 System.out.println("11111111");
			 if (mNetWorkFlag) {
				   System.out.println("联上网络");
				   mNetWorkFlag = false;
				   mMobileWorkFlag = true;
			 }
		} else {
			System.out.println("22222");
			if (mMobileWorkFlag) {
				   System.out.println("断开网络");
				   mMobileWorkFlag = false;
				   mNetWorkFlag = true;
			}
		}
	}
}
