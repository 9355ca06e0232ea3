/*
 * Runs the family-member screens end to end under Robolectric. Each test seeds accounts, owner
 * links and per-unit function grants directly in CloudServer's state, logs in through AppDriver,
 * and clicks through the list, add, assign and function screens. It then checks both the views and
 * the grants held on the server. Every helper that reads or writes that state holds the state
 * object's monitor. Results from a finished child screen reach its parent only through returnTo,
 * and the parent's rows are checked after that call.
 */
package com.galdarix.internet.conditioner.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.AppDriver;
import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import standin.CloudServer;
import standin.CloudState;
import standin.DeviceNet;

/** Family members: list, add a sub-user, assign units, grant functions, and what a sub-user then sees. */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {

	private static final String MAC0 = DeviceNet.DEFAULT_MACS[0], MAC1 = DeviceNet.DEFAULT_MACS[1];

	@Before
	public void setUp() {
		AppDriver.start();
	}

	@Test
	public void accountScreenRowListsMembersWithTheirUnitCounts() {
		// The owner holds both units; fam1a gets every function on each, and fam1b gets nothing,
		// so the rows should read 2 and 0 units.
		AppDriver.account("fam1", "secret1", MAC0, MAC1);
		grant(member("fam1", "fam1a"), MAC0, CloudState.FUNCTIONS);
		grant(member("fam1", "fam1a"), MAC1, CloudState.FUNCTIONS);
		member("fam1", "fam1b");
		AppDriver.login("fam1", "secret1");
		// Reaches the member list through the account screen's authority row, so that click path
		// is covered too.
		AppDriver.open(SetUserManagerActivity.class).findViewById(R.id.set_authority).performClick();
		SetAuthorityActivity list = AppDriver.next(SetAuthorityActivity.class);
		assertEquals("2台", text(row(list, "fam1a"), R.id.id_dev_amount));
		assertEquals("0台", text(row(list, "fam1b"), R.id.id_dev_amount));
	}

	@Test
	public void addSubUserRefusesAnEmptyNameThenReloadsTheList() {
		AppDriver.account("fam2", "secret1", MAC0);
		AppDriver.account("fam2s", "secret1");
		AppDriver.login("fam2", "secret1");
		SetAuthorityActivity list = AppDriver.open(SetAuthorityActivity.class);
		list.findViewById(R.id.title_child_right).performClick();
		SetAuthoritySubUser add = AppDriver.next(SetAuthoritySubUser.class);
		add.findViewById(R.id.id_add).performClick();
		// An empty name is refused with a dialog, and the add screen must stay open for a second
		// try.
		assertEquals("必须输入用户名", alert());
		assertFalse(add.isFinishing());
		((EditText) add.findViewById(R.id.id_content)).setText("fam2s");
		add.findViewById(R.id.id_add).performClick();
		// Lets the add request finish before checking that the screen closed and that the server
		// linked the new member to the owner.
		AppDriver.settle();
		assertTrue(add.isFinishing());
		assertEquals("fam2", user("fam2s").master);
		returnTo(list, add);
		// The list only shows the new member after the add screen's result is handed back, and a
		// fresh member has no units.
		assertEquals("0台", text(row(list, "fam2s"), R.id.id_dev_amount));
	}

	@Test
	public void assignAndTakeBackUnitsOfAMemberWhoHasNone() {
		AppDriver.account("fam3", "secret1", MAC0, MAC1);
		CloudState.User m = member("fam3", "fam3m");
		AppDriver.login("fam3", "secret1");
		SetAuthorityActivity list = AppDriver.open(SetAuthorityActivity.class);
		row(list, "fam3m").findViewById(R.id.id_authority_ll).performClick();
		SetAuthorityAssign assign = AppDriver.next(SetAuthorityAssign.class);
		View unit = unitRow(assign, MAC0);
		View hook = unit.findViewById(R.id.id_hook);
		// The hook is hidden because fam3m starts with no grants at all.
		assertEquals(View.INVISIBLE, hook.getVisibility());
		// the functions of a unit not yet assigned are refused
		unit.findViewById(R.id.id_next_arrow).performClick();
		assertEquals(list.getString(R.string.string_msg_assign_authority_error), alert());
		// A refused arrow tap must start no function screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Each tap on the row toggles the assignment: on, off, then on again. So the member ends
		// with one unit, and the list below reads 1.
		unit.findViewById(R.id.id_item).performClick();
		AppDriver.settle();
		assertEquals(View.VISIBLE, hook.getVisibility());
		assertTrue(grants(m).containsKey(MAC0));
		unit.findViewById(R.id.id_item).performClick();
		AppDriver.settle();
		assertEquals(View.INVISIBLE, hook.getVisibility());
		assertFalse(grants(m).containsKey(MAC0));
		unit.findViewById(R.id.id_item).performClick();
		AppDriver.settle();
		assign.findViewById(R.id.title_child_left).performClick();
		returnTo(list, assign);
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.id_parent);
		// Only fam3m's row exists, so the refresh after returning must not duplicate rows.
		assertEquals(1, rows.getChildCount());
		assertEquals("1台", text(row(list, "fam3m"), R.id.id_dev_amount));
	}

	@Test
	public void grantAndRevokeFunctionsOfAnAssignedUnit() {
		AppDriver.account("fam4", "secret1", MAC0);
		CloudState.User m = member("fam4", "fam4m");
		// Every function except 20e00e, so the screen opens with most hooks shown.
		Set<String> given = new LinkedHashSet<String>(CloudState.FUNCTIONS);
		given.remove("20e00e");
		grant(m, MAC0, given);
		AppDriver.login("fam4", "secret1");
		SetAuthorityActivity list = AppDriver.open(SetAuthorityActivity.class);
		row(list, "fam4m").findViewById(R.id.id_authority_ll).performClick();
		SetAuthorityAssign assign = AppDriver.next(SetAuthorityAssign.class);
		unitRow(assign, MAC0).findViewById(R.id.id_next_arrow).performClick();
		SetAuthorityFunction functions = AppDriver.next(SetAuthorityFunction.class);
		// yyqx starts hooked because it is granted, and humi starts empty.
		assertEquals(R.drawable.right_hook, image(functions, R.id.iv_yyqx));
		assertEquals("睡眠曲线", functions.findViewById(R.id.yyqx).getContentDescription());
		assertEquals(R.drawable.right_hook_null, image(functions, R.id.iv_humi));
		functions.findViewById(R.id.humi).performClick();
		functions.findViewById(R.id.yyqx).performClick();
		assertEquals(R.drawable.right_hook, image(functions, R.id.iv_humi));
		assertEquals(R.drawable.right_hook_null, image(functions, R.id.iv_yyqx));
		functions.findViewById(R.id.title_child_left).performClick();
		returnTo(assign, functions);
		// The asserts after returning pair the humi tap with 20e00e being added and the yyqx tap
		// with spc001 being removed, while 20e002 stays untouched.
		Set<String> now = grants(m).get(MAC0);
		assertTrue(now.contains("20e00e"));
		assertFalse(now.contains("spc001"));
		assertTrue(now.contains("20e002"));
	}

	@Test
	public void subUserLoggingInSeesOnlyTheGrantedUnitAndFunctions() {
		AppDriver.account("fam5", "secret1", MAC0, MAC1);
		AppDriver.account("fam5m", "secret1");
		CloudState.User m = member("fam5", "fam5m");
		// The sub-user gets only MAC1 and only two of its functions.
		grant(m, MAC1, Arrays.asList("20e002", "20e007"));
		AppDriver.login("fam5m", "secret1");
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		// An unassigned unit is absent from the sub-user's device list, not merely disabled.
		assertNull(app.getDevByMac(MAC0));
		DevStInfo dev = app.getCurrentDev();
		// With one unit visible, that unit becomes the current device.
		assertEquals(MAC1, dev.mac);
		assertTrue(dev.hasPermission("20e007"));
		assertFalse(dev.hasPermission("spc001"));
	}

	/** A member of the owner on the cloud stand-in (an account that was added as a sub-user). */
	private static CloudState.User member(String owner, String name) {
		// Reuses an existing account, or creates one with the shared test password, before linking
		// it to the owner.
		CloudState.User u = user(name);
		if (u == null) {
			AppDriver.account(name, "secret1");
			u = user(name);
		}
		synchronized (CloudServer.state()) {
			u.master = owner;
		}
		return u;
	}

	private static CloudState.User user(String name) {
		synchronized (CloudServer.state()) {
			// Returns null for an unknown name, which member relies on to decide whether to create
			// the account.
			return CloudServer.state().users.get(name);
		}
	}

	private static void grant(CloudState.User u, String mac, Collection<String> functions) {
		synchronized (CloudServer.state()) {
			// Replaces the whole function set for that unit, and copies it so later changes to the
			// caller's collection leave the grant alone.
			u.grants.put(mac, new LinkedHashSet<String>(functions));
		}
	}

	private static Map<String, Set<String>> grants(CloudState.User u) {
		synchronized (CloudServer.state()) {
			// A shallow copy: the map can be read outside the lock, but the sets inside it are
			// still the server's own.
			return new HashMap<String, Set<String>>(u.grants);
		}
	}

	/** Hands the finished screen's result back to the screen that started it, as Android would. */
	private static void returnTo(Activity parent, Activity child) {
		// The request intent only names the child's class; the result code and data come from what
		// the child set before finishing, and settle lets the parent's reload complete.
		shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		AppDriver.settle();
	}

	private static View row(SetAuthorityActivity list, String uid) {
		// Member rows carry the user id as their view tag.
		View row = list.findViewById(R.id.id_parent).findViewWithTag(uid);
		assertTrue("no row for " + uid, row != null);
		return row;
	}

	private static View unitRow(SetAuthorityAssign assign, String mac) {
		// Unit rows are matched by the device's nickname from the app's device list, so the first
		// row with that name wins.
		String name = ((AppContext) RuntimeEnvironment.getApplication()).getDevByMac(mac).nickName;
		ViewGroup rows = (ViewGroup) assign.findViewById(R.id.id_parent);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (name.equals(text(rows.getChildAt(i), R.id.id_air_name))) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + mac);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int image(Activity screen, int id) {
		// Compares by the resource id the drawable was created from, which distinguishes the
		// hooked and empty pictures.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String alert() {
		// Reads the most recently created alert dialog; it fails if none has been shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
