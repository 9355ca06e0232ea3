/*
 * Lists every device in the app's global groups for one user, with a hook mark beside those bound
 * to that user, and lets the user bind or unbind each device. Tapping a row sends an assign or
 * unassign request through RequestSender. On success the request updates the devs list and the
 * hook, so the hook's visibility is both the display and the selected state. Tapping the arrow of
 * a bound device opens SetAuthorityFunction, and its result becomes one or two function-permission
 * requests. finish always returns devs and the user id to the caller as RESULT_OK.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask.RequestInterface;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.DevUserBoundInfo;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.bean.Result;
import com.galdarix.internet.conditioner.app.common.DimensionPixelUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 指定或解除空调使用权限
 */
public class SetAuthorityAssign extends BaseActivity implements OnClickListener {
	private Button mLeftButton;
	private LinearLayout parentLayout;
	/**
	 * Devices currently bound to userId; it starts as the caller's list and is edited after each
	 * successful assign or unassign.
	 */
	private ArrayList<DevUserBoundInfo> devs;
	private String userId = null;
	/**
	 * Keeps repeated network errors from stacking dialogs; it is cleared when the dialog is
	 * dismissed or cancelled.
	 */
	private boolean isShow = false;
	/**
	 * One dialog builder is reused for every message, and each use sets its title, message and
	 * buttons again.
	 */
	private Builder alert;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void processLogic() {
		Intent intent = getIntent();
		alert = new Builder(context);
		// devs and userId must be read before inflateMemberList, which uses devs to set the
		// initial hooks.
		devs = (ArrayList<DevUserBoundInfo>) intent.getSerializableExtra("devs");
		userId = intent.getStringExtra("uid");
		mLeftButton.setOnClickListener(this);
		inflateMemberList();
	}
	
	private void inflateMemberList() {
		List<Group> groupList = app.gloableGroupList;
		// Builds one row per device in every group, so a device appears even when it is not bound
		// to this user.
		for (Group group : groupList) {
			for (final DevStInfo dev : group.getDevList()) {
				RelativeLayout member = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_family_member1, null);
				int height = (int) DimensionPixelUtil.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 45, this);
				LinearLayout.LayoutParams parmas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				parmas.leftMargin = (int) DimensionPixelUtil.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 15, this);
				parmas.rightMargin = (int) DimensionPixelUtil.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 15, this);
				parmas.topMargin = (int) DimensionPixelUtil.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 15, this);

				final ImageView hook = (ImageView) member.findViewById(R.id.id_hook);
				((ImageButton) member.findViewById(R.id.id_item)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The hook holds the state: invisible means unbound, so a tap asks to
						// assign, and visible means bound, so a tap asks to unassign. The hook
						// changes only after the server confirms.
						if (hook.getVisibility() == View.INVISIBLE) {
							onDevSelected(dev, hook);
						} else if (hook.getVisibility() == View.VISIBLE) {
							onDevUnselected(dev, hook);
						}
					}
				}); 
				// Sets the initial hook, shown when the device's mac appears in devs.
				if (isDevMatch(dev.mac)) {
					hook.setVisibility(View.VISIBLE);
				} else {
					hook.setVisibility(View.INVISIBLE);
				}
				if (dev.isGuaType()) {
					((ImageView) member.findViewById(R.id.id_air_icon)).setImageResource(R.drawable.air_trans);
				} else {
					((ImageView) member.findViewById(R.id.id_air_icon)).setImageResource(R.drawable.air_vertical);
				}
				((TextView) member.findViewById(R.id.id_air_name)).setText(dev.nickName);				
		
				((ImageView) member.findViewById(R.id.id_next_arrow)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Function permissions can be edited only for a device already bound to
						// this user; otherwise an error message is shown.
						if(hook.getVisibility() == View.VISIBLE){
							Intent intent = new Intent(SetAuthorityAssign.this, SetAuthorityFunction.class);
							intent.putExtra("mac", dev.mac);
							intent.putExtra("userid", userId);
							// Request code 10; onActivityResult does not check it and accepts any
							// OK result that carries data.
							startActivityForResult(intent, 10);
						}else{
							showMessage("ERROR" , R.string.string_msg_assign_authority_error);
						}
					}
				});
				parentLayout.addView(member, parmas);
			}
		}
	}

	private void onDevSelected(final DevStInfo dev, final ImageView hook) {
		// Without a user id no request is sent and the tap does nothing.
		if (userId != null) {
			RequestSender.assignEquipment(SetAuthorityAssign.this, app.loginInfo.getSession(), dev.mac, userId,
					new RequestInterface() {
						@Override
						public void onReqSuccess(InputStream result) {
							try {
								Result rs = Result.parse(result);
								if (rs.OK()) {
									// Adds the record locally so that finish() returns it to the
									// caller.
									devs.add(new DevUserBoundInfo(userId, dev.mac, dev.nickName));
									hook.setVisibility(View.VISIBLE);
								} else {
									showMessage("指定空调权限失败：" + rs.getErrorMessage());
								}
							} catch (AppException e) {
								e.printStackTrace();
								e.makeToast(SetAuthorityAssign.this);
							}
						}
						
						@Override
						public void onReqError(AppException e) {
							e.printStackTrace();
							e.makeToast(SetAuthorityAssign.this);
						}
			});
		}
	}
	
	private void onDevUnselected(final DevStInfo dev, final ImageView hook) {
		if (userId != null) {
			RequestSender.unassignEquipment(SetAuthorityAssign.this, app.loginInfo.getSession(), dev.mac, userId, 
					new RequestInterface() {	
						@Override
						public void onReqSuccess(InputStream result) {
							try {
								Result rs = Result.parse(result);
								if (rs.OK()) {
									// getDevUserBoundInfo returns the first entry with this mac,
									// or null when none matches.
									devs.remove(getDevUserBoundInfo(dev.mac));
									hook.setVisibility(View.INVISIBLE);
								}
							} catch (AppException e) {
								e.printStackTrace();
								e.makeToast(SetAuthorityAssign.this);
							}
						}
						
						@Override
						public void onReqError(AppException e) {
							e.printStackTrace();
							e.makeToast(SetAuthorityAssign.this);
						}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// SetAuthorityFunction sets RESULT_OK only when the function set changed, so an unchanged
		// screen causes no request here.
		if(resultCode == RESULT_OK&&data!=null){
			String select = data.getStringExtra("select");
			String unSelect = data.getStringExtra("unselect");
			final String mac = data.getStringExtra("mac");
			
			// Both requests below share this callback; a non-OK reply shows the server's error
			// message in a dialog.
			RequestInterface  reqInter = new RequestInterface() {
				
				@Override
				public void onReqSuccess(InputStream result) {
					try {
						Result rs = Result.parse(result);
						if (!rs.OK()) {
							alert.setTitle("提示");
							alert.setMessage(rs.getErrorMessage());
							alert.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							alert.show();
						}
					} catch (AppException e) {
						e.printStackTrace();
						e.makeToast(context);
					}
				}
				
				@Override
				public void onReqError(AppException e) {
					// When an error dialog is already flagged as shown, a second error only resets
					// the flag and shows no new dialog.
					if (!isShow) {
						isShow =true;
						alert.setTitle("提示");
						alert.setMessage(R.string.network_not_connected);
						alert.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isShow =false;
							}
						});
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								isShow =false;
							}
						});
						alert.show();
					}else {
						isShow=false;
					}
				}
			};
			
			// Newly granted ids are sent with true and revoked ids with false, and an empty string
			// skips that request. For example, select "a,b" with unselect "" sends a single
			// request.
			if(!TextUtils.isEmpty(select)){
				RequestSender.sendOperMainFun(context,app.loginInfo.getSession(), mac, userId, select, true, reqInter);
			}
			if(!TextUtils.isEmpty(unSelect)){
				RequestSender.sendOperMainFun(context,app.loginInfo.getSession(), mac, userId, unSelect,false, reqInter);
			}
		}
	}
	
	/**
	 * Linear scan by mac; it runs once per row, so the cost grows with the number of rows times
	 * the number of bound devices.
	 */
	private boolean isDevMatch(String devMac) {
		for (DevUserBoundInfo dev : devs) {
			if (devMac.equals(dev.mac)) {
				return true;
			}
		}
		return false;
	}

	private DevUserBoundInfo getDevUserBoundInfo(String devMac) {
		for (DevUserBoundInfo dev : devs) {
			if (devMac.equals(dev.mac)) {
				return dev;
			}
		}
		return null;
	}

	@Override
	protected void findViewById() {
		mLeftButton = (Button)this.findViewById(R.id.title_child_left);
		parentLayout = (LinearLayout) findViewById(R.id.id_parent);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_authority_assign);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		}
	}
	
	/**
	 * Every call to finish, including the one from the title button, returns RESULT_OK with the
	 * edited devs and uid, which the caller merges into its data.
	 */
	@Override
	public void finish() {
		Intent callbackIntent = new Intent();
		callbackIntent.putExtra("devs", devs);
		callbackIntent.putExtra("uid", userId);
		setResult(RESULT_OK , callbackIntent);
		super.finish();
	}

}
