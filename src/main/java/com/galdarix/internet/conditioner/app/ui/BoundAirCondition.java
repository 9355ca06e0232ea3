/*
 * Binds a new air conditioner to the user's account. The screen collects a name, model type, city
 * and group, then a background thread sends a comma-separated configuration string to the device
 * through the native SDK while a 60-second timeout message waits on the handler. Once set_devInfo
 * returns ERROR_OK, a network-change path calls afterSetAirOperation, which queues an upload; the
 * handler logs in first if there is no session, stores the device in a per-user DevBind queue in
 * shared preferences and uploads the queue one device at a time. When the queue is empty the
 * device list is fetched and saved, and the app moves to the main tab screen. The flags
 * setAirSuccess, setAirFail, onlyAfterSet and boundInfoUploaded are shared between threads and
 * callbacks; they decide which step runs and which progress stage (0 to 3) the bar shows.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.Constants;
import com.galdarix.internet.conditioner.app.api.LoginReqDataTask;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.City;
import com.galdarix.internet.conditioner.app.bean.Dev;
import com.galdarix.internet.conditioner.app.bean.DevBind;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.bean.User;
import com.galdarix.internet.conditioner.app.common.NetworkConnectChangedReceiver;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.StringUtils;
import com.galdarix.internet.conditioner.app.common.WifiAdmin;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.service.MessageService;
import com.galdarix.internet.conditioner.app.widget.SaundProgressBar;
import com.galdarix.internet.conditioner.jni.uwtSdk;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.ArrayList;

public class BoundAirCondition extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "BoundAirCondition";
	/**
	 * Passed as the request code to SelectCityActivity, but onActivityResult compares it against
	 * the result code, so the city screen must return this same value.
	 */
	private static final int SELECTCITYACTIVITY_RESULTCODE = 5;// 获取城市返回码
	/**
	 * Stored in app.devInfo.type and sent as the first field of the configuration string; the
	 * vertical value is the default set in processLogic.
	 */
	private static final String AIR_MODE_TRANS = "00000000000000008080000000041410";
	private static final String AIR_MODE_VERTICAL = "0000000000000000C040000000041410";
	/**
	 * Delay before MSG_WHAT_SET_AIR_TIMEOUT fires; connectionAir posts it and afterSetAirOperation
	 * removes it once configuration and reconnection have both happened.
	 */
	private static final long SET_INFO_TIME_OUT_INTERNAL = 60 * 1000;
	private static final int MSG_WHAT_SET_AIR_OK = 0;
	private static final int MSG_WHAT_SET_AIR_TIMEOUT = 1;
	private static final int MSG_WHAT_UPLOAD_BOUND_INFO = 3;
	private static final int MSG_WHAT_NET_CHANGE = 4;

	private ImageButton mVirticalAirIBtn;
	private ImageButton mHorizonAirIBtn;
	private ImageView mVirticalAirHookIv;
	private ImageView mHorizonAirHookIv;
	private ImageButton mSelectCity;
	private Button mConfirm;
	private Button mBcak;
	private EditText mAirNameEt;
	private ArrayList<Group> mGroupDatas;
	private ListView mGroupList;
	private RelativeLayout mWaitingPage;
	private TextView mBoundAirGroupName;
	private TextView mCityAddress;
	private EditText mGroupNameEditText;
	private ImageView mSelectGroupBtn;
	private Button mEditGroupNameBtn;
	private LinearLayout mBoundAirGourpLayout;
	private City city;
	private ArrayList<Group> mSessionGroupList = new ArrayList<Group>();
	private View mask;
	private SharedPreferencesUtil spUtil;
	private WifiAdmin mWifiAdmin;
	/**
	 * Guards afterSetAirOperation so that an upload is queued only once even when several network
	 * broadcasts arrive; handleUploadFail clears it to allow a fresh login and upload.
	 */
	private boolean onlyAfterSet = false;
	private NetChangeReceiver mNetReceiver;
	private NetworkConnectChangedReceiver wifiStatusReceiver;
	/**
	 * True once the DevBind queue has been fully uploaded; it allows a device-list retry and
	 * selects progress stage 3.
	 */
	private boolean boundInfoUploaded = false;
	private String boundDevMac;
	/**
	 * Name of the last lifecycle callback seen; showTimeoutDialog defers its dialog while this is
	 * "onStop".
	 */
	private String STATE="onCreate";
	/**
	 * Set when the timeout fired while the activity was stopped, so onStart can show the dialog
	 * later.
	 */
	private boolean isShowTimeoutDialog = false;
	private SaundProgressBar progress;
	/**
	 * Set when the timeout dialog is shown, so a setDevInfo still running on the worker thread
	 * returns without contacting the device until the user taps retry.
	 */
	private boolean setAirFail;
	private BroadcastReceiver lastWifiConnectReceiver;

	/**
	 * Runs on the main thread; the configuration thread and the login parser post here so that
	 * views and dialogs are touched only from the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_SET_AIR_OK:
				// Stage 1 of the progress bar means the device accepted its configuration.
				progress.setProgress(1);
				break;
			case MSG_WHAT_SET_AIR_TIMEOUT:
				Log.e(TAG, "bound process time out");
				showTimeoutDialog();
				break;
			case MSG_WHAT_UPLOAD_BOUND_INFO:
				// Without a session the device is held in doLogin, which posts this same message
				// again once a session exists.
				String session = app.loginInfo.getSession();
				if (StringUtils.isEmpty(session)) {
					doLogin((Dev) msg.obj);
				} else
					sendBoundDevice(session, (Dev) msg.obj);
				break;
			case MSG_WHAT_NET_CHANGE:
				afterSetAirOperation();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Shows the timeout dialog, or defers it to onStart if the activity is stopped, since a dialog
	 * cannot be shown then.
	 */
	private void showTimeoutDialog() {
		if(STATE!=null&&STATE.equals("onStop")){
			isShowTimeoutDialog = true;
		}else{

				int msg = R.string.prompt_message_connect_internet_normal;
				setAirFail = true;
				// The message depends on how far binding got: if configuration never succeeded,
				// the device-connection timeout text replaces the generic internet one.
				if(!setAirSuccess) msg = R.string.prompt_message_connect_haieruac_timeout;
				isShowTimeoutDialog = false;
				showMessage(R.string.prompt_connect_time_out, msg,
						R.string.retry, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Clearing setAirFail re-enables setDevInfo; connectionAir then
								// reposts the timeout and restarts configuration.
								setAirFail = false;
								dismissProgress();
								connectionAir();
							}
						}, R.string.try_later, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Gives up on binding and returns to the existing LoginActivity,
								// clearing the activities above it.
								Intent intent = new Intent(
										BoundAirCondition.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						});
			}
	}

	/**
	 * Set in onDestroy and read on the configuration thread, so a setDevInfo call that starts
	 * after destruction returns without contacting the device.
	 */
	private transient boolean hasDestory = false;

	/**
	 * Logs in again to get a session, then reposts MSG_WHAT_UPLOAD_BOUND_INFO with the same device
	 * so that the upload continues through the session branch.
	 */
	private void doLogin(final Dev dev) {
		int timeOut = 120000;
		RequestSender.sendLogin(this, app.user, timeOut,
				new LoginReqDataTask.LoginRequestInterface() {

					@Override
					public void onReqSuccess(final InputStream result) {
						// Parses the login response off the main thread; the 1-second delayed
						// message then runs the upload back on the handler.
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									app.loginInfo = XMLParserUtil
											.getLoginResult(result);
									app.isNetLogin = true;// 设置为在线登录
									Message msg = handler.obtainMessage();
									msg.obj = dev;
									msg.what = MSG_WHAT_UPLOAD_BOUND_INFO;
									handler.sendMessageDelayed(msg, 1000);
								} catch (Exception e) {
									e.printStackTrace();
									// Parse failures are posted to the handler because
									// handleUploadFail dismisses views and shows a dialog.
									handler.post(new Runnable() {
										@Override
										public void run() {
											// An empty session makes the retry in handleUploadFail
											// go back through afterSetAirOperation, and so through
											// login again.
											handleUploadFail("", "login fail");
										}
									});
								}
							}
						}).start();
					}

					@Override
					public void onReqError(AppException e) {
						e.printStackTrace();
						handleUploadFail("", "login fail");
					}
				});
	}

	/**
	 * Set on the configuration thread only when set_devInfo returns ERROR_OK; afterSetAirOperation
	 * and the retry logic depend on it.
	 */
	private boolean setAirSuccess = false;

	private void sendBoundDevice(String session, Dev dev) {
		Log.i(TAG, "sendBoundDevice method is called with session");
		// The default group's label maps to an empty group name, so if the text equals
		// default_group_name the device carries "" and otherwise the trimmed text.
		dev.groupName = getString(R.string.default_group_name).equals(
				mBoundAirGroupName.getText().toString()) ? "" : mBoundAirGroupName
				.getText().toString().trim();
		// The group id is filled in from the queued DevBind just before each upload in
		// sendBoundDevice(String).
		dev.groupId = "";

		Log.i(TAG, "Dev : " + dev);
		saveUserGroupInfo(dev);
		sendBoundDevice(session);
	}

	/**
	 * At most one DevBind per group name is stored. If the name is already present, this device is
	 * added to it.
	 */
	private void saveUserGroupInfo(Dev dev) {
		String groupName = dev.groupName;
		ArrayList<DevBind> devBinds = spUtil.restoreSerializable4DevBind(app.user
				.getUserName());
		if (devBinds == null) {
			devBinds = new ArrayList<DevBind>();
		}
		// Matches by exact group name; the first match gets the device and the list is saved right
		// away, so a new DevBind is created only when no name matches.
		for (DevBind devB : devBinds) {
			if (devB.groupName.equals(groupName)) {
				devB.addDev(dev);
				spUtil.saveSerializable4DevBind(app.user.getUserName(), devBinds);
				return;
			}
		}
		DevBind devBind = new DevBind();
		devBind.groupName = dev.groupName;
		devBind.addDev(dev);
		devBinds.add(devBind);
		spUtil.saveSerializable4DevBind(app.user.getUserName(), devBinds);
	}

	/**
	 * Builds the dropdown entries in this order: groups added this session, locally queued group
	 * names not already in tempGroupList, tempGroupList itself, and finally the "add group" entry.
	 * GroupAdapter treats the last position as "add group".
	 */
	private ArrayList<Group> getUserGroups() {
		ArrayList<DevBind> devBinds = spUtil.restoreSerializable4DevBind(app.user
				.getUserName());
		ArrayList<Group> groups = app.tempGroupList;
		ArrayList<Group> resultGroups = new ArrayList<Group>();
		resultGroups.addAll(mSessionGroupList);
		if (groups != null && devBinds != null) {
			for (DevBind devBind : devBinds) {
				// The inner loop keeps going after a match; only whether any name matched affects
				// the result.
				boolean isIntargetGroup = false;
				for (Group group : groups) {
					if (devBind.groupName.equals(group.getGroupName())) {
						isIntargetGroup = true;
					}
				}
				if (!isIntargetGroup) {
					Group g = new Group();
					g.setGroupName(devBind.groupName);
					resultGroups.add(g);
				}
			}
		}
		if (groups != null)
			resultGroups.addAll(groups);
		Group addGroup = new Group();
		addGroup.setGroupName(getString(R.string.add_group));
		resultGroups.add(addGroup);
		return resultGroups;
	}

	/**
	 * Uploads the queue recursively: it sends the first device of the first DevBind, and on
	 * ERROR_OK removes it, saves the queue and calls itself again. For example, the binds
	 * [A:{d1,d2}, B:{d3}] take three requests before the empty-queue branch fetches the device
	 * list.
	 */
	private void sendBoundDevice(String session) {
		ArrayList<DevBind> devbinds = spUtil.restoreSerializable4DevBind(app.user
				.getUserName());
		Log.i(TAG, "devbinds: " + devbinds);
		if (devbinds == null || devbinds.isEmpty()) {
			progress.setProgress(3);
			boundInfoUploaded = true;
			Log.i(TAG, "bound info has uploaded");
			getDeviceList(app.user, app.loginInfo.getSession());
			return;
		}
		final DevBind devBind = devbinds.get(0);
		// A first entry with no devices stops the chain without a dialog or progress change.
		if (devBind == null || devBind.devs.isEmpty()) {
			return;
		}
		final Dev dev = devBind.devs.get(0);
		dev.groupName = devBind.groupName;
		dev.groupId = devBind.getId();
		RequestSender.sendBoundDevice(this, session, dev,
				new ReqDataTask.RequestInterface() {

					@Override
					public void onReqSuccess(InputStream in) {
						try {
							ArrayList<String> result = XMLParserUtil
									.parseBoundAirInfo(in);
							// The first parsed element is the status; any status other than
							// ERROR_OK keeps the device queued for a retry.
							if ("ERROR_OK".equals(result.get(0))) {
								devBind.devs.remove(dev);
								Log.i(TAG, "devBind.devs" + devBind.devs);
								if (devBind.devs == null
										|| devBind.devs.isEmpty()) {
									// Removing an emptied DevBind lets the next call move on to
									// the next group.
									devbinds.remove(devBind);
								}
								spUtil.saveSerializable4DevBind(
										app.user.getUserName(), devbinds);
								sendBoundDevice(session);
							} else {
								handleUploadFail(session, "绑定-协议错误 result.get(0):"
										+ result.get(0));
							}
						} catch (Exception e) {
							e.printStackTrace();
							dismissProgress();
							handleUploadFail(session, "绑定-网络IO异常");
						}
					}

					@Override
					public void onReqError(AppException e) {
						handleUploadFail(session, "绑定-异常");
					}
				});
	}

	/**
	 * Dismisses the waiting page and offers a device-list retry or a return to login.
	 */
	private void handleGetDevListFail(final String session) {
		dismissProgress();
		showMessage(R.string.prompt,
				R.string.warn_get_dev_list_msg_fail, R.string.retry, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgress();
						// The device list is fetched again only if the queue was fully uploaded;
						// otherwise the waiting page stays shown and only a log line is written.
						if (boundInfoUploaded)
							getDeviceList(app.user, session);
						else
							Log.e(TAG, "boundInfo has not uploaded");

					}
				}, R.string.try_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(BoundAirCondition.this,
								LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
	}

	/**
	 * Shows the upload failure dialog; session is "" when login failed and the real session when
	 * the bind request failed, which picks the retry path below.
	 */
	private void handleUploadFail(final String session, String msg) {
		Log.e(TAG, "Net Operation Error with msg" + msg);
		dismissProgress();
		showMessage(R.string.prompt,
				R.string.warn_upload_msg_fail, R.string.retry,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgress();
						// Retrying the upload only makes sense once the device was configured.
						// Otherwise the user is sent to the timeout dialog. Without a session the
						// login failed, so the upload is queued again and logs in first.
						if (setAirSuccess && StringUtils.isEmpty(session)) {
							onlyAfterSet = false;
							afterSetAirOperation();
						} else if (setAirSuccess)
							sendBoundDevice(session);
						else { // 用户在第一次绑定时
							Log.i(TAG, "air set time out");
							handler.sendEmptyMessage(MSG_WHAT_SET_AIR_TIMEOUT);
						}
					}
				}, R.string.try_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(BoundAirCondition.this,
								LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
	}

	/**
	 * Fetches the account's groups and devices after the upload; a non-empty result finishes
	 * binding, and an empty or failed result goes to handleGetDevListFail.
	 */
	private void getDeviceList(final User user, final String session) {
		RequestSender.getDeviceList(this, session, new ReqDataTask.RequestInterface() {

			@Override
			public void onReqSuccess(InputStream result) {
				try {
					dismissProgress();
					ArrayList<Group> groupDevice = XMLParserUtil
							.getGroupDevice(result, BoundAirCondition.this);
					if (groupDevice != null && groupDevice.size() > 0) {// 网络绑定成功
						Log.i(TAG, "get dev list success");
						Log.i(TAG, "Dev list is:" + groupDevice);
						app.isNetLogin = true;// 设置为在线登录
						app.setGloableList(groupDevice);
						// Runs after setGloableList so that the search sees the freshly downloaded
						// groups.
						BoundAirCondition.this.recordCurrentBoundDevPosition();
						app.startRemoteSocketService("BoundAirCondition");
						stopService(new Intent(BoundAirCondition.this,
								MessageService.class));
						// The downloaded list replaces the cached one, and the uploaded DevBind
						// queue and temporary groups are cleared.
						spUtil.saveSerializable(user.getUserName(), groupDevice);
						spUtil.saveSerializable4DevBind(user.getUserName(), null);
						app.tempGroupList = null;
						Intent intent = new Intent(BoundAirCondition.this,
								MainTabHostActivity.class);
						// The main tab screen is started only when the group list is valid; the
						// activity finishes in both cases.
						if (!app.isInValidGroup()) {
							Log.i(TAG, "start local cheeck timer");
							intent.setAction(Constants.ACTION_FRESH_AIR);
							app.startLocalCheckTimer();
							app.boundSuccess=true;
							startActivity(intent);
							// Asks other activities listening for this local broadcast to finish,
							// leaving the main tab screen on top.
							LocalBroadcastManager.getInstance(
									getApplicationContext()).sendBroadcast(
									new Intent(Constants.BROADCAST_ACTION_ACTIVITY_FINISH));
						}
						finish();
					} else {
						Log.e(TAG, "Dev list is empty!!");
						handleGetDevListFail(session);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG,
							"Get dev list Fail with exception: "
									+ e.getMessage());
					handleGetDevListFail(session);
				}
			}

			@Override
			public void onReqError(AppException e) {
				handleGetDevListFail(session);
				Log.e(TAG, "Get dev list Fail with exception: " + e.getMessage());
			}
		});
	}

	/**
	 * Finds the newly bound device by MAC in the global list and stores its position; the last
	 * match wins. For example, a MAC found at group 1, device 2 sets curGroupIndex 1 and
	 * curGroupChildIndex 2.
	 */
	private void recordCurrentBoundDevPosition() {
		if (app.gloableGroupList == null || boundDevMac == null)
			return;
		int groupSize = app.gloableGroupList.size();
		for (int groupIndex = 0; groupIndex < groupSize; groupIndex++) {
			Group g = app.gloableGroupList.get(groupIndex);
			int devSize = g.size();
			for (int devIndex = 0; devIndex < devSize; devIndex++) {
				if (boundDevMac.equals(g.getDev(devIndex).mac)) {
					app.curGroupIndex = groupIndex;
					spUtil.saveLastAirGroupIndex(groupIndex);
					app.curGroupChildIndex = devIndex;
					Log.i(TAG, "LastAirGroupIndex: " + groupIndex
							+ "LastAirGroupChildIndex: " + devIndex);
				}
			}
		}
	}

	private void showProgress() {
		mWaitingPage.setVisibility(View.VISIBLE);
	}

	/**
	 * Resets the bar to the furthest stage reached: 3 if uploaded, 1 if configured, else 0, so a
	 * later retry starts from the right point.
	 */
	private void dismissProgress() {
		if (boundInfoUploaded) {
			progress.setProgress(3);
		} else if(setAirSuccess) {
			progress.setProgress(1);
		}else{
			progress.setProgress(0);
		}
		mWaitingPage.setVisibility(View.GONE);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Shows a timeout that fired while the activity was stopped.
		STATE = "onStart";
		if(isShowTimeoutDialog){
			showTimeoutDialog();
		}
	}

	/**
	 * Guards and queues the upload of the newly configured device with a 1-second delay, removing
	 * the pending timeout.
	 */
	private void afterSetAirOperation() {
		Log.i(TAG, "afterSetAirOperation method is called a");
		// Three paths can call this: the connectivity receiver, the delayed MSG_WHAT_NET_CHANGE,
		// and the LAST_WIFI_CONNECTED local broadcast; a retry after a failed login calls it again.
		// onlyAfterSet lets the upload be queued only once per attempt, and only after set_devInfo
		// returned ERROR_OK.
		if (setAirSuccess && !onlyAfterSet) {
			Log.i(TAG, "afterSetAirOperation method is called b");
			onlyAfterSet = true;
			progress.setProgress(2);
			handler.removeMessages(MSG_WHAT_SET_AIR_TIMEOUT);
			Dev dev = new Dev();
			dev.setId(app.devInfo.mac);
			// city is read without a null check, so it must be set by processLogic from app.city
			// or by onActivityResult before configuration succeeds.
			dev.city = city.cityId + "";
			dev.province = "" + city.provinceId;
			dev.name = app.devInfo.name;
			// mname carries the model type string chosen with the vertical or horizontal buttons.
			dev.mname = app.devInfo.type;
			Message msg = handler.obtainMessage();
			msg.obj = dev;
			msg.what = MSG_WHAT_UPLOAD_BOUND_INFO;
			handler.sendMessageDelayed(msg, 1000);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		STATE = "onStop";
	}

	@Override
	protected void processLogic() {
		spUtil = SharedPreferencesUtil.getInstance(this);
		boundDevMac = app.devInfo.mac;
		Log.i(TAG, "boundDevMac: " + boundDevMac);
		// For an invalid group list the default group is offered as a session group, so the
		// dropdown has at least one real entry.
		if (app.isInValidGroup()) {
			mSessionGroupList.add(new Group(getString(R.string.default_group_name)));
		} else {
			if (!(app.tempGroupList == null) && !app.tempGroupList.isEmpty())
				mBoundAirGroupName.setText(app.tempGroupList.get(0).getGroupName());
		}
		city = app.city;
		mConfirm.setOnClickListener(this);
		mBcak.setOnClickListener(this);
		mEditGroupNameBtn.setOnClickListener(this);
		mVirticalAirIBtn.setOnClickListener(this);
		mHorizonAirIBtn.setOnClickListener(this);
		mSelectCity.setOnClickListener(this);
		mSelectGroupBtn.setOnClickListener(this);
		// The default type must match the visible hook: vertical checked, horizontal hidden.
		app.devInfo.type = AIR_MODE_VERTICAL;
		mVirticalAirHookIv.setVisibility(View.VISIBLE);
		mHorizonAirHookIv.setVisibility(View.GONE);
		mNetReceiver = new NetChangeReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// High priority is set on this connectivity filter so this receiver is ordered early among
		// receivers of the same broadcast.
		mFilter.setPriority(1000);
		registerReceiver(mNetReceiver, mFilter);

		wifiStatusReceiver = new NetworkConnectChangedReceiver();
		IntentFilter wifiFilter = new IntentFilter();
		wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(wifiStatusReceiver, wifiFilter);

		IntentFilter lastWifiFilter = new IntentFilter();
		lastWifiFilter.addAction(Constants.BROADCAST_ACTION_LAST_WIFI_CONNECTED);
		// Third trigger of afterSetAirOperation, fired by a local broadcast; the duplicate guard
		// there stops double uploads.
		lastWifiConnectReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (Constants.BROADCAST_ACTION_LAST_WIFI_CONNECTED.equals(intent
						.getAction())) {
					Log.i(TAG,"BROADCAST_ACTION_LAST_WIFI_CONNECTED-BROADCAST_ACTION_LAST_WIFI_CONNECTED");
					afterSetAirOperation();
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				lastWifiConnectReceiver, lastWifiFilter);
	}

	/**
	 * mGroupDatas is kept so the item click handler reads names from the same list the adapter
	 * displays.
	 */
	private GroupAdapter genGroupListAdapter() {
		mGroupDatas = getUserGroups();
		return new GroupAdapter(this, mGroupDatas,
				mBoundAirGroupName.getText().toString());
	}

	/**
	 * View lookup hook called by BaseActivity; it also sets the city text and attaches the
	 * group-name length limit.
	 */
	@Override
	protected void findViewById() {
		mConfirm = (Button) findViewById(R.id.title_child_right);
		mBcak = (Button) findViewById(R.id.title_child_left);
		mVirticalAirIBtn = (ImageButton) findViewById(R.id.bound_air_vertical);
		mVirticalAirHookIv = (ImageView) findViewById(R.id.bound_vertical_hook);
		mHorizonAirIBtn = (ImageButton) findViewById(R.id.bound_air_trans);
		mHorizonAirHookIv = (ImageView) findViewById(R.id.bound_trans_hook);
		mAirNameEt = (EditText) findViewById(R.id.bound_air_name);
		mSelectCity = (ImageButton) findViewById(R.id.bound_airbound_selectcity);
		mCityAddress = (TextView) findViewById(R.id.bound_cityaddress);
		if (app.city != null && app.city.cityName != null)
			mCityAddress.setText(app.city.cityName);
		else
			mCityAddress.setText(getString(R.string.hint_please_select));
		mWaitingPage = (RelativeLayout) findViewById(R.id.layout_upload_waiting);
		mSelectGroupBtn = (ImageView) findViewById(R.id.iv_select_group);
		mGroupNameEditText = (EditText) findViewById(R.id.et_group_name);
		progress = (SaundProgressBar) findViewById(R.id.miniprogressbar);
		mGroupList = (ListView) findViewById(R.id.group_list);
		mBoundAirGroupName = (TextView) findViewById(R.id.bound_air_group_name);
		mBoundAirGourpLayout = (LinearLayout) findViewById(R.id.ll_bound_air_group_name);
		mEditGroupNameBtn = (Button) findViewById(R.id.btn_add_group);
		mask = findViewById(R.id.mask);

		// The mask consumes every touch so that views beneath it cannot be pressed.
		mask.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Puts the cursor after any preset name.
		String airName = mAirNameEt.getText().toString().trim();
		if (airName != null)
			mAirNameEt.setSelection(airName.length());

		// Limits the new group name: when StringUtils.getWordCount of the text captured before the
		// change exceeds 10, the character before the cursor is deleted and the cursor is
		// restored.
		mGroupNameEditText.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = mGroupNameEditText.getSelectionStart();
				selectionEnd = mGroupNameEditText.getSelectionEnd();
				if (StringUtils.getWordCount(temp.toString()) > 10) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					mGroupNameEditText.setText(s);
					mGroupNameEditText.setSelection(tempSelection);
					mGroupNameEditText.setTextKeepState(s);
				}

			}
		});
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_bound_airbound);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key is swallowed during binding; only the title bar's back button
		// finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;// 返回true则不会自动调用后退按钮事件
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		String newGroupName = mGroupNameEditText.getText().toString().trim();
		switch (v.getId()) {
		case R.id.title_child_left:// 返回
			finish();
			break;
		case R.id.title_child_right:// 确认
			// Checks the name, its XML validity, the city and an open but empty group editor, in
			// that order, before storing the name and starting configuration.
			String airName = mAirNameEt.getText().toString().trim();
			if (StringUtils.isEmpty(airName)) {
				showMessage(getString(R.string.prompt),
						R.string.warn_air_name_empty);
				return;
			} else if (!StringUtils.isValidXmlContent(airName)) {
				showMessage(getString(R.string.prompt),
						R.string.warn_air_name_contains_Illegal_character);
				return;
			} else if (getString(R.string.hint_please_select).equals(
					mCityAddress.getText().toString())) {
				showMessage(getString(R.string.prompt),R.string.warn_air_city_empty);
				return;
			} else if (mGroupNameEditText.getVisibility() == View.VISIBLE
					&& StringUtils.isEmpty(newGroupName)) {
				showMessage(R.string.warn_group_name_empty);
				return;
			}
			app.devInfo.name = airName;
			
			connectionAir();
			break;
		case R.id.bound_air_vertical:
			app.devInfo.type = AIR_MODE_VERTICAL;
			mVirticalAirHookIv.setVisibility(View.VISIBLE);
			mHorizonAirHookIv.setVisibility(View.GONE);
			break;
		case R.id.bound_air_trans:
			app.devInfo.type = AIR_MODE_TRANS;
			mVirticalAirHookIv.setVisibility(View.GONE);
			mHorizonAirHookIv.setVisibility(View.VISIBLE);
			break;
		case R.id.bound_airbound_selectcity:
			// 启动获取城市列表界面
			Intent intent = new Intent(this, SelectCityActivity.class);
			startActivityForResult(intent, SELECTCITYACTIVITY_RESULTCODE);
			break;
		case R.id.btn_add_group:
			// A new group name must be non-empty, at most 10 words, valid XML content and not
			// repeated; only then does it replace the editor and join the session groups.
			if (StringUtils.isEmpty(newGroupName)) {
				showMessage(R.string.warn_group_name_empty);
			} else if (StringUtils.getWordCount(newGroupName) > 10) {
				showMessage(R.string.hint_max_input_text_size);
			} else if (!StringUtils.isValidXmlContent(newGroupName)) {
				showMessage(R.string.warn_group_name_contains_Illegal_character);
			} else if (!isRepeat(newGroupName)) {
				mGroupNameEditText.setVisibility(View.GONE);
				mEditGroupNameBtn.setVisibility(View.GONE);
				mBoundAirGourpLayout.setVisibility(View.VISIBLE);
				mBoundAirGroupName.setText(newGroupName);
				mSessionGroupList.add(new Group(newGroupName));
			} else {
				showMessage(R.string.warn_group_name_repeat);
			}
			break;
		case R.id.iv_select_group:
			// The adapter is rebuilt each time the dropdown opens, so groups added this session
			// appear.
			if (!mGroupList.isShown()) {
				mSelectGroupBtn.setImageResource(R.drawable.arrow_up);
				mGroupList.setVisibility(View.VISIBLE);
				GroupAdapter groupAdapter = genGroupListAdapter();
				mGroupList.setAdapter(groupAdapter);
			} else {
				mSelectGroupBtn.setImageResource(R.drawable.arrow_down);
				mGroupList.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * getUserGroups already ends with the "add group" label, so that label also counts as a
	 * repeated name.
	 */
	private boolean isRepeat(String newGroupName) {
		ArrayList<Group> groups = getUserGroups();
		if (groups != null) {
			groups.addAll(mSessionGroupList);
			for (Group group : groups) {
				if (group.getGroupName().equals(newGroupName)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result carrying this code is read; it updates the city field, the label and the
		// province and city ids in app.devInfo.
		if (resultCode == SELECTCITYACTIVITY_RESULTCODE) {
			city = (City) data.getSerializableExtra("city");
			mCityAddress.setText(city.cityName);
			app.devInfo.city = String.valueOf(city.cityId);
			app.devInfo.province = String.valueOf(city.provinceId);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "BoundAirConditiononDestory");
		super.onDestroy();
		// Pending timeout and network-change messages are removed so they cannot run against a
		// destroyed activity.
		handler.removeMessages(MSG_WHAT_SET_AIR_TIMEOUT);
		handler.removeMessages(MSG_WHAT_NET_CHANGE);
		unregisterReceiver(mNetReceiver);
		unregisterReceiver(wifiStatusReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(lastWifiConnectReceiver);
		mNetReceiver = null;
		wifiStatusReceiver = null;
		hasDestory = true;
	}

	/**
	 * Reacts to connectivity changes once the network is connected and getNetworkType is above 1.
	 * With a remembered SSID, each broadcast removes the pending message and reposts it 5 seconds
	 * later, so broadcasts at 0 s and 2 s trigger afterSetAirOperation once, at 7 s.
	 */
	class NetChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "app.getNetworkType(): " + app.getNetworkType());
			if (app.isNetworkConnected() && app.getNetworkType() > 1) {// 网络通了
				if (!StringUtils.isEmpty(app.lastConfiguredWifiSsid)) {
					handler.removeMessages(MSG_WHAT_NET_CHANGE);
					handler.sendEmptyMessageDelayed(MSG_WHAT_NET_CHANGE, 5000);

				} else {
					afterSetAirOperation();
				}
			}
		}
	}

	/**
	 * Restarts the timeout, shows the waiting page and builds a 13-field comma-separated string:
	 * type, DHCP flag 1, four zero address fields, nickname, empty room and password fields, Wi-Fi
	 * SSID, Wi-Fi password, server IP and port 56801.
	 */
	private void connectionAir() {
		handler.removeMessages(MSG_WHAT_SET_AIR_TIMEOUT);
		handler.sendEmptyMessageDelayed(MSG_WHAT_SET_AIR_TIMEOUT,
				SET_INFO_TIME_OUT_INTERNAL);
		showProgress(); // 显示等待界面
		StringBuffer sb = new StringBuffer();
		String typeId = app.devInfo.type + ",";
		String useDhcp = "1,";
		String ip = "0,";
		String mask = "0,";
		String gw = "0,";
		String dns = "0,";
		String nickName = app.devInfo.name + ",";
		String roomName = ",";
		String password = ",";
		String ap_sid = app.wifiName + ",";
		String ap_password = app.wifiPassword + ",";
		String server_domain = app.loginInfo.getIp() + ",";
		String server_port = "56801";

		sb.append(typeId);
		sb.append(useDhcp);
		sb.append(ip);
		sb.append(mask);
		sb.append(gw);
		sb.append(dns);
		sb.append(nickName);
		sb.append(roomName);
		sb.append(password);
		sb.append(ap_sid);
		sb.append(ap_password);
		sb.append(server_domain);
		sb.append(server_port);

		// On a worker thread, sends the configuration, then reconnects to the remembered SSID or
		// disconnects; the connectivity change that follows drives afterSetAirOperation.
		new Thread() {
			@Override
			public void run() {
				mWifiAdmin = new WifiAdmin(BoundAirCondition.this);
				setDevInfo(sb.toString());
				if (!StringUtils.isEmpty(app.lastConfiguredWifiSsid))
					mWifiAdmin
							.connetionConfiguration(app.lastConfiguredWifiSsid);
				else
					mWifiAdmin.disconnect(false);
			}
		}.start();
	}

	/**
	 * 绑定空调
	 * 
	 * @param info
	 */
	private void setDevInfo(String info) {
		Log.i(TAG, "setDevInfo method is called");
		// Skips the call if the activity is destroyed, configuration already succeeded, or the
		// timeout has been shown.
		if (hasDestory || setAirSuccess || setAirFail) // 销毁了就不帮用户连接空调发信息了,或者已经成功或者已经失败了，就不在发信息
			return;
		String result = uwtSdk.getInstance().set_devInfo(info);
		Log.i(TAG, "Bound data info sent");
		Log.i(TAG, "set_devInfo result:" + result);
		if ("ERROR_OK".equals(result)) {
			Log.i(TAG, "app.lastConfiguredWifiSsid:"
					+ app.lastConfiguredWifiSsid);
			Log.i(TAG, "Config-Success!");
			setAirSuccess = true;
			// The handler moves the progress update onto the main thread.
			handler.sendEmptyMessage(MSG_WHAT_SET_AIR_OK);
		} else {
			Log.e(TAG, "setDevInfo fail!");
		}
	}

	/**
	 * Dropdown adapter for groups; the last item is always the "add group" entry from
	 * getUserGroups, and curGroupName gets the check mark.
	 */
	class GroupAdapter extends BaseAdapter {
		Context context;
		ArrayList<Group> groupNameList = null;
		String curGroupName = null;

		public GroupAdapter(Context context, ArrayList<Group> groupNameList,
				String curGroupName) {
			this.context = context;
			this.groupNameList = groupNameList;
			this.curGroupName = curGroupName;
		}

		@Override
		public int getCount() {
			int size = 0;
			if (groupNameList != null)
				size = groupNameList.size();
			return size;
		}

		@Override
		public Object getItem(int i) {
			Group g = null;
			if (groupNameList != null)
				g = groupNameList.get(i);
			return g;
		}

		@Override
		public long getItemId(int arg0) {
			// Every item returns id 0; positions identify the rows.
			return 0;
		}

		public boolean isLastItem(int index) {
			if (groupNameList != null)
				return index == getCount() - 1;
			else
				return false;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();

				view = getLayoutInflater()
						.inflate(R.layout.common_item2, null);
				holder.imgArrow = (ImageView) view
						.findViewById(R.id.id_next_arrow);
				holder.imgHook = (ImageView) view.findViewById(R.id.id_hook);
				holder.info = (TextView) view.findViewById(R.id.id_name);
				holder.imgBtn = (ImageButton) view.findViewById(R.id.id_item);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// The first, last and middle rows get different backgrounds so the list looks like one
			// rounded block.
			if (i == 0) {
				holder.imgBtn.setBackgroundResource(R.drawable.entry_up_click);
			} else if (isLastItem(i)) {
				holder.imgBtn
						.setBackgroundResource(R.drawable.entry_down_click);
			} else {
				holder.imgBtn
						.setBackgroundResource(R.drawable.entry_middle_click);
			}

			holder.info.setText(groupNameList.get(i).getGroupName());
			// Only rows whose name equals the group chosen when the adapter was built show the
			// hook.
			holder.imgHook
					.setVisibility(curGroupName.equals(groupNameList.get(i)
							.getGroupName()) ? View.VISIBLE : View.INVISIBLE);
			holder.imgArrow.setVisibility(View.GONE);
			holder.imgBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mGroupList.setVisibility(View.GONE);
					// The last row opens the new-group editor; any other row sets the chosen group
					// name from mGroupDatas.
					if (i == groupNameList.size() - 1) {// 最后一项,添加分组
						mBoundAirGourpLayout.setVisibility(View.GONE);
						mGroupNameEditText.setVisibility(View.VISIBLE);
						mGroupNameEditText.setText("");
						mGroupNameEditText.requestFocus();
						mEditGroupNameBtn.setVisibility(View.VISIBLE);
					} else {
						mGroupNameEditText.setVisibility(View.GONE);
						mEditGroupNameBtn.setVisibility(View.GONE);
						mBoundAirGourpLayout.setVisibility(View.VISIBLE);
						mBoundAirGroupName.setText(mGroupDatas.get(i)
								.getGroupName());

					}
					mSelectGroupBtn.setImageResource(R.drawable.arrow_down);
				}
			});
			return view;
		}
	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView imgArrow;
		public ImageView imgHook;
		public TextView info;
		public ImageButton imgBtn;
	}
}
