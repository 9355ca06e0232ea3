/*
 * Robolectric tests of the energy screens: the monthly curve, the landscape paging modes, unit
 * choice, the details, history and search pages, and leaving demo mode. Each test logs in a new
 * user through AppDriver and opens EnergyActivity through a controller kept in tab, with main
 * holding the tab host. The tests then read views and private fields by reflection and compare
 * them with values recomputed here from the same EnergyItem lists. energyTab has to run before
 * choose, landscape, search or at, because those use tab and main. The helpers sum and total
 * repeat the rounding the screens apply, so the expected and shown strings match exactly.
 */
package com.galdarix.internet.conditioner.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.AppDriver;
import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.bean.EnergyItem;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import standin.CloudServer;
import standin.DeviceNet;

/**
 * Energy jobs. Robolectric's TabHost does not host the tabs' activities, so the energy tab is opened as the host
 * would open it, after logging in and tapping the tab; on rotation the test calls loadingActivity as the host does.
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyJobsTest {

	/**
	 * The one unit every test account owns; chooseUnitsSavesTheTickedMacs expects this same value
	 * to come back from preferences.
	 */
	private static final String MAC = DeviceNet.DEFAULT_MACS[0];
	/**
	 * The landscape paging arrows, whose visibility page encodes as "<" and ">".
	 */
	private static final int LEFT = R.id.energy_horizontal_leftbtn, RIGHT = R.id.energy_horizontal_rightbtn;
	/**
	 * Set by energyTab or by the demo test; landscape passes its configuration on after the
	 * qualifier change.
	 */
	private MainTabHostActivity main;
	/**
	 * Kept so choose and chooseUnitsSavesTheTickedMacs can pause and resume the tab and make it
	 * reload with the ticked unit.
	 */
	private ActivityController<EnergyActivity> tab;

	@Before
	public void setUp() {
		AppDriver.start();
	}

	/** Logs in a fresh user owning the first unit and opens the energy tab, optionally ticking the unit first. */
	private EnergyActivity energyTab(String user, boolean choose) {
		// Each test passes its own user name, and the chosen unit is stored under that name, as
		// getEnergySelectAir("energy3") shows.
		AppDriver.account(user, "pw1234", MAC);
		main = AppDriver.login(user, "pw1234");
		main.findViewById(R.id.tab_energy).performClick();
		// setup() drives the activity through create, start and resume, so views exist and loading
		// has begun before settle.
		tab = Robolectric.buildActivity(EnergyActivity.class).setup();
		AppDriver.settle();
		if (choose) {
			choose();
		}
		return tab.get();
	}

	/** Ticks the unit on EnergySelectAir and comes back to the energy tab. */
	private void choose() {
		tab.get().findViewById(R.id.title_main_right).performClick();
		// next hands back the activity that the title button just started.
		EnergySelectAir select = AppDriver.next(EnergySelectAir.class);
		((ListView) select.findViewById(R.id.energy_select_air_list)).getChildAt(0)
				.findViewById(R.id.energy_select_airitem_btn).performClick();
		select.findViewById(R.id.title_child_left).performClick();
		// Pausing and resuming makes the tab load again with the newly ticked unit; without this
		// the curve would keep the state it had before the unit was ticked.
		tab.pause().resume();
		AppDriver.settle();
	}

	private void landscape(EnergyActivity e) {
		// "+land" adds the landscape qualifier on top of the current ones, and the host is then
		// told of the new configuration.
		RuntimeEnvironment.setQualifiers("+land");
		main.onConfigurationChanged(main.getResources().getConfiguration());
		e.loadingActivity();
		AppDriver.settle(1000);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		// Searches the whole decor view, so ids outside the content layout are found too.
		return shown(a.getWindow().getDecorView(), id);
	}

	private static boolean shown(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static List<EnergyItem> items(Activity a, int id) {
		// Returns the view's own private list, so callers compare the exact items the chart draws.
		return ReflectionHelpers.getField(a.findViewById(id), "items");
	}

	/** The items' sum, checking they came from the server (placeholders say "00:00"). */
	private static float sum(List<EnergyItem> items) {
		// Only the first item is checked, and an empty list fails here with an index error instead
		// of summing to zero.
		assertNotEquals("00:00", items.get(0).time);
		float sum = 0;
		for (EnergyItem i : items) {
			sum += i.value;
		}
		return sum;
	}

	/** The total as the screens show it. */
	private static String total(List<EnergyItem> items) {
		// The float is widened to its exact double value, then rounded half-up to one place:
		// 12.25f gives 12.3 and "12.3度", while 12f prints as "12.0度" because Float.toString keeps
		// one decimal.
		return new BigDecimal(sum(items)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "度";
	}

	private static String now(String pattern) {
		// Uses the real clock in the default time zone, so the expected titles move with the day
		// the tests run.
		return new SimpleDateFormat(pattern).format(Calendar.getInstance().getTime());
	}

	private static String row(ListView list, int position, int id) {
		// Building the row with a null convertView reads any position, including rows that were
		// never laid out, such as row 23.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static String dialog() {
		// Reads the latest dialog only; if no dialog was shown, the lookup yields null and this
		// throws.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void swipe(Activity a, float fromY, float toY) {
		// Sends down, a midpoint move and up, 20 ms apart at x=5; a fromY smaller than toY moves
		// the finger down the screen.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, fromY, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 5, (fromY + toY) / 2, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 5, toY, 0));
	}

	/** Picks a range (year, month, day of each end) on the search wheels and confirms; null when refused. */
	private EnergySearchInfo search(int... d) {
		// The left title button opens the range search.
		tab.get().findViewById(R.id.title_main_left).performClick();
		EnergySearch s = AppDriver.next(EnergySearch.class);
		// i is 0 for the begin date and 3 for the end date; each triple is year, month and day of
		// month.
		for (int i = 0; i < 6; i += 3) {
			s.findViewById(i == 0 ? R.id.energy_search_begin_time : R.id.energy_search_end_time).performClick();
			((WheelView) s.findViewById(R.id.year)).setCurrentItem(d[i] - 1990);
			((WheelView) s.findViewById(R.id.month)).setCurrentItem(d[i + 1] - 1);
			// the day wheel is nudged, so the date is written even when no wheel has to move
			((WheelView) s.findViewById(R.id.day)).setCurrentItem(d[i + 2] % 28);
			((WheelView) s.findViewById(R.id.day)).setCurrentItem(d[i + 2] - 1);
		}
		s.findViewById(R.id.title_child_right).performClick();
		// Peeking leaves the intent in place for next; no intent means the search page refused the
		// range and showed a dialog.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return next == null ? null : AppDriver.next(EnergySearchInfo.class);
	}

	@Test
	public void portraitMonthShowsTotalTodayAndDailyAverage() {
		EnergyActivity e = energyTab("energy1", true);
		List<EnergyItem> items = items(e, R.id.energycurve_images);
		// Today's value sits at index today - 1 because the month's items start at day 1.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), items.size());
		assertEquals(now("yyyy年MM月"), text(e, R.id.emergy_time_tv));
		assertEquals(total(items), text(e, R.id.energy_allenergy_text));
		float sum = sum(items);
		assertEquals(sum, Float.parseFloat(text(e, R.id.tvSumValue)), 0.01f);
		assertEquals(items.get(today - 1).value, Float.parseFloat(text(e, R.id.tvTodayValue)), 0.01f);
		float average = ReflectionHelpers.getField(e.findViewById(R.id.energyChartView), "average");
		// The average divides by the days elapsed, not the month's length: a sum of 50 on the 10th
		// gives 5.
		assertEquals(sum / today, average, 0.01f);
	}

	@Test
	public void landscapeCurvesPageByDayWeekMonthQuarterAndYear() {
		EnergyActivity e = energyTab("energy2", true);
		landscape(e);
		assertEquals(now("yyyy年MM月"), text(e, R.id.emergy_horizontal_time_tv));
		Calendar c = Calendar.getInstance();
		// q is the last month of the current quarter: in May, MONTH is 4, 4 / 3 = 1, and (1 + 1) *
		// 3 = 6, so the title reads "04月-06月".
		int q = (c.get(Calendar.MONTH) / 3 + 1) * 3;
		// Each row holds the mode button, the expected item count and the expected title; null
		// marks the week, whose title is checked against a pattern.
		Object[][] modes = { { R.id.emergy_day_btn, 24, now("yyyy年MM月dd日") }, { R.id.emergy_week_btn, 7, null },
				{ R.id.emergy_month_btn, c.getActualMaximum(Calendar.DAY_OF_MONTH), now("yyyy年MM月") },
				{ R.id.emergy_3month_btn, 3, now("yyyy年") + String.format("%02d月-%02d月", q - 2, q) },
				{ R.id.emergy_year_btn, 12, now("yyyy年") } };
		for (Object[] mode : modes) {
			e.findViewById((Integer) mode[0]).performClick();
			AppDriver.settle(1000);
			String title = text(e, R.id.emergy_horizontal_time_tv);
			assertTrue(title, mode[2] == null ? title.matches("\\d{4}年\\d\\d月\\d\\d日-\\d{4}年\\d\\d月\\d\\d日，第\\d+周")
					: title.equals(mode[2]));
			List<EnergyItem> items = items(e, R.id.energycurve_images);
			assertEquals(mode[1], items.size());
			assertEquals(total(items), text(e, R.id.energy_horizontal_allenergy_text));
			// On the current period there is nothing later, so the right arrow stays hidden until
			// the left arrow moves back one period.
			assertTrue(!shown(e, RIGHT));
			e.findViewById(LEFT).performClick();
			AppDriver.settle(1000);
			assertNotEquals(title, text(e, R.id.emergy_horizontal_time_tv));
			assertTrue(shown(e, RIGHT));
			e.findViewById(RIGHT).performClick();
			// Only the title is checked after the right arrow, so no settle is needed before
			// reading it.
			assertEquals(title, text(e, R.id.emergy_horizontal_time_tv));
			assertTrue(!shown(e, RIGHT));
		}
	}

	@Test
	public void chooseUnitsSavesTheTickedMacs() {
		// Opened without a choice, so the row starts unticked.
		EnergyActivity e = energyTab("energy3", false);
		e.findViewById(R.id.title_main_right).performClick();
		EnergySelectAir select = AppDriver.next(EnergySelectAir.class);
		ListView list = (ListView) select.findViewById(R.id.energy_select_air_list);
		// A single row, since the account was created with the one MAC.
		assertEquals(1, list.getCount());
		View row = list.getChildAt(0);
		assertTrue(((TextView) row.findViewById(R.id.energy_select_airitem_text)).getText().toString()
				.startsWith("空调01("));
		assertTrue(!shown(row, R.id.energy_select_airitem_hook));
		row.findViewById(R.id.energy_select_airitem_btn).performClick();
		assertTrue(shown(row, R.id.energy_select_airitem_hook));
		select.findViewById(R.id.title_child_left).performClick();
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(MAC, sp.getEnergySelectAir("energy3"));
		tab.pause().resume();
		AppDriver.settle();
		// Fails unless the reloaded curve now holds server data rather than placeholders.
		sum(items(e, R.id.energycurve_images));
	}

	@Test
	public void detailsListMonthDaysAndTodayHoursOnlyWithAChosenUnit() {
		// Without a chosen unit, both the details button and the history button show the same
		// dialog instead of opening a page.
		EnergyActivity e = energyTab("energy4", false);
		e.findViewById(R.id.energy_info).performClick();
		assertEquals("请先选择空调", dialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		e.findViewById(R.id.energy_history).performClick();
		assertEquals("请先选择空调", dialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		choose();
		e.findViewById(R.id.energy_info).performClick();
		EnergyInfo info = AppDriver.next(EnergyInfo.class);
		ListView list = (ListView) info.findViewById(R.id.energy_lv);
		assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), list.getCount());
		// The first row is the first day of the current month.
		assertEquals(now("yyyy-MM-01"), row(list, 0, R.id.energy_month_day));
		assertTrue(row(list, 0, R.id.energy_usetime).endsWith("小时"));
		// The day button switches the same list to today's 24 hourly rows.
		info.findViewById(R.id.energy_day).performClick();
		AppDriver.settle();
		assertEquals(24, list.getCount());
		assertEquals("23:00", row(list, 23, R.id.energy_day_time));
		assertEquals("今日能耗详情", text(info, R.id.energy_textvalue));
	}

	@Test
	public void historyListsThisYearsMonthsThenOneMonthsDays() {
		energyTab("energy5", true).findViewById(R.id.energy_history).performClick();
		EnergyHistoryInfo history = AppDriver.next(EnergyHistoryInfo.class);
		ListView list = (ListView) history.findViewById(R.id.energy_old_lv);
		assertEquals(12, list.getCount());
		// Row 1 is February of the current year.
		assertEquals(now("yyyy-02"), row(list, 1, R.id.energy_old_time));
		assertTrue(row(list, 1, R.id.energy_old_used).endsWith("度"));
		// Opens the month at position 1, which is February.
		list.performItemClick(null, 1, 1);
		EnergyHistoryInfoMonth month = AppDriver.next(EnergyHistoryInfoMonth.class);
		assertEquals(now("yyyy-02"), text(month, R.id.energy_textvalue));
		ListView days = (ListView) month.findViewById(R.id.energy_old_lv);
		Calendar feb = Calendar.getInstance();
		// The day is set to 1 before the month changes; on 31 January, setting February first
		// would roll the lenient calendar into March.
		feb.set(Calendar.DAY_OF_MONTH, 1);
		feb.set(Calendar.MONTH, Calendar.FEBRUARY);
		assertEquals(feb.getActualMaximum(Calendar.DAY_OF_MONTH), days.getCount());
		assertTrue(row(days, 0, R.id.energy_usetime).endsWith("小时"));
	}

	@Test
	public void searchByHourDayAndMonthAndRefuseBadRanges() {
		energyTab("energy6", true);
		// Each case holds the range, the unit label, the item count, and the prefix and suffix of
		// the low and high labels: one day gives 24 hours, 3 to 9 July gives 7 days, and March to
		// May gives 3 months.
		Object[][] cases = { { new int[] { 2025, 7, 10, 2025, 7, 10 }, "24时", 24, "10日", "时" },
				{ new int[] { 2025, 7, 3, 2025, 7, 9 }, "7天", 7, "07月", "日" },
				{ new int[] { 2025, 3, 5, 2025, 5, 20 }, "3月", 3, "2025年", "月" } };
		for (Object[] c : cases) {
			EnergySearchInfo info = search((int[]) c[0]);
			assertEquals(c[1], text(info, R.id.search_info_average_type));
			List<EnergyItem> curve = items(info, R.id.energycurve_images_search);
			assertEquals(c[2], curve.size());
			// The curve and the bar chart are given equal item lists.
			assertEquals(curve, items(info, R.id.newEnergyChartView));
			assertEquals(total(curve), text(info, R.id.energy_searchinfo_temperature));
			// the lowest skips zero hours, days or months after the first
			EnergyItem low = curve.get(0), high = curve.get(0);
			for (EnergyItem i : curve) {
				// The first item stays the lowest even when it is zero, and only positive values
				// replace it: 4, 0, 2 gives 2, while 0, 3 keeps 0.
				low = i.value > 0 && i.value < low.value ? i : low;
				high = i.value > high.value ? i : high;
			}
			// The average is rounded half-up to two places over the item count, while the total
			// keeps one place.
			assertEquals(new BigDecimal(sum(curve) / curve.size()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + "度",
					text(info, R.id.search_info_average_temper));
			assertEquals(low.value + "度", text(info, R.id.search_info_low_temper));
			assertEquals(high.value + "度", text(info, R.id.search_info_height_temper));
			// the labels name the hour, day or month of the lowest and the highest use
			assertEquals(c[3] + low.date.substring(low.date.indexOf('-') + 1) + c[4], text(info, R.id.search_info_average_days));
			assertEquals(c[3] + high.date.substring(high.date.indexOf('-') + 1) + c[4], text(info, R.id.search_info_max_type));
			// The list button swaps the chart layout for a list with one row per item.
			info.findViewById(R.id.energy_searchinfo_list).performClick();
			ListView list = (ListView) info.findViewById(R.id.energy_searchinfo_listview);
			assertTrue(shown(info, R.id.energy_searchinfo_listview) && !shown(info, R.id.energy_searchinfo_ll));
			assertEquals(c[2], list.getCount());
		}
		// An end date before the begin date is refused.
		assertEquals(null, search(2025, 7, 9, 2025, 7, 3));
		assertEquals("查询时间范围不正确", dialog());
		// A two-day range that spans a year end is refused with the one-year message.
		assertEquals(null, search(2024, 12, 31, 2025, 1, 1));
		assertEquals("查询的时间需在一年内", dialog());
	}

	@Test
	public void downwardSwipeOnTheEnergyTabLeavesDemoMode() {
		LoginActivity login = AppDriver.open(LoginActivity.class);
		// An upward swipe on the login screen enters demo mode, as isVirtual then confirms.
		swipe(login, 600, 100);
		AppDriver.settle(3000);
		main = AppDriver.next(MainTabHostActivity.class);
		assertTrue(((AppContext) RuntimeEnvironment.getApplication()).isVirtual);
		main.findViewById(R.id.tab_energy).performClick();
		EnergyActivity e = AppDriver.open(EnergyActivity.class);
		swipe(e, 100, 600);
		// getNextStartedActivity consumes the intent that the downward swipe started.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/**
	 * The state a mode button pressed on {@code today} leaves after paging to {@code shown}: the screen reads the
	 * real clock, so its clock fields are set, then the curve is redrawn as on rotation.
	 */
	private static void at(EnergyActivity e, int mode, String today, String shown) throws Exception {
		// The mode is pressed first so the later redraw uses it, and the clock fields are then
		// overwritten.
		e.findViewById(mode).performClick();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		boolean week = mode == R.id.emergy_week_btn;
		Calendar c = Calendar.getInstance(), s = Calendar.getInstance();
		// For the week mode, paging starts from the shown date; the other modes start from today.
		c.setTime(f.parse(week ? shown : today));
		s.setTime(f.parse(shown));
		// With Monday as the first day, setting DAY_OF_WEEK to Monday snaps back within the week:
		// 2022-03-02, a Wednesday, becomes 2022-02-28.
		c.setFirstDayOfWeek(Calendar.MONDAY);
		if (week) {
			c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		}
		int month = s.get(Calendar.MONTH) + 1;
		// The quarter mode stores the quarter's last month: May gives (5 + 2) / 3 * 3 = 6, and
		// December gives 12.
		month = mode == R.id.emergy_3month_btn ? (month + 2) / 3 * 3 : month;
		ReflectionHelpers.setField(e, "cal", c);
		ReflectionHelpers.setField(e, "initWeek", week ? c.get(Calendar.WEEK_OF_YEAR) : 0);
		ReflectionHelpers.setField(e, "beginTime", f.parse(today));
		ReflectionHelpers.setField(e, "year", s.get(Calendar.YEAR));
		ReflectionHelpers.setField(e, "month", month);
		ReflectionHelpers.setField(e, "day", s.get(Calendar.DAY_OF_MONTH));
		ReflectionHelpers.setField(e, "month_str", String.format("%02d", month));
		ReflectionHelpers.setField(e, "day_str", String.format("%02d", s.get(Calendar.DAY_OF_MONTH)));
		// Both arrows are made visible before the redraw, so any hidden arrow that page checks was
		// hidden by the screen's own logic.
		e.findViewById(LEFT).setVisibility(View.VISIBLE);
		e.findViewById(RIGHT).setVisibility(View.VISIBLE);
		e.loadingActivity();
	}

	/** Presses an arrow (or none) and checks the title and which arrows show: "<", ">", "<>" or "". */
	private static void page(EnergyActivity e, int arrow, String title, String arrows) {
		// Zero presses nothing and only reads the current title.
		if (arrow != 0) {
			e.findViewById(arrow).performClick();
		}
		assertEquals(title, text(e, R.id.emergy_horizontal_time_tv));
		// A null arrows string skips the arrow check; the title doubles as the failure message.
		if (arrows != null) {
			assertEquals(title, arrows, (shown(e, LEFT) ? "<" : "") + (shown(e, RIGHT) ? ">" : ""));
		}
	}

	@Test
	public void pagingOnFixedDates() throws Exception {
		EnergyActivity e = energyTab("energy8", false);
		landscape(e);
		// quarter from the end of a month: title and request
		at(e, R.id.emergy_3month_btn, "2024-12-31", "2024-05-31");
		page(e, 0, "2024年04月-06月", null);
		AppDriver.settle(1000);
		// After settling, the requested curve starts at the quarter's first month.
		assertEquals("2024-04", items(e, R.id.energycurve_images).get(0).date);
		page(e, RIGHT, "2024年07月-09月", "<>");
		at(e, R.id.emergy_3month_btn, "2024-12-31", "2024-12-31");
		page(e, LEFT, "2024年07月-09月", "<>");
		page(e, LEFT, "2024年04月-06月", "<>");
		// The first quarter hides the left arrow.
		page(e, LEFT, "2024年01月-03月", ">");
		// week: paged from the shown date, snapped to Monday; the left stop is this year's first week
		at(e, R.id.emergy_week_btn, "2022-03-02", "2022-03-02");
		page(e, LEFT, "2022年02月21日-2022年02月27日，第9周", "<>");
		page(e, RIGHT, "2022年02月28日-2022年03月06日，第10周", "<");
		at(e, R.id.emergy_week_btn, "2024-12-31", "2024-12-31");
		page(e, 0, "2024年12月30日-2025年01月05日，第1周", "<");
		at(e, R.id.emergy_week_btn, "2025-01-08", "2025-01-08");
		page(e, LEFT, "2024年12月30日-2025年01月05日，第1周", ">");
		// month from the end of a month
		at(e, R.id.emergy_month_btn, "2024-03-31", "2024-03-31");
		page(e, LEFT, "2024年02月", "<>");
		page(e, RIGHT, "2024年03月", "<");
		at(e, R.id.emergy_month_btn, "2024-05-15", "2024-01-31");
		page(e, RIGHT, "2024年02月", null);
		// day: the right stop is today, not the same day number in another month
		at(e, R.id.emergy_day_btn, "2024-03-15", "2024-02-14");
		page(e, RIGHT, "2024年02月15日", "<>");
		at(e, R.id.emergy_day_btn, "2024-03-15", "2024-03-14");
		page(e, RIGHT, "2024年03月15日", "<");
		// the quarter button shows the left arrow another mode hid, unless this is the first quarter
		at(e, R.id.emergy_day_btn, "2024-03-15", "2024-01-02");
		page(e, LEFT, "2024年01月01日", ">");
		e.findViewById(R.id.emergy_3month_btn).performClick();
		// Starting from day mode in January, the quarter button shows the left arrow only when the
		// real month is April or later.
		assertEquals(Calendar.getInstance().get(Calendar.MONTH) >= 3, shown(e, LEFT));
	}

	/** With the session gone the server refuses, so the search result keeps its placeholder. */
	@Test
	public void searchPlaceholdersCountBothEnds() {
		energyTab("energy9", true);
		// The removal holds the state's lock, so it cannot interleave with other code that
		// synchronizes on the same object.
		synchronized (CloudServer.state()) {
			CloudServer.state().sessions.remove(((AppContext) RuntimeEnvironment.getApplication()).loginInfo.getSession());
		}
		// Placeholder counts include both ends: 3 to 9 July gives 7 days, and March to May gives 3
		// months.
		assertEquals(7, items(search(2025, 7, 3, 2025, 7, 9), R.id.energycurve_images_search).size());
		assertEquals(3, items(search(2025, 3, 5, 2025, 5, 20), R.id.energycurve_images_search).size());
	}
}
