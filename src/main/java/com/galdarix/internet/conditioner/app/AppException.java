package com.galdarix.internet.conditioner.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galdarix.internet.conditioner.R;

/**
 * The app's checked error: one type per user message (network, XML, I/O, HTTP status, HTTP
 * failure, socket, run-time).
 */
public class AppException extends Exception {

	public static final byte TYPE_NETWORK = 1;
	public static final byte TYPE_XML = 2;
	public static final byte TYPE_IO = 3;
	public static final byte TYPE_HTTP_CODE = 4;
	public static final byte TYPE_HTTP_ERROR = 5;
	public static final byte TYPE_SOCKET = 6;
	public static final byte TYPE_RUN = 7;

	private final byte type;
	/**
	 * The HTTP status of a TYPE_HTTP_CODE error (also the tasks' own codes: 6 no result, 7 cancelled).
	 */
	private final int code;

	private AppException(byte type, int code, Exception cause) {
		super(cause);
		this.type = type;
		this.code = code;
	}

	public static AppException http(int code) {
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	public static AppException http(Exception e) {
		return new AppException(TYPE_HTTP_ERROR, 0, e);
	}

	public static AppException socket(Exception e) {
		return new AppException(TYPE_SOCKET, 0, e);
	}

	public static AppException io(Exception e) {
		return new AppException(TYPE_IO, 0, e);
	}

	public static AppException xml(Exception e) {
		return new AppException(TYPE_XML, 0, e);
	}

	public static AppException network(Exception e) {
		return new AppException(TYPE_NETWORK, 0, e);
	}

	public static AppException run(Exception e) {
		return new AppException(TYPE_RUN, 0, e);
	}

	public byte getType() {
		return type;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Shows this error's message in a short toast; may be called from any thread. I/O and HTTP
	 * failures while the phone has no network say so instead.
	 */
	public void makeToast(Context ctx) {
		final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		final String text;
		if (type == TYPE_NETWORK || ((type == TYPE_IO || type == TYPE_HTTP_ERROR)
				&& app instanceof AppContext && !((AppContext) app).isNetworkConnected())) {
			text = app.getString(R.string.network_not_connected);
		} else if (type == TYPE_HTTP_CODE) {
			text = app.getString(R.string.http_status_code_error, code);
		} else if (type == TYPE_XML) {
			text = app.getString(R.string.xml_parser_failed);
		} else if (type == TYPE_IO) {
			text = app.getString(R.string.io_exception_error);
		} else if (type == TYPE_HTTP_ERROR) {
			text = app.getString(R.string.http_exception_error);
		} else if (type == TYPE_SOCKET) {
			text = app.getString(R.string.socket_exception_error);
		} else {
			text = app.getString(R.string.app_run_code_error);
		}
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}
}
