/*
 * Runs a foreground service that keeps a WebSocket link to a push server. onStartCommand reads the
 * token and address, posts an ongoing notification and connects. onOpen sends a login frame and
 * starts a 30-second heartbeat timer, and onMessage forwards each non-heartbeat frame to
 * MainActivity and sends back an acknowledgement. On close, the worker waits five seconds and
 * posts to myHandler, which reconnects only while mStartFlag is set.
 */
package com.lorvazo.android.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;

import com.lorvazo.itop.customer.taxis.MainActivity;
import com.lorvazo.itop.customer.taxis.R;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends Service {
	/**
	 * Public and static, so it can be read without a service instance. onStartCommand sets it,
	 * onDestroy clears it, and myHandler checks it before reconnecting.
	 */
	public static boolean mStartFlag = false;
	private Notification.Builder builder = null;
	private NotificationManager nm = null;
	private WebSocketWorker webSocketWorker = null;
	private Timer mTimer = null;
	private String mUri = "ws://203.0.113.10:8086";
	private String uuid = null;
	
	/**
	 * Sent as the numeric "title" of outgoing frames, while frames from the server carry string
	 * titles.
	 */
	private int mGeneral = 1;//普通消息
	private int mHeart = 2;// 心跳
	private int mLogin = 3;// 登陆
	private int mClose = 4;//关闭
	
	private String mToken = null;
	
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The token goes out with the login and with every heartbeat, so it must be set before
		// connect() runs.
		mToken = intent.getStringExtra("token");
		// The address is a setting ("push" preferences, key "uri"); the coded one is its default.
		mUri = getSharedPreferences("push", MODE_PRIVATE).getString("uri", mUri);
		mStartFlag = true;
		System.out.println("ITOP2025_客户端");
		// The device's ANDROID_ID is sent as "uid" in every outgoing frame.
		uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.icon_zhuji);
		builder.setContentTitle("ITOP2025");
		builder.setOngoing(true);
		Notification notific = builder.build();
		Intent mainIntent = new Intent(this, MainActivity.class);
		// NEW_TASK with SINGLE_TOP lets a tap on the notification reuse a MainActivity already on
		// top instead of stacking another.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notific.contentIntent = pendingIntent;
		nm.notify(1, notific);
		// Notification id 1 is both posted and used for startForeground, so the two are one entry.
		startForeground(1, notific);
		
		try {
			// connect() returns at once and the handshake runs on the client's own thread, so
			// connection failures arrive in onError and onClose, not in this catch.
			webSocketWorker = new WebSocketWorker(new URI(mUri), new Draft_17());
			webSocketWorker.connect();
			System.out.println("第一次连接");
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Restarted after the process is killed, the service gets its intent (and token) again, never null.
		return START_REDELIVER_INTENT;
	}
	@Override
	public void onDestroy() {
		// Closing leads to onClose, which posts a reconnect after five seconds. mStartFlag is
		// cleared below, so myHandler skips that reconnect.
		if (webSocketWorker != null) {
			webSocketWorker.close();
			webSocketWorker = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mStartFlag = false;
		super.onDestroy();
	}
	private class WebSocketWorker extends WebSocketClient {
		public WebSocketWorker(URI serverUri, Draft draft) {
			super(serverUri, draft);
		}
		@Override
		public void onClose(int code, String reason, boolean remote) {
			// Drops the worker and stops the heartbeat so no tick sends through the dead socket.
			// onOpen builds a new timer only because mTimer is null again.
			close();
			webSocketWorker = null;
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			try {
				// A five-second back-off on the WebSocket thread; the reconnect itself is handed
				// to myHandler.
				Thread.sleep(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = 1;
			myHandler.sendMessage(msg);
			System.out.println("服务器断开，重连");
		}
		@Override
		public void onError(Exception e) {
			System.out.println("出错");
		}
		@Override
		public void onMessage(final String message) {
			try {
				// Heartbeat replies stop here. Any other frame is passed to MainActivity and
				// acknowledged.
				if(!"HEART_RESPONSE".equals((new JSONObject(message)).getString("title"))) {
					// Except for PRICE_INFO frames, MainActivity is brought forward when the top
					// task belongs to another package.
					if (!"PRICE_INFO".equals((new JSONObject(message)).getString("title")) && !"com.lorvazo.itop.customer.taxis".equals(((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName())) {
						Intent mainIntent = new Intent();
						mainIntent.setClass(getApplicationContext(), MainActivity.class);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(mainIntent);
					}
					Message msg = new Message();
					msg.what = MainActivity.INFORMATION;
					msg.obj = message;
					MainActivity.activity.myHandler.sendMessage(msg);
					System.out.println(message);
					JSONObject tempjobj = new JSONObject();
					tempjobj.put("title", mGeneral);
					tempjobj.put("uid", uuid);
					System.out.println((new JSONObject(message)).get("title"));
					// The acknowledgement echoes the incoming title, e.g.
					// {"title":1,"uid":…,"msg":"ORDER_ARRIVED"}. For YUYUE_ORDER_INFO_NOTICE, opt
					// yields null when orderId is absent, and put with null leaves the key out.
					tempjobj.put("msg", (new JSONObject(message)).get("title"));
					if ("YUYUE_ORDER_INFO_NOTICE".equals((new JSONObject(message)).get("title"))) {
						tempjobj.put("orderId", (new JSONObject(message)).opt("orderId"));
					}
					webSocketWorker.send(tempjobj.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onOpen(ServerHandshake handshakedata) {
			System.out.println("连接到服务器");
			JSONObject jobj = new JSONObject();
			try {
				// The login frame carries title 3 with uid and token.
				jobj.put("title", mLogin);
				jobj.put("uid", uuid);
				jobj.put("token", mToken);
				webSocketWorker.send(jobj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Builds one timer per connection cycle: the first beat comes after 1 s, then a beat
			// follows at each period.
			if (mTimer == null) {
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					public void run() {
		            	JSONObject jobj = new JSONObject();
						try {
							jobj.put("title", mHeart);
							jobj.put("uid", uuid);
							jobj.put("token", mToken);
							// The worker field is read on every tick, so the timer has to be
							// cancelled wherever that field is nulled, as onClose and onDestroy
							// do.
							webSocketWorker.send(jobj.toString());
							System.out.println("周期心跳");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 1000, 30000);// 每隔30s执行一次
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mStartFlag) {
				try {
					webSocketWorker = new WebSocketWorker(new URI(mUri), new Draft_17());
					webSocketWorker.connect();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
}
