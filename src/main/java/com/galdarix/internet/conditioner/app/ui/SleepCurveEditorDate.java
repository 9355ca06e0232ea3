/*
 * Lets the user pick the weekdays a sleep curve applies to and hands the choice back to the
 * calling screen. The incoming "date" extra is a list of Chinese weekday names joined by
 * full-width spaces, and it turns on the matching check-mark images. Each weekday button then
 * flips its own check mark. The back button rebuilds the same kind of string from the visible
 * marks, returns it under "date" and closes the screen. The check-mark visibility is the only
 * selection state, so reading and writing the string must use the same names and the same
 * separator.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.galdarix.internet.conditioner.R;
import com.itotem.loghandler.Log;

public class SleepCurveEditorDate extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "SleepCurveEditorDate";
	private Button backBtn;
	/**
	 * Each weekday button pairs with the check-mark image of the same day, and clicking the button
	 * toggles that image.
	 */
	private ImageButton mMonday,mTuesday,mWednesday,mThursday,mFriday,mSaturday,mSunday;
	private ImageView hook_monday,hook_tuesday,hook_wednesday,hook_thursday,hook_friday,hook_saturday,hook_sunday;
	/**
	 * Sent as the result code when the chosen days are returned.
	 */
	private static final int REQUEST_CODE_EDIT = 30;
	
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_sleepcurve_date);
	}

	@Override
	protected void processLogic() {
		setAllClickListener();
		
		// The caller must supply the "date" extra; without it date is null and the split in
		// initHook throws.
		String date = getIntent().getStringExtra("date");
		Log.i(TAG,date);
		initHook(date);
		
	}

	/*************************************************************************************
	* 功能：初始化对勾
	**************************************************************************************/
	private void initHook(String date) {
		String[] day = date.split("　");
		for (int i = 0; i < day.length; i++) {
			if(day[i].equals("周一")){
				hook_monday.setVisibility(View.VISIBLE);
			}else if(day[i].equals("周二")){
				hook_tuesday.setVisibility(View.VISIBLE);
			}else if(day[i].equals("周三")){
				hook_wednesday.setVisibility(View.VISIBLE);
			}else if(day[i].equals("周四")){
				hook_thursday.setVisibility(View.VISIBLE);
			}else if(day[i].equals("周五")){
				hook_friday.setVisibility(View.VISIBLE);
			}else if(day[i].equals("周六")){
				hook_saturday.setVisibility(View.VISIBLE);
			}else if(day[i].equals("周日")){
				hook_sunday.setVisibility(View.VISIBLE);
			}
		}
	}
	/*************************************************************************************
	* 功能：设置所监听事件
	**************************************************************************************/
	private void setAllClickListener() {
		// Uses the fields filled by findViewById, so that method must have run first.
		backBtn.setOnClickListener(this);
		mMonday.setOnClickListener(this);
		mTuesday.setOnClickListener(this);
		mWednesday.setOnClickListener(this);
		mThursday.setOnClickListener(this);
		mFriday.setOnClickListener(this);
		mSaturday.setOnClickListener(this);
		mSunday.setOnClickListener(this);
	}

	/*************************************************************************************
	* 功能：寻找组件
	**************************************************************************************/
	@Override
	protected void findViewById() {
		backBtn = (Button)findViewById(R.id.title_child_left);
		mMonday = (ImageButton)findViewById(R.id.sleepcurve_date_monday);
		mTuesday = (ImageButton)findViewById(R.id.sleepcurve_date_tuesday);
		mWednesday = (ImageButton)findViewById(R.id.sleepcurve_date_wednesday);
		mThursday = (ImageButton)findViewById(R.id.sleepcurve_date_thursday);
		mFriday = (ImageButton)findViewById(R.id.sleepcurve_date_friday);
		mSaturday = (ImageButton)findViewById(R.id.sleepcurve_date_saturday);
		mSunday = (ImageButton)findViewById(R.id.sleepcurve_date_sunday);
		
		hook_monday = (ImageView)findViewById(R.id.hook_monday);
		hook_tuesday = (ImageView)findViewById(R.id.hook_tuesday);
		hook_wednesday = (ImageView)findViewById(R.id.hook_wednesday);
		hook_thursday = (ImageView)findViewById(R.id.hook_thursday);
		hook_friday = (ImageView)findViewById(R.id.hook_friday);
		hook_saturday = (ImageView)findViewById(R.id.hook_saturday);
		hook_sunday = (ImageView)findViewById(R.id.hook_sunday);
	}
	/*************************************************************************************
	* 功能：完成Onclick事件的重写
	**************************************************************************************/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			StringBuffer sb = new StringBuffer();
			// isShown is true only when the mark and all its ancestors are visible, which holds
			// for a VISIBLE mark while this screen is displayed.
			if(hook_monday.isShown()){
				sb.append("周一");
				sb.append("　");
			}
			if(hook_tuesday.isShown()){
				sb.append("周二");
				sb.append("　");
			}
			if(hook_wednesday.isShown()){
				sb.append("周三");
				sb.append("　");
			}
			if(hook_thursday.isShown()){
				sb.append("周四");
				sb.append("　");
			}
			if(hook_friday.isShown()){
				sb.append("周五");
				sb.append("　");
			}
			if(hook_saturday.isShown()){
				sb.append("周六");
				sb.append("　");
			}
			if(hook_sunday.isShown()){
				sb.append("周日");
			}
			Intent intent = new Intent();
			// The caller reads the chosen days from the "date" extra of this Intent.
			intent.putExtra("date", sb.toString());
			setResult(REQUEST_CODE_EDIT,intent);
			finish();
			break;
		case R.id.sleepcurve_date_monday:
			if(hook_monday.isShown()){
				// INVISIBLE rather than GONE keeps the mark's space in the layout while it is
				// hidden.
				hook_monday.setVisibility(View.INVISIBLE);
			}else{
				hook_monday.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.sleepcurve_date_tuesday:
			if(hook_tuesday.isShown()){
				hook_tuesday.setVisibility(View.INVISIBLE);
			}else{
				hook_tuesday.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.sleepcurve_date_wednesday:
			if(hook_wednesday.isShown()){
				hook_wednesday.setVisibility(View.INVISIBLE);
			}else{
				hook_wednesday.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.sleepcurve_date_thursday:
			if(hook_thursday.isShown()){
				hook_thursday.setVisibility(View.INVISIBLE);
			}else{
				hook_thursday.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.sleepcurve_date_friday:
			if(hook_friday.isShown()){
				hook_friday.setVisibility(View.INVISIBLE);
			}else{
				hook_friday.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.sleepcurve_date_saturday:
			if(hook_saturday.isShown()){
				hook_saturday.setVisibility(View.INVISIBLE);
			}else{
				hook_saturday.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.sleepcurve_date_sunday:
			if(hook_sunday.isShown()){
				hook_sunday.setVisibility(View.INVISIBLE);
			}else{
				hook_sunday.setVisibility(View.VISIBLE);
			}
			break;

		default:
			break;
		}
		
	}

}
