/*
 * Searches the local network for devices through the native SDK on the IntentService worker thread
 * and turns its comma-separated reply into DevFlag ip/mac pairs. When at least one is found, it
 * stores the list on the application and announces it with a local broadcast carrying the list
 * under "devFlags". An empty or unusable reply changes nothing and sends nothing.
 */
package com.galdarix.internet.conditioner.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.Constants;
import com.galdarix.internet.conditioner.app.bean.DevFlag;
import com.galdarix.internet.conditioner.jni.uwtSdk;
import com.itotem.loghandler.Log;

import java.util.ArrayList;

/**
 * 局域网搜索后台服务
 */
public class LocalSearchSocketService extends IntentService {
		
	
private static final String TAG = "LocalSearchSocketService";
	
	private AppContext app;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The application is fetched here because onHandleIntent writes the result list into it.
		app = (AppContext)getApplication();
	}
	
    public LocalSearchSocketService() {
        this("LocalSearchSocketService");
    }

    public LocalSearchSocketService(String name) {
        super(name);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	Log.i(TAG, "Begin local air search");
        
    	uwtSdk sdk = new uwtSdk(0, "YOUR_UWT_SDK_KEY", 1, 0, 1);
    	String localDevList = sdk.search_dev(3);
    	
    	/**
    	 *解析局域网搜索结果并保存至内存变量中 
    	 */
    	ArrayList<DevFlag> devFlagList = parseLocalDevList(localDevList);
    	// A null or empty list leaves any earlier app.devFlagList in place.
    	if (devFlagList != null && !devFlagList.isEmpty()) {
    		app.devFlagList = devFlagList;
    		Log.i(TAG, "devFlagList:" + devFlagList);
    		/**
    		 * 搜索结果解析完毕后，发出广播，作为外挂提醒
    		 */
    		Intent mIntent = new Intent(Constants.BROADCAST_ACTION_LOCAL_SEARCH_FINISH);
    		mIntent.putExtra("devFlags", devFlagList);
    		LocalBroadcastManager.getInstance(app).sendBroadcast(mIntent);
    	}
    	
    	stopSelf();
    }
    
    /**
     * 局域网获得的列表结果解析
     */
    protected ArrayList<DevFlag> parseLocalDevList(String localDevList) {
    	
    	ArrayList<DevFlag> devFlagList = new ArrayList<DevFlag>();
    	
    	// A null or empty reply yields an empty list rather than null.
    	if (TextUtils.isEmpty(localDevList)) {
    		return devFlagList;
    	}
    	
    	String[] result = localDevList.split("\\,");
    	int len = result.length;
    	
    	// Only a reply whose first token is ERROR_OK is read; e.g. ten tokens give len 10 / 5 = 2
    	// records, with mac at tokens 3 and 8 and ip at tokens 4 and 9.
    	if (len > 0 && "ERROR_OK".equals(result[0])) {
    		//devlist (表头，格式参数)  5，  9,异常信息, 3, ip, mac, 风口号, 3, ip, mac, 风口号
    		len /= 5;
    		for (int i = 0; i < len; i++) {
    			DevFlag devFlag = new DevFlag();
    			devFlag.ip = result[i * 5 + 4];
    			devFlag.mac = result[i * 5 + 3];
    			devFlagList.add(devFlag);
    		}
    		return devFlagList;
    	}
    	return devFlagList;
    	
    }
    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.i(TAG, "service destroy");
    }

}
