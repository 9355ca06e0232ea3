/*
 * Shows a list of sleep curves, one row per SleepLine, each with its name, start and end time, day
 * labels, a small chart and a toggle. Binding a row parses the line's comma-separated week and
 * data strings into day labels and time/temperature points. It also stores a 48-slot padded copy
 * of the points back on the line. Tapping the chart hands the line to the shared app object and
 * opens SleepCurveActivity. Flipping the toggle sends an execute or cancel request, and the line's
 * isExecute flag changes only when the user dismisses the result dialog.
 */
package com.galdarix.internet.conditioner.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.bean.Temperature;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.ui.SleepCurveActivity;
import com.galdarix.internet.conditioner.app.widget.SleepShopLine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class SleepCurveAllLineAdapter extends BaseAdapter {
	private static final String TAG = "SleepCurveAllLineAdapter";
	private Context context;
	/**
	 * Rows are bound from this list by position; toggle results and setExe_ids write isExecute on
	 * its entries in place.
	 */
	private ArrayList<SleepLine> sleeps;
	private AppContext app;
	private int width;
	/**
	 * One builder serves every request response; each response resets title, message and button
	 * before show, so nothing carries over from an earlier dialog.
	 */
	private AlertDialog.Builder dialog;
	private DisplayMetrics dm;
	private SharedPreferencesUtil spUtil;
	private String[] exe_ids;

	public SleepCurveAllLineAdapter(Context context, ArrayList<SleepLine> sleeps, AppContext app,
			DisplayMetrics dm) {
		this.context = context;
		this.sleeps = sleeps;
		this.app = app;
		this.dm = dm;
		this.dialog = new AlertDialog.Builder(context);
		this.spUtil = SharedPreferencesUtil.getInstance(context);
	}

	@Override
	public int getCount() {
		return sleeps.size();
	}

	/**
	 * Returns the position itself, not the SleepLine, so callers must index the list to get the
	 * line.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SleepCurveAll holder;
		// A recycled row already carries its holder in the tag set when it was first inflated, so
		// the view lookups run once per inflated row.
		if (convertView != null) {
			holder = (SleepCurveAll) convertView.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_sleepcurve_shop, null);
			holder = new SleepCurveAll();
			convertView.setTag(holder);
			holder.name = (TextView) convertView.findViewById(R.id.sleep_curver_item_name);
			holder.time = (TextView) convertView.findViewById(R.id.sleep_curver_item_time);
			holder.date = (TextView) convertView.findViewById(R.id.sleep_curver_item_date);
			holder.image = (SleepShopLine) convertView.findViewById(R.id.sleep_curver_item_image);
			holder.toggle = (ToggleButton) convertView.findViewById(R.id.sleep_curve_item_toggle);
		}

		final SleepLine sleepLine = sleeps.get(position);

		// Set on every bind because a recycled toggle still shows the previous row's state.
		holder.toggle.setVisibility(View.VISIBLE);
		if (sleepLine.isExecute) {
			holder.toggle.setChecked(true);
		} else {
			holder.toggle.setChecked(false);
		}

		String weeks = sleepLine.getWeek();
		// Codes "1" to "7" each add a weekday label plus a space, so "1,3" gives two labels with a
		// trailing space; any other code is dropped.
		String[] whichDays = weeks.split(",");
		StringBuilder sb = new StringBuilder();
		if (whichDays.length > 0) {
			for (String week : whichDays) {
				if ("1".equals(week)) {
					sb.append("周一");
					sb.append(" ");
				} else if ("2".equals(week)) {
					sb.append("周二");
					sb.append(" ");
				} else if ("3".equals(week)) {
					sb.append("周三");
					sb.append(" ");
				} else if ("4".equals(week)) {
					sb.append("周四");
					sb.append(" ");
				} else if ("5".equals(week)) {
					sb.append("周五");
					sb.append(" ");
				} else if ("6".equals(week)) {
					sb.append("周六");
					sb.append(" ");
				} else if ("7".equals(week)) {
					sb.append("周日");
					sb.append(" ");
				}
			}
		}

		// data is a flat list of time,temperature pairs
		String data = sleepLine.getData();
		String[] datas = data.split(",");
		ArrayList<Temperature> temperatures = new ArrayList<Temperature>();
		// Only even indexes start a point, taking the next entry as an integer temperature, so
		// "22:00,26,22:30,25" gives two points; the string must hold complete pairs.
		for (int i = 0; i < datas.length; i++) {
			if (i % 2 == 0) {
				Temperature temperature = new Temperature(datas[i], Integer.valueOf(datas[i + 1]));
				temperatures.add(temperature);
			}
		}

		// pad to 48 half-hour slots, continuing the times after the last given point
		ArrayList<Temperature> temps = new ArrayList<Temperature>();
		for (int i = 0; i < 48; i++) {
			Temperature temperature = null;
			if (i <= temperatures.size() - 1) {
				temperature = temperatures.get(i);
			} else {
				// Each padded slot is half an hour after the previous one with temperature 0:
				// "22:00" gives "22:30", "22:30" gives "23:00", and "23:30" wraps to "00:00".
				String[] hour_minutes = temps.get(i - 1).time.split(":");
				Integer hours = Integer.valueOf(hour_minutes[0]);
				Integer minutes = Integer.valueOf(hour_minutes[1]);
				String hour = null;
				String minute = null;
				if (minutes.intValue() == 0) {
					minute = String.format("%02d", 30);
					if (hours.intValue() <= 23) {
						hour = String.format("%02d", hours);
					}
				} else if (minutes.intValue() == 30) {
					minute = String.format("%02d", 0);
					if (hours.intValue() < 23) {
						hour = String.format("%02d", hours + 1);
					} else {
						hour = String.format("%02d", 0);
					}
				}
				String time = hour + ":" + minute;
				temperature = new Temperature(time, 0);
			}
			temps.add(temperature);
		}

		// The padded 48-slot list is stored on the line, while the row's chart below is drawn from
		// the unpadded parsed points only.
		sleepLine.setTemperatures(temps);
		holder.name.setText(sleepLine.getName());
		holder.name.setSingleLine(true);
		holder.name.setSelected(true);
		holder.name.setEllipsize(TextUtils.TruncateAt.valueOf("MARQUEE"));
		holder.name.setFocusableInTouchMode(true);
		// Uses the first and last parsed times, e.g. "(22:00-07:00)", so at least one point must
		// have been parsed.
		holder.time.setText("(" + temperatures.get(0).time + "-" + temperatures.get(temperatures.size() - 1).time + ")");
		// The date text is cleared when no recognised day is present.
		if (!"".equals(sb.toString().trim())) {
			holder.date.setText("(" + sb.toString() + ")");
		} else {
			holder.date.setText("");
		}
		holder.image.setType(0);
		holder.image.setData(temperatures, dm);
		holder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The activity is given the line through this shared app field rather than the
				// intent; only the "isAll_Line" flag travels as an extra.
				app.sleepLine = sleepLine;
				Intent intent = new Intent(context, SleepCurveActivity.class);
				intent.putExtra("isAll_Line", "Yes");
				context.startActivity(intent);
			}
		});

		holder.toggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Group group = app.getCurrentGroup();
				// ToggleButton flips its own state before onClick runs, so checked is the new
				// state the user asked for; checked sends execute, unchecked sends cancel.
				boolean checked = holder.toggle.isChecked();
				holder.toggle.setChecked(checked);
				if (!checked) {
					sendUnExecuteSleepLine(position, holder, sleepLine, group);
				} else {
					sendExecuteSleepLine(position, holder, sleepLine, group);
				}
			}

		});
		return convertView;
	}

	/**
	 * Asks the server to run this line on one device or the whole current group, then reports the
	 * outcome in the shared dialog.
	 */
	private void sendExecuteSleepLine(final int position, final SleepCurveAll holder, SleepLine sleepLine, Group group) {
		String mac = "";
		boolean isGroup = spUtil.getIsControlByGroup();
		// In group mode the non-empty MACs are joined with commas and the trailing comma cut, e.g.
		// "A", "" and "B" give "A,B"; a group with no MACs leaves mac empty.
		if (isGroup) {
			StringBuffer sb = new StringBuffer();
			ArrayList<DevStInfo> devList = group.getDevList();
			for (DevStInfo devStInfo : devList) {
				if (!(devStInfo.mac == null || "".equals(devStInfo.mac))) {
					sb.append(devStInfo.mac + ",");
				}
			}
			if (sb.length() > 0) {
				mac = sb.toString().substring(0, sb.length() - 1);
			}
		} else {
			mac = app.getCurrentDev().mac;
		}
		String session = app.loginInfo.getSession();
		String sleepId = sleepLine.getId();

		RequestSender.sendExecuteSleepLineByMac(context, session, mac, sleepId, new ReqDataTask.RequestInterface() {

			@Override
			public void onReqSuccess(InputStream in) {
				try {
					// If the parsed map has no "error" entry the equals call throws, and the catch
					// below shows the XML error toast instead of a dialog.
					Map<String, String> resultInfo = XMLParserUtil.parserUpdateSleepCurveInfo(in);
					String errorString = resultInfo.get("error");
					if (errorString.equals("ERROR_OK")) {//修改成功
						dialog.setTitle("睡眠曲线");
						dialog.setMessage("设置执行睡眠曲线成功");
						dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								holder.toggle.setChecked(true);
								// The flag is written only when the dialog's button is pressed, by
								// position in whatever list is current at that moment.
								sleeps.get(position).isExecute = true;
							}
						});
						dialog.show();
					} else {
						final String error_info = resultInfo.get("error_info");
						dialog.setTitle("睡眠曲线");
						dialog.setMessage(error_info);
						dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// On a server-reported failure the toggle is turned back off once
								// the dialog is dismissed.
								holder.toggle.setChecked(false);
								sleeps.get(position).isExecute = false;
							}
						});
						dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppException.xml(e).makeToast(context);
				}

			}

			@Override
			public void onReqError(AppException e) {
				e.makeToast(context);
			}
		});
	}

	/**
	 * Mirror of sendExecuteSleepLine for cancelling, with the success and failure toggle states
	 * swapped.
	 */
	private void sendUnExecuteSleepLine(final int position, final SleepCurveAll holder, SleepLine sleepLine, Group group) {
		String mac = "";
		boolean isGroup = spUtil.getIsControlByGroup();
		if (isGroup) {
			StringBuffer sb = new StringBuffer();
			ArrayList<DevStInfo> devList = group.getDevList();
			for (DevStInfo devStInfo : devList) {
				if (!(devStInfo.mac == null || "".equals(devStInfo.mac))) {
					sb.append(devStInfo.mac + ",");
				}
			}
			if (sb.length() > 0) {
				mac = sb.toString().substring(0, sb.length() - 1);
			}
		} else {
			mac = app.getCurrentDev().mac;
		}
		String session = app.loginInfo.getSession();
		String sleepId = sleepLine.getId();

		RequestSender.sendUnExecuteSleepLineByMac(context, session, mac, sleepId, new ReqDataTask.RequestInterface() {

			@Override
			public void onReqSuccess(InputStream in) {
				try {
					Map<String, String> resultInfo = XMLParserUtil.parserUpdateSleepCurveInfo(in);
					String errorString = resultInfo.get("error");
					if (errorString.equals("ERROR_OK")) {//修改成功
						dialog.setTitle("睡眠曲线");
						dialog.setMessage("取消执行睡眠曲线成功");
						dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								holder.toggle.setChecked(false);
								sleeps.get(position).isExecute = false;
							}
						});
						dialog.show();
					} else {
						final String error_info = resultInfo.get("error_info");
						dialog.setTitle("睡眠曲线");
						dialog.setMessage(error_info);
						dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A failed cancel puts the toggle back on, matching the
								// still-executing line.
								holder.toggle.setChecked(true);
								sleeps.get(position).isExecute = true;
							}
						});
						dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppException.xml(e).makeToast(context);
				}
			}

			@Override
			public void onReqError(AppException e) {
				e.makeToast(context);
			}
		});
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored rather than passed to BaseAdapter.
		if (null != observer) {
			super.unregisterDataSetObserver(observer);
		}
	}

	public void setWidth(int px) {
		this.width = px;
	}

	/**
	 * Replaces the list the rows and setExe_ids work on; callers decide when to refresh the view.
	 */
	public void setSleepList(ArrayList<SleepLine> listSleepLine) {
		this.sleeps = listSleepLine;
	}

	/**
	 * Marks every line whose id is in the comma-separated string as executing; lines not listed
	 * keep their current flag, and it works on the current list, so set the list first.
	 */
	public void setExe_ids(String st) {
		exe_ids = st.split(",");
		if (exe_ids != null && exe_ids.length > 0) {
			for (String ed : exe_ids) {
				for (SleepLine sleep : sleeps) {
					if (sleep.getId().equals(ed)) {
						sleep.isExecute = true;
					}
				}
			}
		}
	}
}
