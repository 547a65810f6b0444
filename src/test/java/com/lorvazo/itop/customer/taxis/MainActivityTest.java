/*
 * Drives MainActivity under Robolectric, with a fresh activity for each test: start() builds it,
 * reaches CordovaActivity's web view by reflection, and stop() tears it down. A test plays the
 * page by calling LorvazoPlugin through Cordova's plugin manager, and the plugin's answer string
 * is captured in answer. What the app hands back to the page is read as the last javascript: URL
 * loaded into the web view, after the main looper is drained. The push and update tests run real
 * local servers on free ports and poll with bounded sleeps, because their work arrives on other
 * threads. WeChat requests are read from the stub's static sentRequests list.
 */
package com.lorvazo.itop.customer.taxis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.webkit.WebView;

import com.baidu.location.BDLocation;
import com.lorvazo.android.plugin.LorvazoPlugin;
import com.lorvazo.android.receiver.NetworkChangeReceiver;
import com.lorvazo.android.service.BackgroundService;
import com.lorvazo.android.service.UpdateService;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import dispatch.DispatchServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The app as Robolectric starts it from the manifest, and the page's bridge as Cordova loads it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected CordovaWebView appView;
	protected WebView webView;
	/**
	 * Message string of the last plugin result; bridge() resets it to null, so an action that
	 * sends no result leaves it null.
	 */
	protected String answer;

	@Before
	public void start() throws Exception {
		// setup() takes the activity through create, start and resume, so the launch page is
		// already loading when a test body runs.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		appView = appView(activity);
		webView = (WebView) appView.getView();
	}

	/** CordovaActivity's web view, protected in another package. */
	static CordovaWebView appView(Activity activity) throws Exception {
		// getDeclaredField is asked of CordovaActivity because it does not search superclasses,
		// and the field is declared there, not on MainActivity.
		Field field = CordovaActivity.class.getDeclaredField("appView");
		field.setAccessible(true);
		return (CordovaWebView) field.get(activity);
	}

	@After
	public void stop() {
		// Ends the activity in lifecycle order, so the next test starts from a new one.
		controller.pause().stop().destroy();
	}

	/** Calls the native side as the page does; the answer lands in answer. */
	protected boolean bridge(String action, String json) throws JSONException {
		answer = null;
		CordovaPlugin plugin = appView.getPluginManager().getPlugin("LorvazoPlugin");
		// execute's return value says whether the plugin took the action; the overridden
		// sendPluginResult stores the message instead of sending it to the page.
		return plugin.execute(action, new JSONArray(json), new CallbackContext("1", appView) {
			@Override
			public void sendPluginResult(PluginResult result) {
				answer = result.getStrMessage();
			}
		});
	}

	protected String lastUrl() {
		// Runs every task queued on the main looper, so handler messages and loadUrl calls posted
		// so far have happened before the URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	private String post(int what, Object obj) {
		// The message carries what and obj to the activity's handler; the handler's effect is read
		// back as the URL it loaded.
		activity.myHandler.obtainMessage(what, obj).sendToTarget();
		return lastUrl();
	}

	@Test
	public void startLoadsLaunchPageKeepsScreenOnAndRegistersPlugin() {
		assertEquals("file:///android_asset/www/index.html", lastUrl());
		// The flags word is masked with FLAG_KEEP_SCREEN_ON, so any other set flags do not affect
		// the check.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(appView.getPluginManager().getPlugin("LorvazoPlugin") instanceof LorvazoPlugin);
	}

	@Test
	public void bridgeRunsTheNamedMethod() throws Exception {
		// org.json accepts unquoted keys and single quotes, so the page's call can be written
		// compactly; saveTopPage answers 操作成功 and starts the home screen.
		assertTrue(bridge("LorvazoAction", "[{clazz:'TopPageStack',function:'saveTopPage',topPage:'order.html'}]"));
		assertEquals("操作成功", answer);
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		bridge("LorvazoAction", "[{clazz:'TopPageStack',function:'test'}]");
		// The 'test' function answers by loading a script tag for test.js into the page.
		assertTrue(lastUrl().contains("script.src = \"test.js\""));
		// An action name other than LorvazoAction is refused: execute returns false and no result
		// is sent, so answer stays null.
		assertFalse(bridge("OtherAction", "[{clazz:'TopPageStack',function:'test'}]"));
		assertNull(answer);
	}

	@Test
	public void handlerHandsResultsToThePage() {
		// Alipay's resultStatus picks the answer: 9000 gives success, 8000 is passed on as "8000",
		// and any other status, such as 6001, gives others.
		assertEquals("javascript:window.payCallBack({\"result\":\"success\"})",
				post(MainActivity.ADKALIPAY, "resultStatus={9000};memo={};result={partner=\"1\"&success=\"true\"}"));
		assertEquals("javascript:window.payCallBack({\"result\":\"8000\"})", post(MainActivity.ADKALIPAY, "resultStatus={8000};memo={处理中};result={}"));
		assertEquals("javascript:window.payCallBack({\"result\":\"others\"})", post(MainActivity.ADKALIPAY, "resultStatus={6001};memo={取消};result={}"));
		// For WeChat pay the obj is the error code: 0 gives success, and -2 gives others.
		assertEquals("javascript:window.payCallBack({\"result\":\"success\"})", post(MainActivity.SDKWXPAY, 0));
		assertEquals("javascript:window.payCallBack({\"result\":\"others\"})", post(MainActivity.SDKWXPAY, -2));
		// The channel id and the share result string are passed to the page unchanged, inside the
		// named callback.
		assertEquals("javascript:window.getChannelId({\"channelid\":\"c-1\"})", post(MainActivity.CHANNELID, "c-1"));
		assertEquals("javascript:window.shareCallBack({\"result\":\"cancel\"})", post(MainActivity.SDK_SHARE_XXX, "cancel"));
	}

	@Test
	public void connectivityBroadcastFlipsNetworkFlags() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// With no active network the receiver clears mMobileWorkFlag and sets mNetWorkFlag; the
		// lastUrl() calls only drain the looper so the broadcast is delivered.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		lastUrl();
		assertFalse(NetworkChangeReceiver.mMobileWorkFlag);
		assertTrue(NetworkChangeReceiver.mNetWorkFlag);
		// A connected Wi-Fi network flips both flags to the opposite values.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		lastUrl();
		assertFalse(NetworkChangeReceiver.mNetWorkFlag);
		assertTrue(NetworkChangeReceiver.mMobileWorkFlag);
	}

	@Test
	public void gpsFixReachesThePageAndOtherTypesDoNot() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(24.33);
		fix.setLongitude(109.41);
		fix.setTime(System.currentTimeMillis());
		// The shadow LocationManager feeds the fix to the listeners registered through
		// LocationClient, which mark a GPS fix as type 61; the page then gets lng before lat.
		shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
		assertEquals("javascript:window.bdLocation({\"lng\":109.41,\"lat\":24.33})", lastUrl());
		BDLocation failed = new BDLocation();
		// Type 62 is posted straight to the handler; the last URL stays the GPS fix's, so this fix
		// is not forwarded.
		failed.setLocType(62);
		assertEquals("javascript:window.bdLocation({\"lng\":109.41,\"lat\":24.33})", post(MainActivity.ONCELOCATION, failed));
	}

	@Test
	public void cancelIsSpokenAndForwarded() {
		// A cancel notice is both forwarded to getInformation and spoken aloud.
		String url = post(MainActivity.INFORMATION, "{\"title\":\"SERVER_ORDER_CANCEL\"}");
		assertTrue(url, url.startsWith("javascript:window.getInformation({\"information\":"));
		assertEquals("司机取消订单请重新下单", spoken());
	}

	private static String spoken() {
		// Reads the text spoken last by the most recently created TextToSpeech.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return shadowOf(tts).getLastSpokenText();
	}

	/** The next frame the stand-in gets that is not a heartbeat. */
	private static JSONObject nextFrame(BlockingQueue<JSONObject> frames) throws Exception {
		JSONObject frame;
		do {
			// Waits at most 5 seconds; if nothing arrives poll returns null and the test fails at
			// getInt.
			frame = frames.poll(5, TimeUnit.SECONDS);
		} while (frame.getInt("title") == 2);
		return frame;
	}

	@Test
	public void pushServiceLogsInForwardsAndAcknowledges() throws Exception {
		final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<JSONObject>();
		int port;
		// Port 0 lets the OS pick a free port; the socket is closed at once so DispatchServer can
		// bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		DispatchServer server = new DispatchServer(port) {
			@Override
			public void onMessage(WebSocket conn, String message) {
				// super keeps the heartbeat answer; every frame is then queued for nextFrame.
				super.onMessage(conn, message);
				try {
					frames.add(new JSONObject(message));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		server.start();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Points the push service at the local server through the "push" preferences.
		activity.getSharedPreferences("push", 0).edit().putString("uri", "ws://127.0.0.1:" + port).commit();
		// This id comes back as uid in every frame the service sends.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, MainActivity.class);
		shadowOf((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		bridge("LorvazoAction", "[{clazz:'PushServiceActivity',function:'startPush',token:'tok-1'}]");
		// Robolectric only records started services, so the test builds the service from the
		// recorded intent and runs onCreate and onStartCommand itself.
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class,
				shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
		try {
			// The first frame is the login: title 3 with the device id and the bridge's token.
			assertEquals("{\"title\":3,\"uid\":\"device-1\",\"token\":\"tok-1\"}", nextFrame(frames).toString());
			server.sendToAll("{\"title\":\"ORDER_ARRIVED\"}");
			// Each pushed message is acknowledged with title 1, with its title as msg.
			assertEquals("{\"title\":1,\"uid\":\"device-1\",\"msg\":\"ORDER_ARRIVED\"}", nextFrame(frames).toString());
			assertTrue(lastUrl().startsWith("javascript:window.getInformation({\"information\":"));
			assertEquals("司机已到达指定地点请尽快上车", spoken());
			assertNull("the app is in front: nothing relaunches it", shadowOf(activity).getNextStartedActivity());
			// A HEART_RESPONSE is neither acknowledged nor forwarded: the next acknowledgement is the notice's.
			server.sendToAll("{\"title\":\"HEART_RESPONSE\"}");
			server.sendToAll("{\"title\":\"YUYUE_ORDER_INFO_NOTICE\",\"orderId\":42}");
			JSONObject ack = nextFrame(frames);
			assertEquals("YUYUE_ORDER_INFO_NOTICE", ack.getString("msg"));
			// Other fields of the pushed notice, such as orderId, are carried into the
			// acknowledgement.
			assertEquals(42, ack.getInt("orderId"));
			bridge("LorvazoAction", "[{clazz:'PushServiceActivity',function:'startPush',token:'tok-1'}]");
			assertNull(shadowOf(activity).getNextStartedService());
		} finally {
			PrintStream out = System.out;
			// Output printed while the service closes its socket is captured, so the check after
			// the finally block can search it for 出错.
			System.setOut(new PrintStream(printed, true));
			service.destroy();
			// Java-WebSocket 1.3.0's stop() can deadlock with a connection that is still closing.
			for (int i = 0; i < 50 && !server.connections().isEmpty(); i++) Thread.sleep(100);
			// Leaves time for callbacks on the socket's thread to print before System.out is
			// restored.
			Thread.sleep(500);
			System.setOut(out);
			server.stop();
		}
		// The socket closed on destroy calls back without failing on its thread (the service prints "出错" then).
		assertFalse(printed.toString(), printed.toString().contains("出错"));
	}

	@Test
	public void updateDownloadsAndOpensTheInstaller() throws Exception {
		final byte[] apk = "apk bytes".getBytes("UTF-8");
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
			// Only /app.apk is served; any other path gets 404 with a length of -1, which sends no
			// body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
			exchange.getResponseBody().write(found ? apk : new byte[0]);
			exchange.close();
		});
		http.start();
		// Marks external storage as mounted, so the service has somewhere to save the download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String update = "[{clazz:'UpdateAppActivity',function:'updateApp',updateurl:'http://127.0.0.1:" + http.getAddress().getPort();
		try {
			bridge("LorvazoAction", update + "/app.apk'}]");
			ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class,
					shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
			// While the first UpdateService is running, a second updateApp starts no new service.
			bridge("LorvazoAction", update + "/app.apk'}]");
			assertNull(shadowOf(activity).getNextStartedService());
			Intent install = null;
			// Polls for up to 5 seconds, draining the main looper each time, because the download
			// callback is posted to the main thread; the installer is started from the application
			// context.
			for (int i = 0; i < 50 && install == null; i++) {
				Thread.sleep(100);
				lastUrl();
				install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The installer's data path is the saved file; reading it back must give exactly the
			// served bytes.
			assertEquals("apk bytes", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
			assertTrue(install.getData().getPath().endsWith("/ffl_lorvazo.apk"));
			service.destroy();

			// The 404 makes the stub's saveFile throw, so onError runs on the main thread and
			// shows the 更新失败 toast.
			bridge("LorvazoAction", update + "/missing.apk'}]");
			Robolectric.buildService(UpdateService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
			for (int i = 0; i < 50 && !"更新失败".equals(ShadowToast.getTextOfLatestToast()); i++) {
				Thread.sleep(100);
				lastUrl();
			}
			assertEquals("更新失败", ShadowToast.getTextOfLatestToast());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void shareSendsToWeChatSmsAndQq() throws Exception {
		bridge("LorvazoAction", "[{clazz:'ShareToActivity',function:'share',type:1,url:'http://t.example'}]");
		// type 1 sends a WeChat timeline share of url plus /shareLink.go?method=shareAddressInfo,
		// with a non-empty thumbnail.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(WXAPIFactory.sentRequests.size() - 1);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("http://t.example/shareLink.go?method=shareAddressInfo", req.message.mediaObject.webpageUrl);
		assertTrue(req.message.thumbData.length > 0);

		bridge("LorvazoAction", "[{clazz:'ShareToActivity',function:'share',type:4,url:'http://t.example'}]");
		// type 4 opens SMS for result with request code 123321; RESULT_OK sends that code to
		// shareCallBack as a number.
		ShadowActivity.IntentForResult sms = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(123321, sms.requestCode);
		shadowOf(activity).receiveResult(sms.intent, Activity.RESULT_OK, null);
		assertEquals("javascript:window.shareCallBack({\"result\":123321})", lastUrl());

		bridge("LorvazoAction", "[{clazz:'ShareToActivity',function:'share',type:2,url:'http://t.example'}]");
		// type 2 goes through the QQ stub, which asks for result code 10103; RESULT_OK with an
		// intent reaches onComplete and the page gets success.
		ShadowActivity.IntentForResult qq = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(10103, qq.requestCode);
		shadowOf(activity).receiveResult(qq.intent, Activity.RESULT_OK, new Intent());
		assertEquals("javascript:window.shareCallBack({\"result\":\"success\"})", lastUrl());
	}

	@Test
	public void sharePaySendsThePayReqOfPayinfo() throws Exception {
		JSONObject payinfo = new JSONObject("{appid:'wx1',partnerid:'p1',prepayid:'pre1',noncestr:'n1',timestamp:'1700000000',package:'Sign=WXPay'}");
		// sentRequests is static and shared by all tests, so only requests added after this count
		// are checked.
		int before = WXAPIFactory.sentRequests.size();
		bridge("LorvazoAction", new JSONArray().put(new JSONObject().put("clazz", "SharePayActivity").put("function", "sharePay").put("payinfo", payinfo)).toString());
		// A fixed wait, since nothing should arrive: after 500 ms the count must still be
		// unchanged.
		Thread.sleep(500);
		assertEquals("a payinfo without sign sends nothing", before, WXAPIFactory.sentRequests.size());
		payinfo.put("sign", "s1");
		bridge("LorvazoAction", new JSONArray().put(new JSONObject().put("clazz", "SharePayActivity").put("function", "sharePay").put("payinfo", payinfo)).toString());
		// Polls up to 5 seconds because the request need not be sent before bridge returns.
		for (int i = 0; i < 50 && WXAPIFactory.sentRequests.size() == before; i++) Thread.sleep(100);
		PayReq req = (PayReq) WXAPIFactory.sentRequests.get(before);
		// Each payinfo key fills the PayReq field of the same meaning; for example, package goes
		// to packageValue.
		assertEquals("wx1 p1 pre1 n1 1700000000 Sign=WXPay s1", String.join(" ",
				req.appId, req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign));
	}
}
