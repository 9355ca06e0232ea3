package com.galdarix.internet.conditioner.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.bean.Group;

import java.util.List;

/**
 * Single-choice list of groups (item_boundgroup). Tapping a row moves the hook to it; nothing is
 * chosen at first. The list is the caller's own object, so groups it appends show here too.
 */
public class GroupAdapter extends BaseAdapter {

	private final Context context;
	private final List<Group> groups;
	private int hookNum = -1;

	public GroupAdapter(Context context, List<Group> groups) {
		this.context = context;
		this.groups = groups;
	}

	/** Index of the chosen row, -1 when none is chosen. */
	public int getHookNum() {
		return hookNum < groups.size() ? hookNum : -1;
	}

	/** Chooses a group the caller has just appended to the list. */
	public void setNewGroup(Group group) {
		hookNum = groups.indexOf(group);
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_boundgroup, parent, false);
		}
		View row = convertView.findViewById(R.id.bound_group_item);
		ImageView hook = (ImageView) convertView.findViewById(R.id.bound_grouphook);
		TextView name = (TextView) convertView.findViewById(R.id.bound_groupname);
		// first row top shape, last row bottom shape, the rest middle, as the other group lists
		if (position == 0) {
			row.setBackgroundResource(R.drawable.entry_up_click);
		} else if (position == getCount() - 1) {
			row.setBackgroundResource(R.drawable.entry_down_click);
		} else {
			row.setBackgroundResource(R.drawable.entry_middle_click);
		}
		name.setText(groups.get(position).getGroupName());
		hook.setVisibility(position == hookNum ? View.VISIBLE : View.INVISIBLE);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hookNum = position;
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
