/*
 * Screen for adding a sub-user: the add button sends the typed name with the login session through
 * RequestSender.addSubUser. The reply is parsed into a Result. Success closes the screen, a failed
 * Result shows the server's error message, and an AppException is shown as a toast. The delete
 * icon clears the input and is visible only while the input has focus. Every way of closing
 * reports RESULT_OK to the caller.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.Result;

import java.io.InputStream;

public class SetAuthoritySubUser extends BaseActivity implements
		View.OnClickListener {
	private Button mLeftButton;
	private TextView mTvAdd;
	private EditText mEtContent;
	private ImageView mIvDelete;

	private AppContext mApp; // 每个应用的实例
	/**
	 * Holds the activity so the anonymous request callbacks can pass it to makeToast.
	 */
	private SetAuthoritySubUser mCtx;

	/**
	 * 进行逻辑处理
	 */
	@Override
	protected void processLogic() {
		mApp = (AppContext) getApplication();
		mCtx = this;
		mLeftButton.setOnClickListener(this);
		mTvAdd.setOnClickListener(this);
		mEtContent.setOnClickListener(this);
		mIvDelete.setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the icon's layout space, so the field does not shift
		// when focus changes.
		mEtContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mIvDelete.setVisibility(View.VISIBLE);
				} else {
					mIvDelete.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * 初始化视图控件
	 */
	@Override
	protected void findViewById() {
		mLeftButton = (Button) findViewById(R.id.title_child_left);
		mTvAdd = (TextView) findViewById(R.id.id_add);
		mEtContent = (EditText) findViewById(R.id.id_content);
		mIvDelete = (ImageView) findViewById(R.id.id_content_delete);
	}

	/**
	 * 加载布局文件
	 */
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_authority_subuser);
	}

	/**
	 * View 点击回调方法
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.id_content_delete:
			mEtContent.setText("");
			break;
		case R.id.id_add:
			addSubUser();
			break;
		}
	}

	private void addSubUser() {
		String content = mEtContent.getText().toString();
		// Only an empty string is rejected; the text is not trimmed, so a name made only of spaces
		// is still sent.
		if (content.length() == 0) {
			showMessage("必须输入用户名");
		} else {
			RequestSender.addSubUser(this, mApp.loginInfo.getSession(),
					content, new ReqDataTask.RequestInterface() {

						@Override
						public void onReqSuccess(InputStream result) {
							Result r;
							try {
								r = Result.parse(result);
								if (r.OK()) {
									finish();
								} else {
									showMessage(r.getErrorMessage());
								}
							} catch (AppException e) {
								e.makeToast(mCtx);
							}
						}

						@Override
						public void onReqError(AppException e) {
							e.makeToast(mCtx);
						}

					});
		}
	}

	@Override
	public void finish() {
		// Both the title's back button and a successful add return RESULT_OK with an empty Intent,
		// so the caller cannot tell an add from a cancel by the result code.
		Intent callbackIntent = new Intent();
		setResult(Activity.RESULT_OK, callbackIntent);
		super.finish();
	}
}
