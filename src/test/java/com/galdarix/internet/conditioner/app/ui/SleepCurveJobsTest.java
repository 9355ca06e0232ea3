/*
 * Drives the sleep-curve screens under Robolectric against curves written straight into
 * CloudServer's state, then checks both the screens and what the server holds. Each test binds an
 * account to MAC and seeds curves and the running entry through the static helpers before
 * AppDriver.login. It then opens a screen and clicks through it, calling AppDriver.settle after
 * each server-bound click before reading the newest alert. Every use of CloudServer.state()
 * happens while holding that object's monitor. A child screen's result reaches its parent only
 * through returnTo, which also resumes the parent so it shows the saved values.
 */
package com.galdarix.internet.conditioner.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdarix.internet.conditioner.AppDriver;
import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.bean.Temperature;
import com.galdarix.internet.conditioner.app.widget.MoveLine;
import com.galdarix.internet.conditioner.app.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.LocalTime;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CloudServer;
import standin.CloudState;
import standin.DeviceNet;

/** Sleep curves: view, edit, create, weekdays, run and stop, the curve shop and the running-curves popup. */
@RunWith(RobolectricTestRunner.class)
public class SleepCurveJobsTest {

	/**
	 * The unit every account here is bound to, and the key under which run, stop and running keep
	 * the unit's running curve id.
	 */
	private static final String MAC = DeviceNet.DEFAULT_MACS[0];
	/**
	 * Four time and temperature pairs half an hour apart, 22:00 to 23:30 at 26, 26, 27 and 27.
	 */
	private static final String NIGHT = "22:00,26,22:30,26,23:00,27,23:30,27";

	@Before
	public void setUp() {
		AppDriver.start();
	}

	@Test
	public void viewACurveFromAllCurves() {
		AppDriver.account("slp1", "secret1", MAC);
		// Week "1,3" is Monday and Wednesday, shown on the view screen with a trailing comma.
		curve("88101", "slp1", "夜间曲线", NIGHT, "1,3");
		AppDriver.login("slp1", "secret1");
		SleepCurveActivity view = viewCurve(AppDriver.open(SleepCurveAllLine.class), "夜间曲线");
		assertEquals("夜间曲线", text(view, R.id.sleepcurve_name));
		assertEquals("22:00-23:30", text(view, R.id.sleepcurve_time));
		assertEquals("周一,周三,", text(view, R.id.sleepcurve_text));
		// The button stays hidden when a curve is opened from the account's own list.
		assertEquals(View.GONE, view.findViewById(R.id.sleepcurve_button).getVisibility());
		List<Temperature> points = points(view.findViewById(R.id.move_line));
		// The line holds 48 half-hour slots: NIGHT fills indices 0 to 3, and index 4 continues the
		// clock at 00:00 with temperature 0, so slots past the stored data are padded with zeros.
		assertEquals(48, points.size());
		assertEquals(27, points.get(3).temperature);
		assertEquals("00:00", points.get(4).time);
		assertEquals(0, points.get(4).temperature);
	}

	@Test
	public void editNameTimesWeekdaysAndAPointSavesToTheServer() {
		AppDriver.account("slp2", "secret1", MAC);
		CloudState.Curve c = curve("88201", "slp2", "旧曲线", NIGHT, "1,3");
		AppDriver.login("slp2", "secret1");
		SleepCurveActivity view = viewCurve(AppDriver.open(SleepCurveAllLine.class), "旧曲线");
		// title_child_right is the edit button on the view screen and the save button in the
		// editor.
		view.findViewById(R.id.title_child_right).performClick();
		AppDriver.settle();
		SleepCurveEditor editor = AppDriver.next(SleepCurveEditor.class);
		((EditText) editor.findViewById(R.id.sleepcurve_editor_editname)).setText("新名字");
		editor.findViewById(R.id.begin_time).performClick();
		// Moving the begin from 22:00 to 23:00 leaves only 23:00 and 23:30 in range, and the
		// editor then holds 24 at those points, which is why the drag below starts from 24.
		pickTime(23, 0);
		assertEquals("23:00", text(editor, R.id.begin_time));
		MoveLine line = (MoveLine) editor.findViewById(R.id.move_line_edit);
		drag(line, 0, 24, 28);
		editor.findViewById(R.id.sleepcurve_editor_selectdate).performClick();
		SleepCurveEditorDate days = AppDriver.next(SleepCurveEditorDate.class);
		assertEquals(View.VISIBLE, days.findViewById(R.id.hook_wednesday).getVisibility());
		// Sunday was off and gets checked, and Monday was on and gets cleared, so the week goes
		// from 1,3 to 3,7, with Sunday counting as 7.
		days.findViewById(R.id.sleepcurve_date_sunday).performClick();
		days.findViewById(R.id.sleepcurve_date_monday).performClick();
		days.findViewById(R.id.title_child_left).performClick();
		// The back title button finishes the day picker, and its result is handed back by hand.
		returnTo(editor, days);
		// The editor joins day names with a full-width space.
		assertEquals("周三　周日", text(editor, R.id.sleepcurve_editor_selectdate));
		editor.findViewById(R.id.title_child_right).performClick();
		AppDriver.settle();
		assertEquals("睡眠曲线编辑成功", alert());
		closeAlert();
		returnTo(view, editor);
		synchronized (CloudServer.state()) {
			assertEquals("新名字", c.name);
			// Only the two slots from 23:00 to 23:30 are saved: the dragged 28 and the untouched
			// 24.
			assertEquals("23:00,28,23:30,24", c.data);
			assertEquals("3,7", c.week);
		}
		assertEquals("新名字", text(view, R.id.sleepcurve_name));
		assertEquals("23:00-23:30", text(view, R.id.sleepcurve_time));
		// After the edit the view lists the days without the trailing comma seen on first display.
		assertEquals("周三,周日", text(view, R.id.sleepcurve_text));
		assertEquals(28, points(view.findViewById(R.id.move_line)).get(0).temperature);
	}

	@Test
	public void editIsRefusedForSystemAndRunningCurvesInDemoModeAndForBadNames() {
		AppDriver.account("slp3", "secret1", MAC);
		CloudState.Curve mine = curve("8301", "slp3", "我的曲线", NIGHT, "1");
		curve("18301", "slp3", "运行曲线", NIGHT, "1");
		// Marks 18301 as the unit's running curve before login, so the list opens with that toggle
		// on.
		run("18301");
		AppDriver.login("slp3", "secret1");
		SleepCurveAllLine all = AppDriver.open(SleepCurveAllLine.class);
		assertTrue(toggle(row(all, "运行曲线")).isChecked());
		// 舒适睡眠 is a system curve that the list shows without being seeded; its edit is refused at
		// once, and the alert is read with no settle.
		viewCurve(all, "舒适睡眠").findViewById(R.id.title_child_right).performClick();
		assertEquals(all.getString(R.string.warn_system_sleep_line_can_not_edit), alert());
		viewCurve(all, "运行曲线").findViewById(R.id.title_child_right).performClick();
		AppDriver.settle();
		assertEquals("该曲线正在执行，不可编辑", alert());
		// No editor was started for the running curve.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// id 8301 is inside the running id 18301, yet this curve is not running
		SleepCurveActivity view = viewCurve(all, "我的曲线");
		view.findViewById(R.id.title_child_right).performClick();
		AppDriver.settle();
		SleepCurveEditor editor = AppDriver.next(SleepCurveEditor.class);
		EditText name = (EditText) editor.findViewById(R.id.sleepcurve_editor_editname);
		// A name of only spaces counts as empty.
		name.setText("  ");
		editor.findViewById(R.id.title_child_right).performClick();
		assertEquals("睡眠曲线名字不能为空", alert());
		// Twenty-one characters, one past the 20-character limit named in the alert.
		name.setText("一二三四五六七八九十一二三四五六七八九十一");
		editor.findViewById(R.id.title_child_right).performClick();
		assertEquals("睡眠曲线名字不能大于20个字", alert());
		AppDriver.settle();
		synchronized (CloudServer.state()) {
			// Neither refused save reached the server.
			assertEquals("我的曲线", mine.name);
		}
		((AppContext) RuntimeEnvironment.getApplication()).isVirtual = true;
		// With AppContext.isVirtual set, even the curve that passed the running check is refused
		// with the demo warning.
		view.findViewById(R.id.title_child_right).performClick();
		assertEquals(all.getString(R.string.string_operation_forbidden_virtual_air), alert());
		// Clears the running entry this test set for MAC.
		stop();
	}

	@Test
	public void createACurveFromAllCurves() {
		AppDriver.account("slp4", "secret1", MAC);
		AppDriver.login("slp4", "secret1");
		SleepCurveAllLine all = AppDriver.open(SleepCurveAllLine.class);
		all.findViewById(R.id.sleepcurve_addline).performClick();
		SleepCurveEditor editor = AppDriver.next(SleepCurveEditor.class);
		// A new editor starts titled as a new curve, running from 22:00 to 06:00.
		assertEquals("新睡眠曲线", text(editor, R.id.title_child_text));
		assertEquals("06:00", text(editor, R.id.end_time));
		((EditText) editor.findViewById(R.id.sleepcurve_editor_editname)).setText("新建曲线");
		editor.findViewById(R.id.title_child_right).performClick();
		AppDriver.settle();
		assertEquals("睡眠曲线增加成功!", alert());
		closeAlert();
		// The editor finishes once the success alert is closed.
		assertTrue(editor.isFinishing());
		CloudState.Curve made = curveNamed("slp4", "新建曲线");
		// 22:00 to 06:00 is 16 half hours, so 17 points, all at 24, are saved with every weekday;
		// the data itself is the assertion message.
		assertTrue(made.data, made.data.startsWith("22:00,24,22:30,24,"));
		assertTrue(made.data, made.data.endsWith(",06:00,24"));
		assertEquals("1,2,3,4,5,6,7", made.week);
	}

	@Test
	public void aTimePickedEqualToTheOtherEndIsDroppedFromTheCurve() {
		AppDriver.account("slp9", "secret1", MAC);
		AppDriver.login("slp9", "secret1");
		AppDriver.open(SleepCurveAllLine.class).findViewById(R.id.sleepcurve_addline).performClick();
		SleepCurveEditor editor = AppDriver.next(SleepCurveEditor.class);
		// 22:00-06:00: a begin of 06:00 is refused, then the end moves to 07:00
		editor.findViewById(R.id.begin_time).performClick();
		pickTime(6, 0);
		editor.findViewById(R.id.end_time).performClick();
		pickTime(7, 0);
		// Neither the begin nor the first point moved.
		assertEquals("22:00", text(editor, R.id.begin_time));
		assertEquals("22:00", points(editor.findViewById(R.id.move_line_edit)).get(0).time);
		// 22:00-07:00: an end of 22:00 is refused, then the begin moves to 23:00
		editor.findViewById(R.id.end_time).performClick();
		pickTime(22, 0);
		editor.findViewById(R.id.begin_time).performClick();
		pickTime(23, 0);
		// The end kept 07:00 after the refused 22:00, so the saved curve runs from 23:00 to 07:00.
		assertEquals("07:00", text(editor, R.id.end_time));
		((EditText) editor.findViewById(R.id.sleepcurve_editor_editname)).setText("改时曲线");
		editor.findViewById(R.id.title_child_right).performClick();
		AppDriver.settle();
		assertEquals("睡眠曲线增加成功!", alert());
		CloudState.Curve made = curveNamed("slp9", "改时曲线");
		assertTrue(made.data, made.data.startsWith("23:00,24,"));
		assertTrue(made.data, made.data.endsWith(",07:00,24"));
	}

	@Test
	public void runAndStopACurveOnTheCurrentUnitFromAllCurves() {
		AppDriver.account("slp5", "secret1", MAC);
		// nowData makes the curve cover the current half hour, so running it has a point in force
		// now.
		curve("88501", "slp5", "此刻曲线", nowData(17), "1,2,3,4,5,6,7");
		// Clears any running entry so the toggle opens off.
		stop();
		AppDriver.login("slp5", "secret1");
		SleepCurveAllLine all = AppDriver.open(SleepCurveAllLine.class);
		ToggleButton toggle = toggle(row(all, "此刻曲线"));
		assertTrue(!toggle.isChecked());
		toggle.performClick();
		AppDriver.settle();
		assertEquals("设置执行睡眠曲线成功", alert());
		closeAlert();
		// The server now records 88501 as running on MAC.
		assertEquals("88501", running());
		// Polls DeviceNet's state for the unit until it shows the curve's 17 or waitFor's budget
		// runs out.
		waitFor("the unit takes the curve's 17", () -> DeviceNet.state(MAC).contains("20e002:17"));
		// Opens the list again so the toggle is built from the server's new running curve.
		toggle = toggle(row(AppDriver.open(SleepCurveAllLine.class), "此刻曲线"));
		assertTrue(toggle.isChecked());
		toggle.performClick();
		AppDriver.settle();
		assertEquals("取消执行睡眠曲线成功", alert());
		assertNull(running());
	}

	@Test
	public void shopDownloadsASystemCurveAndMarksItDownloaded() {
		AppDriver.account("slp6", "secret1", MAC);
		AppDriver.login("slp6", "secret1");
		SleepCurveAllLine all = AppDriver.open(SleepCurveAllLine.class);
		Button shopButton = (Button) all.findViewById(R.id.title_child_right);
		assertEquals(all.getString(R.string.sleepline_shop), shopButton.getText().toString());
		shopButton.performClick();
		SleepCurveShop shop = AppDriver.next(SleepCurveShop.class);
		ListView list = (ListView) shop.findViewById(R.id.sleepcurve_shop_lv);
		// The shop lists four system curves.
		assertEquals(4, list.getAdapter().getCount());
		Button down = (Button) row(shop, "节能睡眠").findViewById(R.id.sleep_curve_item_down);
		assertEquals("下载", down.getText().toString());
		down.performClick();
		AppDriver.settle();
		assertEquals("睡眠曲线下载成功", alert());
		// The same button view turns to downloaded, and the server now holds the curve under the
		// account with weekdays 1 to 5.
		assertEquals("已下载", down.getText().toString());
		assertEquals("1,2,3,4,5", curveNamed("slp6", "节能睡眠").week);
		row(shop, "节能睡眠").findViewById(R.id.sleep_curver_item_image).performClick();
		SleepCurveShopInfo info = AppDriver.next(SleepCurveShopInfo.class);
		// The info screen opened from the shop row knows the curve is already downloaded and
		// refuses a second download.
		assertEquals("已下载", text(info, R.id.sleepcurve_button));
		info.findViewById(R.id.sleepcurve_button).performClick();
		assertEquals("该曲线已经下载", alert());
	}

	@Test
	public void runningCurvesPopupFromTheControlPageShowsTheCurrentPointAndStops() {
		AppDriver.account("slp7", "secret1", MAC);
		String data = nowData(18);
		curve("88701", "slp7", "弹窗曲线", data, "1,2,3,4,5,6,7");
		// The curve runs before login, so the control page finds a running curve when it asks.
		run("88701");
		AppDriver.login("slp7", "secret1");
		AirControlActivity air = AppDriver.open(AirControlActivity.class);
		// the control page asks for the unit's running curves once the unit has reported over its link
		Object pages = ReflectionHelpers.getField(air, "mAirControlPageGroup");
		ReflectionHelpers.callInstanceMethod(pages, "mainUiForSleepLine");
		List<?> items = ReflectionHelpers.getField(pages, "mItems");
		View icon = ReflectionHelpers.getField(items.get(0), "imgSleepCurve");
		waitFor("the sleep icon shows", () -> icon.getVisibility() == View.VISIBLE);
		// a tap on the icon opens the popup once the unit's link is up (the control jobs' part)
		MainPopupActivity popup = AppDriver.open(MainPopupActivity.class);
		View row = row(popup, "弹窗曲线");
		// executivePoint holds the time of the point in force.
		String point = ReflectionHelpers.getField(row.findViewById(R.id.sleep_curver_item_image), "executivePoint");
		// The appended comma lets the last pair match too: with data
		// "14:30,18,15:00,18,15:30,18,16:00,18", a point of "16:00" matches "16:00,18,", and the
		// ",18," part keeps a temperature from passing as a time.
		assertTrue(point + " is a point of " + data, (data + ",").contains(point + ",18,"));
		ToggleButton toggle = toggle(row);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		AppDriver.settle();
		assertEquals("取消执行睡眠曲线成功", alert());
		assertNull(running());
	}

	@Test
	public void aCurveScreenKeepsShowingAndEditingItsOwnCurveAfterAnotherWasViewed() {
		AppDriver.account("slp8", "secret1", MAC);
		CloudState.Curve mine = curve("88801", "slp8", "甲曲线", NIGHT, "1");
		AppDriver.login("slp8", "secret1");
		SleepCurveAllLine all = AppDriver.open(SleepCurveAllLine.class);
		SleepCurveActivity first = viewCurve(all, "甲曲线");
		// Viewing a second curve must not replace the first screen's curve.
		viewCurve(all, "舒适睡眠");
		new Instrumentation().callActivityOnResume(first);
		// The resumed first screen still shows NIGHT's 26 at slot 0 and the 0 padding at slot 4.
		assertEquals(26, points(first.findViewById(R.id.move_line)).get(0).temperature);
		assertEquals(0, points(first.findViewById(R.id.move_line)).get(4).temperature);
		first.findViewById(R.id.title_child_right).performClick();
		AppDriver.settle();
		SleepCurveEditor editor = AppDriver.next(SleepCurveEditor.class);
		// Saving without changes must leave NIGHT's data and name as stored.
		editor.findViewById(R.id.title_child_right).performClick();
		AppDriver.settle();
		assertEquals("睡眠曲线编辑成功", alert());
		synchronized (CloudServer.state()) {
			assertEquals(NIGHT, mine.data);
			assertEquals("甲曲线", mine.name);
		}
	}

	/**
	 * Builds a curve owned by owner and puts it in the server's map under id, replacing any curve
	 * with that id. The tests read edits back from the returned object, so the server changes it
	 * in place.
	 */
	private static CloudState.Curve curve(String id, String owner, String name, String data, String week) {
		CloudState.Curve c = new CloudState.Curve();
		c.id = id;
		c.owner = owner;
		c.name = name;
		c.data = data;
		c.week = week;
		synchronized (CloudServer.state()) {
			CloudServer.state().curves.put(id, c);
		}
		return c;
	}

	/**
	 * Finds a curve whose id the app or server chose, by owner and name; the first match wins, and
	 * no match raises an AssertionError.
	 */
	private static CloudState.Curve curveNamed(String owner, String name) {
		synchronized (CloudServer.state()) {
			for (CloudState.Curve c : CloudServer.state().curves.values()) {
				if (owner.equals(c.owner) && name.equals(c.name)) {
					return c;
				}
			}
		}
		throw new AssertionError("no curve " + name);
	}

	/** Four half hours at the given temperature from the half hour now in force. */
	private static String nowData(int temperature) {
		LocalTime t = LocalTime.now().withSecond(0).withNano(0);
		// Rounds down to the half hour: at 14:47, 47 / 30 * 30 gives 30, so the pairs are
		// "14:30,17,15:00,17,15:30,17,16:00,17"; near midnight plusMinutes wraps, so 23:30 gives
		// 23:30, 00:00, 00:30 and 01:00.
		t = t.withMinute(t.getMinute() / 30 * 30);
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < 4; i++, t = t.plusMinutes(30)) {
			// LocalTime.toString prints HH:mm when seconds and nanos are zero, and a comma goes
			// only between pairs.
			data.append(data.length() > 0 ? "," : "").append(t).append(',').append(temperature);
		}
		return data.toString();
	}

	/**
	 * run, stop and running set, clear and read the curve id kept for MAC in the server's running
	 * map; running returns null when none is set.
	 */
	private static void run(String id) {
		synchronized (CloudServer.state()) {
			CloudServer.state().running.put(MAC, id);
		}
	}

	private static void stop() {
		synchronized (CloudServer.state()) {
			CloudServer.state().running.remove(MAC);
		}
	}

	private static String running() {
		synchronized (CloudServer.state()) {
			return CloudServer.state().running.get(MAC);
		}
	}

	/**
	 * Opens a curve by tapping its row's image and returns the SleepCurveActivity this started.
	 */
	private static SleepCurveActivity viewCurve(SleepCurveAllLine all, String name) {
		row(all, name).findViewById(R.id.sleep_curver_item_image).performClick();
		return AppDriver.next(SleepCurveActivity.class);
	}

	/** The list row showing the curve of that name, made by the screen's own adapter. */
	private static View row(Activity screen, String name) {
		// The popup screen, and any screen other than the list and the shop, uses main_sleep_lv.
		ListView list = (ListView) screen.findViewById(screen instanceof SleepCurveAllLine ? R.id.sleepcurve_all_line
				: screen instanceof SleepCurveShop ? R.id.sleepcurve_shop_lv : R.id.main_sleep_lv);
		assertNotNull("the list is not filled", list.getAdapter());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// With a null convertView the adapter builds a new row on every call, so each row()
			// call returns a fresh view.
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(text(row, R.id.sleep_curver_item_name))) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static ToggleButton toggle(View row) {
		return (ToggleButton) row.findViewById(R.id.sleep_curve_item_toggle);
	}

	private static List<Temperature> points(View moveLine) {
		// Reads MoveLine's private temperatures list, the one it draws and edits.
		return ReflectionHelpers.getField(moveLine, "temperatures");
	}

	/** Sets the picker's wheels and presses its OK button. */
	private static void pickTime(int hour, int minute) {
		// The first wheel's index is the hour, 0 to 23; the second is the half hour, minute / 30,
		// so 30 gives 1 and 0 gives 0.
		Dialog picker = ShadowDialog.getLatestDialog();
		((WheelView) picker.findViewById(R.id.wheelView_view1)).setCurrentItem(hour);
		((WheelView) picker.findViewById(R.id.wheelView_view2)).setCurrentItem(minute / 30);
		picker.findViewById(R.id.wheel_button_ok).performClick();
	}

	/** Drags the point at the index from one temperature to another with the finger. */
	private static void drag(MoveLine line, int index, int from, int to) {
		// Asks the line where the point's x and the two temperatures' y fall, then presses, moves
		// and lifts at that x, 50 ms apart, through dispatchTouchEvent.
		float x = (Float) ReflectionHelpers.callInstanceMethod(line, "pointX", ClassParameter.from(int.class, index));
		float y0 = (Float) ReflectionHelpers.callInstanceMethod(line, "pointY", ClassParameter.from(int.class, from));
		float y1 = (Float) ReflectionHelpers.callInstanceMethod(line, "pointY", ClassParameter.from(int.class, to));
		long t = SystemClock.uptimeMillis();
		line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		line.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y1, 0));
		line.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y1, 0));
	}

	/** Hands the finished screen's result back to the screen that started it, which then resumes. */
	private static void returnTo(Activity parent, Activity child) {
		// The intent only names the child's class; the result code and data are what the child set
		// before finishing.
		shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		// Resuming runs the parent's onResume refresh, and settle lets its server work finish.
		new Instrumentation().callActivityOnResume(parent);
		AppDriver.settle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String alert() {
		// Message of the newest alert dialog; earlier alerts are ignored.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void closeAlert() {
		// Closes the alert through its negative button and settles so its dismissal work runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.settle(200);
	}

	private static void waitFor(String what, BooleanSupplier condition) {
		// Up to 100 rounds of settle(100), stopping early once the condition holds; the final
		// assert reports what was awaited.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			AppDriver.settle(100);
		}
		assertTrue(what, condition.getAsBoolean());
	}
}
