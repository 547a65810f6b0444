/*
 * Runs the real app interactively under Robolectric rather than asserting anything. It finds the
 * launcher activity through the package manager instead of naming a class, starts the push service
 * through the page bridge, and then drives the main looper by hand. It stops when
 * BackgroundService's webSocketWorker field, read by reflection, becomes null, or when the time is
 * up.
 */
package com.lorvazo.itop.customer.taxis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.lorvazo.android.service.BackgroundService;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The app's start in this host (not a test): mvn test -Dtest=Start [-Dpush=ws://127.0.0.1:8086]
 * [-Dtoken=demo] [-Dseconds=60]. It runs the manifest's launcher activity in Robolectric, starts
 * the push service through the page bridge, and prints each javascript: call the page receives and
 * each prompt spoken, until the push server drops the connection or the seconds are over.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Sets the server the push service connects to; the default is the local DispatchServer
		// address.
		app.getSharedPreferences("push", 0).edit().putString("uri", System.getProperty("push", "ws://127.0.0.1:8086")).commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class name comes from the manifest's launcher intent; asSubclass throws
		// ClassCastException if that class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Android would list this app as the running task.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Listing the launcher as the top task makes the app count as in front, as it would on a
		// device.
		task.topActivity = launch.getComponent();
		shadowOf((ActivityManager) app.getSystemService(Activity.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		CordovaWebView appView = MainActivityTest.appView(activity);
		WebView webView = (WebView) appView.getView();
		System.out.println("page loads " + shadowOf(webView).getLastLoadedUrl());
		String call = "[{clazz:'PushServiceActivity',function:'startPush',token:'" + System.getProperty("token", "demo") + "'}]";
		appView.getPluginManager().getPlugin("LorvazoPlugin").execute("LorvazoAction", new JSONArray(call), new CallbackContext("1", appView) {
			@Override
			public void sendPluginResult(PluginResult result) {
				System.out.println("bridge answers " + result.getMessage());
			}
		});
		// Robolectric only records the intent started by startPush; the service is built and
		// started from it below.
		Intent started = shadowOf(app).getNextStartedService();
		Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
		Service service = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1).get();
		// The private worker field is read on each pass; null is taken to mean the push server
		// dropped the connection.
		Field worker = BackgroundService.class.getDeclaredField("webSocketWorker");
		worker.setAccessible(true);

		// The seconds property is converted to milliseconds, so the default of 60 ends the run
		// 60000 ms from now.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
		String shown = shadowOf(webView).getLastLoadedUrl();
		int spoken = 0;
		while (System.currentTimeMillis() < end && worker.get(service) != null) {
			// Runs one task at a time, so each page load can be printed before the next one
			// overwrites it; when idle, it sleeps 50 ms so socket threads can post work.
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(50);
			else shadowOf(Looper.getMainLooper()).runOneTask();
			// The URLs are compared by reference, so a load with a new String object is printed
			// even if its text equals the last one.
			if (shadowOf(webView).getLastLoadedUrl() != shown) {
				shown = shadowOf(webView).getLastLoadedUrl();
				System.out.println("page <- " + shown);
			}
			TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			List<String> texts = tts == null ? Collections.<String>emptyList() : shadowOf(tts).getSpokenTextList();
			// spoken counts the texts already printed, so each pass prints only the new ones.
			for (; spoken < texts.size(); spoken++) System.out.println("spoken: " + texts.get(spoken));
		}
		System.out.println(worker.get(service) == null ? "push server dropped the connection" : "time is up");
	}
}
