/*
 * Robolectric tests that walk the app's screens to bind, list, unbind and regroup air-conditioner
 * units, and check the outcome both in the cloud state exposed by CloudServer.state() and in the
 * AppContext. Each test creates an account through AppDriver, logs in, then clicks views and hands
 * each finished screen's result to the screen that opened it with returnResult. The helpers at the
 * end set up the phone's Wi-Fi, scan results and location, switch the server off by pointing the
 * JVM-wide ProxySelector at a closed port, and poll with waitFor. tearDown undoes the proxy
 * change, cancels the app's local check timer and destroys any service started through
 * startServerLink, since these outlive a single test.
 */
package com.galdarix.internet.conditioner.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.AppDriver;
import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.bean.Dev;
import com.galdarix.internet.conditioner.app.bean.DevBind;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.WifiAdmin;
import com.galdarix.internet.conditioner.app.service.RemoteSocketService;
import com.galdarix.internet.conditioner.app.widget.AirControlPageGroup;
import com.galdarix.internet.conditioner.app.widget.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.CloudServer;
import standin.CloudState;
import standin.DeviceNet;

/** Binding and managing units (issue 9): add, offline binding, list, unbind, city, groups. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBindJobsTest {

	/**
	 * The application under test, cast so the tests can read its unit, group and city state
	 * directly.
	 */
	private AppContext app;
	/**
	 * Non-null only while serverReachable(false) is in effect; holds the ProxySelector to put
	 * back, and tearDown uses its being set to know a restore is due.
	 */
	private ProxySelector savedProxy;
	/**
	 * Every RemoteSocketService built by startServerLink; kept so tearDown can destroy them.
	 */
	private final List<ServiceController<RemoteSocketService>> services = new ArrayList<ServiceController<RemoteSocketService>>();

	@Before
	public void setUp() {
		AppDriver.start();
		app = (AppContext) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// ProxySelector.setDefault is global to the JVM, so a test that ends with the server
		// unreachable must restore it or later tests in the same JVM would fail to connect.
		if (savedProxy != null) {
			serverReachable(true);
		}
		// Stops the app's local check timer so it does not keep firing into the next test.
		app.cancelLocalCheckTimer();
		for (ServiceController<RemoteSocketService> s : services) {
			s.destroy();
		}
	}

	@Test
	public void addUnitFromSettingsBindsItAndOpensItsControlPage() {
		AppDriver.account("bindnew", "pass01", DeviceNet.DEFAULT_MACS[1]);
		phoneAtHome();
		AppDriver.login("bindnew", "pass01");
		String newMac = addUnitUpToPassword();
		BoundAirCondition bound = AppDriver.next(BoundAirCondition.class);
		// locatedIn waits for "北京市".startsWith(app.city.cityName), so the screen shows the shorter
		// city name "北京".
		assertEquals("北京", text(bound, R.id.bound_cityaddress));
		((EditText) bound.findViewById(R.id.bound_air_name)).setText("书房空调");
		bound.findViewById(R.id.bound_air_trans).performClick();
		bound.findViewById(R.id.iv_select_group).performClick();
		ListView groups = (ListView) bound.findViewById(R.id.group_list);
		// The last row of the group list is the entry for making a new group, which reveals the
		// group name field and its add button.
		int last = groups.getAdapter().getCount() - 1;
		groups.getAdapter().getView(last, null, groups).findViewById(R.id.id_item).performClick();
		((EditText) bound.findViewById(R.id.et_group_name)).setText("书房");
		bound.findViewById(R.id.btn_add_group).performClick();
		bound.findViewById(R.id.title_child_right).performClick();
		// After the user confirms, the app moves the phone back to the home network; phoneJoins
		// waits for that and announces the connection.
		phoneJoins("HomeWiFi");
		// The screen finishes only after the binding has gone through, so the server checks below
		// run on the finished upload.
		waitFor(bound::isFinishing);

		// The server records the binding under the new unit's MAC, with its owner, group id and
		// city code.
		CloudState.Dev onServer = CloudServer.state().devs.get(newMac);
		assertEquals("bindnew", onServer.owner);
		assertEquals("书房", CloudServer.state().groups.get(onServer.group).name);
		assertEquals("101010100", onServer.city);
		// The unit can only report its status once the socket service the app asked for is
		// actually running.
		startServerLink();
		AppDriver.next(MainTabHostActivity.class);
		AppDriver.open(AirControlActivity.class);
		waitFor(() -> app.getDevByMac(newMac).hasReportedStatus());
		assertEquals(newMac, app.getCurrentDev().mac);
		assertEquals("书房", app.getCurrentGroup().getGroupName());
	}

	@Test
	public void bindingWhileOfflineIsKeptAndUploadedAtNextLogin() {
		AppDriver.account("bindoff", "pass02", "ACCF23B20001");
		phoneAtHome();
		AppDriver.login("bindoff", "pass02");
		// The first login succeeded online; the second, with the server unreachable, is expected
		// to fall back to an offline login.
		serverReachable(false);
		AppDriver.login("bindoff", "pass02");
		assertFalse(app.isNetLogin);
		String newMac = addUnitUpToPassword();

		// Offline, the flow goes to the separate group chooser screen rather than the list inside
		// BoundAirCondition used in the online test.
		BoundAirConditionGroup chooser = AppDriver.next(BoundAirConditionGroup.class);
		chooser.findViewById(R.id.bound_addgroup).performClick();
		BoundAirConditionAddGroup addGroup = AppDriver.next(BoundAirConditionAddGroup.class);
		((EditText) addGroup.findViewById(R.id.bound_groupname)).setText("客房");
		addGroup.findViewById(R.id.title_child_right).performClick();
		// The add-group screen was opened for a result; handing it back makes the chooser show and
		// select the new group.
		returnResult(chooser, addGroup);
		chooser.findViewById(R.id.title_child_right).performClick();
		// Two confirmations follow: the first dialog, then a later one titled "空调匹配", after which
		// the app starts the login screen.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "空调匹配".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Without a server, the binding is stored in shared preferences under the user name, with
		// the group name and the unit's MAC as id.
		ArrayList<DevBind> kept = SharedPreferencesUtil.getInstance(app).restoreSerializable4DevBind("bindoff");
		assertEquals("客房", kept.get(0).groupName);
		assertEquals(newMac, kept.get(0).devs.get(0).getId());

		// Logging in again with the server back uploads the kept binding, creates the group on the
		// server and then empties the kept list.
		serverReachable(true);
		AppDriver.login("bindoff", "pass02");
		CloudState.Dev onServer = CloudServer.state().devs.get(newMac);
		assertEquals("bindoff", onServer.owner);
		assertEquals("客房", CloudServer.state().groups.get(onServer.group).name);
		assertEquals("101010100", onServer.city);
		assertEquals("客房", app.getDevByMac(newMac).groupName);
		assertTrue(SharedPreferencesUtil.getInstance(app).restoreSerializable4DevBind("bindoff").isEmpty());
	}

	@Test
	public void unitListShowsEveryUnitAndRefusesAddingPastSixteen() {
		String[] macs = new String[16];
		for (int i = 0; i < macs.length; i++) {
			// Four upper-case hex digits per index, e.g. i = 15 gives "ACCF23B3000F".
			macs[i] = String.format("ACCF23B3%04X", i);
		}
		AppDriver.account("bindlist", "pass03", macs);
		AppDriver.login("bindlist", "pass03");
		SetAirManagerActivity list = airManager();
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.content);
		assertEquals(16, rows.getChildCount());
		// Rows are found by the unit's MAC as tag; the unit with MAC ending "000F" is listed under
		// the default name "空调0F".
		assertEquals("空调0F", ((TextView) ((View) rows.findViewWithTag(macs[15]).getParent()).findViewById(R.id.air_name)).getText().toString());
		// Cleared first so that a null next activity proves the add screen was never started.
		shadowOf(app).clearNextStartedActivities();
		list.findViewById(R.id.title_child_right).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		// At sixteen units the add button shows a dialog whose message names the limit instead of
		// opening the add screen.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("16"));
	}

	@Test
	public void unbindingTheLastUnitReturnsToLogin() {
		AppDriver.account("bindgone", "pass04", "ACCF23B40001");
		AppDriver.login("bindgone", "pass04");
		SetAirEditor editor = editor("ACCF23B40001");
		// Unbinding asks for confirmation; the positive button sends the request to the server.
		editor.findViewById(R.id.air_unbind).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(editor::isFinishing);
		assertFalse(CloudServer.state().devs.containsKey("ACCF23B40001"));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Masking with the flag checks that this bit is set while ignoring any other flags on the
		// intent.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void changingTheCityTakesProvinceThenCity() {
		AppDriver.account("bindcity", "pass05", "ACCF23B50001");
		AppDriver.login("bindcity", "pass05");
		SetAirEditor editor = editor("ACCF23B50001");
		assertEquals("北京", text(editor, R.id.air_address));
		serverReachable(false); // the change cannot reach the server: the old city comes back and the user is told
		// The same list first shows provinces and then the cities of the picked province, so two
		// item clicks make one choice.
		editor.findViewById(R.id.set_air_selectaddress).performClick();
		SelectCityActivity down = AppDriver.next(SelectCityActivity.class);
		((ListView) down.findViewById(R.id.select_city_lv)).performItemClick(null, 1, 1);
		((ListView) down.findViewById(R.id.select_city_lv)).performItemClick(null, 0, 0);
		// The failed change is reported with a toast and the label keeps the old city.
		returnResult(editor, down);
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("北京", text(editor, R.id.air_address));
		serverReachable(true);
		editor.findViewById(R.id.set_air_selectaddress).performClick();
		SelectCityActivity select = AppDriver.next(SelectCityActivity.class);
		ListView lv = (ListView) select.findViewById(R.id.select_city_lv);
		lv.performItemClick(null, 1, 1);
		// After the province pick, the title has switched to the city prompt, which shows the list
		// now holds cities.
		assertEquals(select.getString(R.string.select_city), text(select, R.id.title_child_text));
		lv.performItemClick(null, 0, 0);
		returnResult(editor, select);
		CloudState.Dev onServer = CloudServer.state().devs.get("ACCF23B50001");
		// The server and app copies of the city are updated asynchronously, so both are polled
		// rather than read once.
		waitFor(() -> "101020100".equals(onServer.city));
		assertEquals("10102", onServer.province);
		assertEquals("上海", text(editor, R.id.air_address));
		waitFor(() -> "101020100".equals(app.getDevByMac("ACCF23B50001").city));
	}

	@Test
	public void unitMovesToANewGroupAndBackToTheDefaultGroup() {
		AppDriver.account("bindmove", "pass06", "ACCF23B60001", "ACCF23B60002");
		AppDriver.login("bindmove", "pass06");
		SetAirEditor editor = editor("ACCF23B60001");
		editor.findViewById(R.id.bound_air_group).performClick();
		AirSelectGroup select = AppDriver.next(AirSelectGroup.class);
		ViewGroup rows = (ViewGroup) select.findViewById(R.id.id_parent);
		// The chooser's last row opens the screen for naming a new group.
		rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.id_item).performClick();
		AddNewAirGroup add = AppDriver.next(AddNewAirGroup.class);
		((EditText) add.findViewById(R.id.id_content)).setText("阳台");
		add.findViewById(R.id.title_child_right).performClick();
		// Once the new group is made, the chooser shows a row tagged with its name.
		returnResult(select, add);
		CloudState.Dev onServer = CloudServer.state().devs.get("ACCF23B60001");
		rows.findViewWithTag("阳台").findViewById(R.id.id_item).performClick();
		waitFor(() -> "阳台".equals(app.getDevByMac("ACCF23B60001").groupName));
		assertEquals("阳台", CloudServer.state().groups.get(onServer.group).name);
		rows.findViewWithTag("默认组").findViewById(R.id.id_item).performClick();
		waitFor(() -> "默认组".equals(app.getDevByMac("ACCF23B60001").groupName));
		// The default group is stored on the server as an empty group id.
		assertEquals("", onServer.group);
		// Moving the unit back left the new group empty, and no group owned by this user may
		// remain on the server.
		for (CloudState.Group g : CloudServer.state().groups.values()) {
			assertFalse(g.owner.equals("bindmove"));
		}
		select.findViewById(R.id.title_child_left).performClick();
		returnResult(editor, select);
		assertEquals("默认组", text(editor, R.id.air_group_name));
		// Locally only the default group is left after the empty group is gone.
		assertEquals(1, app.gloableGroupList.size());
	}

	@Test
	public void groupIsRenamedFilledEmptiedCreatedAndDeletedFromTheControlScreen() {
		String[] macs = {"ACCF23B70001", "ACCF23B70002", "ACCF23B70003"};
		// With grouped = 2, macs[0] and macs[1] start in "客厅" and macs[2] starts in the default
		// group.
		AirControlWarnActivity edit = editGroupOf("bindgrp", "pass07", macs, 2);
		CloudState s = CloudServer.state();
		EditText name = (EditText) edit.findViewById(R.id.group_name);
		assertEquals("客厅", name.getText().toString());

		// Renaming and saving updates both the server group and the app's copy of each member's
		// group name.
		name.setText("主卧");
		edit.findViewById(R.id.title_child_right).performClick();
		waitFor(() -> "主卧".equals(app.getDevByMac(macs[0]).groupName));
		assertEquals("主卧", s.groups.get("bindgrp-1").name);
		// Saving is followed by a dialog that is dismissed with its negative button so the editor
		// stays open.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		// Tapping a unit outside the group adds it; tapping a member removes it to the default
		// group.
		tapUnit(edit, macs[2]);
		waitFor(() -> "主卧".equals(app.getDevByMac(macs[2]).groupName));
		assertEquals("bindgrp-1", s.devs.get(macs[2]).group);
		tapUnit(edit, macs[0]);
		waitFor(() -> "默认组".equals(app.getDevByMac(macs[0]).groupName));
		assertEquals("", s.devs.get(macs[0]).group);
		// The name is changed without saving, then a unit is tapped; the group the server records
		// for macs[1] must carry the typed name.
		name.setText("书房");
		tapUnit(edit, macs[1]);
		waitFor(() -> "书房".equals(app.getDevByMac(macs[1]).groupName));
		assertEquals("书房", s.groups.get(s.devs.get(macs[1]).group).name);
		// Deleting the group removes it from the server and sends its remaining members, here
		// macs[2], back to the default group.
		edit.findViewById(R.id.group_delete).performClick();
		waitFor(edit::isFinishing);
		assertNull(s.groups.get("bindgrp-1"));
		assertEquals("", s.devs.get(macs[2]).group);
		assertEquals("默认组", app.getDevByMac(macs[2]).groupName);
	}

	@Test
	public void aGroupAddedAfterAMoveLeavesTheHookOnTheUnitsNewGroup() {
		AppDriver.account("bindhook", "pass10", "ACCF23BA0001", "ACCF23BA0002");
		CloudState s = CloudServer.state();
		// The shared cloud state is locked while it is edited, as in the other setup blocks.
		synchronized (s) {
			CloudState.Group g = new CloudState.Group();
			g.id = "bindhook-1";
			g.owner = "bindhook";
			g.name = "客厅";
			s.groups.put(g.id, g);
			s.devs.get("ACCF23BA0002").group = g.id;
		}
		AppDriver.login("bindhook", "pass10");
		editor("ACCF23BA0001").findViewById(R.id.bound_air_group).performClick();
		// the system hands the chooser its own copy of the unit, as it does on a phone
		Parcel sent = Parcel.obtain();
		shadowOf(app).getNextStartedActivity().writeToParcel(sent, 0);
		// The parcel must be rewound before reading, or createFromParcel would start past the
		// written data.
		sent.setDataPosition(0);
		AirSelectGroup select = AppDriver.open(AirSelectGroup.class, Intent.CREATOR.createFromParcel(sent));
		sent.recycle();
		ViewGroup rows = (ViewGroup) select.findViewById(R.id.id_parent);
		// The unit moves into "客厅", the group the second unit was already in.
		rows.findViewWithTag("客厅").findViewById(R.id.id_item).performClick();
		waitFor(() -> "客厅".equals(app.getDevByMac("ACCF23BA0001").groupName));
		// Afterwards a new group "书房" is created from the chooser's last row.
		rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.id_item).performClick();
		AddNewAirGroup add = AppDriver.next(AddNewAirGroup.class);
		((EditText) add.findViewById(R.id.id_content)).setText("书房");
		add.findViewById(R.id.title_child_right).performClick();
		returnResult(select, add);
		// Creating a group must not move the hook: it stays on the unit's current group and the
		// new row shows none.
		assertEquals(View.VISIBLE, rows.findViewWithTag("客厅").findViewById(R.id.id_hook).getVisibility());
		assertEquals(View.INVISIBLE, rows.findViewWithTag("书房").findViewById(R.id.id_hook).getVisibility());
	}

	@Test
	public void deletingAGroupTheServerNoLongerHasEndsTheWaitAndSaysSo() {
		String[] macs = {"ACCF23BB0001", "ACCF23BB0002"};
		AirControlWarnActivity edit = editGroupOf("binddel", "pass11", macs, 1);
		CloudState s = CloudServer.state();
		assertEquals("客厅", ((EditText) edit.findViewById(R.id.group_name)).getText().toString());
		synchronized (s) { // deleted from another phone meanwhile
			s.groups.remove("binddel-1");
			s.devs.get(macs[0]).group = "";
		}
		// The delete targets a group the server no longer has.
		edit.findViewById(R.id.group_delete).performClick();
		// The app must end its wait with a dialog naming the missing group and leave no progress
		// dialog showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("分组不存在", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
	}

	@Test
	public void aSixteenthGroupMadeOnTheTailPageGetsAnOrdinaryPage() {
		String[] macs = new String[16];
		for (int i = 0; i < macs.length; i++) {
			macs[i] = String.format("ACCF23BC%04X", i);
		}
		AppDriver.account("bindfull", "pass12", macs);
		CloudState s = CloudServer.state();
		synchronized (s) { // fourteen groups of one unit each; the default group holds the other two
			// Indices 1 to 14 make fourteen groups, so with the default group there are fifteen
			// and macs[0] and macs[15] stay ungrouped.
			for (int i = 1; i < 15; i++) {
				CloudState.Group g = new CloudState.Group();
				g.id = "bindfull-" + i;
				g.owner = "bindfull";
				g.name = "组" + i;
				s.groups.put(g.id, g);
				s.devs.get(macs[i]).group = g.id;
			}
		}
		AppDriver.login("bindfull", "pass12");
		// Built through a controller so the screen can be paused and resumed around the group
		// editor, as the system would do.
		ActivityController<AirControlActivity> screen = Robolectric.buildActivity(AirControlActivity.class).setup();
		AppDriver.settle();
		AirControlActivity control = screen.get();
		ViewPager pager = ((AirControlPageGroup) control.findViewById(R.id.air_control_page_group)).getViewPager();
		pager.setCurrentItem(15); // the page for a new group
		// The pager is given time to settle on the page before its button is used.
		AppDriver.settle(300);
		control.findViewById(R.id.add_new_group).performClick();
		// Paused as it would be when the editor covers it.
		screen.pause();
		AirControlWarnActivity edit = AppDriver.next(AirControlWarnActivity.class);
		((EditText) edit.findViewById(R.id.group_name)).setText("书房");
		tapUnit(edit, macs[0]);
		// Tapping a unit creates "书房" with macs[0] in it, bringing the count to sixteen groups.
		waitFor(() -> app.gloableGroupList.size() == 16);
		edit.findViewById(R.id.title_child_left).performClick();
		// On resume the pages are rebuilt; page 15 must now be an ordinary page for "书房" rather
		// than the new-group page.
		screen.resume();
		AppDriver.settle(300);
		pager.setCurrentItem(15);
		AppDriver.settle(300);
		assertEquals("书房", text(control, R.id.title_main_right));
	}

	@Test
	public void backOnTheAddScreenAsksFirstThenTakesThePhoneHome() {
		AppDriver.account("bindback", "pass08", "ACCF23B80001");
		phoneAtHome();
		AppDriver.login("bindback", "pass08");
		// The add screen is reached from Settings, air manage, then the title's right button.
		airManager().findViewById(R.id.title_child_right).performClick();
		SetAirManageAdd add = AppDriver.next(SetAirManageAdd.class);
		locatedIn(add, "北京市");
		phoneJoins("Haier-uAC");
		ListView networks = (ListView) add.findViewById(R.id.bound_lv);
		waitFor(() -> networks.getAdapter() != null);
		// A full back press, key down then key up, is sent as the hardware key would.
		add.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		add.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The first back press only asks; the screen is still open.
		assertFalse(add.isFinishing());
		assertEquals(add.getString(R.string.warn_leave_bound_process),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(add.isFinishing());
		// Leaving the add screen must return the phone to its saved home network; plainSsid
		// compares the bare name whatever quoting the SSID carries.
		assertEquals("HomeWiFi", WifiAdmin.plainSsid(wifi().getConnectionInfo().getSSID()));
	}

	@Test
	public void keptBindingsGroupIsOfferedOnceAndTheNextUnitBoundIntoItIsUploadedWithIt() {
		AppDriver.account("bindkeep", "pass09", "ACCF23B90001");
		phoneAtHome();
		AppDriver.login("bindkeep", "pass09");
		// a unit configured earlier whose upload failed: its binding is kept
		DevBind kept = new DevBind();
		// The earlier unit's binding, group "客房" with MAC ACCF23B90002, is saved as if its upload
		// had failed.
		kept.groupName = "客房";
		Dev earlier = new Dev();
		earlier.setId("ACCF23B90002");
		kept.addDev(earlier);
		SharedPreferencesUtil.getInstance(app).saveSerializable4DevBind("bindkeep", new ArrayList<DevBind>(List.of(kept)));
		String newMac = addUnitUpToPassword();
		BoundAirCondition bound = AppDriver.next(BoundAirCondition.class);
		((EditText) bound.findViewById(R.id.bound_air_name)).setText("客房空调");
		bound.findViewById(R.id.iv_select_group).performClick();
		ListView groups = (ListView) bound.findViewById(R.id.group_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < groups.getAdapter().getCount(); i++) {
			names.add(((Group) groups.getAdapter().getItem(i)).getGroupName());
		}
		// The kept group is listed once, ahead of the default group and the add-group entry.
		assertEquals(List.of("客房", "默认组", bound.getString(R.string.add_group)), names);
		// Row 0 is the kept group "客房"; binding the new unit into it uploads the kept unit as
		// well.
		groups.getAdapter().getView(0, null, groups).findViewById(R.id.id_item).performClick();
		bound.findViewById(R.id.title_child_right).performClick();
		phoneJoins("HomeWiFi");
		waitFor(bound::isFinishing);
		CloudState s = CloudServer.state();
		assertEquals("客房", s.groups.get(s.devs.get(newMac).group).name);
		// Both units end up in the same server group.
		assertEquals(s.devs.get(newMac).group, s.devs.get("ACCF23B90002").group);
	}

	@Test
	public void searchTimingOutAfterTheScreenCameBackShowsItsPrompt() {
		AppDriver.account("bindwait", "pass10", "ACCF23BA0001");
		phoneAtHome();
		AppDriver.login("bindwait", "pass10");
		// the unit's own network is out of the phone's reach
		shadowOf(wifi()).setScanResults(List.of());
		// Scan results are empty, so the search for the unit's network cannot succeed.
		airManager().findViewById(R.id.title_child_right).performClick();
		// Built through a controller so the pause, stop, restart and resume round below can be
		// driven.
		ActivityController<SetAirManageAdd> c = Robolectric.buildActivity(SetAirManageAdd.class,
				shadowOf(app).getNextStartedActivity()).setup();
		AppDriver.settle();
		SetAirManageAdd add = c.get();
		locatedIn(add, "北京市");
		// the user looks at another app for a moment and comes back while the search goes on
		c.pause().stop().restart().resume();
		// Runs the main looper 61 seconds ahead so that delayed timeout messages fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		assertTrue(prompt.isShowing());
		assertEquals(add.getString(R.string.prompt_msg_connect_haier_uac_time_out), shadowOf(prompt).getMessage().toString());
	}

	@Test
	public void configTimingOutAfterTheCityWasChosenShowsItsPrompt() {
		AppDriver.account("bindcfg", "pass11", "ACCF23BB0001");
		phoneAtHome();
		AppDriver.login("bindcfg", "pass11");
		addUnitUpToPassword();
		ActivityController<BoundAirCondition> c = Robolectric.buildActivity(BoundAirCondition.class,
				shadowOf(app).getNextStartedActivity()).setup();
		AppDriver.settle();
		BoundAirCondition bound = c.get();
		bound.findViewById(R.id.bound_airbound_selectcity).performClick();
		// Paused and stopped while the city list covers it.
		c.pause().stop();
		SelectCityActivity select = AppDriver.next(SelectCityActivity.class);
		ListView lv = (ListView) select.findViewById(R.id.select_city_lv);
		lv.performItemClick(null, 1, 1);
		lv.performItemClick(null, 0, 0);
		c.restart();
		// The result is delivered between restart and resume, the order in which Android calls
		// onActivityResult before onResume.
		returnResult(bound, select);
		c.resume();
		assertEquals("上海", text(bound, R.id.bound_cityaddress));
		((EditText) bound.findViewById(R.id.bound_air_name)).setText("客厅空调");
		bound.findViewById(R.id.title_child_right).performClick();
		// the phone never gets back on line, so the configuration times out
		AppDriver.settle(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		assertTrue(prompt.isShowing());
		assertEquals(bound.getString(R.string.prompt_connect_time_out), shadowOf(prompt).getTitle().toString());
	}

	// ---- the phone and the user's way through the screens

	private WifiManager wifi() {
		return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	/** The phone is on its home Wi-Fi (saved), sees the unit's own network, and has a position fix. */
	private void phoneAtHome() {
		WifiConfiguration home = new WifiConfiguration();
		// WifiConfiguration expects a plain-text SSID wrapped in double quotes.
		home.SSID = "\"HomeWiFi\"";
		WifiManager wm = wifi();
		wm.setWifiEnabled(true);
		// addNetwork returns the network id, which is enabled with the others disabled before
		// reconnecting.
		wm.enableNetwork(wm.addNetwork(home), true);
		wm.reconnect();
		// The unit's own access point shows up in scans.
		shadowOf(wm).setScanResults(List.of(ShadowScanResult.newInstance("Haier-uAC", "02:00:00:00:01:01", "[ESS]", -45, 2412)));
		// Location permissions are granted so the app may read the last known position set below.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// Makes Geocoder.isPresent() report true, so the app tries to name the city from the
		// position.
		ShadowGeocoder.setIsPresent(true);
	}

	/** The geocoder of the screen's location client names the city; waits until the screen has taken it. */
	private void locatedIn(SetAirManageAdd add, String city) {
		Address a = new Address(Locale.SIMPLIFIED_CHINESE);
		a.setLocality(city);
		// The geocoder is reached through the screen's private location client fields and given
		// the address to return.
		Object client = ReflectionHelpers.getField(add, "mLocationClient");
		Geocoder geocoder = ReflectionHelpers.getField(client, "mGeocoder");
		shadowOf(geocoder).setFromLocation(List.of(a));
		// Passing "北京市" succeeds once the app's city name is a prefix of it, such as "北京".
		waitFor(() -> app.city != null && city.startsWith(app.city.cityName));
	}

	/** Once the app has asked the phone to join the network, the phone is on it and says so. */
	private void phoneJoins(String ssid) {
		// Waits until the app has asked the phone to join this network, as shown by the connection
		// info.
		waitFor(() -> ssid.equals(WifiAdmin.plainSsid(wifi().getConnectionInfo().getSSID())));
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Both the Wi-Fi state change and the general connectivity broadcast are sent, so the app
		// hears of the connection whichever one it listens for.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		AppDriver.settle(300);
	}

	/**
	 * The Settings tab, then "air manage". Under Robolectric the tab host does not create its tab
	 * screens, so the tab's screen is opened as the tab would open it.
	 */
	private SetAirManagerActivity airManager() {
		AppDriver.open(SettingActivity.class).findViewById(R.id.setting_air_manage).performClick();
		return AppDriver.next(SetAirManagerActivity.class);
	}

	/**
	 * Settings, air manage, add: the city is located, the phone finds and joins the unit's network,
	 * the unit lists the networks it sees, the user picks the home network and types its password.
	 * Gives the new unit's MAC.
	 */
	private String addUnitUpToPassword() {
		airManager().findViewById(R.id.title_child_right).performClick();
		SetAirManageAdd add = AppDriver.next(SetAirManageAdd.class);
		locatedIn(add, "北京市");
		phoneJoins("Haier-uAC");
		ListView networks = (ListView) add.findViewById(R.id.bound_lv);
		// The unit lists the two networks it sees; row 0 must be the home network.
		waitFor(() -> networks.getAdapter() != null && networks.getAdapter().getCount() == 2);
		View home = networks.getAdapter().getView(0, null, networks);
		assertEquals("HomeWiFi", ((TextView) home.findViewById(R.id.wifi_name)).getText().toString());
		// Picking the home network opens the password screen.
		networks.performItemClick(home, 0, 0);
		BoundSendPassWord pwd = AppDriver.next(BoundSendPassWord.class);
		((EditText) pwd.findViewById(R.id.bound_sendpwd_password)).setText("home-secret");
		pwd.findViewById(R.id.title_child_right).performClick();
		// The MAC of the unit just configured, as recorded by the app.
		return app.devInfo.mac;
	}

	/** The unit's row in "air manage", tapped: its editor. */
	private SetAirEditor editor(String mac) {
		// Each row in the unit list is tagged with the unit's MAC.
		airManager().findViewById(R.id.content).findViewWithTag(mac).performClick();
		return AppDriver.next(SetAirEditor.class);
	}

	/** The user owns the units, the first of them in group "客厅", and opens that group's editor from its page. */
	private static AirControlWarnActivity editGroupOf(String user, String pass, String[] macs, int grouped) {
		AppDriver.account(user, pass, macs);
		CloudState s = CloudServer.state();
		synchronized (s) {
			CloudState.Group g = new CloudState.Group();
			// The group id is the user name plus "-1", e.g. "bindgrp-1".
			g.id = user + "-1";
			g.owner = user;
			g.name = "客厅";
			s.groups.put(g.id, g);
			// Only the first grouped MACs join the group; the rest stay in the default group.
			for (int i = 0; i < grouped; i++) {
				s.devs.get(macs[i]).group = g.id;
			}
		}
		AppDriver.login(user, pass);
		AirControlActivity control = AppDriver.open(AirControlActivity.class);
		((AirControlPageGroup) control.findViewById(R.id.air_control_page_group)).getViewPager().setCurrentItem(1);
		AppDriver.settle(300);
		// Page 1 shows the group, and the title's right button opens its editor.
		control.findViewById(R.id.title_main_right).performClick();
		return AppDriver.next(AirControlWarnActivity.class);
	}

	private static void tapUnit(AirControlWarnActivity edit, String mac) {
		// The unit's tile is tagged with its MAC; its background view takes the tap.
		edit.findViewById(R.id.airs).findViewWithTag(mac).findViewById(R.id.air_bg).performClick();
	}

	private static void clickDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A missing dialog fails as an assertion here rather than as a null pointer on the button.
		assertNotNull(dialog);
		dialog.getButton(button).performClick();
		AppDriver.settle(300);
	}

	/** The screen that was opened for a result has finished; its caller gets the result. */
	private static void returnResult(Activity caller, Activity callee) {
		// Only a finished screen has a final result to hand back.
		assertTrue(callee.isFinishing());
		// The callee's own starting intent identifies which request the result answers.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		AppDriver.settle(300);
	}

	/** While unreachable, the app's requests to the cloud server fail to connect, as with the server down. */
	private void serverReachable(boolean reachable) {
		// Putting back the saved selector and clearing the field marks the server as reachable
		// again.
		if (reachable) {
			ProxySelector.setDefault(savedProxy);
			savedProxy = null;
			return;
		}
		savedProxy = ProxySelector.getDefault();
		// Port 0 takes a free loopback port; the socket is closed when the try block ends, so the
		// proxy points at a port with no listener and connections made through the default
		// selector are refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), closed.getLocalPort())));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The system runs the server link the app asked for last. */
	private void startServerLink() {
		Intent last = null;
		// Scans every started service intent and keeps the last one for RemoteSocketService.
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			if (RemoteSocketService.class.getName().equals(i.getComponent().getClassName())) {
				last = i;
			}
		}
		assertNotNull(last);
		// Created and started with flags 0 and start id 1, then kept so tearDown can destroy it.
		services.add(Robolectric.buildService(RemoteSocketService.class, last).create().startCommand(0, 1));
		AppDriver.settle(500);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void waitFor(BooleanSupplier condition) {
		// At most 200 rounds of AppDriver.settle(100), stopping early once the condition holds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			AppDriver.settle(100);
		}
		// Evaluated once more, so a condition still false after the last round fails the test.
		assertTrue(condition.getAsBoolean());
	}
}
