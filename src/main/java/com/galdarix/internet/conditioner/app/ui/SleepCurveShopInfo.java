/*
 * Shows one shop sleep curve, taken from the application's shared sleepLine, for viewing only. The
 * screen shows the curve's name, its weekdays, its first-to-last time span and a temperature graph
 * drawn by MoveLine inside a horizontal scroll view. Whether the curve is already downloaded comes
 * from a comma-separated list of "shopId:curveId" pairs in shared preferences, and the answer is
 * cached in the curve's isExecute flag. The download button sends the curve through RequestSender.
 * On an "ERROR_OK" reply the new pair is appended to that list, the flag is set and the button
 * label changes; any other reply shows the server's error_info in a dialog.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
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
import com.galdarix.internet.conditioner.app.widget.HorizontalScrollViewCustom;
import com.galdarix.internet.conditioner.app.widget.MoveLine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 睡眠曲线商城
 */
public class SleepCurveShopInfo extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "SleepCurveShopInfo";
	private DisplayMetrics dm = new DisplayMetrics();
	private Button backBtn,editBtn,downBtn;
	private HorizontalScrollViewCustom editorScroll;
	private MoveLine moveLine;
	private List<Temperature> temperatures;
	private TextView mSleepDate,mSleepTime,mSleepName;
	private AppContext myApp;
	private SleepLine sleep;
	private SharedPreferencesUtil spUtil;
	/**
	 * One builder is reused for every message, and each use sets a new message and button before
	 * show.
	 */
	private AlertDialog.Builder dialog;
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_sleepcurve);
	}

	@Override
	protected void processLogic() {
		spUtil = SharedPreferencesUtil.getInstance(context);
		dialog = new AlertDialog.Builder(this);
		backBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);
		// Hidden because this screen only views and downloads the curve.
		editBtn.setVisibility(View.GONE);
		downBtn.setOnClickListener(this);
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		myApp = ((AppContext)getApplication());
		sleep = myApp.sleepLine;
		// Marks the curve downloaded if its id is the first part of any stored pair. For example,
		// stored "12:340,15:402," and id "15" match the second pair. The flag is only set to true
		// here, and it lives on the shared SleepLine, so it stays set for other screens holding
		// the same object.
		String ids = spUtil.getDownSleepCurveIDS();
		String[] idsArr = ids.split(",");
		for (String string : idsArr) {
			String[] str = string.split(":");
			if(str[0].equals(sleep.getId())){
				sleep.isExecute = true;
			}
		}
		// The label reads 下载 (download) before the download and 已下载 (downloaded) after it.
		if(!sleep.isExecute){
			downBtn.setText("下载");
		}else{
			downBtn.setText("已下载");
		}
		mSleepName.setText(sleep.getName());
		String weekString = getWeekString(sleep);
		mSleepDate.setText(weekString);
		String dateSpace = getDateSpace(sleep);
		mSleepTime.setText(dateSpace);
		
		temperatures = sleep.getTemperatures();
		moveLine.setWindowsWH(dm);
		moveLine.setData(temperatures,false);
		moveLine.setScroll(editorScroll);
	}

	@Override
	protected void findViewById() {
		backBtn = (Button)findViewById(R.id.title_child_left);
		moveLine = (MoveLine)findViewById(R.id.move_line);
		editBtn = (Button)findViewById(R.id.title_child_right);
		editorScroll = (HorizontalScrollViewCustom)findViewById(R.id.sleepcurve_scroll);
		mSleepName = (TextView)findViewById(R.id.sleepcurve_name);
		mSleepTime = (TextView)findViewById(R.id.sleepcurve_time);
		mSleepDate = (TextView)findViewById(R.id.sleepcurve_text);
		downBtn = (Button)findViewById(R.id.sleepcurve_button);
	}
	/*************************************************************************************
	 * 功能：完成Onclick事件的重写
	 **************************************************************************************/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.sleepcurve_button:
			// A downloaded curve is not sent again; the dialog only says it was already
			// downloaded.
			if(!sleep.isExecute){
				downMethod();
			}else{
				dialog.setMessage("该曲线已经下载");
				dialog.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}
			break;
		default:
			break;
		}
		
	}

	/*************************************************************************************
	* 功能：下载曲线
	**************************************************************************************/
	private void downMethod() {
		// Sends the login session, so app.loginInfo must already be set.
		RequestSender.sendAddSleepLine(SleepCurveShopInfo.this, app.loginInfo.getSession(), sleep,
				new ReqDataTask.RequestInterface() {
					
					@Override
					public void onReqSuccess(InputStream in) {
						try {
							Map<String, String> returnInfo = XMLParserUtil.parserAddSleepCurveInfo(in);
							// The reply must carry an "error" key. Without it, equals throws and the
							// catch below shows the unreadable reply as a toast; no dialog appears.
							if(returnInfo.get("error").equals("ERROR_OK")){
								dialog.setMessage("睡眠曲线下载成功");
								// Appends "id:curve_id," to the stored list. For example "12:340,"
								// plus id 15 and curve_id 402 becomes "12:340,15:402,", and the
								// trailing comma keeps the next append in the same format.
								String string = spUtil.getDownSleepCurveIDS();
								String curve_id = returnInfo.get("curve_id");
								spUtil.saveDownSleepCurveIDS(string+sleep.getId()+":"+curve_id+",");
								sleep.isExecute = true;
								downBtn.setText("已下载");
								dialog.setNegativeButton(R.string.confirm, null);
								dialog.show();
							}else{
								// Shows the server's error_info text; the flag and the label stay
								// unchanged, so the user can try again.
								String error_info = returnInfo.get("error_info");
								dialog.setMessage(error_info);
								dialog.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								dialog.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							AppException.xml(e).makeToast(SleepCurveShopInfo.this.context);
						}
					}
					
					@Override
					public void onReqError(AppException e) {
						// A request failure only shows a toast and changes no state.
						e.makeToast(SleepCurveShopInfo.this.context);
					}
				});
		
	}

	/*************************************************************************************
	 * 功能：拼接星期
	 **************************************************************************************/
	private String getWeekString(SleepLine sleep) {
		// Turns a comma list of day numbers, 1 for 周一 through 7 for 周日, into names in the order
		// given, each followed by an ASCII space. For example "1,3,7" gives "周一 周三 周日 ". Numbers
		// outside 1 to 7 are skipped.
		String week = sleep.getWeek();
		String[] whichDays = week.split(",");
		StringBuilder sb = new StringBuilder();
		if(whichDays.length > 0){
			for (String string : whichDays) {
				if(string.equals("1")){
					sb.append("周一");
					sb.append(" ");
				}else if(string.equals("2")){
					sb.append("周二");
					sb.append(" ");
				}else if(string.equals("3")){
					sb.append("周三");
					sb.append(" ");
				}else if(string.equals("4")){
					sb.append("周四");
					sb.append(" ");
				}else if(string.equals("5")){
					sb.append("周五");
					sb.append(" ");
				}else if(string.equals("6")){
					sb.append("周六");
					sb.append(" ");
				}else if(string.equals("7")){
					sb.append("周日");
					sb.append(" ");
				}
			}
		} 
		return sb.toString();
	}

	/*************************************************************************************
	 * 功能：遍历时间段
	 **************************************************************************************/
	private String getDateSpace(SleepLine sleep) {
		// data holds alternating time and temperature values, such as "22:00,26,06:00,28". Each
		// even index becomes a time and the next value is parsed as an integer. The result joins
		// the first and last times, here "22:00-06:00". An odd count, a non-numeric temperature or
		// empty data throws.
		String s_data= sleep.getData();
		String[] data = s_data.split(",");
		List<Temperature> temperatures = new ArrayList<Temperature>();
		for (int i = 0; i < data.length; i++) {
			if(i%2 == 0){
				temperatures.add(new Temperature(data[i], Integer.valueOf(data[i+1])));
			}
		}
		return temperatures.get(0).time+"-"+temperatures.get(temperatures.size()-1).time;
	}

}
