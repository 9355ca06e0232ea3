/*
 * Lets the user pick a start day and an end day with three wheel pickers, checks the range, and
 * then opens EnergySearchInfo. The two time buttons set btn_flag, which decides which end the
 * wheels edit. Every wheel change calls setDateText, which rebuilds the selected end from the
 * current wheel positions. It writes a display string ("yyyy年MM月dd日") and a request string
 * ("yyyy-MM-dd"). Switching buttons does not move the wheels, so the next scroll writes the
 * current wheel values into the newly selected end. Confirm parses the display strings and shows a
 * dialog for a reversed range or a range that spans two years. Otherwise it forwards all four
 * strings.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.adapter.NumericWheelAdapter;
import com.galdarix.internet.conditioner.app.listener.OnWheelChangedListener;
import com.galdarix.internet.conditioner.app.widget.WheelView;
import com.itotem.loghandler.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 按月查询日期选择界面
 */

public class EnergySearch extends BaseActivity implements View.OnClickListener {

	private Button mBackBtn;
	private Button mConfirm;
	private Button mSearchBeginTime;
	private Button mSearchEndTime;
	/**
	 * Filled in processLogic from the default display and read in initDate to choose the wheel
	 * text size.
	 */
	private DisplayMetrics dm = new DisplayMetrics();
	private WheelView mYear;
	private WheelView mMonth;
	private WheelView mDay;
	/**
	 * Year wheel index i stands for year START_YEAR + i. initDate and every listener depend on
	 * this offset.
	 */
	private static int START_YEAR = 1990, END_YEAR = 2100;
	private String mBeginTimeString;
	private String mEndTimeString;
	private String mBeginTimeStyle;
	private String mEndTimeStyle;
	/**
	 * One builder serves both error messages. Each show() call builds a new dialog from its
	 * current title and message.
	 */
	private AlertDialog.Builder dialog;
	private int year;
	private int month;
	private int day;
	private static int BEGIN_TIME = 1;
	private static int END_TIME = 2;
	/**
	 * Chooses which end setDateText writes. It starts on the begin time.
	 */
	private int btn_flag = BEGIN_TIME;

	@Override
	protected void processLogic() {
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		dialog = new AlertDialog.Builder(this);
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		String month_str = String.format("%02d", month);
		String day_str = String.format("%02d", day);
		// Both ends start at today's date, kept in two forms. The 年月日 strings are parsed in
		// compareDate and the dash strings are sent on as request values.
		mBeginTimeString = year + "年" + month_str + "月" + day_str + "日";
		mEndTimeString = year + "年" + month_str + "月" + day_str + "日";
		mBeginTimeStyle = year + "-" + month_str + "-" + day_str;
		mEndTimeStyle = year + "-" + month_str + "-" + day_str;
		mSearchBeginTime.setText("开始时间：　" + mBeginTimeString);
		mSearchEndTime.setText("结束时间：　" + mEndTimeString);
		setAllOnClickListener();
		// Runs after year, month and day are set, because initDate positions the wheels from them.
		initDate();
	}

	private void setAllOnClickListener() {
		mBackBtn.setOnClickListener(this);
		mSearchBeginTime.setOnClickListener(this);
		mSearchEndTime.setOnClickListener(this);
		mConfirm.setOnClickListener(this);
	}

	@Override
	protected void findViewById() {
		mBackBtn = (Button) findViewById(R.id.title_child_left);
		mConfirm = (Button) findViewById(R.id.title_child_right);
		mSearchBeginTime = (Button) findViewById(R.id.energy_search_begin_time);
		mSearchEndTime = (Button) findViewById(R.id.energy_search_end_time);
		mYear = (WheelView) findViewById(R.id.year);
		mMonth = (WheelView) findViewById(R.id.month);
		mDay = (WheelView) findViewById(R.id.day);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_energy_search);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.title_child_right:
			// The display strings are compared. setDateText always updates them together with the
			// dash forms, so the two forms match.
			compareDate(mBeginTimeString, mEndTimeString);
			break;
		case R.id.energy_search_begin_time:
			mSearchBeginTime.setTextColor(Color.WHITE);
			mSearchBeginTime
					.setBackgroundResource(R.drawable.energy_search_time_blue);
			mSearchEndTime.setTextColor(Color.BLACK);
			mSearchEndTime
					.setBackgroundResource(R.drawable.energy_search_time_white);
			btn_flag = BEGIN_TIME;
			break;
		case R.id.energy_search_end_time:
			mSearchBeginTime.setTextColor(Color.BLACK);
			mSearchBeginTime
					.setBackgroundResource(R.drawable.energy_search_time_white);
			mSearchEndTime.setTextColor(Color.WHITE);
			mSearchEndTime
					.setBackgroundResource(R.drawable.energy_search_time_blue);
			btn_flag = END_TIME;
			break;
		default:
			break;
		}
	}

	/**
	 * 判断选择的时间段是否合法
	 * 
	 * @param beginTime
	 * @param endTime
	 */
	private void compareDate(String beginTime, String endTime) {

		// The pattern must match the display strings built in processLogic and setDateText. A
		// parse failure is only logged and nothing happens.
		DateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
		try {
			Date begin = df.parse(beginTime);
			Date end = df.parse(endTime);
			if (begin.getTime() > end.getTime()) {
				dialog.setTitle("提示");
				dialog.setMessage("查询时间范围不正确");
				dialog.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				dialog.show();
			} else {
				// Date.getYear returns the year minus 1900 in both values, so the comparison only
				// checks for the same calendar year. A range from December into January is
				// rejected.
				if (begin.getYear() != end.getYear()) {
					dialog.setTitle("提示");
					dialog.setMessage("查询的时间需在一年内");
					dialog.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					dialog.show();
				} else {
					// After the first check, begin is not later than end, so exactly one of this
					// branch and the next runs. Both start EnergySearchInfo with the same four
					// extras and close this screen.
					if (begin.getTime() < end.getTime()) {
						Intent intent = new Intent(EnergySearch.this,
								EnergySearchInfo.class);
						intent.putExtra("beginTime", mBeginTimeStyle);
						intent.putExtra("endTime", mEndTimeStyle);
						intent.putExtra("beginStr", mBeginTimeString);
						intent.putExtra("endStr", mEndTimeString);
						startActivity(intent);
						finish();
					}
					if (begin.getTime() == end.getTime()) {
						Intent intent = new Intent(EnergySearch.this,
								EnergySearchInfo.class);
						intent.putExtra("beginTime", mBeginTimeStyle);
						intent.putExtra("endTime", mEndTimeStyle);
						intent.putExtra("beginStr", mBeginTimeString);
						intent.putExtra("endStr", mEndTimeString);
						startActivity(intent);
						finish();
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
			Log.e("EnergySearch", "日期格式转换异常");
		}

	}

	private void initDate() {
		// 添加大小月月份并将其转换为list,方便之后的判断
		final String months_big[] = new String[] { "1", "3", "5", "7", "8",
				"10", "12" };

		final String months_little[] = new String[] { "4", "6", "9", "11" };

		final List<String> list_big = Arrays.asList(months_big);

		final List<String> list_little = Arrays.asList(months_little);

		// The year adapter spans START_YEAR to END_YEAR, so a current year of START_YEAR + 34 sits
		// at index 34.
		mYear.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		// 设置year循环滚动
		mYear.setCyclic(true);
		mYear.setLabel("年");
		mYear.setCurrentItem(year - START_YEAR);

		mMonth.setAdapter(new NumericWheelAdapter(1, 12));
		mMonth.setCyclic(true);
		mMonth.setLabel("月");
		// The month wheel is zero-based, so month 1 is index 0.
		mMonth.setCurrentItem(month - 1);

		// 设置day循环滚动
		mDay.setCyclic(true);
		// 判断大小月及是否闰年,用来确定"日"的数据
		if (list_big.contains(String.valueOf(month))) {
			// The day range depends on the month: 31 for list_big, 30 for list_little, and
			// otherwise February. February gets 29 in leap years (divisible by 4 but not by 100,
			// or by 400, so 2000 is a leap year and 1900 is not) and 28 otherwise.
			mDay.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_little.contains(String.valueOf(month))) {
			mDay.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			// 闰年
			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
				mDay.setAdapter(new NumericWheelAdapter(1, 29));
			else
				mDay.setAdapter(new NumericWheelAdapter(1, 28));
		}
		mDay.setLabel("日");
		// Today's day always fits, because the range was just built for today's month and year.
		mDay.setCurrentItem(day - 1);

		// 添加"年"监听
		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Only February's length depends on the year, but the day adapter is replaced on
				// every year change. The day wheel keeps its index.
				int year_num = newValue + START_YEAR;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(mMonth.getCurrentItem() + 1))) {
					mDay.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(mMonth
						.getCurrentItem() + 1))) {
					mDay.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if (((year_num % 4 == 0) && (year_num % 100 != 0))
							|| (year_num % 400 == 0))
						mDay.setAdapter(new NumericWheelAdapter(1, 29));
					else
						mDay.setAdapter(new NumericWheelAdapter(1, 28));
				}
				// The new year goes into whichever end btn_flag selects.
				setDateText();
			}
		};
		// 添加"月"监听
		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// A month index of 1 gives month_num 2, which falls through to the February branch
				// and uses the year wheel for the leap test.
				int month_num = newValue + 1;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(month_num))) {
					mDay.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(month_num))) {
					mDay.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if (((mYear.getCurrentItem() + START_YEAR) % 4 == 0 && (mYear
							.getCurrentItem() + START_YEAR) % 100 != 0)
							|| (mYear.getCurrentItem() + START_YEAR) % 400 == 0)
						mDay.setAdapter(new NumericWheelAdapter(1, 29));
					else
						mDay.setAdapter(new NumericWheelAdapter(1, 28));
				}
				// Reapplies the current day index to the new adapter before setDateText reads it.
				mDay.setCurrentItem(mDay.getCurrentItem(), true);
				setDateText();
			}
		};
		OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				setDateText();
			}
		};
		// The listeners are attached after the initial setCurrentItem calls, so setting up the
		// wheels does not overwrite the initial date strings.
		mYear.addChangingListener(wheelListener_year);
		mMonth.addChangingListener(wheelListener_month);
		mDay.addChangingListener(wheelListener_day);

		// The text size comes from the exact pixel size. 320x480, 480x320 and 320x380 get 13,
		// 480x854 gets 26, any width of 720 or more gets 34, and everything else gets 24.
		int textSize = 0;
		if ((dm.widthPixels == 320 && dm.heightPixels == 480)
				|| (dm.widthPixels == 480 && dm.heightPixels == 320)
				|| (dm.widthPixels == 320 && dm.heightPixels == 380)
				|| (dm.widthPixels == 480 && dm.heightPixels == 320)) {
			textSize = 13;
		} else if (dm.widthPixels == 480 && dm.heightPixels == 854) {
			textSize = 26;
		} else if (dm.widthPixels >= 720) {
			textSize = 34;
		} else {
			textSize = 24;
		}
		// The size is written straight into each wheel's TEXT_SIZE field after the adapters and
		// listeners are set.
		mDay.TEXT_SIZE = textSize;
		mMonth.TEXT_SIZE = textSize;
		mYear.TEXT_SIZE = textSize;
	}

	/**
	 * Rebuilds one end from the wheel indices, each offset to its value and zero-padded. A month
	 * index of 1 and a day index of 8 give "02" and "09", in both the 年月日 and the dash form.
	 */
	private void setDateText() {
		if (btn_flag == BEGIN_TIME) {
			String year = String.valueOf(mYear.getCurrentItem() + START_YEAR);
			String month = String.format("%02d",
					mMonth.getCurrentItem() + 1);
			String day = String.format("%02d",
					mDay.getCurrentItem() + 1);
			mBeginTimeString = year + "年" + month + "月" + day + "日";
			mBeginTimeStyle = year + "-" + month + "-" + day;
			mSearchBeginTime.setText("开始时间：　" + mBeginTimeString);
		}
		// btn_flag only ever holds BEGIN_TIME or END_TIME, so exactly one of the two blocks runs.
		if (btn_flag == END_TIME) {
			String year = String.valueOf(mYear.getCurrentItem() + START_YEAR);
			String month = String.format("%02d",
					mMonth.getCurrentItem() + 1);
			String day = String.format("%02d",
					mDay.getCurrentItem() + 1);
			mEndTimeString = year + "年" + month + "月" + day + "日";
			mEndTimeStyle = year + "-" + month + "-" + day;
			mSearchEndTime.setText("结束时间：　" + mEndTimeString);
		}
	}

}
