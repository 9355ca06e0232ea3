/*
 * Backs the list of the user's sleep curves, where each row shows the curve's name, first and last
 * times, a chart and an on/off switch. getView parses a curve's comma-separated time and
 * temperature pairs, pads them to 48 half-hour points stored back on the SleepLine, and wires up
 * two controls: the chart opens SleepCurveActivity, and the switch sends a request to run or
 * cancel the curve. Both request helpers pick the target MACs the same way, from the current group
 * or the current device depending on a stored preference. Replies are reported through the one
 * shared AlertDialog.Builder.
 */
package com.galdarix.internet.conditioner.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.bean.Temperature;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.ui.SleepCurveActivity;
import com.galdarix.internet.conditioner.app.widget.SleepShopLine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * 睡眠曲线所有方案适配器
 * 
 */
public class SleepCurveMainLineAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Curves shown one per row; setSleepList replaces the list.
	 */
	private ArrayList<SleepLine> sleeps;
	private AppContext app;
	/**
	 * One builder is reused for every message dialog, so each use resets the message and button,
	 * and a title set by an earlier reply stays on later dialogs.
	 */
	private AlertDialog.Builder dialog;
	/**
	 * Finished after the chart opens the detail screen; may be null.
	 */
	private Activity activity;
	/**
	 * Passed to each row's chart together with its points.
	 */
	private DisplayMetrics dm;
	/**
	 * Supplies the group-control flag that decides which MACs a request targets.
	 */
	private SharedPreferencesUtil spUtil;
	private int width;
	private static final String TAG = "SleepCurveAllLineAdapter";

	public SleepCurveMainLineAdapter(Context context,ArrayList<SleepLine> sleeps,AppContext app,Activity activity,DisplayMetrics dm) {
		this.context = context;
		this.sleeps = sleeps;
		this.app = app;
		this.dm = dm;
		this.dialog = new AlertDialog.Builder(context);
		this.activity = activity;
		spUtil = SharedPreferencesUtil.getInstance(context);
	}

	public int getCount() {
		return sleeps.size();
	}

	/**
	 * Returns the position itself, not the SleepLine, so callers that need the curve must index
	 * the list.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so each row gets
		// fresh listeners and its switch starts checked.
		View view = View.inflate(context, R.layout.item_sleepcurve_main, null);
		
		// 获取控件
		final TextView name = (TextView) view.findViewById(R.id.sleep_curver_item_name);
		final TextView time = (TextView) view.findViewById(R.id.sleep_curver_item_time);
		final ToggleButton toggle = (ToggleButton) view.findViewById(R.id.sleep_curve_item_toggle);
		final SleepShopLine image = (SleepShopLine) view.findViewById(R.id.sleep_curver_item_image);
		
		final SleepLine sleepLine = sleeps.get(position);
		toggle.setVisibility(View.VISIBLE);
		toggle.setChecked(true);
		
		String data = sleepLine.getData();
		// Data alternates time and temperature, e.g. "22:00,26,22:30,25" gives two points, 22:00
		// at 26 and 22:30 at 25; each even index is read together with the odd one after it.
		String[] datas = data.split(",");
		final ArrayList<Temperature> temperatures = new ArrayList<Temperature>();
		for (int i = 0; i < datas.length; i++) {
			if (i % 2 == 0) {
				Temperature temperature = new Temperature(datas[i], Integer.valueOf(datas[i+1]));
				temperatures.add(temperature);
			}
		}
		
		ArrayList<Temperature> temps = new ArrayList<Temperature>();
		
		// 补齐到48个半小时点，缺少的点温度为0
		for (int i = 0; i < 96/2; i++) {
			Temperature temperature = null;
				if(i <= temperatures.size()-1){
					temperature = temperatures.get(i);
				}else {
					String[] hour_minutes = temps.get(i-1).time.split(":");
					Integer hours = Integer.valueOf(hour_minutes[0]);
					Integer minutes = Integer.valueOf(hour_minutes[1]);
					String minute = null;
					String hour = null;
					// Only minutes of 0 and 30 step the clock; 23:30 wraps to 00:00.
					if(minutes == 0) {
						minute = String.format("%02d", 30);
						if(hours <= 23) {
							hour = String.format("%02d", hours);
						}
					}else if(minutes == 30) {
						minute = String.format("%02d", 0);
						if(hours<23) {
							hour = String.format("%02d", hours+1);
						}else {
							hour = String.format("%02d", 0);
						}
					}
					temperature = new Temperature(hour+":"+minute, 0);
				}
				temps.add(temperature);
			}
		// The padded 48-point list is stored on the curve, while the chart and time label below
		// use only the parsed points.
		sleepLine.setTemperatures(temps);	
		
		name.setText(sleepLine.getName());
		name.setSingleLine(true);
		// The selected state is what lets the marquee ellipsize scroll the single-line name.
		name.setSelected(true);
		name.setEllipsize(TextUtils.TruncateAt.valueOf("MARQUEE"));
		name.setFocusableInTouchMode(true);
		// Shows the first and last parsed times, e.g. "(22:00-22:30)".
		time.setText("("+temperatures.get(0).time+"-"+temperatures.get(temperatures.size()-1).time+")");
		
		image.setType(1);
		image.setData(temperatures, dm);
		image.setExecutivePoint(sleepLine.getTime());
		
		// 设置点击查看事件
		image.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							app.sleepLine = sleepLine;
							Intent intent = new Intent(context,SleepCurveActivity.class);
							context.startActivity(intent);
							
							if(activity != null) {
								activity.finish();
							}
						}
					}
				);
			
		// 设置开关点击事件
		toggle.setOnClickListener(
				new View.OnClickListener() {
					// By the time onClick runs the ToggleButton has already flipped, so checked is
					// the state the user asked for.
					public void onClick(View v) {
						Group group = app.getCurrentGroup();
						boolean checked = toggle.isChecked();
						// Virtual users get a refusal dialog, and the switch is flipped back to
						// its pre-click state.
						if(app.isVirtual) {
							toggle.setChecked(checked);
							dialog.setMessage("执行失败：您不具有该权限，无法操作");
							dialog.setNegativeButton(
									"确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}
								);
							dialog.show();
							if(!checked) {
								toggle.setChecked(true);
							}else {
								toggle.setChecked(false);
							}
						}else {
							// Unchecked asks to cancel the curve and checked asks to run it; the
							// switch keeps its clicked state until the reply arrives.
							if(!checked) {
								sendUnExecuteSleepLine(toggle, sleepLine, group);	
							}else {
								sendExecuteSleepLine(toggle, sleepLine, group);
							}
						}
					}
				}
		);
		return view;
	}
	
	// 发送取消执行睡眠曲线消息
	private void sendUnExecuteSleepLine(final ToggleButton toggle,final SleepLine sleepLine,final Group group) {
		String mac = "";
		// With group control, every device in the group with a non-empty MAC is joined by commas,
		// so A, empty, B gives "A,B", and a group with none leaves mac empty; otherwise only the
		// current device's MAC is sent.
		if(spUtil.getIsControlByGroup()) {
			StringBuffer sb = new StringBuffer();
			ArrayList<DevStInfo> devList = group.getDevList();
			for (DevStInfo devStInfo : devList) {
				if(devStInfo.mac != null && !"".equals(devStInfo.mac)) {
					sb.append(devStInfo.mac + ","); 
				}
			}
			if(sb.length() > 0) {
				mac = sb.toString().substring(0, sb.length()-1);
			}
		}else {
			mac = app.getCurrentDev().mac;
		}
		
		RequestSender.sendUnExecuteSleepLineByMac(
				context,
				app.loginInfo.getSession(), 
				mac, 
				sleepLine.getId(), 
				new ReqDataTask.RequestInterface() {
					public void onReqSuccess(InputStream rs) {
						try {
							Map<String,String> resultInfo = XMLParserUtil.parserUpdateSleepCurveInfo(rs);
							// The reply's error field picks the branch; on failure its error_info
							// becomes the dialog message.
							if(resultInfo.get("error").equals("ERROR_OK")) {
								dialog.setTitle("睡眠曲线");
								dialog.setMessage("取消执行睡眠曲线成功");
								dialog.setNegativeButton(
										"确定",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int which) {
												toggle.setChecked(false);
											}
										}
								);
								dialog.show();
							}else {
								String error_info = resultInfo.get("error_info");
								dialog.setTitle("睡眠曲线");
								dialog.setMessage(error_info);
								dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										toggle.setChecked(true);
									}
								});
								dialog.show();
							}
						}catch(Exception e) {
							// A reply that cannot be read shows a toast, as a request error does, and
							// the switch keeps its clicked state.
							e.printStackTrace();
							AppException.xml(e).makeToast(context);
						}
					}

					@Override
					public void onReqError(AppException e) {
						e.makeToast(context);
					}
				});
	}

	// 发送执行睡眠曲线信息
	private void sendExecuteSleepLine(final ToggleButton toggle,final SleepLine sleepLine,Group group) {
		String mac = "";
		if(spUtil.getIsControlByGroup()) {
			StringBuffer sb = new StringBuffer();
			ArrayList<DevStInfo> devList = group.getDevList();
			for (DevStInfo devStInfo : devList) {
				if(devStInfo.mac != null && !"".equals(devStInfo.mac)) {
					sb.append(devStInfo.mac + ","); 
				}
			}
			if(sb.length() > 0) {
				mac = sb.toString().substring(0, sb.length()-1);
			}
		}else {
			mac = app.getCurrentDev().mac;
		}
		RequestSender.sendExecuteSleepLineByMac(
				context,
				app.loginInfo.getSession(), 
				mac, 
				sleepLine.getId(), 
				new ReqDataTask.RequestInterface() {
					public void onReqSuccess(InputStream rs) {
						try {
							Map<String,String> resultInfo = XMLParserUtil.parserUpdateSleepCurveInfo(rs);
							if(resultInfo.get("error").equals("ERROR_OK")) {
								dialog.setTitle("睡眠曲线");
								dialog.setMessage("设置执行睡眠曲线成功");
								dialog.setNegativeButton(
										"确定",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int which) {
												toggle.setChecked(true);
											}
										}
								);
								dialog.show();
							}else {
								String error_info = resultInfo.get("error_info");
								dialog.setTitle("睡眠曲线");
								dialog.setMessage(error_info);
								dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										toggle.setChecked(false);
									}
								});
								dialog.show();
							}
						}catch(Exception e) {
							e.printStackTrace();
							AppException.xml(e).makeToast(context);
						}
					}

					@Override
					public void onReqError(AppException e) {
						e.makeToast(context);
					}
				});
	}
	
	/**
	 * Null observers are ignored instead of being passed to BaseAdapter.
	 */
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Only swaps the list; notifyDataSetChanged is needed for visible rows to redraw.
	 */
	public void setSleepList(ArrayList<SleepLine> listSleepLine) {
		this.sleeps = listSleepLine;
	}
}
