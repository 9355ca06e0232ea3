package com.galdarix.internet.conditioner.app.ui;

import android.view.View;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;

/**
 * Alarm notice shown over the control screen when a unit of the current group reports a fault:
 * the extras "title" and "content", and a button that closes it.
 */
public class AirWarnDialog extends BaseActivity implements View.OnClickListener {

	private TextView mTitle;
	private TextView mContent;
	private View mClose;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_air_warn_dialog);
	}

	@Override
	protected void findViewById() {
		mTitle = (TextView) findViewById(R.id.content_title);
		mContent = (TextView) findViewById(R.id.tv_msg);
		mClose = findViewById(R.id.tv_cancel);
	}

	@Override
	protected void processLogic() {
		mTitle.setText(getIntent().getStringExtra("title"));
		mContent.setText(getIntent().getStringExtra("content"));
		mClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
