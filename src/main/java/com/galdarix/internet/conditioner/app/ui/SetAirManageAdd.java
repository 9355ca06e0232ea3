/*
 * Walks the user through adding an air conditioner: it takes a location fix, makes sure Wi-Fi is
 * on, joins the unit's default access point, then asks the native SDK for the unit's details and
 * the networks it can see, which fill the list. Control passes between UI callbacks, worker
 * threads and a main-thread Handler whose delayed messages drive the retries (2 s reconnect, 3 s
 * re-query, 15 s after enabling Wi-Fi) and a 60 s overall timeout. The flags isSearching,
 * isHaierUacConnecting, isLocating and STATE are shared by these paths. Picking a network opens
 * the password screen, and a local finish broadcast closes this one.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.Constants;
import com.galdarix.internet.conditioner.app.adapter.BoundWiFiAdapter;
import com.galdarix.internet.conditioner.app.bean.Dev;
import com.galdarix.internet.conditioner.app.common.NetworkConnectChangedReceiver;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.StringUtils;
import com.galdarix.internet.conditioner.app.common.WifiAdmin;
import com.galdarix.internet.conditioner.app.dao.HaierCityDao;
import com.galdarix.internet.conditioner.app.widget.ProgressDialog;
import com.galdarix.internet.conditioner.jni.uwtSdk;
import com.itotem.loghandler.Log;

import java.util.ArrayList;

public class SetAirManageAdd extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SetAirManageAdd";
    private Button mBackButton;
    private Button mRightBtn;
    private WifiAdmin mWifiAdmin;

    private SharedPreferencesUtil spUtil; //SharedPreferencesUtil工具类
    private ArrayList<String> wifisName;
    private ArrayList<String> wifisSignal;
    private BoundWiFiAdapter boundWiFiAdapter;
    private ListView mBoundLv;
    private ProgressDialog mProgressDialog;
    /**
     * Gates mDefaultAirReceiver, so a connected broadcast starts the device query only while this
     * is true; searchAirNetwork and the finish receiver set it, and nothing here sets it back to
     * false.
     */
    private boolean isHaierUacConnecting;
    /**
     * True from searchAirNetwork until a network list arrives or the flow is cancelled; the
     * refresh button checks it so a second search is not started, and the timeout case checks it
     * so a stale timeout does nothing.
     */
    private boolean isSearching = false;
    private static final int MSG_WHAT_NETWORK_OK = 1;
    private static final int MSG_WHAT_RESEARCH_HAIER_UAC = 2;
    private static final int MSG_WHAT_OPEN_WIFI = 3;
    private static final int MSG_WHAT_SEARCH_TIME_OUT = 4;
    private static final int MSG_WHAT_RE_GET_NETWORK_LIST_FROM_uAC = 5;
    private LocationClient mLocationClient = null;
    private BroadcastReceiver mWifiStatusReceiver;
    private BroadcastReceiver mDefaultAirReceiver;
    private BroadcastReceiver mFinishReceiver;
    private MyLocationListenner myListener = new MyLocationListenner();
    /**
     * Compared by string value; only "onStop" has an effect, making showTimeoutDialog defer the
     * prompt.
     */
    private String STATE = "onCreate";
    /**
     * Records a timeout that fired while the activity was stopped, so onStart can show the prompt
     * then.
     */
    private boolean isShowTimeoutDialog = false;

    /**
     * While stopped it only sets the pending flag; otherwise it clears the flag and shows the
     * timeout prompt, whose confirm button restarts the whole search.
     */
    private void showTimeoutDialog() {
        if (STATE != null && STATE.equals("onStop")) {
            isShowTimeoutDialog = true;
        } else {
            isShowTimeoutDialog = false;
            showMessage(null, R.string.prompt_msg_connect_haier_uac_time_out, R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    searchAirNetwork();
                }
            }, null, null);
        }

    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int what = msg.what;
            Log.i("!!!!!!!!!!!!!!", "!" + what);
            switch (what) {
                case MSG_WHAT_NETWORK_OK:
                    // The adapter was built on the worker thread; it is attached here, on the UI
                    // thread.
                    mBoundLv.setAdapter(boundWiFiAdapter);
                    mProgressDialog.dismiss();
                    isSearching = false;
                    dissmissDialog();
                    break;
                case MSG_WHAT_RESEARCH_HAIER_UAC:
                    Log.i(TAG, "reConnect --------");
                    // Reconnect loop: connectHaier queues this message again after 2 s until the
                    // phone is on the default access point or the flow is cancelled.
                    connectHaier(Constants.AIR_DEFAULT_NAME);
                    break;
                case MSG_WHAT_OPEN_WIFI:
                    // For any state other than enabling or enabled nothing further is queued from
                    // here.
                    int wifiState = mWifiAdmin.checkState();
                    if (wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        startConnectHaierUacTimeoutTrack();
                        handler.sendEmptyMessageDelayed(MSG_WHAT_RESEARCH_HAIER_UAC, 15 * 1000);
                        // 到这里，已经打开wifi了
                        connectHaier(Constants.AIR_DEFAULT_NAME);
                    }
                    break;
                case MSG_WHAT_SEARCH_TIME_OUT:
                    // Acts only while a search is running and the spinner is up. Dismissing it
                    // fires the dismiss listener, which, when not locating, calls
                    // cancelConnectHaierUac, so isSearching becomes false and every pending retry
                    // is removed before the prompt appears.
                    if (mProgressDialog != null && mProgressDialog.isShowing() && isSearching) {
                        try {
                            mProgressDialog.dismiss();
                            showTimeoutDialog();
                        } catch (Exception e) {
                            // 忽略dismiss时的异常
                        }

                    }
                    break;
                case MSG_WHAT_RE_GET_NETWORK_LIST_FROM_uAC:
                    // Queued 3 s after the SDK answered with anything other than ERROR_OK.
                    getNetWorkListFromUac();
                    break;
                default:
                    Log.e(TAG, "message unhandled !");
                    break;
            }
        }

        ;
    };
    /**
     * True while the first location fix is pending; the dismiss listener reads it to tell a
     * cancelled location step from a cancelled search.
     */
    private boolean isLocating = false;
    /**
     * Together with searchFlag, keeps each branch of onReceiveLocation from starting more than one
     * search, since the client reports once a second.
     */
    private boolean cityNullFlag;
    private boolean searchFlag = false;

    @SuppressLint("InflateParams")
    protected void processLogic() {
        // The location client and progress dialog must exist before enableMyLocation, which starts
        // locating and shows that dialog.
        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(myListener);
        spUtil = SharedPreferencesUtil.getInstance(this);
        mWifiAdmin = new WifiAdmin(context);
        // A fresh Dev collects the unit's details from the SDK reply and the city from the
        // location fix.
        app.devInfo = new Dev();
        // Saved so quitBound can rejoin this network when the user leaves.
        app.lastConfiguredWifiSsid = mWifiAdmin.getWifiInfo().getSSID();

        mProgressDialog = new ProgressDialog(this, true, null);
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissing during the location step gives up on the fix and goes straight to the
                // search; dismissing during the search cancels it.
                if (isLocating) {
                    isLocating = false;
                    mLocationClient.stop();
                    searchAirNetwork();
                } else {
                    cancelConnectHaierUac();
                }

            }
        });
        setAllOnClickListener();
        enableMyLocation();

        // 跳页面
        mFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null)
                    return;
                String action = intent.getAction();
                if (Constants.BROADCAST_ACTION_ACTIVITY_FINISH
                		.equals(action)) {
                    // Unregisters itself before finishing, since it only has to act once.
                    isHaierUacConnecting = true;
                    LocalBroadcastManager.getInstance(SetAirManageAdd.this).unregisterReceiver(mFinishReceiver);
                    SetAirManageAdd.this.finish();
                }

            }

            ;
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFinishReceiver, new IntentFilter(Constants.BROADCAST_ACTION_ACTIVITY_FINISH));

    }

    /**
     * 取消连接UAC的过程
     */
    private void cancelConnectHaierUac() {
        Log.i(TAG, "cancelConnectHaierUac method is called");
        // Removes every delayed message this flow posts (timeout, reconnect, Wi-Fi check,
        // re-query). It does not disconnect, and a query already running on a worker thread can
        // still post its result.
        isSearching = false;
        handler.removeMessages(MSG_WHAT_SEARCH_TIME_OUT);
        handler.removeMessages(MSG_WHAT_RESEARCH_HAIER_UAC);
        handler.removeMessages(MSG_WHAT_OPEN_WIFI);
        handler.removeMessages(MSG_WHAT_RE_GET_NETWORK_LIST_FROM_uAC);
    }

    @Override
    @SuppressLint("InflateParams")
    protected void onStart() {
        super.onStart();
        // Receivers are registered on each start and unregistered in onStop, so they are only
        // active while the screen is visible.
        mWifiStatusReceiver = new NetworkConnectChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(mWifiStatusReceiver, intentFilter);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.BROADCAST_ACTION_HAIER_UAC_CONNECTED);

        mDefaultAirReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null)
                    return;
                String action = intent.getAction();
                // Lets the query start as soon as the connected broadcast arrives, rather than on
                // the next 2 s retry.
                if (Constants.BROADCAST_ACTION_HAIER_UAC_CONNECTED
                        .equals(action) && isHaierUacConnecting) {
                    getNetWorkListFromUac();
                }

            }

            ;
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mDefaultAirReceiver, filter);
        // STATE must leave "onStop" before the call, or showTimeoutDialog would defer the prompt
        // again, and so would a later timeout while visible.
        STATE = "onStart";
        if (isShowTimeoutDialog) {
            showTimeoutDialog();
        }
    }

    /**
     * 从uAC获取网络列表
     */
    private void getNetWorkListFromUac() {
        Log.i(TAG, "getNetWorkListFromUac method is called");
        // Stops the reconnect and re-query loops before querying; a reply other than ERROR_OK
        // makes the thread queue a new re-query.
        handler.removeMessages(MSG_WHAT_RESEARCH_HAIER_UAC);
        handler.removeMessages(MSG_WHAT_RE_GET_NETWORK_LIST_FROM_uAC);

        new Thread(new Runnable() {

            @Override
            public void run() {
                // The native query runs on this worker thread, not the UI thread.
                String get_devInfo = uwtSdk.getInstance().get_devInfo();
                Log.i(TAG, "get_devInfo: " + get_devInfo);

                // The reply is comma-separated: status, type, MAC, name, group name, a field at
                // index 5 that is skipped, then ssid:level pairs from index 6. For example
                // "ERROR_OK,t,m,n,g,x,Home:70,Office:40" gives the names [Home, Office] and the
                // levels [70, 40].
                String[] networks = get_devInfo.split(",");
                if (networks[0].equals("ERROR_OK")) {
                    // A successful reply cancels the 60 s timeout.
                    handler.removeMessages(MSG_WHAT_SEARCH_TIME_OUT);
                    app.getPhoneMac();
                    wifisName = new ArrayList<String>();
                    wifisSignal = new ArrayList<String>();
                    Message msg = Message.obtain();
                    msg.what = MSG_WHAT_NETWORK_OK;
                    app.devInfo.type = networks[1];
                    app.devInfo.mac = networks[2];
                    app.devInfo.name = networks[3];
                    app.devInfo.groupName = networks[4];
                    for (int i = 6; i < networks.length; i++) {
                        String[] split = networks[i].split(":");
                        String ssid = split[0];
                        String level = split[1];
                        wifisName.add(ssid);
                        wifisSignal.add(level);
                    }
                    // Built here but attached to the list only when MSG_WHAT_NETWORK_OK reaches
                    // the handler.
                    boundWiFiAdapter = new BoundWiFiAdapter(SetAirManageAdd.this, wifisName, wifisSignal);

                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessageDelayed(MSG_WHAT_RE_GET_NETWORK_LIST_FROM_uAC, 3 * 1000);
                }
            }
        }).start();


    }

    /**
     * Has three outcomes. If the phone is already on the default access point, it queries the
     * unit. If mWifiAdmin reports the SSID, it adds a configuration for it and retries in 2 s.
     * Otherwise it only retries in 2 s. Each retry comes back here through
     * MSG_WHAT_RESEARCH_HAIER_UAC.
     */
    public void connectHaier(String ssid) {
        Log.i(TAG, "connectHaier method is called");
        mWifiAdmin.startScan();// 发出wifi查询请求
        handler.removeMessages(MSG_WHAT_RESEARCH_HAIER_UAC);
        WifiInfo currentWifiInfo = mWifiAdmin.getCurrentWifiInfo();
        String currentWifiSSID = null;
        if (currentWifiInfo != null)
            currentWifiSSID = currentWifiInfo.getSSID();
        Log.i(TAG, "currentWifiSSID<" + currentWifiSSID + ">");
        Log.i(TAG, "app.getNetworkType()<" + app.getNetworkType() + ">");
        // Haier-uAC
        if (currentWifiSSID != null && Constants.AIR_DEFAULT_NAME.equals(currentWifiSSID.replaceAll("\"", ""))) {
            getNetWorkListFromUac();
        } else if (mWifiAdmin.hasSsid(ssid)) {
            Log.i(TAG, "has ssid <" + ssid + ">");
            WifiConfiguration wc = createHaierConfig(ssid);
            mWifiAdmin.addNetWork(wc);// 相当于按下连接按钮
            handler.sendEmptyMessageDelayed(MSG_WHAT_RESEARCH_HAIER_UAC, 2000);
        } else {
            handler.sendEmptyMessageDelayed(MSG_WHAT_RESEARCH_HAIER_UAC, 2000);

        }

    }

    /**
     * An empty SSID in the looked-up config means none is stored. Then an open network config (no
     * key management) is built, with the SSID in quotes as WifiConfiguration expects. Otherwise
     * the stored config is removed and that same object is returned to be added again.
     */
    private WifiConfiguration createHaierConfig(String ssid) {
        WifiConfiguration wcg = getWifiConfiguration(ssid);
        if (StringUtils.isEmpty(wcg.SSID)) {
            // 如果config里的ssid为空， 则证明该ssid未被配置过
            wcg.SSID = "\"" + ssid + "\"";
            wcg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            mWifiAdmin.removeWifiConfig(wcg.networkId);
        }
        return wcg;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop on pause only when app.isInValidGroup() is true; otherwise they
        // run until onReceiveLocation or onDestroy stops them.
        if (app.isInValidGroup()) {
            disableMyLocation();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        context.unregisterReceiver(mWifiStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDefaultAirReceiver);
        // From here until onStart, a timeout only sets isShowTimeoutDialog.
        STATE = "onStop";
    }

    protected void findViewById() {
        mBoundLv = (ListView) findViewById(R.id.bound_lv);
        mBackButton = (Button) findViewById(R.id.title_child_left);
        mRightBtn = (Button) findViewById(R.id.title_child_right);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.layout_bound_selectnetwork);

    }


    private void setAllOnClickListener() {
        mBoundLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(SetAirManageAdd.this, BoundSendPassWord.class);
                String wifiName = wifisName.get(position);
                intent.putExtra("wifiName", wifiName);
                startActivity(intent);
                cancelConnectHaierUac();
            }
        });
        mBackButton.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_child_left:
                quitBound();
                break;
            case R.id.title_child_right:
                // A tap on refresh is ignored while a search is running.
                if (!isSearching) {
                    searchAirNetwork();
                }
                break;
        }

    }

    /**
     * Reached from the refresh button, the timeout prompt, the dismiss listener and the location
     * listener. If Wi-Fi is disabling, disabled or unknown, it is turned on from a worker thread
     * and checked again after 15 s through MSG_WHAT_OPEN_WIFI, which only then arms the timeout.
     * Otherwise the 60 s timeout is armed and the connection starts at once.
     */
    private void searchAirNetwork() {
        Log.i(TAG, "searchAirNetwork method is called");
        int wifiState = mWifiAdmin.checkState();
        isSearching = true;
        if (! mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        isHaierUacConnecting = true;
        mProgressDialog.setMessage(R.string.prompt_string_connect_haier);
        

        if (wifiState == WifiManager.WIFI_STATE_DISABLING || wifiState == WifiManager.WIFI_STATE_DISABLED
                || wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
            // 打开wifi，稍后再检查wifi状态
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mWifiAdmin.openWifi();
                    handler.sendEmptyMessageDelayed(MSG_WHAT_OPEN_WIFI, 15 * 1000);
                }
            }).start();
        } else {
            startConnectHaierUacTimeoutTrack();
            connectHaier(Constants.AIR_DEFAULT_NAME);
        }

    }

    private void startConnectHaierUacTimeoutTrack() {
        // 60 s with no reply means the search has timed out.
        handler.sendEmptyMessageDelayed(MSG_WHAT_SEARCH_TIME_OUT, 60 * 1000);// 60秒仍无返回表示已超时

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat count 0 means a held back key opens the leave prompt only once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            quitBound();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void quitBound() {
        showMessage(null, R.string.warn_leave_bound_process, R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.i(TAG, "mWifiAdmin.getCurrentWifiInfo().getSSID <" + mWifiAdmin.getCurrentWifiInfo().getSSID() + ">");
                // When the phone is on the unit's access point or has no connection, it rejoins
                // the network saved in processLogic, or disconnects if none was saved, before the
                // screen closes.
                if (Constants.AIR_DEFAULT_NAME.equals(WifiAdmin.plainSsid(mWifiAdmin.getCurrentWifiInfo().getSSID()))
                        || !app.isNetworkConnected()) {
                    if (!StringUtils.isEmpty(app.lastConfiguredWifiSsid)) {
                        mWifiAdmin.connetionConfiguration(app.lastConfiguredWifiSsid);
                    } else {
                        mWifiAdmin.disconnect(true);
                    }
                }
                finish();
            }
        }, R.string.cancel, null);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "SetAirManageAdd - onDestroy");
        super.onDestroy();
        // Stops location and drops the listener, then cancels every pending retry so nothing
        // reaches the handler after the activity is gone.
        mLocationClient.stop();
        mLocationClient.unRegisterLocationListener(myListener);
        cancelConnectHaierUac();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFinishReceiver);
    }


    /**
     * Shows the same spinner the search uses, with isLocating set, so dismissing it in this phase
     * skips ahead to the search. If show throws, the exception is swallowed and isLocating stays
     * false.
     */
    public void enableMyLocation() {
        mLocationClient.start();
        setLocationOption();
        mLocationClient.requestLocation();
        try {
            mProgressDialog.show();
            mProgressDialog.setMessage(R.string.prompt_string_connect_haier);
            isLocating = true;
        } catch (Exception e) {
        }

    }

    public void disableMyLocation() {
        mLocationClient.unRegisterLocationListener(myListener);
        mLocationClient.stop();
    }


    private void setLocationOption() {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setServiceName("com.baidu.location.service_v2.9");
        option.setAddrType("all");
        // Asks for a fix every 1000 ms; searchFlag and cityNullFlag keep these repeats from
        // starting repeated searches.
        option.setScanSpan(1000);
        option.disableCache(true);
        mLocationClient.setLocOption(option);

    }

    public WifiConfiguration getWifiConfiguration(String ssid) {
        return mWifiAdmin.getWifiConfiguration(ssid);
    }


    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceivePoi(BDLocation poiLocation) {

        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                isLocating = false;
                if (location.getCity() != null) {
                    // The last character of the city name is dropped before the lookup, so a
                    // six-character name is looked up by its first five.
                    Log.i(TAG, "location.getCity().substring(0,location.getCity().length()-1) : " + location.getCity().substring(0, location.getCity().length() - 1));
                    app.city = HaierCityDao.selectCityByCityName(location.getCity().substring(0, location.getCity().length() - 1));
                    // The unit's city unless the user picks another; BoundAirConditionGroup, which has
                    // no city chooser, binds with these.
                    app.devInfo.city = String.valueOf(app.city.cityId);
                    app.devInfo.province = String.valueOf(app.city.provinceId);
                    // The first fix that has a city starts the search and stops location updates.
                    if (! searchFlag) {
                        searchFlag = true;
                        searchAirNetwork();
                        disableMyLocation();
                    }
                } else {
                    Log.i(TAG, "CITY is null");
                    // Without a city the search still starts, but only once here, and location
                    // keeps running, so a later fix that has a city still goes through the branch
                    // above.
                    if (! cityNullFlag) {
                        cityNullFlag = true;
                        searchAirNetwork();
                    }

                }
            }


        }

    }


}
