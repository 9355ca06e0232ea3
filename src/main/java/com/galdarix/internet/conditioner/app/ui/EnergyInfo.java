/*
 * Shows energy details either for the current month by day or for today by hour. Both tabs go
 * through setListAdapter, which requests the range with a step, parses the XML reply and binds the
 * items with a row layout chosen by the caller. processLogic computes year, month_str and day_str
 * once. Because the day tab reuses these fields, it reports the day the screen was opened, not the
 * day it is tapped.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.adapter.EnergyInfoAdapter;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.Energy;
import com.galdarix.internet.conditioner.app.bean.EnergyItem;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;

import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

/**
 * 能耗能效信息
 */
public class EnergyInfo extends BaseActivity implements View.OnClickListener {

	private Button backBtn;
	private Button monthBtn;
	private Button dayBtn;
	private ListView energyLv;
	private int year;
	private int month;
	private int day;
	private String month_str;
	private String day_str;
	private String beginTime;
	private String endTime;
	private TextView energy_textvalue;
	private List<EnergyItem> energyItems;
	private EnergyInfoAdapter adapter;
	private String session = "";
	private String mac;

	@Override
	protected void processLogic() {
		backBtn.setOnClickListener(this);
		monthBtn.setOnClickListener(this);
		dayBtn.setOnClickListener(this);
		SharedPreferencesUtil spUtil = SharedPreferencesUtil
				.getInstance(context);
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to get 1 to 12.
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		// Zero-padding keeps the range strings fixed-width, so month 3 becomes "03".
		month_str = String.format("%02d", month);
		day_str = String.format("%02d", day);
		beginTime = year + "-" + month_str + "-" + "01";
		endTime = year + "-" + month_str + "-" + "31";
		if (app.loginInfo != null) {
			session = app.loginInfo.getSession();
		}
		mac = spUtil.getEnergySelectAir(app.user.getUserName());
		// The screen opens on the month view, issuing the same request as the month button.
		setListAdapter(R.layout.item_energy_month, "STEP_DAY", beginTime,
				endTime);
	}

	/**
	 * layout and step are final because the anonymous callback reads them after the request
	 * returns. Each call replaces the list's adapter with a new one.
	 */
	private void setListAdapter(final int layout, final String step,
			String startTime, String endTime) {

		RequestSender.sendEnergyInfo(this, session, mac, startTime, endTime,
				step, new ReqDataTask.RequestInterface() {

					@Override
					public void onReqSuccess(InputStream result) {
						try {
							// The parser receives the same step as the request, so STEP_DAY and
							// STEP_HOUR replies are read at the matching granularity.
							Energy energy = XMLParserUtil.getEnergyConsumption(
									result, step, false);
							energyItems = energy.energyItems;
							// The row layout and step are passed to the adapter, so month rows use
							// item_energy_month and day rows use item_energy_day.
							adapter = new EnergyInfoAdapter(context,
									energyItems, layout, step);
							energyLv.setAdapter(adapter);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Errors are ignored, so the list keeps whatever adapter it had before.
					@Override
					public void onReqError(AppException error) {
					}
				});

	}

	@Override
	protected void findViewById() {
		backBtn = (Button) findViewById(R.id.title_child_left);
		monthBtn = (Button) findViewById(R.id.energy_month);
		dayBtn = (Button) findViewById(R.id.energy_day);
		energyLv = (ListView) findViewById(R.id.energy_lv);
		energy_textvalue = (TextView) findViewById(R.id.energy_textvalue);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_energy_details);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.energy_month:
			// The title text and the button colours change straight away, before the reply
			// arrives.
			energy_textvalue.setText("本月能耗详情");
			setListAdapter(R.layout.item_energy_month, "STEP_DAY", beginTime,
					endTime);
			monthBtn.setTextColor(Color.WHITE);
			monthBtn.setBackgroundResource(R.drawable.bg_month_tap);
			dayBtn.setTextColor(Color.BLACK);
			dayBtn.setBackgroundResource(R.drawable.bg_today);
			break;
		case R.id.energy_day:
			energy_textvalue.setText("今日能耗详情");
			// The hourly range is written as "yyyy-MM-dd 00" through "yyyy-MM-dd 23" for the
			// STEP_HOUR request.
			String start_time = year + "-" + month_str + "-" + day_str + " "
					+ "00";
			String end_time = year + "-" + month_str + "-" + day_str + " "
					+ "23";
			setListAdapter(R.layout.item_energy_day, "STEP_HOUR", start_time,
					end_time);
			monthBtn.setTextColor(Color.BLACK);
			monthBtn.setBackgroundResource(R.drawable.bg_month);
			dayBtn.setTextColor(Color.WHITE);
			dayBtn.setBackgroundResource(R.drawable.bg_today_tap);
			break;
		default:
			break;
		}
	}

}
