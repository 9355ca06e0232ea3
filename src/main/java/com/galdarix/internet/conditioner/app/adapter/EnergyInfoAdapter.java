/*
 * Lists energy records in a day or hour form chosen by a step string, which setItemLayout replaces
 * together with the row layout resource. getView reuses a recycled row built for the same step or
 * inflates the resource and looks up that step's views, then fills the date, energy rounded half
 * up to two decimals with 度, and for days the hours.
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
import java.util.List;

public class EnergyInfoAdapter extends BaseAdapter {

	Context context;
	List<EnergyItem> energyItems;
	int resource;
	/**
	 * Only STEP_DAY and STEP_HOUR are handled; any other step yields an inflated row with no views
	 * looked up and no text set.
	 */
	String step;

	public EnergyInfoAdapter(Context context, List<EnergyItem> energyItems,
			int resource, String step) {
		this.context = context;
		this.energyItems = energyItems;
		this.resource = resource;
		this.step = step;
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
		EnergyHolder holder;
		// Every recycled view must carry an EnergyHolder tag, since the cast runs before the step
		// comparison.
		if (null != convertView
				&& step.equals(((EnergyHolder) convertView.getTag()).step)) {
			// A reused row is taken only when it was inflated for the current step; a row of the
			// other step is inflated anew.
			holder = (EnergyHolder) convertView.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(resource, null);

			holder = new EnergyHolder();
			holder.step = step;
			convertView.setTag(holder);

			if (step.equals("STEP_DAY")) {
				holder.energy_day = (TextView) convertView
						.findViewById(R.id.energy_month_day);
				holder.energy_used = (TextView) convertView
						.findViewById(R.id.energy_used);
				holder.energy_usetime = (TextView) convertView
						.findViewById(R.id.energy_usetime);
			}
			if (step.equals("STEP_HOUR")) {
				holder.energy_day = (TextView) convertView
						.findViewById(R.id.energy_day_time);
				holder.energy_used = (TextView) convertView
						.findViewById(R.id.energy_used_day);
			}
		}

		if (step.equals("STEP_DAY")) {
			EnergyItem energyItem = energyItems.get(position);
			holder.energy_day.setText(energyItem.date);
			BigDecimal b = new BigDecimal(energyItem.value);
			float f_energy = b.setScale(2, BigDecimal.ROUND_HALF_UP)
					.floatValue();
			holder.energy_used.setText(f_energy + "度");
			holder.energy_usetime.setText(energyItem.time + "小时");
		}

		if (step.equals("STEP_HOUR")) {
			EnergyItem energyItem = energyItems.get(position);
			// The date is split on spaces and the second part gets :00, so a date whose second
			// part is 14 shows 14:00; a date without a space throws
			// ArrayIndexOutOfBoundsException.
			holder.energy_day.setText(energyItem.date.split(" ")[1] + ":00");
			BigDecimal b = new BigDecimal(energyItem.value);
			float f_energy = b.setScale(2, BigDecimal.ROUND_HALF_UP)
					.floatValue();
			holder.energy_used.setText(f_energy + "度");
		}

		return convertView;
	}

	/**
	 * Nothing is redrawn here; the caller must call notifyDataSetChanged, after which rows built
	 * for the old step are inflated again by the check in getView.
	 */
	public void setItemLayout(int resource, String step) {
		this.resource = resource;
		this.step = step;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

}
