/*
 * Handles three actions. A Wi-Fi state change only clears the remembered SSID, and only when Wi-Fi
 * is not enabled. Network and connectivity changes work out the current NetworkInfo and WifiInfo,
 * asking the system services when the intent lacks them. The plain SSID is then compared with the
 * unit's default name and with the application's last configured SSID. announcedSsid is the only
 * state, and it belongs to this receiver instance.
 */
package com.galdarix.internet.conditioner.app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.Constants;
import com.itotem.loghandler.Log;

/**
 * Watches the phone's Wi-Fi and tells the binding screens, by local broadcast, when the phone has
 * joined the unit's own network (HAIER_UAC_CONNECTED) or is back on the network it was on before
 * binding (LAST_WIFI_CONNECTED). Each joined network is announced once until Wi-Fi drops.
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {
	private static final String TAG = "NetworkConnectChangedReceiver";
	/**
	 * This is set to null when Wi-Fi drops, so rejoining the same network announces it again.
	 */
	private String announcedSsid;

	public NetworkConnectChangedReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
					!= WifiManager.WIFI_STATE_ENABLED) {
				announcedSsid = null;
			}
			return;
		}
		if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)
				&& !ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			return;
		}
		Context app = context.getApplicationContext();
		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		// When the extra is missing on a connectivity change, the active network is read instead.
		if (info == null && ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			info = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
		}
		if (info == null || !info.isConnected()) {
			// Losing a mobile link leaves the remembered SSID alone; only a lost Wi-Fi link or
			// missing info clears it.
			if (info == null || info.getType() == ConnectivityManager.TYPE_WIFI) {
				announcedSsid = null;
			}
			return;
		}
		if (info.getType() != ConnectivityManager.TYPE_WIFI) {
			return;
		}
		WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
		if (wifiInfo == null) {
			wifiInfo = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		}
		String ssid = WifiAdmin.plainSsid(wifiInfo == null ? null : wifiInfo.getSSID());
		// Nothing is sent for an unknown SSID or a repeat of the last one. For example, two
		// network-state broadcasts for the same join give one local broadcast.
		if (ssid.length() == 0 || ssid.equals(announcedSsid)) {
			return;
		}
		announcedSsid = ssid;
		Log.i(TAG, "wifi connected <" + ssid + ">");
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
		// Any other SSID is still remembered in announcedSsid but is not announced.
		if (Constants.AIR_DEFAULT_NAME.equals(ssid)) {
			lbm.sendBroadcast(new Intent(Constants.BROADCAST_ACTION_HAIER_UAC_CONNECTED));
		} else if (app instanceof AppContext
				&& ssid.equals(WifiAdmin.plainSsid(((AppContext) app).lastConfiguredWifiSsid))) {
			lbm.sendBroadcast(new Intent(Constants.BROADCAST_ACTION_LAST_WIFI_CONNECTED));
		}
	}
}
