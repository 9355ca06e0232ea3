/*
 * Sends a local data-sync broadcast when a received broadcast finds the network connected after
 * the previous one found it disconnected.
 */
package com.galdarix.internet.conditioner.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.Constants;

public class LocalChangeReceiver extends BroadcastReceiver {
	
	private static final String TAG = "LocalChangeReceiver";
	
	/**
	 * Starts true, so a first broadcast that finds the network up sends nothing; e.g. down, then
	 * up, sends one sync, and a further up sends none.
	 */
	private boolean isLastNetConnected = true;
	
	private AppContext app;
	
	public LocalChangeReceiver(AppContext app) {
		this.app = app;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (app.isNetworkConnected()) {
			
			if (!isLastNetConnected) {
				Intent mIntent = new Intent(Constants.BROADCAST_ACTION_DATA_SYNC);
				LocalBroadcastManager.getInstance(app).sendBroadcast(mIntent);
			}
			isLastNetConnected = true;
		} else {
			
			isLastNetConnected = false;
		}
		
	}

}
