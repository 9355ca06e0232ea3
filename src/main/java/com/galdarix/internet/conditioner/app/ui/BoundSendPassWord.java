/*
 * Asks for the password of the Wi-Fi network named in the "wifiName" extra and stores the name and
 * password on the application object for the later binding step. Confirming opens
 * BoundAirCondition when app.isNetLogin is set, otherwise BoundAirConditionGroup, and closes this
 * screen. A local broadcast with the finish action also closes it, so other screens can dismiss
 * it.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.Constants;

public class BoundSendPassWord extends BaseActivity implements View.OnClickListener {

	private static final String LOG = "BoundSendPassWord";
	private Button insertNetwork;
	private EditText wifiPwd;
	private TextView mWarn;
	private AlertDialog.Builder alert;
	
	private Button backButton;
	private String wifiName;
	private BroadcastReceiver mFinishReceiver;

	@Override
	protected void processLogic() {
		
		alert = new AlertDialog.Builder(context);
		
		// Without the extra, the warning text keeps its layout value and app.wifiName keeps
		// whatever it held before.
		wifiName = getIntent().getStringExtra("wifiName");
		if(wifiName != null){
			mWarn.setText("请输入“"+wifiName+"”的密码...");
			app.wifiName = wifiName;
		}
		insertNetwork.setOnClickListener(this);
		backButton.setOnClickListener(this);
		
		// Closes this screen when the local finish broadcast arrives. The receiver unregisters
		// itself before finishing; onDestroy unregisters it when the screen closes otherwise.
		mFinishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent != null && Constants.BROADCAST_ACTION_ACTIVITY_FINISH.equals(intent.getAction())){
					LocalBroadcastManager.getInstance(BoundSendPassWord.this).unregisterReceiver(mFinishReceiver);
					finish();
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mFinishReceiver, new IntentFilter(Constants.BROADCAST_ACTION_ACTIVITY_FINISH));
	}

	@Override
	protected void findViewById() {
		
		mWarn = (TextView) findViewById(R.id.bound_sendpwd_warn);
		wifiPwd = (EditText)findViewById(R.id.bound_sendpwd_password);
		// Focus goes to the password field so the user can type at once.
		wifiPwd.requestFocus();
		
		insertNetwork = (Button) findViewById(R.id.title_child_right);
		backButton = (Button) findViewById(R.id.title_child_left);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_bound_sendpwd);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		String pwd = null;
		
		switch (v.getId()) {
		case R.id.title_child_right:
			// The password is trimmed and stored even when empty; there is no length check.
			pwd = wifiPwd.getText().toString().trim();
			app.wifiPassword = pwd;
			
			// The next screen is chosen by the login mode flag, and finish() removes this screen
			// from the back stack.
			intent = new Intent(BoundSendPassWord.this, app.isNetLogin ? BoundAirCondition.class : BoundAirConditionGroup.class);
			startActivity(intent);
			finish();
			break;
		case R.id.title_child_left:
			finish();
			break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mFinishReceiver);
	}
}
