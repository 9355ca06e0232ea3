/*
 * Main settings screen. It shows the user name, the message-reminder toggle and the group or
 * single control mode, reading the toggle and mode from SharedPreferencesUtil, and it opens the
 * account, device, about, introduction and help screens. Tapping a control mode saves it along
 * with the selected device. Logout asks for confirmation, tells the server, then closes the parent
 * activity, turns off auto-login, opens the login screen and stops RemoteSocketService. While
 * app.isVirtual is set, the account and device screens are refused with a message.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.service.RemoteSocketService;

import java.io.InputStream;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private Button mLogout;
	private ImageButton mUserManager;
	private ImageButton mAirManage;
	private ImageButton mAout;
	private ImageButton mIntroduce;
	private ImageButton mHelp;
	private ToggleButton mSetting_message;

	private ImageButton mGroupControl;
	private ImageButton mSingleControl;

	private ImageView mIvGroupChildHook;
	private ImageView mIvSingleChildHook;

	private AlertDialog.Builder dialog;
	private TextView username;
	private boolean isGroupControl;
	private SharedPreferencesUtil spUtil;

	@Override
	protected void processLogic() {
		// Listeners are attached before spUtil is assigned. The toggle listener reads spUtil only
		// when it fires, which can first happen at setChecked below, after the assignment.
		setAllOnClickListener();
		dialog = new AlertDialog.Builder(this);

		/** 设置显示用户名 ***/
		try {
			// Wrapped so a missing user or name only prints the error, and the rest of the setup
			// still runs.
			username.setText(app.user.getUserName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		spUtil = SharedPreferencesUtil.getInstance(app);
	    // If the stored value differs from the toggle's current state, this fires the listener set
	    // earlier, which writes the same value back.
	    mSetting_message.setChecked(spUtil.getMessageToggle());
	    
		isGroupControl = spUtil.getIsControlByGroup();
		// Exactly one of the two check marks is visible, matching the stored mode; the two click
		// cases below keep the same pairing.
		if(isGroupControl){
			mIvGroupChildHook.setVisibility(View.VISIBLE);
			mIvSingleChildHook.setVisibility(View.INVISIBLE);
		}else{
			mIvGroupChildHook.setVisibility(View.INVISIBLE);
			mIvSingleChildHook.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void findViewById() {
		mUserManager = (ImageButton) findViewById(R.id.setting_usermanage);
		mAirManage = (ImageButton) findViewById(R.id.setting_air_manage);
		mAout = (ImageButton) findViewById(R.id.setting_about);
		mSetting_message = (ToggleButton)findViewById(R.id.setting_message);
		username = (TextView) findViewById(R.id.setting_usermanage_name);
		mLogout = (Button) findViewById(R.id.title_child_right);
		mHelp = (ImageButton) findViewById(R.id.setting_help);
		mIntroduce = (ImageButton) findViewById(R.id.setting_introduce);
		mGroupControl = (ImageButton) findViewById(R.id.setting_group_control);
		mSingleControl = (ImageButton) findViewById(R.id.setting_single_control);
		mIvGroupChildHook = (ImageView) findViewById(R.id.id_hook_group);
		mIvSingleChildHook = (ImageView) findViewById(R.id.id_hook_single);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.title_child_right:

			dialog = new AlertDialog.Builder(context);
			dialog.setMessage("确定要注销此用户的登录并退出系统吗？");
			dialog.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							/** 退出登录 **/
							RequestSender.sendLogout(SettingActivity.this,
									app.loginInfo.getSession(),
									app.user.getToken(),
									new ReqDataTask.RequestInterface() {
										@Override
										public void onReqSuccess(InputStream in) {
											// Success runs onLogout and then clears this user's
											// selected device and the two serialized entries
											// stored under the user name. On error only onLogout
											// runs, so those entries are kept.
											onLogout();
											// 退出登录时删除对应账户跳转至App时的默认选中设备
											spUtil.saveEnergySelectAir(app.user.getUserName(), "");
											spUtil.saveSerializable(app.user.getUserName(), null);
											spUtil.saveSerializable4DevBind(app.user.getUserName(), null);
										}

										@Override
										public void onReqError(AppException e) {
											onLogout();
										}
									});
						}
					});
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.show();

			break;

		case R.id.setting_usermanage:
			// 虚拟用户判断
			 if (app.isVirtual) {
	        	 // The break skips the Intent below, so a virtual account never opens this screen;
	        	 // the device-manager case applies the same rule.
	        	 showMessage(R.string.string_operation_forbidden_virtual_air);
	        	 break;
	         }
			intent = new Intent(this, SetUserManagerActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_air_manage:
			// 虚拟用户判断
			if (app.isVirtual) {
				showMessage(R.string.string_operation_forbidden_virtual_air);
				break;
			}
			intent = new Intent(this, SetAirManagerActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_single_control:
			// Single control stores the current device's MAC under the user name as the selected
			// device; when getCurrentDev returns null, the earlier stored selection is left
			// unchanged.
			spUtil.saveIsControlByGroup(false);
			mIvGroupChildHook.setVisibility(View.INVISIBLE);
			mIvSingleChildHook.setVisibility(View.VISIBLE);
			DevStInfo sel_dev = app.getCurrentDev();
			if(sel_dev != null){
				// 独立控制时保存当前选中的设备
				spUtil.saveEnergySelectAir(app.user.getUserName(), sel_dev.mac);
			}
			break;
		case R.id.setting_group_control:
			spUtil.saveIsControlByGroup(true);
			mIvGroupChildHook.setVisibility(View.VISIBLE);
			mIvSingleChildHook.setVisibility(View.INVISIBLE);
			// Unlike single control, this sets app.ischangeGroup and clears the stored selected
			// device instead of saving one.
			app.ischangeGroup = true;
			 //成功切换组控后自动重置默认选中项
			spUtil.saveEnergySelectAir(app.user.getUserName(), "");
			break;
		case R.id.setting_about:
			intent = new Intent(this, SettingAboutActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_introduce:
			intent = new Intent(this, SettingIntroduceActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_help:
			intent = new Intent(this, SettingHelpActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	private void onLogout() {
		Intent logOutIntent = new Intent(this, LoginActivity.class);
		// getParent requires this screen to run inside a parent activity; finishing that parent
		// closes the hosting screen before the login screen starts.
		getParent().finish();
		spUtil.saveAutoLogin(false);
		logOutIntent.putExtra("from", SettingActivity.class.getSimpleName());
		startActivity(logOutIntent);
		// The socket service is stopped on both the success and the error paths of the logout
		// request.
		Intent intent = new Intent(this, RemoteSocketService.class);
		stopService(intent);
	}

	public void setAllOnClickListener() {
		mIntroduce.setOnClickListener(this);
		mHelp.setOnClickListener(this);
		mLogout.setOnClickListener(this);
		mUserManager.setOnClickListener(this);
		mAirManage.setOnClickListener(this);
		mAout.setOnClickListener(this);
		mGroupControl.setOnClickListener(this);
		mSingleControl.setOnClickListener(this);
		mSetting_message.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					//开启信息提醒功能
					spUtil.saveMessageToggle(true);
				}else{
				   //关闭信息提醒功能
					spUtil.saveMessageToggle(false);
				}
			}
		});
	}

	/**
	 * 按键监听，不处理任何按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips Activity's default key handling and reports
		// every key as not consumed.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
