/*
 * Shows the current calendar year's monthly energy use for the air conditioner saved as the user's
 * energy selection, and opens a per-month screen for a tapped row. The request covers January to
 * December of this year with the month step and the session from loginInfo. The XML reply is
 * parsed into items that feed both the list adapter and the click handler.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.adapter.EnergyHistoryAdapter;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.Energy;
import com.galdarix.internet.conditioner.app.bean.EnergyItem;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class EnergyHistoryInfo extends BaseActivity implements View.OnClickListener{
	private Button mBcak;
	private ListView mListView;
	/**
	 * Stays empty when there is no login info, and the request is sent anyway.
	 */
	private String session = "";
	private String mac;
	private String start;
	private String end;
	/**
	 * The same step value goes to the request and to the parser, so both read the reply at month
	 * granularity.
	 */
	private String step = "STEP_MONTH";
	private EnergyHistoryAdapter adapter;
	/**
	 * Tells the adapter to lay out rows as a year view.
	 */
	private static final int TYPE_YEAR = 1;
	private ArrayList<EnergyItem> energyItems;
	
	@Override
	protected void processLogic() {
		mBcak.setOnClickListener(this);
		
		Calendar cal = Calendar.getInstance();
		SharedPreferencesUtil spUtil = SharedPreferencesUtil.getInstance(context);
		int year = cal.get(Calendar.YEAR);
		mac = spUtil.getEnergySelectAir(app.user.getUserName());
		// For a year Y, the range runs from "Y-01" to "Y-12".
		start = year+"-01";
		end = year+"-12";
		if(app.loginInfo != null){
			session = app.loginInfo.getSession();
		}
		
		RequestSender.sendEnergyInfo(this, session, mac, start, end, step, new ReqDataTask.RequestInterface() {
			@Override
			public void onReqSuccess(InputStream result) {
				try {
					// On a parse failure the stack trace is printed, no adapter is set, and the
					// list stays empty.
					Energy energy = XMLParserUtil.getEnergyConsumption(result, step, false);
					energyItems = energy.energyItems;
					adapter = new EnergyHistoryAdapter(EnergyHistoryInfo.this, energyItems, TYPE_YEAR);
					mListView.setAdapter(adapter);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onReqError(AppException e) {
				
			}
		});
		
		// Rows exist only after a successful parse has set energyItems, so a tap always finds the
		// list filled.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(EnergyHistoryInfo.this, EnergyHistoryInfoMonth.class);
				// The tapped row's date is sent as "beginTime" for the month screen.
				intent.putExtra("beginTime", energyItems.get(position).date);
				startActivity(intent);
			}
			
		});
	}

	@Override
	protected void findViewById() {
		mBcak = (Button) findViewById(R.id.title_child_left);
		mListView = (ListView) findViewById(R.id.energy_old_lv);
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
