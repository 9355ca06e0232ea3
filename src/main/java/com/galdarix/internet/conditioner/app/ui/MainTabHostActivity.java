/*
 * Shows the app's main screen as a five-tab host whose tabs each embed their own activity, and
 * drives server work around it: pulling server messages into the local message table, checking the
 * session, syncing devices and offering app updates. Network calls go through RequestSender with
 * callbacks; each response is parsed on a new background thread, and the result is posted through
 * the shared handler so that fields, preferences and views are only touched on the main thread. A
 * local sync broadcast starts a chain: login, then binding pending devices one at a time, then
 * fetching the device list, and finally refreshing the air tab and cancelling the repeating
 * connectivity alarm. That alarm is started in onResume and cancelled in onPause, and the tab
 * specs built in onCreate are added in onStart before the embedded activities start. The same
 * handler also takes progress messages from the APK download, and it installs the file only when
 * its signatures match the installed package.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.Constants;
import com.galdarix.internet.conditioner.app.dao.HaierProvider;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.LoginReqDataTask;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.Dev;
import com.galdarix.internet.conditioner.app.bean.DevBind;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.bean.LoginResult;
import com.galdarix.internet.conditioner.app.bean.MessageInfo;
import com.galdarix.internet.conditioner.app.bean.Update;
import com.galdarix.internet.conditioner.app.bean.User;
import com.galdarix.internet.conditioner.app.common.Downloader;
import com.galdarix.internet.conditioner.app.common.Notifier;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.receiver.LocalCheckInternetReceiver;
import com.galdarix.internet.conditioner.app.service.MessageService;
import com.galdarix.internet.conditioner.app.service.RemoteSocketService;
import com.galdarix.internet.conditioner.app.widget.ProgressDialog;
import com.itotem.loghandler.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/**
 * Deprecation warnings are suppressed because TabActivity, getLocalActivityManager and
 * setBackgroundDrawable are deprecated platform APIs.
 */
@SuppressWarnings("deprecation")
public class MainTabHostActivity extends TabActivity implements
		View.OnClickListener {
	/**
	 * Tab indices follow the order addSpec adds the specs: 0 air, 1 energy, 2 message, 3 feedback,
	 * 4 setting, so feedback is three and message is two.
	 */
	protected static final int TAB_NUM_ZERO = 0;
	protected static final int TAB_NUM_ONE = 1;
	protected static final int TAB_NUM_TWO = 2;
	protected static final int TAB_NUM_THREE = 3;
	protected static final int TAB_NUM_FOUR = 4;
	/**
	 * Minimum downward drag in pixels for the exit gesture: the press Y minus the release Y must
	 * fall below this value, meaning the finger moved down more than 200 pixels.
	 */
	private static final int SNAP_MINY = -200;
	private SharedPreferencesUtil spUtil;
	private float mMotionY;
	/**
	 * Written by the background parsing thread in synchronousData and read by doLogin, which runs
	 * only after the handler has posted it to the main thread.
	 */
	private LoginResult loginResult;
	/**
	 * Devices still waiting to be bound, loaded from preferences per user name; sendBoundDevice
	 * shrinks this list as each bind succeeds.
	 */
	private ArrayList<DevBind> devbinds;
	private AppContext app;
	private String session;
	private static final String TAG = "MainTabHostActivity";
	/**
	 * Serves both as the units argument to computeCurrentVelocity (1000 gives pixels per second)
	 * and as the minimum downward speed for the exit gesture.
	 */
	private static final int SNAP_VELOCITY = 1000;
	// 用于计算手势速度
	private VelocityTracker mVelocityTracker;
	private TabHost.TabSpec airSpec, energySpec, settingSpec, messageSpec,
			feedBackSpec;
	/**
	 * Registered with the local broadcast manager in onCreate and unregistered in onDestroy; each
	 * received intent starts a fresh data sync.
	 */
	private BroadcastReceiver mSyncReceiver;

	private TabHost mTabHost;
	private LinearLayout mTabHostLL;
	private ImageView tab_splash;
	/**
	 * mFeedback is wired to the tab_monitoring button, and tabOnClick selects the feedback tab for
	 * it.
	 */
	private ImageButton mAir, mFeedback, mEnergy, mSetting, mMessge;
	/**
	 * Divider images between the tab buttons; tabOnClick hides the dividers next to the selected
	 * button and shows the rest.
	 */
	private ImageView line_1, line_2, line_3, line_4;
	private ProgressDialog mDialog;

	private final static int DIALOGSHOW_SYN = 0x0a;
	private final static int DIALOGSHOW_LOGIN = 0x14;

	private Uri messageUri;
	private ContentResolver resolver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_tabhost);
		app = (AppContext) getApplication();
		// The local search service is started before any views are set up, on every creation of
		// this screen.
		app.startLocalSearchService();
		
		spUtil = SharedPreferencesUtil.getInstance(app);
		// A non-null intent is enough to trigger a sync; its extras are not read.
		mSyncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					synchronousData();
				}
			}
		};
		IntentFilter filter = new IntentFilter(Constants.BROADCAST_ACTION_DATA_SYNC);
		LocalBroadcastManager.getInstance(app).registerReceiver(mSyncReceiver, filter);
		
		// The progress dialog is created here but never shown in this class; onDestroy only clears
		// the reference.
		mDialog = new ProgressDialog(this, false, null);
		mDialog.setCancelable(false);
		// Views must be looked up before setAllOnClickListener, and initTabHost inside
		// processLogic must run before onStart calls addSpec.
		findViewById();
		setAllOnClickListener();
		processLogic();
		// Server messages are fetched only when the user's message toggle in preferences is on.
		boolean toggle = spUtil.getMessageToggle();
		if (toggle) getServiceMSG();
	}

	/**
	 * 获取服务器上消息
	 */
	private void getServiceMSG() {
		// The resolver and message URI are set only when login info exists; without them the
		// insert in the success callback has nothing to write to.
		if (app != null && app.loginInfo != null) {
			session = app.loginInfo.getSession();
			resolver = getContentResolver();
			messageUri = HaierProvider.Message.CONTENT_URI;
		}
		// The session may be null when no login info exists; the request is sent regardless, and
		// errors are ignored because onReqError is empty.
		RequestSender.sendMessageInfo(getApplicationContext(), session, new ReqDataTask.RequestInterface() {
			
			@Override
			public void onReqSuccess(InputStream in) {
				try {
					// 解析xml
					ArrayList<MessageInfo> parseMessage = XMLParserUtil
							.parseMessage(in);
					// Each parsed message becomes one row in the local message table and one
					// status-bar notification, and the notifier instance is shared across the
					// loop.
					if (parseMessage != null && parseMessage.size() != 0) {
						Log.e(TAG, parseMessage.size()+"") ;
						Notifier notfier = new Notifier(getApplicationContext());
						for (MessageInfo messageInfo : parseMessage) {
							ContentValues cValues = new ContentValues();
							// 封装服务端对象
							String msgContent = messageInfo.getMessagContent();
							// New rows are stored as the common notification type, unread
							// (MESSAGEREAD 0), and with an empty MAC because they come from the
							// server rather than from a device.
							cValues.put("MESSAGECONTENT", msgContent);
							cValues.put("MESSAGETIME", messageInfo.getMessagTime());
							cValues.put("MESSAGETYPE", Notifier.NOTIFY_TYPE_COMMON);
							cValues.put("MESSAGEREAD", 0);
							cValues.put("MAC", "");
							// The content must contain at least one comma: the first two
							// comma-separated fields go to the notifier, together with the ID of
							// the newly inserted row as a string. For "Alert,Filter due" the
							// fields are "Alert" and "Filter due".
							String[] split = msgContent.split(",");
							// 存到本地数据库并在通知栏显示
							notfier.notify(split[0], split[1], messageInfo.getMessagTime(),
								 ContentUris.parseId(resolver.insert(messageUri, cValues)) + "", Notifier.NOTIFY_TYPE_COMMON);
						}
					}else {
						Log.e(TAG, "getServiceMSG>"+ parseMessage.size()) ;
					}
				} catch (Exception e) {
					// Any parse, split or insert failure lands here and stops the rest of the
					// loop, so later messages in the same response are neither stored nor
					// notified.
					Log.e(TAG, "getServiceMSG> 网络连接异常") ;
					e.printStackTrace();
				}
			}
			
			@Override
			public void onReqError(AppException e) {
				
			}
		});
	}

	/**
	 * Restores the global state saved in onPause, keeps the screen awake, builds the tab specs,
	 * then fires the two update-related requests, both of which read app.loginInfo.
	 */
	protected void processLogic() {
		app.restoreGloableInfo();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initTabHost();
		// The update-log report is sent before the update check so that an install from an earlier
		// run is confirmed first.
		sendUpdateLog();
		appWasUpdate();
	}

	/**
	 * Schedules the connectivity check alarm only when the app is neither logged in over the
	 * network nor in virtual mode.
	 */
	private void startInternetAvailableCheck() {
		// 判断是否正在网路登录或者局域网是否处于虚拟模式
		if (!(app.isNetLogin || app.isVirtual)) {

			Log.i(TAG, "startInternetAvailableCheck method is running");
			Intent intent = new Intent(this, LocalCheckInternetReceiver.class);
			intent.setAction("repeating");
			// The same component, action "repeating" and request code 0 are used in stopAlarm and
			// showSynchronousCompleteDialog, so those calls produce a matching PendingIntent and
			// can cancel this alarm.
			PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

			// Using the current elapsed time makes the first broadcast fire at once; later ones
			// follow every 10000 ms, and the device is woken for each.
			long firstime = SystemClock.elapsedRealtime() ;

			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					firstime, 10000L, sender);

		}
	}

	/**
	 * addSpec runs before super.onStart so the tabs exist before the embedded activities start.
	 * Only the first start adds them; a later start finds them there.
	 */
	protected void onStart() {
		if (mTabHost.getTabWidget().getTabCount() == 0) addSpec();
		super.onStart();
	}

	/**
	 * Looks up the five tab buttons, four dividers, the tab bar layout and the splash overlay;
	 * every later method assumes these are non-null.
	 */
	protected void findViewById() {
		mAir = (ImageButton) findViewById(R.id.tab_air);
		mFeedback = (ImageButton) findViewById(R.id.tab_monitoring);
		mEnergy = (ImageButton) findViewById(R.id.tab_energy);
		mMessge = (ImageButton) findViewById(R.id.tab_messge);
		mSetting = (ImageButton) findViewById(R.id.tab_setting);
		line_1 = (ImageView) findViewById(R.id.tab_line_1);
		line_2 = (ImageView) findViewById(R.id.tab_line_2);
		line_3 = (ImageView) findViewById(R.id.tab_line_3);
		line_4 = (ImageView) findViewById(R.id.tab_line_4);
		mTabHostLL = (LinearLayout) findViewById(R.id.main_tabhost);
		tab_splash = (ImageView) findViewById(R.id.tab_splash);
	}

	/**
	 * Each tab button is routed through tabOnClick so that clicks and code-driven switches share
	 * one styling path; tapping the splash only hides it.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_air:
			tabOnClick(R.id.tab_air);
			break;
		case R.id.tab_monitoring:
			tabOnClick(R.id.tab_monitoring);
			break;
		case R.id.tab_energy:
			tabOnClick(R.id.tab_energy);
			break;
		case R.id.tab_messge:
			tabOnClick(R.id.tab_messge);
			break;
		case R.id.tab_setting:
			tabOnClick(R.id.tab_setting);
			break;
		case R.id.tab_splash:
			tab_splash.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * The activity itself is the listener for all six clickable views, and onClick dispatches on
	 * the view ID.
	 */
	public void setAllOnClickListener() {
		mAir.setOnClickListener(this);
		mFeedback.setOnClickListener(this);
		mEnergy.setOnClickListener(this);
		mMessge.setOnClickListener(this);
		mSetting.setOnClickListener(this);
		tab_splash.setOnClickListener(this);
	}

	/**
	 * Global state is saved and the connectivity alarm is cancelled whenever the screen leaves the
	 * foreground; onResume restarts the alarm.
	 */
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "TabHost onPause");
		app.storeGloableInfo();

		stopAlarm();
	}

	/**
	 * Rebuilds the exact PendingIntent used by startInternetAvailableCheck, because AlarmManager
	 * cancels only an alarm whose intent matches.
	 */
	private void stopAlarm() {
		// 关闭计时器
		Intent intent = new Intent(this, LocalCheckInternetReceiver.class);
		intent.setAction("repeating");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarm.cancel(sender);
	}

	/**
	 * Only creates the specs; they are attached later by addSpec, which onStart calls when the tab
	 * widget is empty.
	 */
	private void initTabHost() {
		mTabHost = getTabHost();
		// The tags "0" to "4" also become the IDs of the embedded activities, which is why
		// getLocalActivityManager().getActivity("0") returns the air tab's activity.
		airSpec = mTabHost.newTabSpec("0");
		energySpec = mTabHost.newTabSpec("1");
		messageSpec = mTabHost.newTabSpec("2");
		feedBackSpec = mTabHost.newTabSpec("3");
		settingSpec = mTabHost.newTabSpec("4");

		// Null indicators leave the built-in tab widget empty, because the custom image buttons in
		// the layout do the switching.
		airSpec.setIndicator(null, null);
		energySpec.setIndicator(null, null);
		feedBackSpec.setIndicator(null, null);
		messageSpec.setIndicator(null, null);
		settingSpec.setIndicator(null, null);

		// Each tab embeds its own activity, which the host's local activity manager starts when
		// the tab is first shown.
		Intent airIntent = new Intent(this, AirControlActivity.class);
		airSpec.setContent(airIntent);
		Intent feedBackIntent = new Intent(this, SettingFeedBackActivity.class);
		feedBackSpec.setContent(feedBackIntent);
		Intent energyIntent = new Intent(this, EnergyActivity.class);
		energySpec.setContent(energyIntent);
		Intent messageIntent = new Intent(this, MessageActivity.class);
		messageSpec.setContent(messageIntent);
		Intent settingIntent = new Intent(this, SettingActivity.class);
		settingSpec.setContent(settingIntent);
	}

	/**
	 * The add order fixes the tab indices used in tabOnClick: air, energy, message, feedback,
	 * setting.
	 */
	private void addSpec() {
		mTabHost.addTab(airSpec);
		mTabHost.addTab(energySpec);
		mTabHost.addTab(messageSpec);
		mTabHost.addTab(feedBackSpec);
		mTabHost.addTab(settingSpec);
	}

	/**
	 * Landscape hides the custom tab bar and sets app.tabHostFlag; the next switch to portrait
	 * reselects the energy tab and clears the flag. The energy activity is reloaded on both
	 * orientations. Only the energy tab sets an unspecified orientation, so landscape is normally
	 * reached from that tab.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e(TAG, "onConfigurationChanged");
		// Read before the orientation branches so that both branches can reload the energy
		// activity if it is the current one.
		Activity energyActivity = getCurrentActivity();
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i(TAG, "landscape");
			// tabHost消失
			mTabHostLL.setVisibility(View.GONE);
			// The orientation is stored in the shared app state as well, so other screens can read
			// whether the tab bar is hidden.
			app.tabHostState = Configuration.ORIENTATION_LANDSCAPE;
			app.tabHostFlag = true;
			if(energyActivity instanceof EnergyActivity){
		       ((EnergyActivity)energyActivity).loadingActivity();
			}
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.i(TAG, "portrait");
			// tabHost出现
			if (app.tabHostFlag) {
				// Returning from landscape forces the energy tab, which also restores its button
				// styling and divider visibility.
				tabOnClick(R.id.tab_energy);
				app.tabHostFlag = false;
			}
			mTabHostLL.setVisibility(View.VISIBLE);
			app.tabHostState = Configuration.ORIENTATION_PORTRAIT;
			if(energyActivity instanceof EnergyActivity){
			       ((EnergyActivity)energyActivity).loadingActivity();
			}
		} 
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The session check applies only to network logins outside virtual mode; an expired
		// session leads to a new sync from sessionIsVoid.
		if (app.isNetLogin && !app.isVirtual) {
			/** 获取用户信息 判断session是否过期 若过期，重新登录 */
			sessionIsVoid();
		}
		// The alarm is restarted on each resume because onPause always cancels it;
		// startInternetAvailableCheck itself decides whether to schedule.
		startInternetAvailableCheck();
		// After a successful device bind the air tab is brought to the front.
		if (app.boundSuccess) {
			tabOnClick(R.id.tab_air);
		}
	}

	/**
	 * 切换tab的点击事件
	 * 
	 * @param ids
	 *            按钮ID
	 */
	private void tabOnClick(int ids) {
		// Each case lets the orientation rotate only on the energy tab, gives the selected button
		// its highlighted background and icon, resets the other four, sets the dividers and
		// switches the tab index. IDs not listed are ignored.
		switch (ids) {
		case R.id.tab_air:
			// Forcing portrait here means that leaving the energy tab while in landscape rotates
			// back and fires onConfigurationChanged.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mAir.setBackgroundResource(R.drawable.down_left);
			mAir.setImageResource(R.drawable.air_on);

			mFeedback.setBackgroundDrawable(null);
			mFeedback.setImageResource(R.drawable.feedback_off);

			mEnergy.setBackgroundDrawable(null);
			mEnergy.setImageResource(R.drawable.energy_off);

			mMessge.setBackgroundDrawable(null);
			mMessge.setImageResource(R.drawable.messge_off);

			mSetting.setBackgroundDrawable(null);
			mSetting.setImageResource(R.drawable.setting_off);

			// Dividers on either side of the selected button are hidden; with air, the leftmost,
			// only line_1 is hidden.
			line_1.setVisibility(View.INVISIBLE);
			line_2.setVisibility(View.VISIBLE);
			line_3.setVisibility(View.VISIBLE);
			line_4.setVisibility(View.VISIBLE);
			mTabHost.setCurrentTab(TAB_NUM_ZERO);
			Log.e(TAG, "air click");
			break;
		case R.id.tab_monitoring:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			mAir.setBackgroundDrawable(null);
			mAir.setImageResource(R.drawable.air_off);

			mFeedback.setBackgroundResource(R.drawable.down_middle);
			mFeedback.setImageResource(R.drawable.feedback_on);

			mEnergy.setBackgroundDrawable(null);
			mEnergy.setImageResource(R.drawable.energy_off);

			mMessge.setBackgroundDrawable(null);
			mMessge.setImageResource(R.drawable.messge_off);

			mSetting.setBackgroundDrawable(null);
			mSetting.setImageResource(R.drawable.setting_off);

			line_1.setVisibility(View.VISIBLE);
			line_2.setVisibility(View.VISIBLE);
			line_3.setVisibility(View.INVISIBLE);
			line_4.setVisibility(View.INVISIBLE);
			mTabHost.setCurrentTab(TAB_NUM_THREE);
			Log.e(TAG, "feedback click");
			break;

		case R.id.tab_energy:
			// Unspecified orientation lets the energy tab rotate into landscape, which triggers
			// the hide-tab-bar path in onConfigurationChanged.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			mAir.setBackgroundDrawable(null);
			mAir.setImageResource(R.drawable.air_off);

			mEnergy.setBackgroundResource(R.drawable.down_middle);
			mEnergy.setImageResource(R.drawable.energy_on);

			mFeedback.setBackgroundDrawable(null);
			mFeedback.setImageResource(R.drawable.feedback_off);

			mMessge.setBackgroundDrawable(null);
			mMessge.setImageResource(R.drawable.messge_off);

			mSetting.setBackgroundDrawable(null);
			mSetting.setImageResource(R.drawable.setting_off);

			line_1.setVisibility(View.INVISIBLE);
			line_2.setVisibility(View.INVISIBLE);
			line_3.setVisibility(View.VISIBLE);
			line_4.setVisibility(View.VISIBLE);
			mTabHost.setCurrentTab(TAB_NUM_ONE);
			Log.e(TAG, "energy click");
			break;
		case R.id.tab_messge:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			mAir.setBackgroundDrawable(null);
			mAir.setImageResource(R.drawable.air_off);

			mEnergy.setBackgroundDrawable(null);
			mEnergy.setImageResource(R.drawable.energy_off);

			mMessge.setBackgroundResource(R.drawable.down_middle);
			mMessge.setImageResource(R.drawable.messge_on);

			mFeedback.setBackgroundDrawable(null);
			mFeedback.setImageResource(R.drawable.feedback_off);

			mSetting.setBackgroundDrawable(null);
			mSetting.setImageResource(R.drawable.setting_off);

			line_1.setVisibility(View.VISIBLE);
			line_2.setVisibility(View.INVISIBLE);
			line_3.setVisibility(View.INVISIBLE);
			line_4.setVisibility(View.VISIBLE);
			mTabHost.setCurrentTab(TAB_NUM_TWO);
			Log.e(TAG, "message click");
			break;

		case R.id.tab_setting:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			mAir.setBackgroundDrawable(null);
			mAir.setImageResource(R.drawable.air_off);

			mFeedback.setBackgroundDrawable(null);
			mFeedback.setImageResource(R.drawable.feedback_off);

			mEnergy.setBackgroundDrawable(null);
			mEnergy.setImageResource(R.drawable.energy_off);

			mMessge.setBackgroundDrawable(null);
			mMessge.setImageResource(R.drawable.messge_off);

			mSetting.setBackgroundResource(R.drawable.down_right);
			mSetting.setImageResource(R.drawable.setting_on);

			line_1.setVisibility(View.VISIBLE);
			line_2.setVisibility(View.VISIBLE);
			line_3.setVisibility(View.VISIBLE);
			line_4.setVisibility(View.INVISIBLE);
			mTabHost.setCurrentTab(TAB_NUM_FOUR);
			Log.e(TAG, "setting click");

			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press masks the video background on the air tab, whether or not it is the back
		// key; the cancel paths of the dialog unmask it.
		final Activity currentActivity = getCurrentActivity();
		// 锁定屏幕的情况下不显示视频
		if (currentActivity instanceof AirControlActivity) {
			((AirControlActivity) currentActivity).showVideoBgMask();
		}
		// 返回键
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			// An initial back press (repeat count 0) opens a non-cancelable exit dialog; held
			// repeats open nothing more.
			final AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(this);
			alertbBuilder.setCancelable(false);
			alertbBuilder.create();
			alertbBuilder.setTitle(R.string.prompt);
			alertbBuilder.setMessage("您是否要退出海尔物联空调？");
			alertbBuilder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Looked up by tag "0" rather than the current tab, so the video is
							// hidden on the air activity even if another tab is showing.
							Activity currentActivity = getLocalActivityManager()
									.getActivity("0");
							if (currentActivity instanceof AirControlActivity) {
								((AirControlActivity) currentActivity).hideVideoBg();
							}
							Intent intent = new Intent(MainTabHostActivity.this,
									RemoteSocketService.class);
							// The socket service is stopped before MessageService starts, so after
							// exit only MessageService keeps running with the login IP,
							// credentials, phone MAC and message permission.
							boolean b = stopService(intent);
							Log.i(TAG, "RemoteSocketService stop success?  " + b);
							// The extras read app.loginInfo and app.user, so both must be set
							// before the user confirms exit.
							intent = new Intent(MainTabHostActivity.this,
									MessageService.class);
							intent.putExtra(Constants.EXTRA_REMOTE_IP,
									app.loginInfo.getIp());
							intent.putExtra("password", app.user.getPass());
							intent.putExtra("phonemac", app.getPhoneMac());
							intent.putExtra("username", app.user.getUserName());
							intent.putExtra("msgPermission" ,spUtil.getMessageToggle());
							startService(intent);
							// 取消询问网络连接超时的计时器
							app.cancelLocalCheckTimer();
							// All activities are finished, the alarm cancelled and the process
							// ended with System.exit, so nothing after this call runs.
							app.finishAllActivity();
							stopAlarm();
							onDestroy();
							System.exit(0);
						}
					});
			alertbBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 如果是视频界面就重新显示视频
							if (currentActivity instanceof AirControlActivity) {
								((AirControlActivity) currentActivity)
										.resumeVideoBg();
							}
							dialog.cancel();
						}
					});
			// 进行监听
			alertbBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (currentActivity instanceof AirControlActivity) {
						((AirControlActivity) currentActivity)
								.resumeVideoBg();
					}
				}
			});
			alertbBuilder.show();
		}

		// Returning true consumes every key, so the system never handles the back key or any other
		// key on this screen.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The swipe-down exit gesture is tracked only in virtual mode; otherwise touches go
		// straight to the default handling.
		if (!app.isVirtual) {
			return super.onTouchEvent(event);
		}
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A tracker is obtained only if none exists, and it is recycled and cleared on
			// ACTION_UP, so each gesture starts with a fresh tracker.
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(event);
			}
			// The press Y is kept so that ACTION_UP can measure how far the finger moved down.
			mMotionY = event.getY();
			Log.i(TAG, "ACTION_DOWN:" + mMotionY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker != null) {
				mVelocityTracker.addMovement(event);
				Log.i(TAG, "ACTION_MOVE:" + event.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
			// With no tracker the velocity stays at 1, below the 1000 threshold, so the gesture
			// cannot trigger.
			int velocityY = 1;
			if (mVelocityTracker != null) {
				mVelocityTracker.addMovement(event);
				mVelocityTracker.computeCurrentVelocity(SNAP_VELOCITY);
				velocityY = (int) mVelocityTracker.getYVelocity();
			}
			// 快速下滑时返回登录界面
			if ((velocityY > SNAP_VELOCITY)
					&& (mMotionY - event.getY()) < SNAP_MINY) {
				// Both conditions are needed: for example, a press at y=100 and release at y=350
				// gives -250, below -200, and a downward speed of 1500 px/s beats 1000, so the
				// login screen opens with CLEAR_TOP and this screen finishes.
				Intent intent = new Intent(this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.push_down_in,
						R.anim.push_down_out);
				finish();
			}
			// Recycling returns the tracker to the platform pool; clearing the field lets the next
			// ACTION_DOWN obtain a new one.
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "MainTabHostActivity ondestory");
		super.onDestroy();
		// Matches the registration in onCreate, so no sync broadcast reaches a destroyed activity.
		if (mSyncReceiver != null) {
			LocalBroadcastManager.getInstance(app).unregisterReceiver(mSyncReceiver);
		}
		// Views and references are dropped, and the pending-bind list cleared, before the shared
		// app state is released.
		mTabHost.removeAllViews();
		if (devbinds != null) {
			devbinds.clear();
			devbinds = null;
		}
		mTabHost = null;
		mTabHostLL = null;
		resolver = null;
		loginResult = null;

		mDialog = null;
		app.release();
	}

	/****************************
	 * 以下是同步联网时硬件数据与app端数据相关
	 *******************************/
	// 同步完成后刷新空调界面并停止计时器
	private void showSynchronousCompleteDialog() {
		// Called at the end of the sync chain: refreshes the air tab with the synced data, marks
		// the app as synced and stops the connectivity alarm.
		Activity currentActivity = getLocalActivityManager()
				.getActivity("0");
		if (currentActivity instanceof AirControlActivity) {
			((AirControlActivity) currentActivity).syncData();
		}
		// Set before the alarm is cancelled, so that app.hasSynced reflects the sync even though
		// the alarm stops here.
		app.hasSynced = true;
		Intent intent = new Intent(this, LocalCheckInternetReceiver.class);
		intent.setAction("repeating");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarm.cancel(sender);
	}

	// 网络同步数据
	private void synchronousData() {
		// Two minutes in milliseconds: 2 * 60 * 1000 = 120000 ms for the login request.
		int timeOut = 2 * 60 * 1000;
		if (app.user != null) {
			// With no stored user nothing is sent and the sync ends silently; request errors are
			// also dropped because onReqError is empty.
			RequestSender.sendLogin(this, app.user, timeOut, new LoginReqDataTask.LoginRequestInterface() {
				
				@Override
				public void onReqSuccess(final InputStream in) {
					try {
						// Parsing runs off the main thread; if it fails, loginResult keeps its
						// previous value and doLogin still runs through the handler.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									loginResult = XMLParserUtil.getLoginResult(in);
								} catch (Exception e) {
									e.printStackTrace(); 
									Log.e(TAG, "Login Error");
								}
								// The handler was created on the main thread, so doLogin and its
								// preference and UI work run there.
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										doLogin();
									}
								});
							}
						}).start();
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Login Error");
					}
				}
				
				@Override
				public void onReqError(AppException e) {
					
				}
			});
		}
	}

	//登录操作处理
	private void doLogin() {
		spUtil.saveLastUserName(app.user.getUserName());
		spUtil.saveLastPassWord(app.user.getPass());
		// Only an error code ending in "ERROR_OK" counts as success; any other result, or none,
		// stops the sync chain without feedback.
		if (loginResult != null && loginResult.getError() != null
				&& loginResult.getError().endsWith("ERROR_OK")) {
			app.loginInfo = loginResult;
			String session = app.loginInfo.getSession();
			
			// 读取本地保存的待绑定设备
			devbinds = spUtil
					.restoreSerializable4DevBind(app.user.getUserName());
			// 保存成功登录的用户名和密码
			spUtil.saveLastUserName(app.user.getUserName());
			spUtil.saveLastPassWord(app.user.getPass());
			
			// Pending binds are sent first when any exist and the app is not in virtual mode;
			// otherwise the device list is fetched at once.
			if (devbinds != null && devbinds.size() > 0 && !app.isVirtual) {
				sendBoundDevice(session);
			} else {
				getDeviceList(app.user, session);
			}
		}
	}

	private void sendBoundDevice(final String session) {
		// The list is re-read from preferences on each call, so every recursive step sees the copy
		// saved after the previous successful bind.
		devbinds = spUtil.restoreSerializable4DevBind(app.user
				.getUserName());
		// An empty pending list ends the binding phase and moves on to fetching the device list.
		if (devbinds.size() == 0) {
			getDeviceList(app.user, session);
		} else {
			final DevBind devBind = devbinds.get(0);
			// A group with no devices stops the chain here, so neither the remaining binds nor the
			// device list fetch happen.
			if (devBind.devs.size() == 0) {
				return;
			}
			// Only the first device of the first group is sent per request; it takes the group's
			// name and ID so the server files it under that group.
			final Dev dev = devBind.devs.get(0);
			dev.groupName = devBind.groupName;
			dev.groupId = devBind.getId();
			RequestSender.sendBoundDevice(this, session, dev, new ReqDataTask.RequestInterface() {
				
				@Override
				public void onReqSuccess(final InputStream in) {
					new Thread(new Runnable() {
						ArrayList<String> result = null;
						@Override
						public void run() {
							try {
								result = XMLParserUtil.parseBoundAirInfo(in);
							} catch (AppException e) {
								e.printStackTrace();
							}
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									// On "ERROR_OK" the device is removed, its group dropped if
									// now empty, the list saved, and the method called again. For
									// example, two groups holding one device each take two
									// successful requests before getDeviceList runs.
									if (result != null && "ERROR_OK".equals(result.get(0))) {
										devBind.devs.remove(dev);
										if (devBind.devs == null
												|| devBind.devs.size() == 0) {
											devbinds.remove(devBind);
										}
										spUtil.saveSerializable4DevBind(
												app.user.getUserName(),
												devbinds);
										sendBoundDevice(session);
									}
								}
							});
						}
					}).start();
				}
				
				@Override
				public void onReqError(AppException e) {
					
				}
			});
		}
	}

	private void getDeviceList(final User user, String session) {
		// The groups are parsed on a background thread, then stored on the main thread through the
		// handler.
		RequestSender.getDeviceList(this, session, new ReqDataTask.RequestInterface() {
			
			@Override
			public void onReqSuccess(final InputStream in) {
				new Thread(new Runnable() {
					
					ArrayList<Group> groupDevice = null;
					@Override
					public void run() {
						try {
							groupDevice = XMLParserUtil.getGroupDevice(in,
									MainTabHostActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								// Only a non-empty group list updates the global list, saves it
								// per user, marks the network login and finishes the sync; an
								// empty or failed parse leaves everything as it was.
								if (groupDevice != null && groupDevice.size() > 0) {
									app.setGloableList(groupDevice);
									Log.i(TAG, "sync dev list is: " + groupDevice);
									spUtil.saveSerializable(user.getUserName(),
											groupDevice);
									app.isNetLogin = true;
									showSynchronousCompleteDialog();
								}
							}
						});
					}
				}).start();
			}
			
			@Override
			public void onReqError(AppException e) {
				
			}
		});
	}
	
	
	//发送获取用户信息请求
	private void sessionIsVoid() {
		// Uses the user-info request as a session probe; only an "ERROR_SESSION_VOID" first
		// element triggers a full resync, and any other answer is ignored.
		RequestSender.sendGetUserInfo(this, app.loginInfo.getSession(), false, new ReqDataTask.RequestInterface() {
			
			@Override
			public void onReqSuccess(final InputStream in) {
				new Thread(new Runnable() {
					ArrayList<String> result;
					@Override
					public void run() {
						try {
							result = XMLParserUtil.parseBoundAirInfo(in);
						} catch (AppException e) {
							e.printStackTrace();
						}
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if (result != null) {
									String re = result.get(0);
									if (("ERROR_SESSION_VOID")
											.equals(re)) {
										synchronousData();
									}
								}
							}
						});
					}
				}).start();
			}
			
			@Override
			public void onReqError(AppException e) {
				
			}
		});
	}

	private void sendUpdateLog() {
		// The stored value is the app version code saved when the user accepted an update in
		// appWasUpdate.
		final int updateLog = spUtil.getUpdateLog();
		Log.i(TAG, "updateLog Code：" + updateLog);
		// The report is sent only once that stored version equals the running version code, which
		// means the downloaded update is now installed.
		if (updateLog == getVersion()) {
			RequestSender.sendUpdatelog(this, app.loginInfo.getSession(), String.valueOf(updateLog), new ReqDataTask.RequestInterface() {
				
				@Override
				public void onReqSuccess(final InputStream in) {
					new Thread(new Runnable() {
						Map<String, String> parserUpdateLog;
						@Override
						public void run() {
							try {
								parserUpdateLog = XMLParserUtil
										.parserUpdateLog(in);
							} catch (Exception e) {
								e.printStackTrace();
							}
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									// Resetting the stored value to 0 after "ERROR_OK" means it
									// never equals a real version code again, so the report is not
									// repeated.
									if (parserUpdateLog != null && "ERROR_OK".equals(parserUpdateLog.get("error"))) {
										spUtil.saveUpdatelog(0);
										Log.i(TAG, "updateLog ：Send Updatelog ERROR_OK");
									}
								}
							});
						}
					}).start();
				}
				
				@Override
				public void onReqError(AppException e) {
					
				}
			});
		}
	}

	private void appWasUpdate() {
		// Asks the server for the latest version; the answer is parsed off the main thread, and
		// the prompt is built back on it through the handler.
		RequestSender.sendUpdateApp(this, app.loginInfo.getSession(), new ReqDataTask.RequestInterface() {
			
			@Override
			public void onReqSuccess(final InputStream in) {
				new Thread(new Runnable() {
					Update update;
					@Override
					public void run() {
						
						try {
							update = XMLParserUtil.parseUpadateApp(in);
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								int version = getVersion();
								// A prompt appears only when the server's version code is above
								// the installed one; ismust 1 means a required update, 2 an
								// optional one, and other values show nothing.
								if (update != null && update.appversion > version) {
									if (Integer.valueOf(update.ismust) == 1) {
										// 必须更新
										alert = new AlertDialog.Builder(MainTabHostActivity.this);
										alert.setCancelable(false);
										alert.setTitle("提示");
										alert.setMessage("检测到必要更新版本,是否下载？");
										alert.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// The target version is saved before the download so
														// that sendUpdateLog on a later start can report the
														// installed update.
														spUtil.saveUpdatelog(update.appversion);
														showDownloding(update.apppath);
														// For a required update the cancel label in the
														// progress dialog is hidden, so the download cannot
														// be stopped.
														pc.setVisibility(View.INVISIBLE);
													}
												});
										alert.setNegativeButton("取消",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Refusing a required update closes every activity
														// and ends the process.
														finish();
														app.finishAllActivity();
														System.exit(0);
													}
												});
										alert.show();
						
									} else if (Integer.valueOf(update.ismust) == 2) {
										// 可不选更新
										alert = new AlertDialog.Builder(MainTabHostActivity.this);
										alert.setCancelable(false);
										alert.setTitle("提示");
										alert.setMessage("检测到新的版本可以下载,是否下载？");
										alert.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														showDownloding(update.apppath);
														spUtil.saveUpdatelog(update.appversion);
														// For an optional update the cancel label closes the
														// progress dialog and pauses the downloader.
														pc.setOnClickListener(new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																dismissDownloding();
																downloader.pause();
															}

														});
													}
												});
										// A null listener for the optional update just closes the
										// prompt and leaves the app running.
										alert.setNegativeButton("取消", null);
										alert.show();
									}
								}
							}
						});
					}
				}).start();
			}
			
			@Override
			public void onReqError(AppException e) {
				
			}
		});
		
		
	}

	/**
	 * Returns the installed package's version code, falling back to 1 if the package cannot be
	 * found.
	 */
	private int getVersion() {
		PackageManager pm = getPackageManager();
		PackageInfo info;
		int versionCode;
		try {
			info = pm.getPackageInfo(this.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 1;
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 进度条框
	 */
	private AlertDialog.Builder alert;
	private AlertDialog pbDialog;
	private ProgressBar pb;
	private TextView pt, pc;
	private int totalLen;
	private Downloader downloader;
	/**
	 * Used both as the main-thread target for parsed network results and as the download progress
	 * channel: what 0 carries the total length, 1 the bytes done so far, 2 the finished file,
	 * which is then checked and installed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 下载总长度
				totalLen = msg.getData().getInt("totalLen");
				pb.setMax(totalLen);

				break;

			case 1:
				int totalFinish = msg.getData().getInt("totalFinish");
				pb.setProgress(totalFinish);
				// Integer percentage: 512 bytes done of 2048 gives 512 * 100 / 2048 = 25, shown as
				// "25%".
				pt.setText(totalFinish * 100 / totalLen + "%");
				break;

			case 2:
				// 下载完毕
				dismissDownloding();
				// 得到下载的对象
				File apkFile = (File) msg.obj;
				// 安装Apk
				installApk(apkFile);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Builds the non-cancelable progress dialog from the pub_down layout before the download
	 * thread starts, so that pb, pt and pc exist when the handler and the click listeners use
	 * them.
	 */
	private void showDownloding(final String address) {
		View pbview = View.inflate(this, R.layout.pub_down, null);
		pbDialog = new AlertDialog.Builder(this).create();
		pbDialog.setView(pbview);
		pb = (ProgressBar) pbview.findViewById(R.id.downloadPB);
		pt = (TextView) pbview.findViewById(R.id.percentTV);
		pc = (TextView) pbview.findViewById(R.id.downcanlce);

		pbDialog.setCancelable(false);
		pbDialog.show();

		// The download runs on its own thread and reports only through the handler; an IOException
		// is printed and leaves the dialog open.
		new Thread() {
			public void run() {
				try {
					// 下载
					downloader = new Downloader(address, handler);
					downloader.download();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Dismisses only a dialog that exists and is showing; exceptions from the dismiss are caught
	 * and printed.
	 */
	private void dismissDownloding() {
		try {
			if (pbDialog != null && pbDialog.isShowing()) {
				pbDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The downloaded file passes only if it has the same package name as this app and a non-empty
	 * signature set identical to the installed package's.
	 */
	private boolean matchesInstalledSignature(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		// Unreadable archives, a different package name or missing signatures all fail at once,
		// before the installed package is queried.
		if (archive == null || !getPackageName().equals(archive.packageName)
				|| archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// Comparing as sets ignores signature order and duplicates, so two certificates listed
			// in a different order still match.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void installApk(File apkFile) {
		// A null file or a signature mismatch only logs and returns, so the system installer is
		// never opened for that file.
		if (apkFile == null || !matchesInstalledSignature(apkFile)) {
			Log.e(TAG, "installApk> package signature does not match");
			return;
		}
		// A VIEW intent with the APK MIME type and a file URI hands the download to the system
		// package installer.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
}
