/*
 * Stand-in for the vendor time picker com.itotem.view.wheel.WheelViewDialog (outside code built on
 * this app's WheelView and layout dialog_shop_wheelview): an hour wheel (0-23) and a minute wheel
 * that offers only 00 and 30. The buttons exist from the constructor on; the caller sets their
 * listeners.
 */
package com.itotem.view.wheel;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.adapter.NumericWheelAdapter;
import com.galdarix.internet.conditioner.app.adapter.WheelAdapter;
import com.galdarix.internet.conditioner.app.widget.WheelView;

public class WheelViewDialog extends Dialog {

	private static final String[] MINUTES = { "00", "30" };
	public Button button_ok;
	public Button button_cancel;
	private final WheelView mHour;
	private final WheelView mMinute;

	public WheelViewDialog(Context context) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.dialog_shop_wheelview);
		mHour = (WheelView) findViewById(R.id.wheelView_view1);
		mMinute = (WheelView) findViewById(R.id.wheelView_view2);
		button_ok = (Button) findViewById(R.id.wheel_button_ok);
		button_cancel = (Button) findViewById(R.id.wheel_button_cancel);
		mHour.setAdapter(new NumericWheelAdapter(0, 23));
		mHour.setCyclic(true);
		mHour.setLabel("时");
		mMinute.setAdapter(new WheelAdapter() {
			@Override
			public String getItem(int index) {
				return index >= 0 && index < MINUTES.length ? MINUTES[index] : null;
			}

			@Override
			public int getItemsCount() {
				return MINUTES.length;
			}

			@Override
			public int getMaximumLength() {
				return 2;
			}
		});
		mMinute.setLabel("分");
	}

	public int getHourNum() {
		return mHour.getCurrentItem();
	}

	/** 0 or 30. */
	public int getMinuteNum() {
		return mMinute.getCurrentItem() * 30;
	}

	/** "HH:mm", zero-padded. */
	public String getTime() {
		return String.format("%02d:%02d", getHourNum(), getMinuteNum());
	}
}
