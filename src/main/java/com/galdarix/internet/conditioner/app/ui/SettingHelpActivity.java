/*
 * Shows the bundled help page from the app's assets in a WebView under the title 使用帮助, and the
 * title bar's left button closes the screen.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;

public class SettingHelpActivity extends BaseActivity implements
		View.OnClickListener {

	private WebView mAbout;

	private Button mBack;
	private TextView mTitle;

	@Override
	protected void findViewById() {
		mAbout = (WebView) findViewById(R.id.setting_about_web);
		mBack = (Button) findViewById(R.id.title_child_left);
		mTitle = (TextView) findViewById(R.id.title_child_text);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_about);
	}

	@Override
	protected void processLogic() {
		mBack.setOnClickListener(this);
		mTitle.setText("使用帮助");
		mAbout.loadUrl("file:///android_asset/help/help.html");
		// Colour 0 is fully transparent ARGB, so the page is drawn over the layout's own
		// background.
		mAbout.setBackgroundColor(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;

		default:
			break;
		}
	}

}
