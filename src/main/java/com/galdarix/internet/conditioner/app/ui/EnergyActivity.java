/*
 * Shows air-conditioner energy use as a curve for a day, week, month, three-month span or year,
 * and lets the user page backward and forward through those periods. A mode button or paging arrow
 * first updates the shared fields year, month, day, cal and mInstance, then calls loadingCurve,
 * which runs the loader for that mode. Each loader highlights its button, sets step and the
 * request range, draws an all-zero placeholder, and sends an asynchronous request. The request's
 * callback swaps in the parsed items and redraws through the matching xxxData method. onResume
 * calls loadingActivity, which reads the selected devices from preferences and, by
 * app.tabHostState, shows either the landscape curve layout or the month chart layout, relying on
 * app, spUtil, cal and mInstance set in processLogic.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Energy;
import com.galdarix.internet.conditioner.app.bean.EnergyItem;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.common.DateUtil;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.StringUtils;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.widget.EnergyChartView;
import com.galdarix.internet.conditioner.app.widget.EnergyCurveView;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EnergyActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "EnergyActivity";
	private AppContext app;
	private SharedPreferencesUtil spUtil;

	/**
	 * cal normally holds today and is the limit for forward paging, but in week mode it holds the
	 * Monday of the shown week. mInstance is scratch space for date arithmetic; lenient field
	 * overflow in set rolls dates across month and year ends.
	 */
	private Calendar cal, mInstance;

	private EnergyCurveView mEnergyCurve;
	private ImageView energy_line;
	/**
	 * year, month (1-based) and day hold the period being shown. month_str and day_str are their
	 * zero-padded forms used in labels and request dates, and every branch that changes the
	 * numbers reformats them.
	 */
	private int year, month, day;
	private String month_str, day_str;

	/**
	 * mac holds the selected devices, comma separated when initMacs builds it. start and end are
	 * the request range strings each loader rebuilds before sending.
	 */
	private String mac, start, end;
	/**
	 * Points of the shown curve. Null or empty means no data, and each xxxData method then
	 * replaces it with a zero-valued placeholder of the right length.
	 */
	private ArrayList<EnergyItem> energyItems;
	private ArrayList<DevStInfo> mDevstinfos;
	/**
	 * step is the granularity passed to the parser and the curve, and clickStep is the mode the
	 * paging arrows branch on. Every loader sets both to the same value.
	 */
	private String step = "STEP_HOUR";
	private String clickStep = "STEP_HOUR";
	private RelativeLayout emergy_title_rl,emergy_horizontal_rl;
	private LinearLayout mEnergyClickTitle;
	private Button mDay_Btn, mWeek_Btn, mMonth_Btn, m3Month_Btn, mYear_Btn;
	private TextView horizontal_time_text,mAllEnergyText,mToday,horizontal_allenergy_text;
	private RelativeLayout rlCH;
	private EnergyChartView energyChartView;
	private LinearLayout lvChart;
	private TextView tvSumValue, tvTodayValue;
	private Button mSelectAirBtn;
	private ImageButton mSearchBtn;
	private ImageButton mEnergyInfo, mEnergyHistory;
	private ImageView horizontal_leftbtn, horizontal_rightbtn;
	private DateFormat df;
	/**
	 * Today's date when the week button was tapped, or the first week shown if that came first.
	 * loadingCurve_Week hides the right arrow once the shown date is not earlier than this.
	 */
	private Date beginTime;

	private RelativeLayout energy_show_rl, energy_rl;
	/**
	 * Reused for each load; loadingActivity fills it from the default display before passing it to
	 * the curve.
	 */
	private DisplayMetrics dm = new DisplayMetrics();

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_energy);
	}

	@Override
	protected void findViewById() {
		mSelectAirBtn = (Button) findViewById(R.id.title_main_right);
		mSearchBtn = (ImageButton) findViewById(R.id.title_main_left);
		mEnergyInfo = (ImageButton) findViewById(R.id.energy_info);
		mEnergyCurve = (EnergyCurveView) findViewById(R.id.energycurve_images);
		mDay_Btn = (Button) findViewById(R.id.emergy_day_btn);
		mWeek_Btn = (Button) findViewById(R.id.emergy_week_btn);
		mMonth_Btn = (Button) findViewById(R.id.emergy_month_btn);
		m3Month_Btn = (Button) findViewById(R.id.emergy_3month_btn);
		mYear_Btn = (Button) findViewById(R.id.emergy_year_btn);
		mToday = (TextView) findViewById(R.id.emergy_time_tv);
		energy_line = (ImageView) findViewById(R.id.energy_line);
		energy_show_rl = (RelativeLayout) findViewById(R.id.energy_show_rl);
		energy_rl = (RelativeLayout) findViewById(R.id.energy_rl);
		emergy_horizontal_rl = (RelativeLayout) findViewById(R.id.emergy_horizontal_rl);
		emergy_title_rl = (RelativeLayout) findViewById(R.id.emergy_title_rl);
		mEnergyClickTitle = (LinearLayout) findViewById(R.id.energytitle_ll);
		mEnergyHistory = (ImageButton) findViewById(R.id.energy_history);
		mAllEnergyText = (TextView) findViewById(R.id.energy_allenergy_text);
		
		horizontal_leftbtn = (ImageView) findViewById(R.id.energy_horizontal_leftbtn);
		horizontal_rightbtn = (ImageView) findViewById(R.id.energy_horizontal_rightbtn);
		horizontal_allenergy_text = (TextView) findViewById(R.id.energy_horizontal_allenergy_text);
		horizontal_time_text = (TextView) findViewById(R.id.emergy_horizontal_time_tv);

		// The curve is handed the landscape total and time labels and the mode-button row. Its
		// time text is seeded from the layout's current label, before processLogic writes today's
		// date into it.
		mEnergyCurve.setTemperatureTextView(horizontal_allenergy_text);
		mEnergyCurve.setTimeTextView(horizontal_time_text);
		mEnergyCurve.setTimeText(horizontal_time_text.getText().toString());
		mEnergyCurve.setLinearLayout(mEnergyClickTitle);

		tvSumValue = (TextView) findViewById(R.id.tvSumValue);
		tvTodayValue = (TextView) findViewById(R.id.tvTodayValue);
		energyChartView = (EnergyChartView) findViewById(R.id.energyChartView);
		lvChart = (LinearLayout) findViewById(R.id.lvChart);
		rlCH = (RelativeLayout) findViewById(R.id.rlCH);
	}
	
	
	@Override
	protected void processLogic() {
		setAllClickListener();
		app = (AppContext) getApplication();
		// getAllDevStInfo must fill mDevstinfos before initMacs reads it, and initMacs needs
		// spUtil, so these steps keep this order.
		mDevstinfos = new ArrayList<DevStInfo>();
		getAllDevStInfo();
		df = new SimpleDateFormat("yyyy-MM-dd");
		spUtil = SharedPreferencesUtil.getInstance(app);
		cal = Calendar.getInstance();
		mInstance = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		// Calendar months are 0-based. From here on month stays 1-based, and each use inside
		// Calendar.set subtracts 1.
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
		month_str = String.format("%02d", month);
		day_str = String.format("%02d", day);
		mToday.setText(year + "年" + (month_str) + "月" + day_str + "日");
		horizontal_time_text.setText(year + "年" + (month_str) + "月" + day_str + "日");
		// Virtual mode reads its own stored selection; otherwise initMacs may store all devices as
		// the default.
		if (app.isVirtual) {
			mac = spUtil.getVirtualEnergySelectAir();
		} else {
			initMacs();
		}
		// The curve starts fixed; loadingActivity enables movement only for tabHostState 2.
		mEnergyCurve.setCanMove(false);
	}
	
	
	/**
	 * Week number of the current week, recorded when the week button is tapped. It stays 0 until
	 * then, and loadingCurve_Week hides the right arrow when paging returns to it.
	 */
	private int initWeek = 0;

	private void setAllClickListener() {
		mSelectAirBtn.setOnClickListener(this);
		mSearchBtn.setOnClickListener(this);
		mEnergyInfo.setOnClickListener(this);
		mEnergyHistory.setOnClickListener(this);
		mDay_Btn.setOnClickListener(this);
		mWeek_Btn.setOnClickListener(this);
		mMonth_Btn.setOnClickListener(this);
		m3Month_Btn.setOnClickListener(this);
		mYear_Btn.setOnClickListener(this);
		horizontal_leftbtn.setOnClickListener(this);
		horizontal_rightbtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Mode buttons reset the date to today and load their mode. Arrows move one period in the
		// mode held by clickStep. Info and history open other screens.
		switch (v.getId()) {
		case R.id.title_main_left:
			Intent intent = new Intent(this, EnergySearch.class);
			startActivity(intent);
			break;
		case R.id.title_main_right:
			Intent intentSelect = new Intent(this, EnergySelectAir.class);
			startActivity(intentSelect);
			break;

		case R.id.energy_horizontal_leftbtn:
			// Any step back leaves a later period to return to, so the right arrow is shown again.
			// Each branch ends by calling loadingCurve for the same mode.
			horizontal_rightbtn.setVisibility(View.VISIBLE);
			if (clickStep.equals("STEP_HOUR")) {
				// Day mode: day - 1 is resolved leniently, so day 1 becomes the last day of the
				// previous month, and paging stops at 1 January.
				mInstance.set(year, (month - 1), (day - 1));
				year = mInstance.get(Calendar.YEAR);
				month = mInstance.get(Calendar.MONTH) + 1;
				day = mInstance.get(Calendar.DAY_OF_MONTH);
				if (month == 1 && day == 1) {
					horizontal_leftbtn.setVisibility(View.GONE);
				}
				day_str = String.format("%02d", day);
				month_str = String.format("%02d", month);
				loadingCurve(R.id.emergy_day_btn);
			}
			if (clickStep.equals("STEP_WEEK")) {
				// In week mode, cal rather than mInstance holds the week position. It is set to the
				// shown date 7 days back, rolling over month ends. setWeekDate then snaps cal to that
				// week's Monday, which loadingCurve_Week reads as the week start. year, month and day
				// keep the unsnapped date, which goes into the request.
				cal.set(year, month - 1, day - 7);
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH) + 1;
				day = cal.get(Calendar.DAY_OF_MONTH);
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				setWeekDate(cal);
				month_str = String.format("%02d", month);
				day_str = String.format("%02d", day);
				loadingCurve(R.id.emergy_week_btn);
			}
			if (clickStep.equals("STEP_DAY")) {
				// As a 0-based index, month - 2 is the previous month. Backward paging stops at
				// January. Day 1 keeps a 31st from overflowing into the next month.
				mInstance.set(year, (month - 1 - 1), 1);
				year = mInstance.get(Calendar.YEAR);
				month = mInstance.get(Calendar.MONTH) + 1;
				day = mInstance.get(Calendar.DAY_OF_MONTH);
				if (month == 1) {
					horizontal_leftbtn.setVisibility(View.GONE);
				}
				day_str = String.format("%02d", day);
				month_str = String.format("%02d", month);
				loadingCurve(R.id.emergy_month_btn);
			}
			if (clickStep.equals("STEP_MONTH")) {
				// Quarter mode: month is the last month of the shown quarter, so three months back
				// gives the previous quarter's end, e.g. 9 → 6. At 3 the first quarter is shown
				// and left paging stops. Day 1 avoids month-end overflow.
				mInstance.set(year, (month - 1 - 3), 1);
				year = mInstance.get(Calendar.YEAR);
				month = mInstance.get(Calendar.MONTH) + 1;
				day = mInstance.get(Calendar.DAY_OF_MONTH);
				if (month <= 3) {
					horizontal_leftbtn.setVisibility(View.GONE);
				}
				month_str = String.format("%02d", month);
				loadingCurve(R.id.emergy_3month_btn);
			}
			if (clickStep.equals("STEP_YEAR")) {
				// Year mode shifts only the year; the left arrow has no lower limit.
				year--;
				loadingCurve(R.id.emergy_year_btn);
			}
			break;
		case R.id.energy_horizontal_rightbtn:
			if (clickStep.equals("STEP_HOUR")) {
				// day + 1 rolls over into the next month or year, e.g. the last day of a month
				// becomes day 1 of the following one.
				mInstance.set(year, (month - 1), (day + 1));
				year = mInstance.get(Calendar.YEAR);
				month = mInstance.get(Calendar.MONTH) + 1;
				day = mInstance.get(Calendar.DAY_OF_MONTH);
				horizontal_leftbtn.setVisibility(View.VISIBLE);
				// Forward paging stops at cal's date (today).
				if (year == cal.get(Calendar.YEAR) && month == cal.get(Calendar.MONTH) + 1
						&& day == cal.get(Calendar.DAY_OF_MONTH)) {
					horizontal_rightbtn.setVisibility(View.GONE);
				}
				day_str = String.format("%02d", day);
				month_str = String.format("%02d", month);
				loadingCurve(R.id.emergy_day_btn);
			}
			if (clickStep.equals("STEP_WEEK")) {

				Log.i(TAG, "By week next day: " + day);
				// Mirrors the backward week branch: 7 days after the shown date, then cal is
				// snapped to that week's Monday for the label and range.
				cal.set(year, month - 1, day + 7);
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH) + 1;
				day = cal.get(Calendar.DAY_OF_MONTH);
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				setWeekDate(cal);

				month_str = String.format("%02d", month);
				day_str = String.format("%02d", day);

				loadingCurve(R.id.emergy_week_btn);
			}
			if (clickStep.equals("STEP_DAY")) {
				// month is 1-based, so as a 0-based index it already names the next month. Day 1
				// keeps a 31st from overflowing, and paging stops at the current month.
				mInstance.set(year, (month - 1 + 1), 1);
				year = mInstance.get(Calendar.YEAR);
				month = mInstance.get(Calendar.MONTH) + 1;
				day = mInstance.get(Calendar.DAY_OF_MONTH);
				horizontal_leftbtn.setVisibility(View.VISIBLE);
				if (year == cal.get(Calendar.YEAR) && month == cal.get(Calendar.MONTH) + 1) {
					horizontal_rightbtn.setVisibility(View.GONE);
				}
				month_str = String.format("%02d", month);
				loadingCurve(R.id.emergy_month_btn);
			}
			if (clickStep.equals("STEP_MONTH")) {
				// Next quarter end, e.g. 6 → 9. Forward paging stops once the current year's
				// quarter end reaches or passes the current month.
				mInstance.set(year, (month - 1 + 3), 1);
				year = mInstance.get(Calendar.YEAR);
				month = mInstance.get(Calendar.MONTH) + 1;
				day = mInstance.get(Calendar.DAY_OF_MONTH);
				if (month > 3) {
					horizontal_leftbtn.setVisibility(View.VISIBLE);
				}
				if (year == cal.get(Calendar.YEAR) && month >= cal.get(Calendar.MONTH) + 1) {
					horizontal_rightbtn.setVisibility(View.GONE);
				}
				month_str = String.format("%02d", month);
				loadingCurve(R.id.emergy_3month_btn);
			}
			if (clickStep.equals("STEP_YEAR")) {
				// The right arrow disappears once the current year is reached again.
				year++;
				if (year == cal.get(Calendar.YEAR)) {
					horizontal_rightbtn.setVisibility(View.GONE);
				}
				loadingCurve(R.id.emergy_year_btn);
			}
			break;
		case R.id.emergy_day_btn:
			// A fresh cal moves the forward-paging limit to the current date, which matters after
			// week mode has moved cal.
			cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH) + 1;
			day = cal.get(Calendar.DAY_OF_MONTH);
			month_str = String.format("%02d", month);
			day_str = String.format("%02d", day);
			if (month == 1 && day == 1) {
				horizontal_leftbtn.setVisibility(View.GONE);
			} else {
				horizontal_leftbtn.setVisibility(View.VISIBLE);
			}
			loadingCurve(R.id.emergy_day_btn);
			break;
		case R.id.emergy_week_btn:
			// Week button: restarts at today's week. cal is replaced because setWeekDate mutates
			// it to Monday.
			cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH) + 1;
			day = cal.get(Calendar.DAY_OF_MONTH);
			try {
				// SimpleDateFormat accepts the unpadded month and day numbers built here.
				beginTime = df.parse(year + "-" + month + "-" + day);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Log.i(TAG, "By week year: " + year + " month: " + month + " day: " + day);
			cal.setFirstDayOfWeek(Calendar.MONDAY);
			// After snapping, the week number of the current week is kept in initWeek, which
			// loadingCurve_Week compares against to hide the right arrow.
			setWeekDate(cal);
			initWeek = cal.get(Calendar.WEEK_OF_YEAR);
			month_str = String.format("%02d", month);
			day_str = String.format("%02d", day);
			Log.i(TAG, "By week initWeek: " + initWeek + " month_str: " + month_str + " day_str: " + day_str);
			loadingCurve(R.id.emergy_week_btn);
			break;
		case R.id.emergy_month_btn:
			// Month mode starts at the current month; left paging stops at January.
			reComputeCal4Month();
			if (month == 1) {
				horizontal_leftbtn.setVisibility(View.GONE);
			} else {
				horizontal_leftbtn.setVisibility(View.VISIBLE);
			}
			loadingCurve(R.id.emergy_month_btn);
			break;
		case R.id.emergy_3month_btn:
			// Quarter button: starts at the quarter that holds today.
			cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH) + 1;
			day = cal.get(Calendar.DAY_OF_MONTH);
			month_str = String.format("%02d", month);
			Log.i(TAG, "By 3 month month_str: " + month_str);
			day_str = String.format("%02d", day);
			// Rounds the current month up to the last month of its quarter, e.g. 5 → 6.
			// loadingCurve_3Month then spans 04 to 06.
			if (month <= 3) {
				month = 3;
			} else if (month <= 6) {
				month = 6;
			} else if (month <= 9) {
				month = 9;
			} else if (month <= 12) {
				month = 12;
			}
			month_str = String.format("%02d", month);
			// The current quarter is the latest page, so right paging starts hidden; left paging
			// stops at the first quarter.
			horizontal_rightbtn.setVisibility(View.GONE);
			horizontal_leftbtn.setVisibility(month <= 3 ? View.GONE : View.VISIBLE);
			loadingCurve(R.id.emergy_3month_btn);
			break;
		case R.id.emergy_year_btn:
			// Year mode starts at the current year, and the left arrow is always shown.
			cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH) + 1;
			day = cal.get(Calendar.DAY_OF_MONTH);
			month_str = String.format("%02d", month);
			day_str = String.format("%02d", day);
			horizontal_leftbtn.setVisibility(View.VISIBLE);
			loadingCurve(R.id.emergy_year_btn);
			break;

		case R.id.energy_info:
			// Info and history require a stored device selection for the logged-in user; otherwise
			// a warning is shown instead.
			if (StringUtils.isEmpty(spUtil.getEnergySelectAir(app.user.getUserName()))) {
				showMessage(R.string.warn_no_selected_air);
			} else {
				Intent intentInfo = new Intent(this, EnergyInfo.class);
				startActivity(intentInfo);
			}
			break;
		case R.id.energy_history:
			if (StringUtils.isEmpty(spUtil.getEnergySelectAir(app.user.getUserName()))) {
				showMessage(R.string.warn_no_selected_air);
			} else {
				Intent intentHistory = new Intent(this, EnergyHistoryInfo.class);
				startActivity(intentHistory);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Resets cal and the shown date to today for month mode; loadingActivity also uses it before
	 * its month load.
	 */
	private void reComputeCal4Month() {
		cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
		month_str = String.format("%02d", month);
		day_str = String.format("%02d", day);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	private void initMacs() {
		// Example: with group control and no stored selection, devices A, B and C give "A,B,C",
		// which is saved for the user and used. With no devices, the empty string is saved.
		String macs = spUtil.getEnergySelectAir(app.user.getUserName());

		// 默认列表中没有设备，则将改组下所有设备加入到空调列表
		if (spUtil.getIsControlByGroup()) {
			StringBuffer sb = new StringBuffer();
			if ((macs==null)||macs.equals("")) {
				for (int i = 0; i < mDevstinfos.size(); i++) {
					sb.append(mDevstinfos.get(i).mac);
					if (i != mDevstinfos.size() - 1) {
						sb.append(",");
					}
				}
				spUtil.saveEnergySelectAir(app.user.getUserName(), sb.toString());
				macs = sb.toString();
			}
		}
		mac = macs;
		Log.i(TAG, "--initMacs_mac: " + mac);
	}

	/**
	 * 
	 * 折线图显示
	 * 
	 */
	private void loadingCurve(int ids) {
		// Loads by button id. An id outside the five mode buttons loads nothing, which matters
		// when loadingActivity passes app.energyClickIds.
		switch (ids) {
		case R.id.emergy_day_btn:
			loadingCurve_Day();
			break;
		case R.id.emergy_week_btn:
			loadingCurve_Week();
			break;
		case R.id.emergy_month_btn:
			loadingCurve_Month();
			break;
		case R.id.emergy_3month_btn:
			loadingCurve_3Month();
			break;
		case R.id.emergy_year_btn:
			loadingCurve_Year();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns null when there is no login info or reading the session throws; the request is sent
	 * with that value anyway.
	 */
	private String getSession() {
		String sessionId = null;
		try {
			if (app.loginInfo != null) {
				sessionId = app.loginInfo.getSession();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sessionId;
	}

	private void loadingCurve_Year() {
		// In year mode the right arrow hides once the current year is shown.
		if (year == cal.get(Calendar.YEAR)) {
			horizontal_rightbtn.setVisibility(View.GONE);
		}
		mToday.setText(year + "年");
		horizontal_time_text.setText(year + "年");
		// Remembering the mode lets loadingActivity reload the same view on the next resume.
		app.energyClickIds = R.id.emergy_year_btn;
		mYear_Btn.setBackgroundResource(R.drawable.energy_background_button);
		mYear_Btn.setTextColor(Color.BLACK);
		mWeek_Btn.setBackgroundColor(Color.TRANSPARENT);
		mWeek_Btn.setTextColor(Color.WHITE);
		mMonth_Btn.setBackgroundColor(Color.TRANSPARENT);
		mMonth_Btn.setTextColor(Color.WHITE);
		m3Month_Btn.setBackgroundColor(Color.TRANSPARENT);
		m3Month_Btn.setTextColor(Color.WHITE);
		mDay_Btn.setBackgroundColor(Color.TRANSPARENT);
		mDay_Btn.setTextColor(Color.WHITE);
		step = "STEP_YEAR";
		clickStep = "STEP_YEAR";
		// The whole year is requested in monthly buckets, hence "STEP_MONTH" in the request while
		// step stays STEP_YEAR.
		start = year + "-" + "01";
		end = year + "-" + "12";
		// Clearing the items first makes yearData draw twelve zero months until the response
		// arrives.
		energyItems = null;
		yearData();
		RequestSender.sendEnergyInfo(EnergyActivity.this, getSession(), mac, start, end,
				"STEP_MONTH", new ReqDataTask.RequestInterface() {

					@Override
					public void onReqSuccess(InputStream result) {
						try {
							// step is read when the response arrives, so the parser gets the mode
							// current at that time.
							Energy energy = XMLParserUtil.getEnergyConsumption(result, step, false);
							Log.i(TAG, "error_info:" + energy.error_info);
							if (energy.error.equals("ERROR_OK")) {
								energyItems = energy.energyItems;
								yearData();
							} else {
								// On a server error the toast shows its text and the placeholder
								// already drawn stays on screen.
								Toast.makeText(context, energy.error_info, Toast.LENGTH_SHORT).show();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onReqError(AppException e) {
						// A failed request shows the error and redraws the zero placeholder.
						e.makeToast(context);
						energyItems = null;
						yearData();
					}
				});
	}

	private void loadingCurve_3Month() {
		// Quarter mode hides the right arrow here only when month equals the current month; the
		// button handlers hide it in the other cases.
		if (year == cal.get(Calendar.YEAR) && month == cal.get(Calendar.MONTH) + 1) {
			horizontal_rightbtn.setVisibility(View.GONE);
		}
		app.energyClickIds = R.id.emergy_3month_btn;
		m3Month_Btn.setBackgroundResource(R.drawable.energy_background_button);
		m3Month_Btn.setTextColor(Color.BLACK);
		mWeek_Btn.setBackgroundColor(Color.TRANSPARENT);
		mWeek_Btn.setTextColor(Color.WHITE);
		mMonth_Btn.setBackgroundColor(Color.TRANSPARENT);
		mMonth_Btn.setTextColor(Color.WHITE);
		mDay_Btn.setBackgroundColor(Color.TRANSPARENT);
		mDay_Btn.setTextColor(Color.WHITE);
		mYear_Btn.setBackgroundColor(Color.TRANSPARENT);
		mYear_Btn.setTextColor(Color.WHITE);
		step = "STEP_MONTH";
		clickStep = "STEP_MONTH";
		Log.i(TAG, "By 3Month month: " + month);
		// month - 3 as a 0-based index is two months before month, so the range covers three
		// months. Example: month 6 gives start year-04 and end year-06. Month 3 stays in the same
		// year, and a month below 3 would roll back into the previous year.
		mInstance.set(year, month - 3, 1);
		mToday.setText(mInstance.get(Calendar.YEAR) + "年"
				+ String.format("%02d", mInstance.get(Calendar.MONTH) + 1) + "月" + "-" + month_str + "月");
		horizontal_time_text.setText(mInstance.get(Calendar.YEAR) + "年"
				+ String.format("%02d", mInstance.get(Calendar.MONTH) + 1) + "月" + "-" + month_str + "月");
		start = mInstance.get(Calendar.YEAR) + "-"
				+ String.format("%02d", mInstance.get(Calendar.MONTH) + 1);
		end = year + "-" + month_str;
		energyItems = null;
		month3Data();
		RequestSender.sendEnergyInfo(EnergyActivity.this, getSession(), mac, start, end, step,
				new ReqDataTask.RequestInterface() {

					@Override
					public void onReqSuccess(InputStream result) {
						try {
							Energy energy = XMLParserUtil.getEnergyConsumption(result, step, false);
							Log.i(TAG, "error_info:" + energy.error_info);
							if (energy.error.equals("ERROR_OK")) {
								energyItems = energy.energyItems;
								month3Data();
							} else {
								Toast.makeText(context, energy.error_info, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onReqError(AppException e) {
						// Failures here redraw the placeholder without a toast.
						energyItems = null;
						month3Data();
					}
				});

	}

	private void loadingCurve_Month() {
		// Month mode: the right arrow hides when the current month is shown.
		if (year == cal.get(Calendar.YEAR) && month == cal.get(Calendar.MONTH) + 1) {
			horizontal_rightbtn.setVisibility(View.GONE);
		}
		mToday.setText(year + "年" + month_str + "月");
		horizontal_time_text.setText(year + "年" + month_str + "月");
		app.energyClickIds = R.id.emergy_month_btn;
		mMonth_Btn.setBackgroundResource(R.drawable.energy_background_button);
		mMonth_Btn.setTextColor(Color.BLACK);
		mDay_Btn.setBackgroundColor(Color.TRANSPARENT);
		mDay_Btn.setTextColor(Color.WHITE);
		mWeek_Btn.setBackgroundColor(Color.TRANSPARENT);
		mWeek_Btn.setTextColor(Color.WHITE);
		m3Month_Btn.setBackgroundColor(Color.TRANSPARENT);
		m3Month_Btn.setTextColor(Color.WHITE);
		mYear_Btn.setBackgroundColor(Color.TRANSPARENT);
		mYear_Btn.setTextColor(Color.WHITE);
		step = "STEP_DAY";
		clickStep = "STEP_DAY";
		// The end is always day 31, whatever the month's length.
		start = year + "-" + month_str + "-" + "01";
		end = year + "-" + month_str + "-" + "31";
		// monthData draws one zero point per day of the shown month until the response arrives.
		energyItems = null;
		monthData();
		Log.i(TAG, "--mac: " + mac);
		Log.i(TAG, "--start: " + start);
		Log.i(TAG, "--end: " + end);
		Log.i(TAG, "--step: " + step);
		// Without a selected device no request is sent, and the zero placeholder stays.
		if (!StringUtils.isEmpty(mac)) {
			RequestSender.sendEnergyInfo(EnergyActivity.this, getSession(), mac, start, end, step,
					new ReqDataTask.RequestInterface() {

						@Override
						public void onReqSuccess(InputStream result) {
							try {
								// Day and month responses are parsed with true, the other modes
								// with false.
								Energy energy = XMLParserUtil.getEnergyConsumption(result, step, true);
								Log.i(TAG, "--error_info:" + energy.error_info);
								if (energy.error.equals("ERROR_OK")) {
									energyItems = energy.energyItems;
									int temp = energyItems.size();
									for (int i = 0; i < temp; i++) {
										Log.i(TAG, i + ":" + energyItems.get(i).value);
									}
									monthData();
								} else {
									Toast.makeText(context, energy.error_info, Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onReqError(AppException e) {
							e.makeToast(context);
							energyItems = null;
							monthData();
						}
					});
		}
	}

	private void loadingCurve_Week() {
		app.energyClickIds = R.id.emergy_week_btn;
		mWeek_Btn.setBackgroundResource(R.drawable.energy_background_button);
		mWeek_Btn.setTextColor(Color.BLACK);
		mDay_Btn.setBackgroundColor(Color.TRANSPARENT);
		mDay_Btn.setTextColor(Color.WHITE);
		mMonth_Btn.setBackgroundColor(Color.TRANSPARENT);
		mMonth_Btn.setTextColor(Color.WHITE);
		m3Month_Btn.setBackgroundColor(Color.TRANSPARENT);
		m3Month_Btn.setTextColor(Color.WHITE);
		mYear_Btn.setBackgroundColor(Color.TRANSPARENT);
		mYear_Btn.setTextColor(Color.WHITE);
		step = "STEP_WEEK";
		clickStep = "STEP_WEEK";
		// cal holds the Monday of the shown week here, because the caller ran setWeekDate on it.
		int beginDay = cal.get(Calendar.DAY_OF_MONTH);
		int beginYear = cal.get(Calendar.YEAR);
		int beginMonth = cal.get(Calendar.MONTH) + 1;
		Log.i(TAG, "By week beginDay: " + beginDay + " beginYear: " + beginYear + " beginMonth: "
				+ beginMonth);
		// The end is Monday + 6, the Sunday; lenient overflow carries it into the next month, e.g.
		// Monday the 29th of a 31-day month ends on the 4th.
		mInstance.set(beginYear, (beginMonth - 1), (beginDay + 6));
		int endMonth = mInstance.get(Calendar.MONTH) + 1;
		int endYear = mInstance.get(Calendar.YEAR);
		int endDay = mInstance.get(Calendar.DAY_OF_MONTH);
		Log.i(TAG, "By week endMonth: " + endMonth + " endYear: " + endYear + " endDay: " + endDay);
		// The week number follows cal's first day of week, which the callers set to Monday.
		int week = cal.get(Calendar.WEEK_OF_YEAR);

		// The week holding 1 January of the year the week view started in is the earliest page;
		// left paging stops there. In the last days of December, week 1 is next year's.
		if (week == 1 && (beginTime == null || endYear == beginTime.getYear() + 1900)) {
			horizontal_leftbtn.setVisibility(View.GONE);
		} else {
			horizontal_leftbtn.setVisibility(View.VISIBLE);
		}

		// Back at the week recorded by the week button, so there is no later week to show.
		if (initWeek != 0 && initWeek == week) {
			horizontal_rightbtn.setVisibility(View.GONE);
		}
		// The request date is the unsnapped shown date, not the Monday.
		String date = year + "-" + month_str + "-" + day_str;
		Date time = null;
		try {
			time = df.parse(date);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// Fills beginTime from the first week shown if the week button has not set it, so the
		// check below has a bound.
		if (beginTime == null) {
			try {
				beginTime = df.parse(beginYear + "-" + beginMonth + "-" + beginDay);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Forward paging stops once the shown date is not earlier than beginTime.
		if (beginTime.getTime() <= time.getTime()) {
			horizontal_rightbtn.setVisibility(View.GONE);
		}
		// Label shape: start date, "-", end date, then "第N周" with the week number.
		String weekOfDay = beginYear + "年" + String.format("%02d", beginMonth) + "月"
				+ String.format("%02d", beginDay) + "日-" + endYear + "年"
				+ String.format("%02d", endMonth) + "月" + String.format("%02d", endDay) + "日，"
				+ "第" + week + "周";
		horizontal_time_text.setText(weekOfDay);
		mToday.setText(weekOfDay);
		energyItems = null;
		weekData();
		// The week request sends one date instead of a start and end range.
		RequestSender.sendEnergyWeekInfo(EnergyActivity.this, getSession(), mac, date,
				new ReqDataTask.RequestInterface() {

					@Override
					public void onReqSuccess(InputStream result) {
						try {
							Energy energy = XMLParserUtil.getEnergyConsumption(result, step, false);
							Log.i(TAG, "error_info:" + energy.error_info);
							if (energy.error.equals("ERROR_OK")) {
								energyItems = energy.energyItems;
								weekData();
							} else {
								Toast.makeText(context, energy.error_info, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onReqError(AppException e) {
						energyItems = null;
						e.makeToast(context);
						weekData();
					}
				});
	}

	private void loadingCurve_Day() {
		// Day mode: the right arrow hides when today is shown.
		if (year == cal.get(Calendar.YEAR) && month == cal.get(Calendar.MONTH) + 1
				&& day == cal.get(Calendar.DAY_OF_MONTH)) {
			horizontal_rightbtn.setVisibility(View.GONE);
		}
		mToday.setText(year + "年" + month_str + "月" + day_str + "日");
		horizontal_time_text.setText(year + "年" + month_str + "月" + day_str + "日");
		app.energyClickIds = R.id.emergy_day_btn;
		mDay_Btn.setBackgroundResource(R.drawable.energy_background_button);
		mDay_Btn.setTextColor(Color.BLACK);
		mWeek_Btn.setBackgroundColor(Color.TRANSPARENT);
		mWeek_Btn.setTextColor(Color.WHITE);
		mMonth_Btn.setBackgroundColor(Color.TRANSPARENT);
		mMonth_Btn.setTextColor(Color.WHITE);
		m3Month_Btn.setBackgroundColor(Color.TRANSPARENT);
		m3Month_Btn.setTextColor(Color.WHITE);
		mYear_Btn.setBackgroundColor(Color.TRANSPARENT);
		mYear_Btn.setTextColor(Color.WHITE);
		step = "STEP_HOUR";
		clickStep = "STEP_HOUR";
		// One day in hourly buckets, from hour 00 to hour 23 of the shown date.
		start = year + "-" + month_str + "-" + day_str + " 00";
		end = year + "-" + month_str + "-" + day_str + " 23";
		energyItems = null;
		dayData();
		RequestSender.sendEnergyInfo(EnergyActivity.this, getSession(), mac, start, end, step,
				new ReqDataTask.RequestInterface() {

					@Override
					public void onReqSuccess(InputStream result) {
						try {
							Energy energy = XMLParserUtil.getEnergyConsumption(result, step, true);
							Log.i(TAG, "error_info:" + energy.error_info);
							if (energy.error.equals("ERROR_OK")) {
								energyItems = energy.energyItems;
								dayData();
							} else {
								Toast.makeText(context, energy.error_info, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onReqError(AppException e) {
						energyItems = null;
						e.makeToast(context);
						dayData();
					}
				});
	}

	/**
	 * 
	 * 获取所有的设备列表
	 * 
	 */
	private void getAllDevStInfo() {
		// Flattens every group's device list into mDevstinfos. gloableGroupList and each group's
		// device list must be non-null.
		ArrayList<Group> groups = app.gloableGroupList;
		for (Group group : groups) {
			ArrayList<DevStInfo> devStInfos = group.getDevList();
			for (DevStInfo devStInfo : devStInfos) {
				mDevstinfos.add(devStInfo);
			}
		}
	}

	/**
	 * 加载页面
	 */
	public void loadingActivity() {
		// 根据 app.tabHostState 判断者生成哪个页面
		if (app.isVirtual) {
			// Reread on each resume so a selection changed on another screen takes effect.
			mac = spUtil.getVirtualEnergySelectAir();
		} else {
			mac = spUtil.getEnergySelectAir(app.user.getUserName());
		}
		// After a group change an empty selection is rebuilt from all devices, and the flag is
		// reset so this happens once per change.
		if (app.ischangeGroup) {
			if (mac == null || mac.equals("")) {
				initMacs();
			}
			app.ischangeGroup = false;
		}
		Log.i(TAG, "--app.tabHostState: " + app.tabHostState);
		// State 2: the landscape layout, with the movable curve, the arrows row and the time
		// label, while the month chart views are hidden.
		if (app.tabHostState == 2) {
			energy_line.setVisibility(View.INVISIBLE);
			energy_show_rl.setVisibility(View.INVISIBLE);
			mEnergyClickTitle.setVisibility(View.VISIBLE);
			energy_rl.setVisibility(View.GONE);
			emergy_title_rl.setVisibility(View.GONE);
			emergy_horizontal_rl.setVisibility(View.VISIBLE);
			mEnergyCurve.setCanMove(true);
			mEnergyCurve.setDown(false);
			// The curve gets the current display size on every load.
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mEnergyCurve.setWindowsWH(dm);

			// Reloads whichever mode was last shown, using the id each loader stores.
			loadingCurve(app.energyClickIds);
			lvChart.setVisibility(View.GONE);
			energyChartView.setVisibility(View.GONE);
			rlCH.setVisibility(View.VISIBLE);
		}
		if (app.tabHostState == 1) {
			// State 1: the portrait layout with the chart and totals, which always opens on the
			// current month.
			energy_line.setVisibility(View.VISIBLE);
			energy_show_rl.setVisibility(View.VISIBLE);
			mEnergyClickTitle.setVisibility(View.VISIBLE);
			energy_rl.setVisibility(View.VISIBLE);
			emergy_title_rl.setVisibility(View.GONE);
			emergy_horizontal_rl.setVisibility(View.GONE);
			mEnergyCurve.setCanMove(false);
			mEnergyCurve.setDown(false);
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mEnergyCurve.setWindowsWH(dm);

			reComputeCal4Month();
			loadingCurve(R.id.emergy_month_btn);
			lvChart.setVisibility(View.VISIBLE);
			energyChartView.setVisibility(View.VISIBLE);
			rlCH.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		// Reloads data on every return to the screen, before the base class's resume.
		loadingActivity();
		super.onResume();
	}

	private float mMotionY;
	private static final int SNAP_VELOCITY = 1000;
	private static final int SNAP_MINY = -200;
	/**
	 * 执行手势检测
	 */
	private VelocityTracker mVelocityTracker;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only virtual mode tracks gestures; otherwise touches go straight to the base class.
		if (app.isVirtual) {
			int velocityY = 0;
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (mVelocityTracker == null) {
					// 使用obtain()创建VelocityTracker，系统是有一个VelocityTracker缓存池的，不要轻易去new一个
					// 我们暂时使用的一个场景，在手指触屏滑动期间会调用Add()方法去跟踪它的速度，每次调用computeCurrentVelocity(int)方法
					mVelocityTracker = VelocityTracker.obtain();
					// 简单地传递触摸屏事件到VelocityTracker类实例。
					mVelocityTracker.addMovement(event);
				}
				// The down position is kept to measure the vertical distance at release.
				mMotionY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mVelocityTracker != null) {
					// 简单地传递触摸屏事件到VelocityTracker类实例。
					mVelocityTracker.addMovement(event);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mVelocityTracker != null) {
					// 简单地传递触摸屏事件到VelocityTracker类实例。
					mVelocityTracker.addMovement(event);
					// 计算当前速度（像素/秒）
					mVelocityTracker.computeCurrentVelocity(1000);
					// 获取当前的手指速度,负cos左，正cos右，负sin上，正sin下
					velocityY = (int) mVelocityTracker.getYVelocity();
				}
				// 如果用户滑仇的速度大于设定值,则执行划屏操作
				if (velocityY > SNAP_VELOCITY && mMotionY - event.getY() < SNAP_MINY) {
					// A fast downward fling opens the login screen. Velocity must exceed 1000 px/s
					// downward, and the finger must end more than 200 px below where it went down.
					// Example: down at y 100, up at y 400 at 1500 px/s gives 100 - 400 = -300 <
					// -200, so it triggers.
					Intent intent = new Intent(this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
				}
				// The tracker is returned after each gesture, so the next ACTION_DOWN obtains a
				// new one.
				if (mVelocityTracker != null) {
					// 回收VelocityTracker类实例
					mVelocityTracker.recycle();
					// 重置为null;
					mVelocityTracker = null;
				}
				break;
			default:
				break;
			}

			return super.onTouchEvent(event);
		} else {
			return super.onTouchEvent(event);
		}
	}

	/**
	 * 
	 * 将日期调整到所在周的周一
	 * 
	 */
	private void setWeekDate(Calendar cal) {
		// Moves the given calendar to Monday of its week in place; callers read the result from
		// the same object.
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			int data = cal.get(Calendar.DAY_OF_MONTH);
			Log.w(TAG, "setWeekDate_data: " + data);
			// Sunday goes back 6 days to the Monday before, e.g. Sunday the 14th becomes Monday
			// the 8th; lenient overflow crosses month starts.
			cal.set(Calendar.DAY_OF_MONTH, data - 6);
			break;

		default:
			// Other days set DAY_OF_WEEK to Monday, which Calendar resolves within the current
			// week.
			cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			Log.w(TAG, "setWeekDate_default_data: " + Calendar.MONDAY);
			break;
		}
	}

	/**
	 * 
	 * 按周显示折线
	 * 
	 */
	private void weekData() {
		mEnergyCurve.setTimeText(horizontal_time_text.getText().toString());
		// Placeholder: seven zero points labelled Monday to Sunday.
		if (energyItems == null || energyItems.size() == 0) {
			energyItems = new ArrayList<EnergyItem>();
			for (int i = 1; i <= 7; i++) {
				switch (i) {
				case 1:
					energyItems.add(new EnergyItem("周一", 0.0f, "00:00"));
					break;
				case 2:
					energyItems.add(new EnergyItem("周二", 0.0f, "00:00"));
					break;
				case 3:
					energyItems.add(new EnergyItem("周三", 0.0f, "00:00"));
					break;
				case 4:
					energyItems.add(new EnergyItem("周四", 0.0f, "00:00"));
					break;
				case 5:
					energyItems.add(new EnergyItem("周五", 0.0f, "00:00"));
					break;
				case 6:
					energyItems.add(new EnergyItem("周六", 0.0f, "00:00"));
					break;
				case 7:
					energyItems.add(new EnergyItem("周日", 0.0f, "00:00"));
					break;
				default:
					break;
				}
			}

		}
		// The total is summed as float and rounded half up to one decimal, e.g. 7.25 shows as 7.3,
		// then shown in both total labels.
		float all_energy = 0;
		for (EnergyItem energyItem : energyItems) {
			all_energy += energyItem.value;
		}
		float f_energy = new BigDecimal(all_energy).setScale(1, BigDecimal.ROUND_HALF_UP)
				.floatValue();
		horizontal_allenergy_text.setText(f_energy + "度");
		mAllEnergyText.setText(f_energy + "度");
		mEnergyCurve.setData(energyItems, step);
		mEnergyCurve.invalidate();
	}

	/**
	 * 
	 * 按日显示一条折线
	 * 
	 */
	private void dayData() {
		mEnergyCurve.setTimeText(horizontal_time_text.getText().toString());
		if (energyItems == null || energyItems.size() == 0) {
			energyItems = new ArrayList<EnergyItem>();
			// Placeholder: 24 zero points labelled "00" to "23".
			for (int i = 0; i < 24; i++) {
				energyItems.add(new EnergyItem(String.format("%02d", i), 0.0f, "00:00"));
			}

		}
		float all_energy = 0;
		for (EnergyItem energyItem : energyItems) {
			all_energy += energyItem.value;
		}
		float f_energy = new BigDecimal(all_energy).setScale(1, BigDecimal.ROUND_HALF_UP)
				.floatValue();
		horizontal_allenergy_text.setText(f_energy + "度");
		mAllEnergyText.setText(f_energy + "度");
		Log.i(TAG, "energyItems: " + energyItems);
		mEnergyCurve.setData(energyItems, step);
		mEnergyCurve.invalidate();
	}

	/**
	 * 
	 * 按月显示一条折线
	 * 
	 */
	private void monthData() {
		mEnergyCurve.setTimeText(horizontal_time_text.getText().toString());
		// The placeholder gets one point per day of the shown month, e.g. 28 or 29 for February.
		int maxDay = DateUtil.getMaxDayOfMonth(year, month);
		if (energyItems == null || energyItems.size() == 0) {
			energyItems = new ArrayList<EnergyItem>();
			for (int i = 1; i <= maxDay; i++) {
				energyItems.add(new EnergyItem(String.format("%02d", i) + "", 0.0f, "00:00"));
			}
		}
		float all_energy = 0;
		for (EnergyItem energyItem : energyItems) {
			all_energy += energyItem.value;
		}
		float f_energy = new BigDecimal(all_energy).setScale(1, BigDecimal.ROUND_HALF_UP)
				.floatValue();
		horizontal_allenergy_text.setText(f_energy + "度");
		mAllEnergyText.setText(f_energy + "度");
		mEnergyCurve.setData(energyItems, step);
		mEnergyCurve.invalidate();

		Log.i(TAG, "f_energy = " + f_energy);
		Log.i("zzz", "isNowM = " + nowM);
		// Feeds the portrait chart: the total, today's value and an average line.
		float sumValue = 0;
		for (int i = 0; i < energyItems.size(); i++) {
			sumValue += energyItems.get(i).value;
		}
		// The average divides by today's day of month, whichever month is shown.
		float aveValue = sumValue / getNowDay();

		// "###.00" drops a leading zero, so 0.5 formats as ".50"; the checks below turn that into
		// "0.50".
		DecimalFormat df2 = new DecimalFormat("###.00");
		String sumStr = df2.format(sumValue);
		// 当月天数少于今天的日期时，今日数值按0显示
		int nowIndex = getNowDay() - 1;
		// Today's value is the point at index day - 1, e.g. the 10th reads index 9. It is 0 when
		// the list is shorter.
		float nowValue = nowIndex < energyItems.size() ? energyItems.get(nowIndex).value : 0.0f;
		String nowStr = df2.format(nowValue);

		if (sumStr.indexOf(".") == 0)
			sumStr = "0" + sumStr;
		if (nowStr.indexOf(".") == 0)
			nowStr = "0" + nowStr;

		tvSumValue.setText(sumStr);
		tvTodayValue.setText(nowStr);
		energyChartView.setData(energyItems, aveValue, "日");
		energyChartView.invalidate();
	}

	/**
	 * Day of month of the current date, read fresh on each call.
	 */
	private int getNowDay() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.DAY_OF_MONTH);
	}

	private int nowM = 0;

	/**
	 * 
	 * 按3月显示折线
	 * 
	 */
	private void month3Data() {
		// When no data has arrived, the placeholder and labels are built here from month.
		mEnergyCurve.setTimeText(horizontal_time_text.getText().toString());
		if (energyItems == null || energyItems.size() == 0) {
			energyItems = new ArrayList<EnergyItem>();
			Calendar instance = Calendar.getInstance();
			instance.set(Calendar.YEAR, year);
			instance.set(Calendar.MONTH, month - 1);
			instance.set(Calendar.DAY_OF_MONTH, 1);
			// Moves two months back from month to find the first month of the span. Example: month
			// 6 → index 5 → 3 (April), and endTime = 3 + 3 = 6. For month 1 the start rolls into
			// the previous year's November and endTime 13 is shown as 1.
			int temp = instance.get(Calendar.MONTH);
			instance.set(Calendar.MONTH, temp - 2);
			int endTime = instance.get(Calendar.MONTH) + 3;
			mToday.setText(instance.get(Calendar.YEAR) + "年"
					+ String.format("%02d", instance.get(Calendar.MONTH) + 1) + "月" + "-"
					+ String.format("%02d", (endTime > 12 ? endTime - 12 : endTime)) + "月");

			horizontal_time_text.setText(instance.get(Calendar.YEAR) + "年"
					+ String.format("%02d", instance.get(Calendar.MONTH) + 1) + "月" + "-"
					+ String.format("%02d", (endTime > 12 ? endTime - 12 : endTime)) + "月");
			for (int i = 1; i <= 3; i++) {
				int year_temp = instance.get(Calendar.YEAR);
				int month_temp = instance.get(Calendar.MONTH);
				energyItems.add(new EnergyItem(year_temp + "-" + String.valueOf(month_temp + 1)
						+ "", 0.0f, "00:00"));
				// Lenient overflow moves index 11 + 1 into January of the next year, so the labels
				// follow a span that crosses a year.
				instance.set(Calendar.MONTH, month_temp + 1);
			}
		}
		float all_energy = 0;
		for (EnergyItem energyItem : energyItems) {
			all_energy += energyItem.value;
		}
		float f_energy = new BigDecimal(all_energy).setScale(1, BigDecimal.ROUND_HALF_UP)
				.floatValue();
		horizontal_allenergy_text.setText(f_energy + "度");
		mAllEnergyText.setText(f_energy + "度");
		mEnergyCurve.setData(energyItems, step);
		mEnergyCurve.invalidate();
	}

	/**
	 * 
	 * 按年显示折线
	 * 
	 */
	private void yearData() {
		mEnergyCurve.setTimeText(horizontal_time_text.getText().toString());
		if (energyItems == null || energyItems.size() == 0) {
			energyItems = new ArrayList<EnergyItem>();
			for (int i = 1; i <= 12; i++) {
				// Placeholder: twelve zero points labelled year-01 to year-12.
				energyItems.add(new EnergyItem(year + "-" + String.format("%02d", i), 0.0f, "00:00"));
			}
		}

		float all_energy = 0;
		for (EnergyItem energyItem : energyItems) {
			all_energy += energyItem.value;
		}
		float f_energy = new BigDecimal(all_energy).setScale(1, BigDecimal.ROUND_HALF_UP)
				.floatValue();
		horizontal_allenergy_text.setText(f_energy + "度");
		mAllEnergyText.setText(f_energy + "度");
		mEnergyCurve.setData(energyItems, step);
		mEnergyCurve.invalidate();
	}

	@Override
	protected void onDestroy() {
		// Releases the curve reference and the lists before the base class's destroy.
		clearCollection();
		super.onDestroy();
	}

	// 释放曲线图内存
	@Override
	protected void onPause() {
		// The curve's bitmap is released on every pause. onResume then reloads and redraws through
		// loadingActivity.
		mEnergyCurve.recycleBitmap();
		super.onPause();
	}

	// 清理Collection中的数据
	private void clearCollection() {
		// Lists are cleared before being nulled, so other holders of the same list object see it
		// empty.
		if (mEnergyCurve != null) {
			mEnergyCurve = null;
		}
		if (mDevstinfos != null) {
			mDevstinfos.clear();
			mDevstinfos = null;
		}
		if (energyItems != null) {
			energyItems.clear();
			energyItems = null;
		}
		Log.i(TAG, "data clear");
	}
}
