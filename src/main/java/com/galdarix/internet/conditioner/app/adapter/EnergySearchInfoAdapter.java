/*
 * Shows energy search results in the month row layout, one row per EnergyItem, with date, energy
 * rounded half up to two decimals plus 度, and hours. The step string changes only the date text.
 */
package com.galdarix.internet.conditioner.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.bean.EnergyItem;

import java.math.BigDecimal;
import java.util.ArrayList;

public class EnergySearchInfoAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<EnergyItem> energyItems;
	private String step;

	public EnergySearchInfoAdapter(Context context,
			ArrayList<EnergyItem> energyItems, String step) {
		this.context = context;
		this.energyItems = energyItems;
		this.step = step;
	}

	@Override
	public int getCount() {
		// Unlike the other energy adapters, a null list is not guarded here, so energyItems must
		// be set.
		return energyItems.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EnergySearchInfo holder;
		if (null != convertView) {
			holder = (EnergySearchInfo) convertView.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_energy_month, null);
			holder = new EnergySearchInfo();
			convertView.setTag(holder);
			holder.energy_date = (TextView) convertView
					.findViewById(R.id.energy_month_day);
			holder.energy_used = (TextView) convertView
					.findViewById(R.id.energy_used);
			holder.energy_usetime = (TextView) convertView
					.findViewById(R.id.energy_usetime);
		}
		EnergyItem energyItem = energyItems.get(position);
		// For STEP_HOUR the whole date gets :00 appended, so 14 shows as 14:00; it is not split on
		// a space as in EnergyInfoAdapter. step must be non-null.
		if (step.equals("STEP_HOUR")) {
			holder.energy_date.setText(energyItem.date + ":00");
		} else {
			holder.energy_date.setText(energyItem.date);
		}
		BigDecimal b = new BigDecimal(energyItem.value);
		// A value of 0.005 rounds half up to 0.01.
		float f_energy = b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
		holder.energy_used.setText(f_energy + "度");
		holder.energy_usetime.setText(energyItem.time + "小时");
		return convertView;
	}

}
