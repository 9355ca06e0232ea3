/*
 * Lists the user's custom and system sleep curves and marks which of them are executing on the
 * current device. Each onResume reloads the list from the server and stores the parsed map and
 * comma-terminated id strings on app. It then chains a second request for the executing curves,
 * whose ids the adapter uses to mark rows. The add button opens SleepCurveEditor with a default
 * 48-slot curve placed in app.temperatures, the right title button opens SleepCurveShop, and
 * virtual devices cannot add curves.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.adapter.SleepCurveAllLineAdapter;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.bean.Temperature;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SleepCurveAllLine extends BaseActivity implements View.OnClickListener {

	private ListView mAllSleepCurveView;
	private TextView middleText;
	private Button mBack, mAddSleepCurve, mShop;
	/**
	 * Custom curves followed by system curves after each load; it starts empty so the adapter can
	 * be built before any response arrives.
	 */
	private ArrayList<SleepLine> listSleepLine;
	private SleepCurveAllLineAdapter adapter;
	private DisplayMetrics dm = new DisplayMetrics();
	private AlertDialog.Builder alert;
	private StringBuilder sb;
	/**
	 * Captured once in processLogic; the executing-curve query uses this device's MAC.
	 */
	private DevStInfo dev;

	@Override
	protected void processLogic() {
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		dev = app.getCurrentDev();
		middleText.setText("所有睡眠曲线");
		mBack.setOnClickListener(this);
		mAddSleepCurve.setOnClickListener(this);
		mAddSleepCurve.setVisibility(View.VISIBLE);
		mShop.setText(R.string.sleepline_shop);
		mShop.setVisibility(View.VISIBLE);
		mShop.setOnClickListener(this);
		listSleepLine = new ArrayList<SleepLine>();
		// lodingData later hands the adapter a new list through setSleepList rather than filling
		// this empty one.
		adapter = new SleepCurveAllLineAdapter(context, listSleepLine, app, dm);

		mAllSleepCurveView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		// Reloading on every resume picks up curves added or edited in screens started from here,
		// since those are started without a result.
		lodingData();
		super.onResume();
	}

	protected void findViewById() {
		middleText = (TextView) findViewById(R.id.title_child_text);
		mBack = (Button) findViewById(R.id.title_child_left);
		mAllSleepCurveView = (ListView) findViewById(R.id.sleepcurve_all_line);
		mAddSleepCurve = (Button) findViewById(R.id.sleepcurve_addline);
		mShop = (Button) findViewById(R.id.title_child_right);
	}

	@Override
	protected void loadViewLayout() {
		this.setContentView(R.layout.layout_sleepcurve_all_line);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.title_child_right:
			startActivity(new Intent(this, SleepCurveShop.class));
			break;
		case R.id.sleepcurve_addline:
			if (!app.isVirtual) {
				// A new curve: no "update" extra, a blank name, the full week and a 22:00-06:00
				// span, with the curve handed over through app.temperatures.
				Intent intent = new Intent(this, SleepCurveEditor.class);
				List<Temperature> temperatures = creatDefaultTemperatures();
				intent.putExtra("name", "");
				intent.putExtra("time", "22:00-06:00");
				intent.putExtra("date", "周一,周二,周三,周四,周五,周六,周日");
				app.temperatures = temperatures;
				// Plain startActivity; the list refreshes through onResume when the editor closes.
				startActivity(intent);
			} else {
				alert = new AlertDialog.Builder(this);
				alert.setMessage("执行失败：您不具有该权限，无法操作");
				alert.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 创建默认曲线数据
	 */
	private List<Temperature> creatDefaultTemperatures() {
		// Returns 48 half-hour slots from 00:00 to 23:30; only the first two carry 25 and the rest
		// hold 0, the same value SleepCurveActivity gives the slots it pads.
		List<Temperature> temperatures = new ArrayList<Temperature>();
		temperatures.add(new Temperature("00:00", 25));
		temperatures.add(new Temperature("00:30", 25));
		temperatures.add(new Temperature("01:00", 0));
		temperatures.add(new Temperature("01:30", 0));
		temperatures.add(new Temperature("02:00", 0));
		temperatures.add(new Temperature("02:30", 0));
		temperatures.add(new Temperature("03:00", 0));
		temperatures.add(new Temperature("03:30", 0));
		temperatures.add(new Temperature("04:00", 0));
		temperatures.add(new Temperature("04:30", 0));
		temperatures.add(new Temperature("05:00", 0));
		temperatures.add(new Temperature("05:30", 0));
		temperatures.add(new Temperature("06:00", 0));
		temperatures.add(new Temperature("06:30", 0));
		temperatures.add(new Temperature("07:00", 0));
		temperatures.add(new Temperature("07:30", 0));
		temperatures.add(new Temperature("08:00", 0));
		temperatures.add(new Temperature("08:30", 0));
		temperatures.add(new Temperature("09:00", 0));
		temperatures.add(new Temperature("09:30", 0));
		temperatures.add(new Temperature("10:00", 0));
		temperatures.add(new Temperature("10:30", 0));
		temperatures.add(new Temperature("11:00", 0));
		temperatures.add(new Temperature("11:30", 0));
		temperatures.add(new Temperature("12:00", 0));
		temperatures.add(new Temperature("12:30", 0));
		temperatures.add(new Temperature("13:00", 0));
		temperatures.add(new Temperature("13:30", 0));
		temperatures.add(new Temperature("14:00", 0));
		temperatures.add(new Temperature("14:30", 0));
		temperatures.add(new Temperature("15:00", 0));
		temperatures.add(new Temperature("15:30", 0));
		temperatures.add(new Temperature("16:00", 0));
		temperatures.add(new Temperature("16:30", 0));
		temperatures.add(new Temperature("17:00", 0));
		temperatures.add(new Temperature("17:30", 0));
		temperatures.add(new Temperature("18:00", 0));
		temperatures.add(new Temperature("18:30", 0));
		temperatures.add(new Temperature("19:00", 0));
		temperatures.add(new Temperature("19:30", 0));
		temperatures.add(new Temperature("20:00", 0));
		temperatures.add(new Temperature("20:30", 0));
		temperatures.add(new Temperature("21:00", 0));
		temperatures.add(new Temperature("21:30", 0));
		temperatures.add(new Temperature("22:00", 0));
		temperatures.add(new Temperature("22:30", 0));
		temperatures.add(new Temperature("23:00", 0));
		temperatures.add(new Temperature("23:30", 0));
		return temperatures;
	}

	private void lodingData() {
		RequestSender.sendGetSleepCurve(this, app.loginInfo.getSession(), new ReqDataTask.RequestInterface() {
			@Override
			public void onReqSuccess(InputStream result) {
				try {
					// 读取服务器返回的字节流
					Map<String, ArrayList<SleepLine>> allSleepInfos = XMLParserUtil.parseGetAllSleepCurveInfo(result);
					// The parsed map is kept on app with "custom_list" and "system_list" entries.
					app.allSleepLine = allSleepInfos;
					listSleepLine = app.allSleepLine.get("custom_list");
					ArrayList<SleepLine> sysList = app.allSleepLine.get("system_list");
					// System curves are appended into the custom list object taken from the map,
					// so app.allSleepLine's custom entry holds them too.
					listSleepLine.addAll(sysList);
					adapter.setSleepList(listSleepLine);
					sb = new StringBuilder();
					// Built from the merged list, so app.cus_ids also contains system ids; curves
					// without an id are left out of both id strings.
					for (SleepLine sleepLine : listSleepLine) {
						if (sleepLine.getId() != null) {
							sb.append(sleepLine.getId() + ",");
						}
					}
					app.cus_ids = sb.toString();
					sb = new StringBuilder();
					for (SleepLine sleepLine : sysList) {
						if (sleepLine.getId() != null) {
							sb.append(sleepLine.getId() + ",");
						}
					}
					app.sys_ids = sb.toString();
					// Runs only after a successful parse, so the executing marks apply to the list
					// just set; a parse error stops here with only a stack trace.
					getExecuteSleepLine();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onReqError(AppException e) {
				// A failed request keeps the previous list and only shows the not-connected
				// message.
				alert = new AlertDialog.Builder(SleepCurveAllLine.this);
				alert.setTitle("提示");
				alert.setMessage(R.string.network_not_connected);
				alert.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
			}
		});
	}

	private void getExecuteSleepLine() {
		// Unlike the edit check in SleepCurveActivity, this query ignores group control and asks
		// about the current device alone.
		RequestSender.sendGetExecuteSleepLine(this, app.loginInfo.getSession(), dev.mac,
				new ReqDataTask.RequestInterface() {
					@Override
					public void onReqSuccess(InputStream result) {
						try {
							ArrayList<SleepLine> executeSleepCurve = XMLParserUtil
									.parserGetExecuteSleepCurve(result);
							app.executeSleepCurve = executeSleepCurve;
							sb = new StringBuilder();
							// Each id is followed by a comma, e.g. "12,5,", the same form as the
							// id strings above.
							for (SleepLine sleepLine : executeSleepCurve) {
								if (sleepLine.getId() != null) {
									sb.append(sleepLine.getId() + ",");
								}
							}
							adapter.setExe_ids(sb.toString());
							// Needed because the adapter's list may be unchanged while the
							// executing ids are new.
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onReqError(AppException e) {
						alert = new AlertDialog.Builder(SleepCurveAllLine.this);
						alert.setTitle("提示");
						alert.setMessage(R.string.network_not_connected);
						alert.setNegativeButton("确定", null);
						alert.show();
					}
				});
	}
}
