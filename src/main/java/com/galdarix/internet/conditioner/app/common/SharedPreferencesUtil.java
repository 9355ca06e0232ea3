/*
 * A process-wide singleton wraps one preference file, which SettingHandle also writes its phone id
 * into. Getters return defaults instead of null for missing keys. The list pairs go through
 * saveList and restoreList, which turn a list into Base64 of its serialised bytes and back again;
 * any failure there gives an empty list.
 */
package com.galdarix.internet.conditioner.app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.galdarix.internet.conditioner.app.bean.DevBind;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.itotem.loghandler.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * App settings and per-user state in one preference file. Per-user keys end with the lower-cased
 * user name; lists are stored as Base64 of their Java serialisation. Writes are committed at once.
 */
public class SharedPreferencesUtil {
	private static final String TAG = "SharedPreferencesUtil";
	/**
	 * This is package-visible so SettingHandle uses the same file. Renaming it would leave every
	 * stored value behind in the old file.
	 */
	static final String FILE_NAME = "app_settings";

	private static final String KEY_CONTROL_BY_GROUP = "is_control_by_group";
	private static final String KEY_ENERGY_SELECT_AIR = "energy_select_air_";
	private static final String KEY_VIRTUAL_ENERGY_SELECT_AIR = "virtual_energy_select_air";
	private static final String KEY_DEV_BIND = "devbind_";
	private static final String KEY_GROUPS = "groups_";
	private static final String KEY_AUTO_LOGIN = "auto_login";
	private static final String KEY_LOGIN_TRUE_USER_NAME = "login_true_user_name";
	private static final String KEY_LAST_USER_NAME = "last_user_name";
	private static final String KEY_LAST_PASSWORD = "last_password";
	private static final String KEY_MESSAGE_TOGGLE = "message_toggle";
	private static final String KEY_DOWN_SLEEP_CURVE_IDS = "down_sleep_curve_ids";
	private static final String KEY_UPDATE_LOG = "update_log";
	private static final String KEY_FIRST_CLICK = "is_first_click";
	private static final String KEY_LAST_AIR_GROUP_INDEX = "last_air_group_index";

	private static SharedPreferencesUtil instance;
	private final SharedPreferences sp;

	private SharedPreferencesUtil(Context ctx) {
		sp = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SharedPreferencesUtil getInstance(Context ctx) {
		if (instance == null) {
			// The singleton keeps only the application context, so an Activity passed in is not
			// held.
			instance = new SharedPreferencesUtil(ctx.getApplicationContext());
		}
		return instance;
	}

	private static String userKey(String prefix, String user) {
		// Lower-casing with Locale.US makes "AB12" and "ab12" share keys, for example
		// energy_select_air_ab12. A null user maps to the bare prefix.
		return prefix + (user == null ? "" : user.toLowerCase(Locale.US));
	}

	public boolean getIsControlByGroup() {
		return sp.getBoolean(KEY_CONTROL_BY_GROUP, false);
	}

	public void saveIsControlByGroup(boolean byGroup) {
		sp.edit().putBoolean(KEY_CONTROL_BY_GROUP, byGroup).commit();
	}

	/** Comma-separated MACs chosen for the energy charts; "" when none. */
	public String getEnergySelectAir(String user) {
		return sp.getString(userKey(KEY_ENERGY_SELECT_AIR, user), "");
	}

	public void saveEnergySelectAir(String user, String macs) {
		sp.edit().putString(userKey(KEY_ENERGY_SELECT_AIR, user), macs == null ? "" : macs).commit();
	}

	public String getVirtualEnergySelectAir() {
		return sp.getString(KEY_VIRTUAL_ENERGY_SELECT_AIR, "");
	}

	/** Bindings made offline and not yet uploaded; empty when none. */
	@SuppressWarnings("unchecked")
	public ArrayList<DevBind> restoreSerializable4DevBind(String user) {
		// The result is an empty list, never null, when nothing is saved or decoding fails.
		return (ArrayList<DevBind>) restoreList(userKey(KEY_DEV_BIND, user));
	}

	public void saveSerializable4DevBind(String user, ArrayList<DevBind> devBinds) {
		saveList(userKey(KEY_DEV_BIND, user), devBinds);
	}

	/** The user's last group list; empty when none was saved. */
	@SuppressWarnings("unchecked")
	public ArrayList<Group> restoreSerializable(String user) {
		return (ArrayList<Group>) restoreList(userKey(KEY_GROUPS, user));
	}

	public void saveSerializable(String user, ArrayList<Group> groups) {
		saveList(userKey(KEY_GROUPS, user), groups);
	}

	private void saveList(String key, ArrayList<?> list) {
		// Saving null removes the key, so the next restore gives an empty list.
		if (list == null) {
			sp.edit().remove(key).commit();
			return;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			// The elements must be Serializable; otherwise writeObject throws, the error is
			// logged, and the previously stored value stays.
			oos.writeObject(list);
			oos.close();
			// NO_WRAP keeps the Base64 on one line, and restoreList decodes with the same flag.
			sp.edit().putString(key, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			Log.e(TAG, "save " + key + " failed: " + e);
		}
	}

	private ArrayList<?> restoreList(String key) {
		String value = sp.getString(key, null);
		if (value != null) {
			try {
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
						Base64.decode(value, Base64.NO_WRAP)));
				try {
					// The finally block closes the stream even when readObject or the cast throws.
					return (ArrayList<?>) ois.readObject();
				} finally {
					ois.close();
				}
			} catch (Exception e) {
				// Undecodable data is only logged; the stored key is left as it was.
				Log.e(TAG, "restore " + key + " failed: " + e);
			}
		}
		// A new list is returned on each call, so callers may change it.
		return new ArrayList<Object>();
	}

	public boolean getAutoLogin() {
		return sp.getBoolean(KEY_AUTO_LOGIN, false);
	}

	public void saveAutoLogin(boolean autoLogin) {
		sp.edit().putBoolean(KEY_AUTO_LOGIN, autoLogin).commit();
	}

	public String getLoginTrueUserName() {
		return sp.getString(KEY_LOGIN_TRUE_USER_NAME, "");
	}

	public void saveLoginTrueUserName(String userName) {
		sp.edit().putString(KEY_LOGIN_TRUE_USER_NAME, userName == null ? "" : userName).commit();
	}

	public String getLastUserName() {
		return sp.getString(KEY_LAST_USER_NAME, "");
	}

	public void saveLastUserName(String userName) {
		sp.edit().putString(KEY_LAST_USER_NAME, userName == null ? "" : userName).commit();
	}

	public String getLastPassWord() {
		return sp.getString(KEY_LAST_PASSWORD, "");
	}

	public void saveLastPassWord(String password) {
		sp.edit().putString(KEY_LAST_PASSWORD, password == null ? "" : password).commit();
	}

	public boolean getMessageToggle() {
		// The message toggle defaults to on when it has never been saved.
		return sp.getBoolean(KEY_MESSAGE_TOGGLE, true);
	}

	public void saveMessageToggle(boolean on) {
		sp.edit().putBoolean(KEY_MESSAGE_TOGGLE, on).commit();
	}

	/** "shopId:curveId," pairs of the downloaded sleep curves. */
	public String getDownSleepCurveIDS() {
		return sp.getString(KEY_DOWN_SLEEP_CURVE_IDS, "");
	}

	public void saveDownSleepCurveIDS(String ids) {
		sp.edit().putString(KEY_DOWN_SLEEP_CURVE_IDS, ids == null ? "" : ids).commit();
	}

	/** Version code whose download was started and not yet reported; 0 when none. */
	public int getUpdateLog() {
		return sp.getInt(KEY_UPDATE_LOG, 0);
	}

	/**
	 * getUpdateLog reads this back, or gives 0 when nothing was saved.
	 */
	public void saveUpdatelog(int versionCode) {
		sp.edit().putInt(KEY_UPDATE_LOG, versionCode).commit();
	}

	public boolean getIsFirstClick() {
		// This stays true until saveIsFirstClick runs; this class never sets it back to true.
		return sp.getBoolean(KEY_FIRST_CLICK, true);
	}

	public void saveIsFirstClick() {
		sp.edit().putBoolean(KEY_FIRST_CLICK, false).commit();
	}

	public int getLastAirGroupIndex() {
		// The index is 0 when it has never been saved.
		return sp.getInt(KEY_LAST_AIR_GROUP_INDEX, 0);
	}

	public void saveLastAirGroupIndex(int index) {
		sp.edit().putInt(KEY_LAST_AIR_GROUP_INDEX, index).commit();
	}
}
