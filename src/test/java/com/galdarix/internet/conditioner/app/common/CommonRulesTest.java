/*
 * Checks app.common helpers under Robolectric: Wi-Fi change handling, text and date rules, and the
 * update Downloader. wifi() fakes a network change by setting WifiManager's connection info and
 * broadcasting NETWORK_STATE_CHANGED_ACTION, then idles the main looper so receivers have run
 * before the next assertion. The Wi-Fi test registers NetworkConnectChangedReceiver as a system
 * receiver and records the local broadcasts it sends. The download test runs Downloader against
 * the package held by CloudServer through a Handler that records messages as they are sent.
 */
package com.galdarix.internet.conditioner.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CloudServer;
import standin.StandIns;

/** Rules of app.common that the binding, energy and update jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

	private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();

	/** The phone's Wi-Fi joins the network or drops (ssid null). */
	private void wifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// With no network the SSID is set to "<unknown ssid>", the text Android reports when no
		// network name is known.
		shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : ssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The NetworkInfo is of type TYPE_WIFI, always marked available, and connected only when
		// an SSID is given.
		NetworkInfo net = ShadowNetworkInfo.newInstance(ssid == null ? NetworkInfo.DetailedState.DISCONNECTED
				: NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, ssid != null);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
		// Idling runs the queued receiver callbacks, and the local broadcasts they send, so heard
		// is up to date when the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiChangesAnnounceTheUnitsNetworkAndTheReturnHome() {
		final List<String> heard = new ArrayList<String>();
		IntentFilter local = new IntentFilter(Constants.BROADCAST_ACTION_HAIER_UAC_CONNECTED);
		local.addAction(Constants.BROADCAST_ACTION_LAST_WIFI_CONNECTED);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, local);
		// registered as the binding screens do
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		app.registerReceiver(new NetworkConnectChangedReceiver(), filter);
		// The saved network is stored in quotes while wifi("Home") sets it without them; the final
		// assertion shows the receiver still treats them as the same network.
		app.lastConfiguredWifiSsid = "\"Home\"";
		wifi("Haier-uAC");
		// Joining the unit's own network adds only the connected action.
		assertEquals(Arrays.asList(Constants.BROADCAST_ACTION_HAIER_UAC_CONNECTED), heard);
		wifi(null);
		wifi("Neighbour");
		wifi(null);
		wifi("Home");
		// Dropping Wi-Fi and joining an unrelated network add nothing; only the return to the
		// saved network adds the second action, so exactly two actions are heard, in this order.
		assertEquals(Arrays.asList(Constants.BROADCAST_ACTION_HAIER_UAC_CONNECTED,
				Constants.BROADCAST_ACTION_LAST_WIFI_CONNECTED), heard);
	}

	@Test
	public void namesBreakingRequestsAreRefusedAndFebruaryFollowsLeapYears() {
		// Spaces and CJK text pass; an angle bracket or an ampersand makes a name invalid.
		assertTrue(StringUtils.isValidXmlContent("客厅空调 1号"));
		assertFalse(StringUtils.isValidXmlContent("客厅<1>"));
		assertFalse(StringUtils.isValidXmlContent("冷&暖"));
		// Months are numbered from 1 (April gives 30), and February gets 29 days only in a leap
		// year such as 2024.
		assertEquals(29, DateUtil.getMaxDayOfMonth(2024, 2));
		assertEquals(28, DateUtil.getMaxDayOfMonth(2023, 2));
		assertEquals(30, DateUtil.getMaxDayOfMonth(2013, 4));
	}

	/** Downloads the update package the cloud stand-in offers; pauses as soon as the length is known. */
	private List<String> download(boolean pauseAtStart) throws Exception {
		final List<String> got = new ArrayList<String>();
		final Downloader[] downloader = new Downloader[1];
		// sendMessage and its variants pass through sendMessageAtTime, so overriding it records
		// each message when it is sent, without queuing it; returning true reports it as
		// delivered.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// Each record is "what:number": what 2 carries the File and records its length,
				// what 0 records "totalLen", and any other what records "totalFinish"; a 1000-byte
				// package ends with "1:1000" then "2:1000".
				got.add(msg.what + ":" + (msg.what == 2 ? ((File) msg.obj).length()
						: msg.getData().getInt(msg.what == 0 ? "totalLen" : "totalFinish")));
				// Pausing on the first message stops the download right after the total length is
				// known.
				if (pauseAtStart && msg.what == 0) {
					downloader[0].pause();
				}
				return true;
			}
		};
		// The path is built from CloudServer's appVersion so that it names the package CloudServer
		// holds under "app-<version>.apk".
		downloader[0] = new Downloader("http://iot.aircloud.example/uhome/download/app-"
				+ CloudServer.state().appVersion + ".apk", handler);
		downloader[0].download();
		return got;
	}

	@Test
	public void downloaderReportsLengthProgressAndFileButNoFileAfterPause() throws Exception {
		StandIns.start();
		// The expected size is the byte count of that same package, so every record can be
		// compared with it.
		int size = CloudServer.state().files.get("app-" + CloudServer.state().appVersion + ".apk").length;
		List<String> got = download(false);
		assertEquals("0:" + size, got.get(0));
		assertEquals(Arrays.asList("1:" + size, "2:" + size), got.subList(got.size() - 2, got.size()));
		// A paused download reports only its length: no progress message and no file.
		assertEquals(Arrays.asList("0:" + size), download(true));
	}
}
