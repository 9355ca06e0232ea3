/*
 * Plays the control jobs against a test cloud server and a simulated unit network under
 * Robolectric. It covers the power, mode, wind and temperature controls of the air tab, member
 * grants, group mode, cloud mode and city choice, extra functions and sleep curves, voice
 * commands, pushed status, messages and alarms, the LAN link, the message service after exit,
 * network changes and offline login. Most tests go through loginToAirTab, which creates the
 * account, logs in, starts the air tab by hand and runs the services the app started. They then
 * tap views and wait with waitFor until unit reads the expected code value from the unit's state
 * and the app's DevStInfo agrees. tearDown waits for the serial command queue to drain, so no
 * command spills into the next test.
 */
package com.galdarix.internet.conditioner.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdarix.internet.conditioner.AppDriver;
import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.common.SettingHandle;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.dao.HaierProvider;
import com.galdarix.internet.conditioner.app.service.MessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.Socket;
import java.security.Permission;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import standin.CloudServer;
import standin.CloudState;
import standin.DeviceNet;

/**
 * The control jobs (issue 10): the air tab, cloud mode, extra functions, voice, the live link, LAN control, the
 * background service after exit and the resync after a network change. The test plays the host where Robolectric
 * does not: it runs the services the app starts and starts the air tab's activity in the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlJobsTest {

	/**
	 * LAN is the unit that the tests put on and off the phone's network; REMOTE is reached only
	 * through the server.
	 */
	private static final String LAN = DeviceNet.DEFAULT_MACS[0], REMOTE = DeviceNet.DEFAULT_MACS[1];
	private static final String PASS = "pw1234";
	/** A server notice longer than the 1000 bytes the app shows: it is passed over, the next message is not. */
	private static final String LONG_NOTICE = "系统公告," + "服务器将于今晚升级维护".repeat(40);
	/**
	 * The app is read again after each AppDriver.start, and main is set by whichever login the
	 * test uses.
	 */
	private AppContext app;
	private MainTabHostActivity main;
	/**
	 * Running services by class name, so runServices creates each service once and tearDown can
	 * destroy them all.
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();

	@Before
	public void setUp() {
		AppDriver.start();
		// the support library keeps one LocalBroadcastManager per process: forget the last test's receivers
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		app = (AppContext) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// A test that failed with the phone link down would leave it down for the next test.
		DeviceNet.setPhoneLink(true);
		// Up to 20 s for queued commands. One still waiting for an answer would hold up the next
		// test's requests.
		assertTrue("commands finished", commandsIdle(20000));
		for (Service s : services.values()) {
			s.onDestroy();
		}
		// release runs after the services are destroyed, so they stop before the app's shared
		// state goes.
		app.release();
	}

	@Test
	public void controlFromAirTab() {
		AirControlActivity air = loginToAirTab("ctl_air", REMOTE);
		// A positive height means the bar was laid out and is visible, not collapsed under the
		// title.
		assertTrue("the unit bar shows below the title", air.findViewById(R.id.air_members).getHeight() > 0);
		DevStInfo dev = app.getCurrentDev();
		waitFor("status query answered", dev::hasReportedStatus);
		toggle(air, REMOTE);
		// The power icon follows the state that the unit reported, not the tap.
		assertEquals(dev.isOn ? R.drawable.on : R.drawable.off, imageRes(air, R.id.title_main_middle));

		// The other mode from the current one: with mode 2 the test picks 1 (cooling, unit code
		// 30e0M2), and with any other mode it picks 2 (heating, 30e0M3).
		int mode = dev.mode == 2 ? 1 : 2;
		air.findViewById(R.id.id_cur_mode).performClick();
		air.findViewById(mode == 2 ? R.id.id_mode_zhire : R.id.id_mode_zhileng).performClick();
		waitFor("mode", () -> unit(REMOTE, "20e007").equals(mode == 2 ? "30e0M3" : "30e0M2") && dev.mode == mode);
		assertEquals(mode == 2 ? R.drawable.ic_zhire_tap : R.drawable.ic_zhileng_tap, imageRes(air, R.id.id_cur_mode));

		// The other wind: wind 0 goes to 1 through id_wind2 (unit 30e0W3), and anything else goes
		// to 0 through id_wind3 (30e0W2).
		int wind = dev.wind == 0 ? 1 : 0;
		air.findViewById(R.id.id_cur_wind).performClick();
		air.findViewById(wind == 0 ? R.id.id_wind3 : R.id.id_wind2).performClick();
		waitFor("wind", () -> unit(REMOTE, "20e004").equals(wind == 0 ? "30e0W2" : "30e0W3") && dev.wind == wind);

		// Flips between 22 and 23, so the command always changes the unit.
		String temp = "22".equals(dev.temperature) ? "23" : "22";
		air.findViewById(R.id.id_layout_temperature).performClick();
		SeekBar bar = (SeekBar) air.findViewById(android.R.id.progress);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		// The bar counts from 16 degrees, so 22 is progress 6. The drag is played on the listener
		// by hand, with fromUser true as a finger reports it.
		bar.setProgress(Integer.parseInt(temp) - 16);
		drag.onProgressChanged(bar, bar.getProgress(), true);
		drag.onStopTrackingTouch(bar);
		waitFor("temperature", () -> unit(REMOTE, "20e002").equals(temp) && temp.equals(dev.temperature));
		// The bar keeps the new value after the unit's answer, and does not jump back.
		assertEquals(Integer.parseInt(temp) - 16, bar.getProgress());

		air.findViewById(R.id.title_main_middle).performClick();
		// Back on the waiting dialog cancels the wait, not the screen.
		ShadowDialog.getLatestDialog().onBackPressed(); // the user stops waiting for the answer
		assertTrue(commandsIdle(5000));
		// The receivers registered with LocalBroadcastManager are keyed by action in mActions; the
		// cancelled command must have unregistered its own.
		Map<String, ?> listening = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mActions");
		assertFalse("the cancelled command no longer waits for answers", listening.containsKey("com.galdarix.action.PROTOCAL_CMD_EXE_RESULT"));
	}

	@Test
	public void memberCommandChangingARevokedFunctionIsRefused() {
		AppDriver.account("ctl_owner", PASS, REMOTE);
		AppDriver.account("ctl_member", PASS);
		CloudState.User member = server().users.get("ctl_member");
		// Server threads read these grants, so the change is made under the state's lock.
		synchronized (server()) {
			// The member belongs to the owner and starts with every function granted on the
			// owner's unit.
			member.master = "ctl_owner";
			member.grants.put(REMOTE, new LinkedHashSet<String>(CloudState.FUNCTIONS));
		}
		main = AppDriver.login("ctl_member", PASS);
		AirControlActivity air = airTab(main);
		runServices();
		waitFor("status query answered", () -> app.getCurrentDev().hasReportedStatus());
		synchronized (server()) {
			// Only the mode function is revoked, after login, so the app still offers it.
			member.grants.get(REMOTE).remove("20e007");
		}
		String mode = unit(REMOTE, "20e007");
		air.findViewById(R.id.id_cur_mode).performClick();
		// The other mode is picked: cooling when the unit heats, heating otherwise.
		air.findViewById("30e0M3".equals(mode) ? R.id.id_mode_zhileng : R.id.id_mode_zhire).performClick();
		assertTrue(commandsIdle(5000));
		// The server refused the command, so the unit's mode is unchanged.
		assertEquals(mode, unit(REMOTE, "20e007"));
		toggle(air, REMOTE); // the granted rest still passes
	}

	@Test
	public void groupModeSendsToEveryUnitAndSelectionIsSavedForEnergy() {
		AirControlActivity air = loginToAirTab("ctl_group", LAN, REMOTE);
		ViewGroup members = (ViewGroup) air.findViewById(R.id.air_members);
		// A tap in single mode makes this unit the selection saved for the energy tab under the
		// username.
		members.getChildAt(0).findViewById(R.id.id_iv_air_member).performClick(); // single mode: kept for the energy tab
		AppDriver.settle(500);
		assertEquals(app.getCurrentGroup().getDev(0).mac, SharedPreferencesUtil.getInstance(app).getEnergySelectAir("ctl_group"));

		// The group control switch in settings turns the air tab to group mode.
		AppDriver.open(SettingActivity.class).findViewById(R.id.setting_group_control).performClick();
		members.getChildAt(1).findViewById(R.id.id_iv_air_member).performClick(); // queried: it has not reported yet
		waitFor("status query answered", () -> app.getCurrentDev().hasReportedStatus());
		// In group mode the query goes to every unit. The queue must still end with the shown
		// unit's answer and leave nothing waiting.
		assertTrue("a group's status query ends with the shown unit's answer", commandsIdle(2000));
		// The target is the opposite of the shown unit's state: 30e002 turns units on, 30e001
		// turns them off.
		String to = app.getCurrentDev().isOn ? "30e001" : "30e002";
		air.findViewById(R.id.title_main_middle).performClick();
		// One tap in group mode switches both units, and the app's copies agree.
		waitFor("every unit switched", () -> unit(LAN, "20e001").equals(to) && unit(REMOTE, "20e001").equals(to)
				&& app.getDevByMac(LAN).isOn == "30e002".equals(to) && app.getDevByMac(REMOTE).isOn == "30e002".equals(to));
	}

	@Test
	public void cloudModeShowsWeatherAndSwitchesCity() {
		AirControlActivity air = loginToAirTab("ctl_cloud", REMOTE);
		waitFor("status query answered", () -> app.getCurrentDev().hasReportedStatus());
		air.findViewById(R.id.id_cur_mode).performClick();
		air.findViewById(R.id.id_mode_cloud).performClick();
		// Picking cloud mode asks the server for weather for the current city and shows it in a
		// dialog.
		waitFor("weather dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("当前北京天气"));
		assertEquals("30e0M1", unit(REMOTE, "20e007"));
		assertTrue(app.isInCloud(REMOTE));

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button opens the city picker for a result. Its intent is replayed in a real
		// SelectCityActivity.
		Intent pick = shadowOf(air).getNextStartedActivityForResult().intent;
		SelectCityActivity select = AppDriver.open(SelectCityActivity.class, pick);
		ListView list = (ListView) select.findViewById(R.id.select_city_lv);
		// Two taps, position 1 and then position 0, end the pick with result code 5.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0);
		assertEquals(5, shadowOf(select).getResultCode());
		// The result goes back to the air tab by hand, as the system would deliver it.
		shadowOf(air).receiveResult(pick, 5, shadowOf(select).getResultIntent());
		// The picked city becomes the app's city, and the air tab sends it to the server for the
		// unit.
		String city = String.valueOf(app.city.cityId);
		waitFor("city changed on the server", () -> city.equals(server().devs.get(REMOTE).city));
	}

	@Test
	public void cloudInfoArrivingAfterTheAirTabIsGoneShowsNothing() {
		AirControlActivity air = loginToAirTab("ctl_cloudgone", REMOTE);
		waitFor("status query answered", () -> app.getCurrentDev().hasReportedStatus());
		air.findViewById(R.id.id_cur_mode).performClick();
		// The unit may still be in the cloud mode an earlier test left, so it is first put into
		// cooling.
		air.findViewById(R.id.id_mode_zhileng).performClick(); // out of the cloud mode an earlier test may have left
		waitFor("cooling", () -> unit(REMOTE, "20e007").equals("30e0M2") && app.getDevByMac(REMOTE).mode == 1);
		air.findViewById(R.id.id_cur_mode).performClick();
		air.findViewById(R.id.id_mode_cloud).performClick();
		waitFor("weather dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog weather = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button closes the weather dialog and keeps cloud mode on.
		weather.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		DeviceNet.command(REMOTE, "20e002", "25"); // the server adjusts the unit: the page waits for fresh cloud info
		waitFor("adjusted", () -> "25".equals(app.getDevByMac(REMOTE).temperature));
		air.findViewById(R.id.id_cur_mode).performClick();
		air.findViewById(R.id.id_mode_zhileng).performClick();
		waitFor("cooling", () -> unit(REMOTE, "20e007").equals("30e0M2") && app.getDevByMac(REMOTE).mode == 1);
		// cloud is picked again and the tab goes before the server's reply
		air.findViewById(R.id.id_cur_mode).performClick();
		air.findViewById(R.id.id_mode_cloud).performClick();
		((Instrumentation) ReflectionHelpers.getField(air, "mInstrumentation")).callActivityOnDestroy(air);
		AppDriver.settle(3000);
		// No new dialog appeared, so the late reply was dropped once the tab was gone.
		assertSame(weather, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void extraFunctionsReachTheUnitAndRunningCurvesStop() {
		AirControlActivity air = loginToAirTab("ctl_extra", REMOTE);
		waitFor("status query answered", () -> app.getCurrentDev().hasReportedStatus());
		synchronized (server()) {
			// The server marks a curve as running before the extras screen loads its list.
			server().running.put(REMOTE, "SYS1"); // a curve the user started earlier
		}
		air.findViewById(R.id.title_main_left).performClick();
		AdditionalActivity extra = AppDriver.next(AdditionalActivity.class);
		ToggleButton health = (ToggleButton) extra.findViewById(R.id.health_hook);
		boolean was = health.isChecked();
		health.performClick();
		// Health is function 20e00c: when it was on the unit gets 30e001, when it was off 30e002.
		waitFor("health switched", () -> unit(REMOTE, "20e00c").equals(was ? "30e001" : "30e002") && app.getCurrentDev().health != was);
		assertEquals(!was, health.isChecked());

		ListView curves = (ListView) extra.findViewById(R.id.additional_curve_list);
		waitFor("running curve listed", () -> curves.getAdapter().getCount() > 0);
		// The row of the running curve shows its check mark.
		View row = curves.getAdapter().getView(indexOf(curves, "舒适睡眠"), null, curves);
		assertEquals(View.VISIBLE, row.findViewById(R.id.curve_right_hook).getVisibility());
		extra.findViewById(R.id.sleep_curve).performClick();
		// Switching the sleep curve off stops it on the server and hides the curve list.
		waitFor("curve stopped", () -> !server().running.containsKey(REMOTE) && curves.getVisibility() == View.GONE);
	}

	@Test
	public void voicePhraseReachesTheUnitAndTheAnswerIsSpoken() {
		AirControlActivity air = loginToAirTab("ctl_voice", REMOTE);
		waitFor("status query answered", () -> app.getCurrentDev().hasReportedStatus());
		TextView spoken = (TextView) air.findViewById(R.id.tv_voice_welcom);
		air.findViewById(R.id.id_voice).performClick();
		// The first tap on voice only speaks the welcome, which disappears when done.
		waitFor("welcome spoken", () -> spoken.isShown() && spoken.getText().toString().equals(air.getString(R.string.voice_welcom)));
		waitFor("welcome ended", () -> !spoken.isShown());
		air.findViewById(R.id.id_voice).performClick();
		Dialog recogniser = ShadowDialog.getLatestDialog();
		// The recognition dialog is searched for its first text field, where the phrase is typed
		// instead of spoken.
		EditText phrase = find(recogniser.getWindow().getDecorView(), EditText.class);
		phrase.setText("打开空调制热");
		((ViewGroup) phrase.getParent()).getChildAt(1).performClick();
		// One phrase turns the unit on and sets heating.
		waitFor("unit on and heating", () -> "30e002".equals(unit(REMOTE, "20e001")) && "30e0M3".equals(unit(REMOTE, "20e007")));
		waitFor("answer spoken", () -> spoken.isShown() && spoken.getText().toString().startsWith(air.getString(R.string.cmd_exe_result_set_success)));
	}

	@Test
	public void liveLinkShowsStatusPresenceMessagesAndAlarms() {
		AirControlActivity air = loginToAirTab("ctl_live", REMOTE);
		DevStInfo dev = app.getCurrentDev();
		// A temperature other than the current one, so the pushed report is a change.
		String temp = "25".equals(dev.temperature) ? "24" : "25";
		DeviceNet.command(REMOTE, "20e002", temp); // the server sets the unit; the unit reports
		SeekBar bar = (SeekBar) air.findViewById(android.R.id.progress);
		waitFor("pushed status shown", () -> temp.equals(dev.temperature) && bar.getProgress() == Integer.parseInt(temp) - 16);

		DeviceNet.pushMessage(LONG_NOTICE);
		DeviceNet.pushMessage("滤网提醒,请清洗空调滤网");
		// Only the short message is stored, and only it raises a notification; the long notice is
		// passed over.
		waitFor("message stored and notified", () -> rows("MESSAGECONTENT=? AND MESSAGETYPE=0", "滤网提醒,请清洗空调滤网") == 1 && notifications() == 1);

		DeviceNet.alarm(REMOTE, "E1");
		TextView warnCount = (TextView) air.findViewById(R.id.air_warn_num);
		// The alarm is stored as a type-1 message for the unit, and the air tab counts it.
		waitFor("alarm stored and counted", () -> rows("MAC=? AND MESSAGETYPE=1", REMOTE) == 1 && warnCount.isShown() && "1".equals(warnCount.getText().toString()));
		// The alarm also opens the warning dialog screen, which sends stop-warn to the unit.
		AppDriver.next(AirWarnDialog.class);
		waitFor("stop-warn sent", () -> DeviceNet.alarmAcknowledged(REMOTE));
		// An alarm with no codes clears it: the unit's stored rows and the count go away.
		DeviceNet.alarm(REMOTE);
		waitFor("alarm cleared", () -> rows("MAC=?", REMOTE) == 0 && !warnCount.isShown());

		DeviceNet.setOnline(REMOTE, false);
		waitFor("offline shown", () -> air.getString(R.string.string_air_status_online_none).equals(presence(air, REMOTE)));
		DeviceNet.setOnline(REMOTE, true);
		waitFor("online", dev::isOnline);
		// Coming online makes the app start services, which must run before the tab shows the unit
		// as online.
		runServices();
		waitFor("online shown", () -> shownOnline(air, REMOTE));
	}

	@Test
	public void liveLinkComesBackAfterAServerOutage() {
		AirControlActivity air = loginToAirTab("ctl_outage", REMOTE);
		DevStInfo dev = app.getCurrentDev();
		String session = app.loginInfo.getSession();
		// The live link is known by the login's session on the server.
		waitFor("linked", () -> DeviceNet.linked(session));
		DeviceNet.setPhoneLink(false); // the server closes the link and refuses the phone for a while
		try {
			// The link stays refused for a second of the app's time; the app must keep retrying
			// until it is allowed back.
			AppDriver.settle(1000);
		} finally {
			DeviceNet.setPhoneLink(true);
		}
		waitFor("linked again", () -> DeviceNet.linked(session));
		String temp = "25".equals(dev.temperature) ? "24" : "25";
		// A status pushed after the reconnect reaches the screen, so the link is really in use
		// again.
		DeviceNet.command(REMOTE, "20e002", temp);
		SeekBar bar = (SeekBar) air.findViewById(android.R.id.progress);
		waitFor("pushed status shown", () -> temp.equals(dev.temperature) && bar.getProgress() == Integer.parseInt(temp) - 16);
	}

	@Test
	public void lanLinkCarriesCommandsAndFallsBackToTheServer() {
		// The count is taken before login, so a rise proves that the app's LAN link sends
		// keep-alives.
		int keepAlives = DeviceNet.keepAlives(LAN);
		AirControlActivity air = loginToAirTab("ctl_lan", LAN);
		DevStInfo dev = app.getCurrentDev();
		waitFor("LAN link kept alive", () -> dev.isLocal && dev.isExecutable() && DeviceNet.keepAlives(LAN) > keepAlives);
		try {
			int lan = DeviceNet.lanCommands(LAN);
			toggle(air, LAN);
			// The toggle went over the LAN link, not through the server.
			assertTrue("command over the LAN link", DeviceNet.lanCommands(LAN) > lan);
			Socket first = dev.socket; // a dropped LAN connection is rebuilt and stays the LAN link
			DeviceNet.dropLan(LAN);
			// A new socket to the same unit, still local and usable.
			waitFor("LAN link rebuilt", () -> dev.socket != first && dev.isLocal && dev.isExecutable());

			DeviceNet.setLan(LAN, false); // the unit leaves the LAN: its commands go over the server link again
			// Without the LAN the unit is still controlled, now through the server link.
			waitFor("LAN link lost, server link used", () -> !dev.isLocal && app.curDevCanOpera());
			toggle(air, LAN);
		} finally {
			// The unit rejoins the LAN even when the test fails, since other tests use it.
			DeviceNet.setLan(LAN, true);
		}
	}

	@Test
	public void messageServiceAfterExitStoresAndNotifies() {
		loginToAirTab("ctl_bg", REMOTE);
		String appSession = app.loginInfo.getSession();
		// The server link is down when the user exits, so the service must make its own connection
		// later.
		DeviceNet.setPhoneLink(false); // the server link is down while the user exits
		AppDriver.settle(1000);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The exit is refused by throwing; the app's main-thread code stops there.
				throw new SecurityException("the process ends here");
			}
		});
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The exit runs from the looper, so its queue is drained inside the guard.
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException e) {
			// System.exit(0): the app's process ends; the service runs in its own
		} finally {
			System.setSecurityManager(before);
		}
		// The service the app started before the exit now runs, as a separate process would.
		runServices();
		DeviceNet.setPhoneLink(true);
		Service bg = services.get(MessageService.class.getName());
		// The service logs in with the phone's id as its token and links under its own session.
		waitFor("logged in with the phone's token and linked", () -> SettingHandle.getPhoneId(app).equals(server().users.get("ctl_bg").token)
				&& DeviceNet.linked(ReflectionHelpers.getField(bg, "session")));
		// The server drops every phone link; the service has to reconnect by itself.
		DeviceNet.dropPhones(); // the server restarts its link
		waitFor("linked again", () -> DeviceNet.linked(ReflectionHelpers.getField(bg, "session")));

		DeviceNet.pushMessage(LONG_NOTICE);
		DeviceNet.pushMessage("系统通知,服务升级完成");
		waitFor("message stored and notified", () -> rows("MESSAGECONTENT=?", "系统通知,服务升级完成") == 1 && notifications() == 1);
		DeviceNet.alarm(REMOTE, "E1");
		// An alarm adds a second notification next to the message's.
		waitFor("alarm stored and notified", () -> rows("MAC=? AND MESSAGETYPE=1", REMOTE) == 1 && notifications() == 2);
		DeviceNet.alarm(REMOTE);
		// Clearing the alarm removes its rows and its notification, and the message's notification
		// stays.
		waitFor("alarm cleared", () -> rows("MAC=?", REMOTE) == 0 && notifications() == 1);
		// The app's own live link stopped at exit and did not come back beside the service's.
		assertFalse("the stopped live link stays closed", DeviceNet.linked(appSession));
	}

	@Test
	public void networkChangeReconnectsTheLinks() {
		AirControlActivity air = loginToAirTab("ctl_net", REMOTE);
		waitFor("status query answered", () -> app.getCurrentDev().hasReportedStatus());
		// The broadcast of a lost Wi-Fi makes the app show the units offline.
		network(false);
		waitFor("shown offline", () -> air.getString(R.string.string_air_status_online_none).equals(presence(air, REMOTE)));
		network(true);
		waitFor("resynced", () -> app.getCurrentDev().isOnline());
		// The reconnect starts services again; they run here before the tab can show the unit
		// online.
		runServices();
		waitFor("shown online again", () -> shownOnline(air, REMOTE));
		toggle(air, REMOTE);
	}

	@Test
	public void offlineLoginComesOnlineWhenTheServerIsReachable() {
		AppDriver.account("ctl_off", PASS, REMOTE);
		LoginActivity login = AppDriver.open(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_user)).setText("ctl_off");
		((EditText) login.findViewById(R.id.login_pass)).setText(PASS);
		login.findViewById(R.id.btn_login).performClick(); // an earlier login on this phone remembers the account
		AppDriver.settle(3000);
		// The first login's screens and services are cleared, so next and runServices below see
		// only those of the offline login.
		shadowOf(app).clearNextStartedActivities();
		shadowOf(app).clearStartedServices();
		DeviceNet.setLan(LAN, false); // away from home: no unit on the phone's network
		CloudServer.setReachable(false);
		try {
			login.findViewById(R.id.btn_login).performClick();
			AppDriver.settle(3000);
			main = AppDriver.next(MainTabHostActivity.class);
			assertFalse(app.isNetLogin);
			AirControlActivity air = airTab(main);
			runServices();
			// Offline, the unit is shown as absent.
			assertEquals(air.getString(R.string.string_air_status_online_none), presence(air, REMOTE));

			CloudServer.setReachable(true); // the next reachability probe gets through
			AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
			// The app schedules a reachability probe with AlarmManager, and firing it now finds
			// the server reachable.
			shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
			// The probe turns the offline login into a server login and syncs the units.
			waitFor("synced", () -> app.isNetLogin && app.hasSynced);
			runServices();
			waitFor("shown online", () -> shownOnline(air, REMOTE));
			toggle(air, REMOTE);
		} finally {
			CloudServer.setReachable(true);
			DeviceNet.setLan(LAN, true);
		}
	}

	/** Logs in through the app, opens the air tab, lets the system run the services the app started. */
	private AirControlActivity loginToAirTab(String user, String... macs) {
		AppDriver.account(user, PASS, macs);
		synchronized (server()) {
			for (String mac : macs) {
				// Cloud mode and running curves left by an earlier test for these units are
				// cleared before login.
				server().cloud.remove(mac);
				server().running.remove(mac);
			}
		}
		main = AppDriver.login(user, PASS);
		AirControlActivity air = airTab(main);
		runServices();
		// The air tab gets a second to query its units after the services start.
		AppDriver.settle(1000);
		return air;
	}

	/**
	 * Robolectric's TabHost keeps tab specs but starts no tab content: start the air tab's activity as the TabHost
	 * would, as child "0" of the main tabs.
	 */
	@SuppressWarnings("unchecked")
	private static AirControlActivity airTab(MainTabHostActivity main) {
		// Tab "0" holds the intent that TabHost would start for the air tab.
		Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("0")).getContentAsIntent();
		AirControlActivity air = Robolectric.buildActivity(AirControlActivity.class, content).setup().get();
		// mParent makes getParent return the main tabs, as for an embedded activity.
		ReflectionHelpers.setField(air, "mParent", main);
		// The record in LocalActivityManager's mActivities under id "0" lets the main tabs find
		// the air tab as that tab's activity.
		Object record = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
				ControlJobsTest.class.getClassLoader(), "android.app.LocalActivityManager$LocalActivityRecord"),
				ClassParameter.from(String.class, "0"), ClassParameter.from(Intent.class, content));
		ReflectionHelpers.setField(record, "activity", air);
		((Map<String, Object>) ReflectionHelpers.getField(main.getLocalActivityManager(), "mActivities")).put("0", record);
		AppDriver.settle(2000);
		return air;
	}

	/** Plays the system's part for the services the app started or stopped (Robolectric only records them). */
	private void runServices() {
		// Stops come first, so a service stopped and started again is created anew.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
			Service s = services.remove(i.getComponent().getClassName());
			if (s != null) {
				s.onDestroy();
			}
		}
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			String name = i.getComponent().getClassName();
			if (!services.containsKey(name)) {
				try {
					// A service is created once per class; repeated starts reach onStartCommand
					// only.
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().get());
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			// Every intent is delivered with start id 1.
			services.get(name).onStartCommand(i, 0, 1);
		}
	}

	/** The power button switches the unit and its new state comes back. */
	private void toggle(AirControlActivity air, String mac) {
		// The expected state is read before the tap: 30e002 when the unit was off and 30e001 when
		// it was on.
		boolean on = app.getDevByMac(mac).isOn;
		air.findViewById(R.id.title_main_middle).performClick();
		waitFor("switched " + mac, () -> unit(mac, "20e001").equals(on ? "30e001" : "30e002") && app.getDevByMac(mac).isOn != on);
	}

	/** The phone loses or gets back its Wi-Fi network, and Android says so. */
	private void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected and available with up, disconnected and unavailable without.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
		// The broadcast lets the app's connectivity receiver react as on a phone.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppDriver.settle(500);
	}

	/**
	 * Whether the commands (serial AsyncTasks, waiting for their answer on the test's clock) are all done within
	 * that time; a command left waiting would hold up the next test's requests.
	 */
	private static boolean commandsIdle(long millis) {
		CountDownLatch idle = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so this latch counts down only
		// after every command queued before it is done.
		AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
		// Steps of 100 ms, so 5000 allows 50 steps before it gives up.
		for (long t = 0; t < millis && idle.getCount() > 0; t += 100) {
			AppDriver.settle(100);
		}
		return idle.getCount() == 0;
	}

	/** The unit's presence text in the air tab's member bar: empty when online, "离线" when not. */
	private static String presence(AirControlActivity air, String mac) {
		return ((TextView) air.findViewById(R.id.air_members).findViewWithTag(mac)).getText().toString();
	}

	private static boolean shownOnline(AirControlActivity air, String mac) {
		// Online also needs the power button to take taps again.
		return presence(air, mac).isEmpty() && air.findViewById(R.id.title_main_middle).isClickable();
	}

	private static String unit(String mac, String code) {
		// The unit's state is comma-separated code:value pairs, so for
		// "20e001:30e002,20e007:30e0M3" the code 20e007 gives "30e0M3". An absent code gives "".
		for (String pair : DeviceNet.state(mac).split(",")) {
			if (pair.startsWith(code + ":")) {
				return pair.substring(code.length() + 1);
			}
		}
		return "";
	}

	private static CloudState server() {
		return CloudServer.state();
	}

	private int rows(String where, String arg) {
		// Counts rows in the provider's message table that match one argument; the cursor is
		// closed after counting.
		try (Cursor c = app.getContentResolver().query(HaierProvider.Message.CONTENT_URI, null, where, new String[] {arg}, null)) {
			return c.getCount();
		}
	}

	private int notifications() {
		// Counts the notifications that are showing now, so cancelled ones are not counted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	private static int imageRes(AirControlActivity air, int id) {
		// The resource id the drawable was created from, so icons can be compared by id.
		return shadowOf(((ImageView) air.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int indexOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((com.galdarix.internet.conditioner.app.bean.SleepLine) list.getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first: the view itself first, then its children in order; null when there is no
		// match.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void waitFor(String what, BooleanSupplier condition) {
		// Up to 150 rounds of 100 ms, 15 s in all. The last check makes a timeout fail with the
		// given description.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			AppDriver.settle(100);
		}
		assertTrue(what, condition.getAsBoolean());
	}
}
