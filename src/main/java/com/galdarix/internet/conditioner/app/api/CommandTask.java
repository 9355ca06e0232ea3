/*
 * Sends one control command to the current air conditioner or its group on a worker thread, then
 * polls elapsed time until the expected result broadcasts arrive, resending along the way and
 * giving up after 15 s. The constructor registers a local broadcast receiver that counts results
 * whose pt_sn matches this task's sn, or the invalid sn. Once the expected count is reached it
 * clears isExecuting, which ends the doInBackground loop. In virtual mode nothing is sent: a built
 * status broadcast is posted and the loop ends at once. onPostExecute unregisters the receiver,
 * closes the dialog and reports success or timeout to the optional callback, while a dialog cancel
 * reports an error itself.
 */
package com.galdarix.internet.conditioner.app.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.Constants;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.ui.BaseActivity;
import com.galdarix.internet.conditioner.app.widget.ProgressDialog;
import com.itotem.loghandler.Log;

import java.util.List;

public class CommandTask extends AsyncTask<Void, Integer, String> {
	
	private static final String TAG = "CommandTask";
	
	/**
	 * Overall wait limit in milliseconds, measured from just after the first send.
	 */
	private static final long TIMEOUT_TRAVAL = 15000L;
			
	private Context ctx;
	private int ptSn;
	private String cmd;
	/**
	 * Cleared on the main thread by the receiver or the cancel listener and read by the worker
	 * loop; volatile makes that write visible to the loop.
	 */
	private volatile boolean isExecuting = true;
	/**
	 * Once set by a dialog cancel, onPostExecute neither dismisses the dialog nor shows the
	 * timeout message.
	 */
	private boolean isCancel = false;
	private boolean dialogNeedDisplay = true;
	private LocalBroadcastManager mLocalBroadcastManager;
	private BroadcastReceiver ptReceiver;
	private AppContext mApp;
	private ProgressDialog progressDialog;
	/**
	 * Number of replies that ends a group wait; curGroupCmdReturnCount counts replies toward it.
	 */
	private int curGroupAvailiableChildCount;
	private int curGroupCmdReturnCount = 0;
	private SharedPreferencesUtil spUtil;
	private CommandResultInterface callback;
	
	/**
	 * No callback, so the outcome shows only through the dialog and the timeout message.
	 */
	public CommandTask(Context ctx, String cmd, int ptSn, boolean dialogNeedDisplay) {
		this(ctx, cmd, ptSn, dialogNeedDisplay, null);
	}
	
	/**
	 * 
	 * @param ctx
	 * @param cmd 控制指令
	 * @param ptSn 协议sn码
	 * @param dialogNeedDisplay 是否需要显示dialog
	 * @param callback 命令执行结果回调
	 */
	public CommandTask(Context ctx, String cmd, final int ptSn, boolean dialogNeedDisplay, final CommandResultInterface callback) {
		this.ctx = ctx;
		this.cmd = cmd;
		this.ptSn = ptSn;
		this.dialogNeedDisplay = dialogNeedDisplay;
		this.mApp = (AppContext) ctx.getApplicationContext();
		// Snapshot taken once; devices joining or leaving the group afterwards don't change the
		// expected result count. Needs a non-null current group here. The status query goes to the
		// current device only, so one result ends it.
		this.curGroupAvailiableChildCount = ptSn == 87 ? 1 : getCurGroupAvaliableDevSize();
		this.spUtil = SharedPreferencesUtil.getInstance(mApp);
		this.progressDialog = new ProgressDialog(ctx);
		this.callback = callback;
		this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
				isCancel = true;
				isExecuting = false;
				// onPostExecute does not run after a cancel
				mLocalBroadcastManager.unregisterReceiver(ptReceiver);
				if (callback != null) {
					// A cancel is reported to the callback as an error, because onPostExecute will
					// not report it.
					callback.onExeError(AppException.http(7));
				}
			}
		});
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(mApp);
		ptReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				int sn = intent.getIntExtra("pt_sn", -1);
				// 如果当前命令是针对一个分组，判断当前收到的命令是否来自此分组子机
				Log.i(TAG, "SN:" + sn);
				// INVALID_SN also ends the wait, whatever ptSn is; handleInvalidCommand then shows the
				// invalid-command warning.
				if (sn == ptSn || sn == Constants.INVALID_SN) {
					// Group mode needs one reply per operable device: with 3 devices the third
					// matching broadcast ends the wait and resets the counter to 0. With 0 devices
					// the first reply makes the count 1, which never equals 0, so the wait runs
					// until the timeout.
					if (spUtil.getIsControlByGroup()) {
						curGroupCmdReturnCount += 1;
						if (curGroupCmdReturnCount == curGroupAvailiableChildCount) {
							isExecuting = false;
							curGroupCmdReturnCount = 0;
							handleInvalidCommand(sn);
						}
					} else {
						isExecuting = false;
						handleInvalidCommand(sn);
					}
				}
				
			}
		};
		// Registered per task and unregistered in onPostExecute, or when the user cancels.
		mLocalBroadcastManager.registerReceiver(ptReceiver, new IntentFilter(Constants.BROADCAST_ACTION_PROTOCAL_CMD_EXE_RESULT));
	}
	
	/**
	 * ctx must be a BaseActivity; a reply carrying INVALID_SN still ends the task with ERROR_OK,
	 * so onExeSuccess follows this warning.
	 */
	private void handleInvalidCommand(int sn) {
		if (sn == Constants.INVALID_SN) {
			((BaseActivity) ctx).showMessage(ctx.getString(R.string.warn_invalid_command));
		}
	}
	
	/**
	 * Counts devices in the current group whose isCanOper is true.
	 */
	private int getCurGroupAvaliableDevSize() {
		int count = 0;
		List<DevStInfo> devList = mApp.getCurrentGroup().getDevList();
		for (DevStInfo dev : devList) {
			if (dev.isCanOper()) {
				count += 1;
			}
		}
		return count;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// ctx must be a BaseActivity, and any failure while showing the dialog is ignored.
		if (!progressDialog.isShowing() && dialogNeedDisplay) {
			try {
				progressDialog.show();
				progressDialog.setMessage(R.string.air_control_loading);
				((BaseActivity)ctx).dissmissDialog();
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			String result = "ERROR_OK";
			// 非虚拟机模式下发送指令
			if (!mApp.isVirtual) {
				// Same routing as the expected-count rule in the constructor: sn 87 goes only to
				// the current device, and other group commands go to the whole group.
				if (spUtil.getIsControlByGroup()) {
					// 分组控制
					if (ptSn == 87) {
						mApp.getCurrentDev().exeCommand(cmd, ptSn);
					} else {
						mApp.getCurrentGroup().exeCommand(cmd, ptSn);
					}
				} else {
					// 空调单独控制
					mApp.getCurrentDev().exeCommand(cmd, ptSn);
				}
			} else {
				Log.i(TAG, "virtual mode");
				// 如果是虚拟机模式,则直接广播模拟的状态返回,并退出循环
				Intent intent = new Intent(Constants.BROADCAST_ACTION_PROTOCAL_MESSAGE);
				intent.putExtra(Constants.EXTRA_DEV_STATUS, genVirtualStatus(cmd));
				mLocalBroadcastManager.sendBroadcast(intent);
				isExecuting = false;
			}
			// The loop spins without sleeping until a receiver, a cancel or the timeout clears
			// isExecuting.
			long start = SystemClock.elapsedRealtime();
			long end = 0;
			long traval = 0;
			long resent = 0;
			while(isExecuting){
				end = SystemClock.elapsedRealtime();
				traval = end - start;
				// Resends happen once when the elapsed time equals exactly 5000 or 10000 ms. A
				// single device is resent at both; a group only at 10000.
				if ((traval == 5000 || traval == 10000) && traval != resent) {
					resent = traval;
					if (!mApp.isVirtual) {
						if (spUtil.getIsControlByGroup()) {
							// 分组控制
							// 10秒时重发一次
							if (traval == 10000) {
								Group group = mApp.getCurrentGroup();
								if (group != null) {
									group.exeCommand(cmd, ptSn);
								}
							}
						} else {
							DevStInfo currentDev = mApp.getCurrentDev();
							if (currentDev != null) {
								currentDev.exeCommand(cmd, ptSn);
							}
						}
					}
				}
				// Unless replies arrived first, 15000 ms after the start the loop stops and the
				// task returns ERROR_TIMEOUT.
				if (traval >= TIMEOUT_TRAVAL) {
					isExecuting = false;
					result = "ERROR_TIMEOUT";
				}
			}
			return result;
		} catch (AppException e) {
			e.printStackTrace();
			return "ERROR_OTHER";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Nulling the field afterwards keeps a second unregister from happening.
		if (ptReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(ptReceiver);
			ptReceiver = null;
		}
		if ("ERROR_OK".equals(result)) {
			if (callback != null) {
				callback.onExeSuccess();
			}
		}
		if (progressDialog.isShowing() && !isCancel) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
		if ("ERROR_TIMEOUT".equals(result) && !isCancel) {
			((BaseActivity)ctx).showMessage(
					mApp.getString(R.string.title_msg_air_operate_time_out), R.string.warn_air_response_time_out);
			if (callback != null) {
				callback.onExeError(AppException.socket(new Exception(mApp.getString(R.string.warn_air_response_time_out))));
			}
		}
	}
	
	/**
	 * Builds a comma-separated status line with fixed fields and the command last, e.g. cmd "X"
	 * gives "STATUS,FFFFFFFFFFFF,999,ERROR_OK,X".
	 */
	private String genVirtualStatus(String cmd) {
		StringBuilder sb = new StringBuilder();
		sb.append("STATUS").append(",")
		.append("FFFFFFFFFFFF").append(",")
		.append("999").append(",")
		.append("ERROR_OK").append(",")
		.append(cmd);
		return sb.toString();
	}
	
	/**
	 * Both methods are called on the main thread, from onPostExecute or the dialog cancel
	 * listener.
	 */
	public interface CommandResultInterface {
		void onExeSuccess();
		void onExeError(AppException e);
	}
	
}
