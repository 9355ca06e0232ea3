/*
 * Static screen showing the change-email layout; only the title's left button reacts, closing it.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.view.View;
import android.widget.Button;

import com.galdarix.internet.conditioner.R;

public class SetUserChangeMail extends BaseActivity implements View.OnClickListener{
	private Button mLeftButton;

	/**
	 * 进行逻辑处理
	 */
	@Override
	protected void processLogic() {
		mLeftButton.setOnClickListener(this);
	}

	/**
	 * 初始化视图控件
	 */
	@Override
	protected void findViewById() {
		mLeftButton = (Button)findViewById(R.id.title_child_left);
	}

	/**
	 * 加载布局文件
	 */
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_user_changemail);
	}

	/**
	 * View 点击回调方法
	 */
	@Override
	public void onClick(View v) {
		// Only the title's left button is registered, so no other id reaches this switch.
		switch (v.getId()) {
		case R.id.title_child_left:
			this.finish();
			break;
		}
	}
}
