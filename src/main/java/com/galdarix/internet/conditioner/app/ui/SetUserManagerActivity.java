/*
 * Account hub screen. It shows the user name from app state at once, then requests the phone
 * number and email with sendGetUserInfo and fills them in when the reply arrives. Its tappable
 * rows open the bound-phone, change-email, change-password and authority screens, and the title's
 * left button closes it.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.User;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;

import java.io.InputStream;

public class SetUserManagerActivity extends BaseActivity implements
		View.OnClickListener {
	private Button mLeftButton;
	private ImageButton mBoundPhone;
	private ImageButton mSetEmail;
	private View mChangePwd;
	private View mAuthority;

	private TextView mUsername;
	private TextView mUserTel_tv;
	private TextView mUserEmail_tv;

	/**
	 * 进行逻辑处理
	 */
	@Override
	protected void processLogic() {
		setAllOnClick();
		// The name comes from local state, so it appears before the network reply; the phone and
		// email views keep their layout text until then.
		mUsername.setText(app.user.getUserName());

		// 发送请求获取用户手机号和邮箱地址
		RequestSender.sendGetUserInfo(SetUserManagerActivity.this,
				app.loginInfo.getSession(), true, new ReqDataTask.RequestInterface() {

					@Override
					public void onReqSuccess(InputStream result) {
						try {
							User user = XMLParserUtil.parseUserInfo(result);
							// A null email or mobile leaves the layout's default text in place
							// rather than clearing it.
							if ((user.getEmail() != null)) {
								mUserEmail_tv.setText(user.getEmail());
							}
							if (user.getMobile() != null) {
								mUserTel_tv.setText(user.getMobile());
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onReqError(AppException e) {
						// Inside this callback, this is the anonymous listener rather than the
						// activity, so the toast uses context instead.
						e.makeToast(context);
					}

				});

	}

	/**
	 * 初始化视图控件
	 */
	@Override
	protected void findViewById() {
		mBoundPhone = (ImageButton) findViewById(R.id.bound_phone);
		mSetEmail = (ImageButton) findViewById(R.id.set_email);
		mChangePwd = findViewById(R.id.set_change_pwd);
		mAuthority = findViewById(R.id.set_authority);
		mLeftButton = (Button) findViewById(R.id.title_child_left);
		mUsername = (TextView) findViewById(R.id.username_default);
		mUserTel_tv = (TextView) findViewById(R.id.usertel_default);
		mUserEmail_tv = (TextView) findViewById(R.id.useremail_default);
	}

	/**
	 * 加载布局文件
	 */
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_user);
	}

	/**
	 * View 点击回调方法
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.title_child_left:
			this.finish();
			break;

		case R.id.bound_phone:
			intent = new Intent(this, SetUserBoundPhone.class);
			startActivity(intent);
			break;
		case R.id.set_email:
			intent = new Intent(this, SetUserChangeMail.class);
			startActivity(intent);
			break;
		case R.id.set_change_pwd:
			startActivity(new Intent(this, SetUserChangePwd.class));
			break;
		case R.id.set_authority:
			startActivity(new Intent(this, SetAuthorityActivity.class));
			break;
		}
	}

	/**
	 * Each registered view is routed through onClick by its id. This must run after findViewById
	 * has set the fields.
	 */
	public void setAllOnClick() {
		mLeftButton.setOnClickListener(this);
		mBoundPhone.setOnClickListener(this);
		mSetEmail.setOnClickListener(this);
		mChangePwd.setOnClickListener(this);
		mAuthority.setOnClickListener(this);
	}

}
