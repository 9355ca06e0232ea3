/*
 * Streams the HTTP body into a ".part" file next to the final name and renames it only after the
 * whole body has arrived. Progress is posted as whole-percent steps. The finally block closes both
 * streams, deletes the part file and disconnects on every exit: success, pause or error.
 * download() blocks, and it throws IOException for a non-200 reply, a short body or a failed
 * rename; in those cases message 2 is never sent.
 */
package com.galdarix.internet.conditioner.app.common;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.itotem.loghandler.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update package to external storage on the calling (worker) thread. Reports to the
 * handler: what 0 with "totalLen" (sent first, only when the length is known), what 1 with
 * "totalFinish", what 2 with the finished File as obj. After pause() nothing more is sent.
 */
public class Downloader {
	private static final String TAG = "Downloader";
	private final String address;
	private final Handler handler;
	/**
	 * This is volatile so that a pause() from another thread is seen by the read loop.
	 */
	private volatile boolean paused;

	public Downloader(String address, Handler handler) {
		this.address = address;
		this.handler = handler;
	}

	public void pause() {
		paused = true;
	}

	public void download() throws IOException {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		File file = new File(dir, fileName());
		File part = new File(dir, file.getName() + ".part");
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		InputStream in = null;
		OutputStream out = null;
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
			}
			// The length is -1 when the server gives none. Then no progress messages are sent and
			// the short-body check is skipped.
			int total = conn.getContentLength();
			if (total > 0) {
				send(0, "totalLen", total);
			}
			in = conn.getInputStream();
			out = new FileOutputStream(part);
			byte[] buf = new byte[8192];
			int done = 0;
			int lastPercent = -1;
			int n;
			while (!paused && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				// The multiplication is done in long so it cannot overflow. Because lastPercent
				// starts at -1, the first read always reports. For example, a first read of 8192
				// bytes out of 200000 gives 4% and one message, and later reads still at 4% send
				// nothing.
				if (total > 0 && done * 100L / total != lastPercent) {
					lastPercent = (int) (done * 100L / total);
					send(1, "totalFinish", done);
				}
			}
			out.close();
			out = null;
			// A pause returns without error. The finally block then deletes the part file, so the
			// next download() starts from zero.
			if (paused) {
				Log.i(TAG, "download paused at " + done);
				return;
			}
			if (total > 0 && done != total) {
				throw new IOException("incomplete download: " + done + " of " + total);
			}
			if (file.exists()) {
				file.delete();
			}
			if (!part.renameTo(file)) {
				throw new IOException("cannot write " + file);
			}
			handler.sendMessage(handler.obtainMessage(2, file));
		} finally {
			if (out != null) {
				out.close();
			}
			// After a successful rename the part file no longer exists, so this delete only
			// matters after a pause or an error.
			part.delete();
			if (in != null) {
				in.close();
			}
			conn.disconnect();
		}
	}

	private String fileName() {
		String path = address;
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		// For example, "a/b/app.apk?v=3" gives "app.apk", and a path ending in '/' gives
		// "update.apk".
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.length() == 0 ? "update.apk" : name;
	}

	private void send(int what, String key, int value) {
		Message msg = handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putInt(key, value);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
