/*
 * Lists devices as selectable rows and keeps the selected devices' mac strings in macArray, the
 * caller's list held by reference and returned by getMacArray. Each row shows a position-based
 * background, an icon chosen by isGuaType, the nickname with its group name, and a hook mark when
 * the device's mac is in macArray; tapping the row flips the mark and adds or removes the mac.
 */
package com.galdarix.internet.conditioner.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;

import java.util.ArrayList;

public class EnergySelectAirAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<DevStInfo> mDevstinfos;
	private ArrayList<String> macArray;

	/**
	 * @return Returns the macArray
	 */
	public ArrayList<String> getMacArray() {
		return macArray;
	}

	public EnergySelectAirAdapter(Context context, ArrayList<DevStInfo> mDevstinfos, ArrayList<String> macArray) {
		this.context = context;
		this.mDevstinfos = mDevstinfos;
		this.macArray = macArray;
	}

	@Override
	public int getCount() {
		return mDevstinfos.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a fresh row is inflated on every call, so each row's hook and
		// listener are bound anew from macArray.
		View view = View.inflate(context, R.layout.item_energy_selectair, null);
		ImageButton backgroundBtn = (ImageButton) view.findViewById(R.id.energy_select_airitem_btn);
		ImageView airImage = (ImageView) view.findViewById(R.id.energy_select_airitem_image);
		final ImageView clickHook = (ImageView) view.findViewById(R.id.energy_select_airitem_hook);
		TextView airName = (TextView) view.findViewById(R.id.energy_select_airitem_text);
		// A single row gets entry_click; otherwise the first gets entry_up_click, the last
		// entry_down_click, and middle rows keep the layout's background.
		if (mDevstinfos.size() == 1) {
			backgroundBtn.setBackgroundResource(R.drawable.entry_click);
		} else {
			if (position == 0) {
				backgroundBtn.setBackgroundResource(R.drawable.entry_up_click);
			}
			if (position == mDevstinfos.size() - 1) {
				backgroundBtn.setBackgroundResource(R.drawable.entry_down_click);
			}
		}
		
		final DevStInfo devStInfo = mDevstinfos.get(position);
		if (!devStInfo.isGuaType()) {
			airImage.setImageResource(R.drawable.air_vertical);
		} else {
			airImage.setImageResource(R.drawable.air_trans);
		}
		// Nickname A in group B shows as A(B).
		airName.setText(devStInfo.nickName + "(" + devStInfo.groupName + ")");

		boolean flag = false;
		for (int i = 0; i < macArray.size(); i++) {
			if (macArray.get(i).equals(devStInfo.mac)) {
				flag = true;
			}
		}
		if (flag) {
			clickHook.setVisibility(View.VISIBLE);
		} else {
			clickHook.setVisibility(View.GONE);
		}
		backgroundBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selection state is read from the hook's visibility, which the branches below
				// keep in step with macArray.
				if (clickHook.isShown()) {
					clickHook.setVisibility(View.GONE);
					for (int i = 0; i < macArray.size(); i++) {
						if (devStInfo.mac.equals(macArray.get(i))) {
							macArray.remove(i);
						}
					}
				} else {
					clickHook.setVisibility(View.VISIBLE);
					macArray.add(devStInfo.mac);
				}
			}

		});
		return view;

	}
}
