/*
 * Drives the screen that shows and controls the air conditioners in the current group, inside an
 * AirControlPageGroup built from the app's global group list. processLogic registers four local
 * broadcast receivers, for page refreshes, local socket success, LAN search results and protocol
 * messages, and onDestroy unregisters them. Each receiver updates the shared device objects held
 * by app, then redraws through refreshAir or the page group. Fault warnings are rows in the
 * message content provider; getWarnSize counts them, and that count drives the warning-number
 * button and the global mask. onResume merges cached LAN results, rebuilds the pages and restores
 * the saved group page.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.Constants;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.City;
import com.galdarix.internet.conditioner.app.bean.DevFlag;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.common.Notifier;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.StringUtils;
import com.galdarix.internet.conditioner.app.dao.HaierProvider;
import com.galdarix.internet.conditioner.app.service.RemoteSocketService;
import com.galdarix.internet.conditioner.app.widget.AirControlPageGroup;
import com.galdarix.internet.conditioner.app.widget.ProgressDialog;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AirControlActivity extends BaseActivity {

	private AirControlPageGroup mAirControlPageGroup;

	private BroadcastReceiver mStatusReceiver;
	private BroadcastReceiver mLocalSearchReceiver;
	private BroadcastReceiver mLocalSocketReceiver;
	private BroadcastReceiver mRefreshPageReceiver; // 用来接收网络变化广播
	private Notifier notifier;
	private Button warnNumBtn;

	private SharedPreferencesUtil spUtil;

	/**
	 * Formats the timestamp stored with each pushed business message and shown in its
	 * notification.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private ProgressDialog progressDialog;
	private static final String TAG = "AirControlActivity";

	/**
	 * The builder is reused, so showNonAirAlert sets the title, message and buttons again on each
	 * call.
	 */
	private AlertDialog.Builder alert;
	private AlertDialog dialog;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 5 carries a City; the device's province and city change locally only
		// after the server accepts the request.
		if (resultCode == 5) {
			final City city = (City) data.getSerializableExtra("city");
			// 将选择的省份和城市提交到服务器
			if (city != null) {
				final int provinceID = city.provinceId;
				final int cityID = city.cityId;
				ReqDataTask.RequestInterface reqInter = new ReqDataTask.RequestInterface() {
					@Override
					public void onReqSuccess(InputStream in) {
						app.getCurrentDev().province = String.valueOf(provinceID);
						app.getCurrentDev().city = String.valueOf(cityID);
					}

					@Override
					public void onReqError(AppException e) {

					}
				};
				RequestSender.sendChangeCity(this, app.loginInfo.getSession(), app.getCurrentDev().mac, provinceID, cityID,
						reqInter);
			}
		}
	}

	@Override
	protected void processLogic() {
		notifier = new Notifier(app);
		spUtil = SharedPreferencesUtil.getInstance(app);
		progressDialog = new ProgressDialog(this, true, null);
		alert = new AlertDialog.Builder(this);
		// 接收网络变化的广播
		mRefreshPageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "----BROADCAST_ACTION_NETWORK_CHANGED---");
				if (mAirControlPageGroup != null) {
					refreshAir("mNetDisconnectReceiver");
				}
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(mRefreshPageReceiver,
				new IntentFilter(Constants.BROADCAST_ACTION_REFRESH));

		// Handles the broadcast for a local socket that was set up: the device's offline text is
		// hidden, and the page is redrawn only for the current device while it has not yet
		// reported a status.
		mLocalSocketReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String mac = intent.getStringExtra("mac");
					mAirControlPageGroup.hideOfflineText(mac);
					if (app.isCurrentDev(mac) && !app.getCurrentDev().hasReportedStatus()) {
						mAirControlPageGroup.refreshCurDisplayDev("mLocalSocketReceiver");
						if (app.curDevCanOpera()) {
							mAirControlPageGroup.mainUiForSleepLine();
						}
					}
				}
			}
		};

		LocalBroadcastManager.getInstance(app).registerReceiver(mLocalSocketReceiver,
				new IntentFilter(Constants.BROADCAST_ACTION_LOCAL_SOCKET_BUILD_SUCCESS));

		// LAN search results arrive as a DevFlag list; matched devices take the scanned IP before
		// the page is redrawn, and the list is cleared afterwards.
		mLocalSearchReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent != null) {
					@SuppressWarnings("unchecked")
					ArrayList<DevFlag> devFlags = (ArrayList<DevFlag>) intent
							.getSerializableExtra("devFlags");
					if (devFlags != null && !devFlags.isEmpty()) {
						Log.i(TAG, "mLocalSearchReceiver-");
						compareAndSetLocal(devFlags);
						refreshAir("mLocalSearchReceiver");
						devFlags.clear();
					}
				}
			}
		};

		LocalBroadcastManager.getInstance(app).registerReceiver(mLocalSearchReceiver,
				new IntentFilter(Constants.BROADCAST_ACTION_LOCAL_SEARCH_FINISH));

		this.mStatusReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Status, warning and business extras may arrive in the same intent; an early
				// return for an unknown MAC also skips the extras handled after it.
				String status = intent.getStringExtra(Constants.EXTRA_DEV_STATUS);

				if (!TextUtils.isEmpty(status)) {
					// Field 1 of the comma-separated status string is the device MAC.
					String[] cmdArray = status.split(",");
					if (mAirControlPageGroup != null) {

						DevStInfo dev = app.getDevByMac(cmdArray[1]);
						if (dev == null) {
							return;
						}

						if (dev.isCanOper()) {
							mAirControlPageGroup.notifyDevStatusChange(dev, status);

							// This dismisses the waiting dialog that onResume shows after a new
							// device is bound, once the first status for the current device
							// arrives.
							if (progressDialog.isShowing() && app.isCurrentDev(cmdArray[1])) {
								progressDialog.dismiss();
							}
						} else {
							// 设备标记为不可控制但仍收到状态数据，刷新显示
							refreshAir("status data income");
						}
					}
				}
				String warn = intent.getStringExtra(Constants.EXTRA_DEV_WARN);
				if (!TextUtils.isEmpty(warn)) {
					String[] cmdArray = warn.split(",");
					// The MAC list is one string, and membership is a substring test on it.
					String curMacList = app.getAllMacFromCurGroup();
					boolean isCurrent = false;
					if (curMacList.contains(cmdArray[1])) {
						isCurrent = true;
					}
					// The count includes read and unread warnings and is taken before any rows are
					// deleted, so removeAirWarn subtracts the deleted rows from it.
					int warnSize = getWarnSize(curMacList, true);

					// 四段的报警消息表示报警解除
					if (cmdArray.length == 4) {
						removeAirWarn(cmdArray[1], warnSize, isCurrent);
						return;
					}

					// A warning for a device in the shown group updates the badge, masks the page
					// and opens the fault dialog; warnings for other groups change nothing on
					// screen.
					if (isCurrent) {
						warnNumBtn.setVisibility(View.VISIBLE);
						warnNumBtn.setText(warnSize + "");
						mAirControlPageGroup.showGloableMask();
						Intent warnIntent = new Intent(AirControlActivity.this, AirWarnDialog.class);
						warnIntent.putExtra("title", "空调故障");
						warnIntent.putExtra("content", "当前空调出现故障，请查看原因，或联系客服。");
						startActivity(warnIntent);
					}
				}
				String businessMsg = intent.getStringExtra(Constants.EXTRA_BUSINESS_MESSAGE);
				if (!TextUtils.isEmpty(businessMsg)) {
					Log.i("SERVER_PUSH", "businessMsg>" + businessMsg);
					// The MAC is whatever follows the prefix: "offline" has 7 characters, so
					// "offlineAB12" gives "AB12", and "online" has 6, so "onlineAB12" also gives
					// "AB12".
					if (businessMsg.startsWith("offline")) {
						String mac = businessMsg.substring(7, businessMsg.length());
						Log.i(TAG, "offline mac is :" + mac);
						DevStInfo dev = app.getDevByMac(mac);
						if (dev == null) {
							return;
						}
						dev.setOnline(false);
						refreshAir("businessMsg with offline");
					}
					if (businessMsg.startsWith("online")) {
						String mac = businessMsg.substring(6, businessMsg.length());
						Log.i(TAG, "online mac is :" + mac);
						DevStInfo dev = app.getDevByMac(mac);
						if (dev == null) {
							return;
						}
						dev.setOnline(true);
						// A device that comes back online makes the app start its remote socket
						// service before the page is redrawn.
						app.startRemoteSocketService("AirControlActivity");
						refreshAir("businessMsg with online");
					}

					// A message containing a comma is stored as an unread common message and then
					// shown as a notification, but only while the message toggle is on. The text
					// before the first comma is the title, the rest is the body, and the new row
					// id comes from the insert URI.
					if (businessMsg.contains(",")) {

						if (spUtil.getMessageToggle()) {
							Log.i(TAG, "businessMsg:" + businessMsg);
							ContentResolver resolver = context.getContentResolver();
							ContentValues values = new ContentValues();
							String[] msg = businessMsg.split(",");
							String time = sdf.format(new Date());
							values.put("MESSAGECONTENT", businessMsg);
							values.put("MESSAGETYPE", Notifier.NOTIFY_TYPE_COMMON);
							values.put("MESSAGEREAD", 0);
							values.put("MESSAGETIME", time);
							notifier.notify(msg[0],
									businessMsg.substring(businessMsg.indexOf(",") + 1),
									time,
									"" + ContentUris.parseId(resolver.insert(HaierProvider.Message.CONTENT_URI, values)),
									Notifier.NOTIFY_TYPE_COMMON);
						}
					}
				}
			}
		};

		LocalBroadcastManager.getInstance(app).registerReceiver(mStatusReceiver,
				new IntentFilter(Constants.BROADCAST_ACTION_PROTOCAL_MESSAGE));
	}

	// 刷新当前页面上的空调信息
	private void refreshAir(String tag) {
		Log.i(TAG, "refreshAir tag:" + tag);
		if (mAirControlPageGroup != null) {
			mAirControlPageGroup.refreshCurDisplayDev(tag);
			mAirControlPageGroup.initAirMembers(app.curGroupIndex);
		}
	}

	/**
	 * Deletes every message row for the MAC and updates the badge from the remaining count. For
	 * example, with warnSize 3 and 1 row deleted, the badge shows 2, and it is hidden when exactly
	 * 0 are left. The mask is lifted only when the MAC is the current device.
	 */
	private void removeAirWarn(String mac, int warnSize, boolean isCurrent) {
		if (TextUtils.isEmpty(mac)) {
			Log.e(TAG, "air-warn-alarm is empty");
			return;
		}

		ContentResolver resolver = context.getContentResolver();
		int warnRemovedSize = resolver.delete(HaierProvider.Message.CONTENT_URI, "MAC = ?", new String[] { mac });

		if (isCurrent) {

			int leftSize = warnSize - warnRemovedSize;
			if (leftSize == 0) {
				warnNumBtn.setVisibility(View.INVISIBLE);
			}
			if (leftSize > 0) {
				warnNumBtn.setVisibility(View.VISIBLE);
				warnNumBtn.setText(leftSize + "");
			}

			if (mac.equals(app.curDevMac)) {
				mAirControlPageGroup.hideGloableMask("warn disappear");
			}
		}
	}

	/**
	 * For each device in every group, the first DevFlag with the same MAC supplies its IP. The
	 * device then connects to that IP unless it is already operable and local, and it is marked
	 * local afterwards. Synchronized keeps calls from onResume and the search receiver from
	 * interleaving.
	 */
	private synchronized void compareAndSetLocal(ArrayList<DevFlag> devFlagList) {

		Log.i(TAG, "compareAndSetLocal method is called with DevFlags: " + devFlagList);
		Log.i(TAG, "compareAndSetLocal method is called with GloableList: " + app.gloableGroupList);

		if (devFlagList != null) {
			Group group;
			List<DevStInfo> devList;

			final int gloableListSize = app.gloableGroupList.size();
			DevStInfo dev;
			int devListSize;
			for (int i = 0; i < gloableListSize; i++) {
				group = app.gloableGroupList.get(i);
				devList = group.getDevList();

				devListSize = devList.size();

				for (int j = 0; j < devListSize; j++) {
					dev = devList.get(j);

					for (DevFlag devFlag : devFlagList) {

						if (devFlag.mac.equals(dev.mac)) {
							// 使用局域网搜索得到的IP，必要时建立本地连接
							Log.i(TAG, "dev0.mac:" + dev.mac);
							dev.ip = devFlag.ip;

							Log.i(TAG, "dev0.isCanOper():" + dev.isCanOper());
							Log.i(TAG, "dev0.isLocal:" + dev.isLocal);
							if (!dev.isCanOper() || !dev.isLocal)
								dev.connect(dev.ip, 56800);
							dev.isLocal = true;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the pages from scratch; with no pages, the navigation bar, warning button and page
	 * restore are skipped.
	 */
	private void inflateControlPageGroup() {

		if (mAirControlPageGroup != null) {
			mAirControlPageGroup.removeAllViews();
			int pageSize = mAirControlPageGroup.addPages();
			Log.i(TAG, "Air Group size  < " + pageSize + ">");
			if (pageSize > 0) {
				mAirControlPageGroup.inflateNavGroup();
				mAirControlPageGroup.displayAirWarnButton();
				ViewPager pager = mAirControlPageGroup.getViewPager();
				int lastPageIndex = spUtil.getLastAirGroupIndex();
				int currentPageIndex = pager.getCurrentItem();
				Log.i(TAG, "lastPageIndex" + lastPageIndex);
				Log.i(TAG, "currentPageIndex" + currentPageIndex);

				// When the pager already sits on the saved index, moving to it would not change
				// the page, so the title, display refresh, page change and page number are applied
				// here; otherwise the pager is only moved to the saved index.
				if (lastPageIndex == currentPageIndex) {
					mAirControlPageGroup.displayTitleView(lastPageIndex);
					mAirControlPageGroup.refreshCurDisplayDev("inflateControlPageGroup");
					mAirControlPageGroup.onPageChange(lastPageIndex);
					mAirControlPageGroup.resetCurPageNo(currentPageIndex);
				} else {
					pager.setCurrentItem(lastPageIndex);
				}
			}
		}

	}

	@Override
	protected void findViewById() {
		mAirControlPageGroup = (AirControlPageGroup) findViewById(R.id.air_control_page_group);
		// The page group must exist before any lifecycle method, because onStop, onDestroy and the
		// video helpers use it without a null check.
		mAirControlPageGroup.initParentView();

		warnNumBtn = (Button) findViewById(R.id.air_warn_num);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_air_control);
	}

	@Override
	protected void onResume() {
		super.onResume();

		resumeVideoBg();

		// Search results cached in app are applied before the pages are inflated, so the rebuilt
		// pages show local IPs.
		if (!app.devFlagList.isEmpty()) {
			compareAndSetLocal(app.devFlagList);
		}
		inflateControlPageGroup();
		if (mAirControlPageGroup != null) {
			// boundSuccess is cleared on first use, so selecting the newly bound device and
			// showing the waiting dialog happen on one resume only.
			if (app.boundSuccess) {
				app.boundSuccess = false;
				mAirControlPageGroup.selectDev(app.curGroupChildIndex);
				this.showWaitingDialog();
			} else {
				refreshAir("onResume");
			}

		}

		// When the current group is invalid, the prompt to add an air conditioner replaces any
		// other dialog.
		if (app.isInValidGroup()) {
			showNonAirAlert();
		}
	}

	private void showWaitingDialog() {

		if (!progressDialog.isShowing()) {
			progressDialog.show();
			// The message is set after show.
			progressDialog.setMessage(R.string.air_control_loading);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAirControlPageGroup != null) {
			mAirControlPageGroup.pauseVoice();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
		hideVideoBg();
	}

	public void hideVideoBg() {
		mAirControlPageGroup.hideVideoBg();
	}

	public void resumeVideoBg() {
		mAirControlPageGroup.resumeVideoBg();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "AirControlActivity onDestroy");
		super.onDestroy();
		// Only mStatusReceiver is nulled after unregistering; the refresh receiver is checked
		// because it is the one whose field is tested.
		mAirControlPageGroup.onDestroy();
		mAirControlPageGroup = null;
		LocalBroadcastManager.getInstance(app).unregisterReceiver(mStatusReceiver);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(mLocalSearchReceiver);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(mLocalSocketReceiver);

		if (mRefreshPageReceiver != null) {
			LocalBroadcastManager.getInstance(app).unregisterReceiver(mRefreshPageReceiver);
		}

		mStatusReceiver = null;

		System.gc();
	}

	public void showVideoBgMask() {
		mAirControlPageGroup.showVideoBgMask();
	}

	/**
	 * Stops and then starts the service, so it restarts with the login IP currently in the extra.
	 */
	protected void startRemoteSocketService() {
		// 重启远程套接字服务
		Intent intent = new Intent(AirControlActivity.this, RemoteSocketService.class);
		intent.putExtra(Constants.EXTRA_REMOTE_IP, app.loginInfo.getIp());
		stopService(intent);
		startService(intent);
	}

	/**
	 * Restarts both socket services and then rebuilds the pages from the current group list.
	 */
	public void syncData() {
		app.startLocalSearchService();
		startRemoteSocketService();
		inflateControlPageGroup();
	}

	protected void startLocalSearchService() {
		Intent intent = new Intent("com.galdarix.action.LOCALSOCKETSERVICE");
		startService(intent);
	}

	/**
	 * The badge counts unread warnings for the whole group, and the mask follows every warning of
	 * the current device. Both counts are forced to 0 on the last air page. The mask is hidden
	 * only when the page is not raised.
	 */
	public void refreshWarnDisplay() {
		// 报警数量获取
		int warnAllMacSize = getWarnSize(app.getAllMacFromCurGroup(), false);

		if (mAirControlPageGroup.isLastAirPage()) {
			warnAllMacSize = 0;
		}

		Log.i(TAG, "refreshWarnDisplay>curGroupIndex: " + app.curGroupIndex);
		Log.i(TAG, "refreshWarnDisplay>app.getAllMacFromCurGroup(): " + app.getAllMacFromCurGroup());
		Log.i(TAG, "refreshWarnDisplay>warnSize: " + warnAllMacSize);

		if (warnAllMacSize == 0) {
			warnNumBtn.setVisibility(View.INVISIBLE);
		} else {
			warnNumBtn.setVisibility(View.VISIBLE);
			warnNumBtn.setText(warnAllMacSize + "");
		}

		// 当前空调报警与否
		Log.i(TAG, "app.curDevMac:" + app.curDevMac);
		int warnCurMacSize = getWarnSize(app.curDevMac, true);

		if (mAirControlPageGroup.isLastAirPage()) {
			warnCurMacSize = 0;
		}

		Log.i(TAG, "warnCurMacSize:" + warnCurMacSize);
		if (warnCurMacSize == 0) {
			Log.i(TAG, "hideGloableMask pre ");
			if (!mAirControlPageGroup.isPageUp()) {
				mAirControlPageGroup.hideGloableMask("refreshWarnDisplay");
			}
		} else {
			Log.i(TAG, "hideGloableMask pre 1 ");
			mAirControlPageGroup.showGloableMask();
		}
	}

	/**
	 * Counts warning rows, those with MESSAGETYPE 1 (unread only when all is false), whose MAC
	 * occurs in macList. For example, macList "A1,B2" with rows for A1, A1 and C3 gives 2. An
	 * empty list or a null cursor gives 0.
	 */
	public int getWarnSize(String macList, boolean all) {
		int count = 0;
		if (!StringUtils.isEmpty(macList)) {
			ContentResolver resolver = this.getContentResolver();
			// 统计MAC在列表中的报警消息，all为false时只统计未读的
			String[] projection = new String[] { "MAC" };

			String projectionStr;
			String[] projectonArgs;
			if (all) {
				projectionStr = "MESSAGETYPE=?";
				projectonArgs = new String[] { "1" };
			} else {
				projectionStr = "MESSAGETYPE=? AND MESSAGEREAD=?";
				projectonArgs = new String[] { "1", "0" };
			}
			Cursor cursor = resolver.query(HaierProvider.Message.CONTENT_URI,
					projection,
					projectionStr,
					projectonArgs,
					null);
			int size = cursor == null ? 0 : cursor.getCount();
			if (!(cursor == null || size == 0)) {
				String mac;
				int macIndex = cursor.getColumnIndex("MAC");
				while (cursor.moveToNext()) {
					mac = cursor.getString(macIndex);
					// A substring test, so a single MAC or a joined list can both be passed as
					// macList.
					if (macList.contains(mac)) {
						count++;
					}
				}
			}
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return count;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling the superclass handler.
		return false;
	}

	private void showNonAirAlert() {

		// Any waiting dialog and earlier alert are closed before a new alert is built, so only one
		// prompt is shown at a time.
		progressDialog.dismiss();
		if (dialog != null) {
			if (dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}
			}
		}
		alert.setTitle(R.string.prompt);
		alert.setMessage(R.string.haier_notfoundair);

		alert.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {
						Intent intent = new Intent(AirControlActivity.this, SetAirManageAdd.class);
						startActivity(intent);
					}
				});

		alert.setNegativeButton(R.string.cancel, null);
		dialog = alert.create();

		// The alert cannot be dismissed with back; it closes through the confirm button, which
		// opens the add-device screen, or through cancel.
		dialog.setCancelable(false);
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
