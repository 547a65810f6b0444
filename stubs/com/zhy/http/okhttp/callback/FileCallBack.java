// Stand-in for okhttputils (not served): saves a response body as destFileDir/destFileName.
package com.zhy.http.okhttp.callback;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Response;

public abstract class FileCallBack {
	private final String destFileDir;
	private final String destFileName;

	public FileCallBack(String destFileDir, String destFileName) {
		this.destFileDir = destFileDir;
		this.destFileName = destFileName;
	}

	/** progress is the fraction of total bytes saved so far. */
	public void inProgress(float progress, long total, int id) {
	}

	public abstract void onResponse(File response, int id);

	public abstract void onError(Call call, Exception e, int id);

	/** Streams a successful body into the file, posting progress and then the file to main. */
	public void saveFile(Response response, Handler main) throws IOException {
		if (!response.isSuccessful()) {
			throw new IOException("HTTP " + response.code());
		}
		final long total = response.body().contentLength();
		final File file = new File(destFileDir, destFileName);
		try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			long sum = 0;
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
				sum += n;
				final float progress = (float) sum / total;
				main.post(() -> inProgress(progress, total, 0));
			}
		}
		main.post(() -> onResponse(file, 0));
	}
}
