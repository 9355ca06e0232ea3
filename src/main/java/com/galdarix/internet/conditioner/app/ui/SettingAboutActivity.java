/*
 * About screen that shows an HTML page bundled in the app's assets inside a WebView, with a title
 * button that closes it.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.galdarix.internet.conditioner.R;

public class SettingAboutActivity extends BaseActivity implements View.OnClickListener{
	private WebView mAbout;
	private Button mBack;

	/**
	 * 进行逻辑处理
	 */
	@Override
	protected void processLogic() {
		mBack.setOnClickListener(this);
		mAbout.loadUrl("file:///android_asset/help/about.html");
		// A color value of 0 is fully transparent, so the window background shows through behind
		// the page.
		mAbout.setBackgroundColor(0);
	}

	/**
	 * 初始化视图控件
	 */
	@Override
	protected void findViewById() {
		mAbout = (WebView)findViewById(R.id.setting_about_web);
		mBack = (Button)findViewById(R.id.title_child_left);
	}

	/**
	 * 加载布局文件
	 */
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_about);
	}

	/**
	 * View 点击回调方法
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			this.finish();
			break;
		}
	}
}
