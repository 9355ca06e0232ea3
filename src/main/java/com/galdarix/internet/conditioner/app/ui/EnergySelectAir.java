/*
 * Lets the user pick which air conditioners count toward the energy queries and stores the choice
 * as one comma-joined mac string in preferences. processLogic reads the saved string (shared in
 * virtual mode, per user name otherwise), gathers every device from app.gloableGroupList, turns
 * the string into macArray and hands both lists to the adapter. finish reads the adapter's
 * selection back and writes it to preferences for real users before closing.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.adapter.EnergySelectAirAdapter;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.StringUtils;
import com.itotem.loghandler.Log;

import java.util.ArrayList;

public class EnergySelectAir extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = EnergySelectAir.class.getSimpleName();
    private Button mBackBtn;
    private ListView mAirList;
    private ArrayList<DevStInfo> mDevstinfos;
    private ArrayList<String> macArray;
    private EnergySelectAirAdapter adapter;
    private SharedPreferencesUtil spUtil;

    @Override
    protected void processLogic() {
        mBackBtn.setOnClickListener(this);
        spUtil = SharedPreferencesUtil
                .getInstance(EnergySelectAir.this);
        String macs ;
        if (app.isVirtual) {
            macs = spUtil.getVirtualEnergySelectAir();
        } else {
            macs = spUtil.getEnergySelectAir(app.user.getUserName());
        }
        
        mDevstinfos = new ArrayList<DevStInfo>();
        getAllDevStInfo();
        Log.i(TAG, "macs < " + macs + ">");
        // In virtual mode with nothing saved, the default selection is the single entry "Virtual";
        // otherwise the saved string is parsed.
        if (app.isVirtual && macs.equals("")) {
            macArray = new ArrayList<String>();
            macArray.add("Virtual");
        } else {
            initMacs(macs);
        }
        // The adapter is only created when devices exist and isInValidGroup is false; without it,
        // finish saves nothing.
        if (mDevstinfos != null && !mDevstinfos.isEmpty()
                && !app.isInValidGroup()) {
            adapter = new EnergySelectAirAdapter(context,
                    mDevstinfos, macArray);
            mAirList.setAdapter(adapter);
        }

    }

    /**
     * 初始化用户已选择的mac列表
     */
    private void initMacs(String macs) {
        
        // An empty string gives an empty selection, and "a,b" gives [a, b].
        if(!StringUtils.isEmpty(macs)){
            String[] split = macs.split(",");
            macArray = new ArrayList<String>();
            for (String string : split) {
                macArray.add(string);
            }
        }else{
            macArray = new ArrayList<String>();
        }
        
    }



    /**
     * 获取所有的空调信息 devInfoList
     */
    private void getAllDevStInfo() {

        for (Group group : app.gloableGroupList) {
            ArrayList<DevStInfo> devList = group.getDevList();
            for (DevStInfo devStInfo : devList) {
                mDevstinfos.add(devStInfo);
            }
        }
    }

    @Override
    protected void findViewById() {
        mBackBtn = (Button) findViewById(R.id.title_child_left);
        mAirList = (ListView) findViewById(R.id.energy_select_air_list);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.layout_energy_select_air);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_child_left: {
                finish();
                break;

            }

        }
    }
    @Override
    public void finish() {
        // Virtual selections are never written back, so only a real user's choice is kept.
        if( adapter != null){
            ArrayList<String> macs = adapter.getMacArray();
            StringBuffer sb = new StringBuffer();
            if(!app.isVirtual){
                commitMacs(macs,sb);
            }
        }
        super.finish();
    }
    /**
     * 用户在退出节能选择列表界面时提交编辑结果到本地存储
     */
    private void commitMacs(ArrayList<String> macs, StringBuffer sb) {
        // A null or empty selection leaves sb empty, so an empty string is saved and the stored
        // choice is cleared.
        if (macs != null && macs.size() > 0) {
            for (int i = 0; i < macs.size(); i++) {
                sb.append(macs.get(i));
                if (i != macs.size() - 1) {
                    sb.append(",");
                }
            }
        }
        spUtil.saveEnergySelectAir(app.user.getUserName(), sb.toString());
    }
}
