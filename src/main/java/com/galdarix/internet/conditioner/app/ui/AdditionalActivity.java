/*
 * Shows the current air conditioner's extra functions as toggles, together with the list of sleep
 * curves. processLogic restores the sleep-curve switch from private preferences and mirrors the
 * flags of app's current DevStInfo onto the toggles, re-reading them whenever the local
 * status-changed broadcast arrives. Each onResume fetches all sleep curves and records their ids
 * in app fields. It then asks which curves execute on the current device or group MACs, marks
 * those true in app.allSleepLineMap, and refreshes the adapter. Switching the curve toggle off
 * sends an unexecute request for every marked curve. The switch state is saved in onStop and the
 * shared app maps are cleared in onDestroy.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.Constants;
import com.galdarix.internet.conditioner.app.adapter.SleepLineAdapter;
import com.galdarix.internet.conditioner.app.api.CommandTask;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.common.NestedUtil;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 附加功能显示与控制类
 */
public class AdditionalActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Each toggle mirrors one boolean of dev and, when clicked, sends a command through operFunc.
     */
    private ToggleButton health_hook, newwind_hook, heat_hook, lock_hook,
            updownswing_hook, leftrightswing_hook, cleaning_hook, humi_hook,
            moveperson_hook;
    private Button backAir;
    private DevStInfo dev;
    private BroadcastReceiver receiver;
    private ListView curveLv;
    private static final String TAG = AdditionalActivity.class.getSimpleName();
    /**
     * Shared buffer used to build comma-separated id lists. It is emptied after each list and
     * replaced by a new builder in the second response.
     */
    private StringBuilder sb;
    private ArrayList<SleepLine> listSleepLine;
    private SleepLineAdapter adapter;
    private ToggleButton mSleepCurve;
    /**
     * Restored from preferences; it defaults to true when nothing has been saved, so the first
     * visit shows the curve list.
     */
    private boolean sleepCurveToggleFlag;//睡眠曲线的开关标志
    private SharedPreferencesUtil spUtil;
    
    private static final String SHARE_PREFERENCE_NAME = "AdditionalActivity.Sharepreference";
    private static final String TOGGLE_STATUS_SHARE_KEY = "toggle_status_share_key";

    /**
     * Uses the views assigned in findViewById, so it must run after them.
     */
    @Override
    protected void processLogic() {
        dev = app.getCurrentDev();
        sb = new StringBuilder();
        spUtil = SharedPreferencesUtil.getInstance(app);
        
        sleepCurveToggleFlag = getSharedPreferences(SHARE_PREFERENCE_NAME, Activity.MODE_PRIVATE).getBoolean(TOGGLE_STATUS_SHARE_KEY, true);
        if(sleepCurveToggleFlag){
            openSleepCurve();
        }else{
            closeSleepCurve();
        }
        
        initAddiFuncUi();
        // dev is captured once above, so each refresh re-reads the fields of that same object.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                initAddiFuncUi();
            }
        };
        IntentFilter filter = new IntentFilter(
                Constants.BROADCAST_ACTION_ADDITION_STATUS_CHANGED);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        setAllOnClickListener();
        // Starts empty; the full list reaches the adapter later through setSleepList in
        // getAllExeSleepCurveLine.
        listSleepLine = new ArrayList<SleepLine>();

        adapter = new SleepLineAdapter(AdditionalActivity.this, listSleepLine, curveLv);
        curveLv.setAdapter(adapter);
        // Sizes the list to its current children. It is called again after the data arrives,
        // because at this point the list is empty.
        new NestedUtil().setListViewHeightBasedOnChildren(curveLv);
    }

    
    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences.Editor edit = getSharedPreferences(SHARE_PREFERENCE_NAME, Activity.MODE_PRIVATE).edit();
        // Persists the switch's current checked state, which processLogic reads back on the next
        // visit.
        edit.putBoolean(TOGGLE_STATUS_SHARE_KEY, mSleepCurve.isChecked());
        edit.commit();
    }
    private void initAddiFuncUi() {
        // One flag of dev for each toggle; true checks the toggle and false unchecks it.
        handleOnOrOff(dev.health, health_hook);
        handleOnOrOff(dev.oxygen, newwind_hook);
        handleOnOrOff(dev.elecHeating, heat_hook);
        handleOnOrOff(dev.elecLock, lock_hook);
        handleOnOrOff(dev.tBExhaust, updownswing_hook);
        handleOnOrOff(dev.lRExhaust, leftrightswing_hook);
        handleOnOrOff(dev.selfClean, cleaning_hook);
        handleOnOrOff(dev.humidificationSwith, humi_hook);
        handleOnOrOff(dev.moving, moveperson_hook);
    }

    private void handleOnOrOff(boolean b, ToggleButton toggleButton) {
        if (b) {
            handleOn(toggleButton);
        } else {
            handleOff(toggleButton);
        }
    }

    private void handleOff(ToggleButton toggleButton) {
        toggleButton.setChecked(false);
    }

    private void handleOn(ToggleButton toggleButton) {
        toggleButton.setChecked(true);
    }
    
    @Override
    protected void onResume() {
        // Runs on every resume, so the curve data is rebuilt each time the screen returns. Success
        // chains into getAllExeSleepCurveLine.
        RequestSender.sendGetSleepCurve(this,app.loginInfo.getSession(), new ReqDataTask.RequestInterface(){

            @Override
            public void onReqSuccess(InputStream result) {
                try {
                    Map<String, ArrayList<SleepLine>> allSleepInfos = XMLParserUtil.parseGetAllSleepCurveInfo(result);
                    Log.i(TAG, "allSleepInfos: " + allSleepInfos);
                    app.allSleepLine = allSleepInfos;
                    
                    // Every custom curve is first mapped to false, meaning not executing. Non-null
                    // ids are appended with a trailing comma, e.g. ids a and b give "a,b,". A null
                    // list makes the for-each throw NullPointerException, which the catch below
                    // turns into a toast.
                    ArrayList<SleepLine> cuList = app.allSleepLine.get("custom_list");
                    for (SleepLine sleepLine : cuList) {
                        if(null == app.allSleepLineMap){
                            app.allSleepLineMap = new HashMap<String, Boolean>();
                        }
                        app.allSleepLineMap.put(sleepLine.getId(), false);
                        if(null != sleepLine.getId())
                         sb.append(sleepLine.getId()+",");
                    }
                    app.cus_ids = sb.toString();
                    // Cleared so that the system id list starts empty rather than after the custom
                    // ids.
                    sb.delete(0, sb.length());
                    
                    ArrayList<SleepLine> sysList = app.allSleepLine.get("system_list");
                    for (SleepLine sleepLine : sysList) {
                        if(null == app.allSleepLineMap){
                            app.allSleepLineMap = new HashMap<String, Boolean>();
                        }
                        app.allSleepLineMap.put(sleepLine.getId(), false);
                        if(null != sleepLine.getId())
                         sb.append(sleepLine.getId()+",");
                    }
                    app.sys_ids = sb.toString();
                    sb.delete(0, sb.length());
                    
                    // Must run after the map holds every curve, because its response flips the
                    // executing entries to true.
                    getAllExeSleepCurveLine();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    AppException.http(e).makeToast(AdditionalActivity.this.context);
                }
                
            }

            @Override
            public void onReqError(AppException e) {
                Log.i(TAG, "获取睡眠曲线信息失败");
                e.printStackTrace();
                e.makeToast(AdditionalActivity.this.context);
            }
            
        });
        super.onResume();
    }
    
    private void getAllExeSleepCurveLine(){
        String allMac = "";
        // In group-control mode the query covers every MAC of the current group; otherwise it
        // covers only this device's MAC.
        if(spUtil.getIsControlByGroup()){
            allMac = app.getAllMacFromCurGroup();
        }else{
            allMac = dev.mac;
        }
        RequestSender.sendGetExecuteSleepLineFromMAC(AdditionalActivity.this, true,
                app.loginInfo.getSession(), allMac, new ReqDataTask.RequestInterface() {

                    @Override
                    public void onReqSuccess(InputStream result) {
                        try {
                            HashMap<SleepLine, String> parserGetExecuteSleepCurveForMac = XMLParserUtil.parserGetExecuteSleepCurveForMac(result);
                            ArrayList<SleepLine> executeSleepCurve = new ArrayList<SleepLine>();
                            Set<Map.Entry<SleepLine, String>> entrySet = parserGetExecuteSleepCurveForMac.entrySet();
                            for (Map.Entry<SleepLine, String> entry : entrySet) {
                                // Entries with a null curve are skipped. Each remaining curve's id
                                // is mapped to the string value returned by the parser.
                                if(entry.getKey() != null){
                                    executeSleepCurve.add(entry.getKey());
                                    if(null == app.executeSleepCurveAndMac){
                                        app.executeSleepCurveAndMac = new HashMap<String, String>();
                                    }
                                    app.executeSleepCurveAndMac.put(entry.getKey().getId(), entry.getValue());
                                }
                            }
                            app.executeSleepCurve = executeSleepCurve;
                            sb = new StringBuilder();
                            
                            // 设置查询到的执行状态的睡眠曲线
                            if(app.executeSleepCurve != null && app.executeSleepCurve.size() > 0){
                                setToggleState(true);
                            }
                            
                            for (SleepLine sleepLine : executeSleepCurve) {
                                if(null != sleepLine.getId()){
                                    Log.i(TAG, "sleepLine.getId(): "
                                            + sleepLine.getId());
                                    // The true entries marked here are exactly what switching the
                                    // toggle off will send to be stopped.
                                    app.allSleepLineMap.put(sleepLine.getId(), true);
                                    sb.append(sleepLine.getId()    + ",");
                                }
                            }
                            
                            
                            // The list is resized after the new data is set, so that all rows are
                            // measured before the adapter redraws.
                            adapter.setSleepList(getAllSleepLineList());
                            new NestedUtil().setListViewHeightBasedOnChildren(curveLv);
                            adapter.notifyDataSetChanged();
                            
                        } catch (Exception e) {
                            Log.i(TAG, "获取睡眠曲线信息失败");
                            e.printStackTrace();
                            AppException.http(e).makeToast(AdditionalActivity.this.context);
                        }
                    }

                    @Override
                    public void onReqError(AppException e) {
                        Log.i(TAG, "获取睡眠曲线信息失败");
                        e.printStackTrace();
                        e.makeToast(AdditionalActivity.this.context);
                    }
                });
    }

    /**
     * 把系统睡眠曲线和自定义睡眠曲线合在一个list里面，便于adapter的初始化
     */
    private List<SleepLine> getAllSleepLineList(){
        // Custom curves come first, then system curves, and adapter positions follow this order.
        // For example, 2 custom and 3 system curves give positions 0–1 custom and 2–4 system.
        ArrayList<SleepLine> sleepLines = new ArrayList<SleepLine>();
        ArrayList<SleepLine> sysSleepLines = app.allSleepLine.get("system_list");
        ArrayList<SleepLine> customSleepLines = app.allSleepLine.get("custom_list");
        sleepLines.addAll(customSleepLines);
        sleepLines.addAll(sysSleepLines);
        return sleepLines;
    }

    @Override
    protected void findViewById() {
        health_hook = (ToggleButton) findViewById(R.id.health_hook);
        newwind_hook = (ToggleButton) findViewById(R.id.newwind_hook);
        heat_hook = (ToggleButton) findViewById(R.id.heat_hook);
        lock_hook = (ToggleButton) findViewById(R.id.lock_hook);
        updownswing_hook = (ToggleButton) findViewById(R.id.updownswing_hook);
        leftrightswing_hook = (ToggleButton) findViewById(R.id.leftrightswing_hook);
        cleaning_hook = (ToggleButton) findViewById(R.id.cleaning_hook);
        moveperson_hook = (ToggleButton) findViewById(R.id.moveperson_hook);
        humi_hook = (ToggleButton) findViewById(R.id.humi_hook);
        backAir = (Button) findViewById(R.id.title_child_left);
        mSleepCurve = (ToggleButton) findViewById(R.id.sleep_curve);
        curveLv = (ListView) findViewById(R.id.additional_curve_list);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.layout_additional);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.title_child_left:
            finish();
            break;
        case R.id.sleep_curve:
            // A ToggleButton flips its checked state before the click listener runs, so this is
            // the state the user just chose.
            boolean toggleFlag = mSleepCurve.isChecked();
            setToggleState(toggleFlag);
            break;
        default:
            break;
        
        }
        
    }

    /**
     * Turning on only shows the list. Turning off gathers every id mapped to true, e.g. a=true,
     * b=false, c=true gives "a,c," trimmed to "a,c"; HashMap order is not fixed. It then asks the
     * server to stop those curves. With no true entries the list is simply hidden.
     */
    private void setToggleState(boolean toggleFlag) {
        if(toggleFlag){
            //开启睡眠曲线，但曲线没有运行
            openSleepCurve();
            
        }else{
            StringBuffer sb_curve = new StringBuffer();
            // The catch also covers a null allSleepLineMap, which leaves sb_curve empty so the
            // switch simply closes.
            try {
                Set<Map.Entry<String, Boolean>> entrySet = app.allSleepLineMap.entrySet();
                for (Map.Entry<String, Boolean> entry : entrySet) {
                    Boolean value = entry.getValue();
                    if(value){
                        sb_curve.append(entry.getKey() + ",");
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if(sb_curve.toString().length() > 0){
                String curve_id = sb_curve.substring(0, sb_curve.toString().length()-1);
                Log.i(TAG, "curve_id: " + curve_id);
                // 关闭睡眠曲线
                String mac  = "";
                if(spUtil.getIsControlByGroup()){
                    mac = app.getAllMacFromCurGroup();
                }else {
                    mac = app.getCurrentDev().mac;
                }
                
                RequestSender.sendUnExecuteSleepLineByMac(
                        AdditionalActivity.this, app.loginInfo.getSession(),
                        mac, curve_id, new ReqDataTask.RequestInterface() {

                            @Override
                            public void onReqSuccess(InputStream result) {
                                try {
                                    Map<String, String> parserUpdateSleepCurveInfo = XMLParserUtil.parserUpdateSleepCurveInfo(result);
                                    // Only an "ERROR_OK" result resets every curve to false and
                                    // hides the list. Any other result, or a missing key that
                                    // throws, re-opens the switch, because the click already
                                    // unchecked it.
                                    if(parserUpdateSleepCurveInfo.get("error").equals("ERROR_OK")){
                                        ArrayList<SleepLine> cuList = app.allSleepLine.get("custom_list");
                                        for(SleepLine sleepLine : cuList){
                                            app.allSleepLineMap.put(sleepLine.getId(), false);
                                        }
                                        ArrayList<SleepLine> sysList = app.allSleepLine.get("system_list");
                                        for (SleepLine sleepLine : sysList) {
                                            app.allSleepLineMap.put(sleepLine.getId(), false);
                                        }
                                        adapter.notifyDataSetChanged();
                                        closeSleepCurve();
                                    }else{
                                        openSleepCurve();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    openSleepCurve();
                                }
                                
                            }

                            @Override
                            public void onReqError(AppException e) {
                                // On a request error the switch is turned back on, since the
                                // curves are still running.
                                e.makeToast(AdditionalActivity.this.context);
                                openSleepCurve();
                            }
                            
                        });
            }else{
                closeSleepCurve();
            }
            
        }
    }
    
    /**
     * 关闭睡眠曲线
     */
    public void closeSleepCurve(){
        // Changes only the UI; no request is sent.
        mSleepCurve.setChecked(false);
        curveLv.setVisibility(View.GONE);
    }
    
    /**
     * 打开睡眠曲线
     */
    public void openSleepCurve(){
        mSleepCurve.setChecked(true);
        curveLv.setVisibility(View.VISIBLE);
    }

    /**
     * The third genCmdString argument is chosen from the toggle's state after the click: unchecked
     * selects "30e001" and checked selects "30e002". The command string and the number sn come
     * from the caller.
     */
    private void operFunc(ToggleButton toggleButton, String cmdStr, int sn) {
        if (!toggleButton.isChecked()) {
            String cmd = app.getCurrentDev().genCmdString(cmdStr, "30e001");
            Log.i(TAG, "cmd1:" + cmd);
            new CommandTask(this, cmd, sn, true).execute();
        } else {
            String cmd = app.getCurrentDev().genCmdString(cmdStr, "30e002");
            Log.i(TAG, "cmd2:" + cmd);
            new CommandTask(this, cmd, sn, true).execute();
        }
    }

    private void setAllOnClickListener(){
        backAir.setOnClickListener(this);
        mSleepCurve.setOnClickListener(this);
        // Each listener passes its own toggle, command string and a distinct number from 31 to 39.
        health_hook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                operFunc(health_hook, "20e00c", 31);
            }
        });
        newwind_hook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                operFunc(newwind_hook, "20e00d", 32);
            }
        });
        heat_hook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                operFunc(heat_hook, "20e00b", 33);
            }
        });
        lock_hook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                operFunc(lock_hook, "20e00o", 34);
            }
        });
        updownswing_hook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                operFunc(updownswing_hook, "20e005", 35);
            }
        });
        leftrightswing_hook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                operFunc(leftrightswing_hook, "20e006", 36);
            }
        });
        cleaning_hook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                operFunc(cleaning_hook, "20e00a", 37);
            }
        });
        humi_hook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                operFunc(humi_hook, "20e00e", 39);
            }
        });
        moveperson_hook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                operFunc(moveperson_hook, "20e00q", 38);
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "AdditionalActivity onDestroy");
        // Unregisters the receiver registered in processLogic, so that LocalBroadcastManager drops
        // its reference to this activity.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
            receiver = null;
        }
        // The app-level sleep data is cleared and nulled here. The next onResume rebuilds
        // allSleepLine and allSleepLineMap, and executeSleepCurveAndMac is recreated on demand.
        if(null != app.allSleepLine){
            app.allSleepLine.clear();
            app.allSleepLine = null;
        }
        
        if(null != app.allSleepLineMap){
            app.allSleepLineMap.clear();
            app.allSleepLineMap = null;
        }
        
        if(app.executeSleepCurveAndMac != null){
            app.executeSleepCurveAndMac.clear();
            app.executeSleepCurveAndMac = null;
        }
        
        if(null != listSleepLine){
            listSleepLine.clear();
            listSleepLine = null;
        }
        
        // This only requests a collection; the runtime may ignore it.
        System.gc();
    }
}
