/*
 * Lets the user edit a sleep curve: a name, a set of weekdays, and a start and end time that
 * become a half-hourly list of points drawn in a scrollable chart and sent to the server as a new
 * curve or an update. processLogic reads the launching intent's name, time range and weekdays,
 * then either copies the curve held on the application or generates one from the time range.
 * Picking a start or end time in the shared wheel dialog regenerates and redraws the list kept in
 * createTemperatureList. Confirming validates the name, stores the list on the application, drops
 * zero-temperature points, encodes the rest with the weekdays and sends an add or update request,
 * whose reply is shown through the reused alert builder.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.bean.Temperature;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.StringUtils;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.widget.HorizontalScrollViewCustom;
import com.galdarix.internet.conditioner.app.widget.MoveLine;
import com.itotem.loghandler.Log;
import com.itotem.view.wheel.WheelViewDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class SleepCurveEditor extends BaseActivity implements
		View.OnClickListener {

	private MoveLine moveLine;
	private TextView mMiddleText;
	private Button backBtn;
	
	private HorizontalScrollViewCustom editorScroll;
	
	private EditText mEditName;
	private Button mSelectDate;
	private Button mBeginTime;
	private Button mEndTime;
	private Button mComplete;
	
	private static final String TAG = "SleepCurveEditor";
	
	/***
	 * 当在22:30到01:30之间运动时，flag==true；
	 * 当在01:30到00:00之间运动时，flag==false;
	 */
	private boolean flag;
	/**
	 * The only minute values the curve generator steps through; a start minute other than these
	 * matches no case in its switch.
	 */
	private static final int ZERO = 0;
	private static final int THIRTY = 30;
	
	/**
	 * Passed to showDateTimePicker so the shared dialog's OK handler knows which end of the range
	 * it is setting.
	 */
	private static final int CLICK_BEGIN_TYPE = 1;
	private static final int CLICK_END_TYPE = 2;
	
	/**
	 * Parsed from the intent's "time" extra in setUiData and replaced by each accepted pick; every
	 * regeneration of the curve reads all four.
	 */
	private int beginTimeHour = 0;
	private int beginTimeMinutes = 0;
	private int endTimeHour = 0;
	private int endTimeMinutes = 0;
	private DisplayMetrics dm = new DisplayMetrics(); 
	private  AlertDialog.Builder alert ;
	/**
	 * The list shown in the chart and saved on confirm; each new start or end pick replaces it
	 * with a freshly generated list.
	 */
	private ArrayList<Temperature> createTemperatureList ;
	
	/**
	 * One dialog is reused for both time buttons; showDateTimePicker replaces its button listeners
	 * on every open.
	 */
	private WheelViewDialog dialog;
	//标示是创建睡眠曲线进来的还是更新睡眠曲线进来的
	private boolean update;
	private AppContext mApp;
	private SharedPreferencesUtil spUtil;
	//请求码
	private static final int REQUEST_CODE = 20;
	//跳转到编辑时间页面的请求码
	private static final int REQUEST_CODE_EDIT = 30;

	@Override
	protected void processLogic() {
		
		//AlertDailog初始化
		alert = new AlertDialog.Builder(this);
		
		// Click事件
		this.setAllOnClick();

		// UI数据设置
		this.setUiData();
		
		//获取窗口管理
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mApp = (AppContext)getApplication(); 
		spUtil = SharedPreferencesUtil.getInstance(this);
		
		// When true, the chart starts from the application's stored curve and confirming sends an
		// update with the stored curve's id instead of an add.
		update = getIntent().getBooleanExtra("update", false);
		
		//图表显示在可滑动的布局中,传递参数给MoveLine,使得在该类中以像素来控制图片的位置。
		moveLine.setWindowsWH(dm);
		//设置linearLayout为可以滑动的。
		editorScroll.setCanMove(true);
		//设置该MoveLine图换为editorScroll的子类。
		moveLine.setScroll(editorScroll);
		
		// setUiData has already parsed the begin and end fields, so the generated curve in the
		// else branch uses the intent's time range.
		createTemperatureList = new ArrayList<Temperature>();
		//如果是更新，进来展示的是更新的曲线，否则展示一条直线
		if(update){
			// Each point is copied into a new Temperature, so later edits to this list do not
			// touch the objects in the application's list.
			for(Temperature temperature:mApp.temperatures){
				createTemperatureList.add(new Temperature(temperature.time, temperature.temperature));
			}
			moveLine.setData(createTemperatureList,true);
			moveLine.refresh();
		}else{
			//让MoveLine绘制出来温度曲线。
			createTemperatureList = this.createTemperatureList(beginTimeHour, beginTimeMinutes,
					endTimeHour, endTimeMinutes);
		}
		
		dialog = new WheelViewDialog(this);
	}
	
	
	/**
	 * 设置数据
	 */
	private void setUiData() {
		// The "time" extra must look like "HH:mm-HH:mm" and "date" a comma-separated weekday list;
		// a missing extra or missing separator throws here.
		Intent intent = getIntent();
    	String name = intent.getStringExtra("name");
    	String time = intent.getStringExtra("time");
    	String date = intent.getStringExtra("date");
		// A non-empty name fills the edit box and leaves the title unchanged; an empty one leaves
		// the box blank and sets a new-curve title.
		if(!"".equals(name)){
			mEditName.setText(name);
		}else{
			mMiddleText.setText("新睡眠曲线");
		}
		// Puts the cursor after the existing text.
		mEditName.setSelection(mEditName.getText().toString().length());
		//将具体时间分割开
		String[] times = time.split("-");
		mBeginTime.setText(times[0]);
		mEndTime.setText(times[1]);
	
		StringBuffer sb = new StringBuffer();
		String[] dates = date.split(",");
		for(String string:dates){
			sb.append(string);
			// Weekdays are joined with an ideographic space, with one after the last;
			// saveEditorSleepLine and the update reply handler split the button text on this same
			// character.
			sb.append("　");
		}
		mSelectDate.setText(sb.toString());
		
		//解析开始时间
		String[] begin = times[0].split(":");
		String[] end = times[1].split(":");
		
		// Example: "22:30-06:00" gives begin 22 and 30, end 6 and 0.
		beginTimeHour = Integer.valueOf(begin[0]);
		beginTimeMinutes = Integer.valueOf(begin[1]);
		endTimeHour = Integer.valueOf(end[0]);
		endTimeMinutes = Integer.valueOf(end[1]);
	}


	/**
	 * 设置所有控件的OnClick事件
	 */
	private void setAllOnClick() {
		backBtn.setOnClickListener(this);
		mSelectDate.setOnClickListener(this);
		mBeginTime.setOnClickListener(this);
		mEndTime.setOnClickListener(this);
		mComplete.setOnClickListener(this);
	}

	@Override
	protected void findViewById() {
		moveLine = (MoveLine) findViewById(R.id.move_line_edit);
		mMiddleText = (TextView) findViewById(R.id.title_child_text);
		backBtn = (Button) findViewById(R.id.title_child_left);
		
		editorScroll = (HorizontalScrollViewCustom)findViewById(R.id.sleepcurve_editor_scroll);
		
		mEditName = (EditText) findViewById(R.id.sleepcurve_editor_editname);
		mSelectDate = (Button) findViewById(R.id.sleepcurve_editor_selectdate);
		mBeginTime = (Button) findViewById(R.id.begin_time);
		mEndTime = (Button) findViewById(R.id.end_time);
		mComplete = (Button) findViewById(R.id.title_child_right);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_sleepcurve_editor);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_child_left:
			//左上角返回键，退出睡眠曲线编辑界面
			finish();
			break;
		case R.id.title_child_right:
			// The name is trimmed before both checks, so whitespace alone counts as empty and only
			// inner characters count toward the 20 limit.
			String name = mEditName.getText().toString().trim();
			if(StringUtils.isEmpty(name)){
				//睡眠曲线名字不能为空
				 alert = new AlertDialog.Builder(this); 
				 alert.setTitle("提示");
				 alert.setMessage("睡眠曲线名字不能为空");
				 alert.setNegativeButton("确定", null);                  
				 alert.show();  
			}else if(name.length() >20){
				//睡眠曲线名字不能大于20个字
				 alert = new AlertDialog.Builder(this); 
				 alert.setTitle("提示");
				 alert.setMessage("睡眠曲线名字不能大于20个字");
				 alert.setNegativeButton("确定", new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}); 
				alert.show();
			}else{
				if(createTemperatureList !=null){
					// The list is stored on the application before the request is sent, so it
					// stays there whether or not the server accepts it.
					mApp.temperatures = createTemperatureList;
					String beginTime = mBeginTime.getText().toString().trim();
					String endTime =  mEndTime.getText().toString().trim();
					// String.trim does not remove the ideographic space, so the text keeps its
					// trailing separator; the split in saveEditorSleepLine drops the empty piece
					// after it.
					String week =  mSelectDate.getText().toString().trim();
					
					//将睡眠曲线封装，注意温度等于0时不发送
					this.saveEditorSleepLine(createTemperatureList,name, beginTime + "-" + endTime, week);
				}else{
					Toast.makeText(context, "您没有编辑曲线！", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.begin_time:
			// Highlights the tapped time button and resets the other, so the button under edit is
			// the one shown highlighted.
			mBeginTime.setBackgroundResource(R.drawable.bg_sleepcurve_edit_tap);
			mBeginTime.setTextColor(Color.WHITE);
			
			mEndTime.setBackgroundResource(R.drawable.bg_sleepcurve_edit);
			mEndTime.setTextColor(Color.BLACK);
			//显示时间数字选择框
			showDateTimePicker(CLICK_BEGIN_TYPE);
			break;
		case R.id.end_time:
			mBeginTime.setBackgroundResource(R.drawable.bg_sleepcurve_edit);
			mBeginTime.setTextColor(Color.BLACK);
			
			mEndTime.setBackgroundResource(R.drawable.bg_sleepcurve_edit_tap);
			mEndTime.setTextColor(Color.WHITE);
			//显示时间数字选择框
			showDateTimePicker(CLICK_END_TYPE);
			break;
		case R.id.sleepcurve_editor_selectdate:
			Intent intent = new Intent(this, SleepCurveEditorDate.class);
			// The date screen gets the current weekday text; onActivityResult accepts its answer
			// only when it returns result code 30.
			intent.putExtra("date", mSelectDate.getText().toString().trim());
			startActivityForResult(intent,REQUEST_CODE_EDIT);//开启选择时间的Activity
			break;
		default:
			break;
		}
	}
	
	/**
	 * 将睡眠曲线封装，注意温度等于0时不发送。
	 * @param name  曲线名字
	 * @param time  曲线生效时间
	 * @param week  周一到周天
	 */
	private void saveEditorSleepLine(ArrayList<Temperature> temperatureList,
			final String name,final String time,final String week) {
		//用于判断是否插入到list集合中
		ArrayList<Temperature> sleepTemp = new ArrayList<Temperature>();
		//封装睡眠曲线
		final SleepLine sleepLine = new SleepLine();
		// Collects "time,temperature," pairs for every point whose temperature is not 0.
		StringBuffer datas = new StringBuffer();
		Temperature temperature;//温度类
		//构建数据集合
		for(int i= 0;i<temperatureList.size();i++){
			temperature = temperatureList.get(i);
			if(temperature.temperature != 0 ){//当温度为0时不上传服务器
				sleepTemp.add(temperature);
				//创建最终要的数据
				datas.append(temperature.time + "," + temperature.temperature + ",");
			}
		}

		if(datas.length() > 0){//再处理后的数据长度大于0
			// Removes the trailing comma. Example: 22:30/24, 23:00/24, 23:30/0 give
			// "22:30,24,23:00,24".
			String data = datas.toString().substring(0, datas.length()-1);
			
			String[] weeks = week.split("　");
			
			String weekIds = greatSendServerWeek(weeks);
			
			sleepLine.setName(name);
			sleepLine.setData(data);
			sleepLine.setWeek(weekIds);
			Log.i("SleepCurveEditor:save sleep",name + ":"+data+":"+week);
			if(update){
				// The id comes from the application's stored curve, so update mode needs that
				// curve to be set before this screen opens.
				sleepLine.setId(app.sleepLine.getId());//设置id
				RequestSender.sendUpdateSleepLine(context, app.loginInfo.getSession(), sleepLine, new ReqDataTask.RequestInterface() {
					@Override
					public void onReqSuccess(InputStream is) {
						Map<String,String> info;
						try {
							info = XMLParserUtil.parserUpdateSleepCurveInfo(is);
							if(info.get("error").equals("ERROR_OK")){//成功
								//更新已经下载过的曲线id和对应的时间
								String downIds = spUtil.getDownSleepCurveIDS();
								// Stored entries are comma-separated "x:id" pairs; every entry
								// whose part after the first colon equals this curve's id is
								// dropped and the rest are written back, each followed by a comma.
								if(!downIds.isEmpty()){
									String[] downIdss = downIds.split(",");
									//将改变后的ID重新写入spUtil
									StringBuffer sb = new StringBuffer();
									for(int i=0;i<downIdss.length;i++){
										if(!downIdss[i].split(":")[1].equals(sleepLine.getId())){
											sb.append(downIdss[i] + ",");
										}
									}
									spUtil.saveDownSleepCurveIDS(sb.toString());
									
								}
								alert.setMessage("睡眠曲线编辑成功");
								// Not cancelable, so the only way out is the button below, which
								// sets the result and finishes.
								alert.setCancelable(false);
								alert.setNegativeButton("确定", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										//只有睡眠曲线更新成功时，才能点击此按钮，并将睡眠曲线更新，发回
										//构建要返回的值
										String[] dates = week.split("　");
										// Rebuilds the weekdays as a comma-separated list, the
										// format setUiData reads from the "date" extra.
										Intent bakIntent = new Intent();
										StringBuffer sb = new StringBuffer();
										for(int i=0;i<dates.length;i++){
											sb.append(dates[i]);
											if(i != dates.length-1){
												sb.append(",");
											}
										}
										bakIntent.putExtra("name", name);//名字
										bakIntent.putExtra("time", time);//时间
										bakIntent.putExtra("date", sb.toString());//星期
										
										// Result code 20 carries the new name, time range and
										// weekdays back to the caller.
										SleepCurveEditor.this.setResult(REQUEST_CODE, bakIntent);//设置返回码
										SleepCurveEditor.this.finish();
									}
								});
								alert.show();
							}else{//失败
								String error_msg = info.get("error_info");
								alert.setMessage(error_msg);
								alert.setNegativeButton("确定", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										//睡眠曲线更新失败
									}
								});
								alert.show();  
							}
						} catch (Exception e) {
							e.printStackTrace();
							AppException.xml(e).makeToast(context);
						}
						
						
					}

					@Override
					public void onReqError(AppException e) {
						//更新失败，显示失败原因
						e.makeToast(context);
					}
				});
			}else{
				RequestSender.sendAddSleepLine(context, app.loginInfo.getSession(), sleepLine, new ReqDataTask.RequestInterface() {
					
					@Override
					public void onReqSuccess(InputStream is) {
						Map<String,String> info;
						try {
							info = XMLParserUtil.parserAddSleepCurveInfo(is);
							if(info.get("error").equals("ERROR_OK")){//成功
								//获取曲线ID
								String ids = info.get("curve_id");
								// The add branch sets the returned id and finishes on confirm
								// without setting a result.
								sleepLine.setId(ids);//设置ID
								alert.setMessage("睡眠曲线增加成功!");
								alert.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										SleepCurveEditor.this.finish();
									}
								});
								alert.show();
							}else{//失败
								String error_msg = info.get("error_info");
								alert.setMessage(error_msg);
								alert.setNegativeButton(R.string.confirm, null);
								alert.show();  
							}
						} catch (Exception e) {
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
		}else{
			System.out.println("不会发生的判断");
		}
	}
	
	/***
	 * 将星期几，转换为服务端,1-7的数字，中间以逗号隔开
	 */
	private String greatSendServerWeek(String[] weeks){
		// Each token maps to 1 for 周一 through 7 for 周日; an unmatched token adds nothing, yet its
		// comma is still written, so the slot stays empty.
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<weeks.length;i++){
			String str = weeks[i];
			if(str.equals("周一")){
				sb.append("1");
			}else if(str.equals("周二")){
				sb.append("2");
			}else if(str.equals("周三")){
				sb.append("3");
			}else if(str.equals("周四")){
				sb.append("4");
			}else if(str.equals("周五")){
				sb.append("5");
			}else if(str.equals("周六")){
				sb.append("6");
			}else if(str.equals("周日")){
				sb.append("7");
			}
			// A comma follows every token but the last.
			if(i!=(weeks.length -1)){
				sb.append(",");
			}
			
		}
		return sb.toString();
	}
	
	/**
	 * The OK handler captures type, so each open of the dialog decides which time it sets.
	 */
	private void showDateTimePicker(final int type) {
		//监听事件
		dialog.button_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(type == CLICK_BEGIN_TYPE){
					// A pick equal to the other end closes the dialog without updating the kept time,
					// the button text or the curve.
					if(dialog.getHourNum() == endTimeHour && dialog.getMinuteNum() == endTimeMinutes){
						dialog.dismiss();
						return;
					}
					// Only a pick that differs from the end time reaches here; the kept time, the
					// button text and the curve change together.
					beginTimeHour = dialog.getHourNum();
					beginTimeMinutes = dialog.getMinuteNum();
					
					mBeginTime.setText(dialog.getTime());
					
					//当点击OK之后，根据时间生成对应的曲线，并绘制出来
					createTemperatureList = createTemperatureList(beginTimeHour,beginTimeMinutes,endTimeHour,endTimeMinutes);
				}
				if(type == CLICK_END_TYPE){
					// Mirrors the start check: an end equal to the start closes the dialog with
					// nothing changed.
					if(beginTimeHour == dialog.getHourNum() && beginTimeMinutes == dialog.getMinuteNum()){
						dialog.dismiss();
						return;
					}
					endTimeHour = dialog.getHourNum();
					endTimeMinutes = dialog.getMinuteNum();
					
					mEndTime.setText(dialog.getTime());
					

					createTemperatureList = createTemperatureList(beginTimeHour,beginTimeMinutes,endTimeHour,endTimeMinutes);
				}
				
				// Reached after either branch accepts a pick; the early returns dismiss the dialog
				// themselves.
				dialog.dismiss();
			}
		});
		
		dialog.button_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * 创建温度曲线
	 */
	public ArrayList<Temperature> createTemperatureList(int begin_hour, int begin_minutes,int end_hour,int end_minutes){
		// The instance flag is the generator's state: points are 24 while it is true and 0 after
		// it turns false.
		flag = true;
		ArrayList<Temperature> temperaturesTemp = new ArrayList<Temperature>();// 存放温度数据集合
		int minutes = begin_minutes;
		// Formatted start values serve both as the first point's label and as the stop mark for
		// the loop's continue checks.
		String hourFirst = String.format("%02d", begin_hour);
		String minuteFirst = String.format("%02d", begin_minutes);
		// The start point always gets temperature 24, even when start and end are equal.
		Temperature temperatureFirst = new Temperature(hourFirst + ":" + minuteFirst, 24);
		temperaturesTemp.add(temperatureFirst);
		
		//开始时间与结束时间相同时，之后的点都填充为0
		if(begin_hour == end_hour && begin_minutes == end_minutes){
			// With start equal to end, every point after the first is 0, so saving sends the
			// single start point.
			flag = false;
		}
		
		//每半小时一个点，共48次
		for (int i = 0; i < 48; i++) {
			// Each pass moves half an hour: from :00 to :30 in the same hour, or from :30 to :00
			// of the next hour.
			switch (minutes) {
			case ZERO:
				minutes = THIRTY;
				// This check advances the clock first, then skips the point that has come back
				// round to the start time, so it is not added twice.
				if(begin_hour == Integer.valueOf(hourFirst) && minutes == Integer.valueOf(minuteFirst)){
					continue;
				}
				if(flag){
					String hour = String.format("%02d", begin_hour);
					String minute = String.format("%02d", minutes);
					Temperature temperature = new Temperature(hour + ":" + minute, 24);
					temperaturesTemp.add(temperature);
				}else{
					String hour = String.format("%02d", begin_hour);
					String minute = String.format("%02d", minutes);
					Temperature temperature = new Temperature(hour + ":" + minute, 0);
					temperaturesTemp.add(temperature);
				}

				// The end point itself is added with 24 before the flag turns off. Example: 22:30
				// to 01:30 gives seven points at 24 and forty-one at 0, forty-eight in all.
				if(end_hour == begin_hour && minutes == end_minutes){
					flag = false;
				}
				
				break;
			case THIRTY:
				minutes = ZERO;
				
				// Hours wrap from 23 to 0, so a range across midnight continues without a break.
				begin_hour++;
				if(begin_hour>23){//超过23点之后，则记录为从00点开始递增
					begin_hour = ZERO;
				}
				
				if(begin_hour == Integer.valueOf(hourFirst) && minutes == Integer.valueOf(minuteFirst)){
					continue;
				}
				
				if(flag){//当在22:30到01:30之间运动时，flag==true
					String hour = String.format("%02d", begin_hour);
					String minute = String.format("%02d", minutes);
					Temperature temperature = new Temperature(hour + ":" + minute, 24);
					temperaturesTemp.add(temperature);
				}else{//从01:30到00:00之间运动时
					String hour = String.format("%02d", begin_hour);
					String minute = String.format("%02d", minutes);
					Temperature temperature = new Temperature(hour + ":" + minute, 0);
					temperaturesTemp.add(temperature);
				}
				
				if(end_hour == begin_hour && minutes == end_minutes){//结束递增,进行0填充
					flag = false;
				}
				
				break;
			}

		}
		//用于绘制
		moveLine.setData(temperaturesTemp,true);
		// Draws the new list right away; callers also keep it as the list saved on confirm.
		moveLine.refresh();

		return temperaturesTemp;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked; any result with code 30 replaces the weekday text with
		// its "date" extra.
		if(resultCode == REQUEST_CODE_EDIT){
			String date = data.getStringExtra("date");
			mSelectDate.setText(date);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

}
