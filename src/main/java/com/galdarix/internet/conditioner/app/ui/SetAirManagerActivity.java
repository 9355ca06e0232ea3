/*
 * Lists every air conditioner in the app's global groups as a row that opens its editor with the
 * unit's MAC, and has an add button that opens the add flow. The list is rebuilt from scratch on
 * each onResume, which also recounts airSize; the add button refuses to add once that count
 * reaches 16. Both the rebuild and the group list handed to the add flow depend on
 * app.isInValidGroup().
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.common.DimensionPixelUtil;
import com.itotem.loghandler.Log;

import java.util.ArrayList;

/**
 * Desc : 新设置界面管理我的空调列表
 */
public class SetAirManagerActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SetAirManagerActivity";
    private Button backBtn;
    private Button addAirCondition;
    private LinearLayout content;
    private AlertDialog.Builder dialog;
    /**
     * Total number of units across all groups as of the last rebuild; stays at its previous value
     * when the rebuild is skipped because isInValidGroup() is true.
     */
    private int airSize = 0;

    @Override
    protected void processLogic() {
        backBtn.setOnClickListener(this);
        addAirCondition.setOnClickListener(this);
        dialog = new AlertDialog.Builder(this);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so changes made in the editor or add screens appear on return.
        inflateContentView();

    }

    /**
     * 加载我的空调列表到内容域
     */
    private void inflateContentView() {
        // 清空内容域后重新加入，清除错误数据
        if (! app.isInValidGroup()) {
            content.removeAllViews();
            // Recounted from zero on each rebuild, so the 16-unit check uses the current groups.
            airSize = 0;
            LayoutInflater inflate = LayoutInflater.from(this);
            ArrayList<Group> groups = app.gloableGroupList;
            for(Group group : groups){
                ArrayList<DevStInfo> devList = group.getDevList();
                airSize += devList.size();
                Log.i(TAG, "airSize:" + airSize);
                for(DevStInfo devStInfo : devList){
                    RelativeLayout aView = (RelativeLayout) inflate.inflate(R.layout.common_item1, null);
                    LinearLayout.LayoutParams aLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // 20 dp bottom margin, converted to pixels for the current screen.
                    aLayoutParams.bottomMargin = (int)DimensionPixelUtil.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F, this);
                    ImageView airIcon = (ImageView) aView.findViewById(R.id.air_icon);
                    ImageView airWarnLevel = (ImageView) aView.findViewById(R.id.air_warn_lv);
                    // The icon depends on the unit's type: one drawable for the wall-mounted type
                    // and another for the rest.
                    if (devStInfo.isGuaType()) {
                        airIcon.setImageResource(R.drawable.air_trans);
                    } else {
                        airIcon.setImageResource(R.drawable.air_vertical);
                    }

                    TextView airName = (TextView) aView.findViewById(R.id.air_name);
                    airName.setText(devStInfo.nickName);

                    airWarnLevel.setImageResource(R.drawable.right_button_arrow);

                    ImageButton airbg = (ImageButton) aView.findViewById(R.id.air_bg);
                    // The MAC is stored as the button's tag, so the click handler reads which unit
                    // was tapped from the view itself.
                    airbg.setTag(devStInfo.mac);
                    airbg.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String mac = v.getTag().toString();
                            Intent i = new Intent(context, SetAirEditor.class);
                            i.putExtra("mac", mac);
                            startActivity(i);
                        }
                    });
                    content.addView(aView, aLayoutParams);
                }
            }

        }
    }


    @Override
    protected void findViewById() {
        backBtn = (Button) findViewById(R.id.title_child_left);
        addAirCondition = (Button) findViewById(R.id.title_child_right);
        content = (LinearLayout) findViewById(R.id.content);

    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.layout_setting_air);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_child_left: {
                this.finish();
            }
            break;
            case R.id.title_child_right: {

                // The limit counts units across all groups; for example, groups of 10 and 6 give
                // airSize 16, so adding is refused.
                if (airSize >= 16) {
                    dialog = new AlertDialog.Builder(this);
                    dialog.setMessage("可操作空调已经达到上限(16台)，无法继续添加");
                    dialog.setNegativeButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }

                            }
                    );
                    dialog.show();
                } else {
                    // 空调分组编辑过程中，新添加的空调
                    if (! app.isInValidGroup()) {
                        // tempGroupList now refers to the same list object as gloableGroupList; it
                        // is not a copy.
                        app.tempGroupList = app.gloableGroupList;
                    } else {
                        app.tempGroupList = null;
                    }
                    Intent addAirIntent = new Intent(this, SetAirManageAdd.class);
                    startActivity(addAirIntent);
                }
            }
            break;
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("finish", "SetAirMan...");
    }

}
