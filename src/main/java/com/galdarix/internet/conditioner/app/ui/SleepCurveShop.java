/*
 * Lists the system sleep curves kept under "system_list" in the application's allSleepLine map,
 * through SleepCurveShopAdapter, with rows sized to the screen width less a margin. Setup happens
 * once in processLogic. onResume asks the adapter to recompute which lines are in use and redraw,
 * so the rows are refreshed each time the screen returns to the front.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.adapter.SleepCurveShopAdapter;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.common.DensityUtil;

import java.util.ArrayList;

public class SleepCurveShop extends BaseActivity implements View.OnClickListener{
	private ListView mSleepShop_lv;
	private Button mBack;
	private DisplayMetrics dm = new DisplayMetrics();
	private ArrayList<SleepLine> system_list;
	private SleepCurveShopAdapter adapter;
	
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_sleepcurve_shop);
	}

	@Override
	protected void processLogic() {
		Display disPlay = getWindowManager().getDefaultDisplay();
		// Fills dm, which the adapter receives together with the list.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int width = disPlay.getWidth();
		// the screen's width in pixels less a 20dp margin
		int px = width - DensityUtil.dip2px(context, 20);
		mBack.setOnClickListener(this);
		
		try {
			system_list = app.allSleepLine.get("system_list");
			// A missing entry becomes an empty list, so the adapter is still created and the list
			// shows no rows.
			if(system_list == null){
				system_list = new ArrayList<SleepLine>();
			}
			adapter = new SleepCurveShopAdapter(this, system_list, app, dm);
			adapter.setWidth(px);
			mSleepShop_lv.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*************************************************************************************
	* 功能：重写onResume
	**************************************************************************************/
	@Override
	protected void onResume() {
		try {
			// Any failure here, including a null adapter when setup in processLogic threw, is only
			// printed, and super.onResume still runs afterwards.
			adapter.initUsedLine(context, system_list);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	protected void findViewById() {
		mSleepShop_lv = (ListView)findViewById(R.id.sleepcurve_shop_lv);
		mBack = (Button)findViewById(R.id.title_child_left);
	}

	/*************************************************************************************
	 * 功能：完成Onclick事件的重写
	 **************************************************************************************/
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
