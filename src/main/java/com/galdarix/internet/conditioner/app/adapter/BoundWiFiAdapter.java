/*
 * Turns two parallel string lists, names and signal texts, into list rows, one per name. getView
 * reuses a recycled row's holder from its tag or inflates item_bound_wifi and caches its views,
 * then sets the name and signal text at the position.
 */
package com.galdarix.internet.conditioner.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;

import java.util.List;

public class BoundWiFiAdapter extends BaseAdapter {

	private List<String> wifisName;
	private List<String> wifisSignal;
	private Context context;

	public BoundWiFiAdapter(Context context, List<String> wifisName,
			List<String> wifisSignal) {
		this.wifisName = wifisName;
		this.wifisSignal = wifisSignal;
		this.context = context;
	}

	@Override
	public int getCount() {
		// Row count follows wifisName only, so wifisSignal needs at least as many entries or
		// getView throws IndexOutOfBoundsException when reading the signal.
		return wifisName.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the name at it.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WiFiViewHolder holder;
		if (null != convertView) {
			holder = (WiFiViewHolder) convertView.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_bound_wifi, null);
			holder = new WiFiViewHolder();
			// The holder is tagged before its fields are filled; the reuse branch above relies on
			// every convertView carrying this tag.
			convertView.setTag(holder);
			holder.wifi_name = (TextView) convertView.findViewById(R.id.wifi_name);
			holder.boundWifiSelect = (ImageView) convertView
					.findViewById(R.id.bound_wifi_select);
			holder.boundWifiButton = (ImageView) convertView
					.findViewById(R.id.item_bound_wifibuttion);
			holder.wifisSignal = (TextView) convertView
					.findViewById(R.id.item_bound_wifi_signal);
		}
		String name = wifisName.get(position);
		String signal = wifisSignal.get(position);
		holder.wifi_name.setText(name);
		holder.wifisSignal.setText(signal);
		return convertView;
	}

}
