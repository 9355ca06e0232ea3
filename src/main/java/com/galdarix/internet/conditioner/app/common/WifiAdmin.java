package com.galdarix.internet.conditioner.app.common;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.itotem.loghandler.Log;

import java.util.List;

/**
 * Wi-Fi operations of the binding screens: state, scan, joining Haier-uAC and going back to the
 * network the phone was on.
 */
public class WifiAdmin {
	private static final String TAG = "WifiAdmin";
	private final WifiManager wm;
	private final WifiInfo savedInfo;

	public WifiAdmin(Context ctx) {
		wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		savedInfo = getCurrentWifiInfo();
	}

	/** An SSID without its quotes; "" for none or the system's unknown-SSID markers. */
	public static String plainSsid(String ssid) {
		if (ssid == null) {
			return "";
		}
		String s = ssid.replace("\"", "").trim();
		return "<unknown ssid>".equals(s) || "0x".equals(s) ? "" : s;
	}

	public int checkState() {
		return wm.getWifiState();
	}

	public void openWifi() {
		if (!wm.isWifiEnabled()) {
			wm.setWifiEnabled(true);
		}
	}

	public void startScan() {
		wm.startScan();
	}

	/** Whether the last scan saw the network. */
	public boolean hasSsid(String ssid) {
		String wanted = plainSsid(ssid);
		List<ScanResult> results = wm.getScanResults();
		if (results == null || wanted.length() == 0) {
			return false;
		}
		for (ScanResult r : results) {
			if (wanted.equals(plainSsid(r.SSID))) {
				return true;
			}
		}
		return false;
	}

	/** The connection at the time this object was made. */
	public WifiInfo getWifiInfo() {
		return savedInfo;
	}

	public WifiInfo getCurrentWifiInfo() {
		WifiInfo info = wm.getConnectionInfo();
		if (info == null && Build.VERSION.SDK_INT >= 31) {
			info = new WifiInfo.Builder().build();
		}
		return info;
	}

	/** The saved configuration of the network, or an empty one (SSID null) if it is not saved. */
	public WifiConfiguration getWifiConfiguration(String ssid) {
		WifiConfiguration config = findConfiguration(ssid);
		return config != null ? config : new WifiConfiguration();
	}

	private WifiConfiguration findConfiguration(String ssid) {
		String wanted = plainSsid(ssid);
		if (wanted.length() == 0) {
			return null;
		}
		try {
			List<WifiConfiguration> configs = wm.getConfiguredNetworks();
			if (configs != null) {
				for (WifiConfiguration c : configs) {
					if (wanted.equals(plainSsid(c.SSID))) {
						return c;
					}
				}
			}
		} catch (SecurityException e) {
			Log.w(TAG, "getConfiguredNetworks: " + e.getMessage());
		}
		return null;
	}

	public void removeWifiConfig(int networkId) {
		wm.removeNetwork(networkId);
		wm.saveConfiguration();
	}

	/** Saves the network and joins it; returns its network id, or -1. */
	public int addNetWork(WifiConfiguration wc) {
		int netId = wm.addNetwork(wc);
		Log.i(TAG, "addNetwork " + wc.SSID + " -> " + netId);
		if (netId != -1) {
			wm.enableNetwork(netId, true);
			wm.reconnect();
		}
		return netId;
	}

	/** Joins a saved network again; false when it is not saved. */
	public boolean connetionConfiguration(String ssid) {
		WifiConfiguration config = findConfiguration(ssid);
		if (config == null) {
			Log.i(TAG, "no saved network <" + ssid + ">");
			return false;
		}
		boolean ok = wm.enableNetwork(config.networkId, true);
		wm.reconnect();
		return ok;
	}

	/** Leaves the current network; with forget true it is also disabled, so it is not rejoined. */
	public boolean disconnect(boolean forget) {
		if (forget) {
			int netId = getCurrentWifiInfo().getNetworkId();
			if (netId != -1) {
				wm.disableNetwork(netId);
			}
		}
		return wm.disconnect();
	}
}
