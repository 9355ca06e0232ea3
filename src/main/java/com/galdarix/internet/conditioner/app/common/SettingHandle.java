/*
 * Tries three sources in order, each only when the one before gave null or blank text.
 */
package com.galdarix.internet.conditioner.app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.itotem.loghandler.Log;

import java.util.UUID;

/**
 * The phone's id, sent as the login token.
 */
public class SettingHandle {
	private static final String TAG = "SettingHandle";
	private static final String KEY_PHONE_ID = "phone_id";

	/** The IMEI when readable, else ANDROID_ID, else a random id kept for later calls. Never null. */
	public static synchronized String getPhoneId(Context ctx) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				id = tm.getDeviceId();
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "getDeviceId: " + e.getMessage());
		}
		if (StringUtils.isEmpty(id)) {
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (StringUtils.isEmpty(id)) {
			SharedPreferences sp = ctx.getApplicationContext()
					.getSharedPreferences(SharedPreferencesUtil.FILE_NAME, Context.MODE_PRIVATE);
			id = sp.getString(KEY_PHONE_ID, null);
			if (id == null) {
				// The generated id is 32 hex characters. It is stored in the shared settings file
				// so later calls return the same id, and the synchronized method stops two callers
				// from creating two different ids.
				id = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString(KEY_PHONE_ID, id).commit();
			}
		}
		return id;
	}
}
