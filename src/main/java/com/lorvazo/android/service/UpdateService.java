/*
 * Downloads an app update as a foreground service and hands the file to the package installer.
 * onStartCommand sets UpdateAppActivity.upFlag. If external storage is mounted, it shows an
 * ongoing progress notification and fetches the "updateurl" extra into ffl_lorvazo.apk at the
 * storage root. Progress redraws the notification, success opens the installer and stops the
 * service, and failure shows a toast and stops it. onDestroy clears the flag and removes the
 * notification.
 */
package com.lorvazo.android.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.widget.Toast;

import com.lorvazo.android.activity.UpdateAppActivity;
import com.lorvazo.itop.customer.taxis.R;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;

public class UpdateService extends Service {
	Notification.Builder builder = null;
	NotificationManager nm = null;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		UpdateAppActivity.upFlag = true;
		new StatFs(Environment.getExternalStorageDirectory().getPath());
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(getApplicationContext(), "开始更新", Toast.LENGTH_SHORT).show();
			builder = new Notification.Builder(this);
			builder.setSmallIcon(R.drawable.icon_zhuji);
			builder.setContentTitle("软件更新");
			builder.setContentText("正在下载中...");
			builder.setOngoing(true);
			// A determinate bar of 100 steps starting at 0, which inProgress then advances in
			// percent.
			builder.setProgress(100, 0, false);
			Notification notific = builder.build();
			nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.notify(1, notific);
			startForeground(1, notific);
			System.out.println(intent.getStringExtra("updateurl"));
			OkHttpUtils.get().url(intent.getStringExtra("updateurl")).build().execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath(), "ffl_lorvazo.apk") {
				@Override
				public void onError(Call call, Exception e, int id) {
					Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
					stopSelf();
				}

				@Override
				public void inProgress(float progress, long total, int id) {
					System.out.println(progress + "--->" + total);
					// progress is a fraction from 0 to 1. For example, 0.4237 gives 42 and is
					// skipped, while 0.5 gives 50 and redraws, so the bar moves in steps of 5
					// percent.
					int percent = (int) (progress * 100);
					if (percent % 5 == 0) {
						builder.setProgress(100, percent, false);
						nm.notify(1, builder.build());
					}
				}

				@Override
				public void onResponse(File response, int id) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Rebuilds the path that FileCallBack saved to, from the same directory and
					// file name. The APK MIME type makes the package installer handle it.
					intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/ffl_lorvazo.apk")), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					try {
						// Waits a second after launching the installer, then stops; onDestroy then
						// removes the foreground notification.
						Thread.sleep(1000);
						stopSelf();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
		}
		// Restarted after the process is killed, the service gets its intent (and address) again, never null.
		return START_REDELIVER_INTENT;
	}
	@Override
	public void onDestroy() {
		UpdateAppActivity.upFlag = false;
		// Passing true also removes notification id 1 posted in onStartCommand.
		stopForeground(true);
		super.onDestroy();
	}
}
