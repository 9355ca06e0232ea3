/*
 * Shows energy records as list rows in one of two layouts picked by the constructor's type: a year
 * row with date and energy, or a month row that also shows hours. Energy is rounded to two
 * decimals and suffixed with 度. Rows are recycled through an EnergyHistoryHolder kept in the view
 * tag; type has no setter, so a recycled row always matches the current layout.
 */
package com.galdarix.internet.conditioner.app.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.bean.EnergyItem;

import java.math.BigDecimal;
import java.util.ArrayList;

public class EnergyHistoryAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<EnergyItem> energyItems;

	/**
	 * Both type constants are private, so callers pass the raw values 1 or 2; any other value
	 * inflates nothing and leaves holder null when the row is filled.
	 */
	private static final int TYPE_YEAR = 1;
	private static final int TYPE_MONTH = 2;

	private int type;

	public EnergyHistoryAdapter(Context context,
			ArrayList<EnergyItem> energyItems, int type) {
		this.context = context;
		this.energyItems = energyItems;
		this.type = type;
	}

	@Override
	public int getCount() {
		return energyItems == null ? 0 : energyItems.size();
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

		EnergyHistoryHolder holder = null;
		if (null != convertView) {
			holder = (EnergyHistoryHolder) convertView.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (type == TYPE_YEAR) {
				convertView = inflater.inflate(
						R.layout.item_energy_history_year, null);
				holder = new EnergyHistoryHolder();
				convertView.setTag(holder);
				holder.date = (TextView) convertView
						.findViewById(R.id.energy_old_time);
				holder.energy = (TextView) convertView
						.findViewById(R.id.energy_old_used);
			}

			if (type == TYPE_MONTH) {
				convertView = inflater.inflate(R.layout.item_energy_month, null);
				holder = new EnergyHistoryHolder();
				convertView.setTag(holder);
				holder.date = (TextView) convertView
						.findViewById(R.id.energy_month_day);
				holder.energy = (TextView) convertView
						.findViewById(R.id.energy_used);
				holder.time = (TextView) convertView
						.findViewById(R.id.energy_usetime);
			}
		}

		EnergyItem energyItem = energyItems.get(position);
		holder.date.setText(energyItem.date);
		BigDecimal b = new BigDecimal(energyItem.value);
		// Rounds half up at two places: a value of 2.125 becomes 2.13 and is shown as 2.13度.
		float f_energy = b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
		holder.energy.setText(f_energy + "度");

		// Only month rows look up the hours view, so year rows skip this.
		if (holder.time != null) {
			holder.time.setText(energyItem.time + "小时");
		}

		return convertView;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are dropped here because BaseAdapter's observable rejects null with an
		// exception.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

}
