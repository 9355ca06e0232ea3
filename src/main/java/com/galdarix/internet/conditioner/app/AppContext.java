package com.galdarix.internet.conditioner.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.bean.City;
import com.galdarix.internet.conditioner.app.bean.CloudInfoResult;
import com.galdarix.internet.conditioner.app.bean.Dev;
import com.galdarix.internet.conditioner.app.bean.DevFlag;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.bean.LoginResult;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.bean.Temperature;
import com.galdarix.internet.conditioner.app.bean.User;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.service.LocalChangeReceiver;
import com.galdarix.internet.conditioner.app.service.LocalSearchSocketService;
import com.galdarix.internet.conditioner.app.service.RemoteSocketService;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The application: the logged-in state shared by every screen and service (account, groups and
 * units, current selection, binding and curve hand-over values) and the operations on it.
 */
public class AppContext extends Application {

	private static final String TAG = "AppContext";
	/**
	 * Private file holding the state storeGloableInfo saves for a killed process.
	 */
	private static final String GLOABLE_INFO_FILE = "gloable_info";
	private static final String KEY_PHONE_MAC = "phone_mac";
	private static final String KEY_DEV_UUID = "dev_uuid";
	private static final String KEY_GROUP_DEV = "group_dev_index_";
	private static final long LOCAL_CHECK_PERIOD = 60 * 1000;

	public LoginResult loginInfo;
	public User user;
	public boolean isVirtual;
	public boolean isNetLogin;
	public boolean hasSynced;

	public ArrayList<Group> gloableGroupList = new ArrayList<Group>();
	public ArrayList<Group> tempGroupList;
	public int curGroupIndex;
	public int curGroupChildIndex;
	public String curDevMac;
	public ArrayList<DevFlag> devFlagList = new ArrayList<DevFlag>();

	public Dev devInfo;
	public City city;
	public String wifiName;
	public String wifiPassword;
	public String lastConfiguredWifiSsid;
	public boolean boundSuccess;

	public CloudInfoResult cloudInfoResult;
	public ArrayList<String> gCloudMac = new ArrayList<String>();
	public ArrayList<String> gSleepMac = new ArrayList<String>();

	public SleepLine sleepLine;
	public ArrayList<SleepLine> mainSleepLine;
	public ArrayList<SleepLine> executeSleepCurve;
	public Map<String, ArrayList<SleepLine>> allSleepLine;
	public HashMap<String, Boolean> allSleepLineMap;
	public HashMap<String, String> executeSleepCurveAndMac;
	public String cus_ids;
	public String sys_ids;
	public List<Temperature> temperatures;

	public int energyClickIds;
	public boolean ischangeGroup;
	/**
	 * Configuration.ORIENTATION_* of the tab host; the app starts in portrait.
	 */
	public int tabHostState = Configuration.ORIENTATION_PORTRAIT;
	public boolean tabHostFlag;

	public List<Activity> mAllActivity = new ArrayList<Activity>();

	private Timer localCheckTimer;
	private Socket rmSocket;
	private InputStream rmIn;
	private OutputStream rmOut;
	private Handler mainHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		mainHandler = new Handler(Looper.getMainLooper());
		registerReceiver(new LocalChangeReceiver(this), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Takes a new group list (from the server, storage or the virtual login). Every unit gets this
	 * context; units of the old list that are not in the new one drop their LAN link.
	 */
	public void setGloableList(ArrayList<Group> groups) {
		if (groups == null) {
			groups = new ArrayList<Group>();
		}
		IdentityHashMap<DevStInfo, Boolean> kept = new IdentityHashMap<DevStInfo, Boolean>();
		for (Group group : groups) {
			for (DevStInfo dev : group.getDevList()) {
				dev.context = this;
				kept.put(dev, Boolean.TRUE);
			}
		}
		if (gloableGroupList != null && gloableGroupList != groups) {
			for (Group group : gloableGroupList) {
				for (DevStInfo dev : group.getDevList()) {
					if (!kept.containsKey(dev)) {
						dev.release();
					}
				}
			}
		}
		gloableGroupList = groups;
		clampGroupIndex();
	}

	/**
	 * The group shown now, or null when curGroupIndex is outside the list.
	 */
	public Group getCurrentGroup() {
		if (gloableGroupList == null || curGroupIndex < 0 || curGroupIndex >= gloableGroupList.size()) {
			return null;
		}
		return gloableGroupList.get(curGroupIndex);
	}

	/**
	 * The unit selected in the current group. Each group remembers its selection under
	 * genGroupKey(groupIndex); without one the first unit is selected.
	 */
	public DevStInfo getCurrentDev() {
		Group group = getCurrentGroup();
		if (group == null || group.size() == 0) {
			return null;
		}
		int index = 0;
		String stored = getProperty(genGroupKey(curGroupIndex));
		if (!TextUtils.isEmpty(stored)) {
			try {
				index = Integer.parseInt(stored);
			} catch (NumberFormatException e) {
				index = 0;
			}
		}
		if (index < 0 || index >= group.size()) {
			index = 0;
		}
		return group.getDev(index);
	}

	public boolean isCurrentDev(String mac) {
		DevStInfo dev = getCurrentDev();
		return dev != null && dev.mac != null && dev.mac.equals(mac);
	}

	public boolean curDevCanOpera() {
		DevStInfo dev = getCurrentDev();
		return dev != null && dev.isCanOper();
	}

	public DevStInfo getDevByMac(String mac) {
		if (mac == null || gloableGroupList == null) {
			return null;
		}
		for (Group group : gloableGroupList) {
			for (DevStInfo dev : group.getDevList()) {
				if (mac.equals(dev.mac)) {
					return dev;
				}
			}
		}
		return null;
	}

	/**
	 * The macs of the current group, comma separated; "" when there is none.
	 */
	public String getAllMacFromCurGroup() {
		Group group = getCurrentGroup();
		return group == null ? "" : joinMacs(group.getDevList());
	}

	/**
	 * The macs of every unit of every group, comma separated.
	 */
	public String getAllMac() {
		ArrayList<DevStInfo> all = new ArrayList<DevStInfo>();
		if (gloableGroupList != null) {
			for (Group group : gloableGroupList) {
				all.addAll(group.getDevList());
			}
		}
		return joinMacs(all);
	}

	private String joinMacs(List<DevStInfo> devs) {
		StringBuilder sb = new StringBuilder();
		for (DevStInfo dev : devs) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(dev.mac);
		}
		return sb.toString();
	}

	/**
	 * The number of units over all groups.
	 */
	public int getChildCount() {
		int count = 0;
		if (gloableGroupList != null) {
			for (Group group : gloableGroupList) {
				count += group.size();
			}
		}
		return count;
	}

	/**
	 * True while the account has no real group: no group at all, or only the placeholder of
	 * Group.genInvalidGroup().
	 */
	public boolean isInValidGroup() {
		if (gloableGroupList != null) {
			for (Group group : gloableGroupList) {
				if (!group.isInvalid()) {
					return false;
				}
			}
		}
		return true;
	}

	public Group getGroupByName(String name) {
		if (gloableGroupList != null) {
			for (Group group : gloableGroupList) {
				if (TextUtils.equals(group.getGroupName(), name)) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * The id of the group with that name: "" for the default group, null when no group has the name.
	 */
	public String getGroupIdByName(String name) {
		Group group = getGroupByName(name);
		return group == null ? null : group.getId();
	}

	public Group getGroupById(String id) {
		if (gloableGroupList != null) {
			for (Group group : gloableGroupList) {
				if (TextUtils.equals(group.getId(), id)) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * Moves the unit with that mac into the group dstGroupId, after the server accepted the move.
	 * "" is the default group, created when missing. A group left empty is dropped.
	 */
	public void changeGroup(String srcGroupId, String dstGroupId, String mac) {
		Group dst = getGroupById(dstGroupId);
		if (dst == null && "".equals(dstGroupId)) {
			dst = addDefaultGroup();
		}
		Group src = findGroupOf(mac);
		if (dst == null || src == null || src == dst) {
			Log.w(TAG, "changeGroup " + mac + " from " + srcGroupId + " to " + dstGroupId + " not possible");
			return;
		}
		DevStInfo dev = getDevByMac(mac);
		src.getDevList().remove(dev);
		dst.addDev(dev);
		dev.groupName = dst.getGroupName();
		if (src.size() == 0) {
			removeGroupAt(gloableGroupList.indexOf(src));
		}
	}

	public void modifyGroupName(String oldName, String newName) {
		Group group = getGroupByName(oldName);
		if (group != null) {
			group.setGroupName(newName);
			for (DevStInfo dev : group.getDevList()) {
				dev.groupName = newName;
			}
		}
	}

	/**
	 * Drops a group the server deleted; its units stay bound and go to the default group.
	 */
	public void deleteGroup(String groupId) {
		Group group = getGroupById(groupId);
		if (group == null || "".equals(groupId)) {
			return;
		}
		if (group.size() > 0) {
			Group defaultGroup = getGroupById("");
			if (defaultGroup == null) {
				defaultGroup = addDefaultGroup();
			}
			for (DevStInfo dev : group.getDevList()) {
				defaultGroup.addDev(dev);
				dev.groupName = defaultGroup.getGroupName();
			}
			group.getDevList().clear();
		}
		removeGroupAt(gloableGroupList.indexOf(group));
	}

	/**
	 * Removes an unbound unit and closes its LAN link; its group stays.
	 */
	public void deleteDevByMac(String mac) {
		Group group = findGroupOf(mac);
		if (group != null) {
			DevStInfo dev = getDevByMac(mac);
			group.getDevList().remove(dev);
			dev.release();
		}
	}

	public void removeEmptyGroup() {
		for (int i = gloableGroupList.size() - 1; i >= 0; i--) {
			if (gloableGroupList.get(i).size() == 0) {
				removeGroupAt(i);
			}
		}
	}

	private Group findGroupOf(String mac) {
		if (mac != null && gloableGroupList != null) {
			for (Group group : gloableGroupList) {
				for (DevStInfo dev : group.getDevList()) {
					if (mac.equals(dev.mac)) {
						return group;
					}
				}
			}
		}
		return null;
	}

	private Group addDefaultGroup() {
		Group group = new Group(getString(R.string.default_group_name));
		group.setId("");
		gloableGroupList.add(group);
		return group;
	}

	/**
	 * Removes a group and keeps curGroupIndex on the group that was shown, or inside the list.
	 */
	private void removeGroupAt(int index) {
		if (index < 0) {
			return;
		}
		gloableGroupList.remove(index);
		if (curGroupIndex > index) {
			curGroupIndex--;
		}
		clampGroupIndex();
	}

	private void clampGroupIndex() {
		if (curGroupIndex >= gloableGroupList.size()) {
			curGroupIndex = Math.max(0, gloableGroupList.size() - 1);
		}
		if (curGroupIndex < 0) {
			curGroupIndex = 0;
		}
	}

	/**
	 * Marks every real unit offline (the server link is gone). With clearLocal the LAN links are
	 * dropped too, so units wait for the next LAN search.
	 */
	public void resetAirStatus(boolean clearLocal) {
		for (Group group : gloableGroupList) {
			for (DevStInfo dev : group.getDevList()) {
				if (dev.isVirtual) {
					continue;
				}
				dev.setOnline(false);
				if (clearLocal) {
					dev.release();
					dev.isLocal = false;
				}
			}
		}
	}

	/**
	 * Gives the server link to every unit that has no LAN link, so their commands go through it.
	 */
	public void setSocketForAllRmDevs(Socket socket, InputStream in, OutputStream out) {
		rmSocket = socket;
		rmIn = in;
		rmOut = out;
		for (Group group : gloableGroupList) {
			for (DevStInfo dev : group.getDevList()) {
				if (!dev.isLocal) {
					dev.initSocket(socket, in, out);
				}
			}
		}
	}

	/**
	 * A unit whose LAN link was released goes back to the server link last handed out.
	 */
	public void useServerLink(DevStInfo dev) {
		if (!dev.isLocal) {
			dev.initSocket(rmSocket, rmIn, rmOut);
		}
	}

	public boolean isInCloud(String mac) {
		return gCloudMac != null && gCloudMac.contains(mac);
	}

	public boolean isInSleep(String mac) {
		return gSleepMac != null && gSleepMac.contains(mac);
	}

	public void addCloudMac(String mac) {
		if (gCloudMac == null) {
			gCloudMac = new ArrayList<String>();
		}
		if (!gCloudMac.contains(mac)) {
			gCloudMac.add(mac);
		}
	}

	public void removeCloudMac(String mac) {
		if (gCloudMac != null) {
			gCloudMac.remove(mac);
		}
	}

	public void addSleepMac(String mac) {
		if (gSleepMac == null) {
			gSleepMac = new ArrayList<String>();
		}
		if (!gSleepMac.contains(mac)) {
			gSleepMac.add(mac);
		}
	}

	public void removeSleepMac(String mac) {
		if (gSleepMac != null) {
			gSleepMac.remove(mac);
		}
	}

	/**
	 * A stored property, or the text of an alarm code; null when unknown.
	 */
	public String getProperty(String key) {
		return AppConfig.getAppConfig(this).get(key);
	}

	public void setProperty(String key, String value) {
		AppConfig.getAppConfig(this).set(key, value);
	}

	/**
	 * The property key under which a group remembers its selected unit.
	 */
	public String genGroupKey(int groupIndex) {
		return KEY_GROUP_DEV + groupIndex;
	}

	/**
	 * Loads the property table (alarm texts and stored values) and takes the last shown group and
	 * its selected unit as the current ones.
	 */
	public void setGloableProperties() {
		AppConfig.getAppConfig(this).load();
		curGroupIndex = SharedPreferencesUtil.getInstance(this).getLastAirGroupIndex();
		String child = getProperty(genGroupKey(curGroupIndex));
		try {
			curGroupChildIndex = TextUtils.isEmpty(child) ? 0 : Integer.parseInt(child);
		} catch (NumberFormatException e) {
			curGroupChildIndex = 0;
		}
	}

	/**
	 * Forgets the previous account's selections: every group's selected unit and the current group.
	 */
	public void initGroupDevMapping() {
		int groups = Math.max(Constants.MAX_GROUP_SIZE, gloableGroupList.size());
		String[] keys = new String[groups];
		for (int i = 0; i < groups; i++) {
			keys[i] = genGroupKey(i);
		}
		AppConfig.getAppConfig(this).remove(keys);
		SharedPreferencesUtil.getInstance(this).saveLastAirGroupIndex(0);
		curGroupIndex = 0;
		curGroupChildIndex = 0;
	}

	/**
	 * The phone's Wi-Fi mac; the last one seen is kept, so it is known while Wi-Fi is off.
	 */
	public String getPhoneMac() {
		String mac = null;
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				mac = info.getMacAddress();
			}
		}
		if (!TextUtils.isEmpty(mac)) {
			if (!mac.equals(getProperty(KEY_PHONE_MAC))) {
				setProperty(KEY_PHONE_MAC, mac);
			}
			return mac;
		}
		mac = getProperty(KEY_PHONE_MAC);
		return mac == null ? "" : mac;
	}

	/**
	 * This installation's id for the voice server, made once and kept.
	 */
	public String getDevUUID() {
		String uuid = getProperty(KEY_DEV_UUID);
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString().replace("-", "");
			setProperty(KEY_DEV_UUID, uuid);
		}
		return uuid;
	}

	public boolean isNetworkConnected() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	/**
	 * 0 no network, 1 (ConnectivityManager.TYPE_WIFI) Wi-Fi, 2 any other (mobile) network.
	 */
	public int getNetworkType() {
		NetworkInfo info = getActiveNetwork();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_WIFI : 2;
	}

	private NetworkInfo getActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * (Re)starts the server link with the login's server ip; stopping first makes it reconnect.
	 * Nothing starts for the virtual login or a login without a server.
	 */
	public void startRemoteSocketService(String tag) {
		if (isVirtual || loginInfo == null || TextUtils.isEmpty(loginInfo.getIp())) {
			Log.i(TAG, tag + ": no server link to start");
			return;
		}
		Log.i(TAG, tag + ": start remote socket service");
		Intent intent = new Intent(this, RemoteSocketService.class);
		intent.putExtra(Constants.EXTRA_REMOTE_IP, loginInfo.getIp());
		stopService(intent);
		startService(intent);
	}

	/**
	 * One LAN search for units; its result lands in devFlagList.
	 */
	public void startLocalSearchService() {
		startService(new Intent(this, LocalSearchSocketService.class));
	}

	/**
	 * Repeats the LAN search, at once and then every minute, while the phone is on Wi-Fi.
	 */
	public synchronized void startLocalCheckTimer() {
		cancelLocalCheckTimer();
		localCheckTimer = new Timer("local-check", true);
		localCheckTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (getNetworkType() == ConnectivityManager.TYPE_WIFI) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							startLocalSearchService();
						}
					});
				}
			}
		}, 0, LOCAL_CHECK_PERIOD);
	}

	public synchronized void cancelLocalCheckTimer() {
		if (localCheckTimer != null) {
			localCheckTimer.cancel();
			localCheckTimer = null;
		}
	}

	/**
	 * Saves the logged-in state (account, login, flags, selection, groups) to a private file, so a
	 * process killed in the background comes back logged in.
	 */
	public void storeGloableInfo() {
		if (user == null || loginInfo == null) {
			return;
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(GLOABLE_INFO_FILE, MODE_PRIVATE));
			try {
				out.writeObject(user);
				out.writeObject(loginInfo);
				out.writeBoolean(isVirtual);
				out.writeBoolean(isNetLogin);
				out.writeInt(curGroupIndex);
				out.writeInt(curGroupChildIndex);
				out.writeObject(new ArrayList<Group>(gloableGroupList));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "storeGloableInfo failed: " + e.getMessage());
		}
	}

	/**
	 * Brings back from the saved state only what memory lacks, so live units and their links are
	 * never replaced: the account and login when missing, the groups when the list is empty.
	 */
	@SuppressWarnings("unchecked")
	public void restoreGloableInfo() {
		if (user != null && loginInfo != null && !gloableGroupList.isEmpty()) {
			return;
		}
		if (!getFileStreamPath(GLOABLE_INFO_FILE).exists()) {
			return;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(GLOABLE_INFO_FILE));
			try {
				User savedUser = (User) in.readObject();
				LoginResult savedLogin = (LoginResult) in.readObject();
				boolean savedVirtual = in.readBoolean();
				boolean savedNetLogin = in.readBoolean();
				int savedGroupIndex = in.readInt();
				int savedChildIndex = in.readInt();
				ArrayList<Group> savedGroups = (ArrayList<Group>) in.readObject();
				if (user == null) {
					user = savedUser;
				}
				if (loginInfo == null) {
					loginInfo = savedLogin;
					isVirtual = savedVirtual;
					isNetLogin = savedNetLogin;
				}
				if (gloableGroupList.isEmpty() && savedGroups != null && !savedGroups.isEmpty()) {
					for (Group group : savedGroups) {
						for (DevStInfo dev : group.getDevList()) {
							if (!dev.isVirtual) {
								dev.isLocal = false;
							}
						}
					}
					setGloableList(savedGroups);
					curGroupIndex = savedGroupIndex;
					curGroupChildIndex = savedChildIndex;
					clampGroupIndex();
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "restoreGloableInfo failed: " + e.getMessage());
		}
	}

	/**
	 * Closes every unit's LAN link, stops the LAN search timer and drops the per-session caches.
	 * The group list stays for the login screen.
	 */
	public void release() {
		cancelLocalCheckTimer();
		for (Group group : gloableGroupList) {
			for (DevStInfo dev : group.getDevList()) {
				dev.release();
			}
		}
		cloudInfoResult = null;
		gCloudMac = new ArrayList<String>();
		gSleepMac = new ArrayList<String>();
		mainSleepLine = null;
		executeSleepCurve = null;
		executeSleepCurveAndMac = null;
	}

	public void finishAllActivity() {
		for (Activity activity : mAllActivity) {
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		mAllActivity.clear();
	}
}
