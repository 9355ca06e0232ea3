/*
 * Shows one sleep curve taken from app.sleepLine. calculationSet splits the curve's
 * comma-separated week and time/temperature strings into weekday labels, a time span and a 48-slot
 * list, which MoveLine draws inside the horizontal scroll view. Tapping edit first asks the server
 * which curves run on the current device or group. It opens SleepCurveEditor only when this curve
 * is not among them and is not a system curve. The curve is shared with the editor through
 * app.sleepLine and app.temperatures, and a result carrying code 20 refreshes the labels and takes
 * the edited list back from app.temperatures so onResume redraws it.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.bean.Temperature;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.widget.HorizontalScrollViewCustom;
import com.galdarix.internet.conditioner.app.widget.MoveLine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SleepCurveActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Sent as the request code and also compared against the result code in onActivityResult, so
	 * the editor must return 20 as its result code for its changes to show here.
	 */
	private static final int REQUEST_CODE = 20;
	private HorizontalScrollViewCustom editorScroll;
	private MoveLine moveLine;
	private DisplayMetrics dm = new DisplayMetrics();
	private Button backBtn, editBtn;
	private TextView mSleepTime, mSleepDate, mSleepName;
	private Button mAllSleepCurve;
	private AlertDialog.Builder dialog;
	private SleepLine sleepLine;
	/**
	 * The padded 48-slot list being displayed; it is replaced from app.temperatures after a saved
	 * edit.
	 */
	private List<Temperature> temperatures;

	@Override
	protected void processLogic() {
		dialog = new AlertDialog.Builder(this);
		backBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);
		mAllSleepCurve.setOnClickListener(this);

		// When the caller passes "Yes", the button that opens SleepCurveAllLine is hidden.
		String isAllLine = getIntent()
				.getStringExtra("isAll_Line");
		if ("Yes".equals(isAllLine)) {
			mAllSleepCurve.setVisibility(View.GONE);
		}
		// The metrics must be filled before setWindowsWH reads them.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		sleepLine = app.sleepLine;
		// calculationSet writes the name, time and week labels, so the views must already be bound
		// when this runs.
		sleepLine = calculationSet(sleepLine);
		temperatures = sleepLine.getTemperatures();
		moveLine.setWindowsWH(dm);
		moveLine.setData(temperatures, false);
		moveLine.setScroll(editorScroll);
		// The editor reads the curve through app.temperatures; onResume draws this field.
		app.temperatures = temperatures;
	}

	@Override
	protected void onResume() {
		// This redraws its own curve, which onActivityResult replaces with a saved edit.
		moveLine.setData(temperatures, false);
		moveLine.setScroll(editorScroll);
		super.onResume();
	}

	protected void findViewById() {
		backBtn = (Button) findViewById(R.id.title_child_left);
		moveLine = (MoveLine) findViewById(R.id.move_line);
		editBtn = (Button) findViewById(R.id.title_child_right);
		editorScroll = (HorizontalScrollViewCustom) findViewById(R.id.sleepcurve_scroll);
		mSleepTime = (TextView) findViewById(R.id.sleepcurve_time);
		mSleepDate = (TextView) findViewById(R.id.sleepcurve_text);
		mAllSleepCurve = (Button) findViewById(R.id.sleepcurve_button);
		mSleepName = (TextView) findViewById(R.id.sleepcurve_name);

		// Single line with marquee ellipsis lets a long curve name scroll instead of being cut; a
		// marquee only moves while the view has focus, hence the focus settings.
		mSleepName.setSingleLine(true);
		mSleepName.setMaxEms(10);
		mSleepName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mSleepName.setFocusableInTouchMode(true);
		mSleepName.setFocusable(true);
	}

	@Override
	protected void loadViewLayout() {
		this.setContentView(R.layout.layout_sleepcurve);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.title_child_right:
			// System curves are rejected locally, before any server request.
			if ((sleepLine != null) && sleepLine.isSystemSleepLine) {
				showMessage(R.string.warn_system_sleep_line_can_not_edit);
				return;
			}
			if (!app.isVirtual) {
				SharedPreferencesUtil spUtil = SharedPreferencesUtil
						.getInstance(this);
				DevStInfo dev = app.getCurrentDev();

				String activeMac;
				// Under group control the check covers the whole current group through the
				// combined MAC string from app; otherwise only the current device's MAC is sent.
				if (spUtil.getIsControlByGroup()) {
					activeMac = app.getAllMacFromCurGroup();
				} else {
					activeMac = dev.mac;
				}
				RequestSender.sendGetExecuteSleepLineFromMAC(this, true,
						app.loginInfo.getSession(), activeMac,
						new ReqDataTask.RequestInterface() {

							@Override
							public void onReqSuccess(InputStream result) {

								try {
									ArrayList<SleepLine> tempSleep = XMLParserUtil
											.parserGetExecuteSleepCurve(result);
									// Each id is followed by a comma, e.g. "12,5,"; a null or
									// empty result gives an empty string, so the curve counts as
									// not executing.
									StringBuffer sb = new StringBuffer();
									if (tempSleep != null) {
										for (SleepLine sleep : tempSleep) {
											sb.append(sleep.getId() + ",");
										}
									}
									// The leading comma makes the match whole-id: "12,5," becomes
									// ",12,5,", which contains ",5," for id 5 but not ",2," for id
									// 2.
									String executeIds = sb.toString();
									// a curve that is currently executing must not be edited
									if (("," + executeIds).contains("," + sleepLine.getId() + ",")) {
										dialog = new AlertDialog.Builder(
												SleepCurveActivity.this);
										dialog.setMessage("该曲线正在执行，不可编辑");
										dialog.setNegativeButton(
												R.string.confirm,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												});
										dialog.show();
									} else {
										// The editor is prefilled from the labels as currently
										// shown, including values applied in onActivityResult.
										Intent intent = new Intent(
												SleepCurveActivity.this,
												SleepCurveEditor.class);
										intent.putExtra(
												"name",
												mSleepName.getText().toString()
														.trim());
										intent.putExtra(
												"time",
												mSleepTime.getText().toString()
														.trim());
										intent.putExtra(
												"date",
												mSleepDate.getText().toString()
														.trim());
										// Marks an existing curve. The list screen's add button
										// leaves this extra out. The editor reads the curve and its
										// id from app, which other screens may have changed since.
										app.sleepLine = sleepLine;
										app.temperatures = temperatures;
										intent.putExtra(
												"update",
												true);
										// Started for a result so that a save comes back through
										// onActivityResult with REQUEST_CODE.
										startActivityForResult(intent,
												REQUEST_CODE);
									}
								} catch (Exception e) {
									e.printStackTrace();
									// Any parse failure shows an XML error toast and no dialog or
									// editor is opened.
									AppException.xml(e).makeToast(SleepCurveActivity.this);
								}
							}

							@Override
							public void onReqError(AppException e) {
								e.makeToast(SleepCurveActivity.this);
							}
						});
			} else {
				// Virtual devices may neither edit nor browse curves; the list button below shows
				// the same dialog.
				dialog = new AlertDialog.Builder(SleepCurveActivity.this);
				dialog.setMessage(R.string.string_operation_forbidden_virtual_air);
				dialog.setNegativeButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.show();
				return;
			}

			break;
		case R.id.sleepcurve_button:
			if (!app.isVirtual) {
				Intent intent = new Intent(this, SleepCurveAllLine.class);
				startActivity(intent);
			} else {
				dialog = new AlertDialog.Builder(SleepCurveActivity.this);
				dialog.setMessage(R.string.string_operation_forbidden_virtual_air);
				dialog.setNegativeButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.show();
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * data is read only when the result code matches; any other result leaves the labels and the
	 * drawn curve unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == REQUEST_CODE) {
			String name = data.getStringExtra("name");
			String time = data.getStringExtra("time");
			String date = data.getStringExtra("date");
			mSleepName.setText(name);
			mSleepTime.setText(time);
			mSleepDate.setText(date);
			// the editor stored the saved curve there
			temperatures = app.temperatures;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Converts the curve's raw strings into display form and fills the three labels as a side
	 * effect; the padded list is stored on the same SleepLine it returns.
	 */
	private SleepLine calculationSet(SleepLine sleepLine) {
		String weeks = sleepLine.getWeek();
		String whichDays[] = weeks.split(",");
		StringBuilder sb = new StringBuilder();
		if (whichDays.length > 0) {
			// Codes "1" to "6" add their weekday label plus a comma and "7" adds Sunday without
			// one, so "1,3,7" gives "周一,周三,周日"; other values are skipped.
			for (String week : whichDays) {
				if (week.equals("1")) {
					sb.append("周一");
					sb.append(",");
				} else {
					if (week.equals("2")) {
						sb.append("周二");
						sb.append(",");
					} else {
						if (week.equals("3")) {
							sb.append("周三");
							sb.append(",");
						} else {
							if (week.equals("4")) {
								sb.append("周四");
								sb.append(",");
							} else {
								if (week.equals("5")) {
									sb.append("周五");
									sb.append(",");
								} else {
									if (week.equals("6")) {
										sb.append("周六");
										sb.append(",");
									} else {
										if (week.equals("7")) {
											sb.append("周日");
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// data holds alternating time and temperature values
		String data = sleepLine.getData();
		String datas[] = data.split(",");
		ArrayList<Temperature> temperatures = new ArrayList<Temperature>();
		// Even indexes hold times and the next odd index the temperature, so "22:00,26,22:30,25"
		// yields two entries.
		for (int i = 0; i < datas.length; i++) {
			if (i % 2 == 0) {
				temperatures.add(new Temperature(datas[i], Integer
						.valueOf(datas[i + 1])));
			}
		}
		// pad to 48 half-hour slots, continuing the times after the last given one
		ArrayList<Temperature> temps = new ArrayList<Temperature>();
		// Slots past the parsed entries take the half hour after the previous slot with
		// temperature 0; after "22:30" come "23:00", "23:30" and then "00:00", wrapping past
		// midnight.
		for (int i = 0; i < 48; i++) {
			Temperature temperature = null;
			if (i <= temperatures.size() - 1) {
				temperature = temperatures.get(i);
			} else {
				String[] hour_minutes = temps.get(i - 1).time.split(":");
				Integer hours = Integer.valueOf(hour_minutes[0]);
				Integer minutes = Integer.valueOf(hour_minutes[1]);
				String minute = null;
				String hour = null;
				if (minutes == 0) {
					minute = String.format("%02d", 30);
					if (hours <= 23) {
						hour = String.format("%02d", hours);
					}
				} else if (minutes == 30) {
					minute = String.format("%02d", 0);
					if (hours < 23) {
						hour = String.format("%02d", hours + 1);
					} else {
						hour = String.format("%02d", 0);
					}
				}
				temperature = new Temperature(hour + ":" + minute, 0);
			}
			temps.add(temperature);
		}
		sleepLine.setTemperatures(temps);
		mSleepName.setText(sleepLine.getName());
		// The time label uses the first and last parsed entries, not the padded slots, so the
		// example above shows "22:00-22:30".
		mSleepTime.setText(temperatures.get(0).time + "-"
				+ temperatures.get(temperatures.size() - 1).time);
		mSleepDate.setText(sb.toString());
		return sleepLine;
	}
}
