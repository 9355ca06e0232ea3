/*
 * Loads the function ids a user holds on one device, shows a hook beside each held function, and
 * lets the user toggle them. The fetched comma-separated string is kept as funStr and funArray.
 * funList is a working copy that each tap edits. On finish, the working copy is compared with the
 * fetched array; if they differ, separateFun splits the difference into added and removed ids.
 * These go back to SetAuthorityAssign as comma-joined strings together with the device mac.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask.RequestInterface;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.BoundDevFuncResult;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 指定或解除各个空调主要功能使用权限
 */
public class SetAuthorityFunction extends BaseActivity implements
		OnClickListener {
	private Button mLeftButton;
	/**
	 * Drawables for the checked and unchecked states.
	 */
	int rightHook = R.drawable.right_hook;
	int rightHookNull = R.drawable.right_hook_null;
	private ImageView imgTemp, imgMode, imgWind, imgYyqx, imgFxtj, imgHealth,
			imgHxf, imgDjr, imgLock, imgMoving, imgHumi;
	String mac;
	String funStr;
	String select;
	String unSelect;
	/**
	 * Working set of checked function ids; it starts empty and is replaced when the fetch
	 * succeeds.
	 */
	ArrayList<String> funList = new ArrayList<String>();
	String[] funArray;

	@Override
	protected void processLogic() {
		mLeftButton.setOnClickListener(this);
		for (int id : new int[] { R.id.temp, R.id.mode, R.id.wind, R.id.yyqx, R.id.fxtj, R.id.health,
				R.id.hxf, R.id.djr, R.id.lock, R.id.moving, R.id.humi }) {
			findViewById(id).setOnClickListener(this);
		}
		Intent intent = getIntent();
		mac = intent.getStringExtra("mac");
		String userid = intent.getStringExtra("userid");
		// If this request fails, funArray stays null, no hooks are shown, and finish() returns no
		// result; a network error is shown to the user.
		RequestSender.getDevMainFunc(this, app.loginInfo.getSession(), mac,
				userid, new RequestInterface() {

					@Override
					public void onReqSuccess(InputStream result) {
						try {
							BoundDevFuncResult func = XMLParserUtil
									.parseDevMainFunc(result);
							// A non-OK or unparsable reply leaves every hook unset and funArray
							// null.
							if (func.OK()) {
								initArrow(func.funcId);
							}
						} catch (AppException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onReqError(AppException e) {
						e.makeToast(context);
					}
				});

	}

	private void initArrow(String funId) {
		funStr = funId;
		// For example, "x,y" gives funArray [x, y] and funList [x, y].
		funArray = funId.split(",");
		funList = new ArrayList<String>();
		Collections.addAll(funList, funArray);
		// Each test is a substring match on the whole string, not on the split entries, and every
		// match shows its hook; unmatched rows keep their layout image.
		if (funId.contains("20e002"))
			imgTemp.setImageResource(rightHook);
		if (funId.contains("20e007"))
			imgMode.setImageResource(rightHook);
		if (funId.contains("20e004"))
			imgWind.setImageResource(rightHook);
		if (funId.contains("spc001"))
			imgYyqx.setImageResource(rightHook);
		if (funId.contains("20e005"))
			imgFxtj.setImageResource(rightHook);
		if (funId.contains("20e00c"))
			imgHealth.setImageResource(rightHook);
		if (funId.contains("20e00d"))
			imgHxf.setImageResource(rightHook);
		if (funId.contains("20e00b"))
			imgDjr.setImageResource(rightHook);
		if (funId.contains("20e00o"))
			imgLock.setImageResource(rightHook);
		if (funId.contains("20e00q"))
			imgMoving.setImageResource(rightHook);
		if (funId.contains("20e00e"))
			imgHumi.setImageResource(rightHook);
	}

	@Override
	protected void findViewById() {
		mLeftButton = (Button) this.findViewById(R.id.title_child_left);
		imgTemp = (ImageView) this.findViewById(R.id.iv_temp);
		imgMode = (ImageView) this.findViewById(R.id.iv_mode);
		imgWind = (ImageView) this.findViewById(R.id.iv_wind);
		imgYyqx = (ImageView) this.findViewById(R.id.iv_yyqx);
		imgFxtj = (ImageView) this.findViewById(R.id.iv_fxtj);
		imgHealth = (ImageView) this.findViewById(R.id.iv_health);
		imgHxf = (ImageView) this.findViewById(R.id.iv_hxf);
		imgDjr = (ImageView) this.findViewById(R.id.iv_djr);
		imgLock = (ImageView) this.findViewById(R.id.iv_lock);
		imgMoving = (ImageView) this.findViewById(R.id.iv_moving);
		imgHumi = (ImageView) this.findViewById(R.id.iv_humi);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_authority_function);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.temp:
			switchArrowBg(imgTemp);
			break;
		case R.id.mode:
			switchArrowBg(imgMode);
			break;
		case R.id.wind:
			switchArrowBg(imgWind);
			break;
		case R.id.yyqx:
			switchArrowBg(imgYyqx);
			break;
		case R.id.fxtj:
			switchArrowBg(imgFxtj);
			break;
		case R.id.health:
			switchArrowBg(imgHealth);
			break;
		case R.id.hxf:
			switchArrowBg(imgHxf);
			break;
		case R.id.djr:
			switchArrowBg(imgDjr);
			break;
		case R.id.lock:
			switchArrowBg(imgLock);
			break;
		case R.id.moving:
			switchArrowBg(imgMoving);
			break;
		case R.id.humi:
			switchArrowBg(imgHumi);
			break;
		default:
			break;
		}
	}

	private void switchArrowBg(ImageView view) {
		// The view's tag serves as the function id, and whether it is in funList decides whether
		// this tap unchecks or checks it.
		if (funList.contains(view.getTag())) {
			view.setImageResource(rightHookNull);
			funList.remove(view.getTag().toString());
		} else {
			view.setImageResource(rightHook);
			funList.add(view.getTag().toString());
		}
	}

	@Override
	public void finish() {
		// A result is set only when the fetch gave at least one id and the set has changed;
		// otherwise the caller receives no data and sends nothing.
		if (funArray != null && funArray.length != 0
				&& !equalBetween(funArray, funList)) {
			separateFun();
			Intent callbackIntent = new Intent();
			callbackIntent.putExtra("select", select);
			callbackIntent.putExtra("unselect", unSelect);
			callbackIntent.putExtra("mac", mac);
			setResult(RESULT_OK, callbackIntent);
		}
		super.finish();
	}

	// 新功能->选中，老功能未选中
	private void separateFun() {
		// Example: funArray [a, b] and funList [b, c] give select "c" (in the list but not in
		// funStr) and unselect "a" (fetched but no longer in the list).
		StringBuilder sb1 = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		int len = funList.size();
		for (int i = 0; i < len; i++) {
			if (!funStr.contains(funList.get(i))) {
				sb1.append(funList.get(i)).append(",");
			}
		}
		for (String str : funArray) {
			if (!funList.contains(str)) {
				sb2.append(str).append(",");
			}
		}
		// Drops the trailing comma; an empty builder yields the empty string, which the caller
		// skips.
		select = sb1.length() == 0 ? "" : sb1.substring(0, sb1.length() - 1);
		unSelect = sb2.length() == 0 ? "" : sb2.substring(0, sb2.length() - 1);
	}

	/**
	 * True when the sizes match and every array entry is found in the list, ignoring order.
	 */
	private boolean equalBetween(String[] array, ArrayList<String> list) {
		boolean result = false;
		if (array.length == list.size()) {
			for (String str : array) {
				if (!list.contains(str)) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}
}
