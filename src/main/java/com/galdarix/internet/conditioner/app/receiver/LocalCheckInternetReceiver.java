/*
 * Receives broadcasts and, for any action other than "short", probes reachability by sending a
 * user-info request. Only a successful reply leads on to a local data-sync broadcast, while an
 * error is just logged. The sync broadcast goes out only while the application has not yet synced.
 */
package com.galdarix.internet.conditioner.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.Constants;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.itotem.loghandler.Log;

import java.io.InputStream;

/**
 * 外网/下短连接模式下的广播接收器
 */
public class LocalCheckInternetReceiver extends BroadcastReceiver {

	private static final String TAG = "LocalCheckInternetReceiver";

	private AppContext app;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The application context is cached on the first broadcast and reused, since
		// sendSyncBroadcast reads it later from the request callback.
		if (app == null) {
			app = (AppContext) context.getApplicationContext();
		}
		if (!intent.getAction().equals("short")) {
			/**
			 * 非短连接广播时发送请求
			 *  如果数据返回表明 可以连接到外网，发送数据同步广播
			 */
			RequestSender.sendGetUserInfo(context,
					"",
					false,
					new ReqDataTask.RequestInterface() {
						
						@Override
						public void onReqSuccess(InputStream in) {
							Log.i(TAG, "Ready to Sycn");
							sendSyncBroadcast();
						}
						
						@Override
						public void onReqError(AppException e) {
							//外网不通
							Log.i(TAG, "Can not Sycn");
						}
						
					});
			
		}
		
	}
	
	/**
	 * 外网条件可行的情况下，发送同步数据广播，出发同步数据模块 
	 */
	public void sendSyncBroadcast() {
		// Skipped once app.hasSynced is true, so repeated successful probes after a sync send
		// nothing.
		if (!app.hasSynced) {
			Intent intent = new Intent(Constants.BROADCAST_ACTION_DATA_SYNC);
			LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
		}
	}
	
}
