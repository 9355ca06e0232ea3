package com.galdarix.internet.conditioner.app.api;

import com.galdarix.internet.conditioner.app.AppException;
import com.itotem.loghandler.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * HTTP POST of the XML requests RequestSender builds. The reply comes back fully read into memory,
 * so callers may parse it later on any thread.
 */
public class ApiClient {

	private static final String TAG = "ApiClient";
	private static final int TIMEOUT = 20000;
	/**
	 * Uploads carry base64 pictures.
	 */
	private static final int UPLOAD_TIMEOUT = 60000;

	public static InputStream _post(String url, String xml, boolean isUpload) throws AppException {
		return post(url, xml, isUpload ? UPLOAD_TIMEOUT : TIMEOUT);
	}

	/**
	 * timeoutMillis applies to both connecting and reading.
	 */
	public static InputStream timeout_post(String url, String xml, int timeoutMillis) throws AppException {
		return post(url, xml, timeoutMillis);
	}

	private static InputStream post(String url, String xml, int timeout) throws AppException {
		if (url == null || xml == null) {
			throw AppException.http(new IllegalArgumentException("no url or request body"));
		}
		Log.i(TAG, "POST " + url);
		HttpURLConnection conn = null;
		byte[] reply;
		try {
			byte[] body = xml.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "HTTP status " + status + " from " + url);
				throw AppException.http(status);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			in.close();
			reply = buf.toByteArray();
		} catch (UnknownHostException e) {
			throw AppException.network(e);
		} catch (ConnectException e) {
			throw AppException.network(e);
		} catch (SocketTimeoutException e) {
			throw AppException.socket(e);
		} catch (IOException e) {
			throw AppException.io(e);
		} catch (RuntimeException e) {
			throw AppException.run(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return new ByteArrayInputStream(reply);
	}
}
