package com.galdarix.internet.conditioner.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.bean.City;
import com.galdarix.internet.conditioner.app.bean.Province;

import java.util.List;

/**
 * Rows (item_selectcity) of the provinces (type 1, with an arrow to their cities) or of one
 * province's cities (type 2). Taps are left to the ListView's item click listener.
 */
public class SelectCityAdapter extends BaseAdapter {

	private static final int TYPE_PROVINCE = 1;
	private final Context context;
	private final List<Province> provinces;
	private List<City> citys;
	private int type = TYPE_PROVINCE;

	public SelectCityAdapter(Context context, List<Province> provinces) {
		this.context = context;
		this.provinces = provinces;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCitys(List<City> citys) {
		this.citys = citys;
	}

	@Override
	public int getCount() {
		List<?> items = type == TYPE_PROVINCE ? provinces : citys;
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return type == TYPE_PROVINCE ? provinces.get(position) : citys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_selectcity, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.selectcity_itemtext);
		if (type == TYPE_PROVINCE) {
			text.setText(provinces.get(position).provinceName);
		} else {
			text.setText(citys.get(position).cityName);
		}
		convertView.findViewById(R.id.selectcity_arrow).setVisibility(
				type == TYPE_PROVINCE ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
