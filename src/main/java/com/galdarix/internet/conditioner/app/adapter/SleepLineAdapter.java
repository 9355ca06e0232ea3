package com.galdarix.internet.conditioner.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.common.NestedUtil;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Curve rows (item_additional_curve) of the extra-functions screen: name, time span and whether the
 * curve runs, read from app.allSleepLineMap at bind time (the group hook under group control, the
 * right hook for the current device). Tapping a row runs the curve on the current device or group,
 * or stops it when it runs; a device runs one curve at a time.
 */
public class SleepLineAdapter extends BaseAdapter {

	private final Context context;
	private final AppContext app;
	private final ListView listView;
	private final SharedPreferencesUtil spUtil;
	private List<SleepLine> lines;

	public SleepLineAdapter(Context context, List<SleepLine> lines, ListView listView) {
		this.context = context;
		this.lines = lines;
		this.listView = listView;
		this.app = (AppContext) context.getApplicationContext();
		this.spUtil = SharedPreferencesUtil.getInstance(context);
	}

	public void setSleepList(List<SleepLine> lines) {
		this.lines = lines;
	}

	@Override
	public int getCount() {
		return lines.size();
	}

	@Override
	public Object getItem(int position) {
		return lines.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_additional_curve, parent, false);
		}
		final SleepLine line = lines.get(position);
		final boolean running = isRunning(line);
		boolean group = spUtil.getIsControlByGroup();
		((TextView) convertView.findViewById(R.id.curve_curvename)).setText(line.getName());
		((TextView) convertView.findViewById(R.id.curve_curvetime)).setText(timeSpan(line.getData()));
		convertView.findViewById(R.id.curve_grouphook).setVisibility(
				running && group ? View.VISIBLE : View.INVISIBLE);
		convertView.findViewById(R.id.curve_right_hook).setVisibility(
				running && !group ? View.VISIBLE : View.INVISIBLE);
		convertView.findViewById(R.id.additional_curve_item).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(line, !running);
			}
		});
		return convertView;
	}

	private boolean isRunning(SleepLine line) {
		return app.allSleepLineMap != null && Boolean.TRUE.equals(app.allSleepLineMap.get(line.getId()));
	}

	/** "(first time-last time)" of data "HH:mm,temp,HH:mm,temp,...". */
	private static String timeSpan(String data) {
		String[] parts = data == null ? new String[0] : data.split(",");
		if (parts.length < 2) {
			return "";
		}
		return "(" + parts[0] + "-" + parts[(parts.length - 1) & ~1] + ")";
	}

	private void send(final SleepLine line, final boolean execute) {
		String mac = spUtil.getIsControlByGroup() ? app.getAllMacFromCurGroup() : app.getCurrentDev().mac;
		String session = app.loginInfo.getSession();
		ReqDataTask.RequestInterface reply = new ReqDataTask.RequestInterface() {
			@Override
			public void onReqSuccess(InputStream in) {
				try {
					Map<String, String> result = XMLParserUtil.parserUpdateSleepCurveInfo(in);
					if ("ERROR_OK".equals(result.get("error"))) {
						if (execute) {
							for (Map.Entry<String, Boolean> entry : app.allSleepLineMap.entrySet()) {
								entry.setValue(false);
							}
						}
						app.allSleepLineMap.put(line.getId(), execute);
						notifyDataSetChanged();
						new NestedUtil().setListViewHeightBasedOnChildren(listView);
						show(execute ? "设置执行睡眠曲线成功" : "取消执行睡眠曲线成功");
					} else {
						show(result.get("error_info"));
					}
				} catch (AppException e) {
					e.makeToast(context);
				}
			}

			@Override
			public void onReqError(AppException e) {
				e.makeToast(context);
			}
		};
		if (execute) {
			RequestSender.sendExecuteSleepLineByMac(context, session, mac, line.getId(), reply);
		} else {
			RequestSender.sendUnExecuteSleepLineByMac(context, session, mac, line.getId(), reply);
		}
	}

	private void show(String message) {
		new AlertDialog.Builder(context).setTitle("睡眠曲线").setMessage(message)
				.setNegativeButton("确定", null).show();
	}
}
