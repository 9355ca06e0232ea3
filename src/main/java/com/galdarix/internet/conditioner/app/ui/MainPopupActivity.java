/*
 * Shows the sleep-curve lines held by the application in a list and closes when the header image
 * is tapped. On start it asks for active info for either every device in the current group or the
 * current device alone. It then copies each returned time onto the shared SleepLine entries with
 * the same id, and binds those entries to the list adapter. Views from findViewById must already
 * be set before processLogic runs, because it attaches the click listener to clickImage.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.adapter.SleepCurveMainLineAdapter;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.ActiveInfo;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;

import java.io.InputStream;
import java.util.ArrayList;

public class MainPopupActivity extends BaseActivity implements View.OnClickListener {

	private ImageView clickImage;
	private SharedPreferencesUtil spUtil;
	private AppContext mApp;
	private ArrayList<SleepLine> mainSleepLine;
	private SleepCurveMainLineAdapter adapter;
	private ListView mSleepListView;
	/**
	 * Filled with the default display's metrics in processLogic and passed to the adapter, so it
	 * must be filled before the request callback builds the adapter.
	 */
	private DisplayMetrics dm = new DisplayMetrics();

	@Override
	protected void processLogic() {
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		spUtil = SharedPreferencesUtil.getInstance(context);
		clickImage.setOnClickListener(this);
		mApp = (AppContext) context.getApplicationContext();
		// This is the application's own list, not a copy, so the setTime calls below change the
		// same SleepLine objects the application holds.
		mainSleepLine = mApp.mainSleepLine;
		String mac;
		// In group mode the request carries whatever getAllMacFromCurGroup returns; otherwise it
		// carries the current device's single mac.
		if (spUtil.getIsControlByGroup()) {
			mac = mApp.getAllMacFromCurGroup();
		} else {
			mac = mApp.getCurrentDev().mac;
		}
		RequestSender.sendGetActiveInfo(this, mApp.loginInfo.getSession(), mac, new ReqDataTask.RequestInterface() {

			@Override
			public void onReqSuccess(InputStream is) {
				try {
					// 解析返回数据，显示在界面上
					ArrayList<ActiveInfo> activeInfos = XMLParserUtil.parserGetActiveInfo(is);
					// A null or empty parse result skips the time update, but the existing lines
					// are still bound below.
					if (null != activeInfos && activeInfos.size() > 0) {
						for (ActiveInfo activeInfo : activeInfos) {
							// 更新时间显示（时~时）
							String id = activeInfo.getId();
							// Every line with a matching id is updated, so duplicate ids all
							// receive the same time. An id from the parser that is null throws
							// here; the catch below prints it, and the list is then never bound.
							for (SleepLine line : mainSleepLine) {
								if (id.equals(line.getId())) {
									line.setTime(activeInfo.time);
								}
							}
						}
					}
					// The adapter is only created when there are lines, so an empty shared list
					// leaves the ListView without an adapter.
					if (null != mainSleepLine && mainSleepLine.size() > 0) {
						adapter = new SleepCurveMainLineAdapter(context,
								mainSleepLine, app, MainPopupActivity.this, dm);
						mSleepListView.setDividerHeight(0);
						mSleepListView.setAdapter(adapter);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onReqError(AppException e) {
			}
		});
	}

	@Override
	protected void findViewById() {
		clickImage = (ImageView) findViewById(R.id.main_sleep_curve);
		mSleepListView = (ListView) findViewById(R.id.main_sleep_lv);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_main_sleepcurve);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_sleep_curve:
			finish();
			break;

		default:
			break;
		}
	}
}
