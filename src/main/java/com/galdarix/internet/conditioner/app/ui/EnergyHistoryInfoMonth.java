/*
 * Shows one month of daily energy records for the air conditioner stored in preferences for the
 * current user. processLogic reads a year-month string from the launching intent and turns it into
 * the first and last day of that month. It sends one STEP_DAY request for that range, and the
 * success callback parses the XML stream and binds the items to the list. processLogic uses the
 * views assigned in findViewById, so it must run after them.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.adapter.EnergyHistoryAdapter;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.Energy;
import com.galdarix.internet.conditioner.app.bean.EnergyItem;
import com.galdarix.internet.conditioner.app.common.DateUtil;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * 按月查询月信息
 */

public class EnergyHistoryInfoMonth extends BaseActivity implements View.OnClickListener{

	private ListView mListView;
	private Button mBcak;
	private ArrayList<EnergyItem> energyItems;
	private EnergyHistoryAdapter adapter;
	private String start;
	private String end;
	private String session = "";
	private String mac;
	private SharedPreferences sp;
	/**
	 * The same step string goes to the request and to the parser, so the parser reads the
	 * granularity the server was asked for.
	 */
	private String step = "STEP_DAY";

	/**
	 * Mode value handed to EnergyHistoryAdapter with the item list.
	 */
	private static final int TYPE_MONTH = 2;
	private TextView mTimeName;

	@Override
	protected void processLogic() {
		mBcak.setOnClickListener(this);
		SharedPreferencesUtil spUtil = SharedPreferencesUtil
				.getInstance(context);
		String beginTime = getIntent().getStringExtra("beginTime");
		mTimeName.setText(beginTime);
		mac = spUtil.getEnergySelectAir(app.user.getUserName());
		// beginTime must look like "yyyy-MM". Without a dash, date[1] is out of bounds, and
		// non-numeric parts make Integer.valueOf throw.
		start = beginTime + "-01";
		String[] date = beginTime.split("-");
		int maxDayOfMonth = DateUtil.getMaxDayOfMonth(Integer.valueOf(date[0]),
				Integer.valueOf(date[1]));
		// The day count is appended unpadded, so month 02 of a leap year ends at "-02-29".
		end = beginTime + "-" + maxDayOfMonth;

		// With no login info the request goes out with an empty session string.
		if (app.loginInfo != null) {
			session = app.loginInfo.getSession();
		}

		RequestSender.sendEnergyInfo(this, session, mac, start, end, step,
				new ReqDataTask.RequestInterface() {

					@Override
					public void onReqSuccess(InputStream result) {
						try {
							Energy energy = XMLParserUtil.getEnergyConsumption(
									result, step, false);
							// A parse failure is only printed, so the list keeps no adapter and
							// stays empty.
							energyItems = energy.energyItems;
							adapter = new EnergyHistoryAdapter(
									EnergyHistoryInfoMonth.this, energyItems,
									TYPE_MONTH);
							mListView.setAdapter(adapter);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Request errors are ignored, so the list stays empty.
					@Override
					public void onReqError(AppException error) {

					}
				});
	}

	@Override
	protected void findViewById() {
		mBcak = (Button) findViewById(R.id.title_child_left);
		mListView = (ListView) findViewById(R.id.energy_old_lv);
		mTimeName = (TextView) findViewById(R.id.energy_textvalue);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_energy_history);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		default:
			break;
		}
	}

}
