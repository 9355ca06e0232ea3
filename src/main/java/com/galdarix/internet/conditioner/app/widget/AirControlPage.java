/*
 * Drives one air-conditioner control screen: a custom view that shows mode, wind speed and a
 * two-digit temperature drawn from digit images, with standby and offline overlays. Device status
 * strings enter through handleStatusMsg, which splits them, updates the cloud and sleep MAC sets
 * held on AppContext, and passes the fields to CommandMapping; CommandMapping calls back into the
 * inner CommandExecutor, which stores each value on the DevStInfo and refreshes this page. User
 * taps open the mode and wind pickers and the temperature seek bar, and the chosen values are sent
 * to AirControlPageGroup with a true flag. Each display update applies only when the given MAC is
 * the current device. The Handler schedules the delayed hiding of the mode hint and the seek bar,
 * and the one-second retries that wait for cloud info; onDestroy drops pending messages and
 * references, so it must come last.
 */
package com.galdarix.internet.conditioner.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.Constants;
import com.galdarix.internet.conditioner.app.bean.CloudInfoResult;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.StringUtils;
import com.galdarix.internet.conditioner.app.ui.AirControlActivity;
import com.galdarix.internet.conditioner.app.ui.MainPopupActivity;
import com.galdarix.internet.conditioner.app.ui.SelectCityActivity;
import com.galdarix.internet.conditioner.jni.ComandInterface;
import com.galdarix.internet.conditioner.jni.CommandMapping;
import com.itotem.loghandler.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The constructors cast the context to AirControlActivity, so the page can only be built inside
 * that activity.
 */
public class AirControlPage extends RelativeLayout implements View.OnClickListener {
	
	private static final String TAG = "AirControlPage";

	/**
	 * Seek bar progress is offset from this base: progress 0 shows 16, and progress 9 shows 25.
	 */
	private static final int BASE_TEMPERATURE = 16;//实际显示出来的基准温度为16
	
	/**
	 * Index 0..3 into _modeRes, _modeResBgTap and _modeResBgXml, and into the children of
	 * llayoutMode; onClick maps cloud, zhileng, zhire and chushi to 0, 1, 2 and 3.
	 */
	private int curModeIndex ;
	/**
	 * Index 0..3 into the wind arrays, in the order wind3, wind2, wind1, auto; it changes only
	 * through setWind.
	 */
	private int curWindIndex;
	private ImageView bit;
	private ImageView ten;
	/**
	 * Set by playGifAnim and stopped by stopSnowNumAnimation before new digits are drawn.
	 */
	AnimationDrawable tenAnim;
	AnimationDrawable bitAnim;
	
	private LinearLayout llayoutMode;
	private ImageView imgCurMode;
	private ImageView imgClound;
	private ImageView imgZleng;
	private ImageView imgZRe;
	private ImageView imgCShi;
	
	private LinearLayout llayoutWind;
	private ImageView imgCurWind;
	private ImageView imgWind3;
	private ImageView imgWind2;
	private ImageView imgWind1;
	private ImageView imgWindAuto;
	private ImageView imgVoice;//语音按钮
	private ImageView imgSleepCurve;
	
	
	private ImageView ivCurMode;
	private ImageView imgDefault;
	
	private ImageView imgOffline;
	private TextView voiceWelcom;
	private SeekBar temperatureSeekBar;
	
	private LinearLayout tempLayout;
	private AirControlActivity context;
	private ImageView imgSeekbarMask;
	/**
	 * Bound to the looper of the thread that builds the view. Each case runs a delayed UI step
	 * that another method scheduled.
	 */
	private Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case MSG_WHAT_CANCEL_MODE_IMG://3
				ivCurMode.setImageBitmap(null);
				break;
			case MSG_WHAT_CANCEL_SEEKBAR://4
				imgSeekbarMask.setVisibility(View.GONE);
				temperatureSeekBar.setVisibility(View.GONE);
				break;
			case MSG_WHAT_WAIT_CLOUD_OPERATION://5
				showCloudRemind();
				break;
			default:
				break;
			}
		}
	};
	private AppContext mApp;
	private AirControlPageGroup acp;
	private int reGetCloudStatusCount = 0;//切入云适应模式时，等待云信息的重试次数
	
	protected SharedPreferencesUtil spUtil;
	
	/**
	 * Keys 0..9 map to static digit images, and the two lookups split a temperature into tens and
	 * units, so callers must pass values from 0 to 99; any other key returns null and the unboxing
	 * throws.
	 */
	private Map<Integer,Integer> numMap = new HashMap<Integer,Integer>();
 /**
  * Same digit keys, mapped to animation resources for playGifAnim.
  */
 private Map<Integer,Integer> numAnimMap = new HashMap<Integer,Integer>();
    /**
     * Same digit keys, mapped to the alternate digit images used by displaySnowNum and the lookups
     * named Offline.
     */
    private Map<Integer,Integer> numOfflineMap = new HashMap<Integer,Integer>();
	
	/**
	 * Icon shown on the collapsed mode button for each mode index.
	 */
	private int _modeRes[] = {R.drawable.ic_cloud_tap,
			R.drawable.ic_zhileng_tap,
			R.drawable.ic_zhire_tap,
			R.drawable.ic_chushi_tap};
	/**
	 * The selected child in the open mode picker gets this background; the others get the matching
	 * _modeResBgXml entry.
	 */
	private int _modeResBgTap[] = {R.drawable.bg_mode_cloud_tap,
			R.drawable.bg_mode_zhileng_tap,
			R.drawable.bg_mode_zhire_tap,
			R.drawable.bg_mode_chushi_tap};
	private int _modeResBgXml[] = {R.drawable.bg_mode_cloud_xml,
			R.drawable.bg_mode_zhileng_xml,
			R.drawable.bg_mode_zhire_xml,
			R.drawable.bg_mode_chushi_xml};
	
	/**
	 * Wind arrays follow the same index order as the picker children and operWind: wind3, wind2,
	 * wind1, auto.
	 */
	private int _windResBgTap[] = {R.drawable.bg_wind3_tap,
			R.drawable.bg_wind2_tap,
			R.drawable.bg_wind1_tap,
			R.drawable.bg_wind_auto_tap};
	private int _windResBgXml[] = {R.drawable.bg_wind3_xml,
			R.drawable.bg_wind2_xml,
			R.drawable.bg_wind1_xml,
			R.drawable.bg_wind_auto_xml};
	private int _windRes[] = {R.drawable.ic_wind3_tap,
			R.drawable.ic_wind2_tap,
			R.drawable.ic_wind1_tap,
			R.drawable.ic_wind_auto_tap};
	
	
	private static final int MSG_WHAT_CANCEL_MODE_IMG = 3;//取消模式提示图片的显示
	/**
	 * Hides the seek bar and its mask three seconds after it was shown or last released.
	 */
	private static final int MSG_WHAT_CANCEL_SEEKBAR = 4;
	private static final int MSG_WHAT_WAIT_CLOUD_OPERATION = 5;//检查cloudInfoResult对象，并显示云适应提示框
	private CommandExecutor mExecutor;
	private CommandMapping mCmdMapping;
	
	/**
	 * Fields are comma separated: slot 0 can be "INVALID", slot 1 is the MAC and slot 2 the
	 * sequence number. Example: "X,mac,5,…" gives pt_sn 5, which removes the MAC from both the
	 * cloud and the sleep sets before the command is parsed and the result is broadcast with pt_sn
	 * 5.
	 */
	public void handleStatusMsg(String msg,DevStInfo dev) {
		Log.i(TAG, "handleStatusMsg method is called with param msg: "+msg+"dev: "+dev);
		if (StringUtils.isEmpty(msg) || dev == null)
			return;
		
		// Reported before any parsing, so a one-field message still counts as a success.
		acp.onCommandSuccess();
		dev.setHasReportedStatus();
		
		String arr [] = msg.split(",");
		// Reorders slots 5 and 8 in place before anything else reads the array.
		swithCommand(arr);
		
		// A one-field message stops here: no dialog dismissal, no parsing and no result broadcast.
		if (arr.length <= 1)
			return;
		context.dissmissDialog();
		int pt_sn = -1;
		try {
			// Slot 2 carries the sequence number. Integer.MAX_VALUE marks a cloud-adapt report and
			// 2147483646 (MAX_VALUE - 1) a sleep report. If slot 2 is missing or does not parse,
			// pt_sn stays -1, the cloud and sleep bookkeeping is skipped, and the command is still
			// parsed and broadcast below.
			pt_sn =  Integer.parseInt(arr[2]);
			Log.i(TAG, "sn: "+pt_sn);
			// 本命令是云适应指令
			if (pt_sn == Integer.MAX_VALUE) {
				// Any device reporting cloud mode is recorded, but the reminder dialog appears
				// only for the device on screen.
				mApp.addCloudMac(arr[1]);
				if(mApp.isCurrentDev(arr[1])){//判断是否是当前设备
					if (mApp.cloudInfoResult == null) {
						// 云信息尚未获取到时，1秒后再检查
						mHander.sendEmptyMessageDelayed(MSG_WHAT_WAIT_CLOUD_OPERATION, 1000);
					} else {
						showCloudRemind();
					}
				}
			} else {
				// Any other number clears the MAC, so the cloud set follows each device's latest
				// report.
				mApp.removeCloudMac(arr[1]);
			}
			
			if(pt_sn == 2147483646){
				mApp.addSleepMac(arr[1]);
			}else{
				mApp.removeSleepMac(arr[1]);
				// Under group control, the sleep icon is hidden only when no device of the current
				// group remains in the sleep set and the reporting MAC is the current device.
				if(spUtil.getIsControlByGroup()){
					Group group = mApp.getCurrentGroup();
					boolean macIsAllRemoved = true;
					for(DevStInfo devStInfo : group.getDevList()){
						if(mApp.isInSleep(devStInfo.mac)){
							macIsAllRemoved = false;
						}
					}
					if(macIsAllRemoved && mApp.isCurrentDev(arr[1])){
						//关闭睡眠过程
						hideSleepCurveIcon();
					}
				}else{
					if(mApp.isCurrentDev(arr[1])){
						//关闭睡眠过程
						hideSleepCurveIcon();
					}
				}
				
				
			}
			
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		// Runs even when slot 2 failed to parse. CommandMapping dispatches each field to
		// mExecutor, which updates dev and this page.
		mCmdMapping.parseCommand(arr, dev);
		sendAdditionFuncBroadcast();
		//发送本次指令执行结果
		Intent resultIntent = new Intent(Constants.BROADCAST_ACTION_PROTOCAL_CMD_EXE_RESULT);
		if ("INVALID".equals(arr[0])) {//则将返回值赋一个错误值，再发送出去
			// Listeners tell a rejected command from a real sequence number by Constants.INVALID_SN.
			pt_sn = Constants.INVALID_SN;
		}
			// The extra holds -1 when slot 2 did not parse, Constants.INVALID_SN for a rejected
			// command, and otherwise the parsed number, including the cloud and sleep values.
			resultIntent.putExtra("pt_sn", pt_sn);
			LocalBroadcastManager.getInstance(mApp).sendBroadcast(resultIntent);
		
	}
	/**
	 * 某些命令组合在一起时，电控返回命令的前后位置不规则，用该函数将其位置修正
	 * @param arr
	 */
	private void swithCommand(String[] arr) {
		// Arrays with fewer than nine fields are left as they are; otherwise slots 5 and 8 are
		// swapped only when both hold the marker substrings checked below.
		if (arr == null || arr.length < 9) {
			return;
		}
		String commandOfSleepLine = arr[5];
		String commandOfHumidityDegree = arr[8];
		if (commandOfSleepLine.contains("20e002") && commandOfHumidityDegree.contains("20e007")) {
			arr[5] = commandOfHumidityDegree;
			arr[8] = commandOfSleepLine;
		}
	}
	public AirControlPage(Context context,AirControlPageGroup acp) {
		this(context,null,acp);
	}

	/**
	 * The maps must be filled and mCmdMapping must be wired to mExecutor before initView and
	 * before any status message arrives.
	 */
	public AirControlPage(Context context, AttributeSet attrs,AirControlPageGroup acp) {
		super(context, attrs);
		this.context = (AirControlActivity) context;
		mApp =  (AppContext) context.getApplicationContext();
		this.acp = acp;
		mExecutor = new CommandExecutor();
		mCmdMapping = new CommandMapping(mExecutor);
		spUtil = SharedPreferencesUtil.getInstance(mApp);
		initNumMap();//初始化显示温度的值
		initSnowMap();
		initNumAnimMap();
		initView();
	}
	
	/**
	 * Fills numOfflineMap with the alternate digit set.
	 */
	private void initSnowMap(){
		
		numOfflineMap.put(0,R.drawable.num009);
        numOfflineMap.put(1, R.drawable.num109);
        numOfflineMap.put(2, R.drawable.num209);
        numOfflineMap.put(3, R.drawable.num309);
        numOfflineMap.put(4, R.drawable.num409);
        numOfflineMap.put(5, R.drawable.num509);
        numOfflineMap.put(6, R.drawable.num609);
        numOfflineMap.put(7, R.drawable.num709);
        numOfflineMap.put(8, R.drawable.num809);
        numOfflineMap.put(9, R.drawable.num909);
		
	}

	private void initNumAnimMap(){
		
		
		numAnimMap.put(0,R.anim.anim0);
        numAnimMap.put(1, R.anim.anim1);
        numAnimMap.put(2, R.anim.anim2);
        numAnimMap.put(3, R.anim.anim3);
        numAnimMap.put(4, R.anim.anim4);
        numAnimMap.put(5, R.anim.anim5);
        numAnimMap.put(6, R.anim.anim6);
        numAnimMap.put(7, R.anim.anim7);
        numAnimMap.put(8, R.anim.anim8);
        numAnimMap.put(9, R.anim.anim9);

	}

	
	
	
	private void initNumMap(){
		
		numMap.put(0,R.drawable.num000);
        numMap.put(1, R.drawable.num100);
        numMap.put(2, R.drawable.num200);
        numMap.put(3, R.drawable.num300);
        numMap.put(4, R.drawable.num400);
        numMap.put(5, R.drawable.num500);
        numMap.put(6, R.drawable.num600);
        numMap.put(7, R.drawable.num700);
        numMap.put(8, R.drawable.num800);
        numMap.put(9, R.drawable.num900);
		
	}

	/**
	 * Runs for touches that no child consumed. It closes any open picker, restores its selected
	 * highlight from the current index, and then defers to the default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (llayoutMode.isShown()) {
			llayoutMode.setVisibility(View.INVISIBLE);
			imgCurMode.setVisibility(View.VISIBLE);
			setViewGroupLight(llayoutMode,0,curModeIndex);
		}
		if (llayoutWind.isShown()) {
			llayoutWind.setVisibility(View.INVISIBLE);
			imgCurWind.setVisibility(View.VISIBLE);
			setViewGroupLight(llayoutWind,1,curWindIndex);
		}
		refreshLayout();
		return super.onTouchEvent(event);
	}
	
	/**
	 * With a status string, the stored report is replayed through handleStatusMsg; otherwise the
	 * cached fields on dev are applied in order (mode, wind, temperature), then the power or
	 * offline overlay. A temperature string that is not numeric throws NumberFormatException.
	 */
	public void initDev(DevStInfo dev,String status){
		if (status != null) {
			handleStatusMsg(status, dev);
		} else {
			Log.i(TAG, "dev's mode>wind>temperature:"+dev.mode+">"+dev.wind+
					">"+dev.temperature);
			setMode(dev.mode,dev,false);
			setWind(dev.wind,dev.mac);
			setTemperature(Integer.parseInt(dev.temperature),dev);
			if (dev.isCanOper()) {
				
				Log.i(TAG, "dev.isOn: "+dev.isOn);
				
				if (dev.isOn) {
					imgDefault.setVisibility(View.INVISIBLE);
					syncBootupUI(dev.mac);
					acp.syncBootupUI(dev);
				} else {
					imgDefault.setVisibility(View.VISIBLE);
					acp.syncShutDownUI(dev);
					syncShutDownUI(dev.mac);
				}
			} else {
				syncOfflineUI(dev);
				acp.syncOfflineUI(dev);
			}
		}
	}

	private void initView(){
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the layout to this view; every findViewById below depends on it.
		li.inflate(R.layout.layout_air_control_page, this,true);
		
		llayoutMode = (LinearLayout) findViewById(R.id.id_mode_container);
		imgCurMode = (ImageView) findViewById(R.id.id_cur_mode);
		imgClound = (ImageView) findViewById(R.id.id_mode_cloud);
		imgZleng = (ImageView) findViewById(R.id.id_mode_zhileng);
		imgZRe = (ImageView) findViewById(R.id.id_mode_zhire);
		imgCShi = (ImageView) findViewById(R.id.id_mode_chushi);
		
		llayoutWind = (LinearLayout) findViewById(R.id.id_wind_container);
		imgCurWind = (ImageView) findViewById(R.id.id_cur_wind);
		imgWind3 = (ImageView) findViewById(R.id.id_wind3);
		imgWind2 = (ImageView) findViewById(R.id.id_wind2);
		imgWind1 = (ImageView) findViewById(R.id.id_wind1);
		imgWindAuto = (ImageView) findViewById(R.id.id_wind_auto);
		imgVoice = (ImageView) findViewById(R.id.id_voice);
		imgSeekbarMask = (ImageView) findViewById(R.id.progress_mask);
		imgSleepCurve = (ImageView) findViewById(R.id.id_sleep_curve);
		
		// The seek bar uses the platform id android.R.id.progress rather than an app id.
		temperatureSeekBar = (SeekBar) findViewById(android.R.id.progress);
		tempLayout = (LinearLayout) findViewById(R.id.id_layout_temperature);
		
		ten = (ImageView) findViewById(R.id.gif_ten);
		bit = (ImageView) findViewById(R.id.gif_bit);
		
		
		ivCurMode = (ImageView) findViewById(R.id.id_cur_mode_img);
		imgDefault = (ImageView)findViewById(R.id.iv_default);
		
		imgOffline = (ImageView)findViewById(R.id.iv_offline);
		
		voiceWelcom = (TextView) findViewById(R.id.tv_voice_welcom);
		
		imgCurMode.setOnClickListener(this);
		imgClound.setOnClickListener(this);
		imgZleng.setOnClickListener(this);
		imgZRe.setOnClickListener(this);
		imgCShi.setOnClickListener(this);
		imgCurWind.setOnClickListener(this);
		imgWind3.setOnClickListener(this);
		imgWind2.setOnClickListener(this);
		imgWind1.setOnClickListener(this);
		imgWindAuto.setOnClickListener(this);
		imgSleepCurve.setOnClickListener(this);
		temperatureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A command is sent only if the value changed since the drag began. Example: a
				// release at progress 8 sends 24 to acp.setTemperature; the hide timer then
				// restarts for three seconds.
				if (seekBar.getProgress() != progress) {
					acp.setTemperature(seekBar.getProgress()+BASE_TEMPERATURE,true);
					mHander.sendEmptyMessageDelayed(MSG_WHAT_CANCEL_SEEKBAR, 3000);//这段时间内，在操作seekbar应重新计数
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Records the starting value so onStopTrackingTouch can tell whether anything
				// changed.
				progress = seekBar.getProgress();
				mHander.removeMessages(MSG_WHAT_CANCEL_SEEKBAR);//拖动期间保持seekbar显示
			}

			int progress;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// While dragging, only the local digits change; nothing is sent until release.
				if (fromUser) {
					setTemperature(progress+BASE_TEMPERATURE,mApp.getCurrentDev());
				}
			}
		});
		tempLayout.setOnClickListener(this);
		imgVoice.setOnClickListener(this);
		
		// 拦截触摸事件，遮挡调节温度时底下的控件
		imgSeekbarMask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	/**
	 * Returns the seek bar's hit rectangle in its parent's coordinates.
	 */
	public Rect getSeekBarRect(){
		Rect outRect = new Rect();
		temperatureSeekBar.getHitRect(outRect);
		return outRect;
	}
	
	public boolean isSeekbarShown(){
		return temperatureSeekBar.isShown();
	}

	/**
	 * 只改变界面，不发送命令控制空调
	 * @param curModeResIndex
	 * @param isShowModeHint 是否显示模式提示图片
	 */
	private void setMode(final int curModeResIndex,final DevStInfo dev,boolean isShowModeHint) {
		if (mApp.isCurrentDev(dev.mac)) {
			if (temperatureSeekBar != null) {
				if (temperatureSeekBar.isShown()) {
					mHander.removeMessages(MSG_WHAT_CANCEL_SEEKBAR);
					temperatureSeekBar.setVisibility(View.INVISIBLE);
					imgSeekbarMask.setVisibility(View.INVISIBLE);
				}
			}
			
			curModeIndex = curModeResIndex;
			if (dev.isCanOper()) {
				imgCurMode.setImageResource(_modeRes[curModeResIndex]);
			} else {
				imgCurMode.setImageResource(_modeRes[1]);
			}
			acp.changeBg(curModeIndex, dev);
			
			if (dev.isCanOper() && isShowModeHint) {
				// The hint image is cleared four seconds later by MSG_WHAT_CANCEL_MODE_IMG, or
				// earlier by hideModeHintMsg.
				ivCurMode.setImageResource(getResByCurModeIndex());
				mHander.sendEmptyMessageDelayed(MSG_WHAT_CANCEL_MODE_IMG, 4000);
			} 
		}
	}
	
	/**
	 * When the info is missing, or its weather is null or the text "null", each call adds one to
	 * the counter and checks again one second later. On the fifteenth call the counter resets and
	 * the retries stop, so with no info the check runs fifteen times and no dialog appears.
	 */
	private void showCloudRemind() {
		CloudInfoResult rs = mApp.cloudInfoResult;
		if (rs == null || rs.weather == null || rs.weather.equals("null")) {
			// 一秒后再执行，并记录执行次数
			reGetCloudStatusCount ++;
			if (reGetCloudStatusCount < 15) {
				mHander.sendEmptyMessageDelayed(MSG_WHAT_WAIT_CLOUD_OPERATION, 1000);
			} else {
				reGetCloudStatusCount = 0;// 达到15次后，重新开始计算
			}
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("云适应模式").setMessage("当前" + rs.city + "天气：" + rs.weather 
				+ "，" + rs.temp + "℃，空调将以最佳模式自动调节！")
				.setNegativeButton("确定", null)
				.setPositiveButton("切换城市", new DialogInterface.OnClickListener() {
							
					@Override
					public void onClick(DialogInterface dialog,int which) {
						
						if(mApp.isVirtual){
							AlertDialog.Builder b = new AlertDialog.Builder(context);
							b.setMessage("不能修改虚拟空调所在的城市");
							b.setPositiveButton("确定",null);
							b.show();
						}else{
							Intent i = new Intent();
							i.setClass(context,
									SelectCityActivity.class);
							context.startActivityForResult(i, 100);
                        }
					}
						
						
				});
		builder.show();
		// Clearing the result makes the next cloud report wait for fresh info instead of reusing
		// this one.
		mApp.cloudInfoResult = null;
		reGetCloudStatusCount = 0;
	}
	
	/**
	 * Maps curModeIndex 0..3 to a hint image; any other index returns -1.
	 */
	private int getResByCurModeIndex(){
		int resId = -1;
		switch (curModeIndex) {
		case 0:
			resId = R.drawable.fonts_cloud_suit;
			break;
		case 1:
			resId = R.drawable.fonts_cold;
			break;
		case 2:
			resId = R.drawable.fonts_hot;
			break;
		case 3:
			resId = R.drawable.fonts_arefaction;
			break;
		}
		return resId;
	}

	/**
	 * Display only: closes the wind picker and sets the icon as the background, not the image
	 * source. Ignored for any device other than the current one.
	 */
	void setWind(int curWindResIndex,String mac) {
		if (mApp.isCurrentDev(mac)) {
			curWindIndex = curWindResIndex;
			llayoutWind.setVisibility(View.INVISIBLE);
			imgCurWind.setVisibility(View.VISIBLE);
			imgCurWind.setBackgroundResource(_windRes[curWindResIndex]);
		}
	}
	/**
	 * 只有当前设备且温度在16到30之间时，才将温度显示到界面
	 * @param temperature
	 * @param dev
	 */
	private void setTemperature(int temperature,DevStInfo dev) {
		if (mApp.isCurrentDev(dev.mac) && temperature <= 30 && temperature >= 16) {
			if (dev.isCanOper()) {
				
				Log.i(TAG, "acp.isSnowing(): "+acp.isSnowing());
				
				if (dev.mode != 1) {
					setTemperature(temperature);
				} else { // 制冷模式，判断是否飘雪
					if (acp.isSnowing()) {
						displaySnowNum(temperature+"");
					} else {
						setTemperature(temperature);
					}
				}
			} else {
				ten.setBackgroundResource(R.drawable.num109);// 显示"1"
				bit.setBackgroundResource(R.drawable.num609);
			}
			temperatureSeekBar.setProgress(temperature-BASE_TEMPERATURE);
		}
	}
	
	/**
	 * No range check: the tens digit is temperature/10 and the units digit is temperature%10, so
	 * 26 draws the images for 2 and 6.
	 */
	public void setTemperature(int temperature){
		ten.setBackgroundResource(getTenNumRes(temperature));
		bit.setBackgroundResource(getBitRes(temperature));
	}
	
	/**
	 * 开机则切换为展示界面
	 */
	public void syncBootupUI(String mac){
		if (mApp.isCurrentDev(mac)) {
			imgOffline.setVisibility(View.GONE);
			imgDefault.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * 待机则显示待机界面
	 */
	public void syncShutDownUI(String mac){
		if (mApp.isCurrentDev(mac)) {
			imgOffline.setVisibility(View.GONE);
			imgDefault.setVisibility(View.VISIBLE);
		}
	}

	public void syncOfflineUI(DevStInfo dev){
		if (mApp.isCurrentDev(dev.mac)) {
			imgDefault.setVisibility(View.INVISIBLE);//隐藏待机图
			imgOffline.setVisibility(View.VISIBLE);//显示离线
		}
	}
	/**
	 * The if has no braces and guards the whole switch, so every tap is ignored while the current
	 * device cannot be operated or acp reports its global panel shown.
	 */
	@Override
	public void onClick(View v) {
		// 只有可控设备才有点击切换模式，风或温度
		// 在全局指令被点击时，不能执行下面代码
		if(mApp.curDevCanOpera() && !acp.isGloableShown())
		switch(v.getId()){
		case R.id.id_cur_mode:
			
			// Opening the mode picker closes the wind picker and hides the tapped button itself
			// until a choice or an outside touch restores it.
			llayoutMode.setVisibility(View.VISIBLE);
			llayoutWind.setVisibility(View.INVISIBLE);
			imgCurWind.setVisibility(View.VISIBLE);
			v.setVisibility(View.INVISIBLE);
			setViewGroupLight(llayoutMode,0,curModeIndex);//参数0指模式
			refreshLayout();
			break;
		// 通过acp的setMode方法设置模式，使其他界面同步
		case R.id.id_mode_cloud:
			operMode(0);
			break;
		case R.id.id_mode_zhileng:
			operMode(1);
			break;
		case R.id.id_mode_zhire:
			operMode(2);
			break;
		case R.id.id_mode_chushi:
			operMode(3);
			break;
		case R.id.id_cur_wind:
			Log.i(TAG, "CUR DEV MAC:"+mApp.getCurrentDev().mac);
			// 如果是云适应模式，则禁止调节风速
			if (!mApp.isInCloud(mApp.getCurrentDev().mac)) {
				llayoutMode.setVisibility(View.INVISIBLE);
				imgCurMode.setVisibility(View.VISIBLE);
				llayoutWind.setVisibility(View.VISIBLE);
				v.setVisibility(View.INVISIBLE);
				setViewGroupLight(llayoutWind,1,curWindIndex);
				refreshLayout();
			}
			break;
		case R.id.id_layout_temperature:
			// 点击调节温度时，收起展开的模式和风速选择
			if (llayoutMode.isShown()) {
				llayoutMode.setVisibility(View.INVISIBLE);
				imgCurMode.setVisibility(View.VISIBLE);
			}
			if (llayoutWind.isShown()) {
				llayoutWind.setVisibility(View.INVISIBLE);
				imgCurWind.setVisibility(View.VISIBLE);
			}
			// Works as a toggle. When it opens in cloud mode, the mask is shown so the seek bar
			// cannot be dragged; it closes itself after three seconds.
			if (temperatureSeekBar.isShown()) {
				temperatureSeekBar.setVisibility(View.INVISIBLE);
				imgSeekbarMask.setVisibility(View.GONE);
				mHander.removeMessages(MSG_WHAT_CANCEL_SEEKBAR);
			} else {
				temperatureSeekBar.setVisibility(View.VISIBLE);
				if (mApp.isInCloud(mApp.getCurrentDev().mac)) {
					imgSeekbarMask.setVisibility(View.VISIBLE);
				} else {
					imgSeekbarMask.setVisibility(View.GONE);
				}
				mHander.sendEmptyMessageDelayed(MSG_WHAT_CANCEL_SEEKBAR, 3000);
			}
			break;
		case R.id.id_wind3:
			operWind(0);
			break;
		case R.id.id_wind2:
			operWind(1);
			break;
		case R.id.id_wind1:
			operWind(2);
			break;
		case R.id.id_wind_auto:
			operWind(3);
			break;
		case R.id.id_voice:
			acp.showIatDialog();
			// The voice button stays unclickable until setVoiceBtnEnable is called.
			setVoiceBtnDisable();
			break;
		case R.id.id_sleep_curve:
			Intent intent = new Intent(context,MainPopupActivity.class);
        	context.startActivity(intent);
			break;
		}
	}
	
	/**
	 * 操作风速按钮，风速不同时调用acp的setWind方法
	 * @param windIndex
	 */
	private void operWind(int windIndex) {
		if (windIndex != curWindIndex) {
			llayoutWind.setVisibility(View.INVISIBLE);
			imgCurWind.setVisibility(View.VISIBLE);
			acp.setWind(windIndex, true);
		}
	}
	
	/**
	 * 将操作模式按钮单独提出来，作用与{@link #operWind(int)} 同
	 * @param modeIndex 模式的id _modeRes,_modeResBgTap ,_modeResBgXml 数组的索引
	 */
	private void operMode(int modeIndex) {
		// Tapping the mode already selected sends nothing and leaves the picker open.
		if (modeIndex != curModeIndex) {
			llayoutMode.setVisibility(View.INVISIBLE);
			imgCurMode.setVisibility(View.VISIBLE);
			acp.setMode(modeIndex, true);
		}
	}
	/**
	 * whichEle 0 selects the mode arrays and any other value the wind arrays. Child i is paired
	 * with entry i, so the parent must have no more than four children.
	 */
	private void setViewGroupLight(LinearLayout parent,int whichEle,int childIndex) {
		int len = parent.getChildCount();
		for (int i = 0 ; i<len;i++) {
			View child = parent.getChildAt(i);
			if (childIndex == i) {
				if (whichEle == 0) {
					child.setBackgroundResource(_modeResBgTap[i]);
				} else {
					child.setBackgroundResource(_windResBgTap[i]);
				}
			} else {
				if (whichEle == 0) {
					child.setBackgroundResource(_modeResBgXml[i]);
				} else {
					child.setBackgroundResource(_windResBgXml[i]);
				}
			}
		}
	}
	
	/**
	 * Redraws this view and asks the parent to lay out again after visibility changes.
	 */
	private void refreshLayout(){
		invalidate();
		ViewParent pa = getParent();
		if ( pa != null) {
			pa.requestLayout();
		}
	}
	
	private int getBitRes(int curTemperature){
		return numMap.get(curTemperature%10);
	}
	
	
	private int getBitAnimRes(int curTemperature){
		return numAnimMap.get(curTemperature%10);
	}
	private int getBitOfflineRes(int curTemperature){
		return numOfflineMap.get(curTemperature%10);
	}
	private int getTenNumRes(int curTemperature){
		return numMap.get(curTemperature/10);
	}
	private int getTenAnimNumRes(int curTemperature){
		return numAnimMap.get(curTemperature/10);
	}
	private int getTenOfflineNumRes(int curTemperature){
		return numOfflineMap.get(curTemperature/10);
	}
	
	public void showTextPannel(String str){
		voiceWelcom.setText(str);
		voiceWelcom.setVisibility(View.VISIBLE);
	}
	
	public void hideVoiceTextPannel(){
		voiceWelcom.setVisibility(View.GONE);
	}
	
	public boolean isVoiceTextPannelDisplay(){
		return voiceWelcom.isShown();
	}
	
	/**
	 * 将温度显示恢复为当前设备的温度值
	 */
	public void backTemperature() {
		int temp = Integer.parseInt(mApp.getCurrentDev().temperature);
		setTemperature(temp);
		temperatureSeekBar.setProgress(temp-BASE_TEMPERATURE);
	}
	
	/**
	 * 通知其他界面附加功能状态已改变
	 */
	public void sendAdditionFuncBroadcast(){
		Intent i = new Intent();
		i.setAction(Constants.BROADCAST_ACTION_ADDITION_STATUS_CHANGED);
		LocalBroadcastManager.getInstance(mApp).sendBroadcast(i);
	}
	
	/**
	 * 在主界面显示睡眠气泡
	 */
	public void displaySleepCurveIcon(){
		imgSleepCurve.setVisibility(View.VISIBLE);
	}
	public void hideSleepCurveIcon(){
		imgSleepCurve.setVisibility(View.GONE);
	}
	
	
	/**
	 * Installs animation resources as the digit backgrounds, casts them to AnimationDrawable and
	 * starts them. Any exception, such as a failed cast, is swallowed, and the backgrounds set
	 * before it stay in place.
	 */
	public void playGifAnim(int temp){
		
		try {
			// 先停止飘雪数字动画，避免与温度动画重叠
			stopSnowNumAnimation();
			
            ten.setBackgroundResource(getTenAnimNumRes(temp));
		    bit.setBackgroundResource(getBitAnimRes(temp));
		
			tenAnim= (AnimationDrawable) ten.getBackground();
	        bitAnim  = (AnimationDrawable) bit.getBackground();
			tenAnim.start();
			bitAnim.start();
			
			} catch (Exception e) {
			  //忽略异常，避免应用崩溃
			}
	}
	
	/**
	 * Stops only animations still running; null fields come from playGifAnim not having run yet.
	 */
	public void stopSnowNumAnimation(){
		if(tenAnim != null && tenAnim.isRunning()){
			
			tenAnim.stop();
			
		}
		if(bitAnim != null && bitAnim.isRunning()){
			
			bitAnim.stop();
			
		}
	}
	
	/**
	 * The string must be numeric, and it is drawn with the alternate digit set.
	 */
	public void displaySnowNum(String temperature){
		
		int temp = Integer.parseInt(temperature);
		ten.setBackgroundResource(getTenOfflineNumRes(temp));
	    bit.setBackgroundResource(getBitOfflineRes(temp));
		
	}
	/**
	 * Removes every pending handler message so no delayed step touches the views later, then drops
	 * references. Methods that use context, acp, numMap or the resource arrays would then fail, so
	 * nothing should be called afterwards.
	 */
	public void onDestroy(){
		mHander.removeCallbacksAndMessages(null);
		numMap.clear();
		numMap = null;
		context = null;
		acp = null;
		_modeRes = null; 
		_modeResBgTap = null; 
		_modeResBgXml = null;
		_windResBgTap = null;
		_windResBgTap = null;
		_windResBgXml = null;
	}
	
	public void showVoiceIcon(){
		imgVoice.setVisibility(View.VISIBLE);
	}
	public void hideVoiceIcon(){
		imgVoice.setVisibility(View.GONE);
	}
	// 从语音对话框隐藏后，让点击语音图标可用
	public void setVoiceBtnEnable() {
		imgVoice.setClickable(true);
	}
	public void setVoiceBtnDisable() {
		imgVoice.setClickable(false);
	}
	/**
	 * Cancels the pending clear and removes the hint image at once.
	 */
	public void hideModeHintMsg() {
		if (mHander != null) {
			mHander.removeMessages(MSG_WHAT_CANCEL_MODE_IMG);
		}
		if (imgCurMode != null) {
			ivCurMode.setImageBitmap(null);
		}
	}
	
	/**
	 * Receives the fields that CommandMapping.parseCommand decodes. Each callback writes its value
	 * onto dev; the callbacks for power, temperature, wind and mode also refresh this page, which
	 * draws only for the current device.
	 */
	private class CommandExecutor implements ComandInterface {

		@Override
		public void operSwitch(boolean on, DevStInfo dev) {
			Log.i(TAG, "--------operSwitch");
			// Switching on also asks acp to refresh the main view for the sleep curve; switching
			// off does not.
			if (on) {
				dev.isOn = true;
				acp.syncBootupUI(dev);
				acp.mainUiForSleepLine();
				syncBootupUI(dev.mac);
			}else{
				dev.isOn = false;
				acp.syncShutDownUI(dev);
				syncShutDownUI(dev.mac);
			}
		}

		@Override
		public void setTemperature(String temperature, DevStInfo dev) {
			Log.i(TAG, "setTemperature --");
			Log.i(TAG, "dev"+dev);
			// The display is updated before the value is stored. A value outside 16..30 is stored
			// on dev but not drawn.
			AirControlPage.this.setTemperature(Integer.parseInt(temperature),dev);//主界面温度的值
			dev.temperature = temperature;
		}

		@Override
		public void setEnvTemperature(String value, DevStInfo dev) {
			dev.envTemperature = value;
		}
		
		@Override
		public void setWindV(int index, DevStInfo dev) {
			// The icon changes only for the current device, but the index is stored for every
			// device.
			setWind(index,dev.mac);//该方法显示
			dev.wind = index;//remember
		}
		
		@Override
		public void operTBExhaust(boolean on, DevStInfo dev) {
			dev.tBExhaust= on;
		}

		@Override
		public void operLRExhaust(boolean on, DevStInfo dev) {
			dev.lRExhaust = on;
		}

		@Override
		public void setMode(int index, DevStInfo dev) {
			Log.i(TAG, "setMode --");
			Log.i(TAG, "--------setMode"+index);
			Log.i(TAG, "--------LastMode"+dev.lastMode);
			
			// The display updates only when the mode differs from the one last reported. Example:
			// lastMode 1, then report 2, shows the mode with its four-second hint; a second report
			// of 2 changes nothing on screen.
			dev.mode = index;
			boolean isModeChange =  false;
			if (dev.mode != dev.lastMode) {
				isModeChange = true;
			}
			dev.lastMode = dev.mode;
			if (isModeChange) {
				AirControlPage.this.setMode(index,dev,true);//主界面的mode
			}
		}

		@Override
		public void operFormaldehyde(boolean on, DevStInfo dev) {
			dev.formaldehyde = on;
		}

		@Override
		public void operSelfClean(boolean on, DevStInfo dev) {
			dev.selfClean = on;
		}

		@Override
		public void operElecHeating(boolean on, DevStInfo dev) {
			dev.elecHeating = on;
		}

		@Override
		public void operHealth(boolean on, DevStInfo dev) {
			dev.health = on;
		}

		@Override
		public void operOxygen(boolean on, DevStInfo dev) {
			dev.oxygen = on;
		}

		@Override
		public void operHumidification(boolean on, DevStInfo dev) {
			dev.humidificationSwith = on;
		}

		@Override
		public void operSwingWind(boolean on, DevStInfo dev) {
			dev.swingWind =on;
		}

		@Override
		public void setHumidification(String value, DevStInfo dev) {
			dev.humidification = value;
		}

		@Override
		public void setStartupTime(String value, DevStInfo dev) {
			dev.startUpTime = value;
		}

		@Override
		public void setAirQuality(int index, DevStInfo dev) {
			dev.airQuality = index;
		}

		@Override
		public void operElecLock(boolean on, DevStInfo dev) {
			dev.elecLock = on;
		}

		@Override
		public void operMoving(boolean on, DevStInfo dev) {
			dev.moving = on;
		}

	}

}
