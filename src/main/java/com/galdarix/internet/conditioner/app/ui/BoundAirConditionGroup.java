/*
 * Lets the user pick a group for the air conditioner being configured, sends that device its
 * network settings through the native SDK, and on success records the device under the chosen
 * group in per-user stored bindings. processLogic builds the list of groups from stored groups and
 * from group names found in stored bindings, and onActivityResult appends groups created on the
 * add-group screen. Confirming reads the adapter's checked index, asks the user again, then
 * connectionAir calls the SDK on a worker thread and posts ERROR_OK or ERROR_OTHER to handler. The
 * handler relies on the group field set during that click, so the click must happen before the
 * result arrives.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.adapter.GroupAdapter;
import com.galdarix.internet.conditioner.app.bean.Dev;
import com.galdarix.internet.conditioner.app.bean.DevBind;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.widget.ProgressDialog;
import com.galdarix.internet.conditioner.jni.uwtSdk;
import com.itotem.loghandler.Log;

import java.util.ArrayList;

public class BoundAirConditionGroup extends BaseActivity implements View.OnClickListener {
	private final String TAG = BoundAirConditionGroup.class.getSimpleName();
	private ListView mGroupLv;
	private RelativeLayout mAddGroup;
	private GroupAdapter adapter;
	private Button backBtn;
	
	private SharedPreferencesUtil spUtil;
	
	private ProgressDialog mDialog;
	/**
	 * Chosen group, set when confirm is pressed and read later by the handler to decide which
	 * binding receives the device.
	 */
	private Group group;
	
	private AlertDialog.Builder alert;
	private Button mConfirm;
	/**
	 * Rows shown by the adapter; the same list object is also published as app.tempGroupList, so
	 * changes here show up there too.
	 */
	private ArrayList<Group> groups;
	
	/**
	 * Used as the request code, but onActivityResult compares it with the result code, so the
	 * add-group screen must return this value as its result code.
	 */
	private static final int RESULT_CODE = 10;
	/**
	 * Message codes the worker thread sends to the handler, one for each SDK result string it
	 * recognises.
	 */
	protected static final int ERROR_OK = 0x02;
	protected static final int ERROR_OTHER = 0x03;
	

	@Override
	protected void processLogic() {
		mAddGroup.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		mConfirm.setOnClickListener(this);
		spUtil = SharedPreferencesUtil.getInstance(this);
		mDialog = new ProgressDialog(context);
		
		groups = new ArrayList<Group>();
		
		//之前保存在本地的分组内容重新展示
		app.gloableGroupList = spUtil.restoreSerializable(app.user.getUserName());
		if(app.gloableGroupList != null && app.gloableGroupList.size() > 0){
			for (Group group : app.gloableGroupList) {
				// Any group named like the default group string is left out of the list.
				if(!getString(R.string.default_group_name).equals(group.getGroupName())){
					groups.add(group);
				}
			}
			// Groups recovered only from binding names get an empty id, and isExist keeps a name
			// from being listed twice.
			ArrayList<DevBind> haveBound = spUtil.restoreSerializable4DevBind(app.user.getUserName());
			if(haveBound != null && haveBound.size() > 0){
				for (int i = 0; i < haveBound.size(); i++) {
					Group group = new Group();
					group.setGroupName(haveBound.get(i).groupName);
					group.setId("");
					if(!isExist(group)){
						groups.add(group);
					}
				}
			}
		}
		
		// This second pass runs even when no stored groups exist. For example, with no stored
		// groups and one binding named "Bedroom", the block above is skipped and "Bedroom" is
		// added here, with no id.
		ArrayList<DevBind> tempDevBind = spUtil.restoreSerializable4DevBind(app.user.getUserName());
		if(tempDevBind != null && tempDevBind.size() > 0){
			for (DevBind devBind : tempDevBind) {
				boolean isExist = false;
				for (Group group : groups) {
					if(group.getGroupName().equals(devBind.groupName)){
						isExist = true;
					}
				}
				if(!isExist){
					Group group = new Group();
					group.setGroupName(devBind.groupName);
					groups.add(group);
				}
			}
		}
		
		app.tempGroupList = groups;
		
		adapter = new GroupAdapter(context, groups);
		mGroupLv.setAdapter(adapter);
	}
	
	/**
	 * Matches by name only and stops at the first hit; every list entry needs a non-null name.
	 */
	private boolean isExist(Group group){
		boolean isExist = false;
		for (Group groupItem : groups) {
			if(groupItem.getGroupName().equals(group.getGroupName())){
				isExist = true;
				return isExist;
			}
		}
		return isExist;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void findViewById() {
		backBtn = (Button) findViewById(R.id.title_child_left);
		mAddGroup = (RelativeLayout) findViewById(R.id.bound_addgroup);
		mGroupLv = (ListView)findViewById(R.id.bound_group);
		mConfirm = (Button)findViewById(R.id.title_child_right);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_bound_boundgroup);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
			
		case R.id.title_child_right:
			//绑定
			Integer hookNum = -1;
			try {
				// getHookNum gives the checked row index; if reading the group throws, the catch
				// keeps the index as read, so the check below still decides which dialog appears.
				hookNum = adapter.getHookNum();
				Log.i(TAG, "hookNum:"+hookNum);
				if(hookNum != -1 || hookNum != null){
					group = groups.get(hookNum);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(group == null){
				group = new Group();
			}
			// A negative index means no row is checked; the prompt dialog only informs and does
			// nothing else.
			if(hookNum < 0){
				alert = new AlertDialog.Builder(this);
				alert.setTitle("空调匹配");
				alert.setMessage("请为空调选择组");
				alert.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				alert.show();
			}else if(hookNum >= 0){
				group = groups.get(hookNum);
				alert = new AlertDialog.Builder(this);
				alert.setTitle("空调配置");
				alert.setMessage("是否将空调配置到选择的组");
				alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				// The progress dialog shown here is dismissed by the handler once the SDK answers.
				alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(mDialog != null && !mDialog.isShowing()){
							mDialog.show();
						}
						connectionAir();
					}
				});
				alert.show();
			}
			
			break;

		case R.id.bound_addgroup:
			//去添加组
			Intent intent = new Intent(this, BoundAirConditionAddGroup.class);
			// The new group comes back through onActivityResult.
			startActivityForResult(intent, RESULT_CODE);
			break;
		default:
			break;
		}
	}

	// Builds the comma-separated device configuration and hands it to the SDK
	private void connectionAir() {
		// The fields go in a fixed order: type, DHCP flag 1, four zeroed address fields, device
		// name, empty room and password, Wi-Fi name and password, server host, then a literal
		// port. Each field except the last ends with a comma, so 13 fields result, e.g. type T,
		// name N, Wi-Fi W/P and host H give "T,1,0,0,0,0,N,,,W,P,H,56801".
		StringBuffer sb = new StringBuffer();
		String typeId="";
		String useDhcp = "";
		String ip="";
		String mask="";
		String gw="";
		String dns="";
		String nickName="";
		String roomName="";
		String password="";
		String ap_sid="";
		String ap_password="";
		String server_domain="";
		String server_port="";
		typeId = app.devInfo.type+",";
		useDhcp = "1,";
		ip = "0,";
		mask = "0,";
		gw = "0,";
		dns = "0,";
		nickName = app.devInfo.name+",";
		roomName = ",";
		password = ",";
		ap_sid = app.wifiName+",";
		ap_password = app.wifiPassword+",";
		server_domain = app.loginInfo.getIp()+",";
		server_port = "56801";
		
		sb.append(typeId);
		sb.append(useDhcp);
		sb.append(ip);
		sb.append(mask);
		sb.append(gw);
		sb.append(dns);
		sb.append(nickName);
		sb.append(roomName);
		sb.append(password);
		sb.append(ap_sid);
		sb.append(ap_password);
		sb.append(server_domain);
		sb.append(server_port);

		// The SDK call runs off the main thread. Only the exact strings "ERROR_OK" and
		// "ERROR_OTHER" post a message; any other result sends nothing to the handler.
		new Thread(){
			public void run() {
				String set_devInfo = uwtSdk.getInstance().set_devInfo(sb.toString());
				Log.i(TAG, "Bound data result:"+set_devInfo);
				Message msg = Message.obtain();
				if("ERROR_OK".equals(set_devInfo)){
					msg.what = ERROR_OK;
					handler.sendMessage(msg);
				}else if("ERROR_OTHER".equals(set_devInfo)){
					msg.what = ERROR_OTHER;
					handler.sendMessage(msg);
				}
			};
		}.start();
	}
	
	/**
	 * Built on the main thread when the activity is created, so handleMessage runs on the UI
	 * thread, where dialogs and preferences can be touched.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERROR_OK:
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				
				// Bindings are reloaded from storage rather than reused from processLogic, and the
				// device record is keyed by the device MAC.
				ArrayList<DevBind> devBind = spUtil.restoreSerializable4DevBind(app.user.getUserName());
				DevBind bind = new DevBind();
				Dev dev = new Dev();
				dev.setId(app.devInfo.mac);
				dev.name = app.devInfo.name;
				dev.mname = app.devInfo.type;
				dev.province = app.devInfo.province;
				dev.city = app.devInfo.city;
				boolean flagDevBind = false;
				boolean flagDev = false;
				if(devBind != null && devBind.size() > 0){
					// First, this device is taken out of every binding, so it ends up in exactly
					// one group after the steps below.
					for (int i = 0; i < devBind.size(); i++) {
						DevBind devBindItem = devBind.get(i);
						for (int j = 0; j < devBindItem.devs.size(); j++) {
							Dev devInfoItem = devBindItem.devs.get(j);
							if(devInfoItem.getId().equals(dev.getId())){
								devBindItem.devs.remove(j);
							}
						}
					}
					// Then it is added to the binding whose name equals the chosen group, and
					// flagDev notes that a match was found. Each mismatch fills bind with the
					// chosen group's name and id.
					for (DevBind devBindEntry : devBind) {
						if(devBindEntry.groupName.equals(group.getGroupName())){
							for (Dev devInfo : devBindEntry.devs) {
								if(devInfo.getId().equals(dev.getId())){
									flagDevBind = true;
								}
							}
							if(!flagDevBind){
								devBindEntry.addDev(dev);
							}
							
							flagDev = true;
						}else{
							bind.groupName = group.getGroupName();
							bind.setId(group.getId());
						}
					}
					// If no binding has the chosen group's name, a new binding holding only this
					// device is appended.
					if(!flagDev){
						bind.addDev(dev);
						devBind.add(bind);
					}
				}else{
					// With no stored bindings, the list starts with a single binding for the
					// chosen group.
					devBind = new ArrayList<DevBind>();
					bind.groupName = group.getGroupName();
					bind.setId(group.getId());
					bind.addDev(dev);
					devBind.add(bind);
				}
				
				// Removes bindings left with no devices by the removal step, so groups whose last
				// device moved away are not saved.
				for (int i = 0; i < devBind.size(); i++) {
					DevBind removeDevBind = devBind.get(i);
					if(removeDevBind.devs == null || removeDevBind.devs.size() == 0){
						devBind.remove(i);
					}
				}
				spUtil.saveSerializable4DevBind(app.user.getUserName(), devBind);
				
				// Not cancelable, so the user must choose between going back to login and
				// configuring another unit.
				alert = new AlertDialog.Builder(BoundAirConditionGroup.this);
				alert.setCancelable(false);
				alert.setTitle("空调匹配");
				alert.setMessage("配置成功。上传绑定信息请选择网络之后点击[确定]按钮，继续配置请选择其他海尔物联网空调网络，之后点击[继续添加]按钮。");
				alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// CLEAR_TOP returns to an existing login screen in the task and drops the
						// screens above it; the shared group list is then cleared.
						Intent intent = new Intent(BoundAirConditionGroup.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						
						if(groups != null || groups.size() > 0){
							groups.clear();
							groups = null;
						}
						if(app.tempGroupList != null || app.tempGroupList.size() > 0){
							app.tempGroupList.clear();
							app.tempGroupList = null;
						}
					}
				});
				alert.setNegativeButton("继续添加", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						alert = new AlertDialog.Builder(BoundAirConditionGroup.this);
						alert.setCancelable(false);
						alert.setTitle("提示");
						alert.setMessage("请到“无线局域网”中选择其他需要配置的“Haier-uAC”");
						alert.setPositiveButton("已选择网络", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Opens the device-add screen and closes this one.
								Intent intent = new Intent(BoundAirConditionGroup.this, SetAirManageAdd.class);
								startActivity(intent);
								finish();
							}
						});
						alert.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(BoundAirConditionGroup.this, LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								
								if(groups != null || groups.size() > 0){
									groups.clear();
									groups = null;
								}
								if(app.tempGroupList != null || app.tempGroupList.size() > 0){
									app.tempGroupList.clear();
									app.tempGroupList = null;
								}
							}
						});
						alert.show();
						
					}
				});
				alert.show();
				break;

			case ERROR_OTHER:
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				showMessage("空调配置", "配置出错，请到“无线局域网”中检查与“Haier-uAC”的网络连接是否正常");
				break;
				
			default:
				break;
			}
			
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, so any request that returns RESULT_CODE lands here.
		if(RESULT_CODE == resultCode){
			Log.i(TAG, "Activity result and get data");
			// data must be non-null and carry a serializable "group" extra.
			Group group = (Group) data.getSerializableExtra("group");
			groups.add(group);
			adapter.setNewGroup(group);
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
