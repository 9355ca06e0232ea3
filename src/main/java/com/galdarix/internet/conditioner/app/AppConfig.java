package com.galdarix.internet.conditioner.app;

import android.content.Context;

import com.itotem.loghandler.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The app's key/value table. Read-only entries come from the asset alarm.properties (alarm code to
 * alarm text, one code=text a line); values set at run time are kept in the private file
 * app_config.properties, so they outlive the process.
 */
public class AppConfig {

	private static final String TAG = "AppConfig";
	private static final String ALARM_ASSET = "alarm.properties";
	private static final String CONFIG_FILE = "app_config.properties";

	private static AppConfig appConfig;

	private final Context context;
	private final Properties alarms = new Properties();
	private final Properties stored = new Properties();

	private AppConfig(Context context) {
		this.context = context;
		load();
	}

	public static synchronized AppConfig getAppConfig(Context ctx) {
		Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		if (appConfig == null || appConfig.context != app) {
			appConfig = new AppConfig(app);
		}
		return appConfig;
	}

	/**
	 * Reads both tables again from the asset and the private file.
	 */
	public synchronized void load() {
		alarms.clear();
		stored.clear();
		try {
			InputStream in = context.getAssets().open(ALARM_ASSET);
			try {
				alarms.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "no alarm table: " + e.getMessage());
		}
		try {
			InputStream in = context.openFileInput(CONFIG_FILE);
			try {
				stored.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// nothing stored yet
		} catch (IOException e) {
			Log.e(TAG, "config unreadable: " + e.getMessage());
		}
	}

	/**
	 * A stored value, else the alarm text of that code; null when neither has the key.
	 */
	public synchronized String get(String key) {
		if (key == null) {
			return null;
		}
		String value = stored.getProperty(key);
		return value != null ? value : alarms.getProperty(key);
	}

	public synchronized void set(String key, String value) {
		if (value == null) {
			stored.remove(key);
		} else {
			stored.setProperty(key, value);
		}
		save();
	}

	public synchronized void remove(String... keys) {
		for (String key : keys) {
			stored.remove(key);
		}
		save();
	}

	private void save() {
		try {
			OutputStream out = context.openFileOutput(CONFIG_FILE, Context.MODE_PRIVATE);
			try {
				stored.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "config not saved: " + e.getMessage());
		}
	}
}
