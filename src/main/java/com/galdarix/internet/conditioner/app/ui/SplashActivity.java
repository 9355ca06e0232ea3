/*
 * Launch screen that shows either guide pages or a brief splash before opening LoginActivity.
 * loadViewLayout decides first: the guide shows when the stored "loginState" flag is true, which
 * is its default, or when the app's version code is newer than the one last recorded. findViewById
 * and processLogic act only on the guide path, so they must run after that decision, as onCreate
 * orders them. On the splash path a background thread waits one second and posts to the handler,
 * which opens login. On the guide path, swiping moves the dot indicator, and the start or skip
 * button clears "loginState" so later launches of the same version get the splash. On both paths
 * the bundled database is copied from assets if it is missing or empty.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.common.AssetCopyUtil;
import com.galdarix.internet.conditioner.app.listener.OnViewChangeListener;
import com.galdarix.internet.conditioner.app.widget.ScrollLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * 欢迎界面
 */
       
public class SplashActivity extends Activity implements OnViewChangeListener,
		View.OnClickListener {

	private ScrollLayout mScrollLayout;
	private LinearLayout pointLLayout;
	private Button startBtn;
	private Button skipBtn;

	private static final String FILEPATH = "/data/data/com.galdarix.internet.conditioner/files/haiercity.db";
	// 定义图片总数 count
	// 当前选中图片的索引值 currentItem
	private int count;
	private int currentItem;
	/**
	 * Background bitmaps of the guide pages, kept so that finish can recycle them.
	 */
	private ArrayList<Bitmap> bitmaps;
	private ImageView[] imgs;
	private SharedPreferences sp;
	private boolean flag;
	private File file;
	// 记录当前版本号
	private int curr_ver_num = 0;
	
	/**
	 * Created with the main thread's looper during construction, so login is started on the main
	 * thread even though the message comes from the timer thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
			SplashActivity.this.startActivity(intent);
			SplashActivity.this.finish();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadViewLayout();
		findViewById();
		processLogic();
	}

	protected void processLogic() {
		LodingDB();
		if (flag) {
			startBtn.setOnClickListener(this);
			skipBtn.setOnClickListener(this);
			mScrollLayout.setOnViewChangeListener(this);
			// pointLLayout needs one dot per page, and each page's background must be a
			// BitmapDrawable, or the loop below throws.
			count = mScrollLayout.getChildCount();
			bitmaps = new ArrayList<Bitmap>();
			imgs = new ImageView[count];
			for (int i = 0; i < count; i++) {
				imgs[i] = (ImageView) pointLLayout.getChildAt(i);
				imgs[i].setEnabled(true);
				imgs[i].setTag(i);
				BitmapDrawable b = (BitmapDrawable) mScrollLayout.getChildAt(i)
						.getBackground();
				bitmaps.add(b.getBitmap());
			}
			currentItem = 0;
			// A disabled dot marks the current page, and all other dots stay enabled.
			imgs[currentItem].setEnabled(false);
		}
	}

	protected void findViewById() {
		if (flag) {
			mScrollLayout = (ScrollLayout) findViewById(R.id.Scroll_Layout);
			startBtn = (Button) findViewById(R.id.startBtn);
			skipBtn = (Button) findViewById(R.id.skip_btn);
			pointLLayout = (LinearLayout) findViewById(R.id.ll_multimedia);
		}
	}

	protected void loadViewLayout() {
		sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
		// Defaults to true, so a fresh install shows the guide.
		flag = sp.getBoolean("loginState", true);
		// 上次启动版本号
		int last_start_ver_num = sp.getInt("last_start_ver_num", 0);
		// 当前版本号
		curr_ver_num = getVersion();
		// 如果第一次启动或版本有更新
		if (last_start_ver_num == 0 || curr_ver_num > last_start_ver_num) {
			// 设置显示引导页
			flag = true;
			
			// 保存当前版本号
			saveCurrVerNum();
		}
		// Example: with last recorded version 3 and current version 4, the guide is forced and 4
		// is saved. A later launch with version 4 and loginState false gets the splash.
		if (flag) {
			Log.i("set layout", "R.layout.specification");
			setContentView(R.layout.specification);
		} else {
			Log.i("set layout", "R.layout.splash");
			setContentView(R.layout.splash);
			// Waits off the main thread; an interrupt only cuts the wait short, and the message is
			// still sent.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message msg = Message.obtain();
					handler.sendMessage(msg);
				};
			}.start();
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.skip_btn:
		case R.id.startBtn:
			sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("loginState", false);
			edit.commit();
			Intent intent = new Intent(this, LoginActivity.class);
			// This extra is set only here, not when the handler opens login after the splash.
			intent.putExtra("fromspalash", true);
			startActivity(intent);
			finish();
			break;
		}

	}

	/**
	 * Calls super.finish first, then frees the guide images; on the splash path count stays 0, so
	 * nothing is recycled. Every page except the last has its background cleared before its bitmap
	 * is recycled, so no view is left drawing a recycled bitmap.
	 */
	public void finish() {
		super.finish();
		// 在结束前，将图片池中的图片都进行回收
		if (skipBtn != null) {
			skipBtn.setVisibility(View.GONE);
		}
		for (int i = 0; i < count; i++) {
			if (i != (count - 1)) {
				mScrollLayout.getChildAt(i).setBackgroundColor(0);
				if (!bitmaps.get(i).isRecycled()) {
					bitmaps.get(i).recycle();
				}
			}
		}
		System.gc();// 最好通知一下gc进行回收
	}

	private void setcurrentPoint(int position) {
		// Ignores positions outside 0 to count-1 and repeats of the current page. For example,
		// with 4 pages, moving from 0 to 2 re-enables dot 0 and disables dot 2.
		if (position < 0 || position > count - 1 || currentItem == position) {
			return;
		}
		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);
		currentItem = position;
	}

	private void LodingDB() {
		file = new File(FILEPATH);
		// 不存在数据库或大小为0；进行初始化
		if (!file.exists() || file.length() <= 0) {
			// The copy runs in the background and nothing waits for it, so the splash or guide
			// carries on while the file is still being written.
			new Thread() {
				@Override
				public void run() {
					boolean result = AssetCopyUtil.copyFile(
							getApplicationContext(), "haiercity.db",
							"haiercity.db");
					if (result) {
						Log.i("SplashActivity", "copy is ok");
					} else {
						Log.i("SplashActivity", "copy is error");
					}
				}

			}.start();
		}

	}

	@Override
	public void onViewChangeEnd(long currentTime) {
	}

	@Override
	public void onViewChangeStart(long startTime, int secondPage) {

	}

	@Override
	public void OnViewChange(int view, boolean isRight) {
		setcurrentPoint(view);
	}

	/**
	 * 保存当前版本号
	 */
	private void saveCurrVerNum() {
		if (sp == null) {
			sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("last_start_ver_num", curr_ver_num);
		editor.commit();
	}

	/**
	 * 获取版本号
	 */
	private int getVersion() {
		PackageManager manager = this.getPackageManager();
		// Falls back to 1 if the package lookup fails, which still counts as newer than an
		// unrecorded 0.
		int verCode = 1;
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			verCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verCode;
	}
}
