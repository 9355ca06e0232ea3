/*
 * Edits one bound air conditioner, found in the app state by the "mac" extra: it shows its name,
 * group and city, and lets the user change the city, change the group or unbind it. City and group
 * choices come from SelectCityActivity and AirSelectGroup started for a result and are applied in
 * onActivityResult; the city change is also sent to the server. Unbinding asks for confirmation,
 * sends the request with the current session, and on success removes the device locally and closes
 * the screen. All handlers read the shared dev field set in processLogic.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.City;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.bean.Result;
import com.galdarix.internet.conditioner.app.dao.HaierCityDao;

import java.io.InputStream;

public class SetAirEditor extends BaseActivity implements View.OnClickListener {
    /**
     * Matched against the result code, not the request code: SelectCityActivity returns with
     * result code 5.
     */
    private static final int SELECTCITYACTIVITY_RESULTCODE = 5;
    /**
     * Used as the request code for AirSelectGroup; its result is accepted only together with
     * RESULT_OK.
     */
    private static final int RESULTCODE_BOUND_AIRGROUP = 6;
    private Button mLeftButton;
    private Button unBind;
    private ImageButton mSelectAddress;
    private ImageButton mBoundAirGroup;
    private ImageButton mUpSelectAir;
    private ImageButton mDownSelectAir;
    private TextView mAddress;
    private TextView mAirName;
    private TextView mAirGroup;
    private ImageView mTransHook;
    private ImageView mVerticalHook;
    private DevStInfo dev;
    private AlertDialog.Builder builder;
    private TextView verticalText;
    private TextView transText;

    @Override
    protected void findViewById() {
        mLeftButton = (Button) findViewById(R.id.title_child_left);
        unBind = (Button) findViewById(R.id.air_unbind);
        mSelectAddress = (ImageButton) findViewById(R.id.set_air_selectaddress);
        mBoundAirGroup = (ImageButton) findViewById(R.id.bound_air_group);
        mUpSelectAir = (ImageButton) findViewById(R.id.air_editor_up);
        mDownSelectAir = (ImageButton) findViewById(R.id.air_editor_down);
        mAddress = (TextView) findViewById(R.id.air_address);
        mAirName = (TextView) findViewById(R.id.air_name);
        mAirGroup = (TextView) findViewById(R.id.air_group_name);
        mTransHook = (ImageView) findViewById(R.id.air_trans_hook);
        mVerticalHook = (ImageView) findViewById(R.id.air_vertical_hook);
        verticalText = (TextView) findViewById(R.id.air_editor_text_vertical);
        transText = (TextView) findViewById(R.id.air_editor_text_trans);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.layout_setting_air_editor);
    }

    @Override
    protected void processLogic() {
        // One builder serves the unbind dialog; each tap on unbind resets its message and buttons
        // and shows a new dialog.
        builder = new AlertDialog.Builder(this);
        mLeftButton.setOnClickListener(this);
        mSelectAddress.setOnClickListener(this);
        unBind.setOnClickListener(this);
        mBoundAirGroup.setOnClickListener(this);
        // The up and down buttons get images only; no click listener is set on them.
        mUpSelectAir.setBackgroundResource(R.drawable.entry_up_tag);
        mDownSelectAir.setBackgroundResource(R.drawable.entry_down_tag);
        String mac = getIntent().getStringExtra("mac");
        // dev stays null when no device matches the mac, and the labels then keep their layout
        // defaults.
        dev = app.getDevByMac(mac);
        if (dev != null) {
            mAirName.setText(dev.nickName);
            mAirGroup.setText(dev.groupName);
            try {
                // Any exception from the city-name lookup is printed and leaves the address label
                // unchanged; name and group are already set.
                mAddress.setText(HaierCityDao.getCityNameById(dev.city));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Exactly one of the two hook images is made visible, chosen by dev.isGuaType().
            if (dev.isGuaType()) {
                mTransHook.setVisibility(View.VISIBLE);
            } else {
                mVerticalHook.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_child_left:
            finish();
            break;
        case R.id.bound_air_group:
            Intent intent = new Intent(SetAirEditor.this, AirSelectGroup.class);
            intent.putExtra("dev", dev);
            startActivityForResult(intent, RESULTCODE_BOUND_AIRGROUP);
            break;
        case R.id.set_air_selectaddress:
            intent = new Intent(SetAirEditor.this, SelectCityActivity.class);
            // Started with request code 5, but onActivityResult picks the city branch by result
            // code only.
            startActivityForResult(intent, SELECTCITYACTIVITY_RESULTCODE);
            break;
        case R.id.air_unbind:
            builder.setMessage("确定解除该空调绑定吗？");
            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request carries the login session and the device mac; nothing
                            // changes locally until the server answers.
                            RequestSender.sendUnBindDevice(context, app.loginInfo.getSession(), 
                                    dev.mac, new ReqDataTask.RequestInterface() {
                                        
                                        @Override
                                        public void onReqSuccess(InputStream result) {
                                            try {
                                                Result rs = Result.parse(result);
                                                if(rs.OK()){
                                                    // Local removal happens only after rs.OK(); a non-OK
                                                    // result leaves the device and this screen as they
                                                    // are, with no message.
                                                    app.deleteDevByMac(dev.mac);
                                                    // When no child device is left, LoginActivity is
                                                    // started with the activities above it cleared and
                                                    // app.release() is called; finish() runs in both
                                                    // cases.
                                                    if(app.getChildCount()==0){
                                                        Intent i = new Intent(SetAirEditor.this, LoginActivity.class);
                                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(i);
                                                        app.release();
                                                    }
                                                    finish();
                                                }
                                            } catch (AppException e) {
                                                e.printStackTrace();
                                                e.makeToast(context);
                                            }
                                        }
                                        
                                        @Override
                                        public void onReqError(AppException appException) {
                                            appException.makeToast(context);
                                        }
                                    });
                        }
                    });
            builder.show();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == SELECTCITYACTIVITY_RESULTCODE) {
            // SelectCityActivity sets code 5 only together with an Intent carrying "city".
            final City city = (City) data.getSerializableExtra("city");
            // The label shows the new city immediately. dev.city and dev.province change only when
            // the server returns OK; a server or network error puts the old city back on the
            // label and tells the user.
            final CharSequence oldCityName = mAddress.getText();
            mAddress.setText(city.cityName);
            RequestSender.sendChangeCity(context, app.loginInfo.getSession(), dev.mac,
                    city.provinceId, city.cityId, new ReqDataTask.RequestInterface() {
                        
                        @Override
                        public void onReqSuccess(InputStream in) {
                            try {
                                Result rs = Result.parse(in);
                                if(rs.OK()){
                                    // Both ids are stored on dev as strings, converted by string
                                    // concatenation.
                                    dev.city = city.cityId + "";
                                    dev.province = city.provinceId + "";
                                } else {
                                    mAddress.setText(oldCityName);
                                    showMessage(rs.getErrorMessage());
                                }
                            } catch (AppException e) {
                                e.printStackTrace();
                                e.makeToast(context);
                            }
                        }
                        
                        @Override
                        public void onReqError(AppException appException) {
                            mAddress.setText(oldCityName);
                            appException.makeToast(context);
                        }
                    });
        }
        // This branch is independent of the city branch and needs both RESULT_OK and request code
        // 6.
        if (resultCode == Activity.RESULT_OK
                && requestCode == RESULTCODE_BOUND_AIRGROUP) {
            String groupId = data.getStringExtra("group_id");
            // The chosen group is looked up in app state by the "group_id" extra, its name is
            // copied to dev and the label, and app.removeEmptyGroup() is called afterwards.
            Group group = app.getGroupById(groupId);
            dev.groupName = group.getGroupName();
            mAirGroup.setText(group.getGroupName());
            app.removeEmptyGroup();
        }
        // The superclass handler runs last, after both branches.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
