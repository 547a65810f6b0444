// Stand-in for okhttputils (not served): the one request the app makes,
// OkHttpUtils.get().url(...).build().execute(callback), handed on to okhttp3.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
	private static final OkHttpClient client = new OkHttpClient();
	private String url;

	public static OkHttpUtils get() {
		return new OkHttpUtils();
	}

	public OkHttpUtils url(String url) {
		this.url = url;
		return this;
	}

	public OkHttpUtils build() {
		return this;
	}

	/** Runs the request off the main thread; the callback is called on the main thread. */
	public void execute(final FileCallBack callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
			@Override
			public void onFailure(final Call call, final IOException e) {
				main.post(() -> callback.onError(call, e, 0));
			}

			@Override
			public void onResponse(Call call, Response response) {
				try (Response r = response) {
					callback.saveFile(r, main);
				} catch (IOException e) {
					onFailure(call, e);
				}
			}
		});
	}
}
