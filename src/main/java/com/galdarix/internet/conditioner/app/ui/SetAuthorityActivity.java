/*
 * Shows one row per family member with the number of devices bound to that member, and opens
 * either the per-member device screen or the sub-user screen. processLogic wires the title buttons
 * and fetches the members through RequestSender. The parsed FamilyMember is kept in a field and
 * drives inflateMemberList. When the device screen returns OK, its edited device list is merged
 * into that FamilyMember and the rows are rebuilt locally. When the sub-user screen returns OK,
 * the whole member list is fetched again.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask.RequestInterface;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.DevUserBoundInfo;
import com.galdarix.internet.conditioner.app.bean.FamilyMember;
import com.galdarix.internet.conditioner.app.common.DimensionPixelUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 设定用户对设备的权限
 */
public class SetAuthorityActivity extends BaseActivity implements OnClickListener {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell the two
	 * child screens apart.
	 */
	private static final int EXTRA_SETAUTHORITY_ASSIGN = 1;
	private static final int EXTRA_SETAUTHORITY_SUBUSER = 9;
	/**
	 * Holds the last parsed member data and is updated in place by onActivityResult, so it must be
	 * loaded before a device-screen result arrives.
	 */
	private FamilyMember familyMember;
	private Button mLeftButton;
	private Button mRightButton;
	private LinearLayout parentLayout;
	
	
	@Override
	protected void processLogic() {
		mLeftButton.setOnClickListener(this);
		mRightButton.setOnClickListener(this);
		getFamilyUser();
	}
	
	private void getFamilyUser() {
		RequestSender.getFamilyUser(this, app.loginInfo.getSession(),
				new RequestInterface() {
					@Override
					public void onReqSuccess(InputStream result) {
						try {
							// A parse failure raises AppException, which leaves familyMember
							// unchanged and the rows not rebuilt; the error is shown as a toast.
							familyMember = XMLParserUtil.parseFamilyMember(result);
							inflateMemberList(familyMember);
						} catch (AppException e) {
							e.makeToast(SetAuthorityActivity.this);
						}
					}
					
					@Override
					public void onReqError(AppException e) {
						e.makeToast(SetAuthorityActivity.this);
					}
					
		});
	}
	
	private void inflateMemberList(final FamilyMember familyMember) {
		// Clearing first lets this run again after an update without duplicating rows.
		parentLayout.removeAllViews();
		Map<String, ArrayList<DevUserBoundInfo>> userDevMap = familyMember.getUserDevMap();
		// Builds one row per user id key, in the map's iteration order.
		for (Entry<String, ArrayList<DevUserBoundInfo>> entity : userDevMap.entrySet()) {
			final String uid = entity.getKey();
			int devAmount = familyMember.getDevAmount(uid);
			RelativeLayout member = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_family_member, null);
			member.setTag(uid);
			
			// Converts a 45dp row height and 15dp margins to pixels for the screen density.
			int height = (int) DimensionPixelUtil.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 45, this);
			LinearLayout.LayoutParams parmas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			parmas.leftMargin = (int) DimensionPixelUtil.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 15, this);
			parmas.rightMargin = (int) DimensionPixelUtil.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 15, this);
			parmas.topMargin = (int) DimensionPixelUtil.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 15, this);
			
			((TextView) member.findViewById(R.id.id_user_name)).setText(uid);
			((TextView) member.findViewById(R.id.id_dev_amount)).setText(devAmount + "台");
			ImageButton imageButton = (ImageButton) member.findViewById(R.id.id_authority_ll);
			imageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SetAuthorityActivity.this, SetAuthorityAssign.class);
					// Passes this member's id and only this member's bound devices.
					intent.putExtra("uid", uid);
					intent.putExtra("devs", familyMember.getDevListByUid(uid));
					// The child screen sends the edited list back under the same "devs" and "uid"
					// keys that onActivityResult reads.
					startActivityForResult(intent, EXTRA_SETAUTHORITY_ASSIGN);
				}
			});
			
			parentLayout.addView(member, parmas);
		}
	}

	@Override
	protected void findViewById() {
		mLeftButton = (Button)this.findViewById(R.id.title_child_left);
		mRightButton = (Button)this.findViewById(R.id.title_child_right);
		parentLayout = (LinearLayout) findViewById(R.id.id_parent);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_authority);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Replaces this user's device list with the one from the device screen and redraws the
		// rows without another network request.
		if (resultCode == RESULT_OK && EXTRA_SETAUTHORITY_ASSIGN == requestCode) {
			@SuppressWarnings("unchecked")
			ArrayList<DevUserBoundInfo> devs = (ArrayList<DevUserBoundInfo>) data.getSerializableExtra("devs");
			String userId = data.getStringExtra("uid");
			familyMember.updateUserDevMap(userId, devs);
			inflateMemberList(familyMember);
		}
		// Sub-user changes can add or remove members, so the member list is fetched again from the
		// server.
		if (resultCode == RESULT_OK && EXTRA_SETAUTHORITY_SUBUSER == requestCode) {
			getFamilyUser();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.title_child_right:
			Intent intent = new Intent(SetAuthorityActivity.this, SetAuthoritySubUser.class);
			startActivityForResult(intent, EXTRA_SETAUTHORITY_SUBUSER);
			break;
		}
	}

}
