/*
 * Backs the shop list of downloadable sleep curves, where each row shows the name, time span, day
 * labels, a chart and a download button. Which curves count as downloaded comes from a stored
 * string of "shopId:curveId," entries. initUsedLine reads that string into each SleepLine's
 * isExecute flag, and each successful download extends it. getView reuses rows through a SleepShop
 * holder kept in the view tag, then parses and pads each curve's points to 48 half-hour slots as
 * the main list does. Tapping the chart opens SleepCurveShopInfo, and the button sends an add
 * request answered through the shared AlertDialog.Builder.
 */
package com.galdarix.internet.conditioner.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.bean.Temperature;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.ui.SleepCurveShopInfo;
import com.galdarix.internet.conditioner.app.widget.SleepShopLine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * 睡眠曲线商店方案适配器
 * 
 */
public class SleepCurveShopAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SleepLine> sleeps;
	private AppContext app;
	private AlertDialog.Builder dialog;
	private DisplayMetrics dm;
	/**
	 * Entries of the stored downloaded-ids string, refreshed by initUsedLine.
	 */
	private String[] idsArr;
	private SharedPreferencesUtil spUtil;
	private int width;
	private static final String TAG = "SleepCurveShopAdapter";

	public SleepCurveShopAdapter(Context context,ArrayList<SleepLine> sleeps_sys,AppContext app,DisplayMetrics dm) {
		// spUtil is set first because initUsedLine, called next, reads the stored ids through it.
		spUtil = SharedPreferencesUtil.getInstance(context);
		
		this.sleeps = sleeps_sys;
		this.initUsedLine(context,sleeps);
		this.context = context;
		this.app = app;
		this.dm = dm;
		this.dialog = new AlertDialog.Builder(context);
	}

	public int getCount() {
		return sleeps.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
	    SleepShop sleepShop;
		// A recycled row carries its SleepShop holder as the tag, so the child views are looked up
		// only when a row is first inflated.
		if (convertView != null) {
			sleepShop = (SleepShop) convertView.getTag();
		} else {  
			    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    convertView = inflater.inflate(R.layout.item_sleepcurve_shop, null);
			   
			    sleepShop = new SleepShop();
				convertView.setTag(sleepShop);
				
				sleepShop.name = (TextView) convertView.findViewById(R.id.sleep_curver_item_name);
				sleepShop.time = (TextView) convertView.findViewById(R.id.sleep_curver_item_time);
				sleepShop.date = (TextView) convertView.findViewById(R.id.sleep_curver_item_date); // 周几
				sleepShop.down = (Button) convertView.findViewById(R.id.sleep_curve_item_down);   // 下载
				sleepShop.image = (SleepShopLine) convertView.findViewById(R.id.sleep_curver_item_image);
		}
		
			sleepShop.down.setVisibility(View.VISIBLE);
			final SleepLine sleepLine = sleeps.get(position);
			String weeks = sleepLine.getWeek();
			// Days 1 to 7 map to Monday to Sunday labels, each followed by a space, and other
			// values are skipped, so "1,3" gives "周一 周三 ".
			String whichDays[] = weeks.split(",");
			StringBuilder sb = new StringBuilder();
			if(whichDays.length > 0) {
				for (String week : whichDays) {
					if(week.equals("1")) {
						sb.append("周一");
						sb.append(" ");
					}else if(week.equals("2")) {
						sb.append("周二");
						sb.append(" ");
					}else if(week.equals("3")) {
						sb.append("周三");
						sb.append(" ");
					}else if(week.equals("4")) {
						sb.append("周四");
						sb.append(" ");
					}else if(week.equals("5")) {
						sb.append("周五");
						sb.append(" ");
					}else if(week.equals("6")) {
						sb.append("周六");
						sb.append(" ");
					}else if(week.equals("7")) {
						sb.append("周日");
						sb.append(" ");
					}
				}
			}
			String data = sleepLine.getData();
			// Same time and temperature pairs as the main list, each even index starting a pair.
			String[] datas = data.split(",");
			final ArrayList<Temperature> temperatures = new ArrayList<Temperature>();
			for (int i = 0; i < datas.length; i++) {
				if (i % 2 == 0) {
					Temperature temperature = new Temperature(datas[i], Integer.valueOf(datas[i+1]));
					temperatures.add(temperature);
				}
			}
			
			ArrayList<Temperature> temps = new ArrayList<Temperature>();
			String[] hour_minutes = new String[2];
			// 补齐到48个半小时点，缺少的点温度为0
			for (int i = 0; i < 96/2; i++) {
				Temperature temperature = null;
				if(i <= temperatures.size()-1){
					temperature = temperatures.get(i);
				}else {
					hour_minutes = temps.get(i-1).time.split(":");
					Integer hours = Integer.valueOf(hour_minutes[0]);
					Integer minutes = Integer.valueOf(hour_minutes[1]);
					String minute = null;
					String hour = null;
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
			sleepLine.setTemperatures(temps);	
			
			sleepShop.name.setText(sleepLine.getName());
			sleepShop.name.setSingleLine(true);
			// Caps the name width at five ems; the selected state lets the marquee scroll it.
			sleepShop.name.setMaxEms(5);
			sleepShop.name.setSelected(true);
			sleepShop.name.setEllipsize(TextUtils.TruncateAt.valueOf("MARQUEE"));
			sleepShop.name.setFocusableInTouchMode(true);
			sleepShop.time.setText(temperatures.get(0).time+"-"+temperatures.get(temperatures.size()-1).time);

			// The date label is cleared when no known day was found.
			if(!sb.toString().trim().isEmpty()) {
				sleepShop.date.setText("("+sb.toString()+")");
			}else {
				sleepShop.date.setText("");
			}
			
			sleepShop.image.setType(0);
			sleepShop.image.setData(temperatures, dm);
			// Final copy of the holder so the request callback can update this row's button.
			final SleepShop shop = sleepShop;
			// 设置点击查看按钮事件
			sleepShop.image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The detail screen gets the curve through the app object and its id
							// as the "id" extra.
							app.sleepLine = sleepLine;
							Intent intent = new Intent(context, SleepCurveShopInfo.class);
							intent.putExtra("id", sleepLine.getId());
							context.startActivity(intent);
						}
					});
			// 判断当前曲线是否已经下载
			
			if (sleepLine.isExecute) {
				sleepShop.down.setBackgroundResource(R.drawable.sleepcurve_isdown);
				sleepShop.down.setText("已下载");
				sleepShop.down.setClickable(false);
			} else {
				sleepShop.down
						.setBackgroundResource(R.drawable.sleepcurve_down);
				sleepShop.down.setText("下载");
			}
			if(!sleepLine.isExecute) {
				sleepShop.down.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RequestSender.sendAddSleepLine(
								context, 
								app.loginInfo.getSession(), 
								sleepLine, 
								new ReqDataTask.RequestInterface(){
									public void onReqSuccess(InputStream result) {
										try {
											Map<String,String> returnInfo = XMLParserUtil.parserAddSleepCurveInfo(result);
											if(returnInfo.get("error").equals("ERROR_OK")) {
												shop.down.setBackgroundResource(R.drawable.sleepcurve_isdown);
												shop.down.setText("已下载");
												shop.down.setClickable(false);
												// Marks the list item so a later redraw of this row
												// shows it as downloaded.
												sleeps.get(position).isExecute = true;
												
												// 设置信息表示，表示该方案已经下载到个人方案中
												dialog.setMessage("睡眠曲线下载成功");
												String ids = spUtil.getDownSleepCurveIDS();
												String curve_id = returnInfo.get("curve_id");
												// Appends "shopId:curveId,", so with "5:12," stored
												// and shop curve 7 saved as 30 the string becomes
												// "5:12,7:30,".
												spUtil.saveDownSleepCurveIDS(ids+sleepLine.getId()+":"+curve_id+","); // 添加到SP文件中
												
												dialog.setNegativeButton(
														"确定",
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog,
																	int which) {
															}
														}
												);
												dialog.show();
											}else {
												String error_info = returnInfo.get("error_info");
												// Server errors show error_info, and the button
												// stays available.
												dialog.setMessage(error_info);
												dialog.setNegativeButton(
														"确定",
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog,
																	int which) {
															}
														}
												);
												dialog.show();
											}
										}catch(Exception e) {
											e.printStackTrace();
											AppException.xml(e).makeToast(context);
										}
									}
									// Request errors only show a toast.
									public void onReqError(AppException e) {		
										e.makeToast(context);
									}
								});
					}
				});
			}
		return convertView;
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
	 * Replaces the list, clears every curve's flag, then marks each curve whose id equals the part
	 * before ":" in any stored entry; "5:12,7:30," splits into two entries, because split drops
	 * the trailing empty item, so curves 5 and 7 are marked.
	 */
	public void initUsedLine(Context context,ArrayList<SleepLine> sleepList) {
		this.sleeps = sleepList;
		String ids = spUtil.getDownSleepCurveIDS();   //sp file in gidID + ":" + serverID
		for (SleepLine sleep : sleeps) {
			sleep.isExecute = false;
		}
		idsArr = ids.split(",");
		for (String id : idsArr) {
			for (SleepLine sleep : sleeps) {
				if(id.split(":")[0].equals(sleep.getId())) {
					sleep.isExecute = true;
				}
			}
		}
	}
}
