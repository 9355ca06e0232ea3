/*
 * Presents six introduction images in a horizontally paged ScrollLayout with a row of indicator
 * dots, and closes when the start button is tapped. All six bitmaps are decoded at setup into
 * softMap as soft references, so the garbage collector may drop them, and getSoft re-decodes a
 * dropped one on demand. As pages change, OnViewChange keeps the current page and its neighbours
 * set on their image views and clears images farther away, while setcurrentPoint moves the
 * disabled dot. finish clears every image view and recycles the remaining bitmaps.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.common.BitmapUtil;
import com.galdarix.internet.conditioner.app.listener.OnViewChangeListener;
import com.galdarix.internet.conditioner.app.widget.ScrollLayout;
import com.itotem.loghandler.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SettingIntroduceActivity extends BaseActivity implements
		OnViewChangeListener, View.OnClickListener {

	private ScrollLayout mScrollLayout;
	private Button startBut;
	private LinearLayout pointLLayout;
	private int count;
	private int currentItem;
	private ImageView[] imgs;
	/**
	 * Image views for the six pages, indexed the same way as ids and softMap.
	 */
	private ImageView[] sls;

	/**
	 * Maps page index to a soft reference of its decoded bitmap. initSoftBitmap fills all six
	 * indexes, so get(position) never returns null for 0 to 5, though the reference it returns may
	 * be empty.
	 */
	private HashMap<Integer, SoftReference<Bitmap>> softMap;

	private static final String TAG = SettingIntroduceActivity.class.getSimpleName();
	private int[] ids;
	/**
	 * Last page index reported to OnViewChange, compared with the new one to tell forward movement
	 * from backward.
	 */
	private int flag = 0;
	private int sWidth;
	private int sHeight;

	@Override
	protected void findViewById() {
		mScrollLayout = (ScrollLayout) findViewById(R.id.setting_scroll_Layout);
		startBut = (Button) findViewById(R.id.setting_startBtn);
		pointLLayout = (LinearLayout) findViewById(R.id.setting_ll_multimedia);
		ImageView sl_01 = (ImageView) findViewById(R.id.sl_01);
		ImageView sl_02 = (ImageView) findViewById(R.id.sl_02);
		ImageView sl_03 = (ImageView) findViewById(R.id.sl_03);
		ImageView sl_04 = (ImageView) findViewById(R.id.sl_04);
		ImageView sl_05 = (ImageView) findViewById(R.id.sl_05);
		ImageView sl_06 = (ImageView) findViewById(R.id.sl_06);

		sls = new ImageView[] { sl_01, sl_02, sl_03, sl_04, sl_05, sl_06 };
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_specification);
	}

	@Override
	protected void processLogic() {

		ids = new int[]{
				R.drawable.sl_01, 
				R.drawable.sl_02, 
				R.drawable.sl_03, 
				R.drawable.sl_04, 
				R.drawable.sl_05, 
				R.drawable.sl_06};
		sWidth = getResources().getDisplayMetrics().widthPixels;
		sHeight = getResources().getDisplayMetrics().heightPixels;
		initSoftBitmap();
		startBut.setOnClickListener(this);
		mScrollLayout.setOnViewChangeListener(this);
		// The dot count follows the number of pages, so pointLLayout needs at least that many
		// ImageView children.
		count = mScrollLayout.getChildCount();
		imgs = new ImageView[count];
		for (int i = 0; i < count; i++) {
			imgs[i] = (ImageView) pointLLayout.getChildAt(i);
			imgs[i].setEnabled(true);
			imgs[i].setTag(i);
		}
		currentItem = 0;
		// A disabled dot marks the current page, and all others are enabled.
		imgs[currentItem].setEnabled(false);

		// Only the first two pages get their bitmaps now. Later pages are set as the user moves
		// forward.
		SoftReference<Bitmap> soft_1 = softMap.get(0);
		if (soft_1.get() == null) {
			soft_1 = getBitmap(0);
			softMap.put(0, soft_1);
			sls[0].setImageBitmap(soft_1.get());
		} else {
			sls[0].setImageBitmap(soft_1.get());
		}
		SoftReference<Bitmap> soft_2 = softMap.get(1);
		if (soft_2.get() == null) {
			soft_2 = getBitmap(1);
			softMap.put(1, soft_2);
			sls[1].setImageBitmap(soft_2.get());
		} else {
			sls[1].setImageBitmap(soft_2.get());
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_startBtn:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The views drop their bitmaps before recycling, so none of them draws a recycled bitmap.
		for (int i = 0; i < sls.length; i++) {
			sls[i].setImageBitmap(null);
		}
		Set<Map.Entry<Integer, SoftReference<Bitmap>>> entrySet = softMap.entrySet();
		for (Map.Entry<Integer, SoftReference<Bitmap>> entry : entrySet) {
			if (entry.getValue().get() != null)
				entry.getValue().get().recycle();
		}
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "SettingIntroduceActivity ondestroy");
	}

	@Override
	public void OnViewChange(int position, boolean isRight) {
		if (position == 0) {
			sls[position].setImageBitmap(getSoft(position).get());
			sls[position + 1].setImageBitmap(getSoft(position + 1)
					.get());
		}
		// Moving forward, for example from 1 to 2, loads page 3 ahead and clears page 0, which is
		// two behind.
		if ((flag < position && position != 0)) {
			if (position < count - 1) {
				sls[position + 1].setImageBitmap(getSoft(position + 1)
						.get());
			}
			if (position > 1) {
				sls[position - 2].setImageBitmap(null);
			}

		}
		// Moving backward with six pages, for example from 3 to 2, loads page 1. It also clears
		// page 4, two ahead, since 2 is below count minus 2.
		if ((flag > position && position != 0)) {
			if (position > 0) {
				sls[position - 1].setImageBitmap(getSoft(position - 1)
						.get());
			}
			if (position < count - 2) {
				sls[position + 2].setImageBitmap(null);
			}

		}
		flag = position;
		setcurrentPoint(position);
	}

	@Override
	public void onViewChangeStart(long duration, int nextPageIndex) {

	}

	@Override
	public void onViewChangeEnd(long duration) {

	}

	private SoftReference<Bitmap> getSoft(int position) {

		SoftReference<Bitmap> softReference = softMap.get(position);
		// A cleared soft reference is replaced by a freshly decoded bitmap and stored back, and
		// the caller gets the new reference.
		if (softReference.get() == null) {
			softReference = getBitmap(position);
			softMap.put(position, softReference);

		}
		return softReference;
	}

	/**
	 * 设置当前的索引点
	 * 
	 * @param position
	 */
	private void setcurrentPoint(int position) {
		// Out-of-range positions and the page already marked are ignored.
		if (position < 0 || position > count - 1 || currentItem == position) {
			return;
		}
		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);

		currentItem = position;
	}

	public void initSoftBitmap() {
		softMap = new HashMap<Integer, SoftReference<Bitmap>>();

		softMap.put(0, getBitmap(0));

		softMap.put(1, getBitmap(1));
		softMap.put(2, getBitmap(2));
		softMap.put(3, getBitmap(3));
		softMap.put(4, getBitmap(4));
		softMap.put(5, getBitmap(5));

	}

	/**
	 * 按屏幕尺寸解码第 index 张介绍图片
	 * 
	 * @param index
	 * @return
	 */
	private SoftReference<Bitmap> getBitmap(int index) {

		// Decodes drawable ids[index] through BitmapUtil with the screen's pixel width and height
		// as the target size. index must be 0 to 5.
		return new SoftReference<Bitmap>(
				BitmapUtil.decodeSampledBitmapFromResource(getResources(),
						ids[index], sWidth, sHeight));
		
	}

}
