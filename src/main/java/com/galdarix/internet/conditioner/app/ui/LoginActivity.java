/*
 * Runs the login screen: it fills in the last user's saved name and password, then logs in over
 * the network, falls back to a local check, or enters a virtual demo mode on a fast upward swipe.
 * A network login posts its parsed result back to the UI thread through mHandler.
 * doLoginOnInternet then uploads pending device bindings one at a time, fetches the device list,
 * and opens the main tab screen. If a request or parse fails, loginLocal instead checks the typed
 * password against stored credentials and uses cached groups. threadStatusMap keeps only the
 * newest request live, and isTaskCancelled stops every later step once the progress dialog is
 * cancelled or dismissed.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.LoginReqDataTask;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.Dev;
import com.galdarix.internet.conditioner.app.bean.DevBind;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.bean.LoginResult;
import com.galdarix.internet.conditioner.app.bean.User;
import com.galdarix.internet.conditioner.app.common.SettingHandle;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.StringUtils;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.dao.HaierProvider;
import com.galdarix.internet.conditioner.app.service.MessageService;
import com.galdarix.internet.conditioner.app.widget.ProgressDialog;
import com.itotem.loghandler.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Buttons, labels and the three recent-user rows all share this activity as click listener, and
 * onClick tells them apart by view id.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String LOG = "LoginActivity";
	/**
	 * Matched against the first parsed binding result in doBound, and as a suffix of the login
	 * error field in doLoginOnInternet.
	 */
	private static final String ERROR_OK = "ERROR_OK";
	/**
	 * Fixed user name given to the synthesized user when a swipe starts the virtual login.
	 */
	private static final String CONSTANTS_VIRTUAL_NAME = "HaierVirtual";//统一标识虚拟体验的用户名
	/**
	 * Negative because an upward swipe lowers Y; compared with a velocity from
	 * computeCurrentVelocity(500), so the unit is pixels per 500 ms.
	 */
	private static final int SNAP_VELOCITY = -600;
	/**
	 * Minimum upward distance in pixels between ACTION_DOWN and ACTION_UP for the swipe to count.
	 */
	private final static int SNAP_MINY = 100;
	private View rootView;
	private EditText login_user, login_pass;
	private Button btn_login;
	private TextView tv_regist, autoLogin_Text, rem_pass_Text;
	private CheckBox autoLogin_box;
	private CheckBox rem_pass_box;
	private boolean autoLogin;
	private SharedPreferencesUtil spUtil;
	private ProgressDialog mDialog;

	private AlertDialog.Builder alert;
	private ImageView arrow4moreUser;
	private LinearLayout layout4lastUser;
	private ImageView loginIcon;
	private LinearLayout virtualView;
	private AppContext app;
	/**
	 * Set true by cancelling the progress dialog and by dismissProgress, and reset to false by
	 * showProgress; each login step checks it before acting.
	 */
	private boolean isTaskCancelled = false;// 用于跳出所有的登陆请求
	/**
	 * Created on the main thread, so runnables posted from the parsing threads run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Written on a background thread, then read in doLoginOnInternet after the handler post.
	 */
	private LoginResult loginResult;
	/**
	 * Login request timeout in milliseconds, chosen per attempt by loginWay.
	 */
	private int timeOut;

	private RelativeLayout rl0;
	private RelativeLayout rl1;
	private RelativeLayout rl2;
	private TextView tv0;
	private TextView tv1;
	private TextView tv2;
	private ImageView iv0;
	private ImageView iv1;
	private ImageView iv2;
	private View mask;
	/**
	 * Obtained on ACTION_DOWN and recycled and nulled on ACTION_UP.
	 */
	private VelocityTracker mVelocityTracker;
	/**
	 * 表示是否由注册界面返回并登陆
	 */
	private boolean isRegisterBack = false;

	/**
	 * Passed to loginWay, where it decides whether a missing network blocks the attempt and sets
	 * app.isVirtual.
	 */
	private static final int LOGIN_TYPE_NAT = 0;//网络登陆
	private static final int LOGIN_TYPE_VIRTUAL = 1;//虚拟登陆
	/**
	 * Y of the last ACTION_DOWN, used to measure swipe distance on ACTION_UP.
	 */
	private float mMotionY;
	/**
	 * 表示每个请求的状态<br>
	 * 请求开始前将其计入此表并将状态置为<code>true</code>，表中其余请求置为<code>false</code>，
	 * 收到数据后如果状态不为<code>true</code>则直接舍弃<br>
	 */
	private Hashtable<Object,Boolean> threadStatusMap = new Hashtable<Object, Boolean>();

	/**
	 * The layout must be set before views are looked up, and app must be assigned before
	 * processLogic, which builds spUtil from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadViewLayout();
		app = (AppContext) getApplication();
		// Registering here lets app.finishAllActivity close this screen when back is pressed.
		app.mAllActivity.add(this);
		findViewById();
		processLogic();
		// 开启本地检测定时器
		app.startLocalCheckTimer();
		initGloableIndex();
	}

	/**
	 * 初始化全局属性
	 */
	private void initGloableIndex() {
		app.setGloableProperties();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Global state is saved on every pause, not just when the activity finishes.
		app.storeGloableInfo();
	}

	/**
	 * 上传绑定设备到服务器
	 */
	private void sendBoundDevice(final String session) {
		// Uploads only the first device of the first stored binding. On success doBound removes
		// that device, saves the list and calls this method again, so the list drains one device
		// per round trip. Once it is empty, the device list is fetched.
		final ArrayList<DevBind> devbinds = spUtil
				.restoreSerializable4DevBind(app.user.getUserName());
		if (devbinds != null && !devbinds.isEmpty()) {
			final DevBind devBind = devbinds.get(0);
			if (devBind != null && !devBind.devs.isEmpty()) {
				final Dev dev = devBind.devs.get(0);
				// The group name and id are copied onto the device so the upload carries its
				// group.
				dev.groupName = devBind.groupName;
				dev.groupId = devBind.getId();
				RequestSender.sendBoundDevice(
						LoginActivity.this,
						session,
						dev,
						new ReqDataTask.RequestInterface() {
							@Override
							public void onReqSuccess(final InputStream in) {
								// Parsing reads the network stream off the UI thread, and the
								// result is handed to doBound through mHandler.
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											final ArrayList<String> result = XMLParserUtil
													.parseBoundAirInfo(in);
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													doBound(result, devBind, dev, devbinds, session);
												}
											});
										} catch (final AppException e) {
											e.printStackTrace();
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													// Parse failures reuse the same error path as a
													// failed request.
													onReqError(e);
												}
											});
										}
									}
								}).start();
							}

							@Override
							public void onReqError(AppException e) {
								// Both buttons call showProgress again, which clears
								// isTaskCancelled set by this dismiss. "Try later" skips the
								// remaining uploads and goes to the device list; "retry" resends
								// starting from the first remaining device.
								dismissProgress();
								alert = new AlertDialog.Builder(LoginActivity.this);
								alert.setTitle(R.string.prompt);
								alert.setMessage(getString(R.string.prompt_msg_upload_bound_info_fail));
								alert.setNegativeButton(R.string.try_later,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												showProgress();
												getDeviceList(app.user, session);
											}
										});
								alert.setPositiveButton(R.string.retry,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												showProgress();
												sendBoundDevice(session);
											}
										});
								// If show() throws, the exception is only printed, and the flow
								// stays stopped with the progress dismissed.
								try {
									alert.show();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						});

			}
		} else {
			// app.loginInfo was assigned the same login result in doLoginOnInternet before uploads
			// began, so this is the session the uploads used.
			getDeviceList(app.user, app.loginInfo.getSession());
		}
	}

	/**
	 * A first result equal to ERROR_OK counts as acknowledged; any other value stops the upload
	 * chain and offers the same try-later or retry choice as a failed request.
	 */
	private void doBound(ArrayList<String> result, final DevBind devBind,
			Dev dev, ArrayList<DevBind> devbinds, String session) {
		if (result.get(0).equals(ERROR_OK)) {
			devBind.devs.remove(dev);
			if (devBind.devs == null || devBind.devs.isEmpty()) {
				// A binding left with no devices is removed so the next round moves on to the
				// following binding.
				devbinds.remove(devBind);
			}
			// The shortened list is saved before the next upload, so storage holds only devices
			// not yet acknowledged.
			spUtil.saveSerializable4DevBind(app.user.getUserName(), devbinds);
			sendBoundDevice(session);
		} else {
			dismissProgress();
			alert = new AlertDialog.Builder(LoginActivity.this);
			alert.setTitle(R.string.prompt);
			alert.setMessage(R.string.prompt_msg_upload_bound_info_fail);
			alert.setNegativeButton(R.string.try_later,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							showProgress();
							getDeviceList(app.user, session);
						}
					});
			alert.setPositiveButton(R.string.retry,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							showProgress();
							sendBoundDevice(session);
						}
					});
			try {
				alert.show();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent comingIntent) {
		super.onNewIntent(comingIntent);
		if (comingIntent != null) {
			// The "from" extra carries the simple class name of the sending activity and picks
			// which branch runs.
			String originalActivityName = comingIntent.getStringExtra("from");
			if (originalActivityName != null) {
				if (RegistActivity.class.getSimpleName().equals(
						originalActivityName)) {// 判断是否由注册请求而来
					// Checking auto-login fires its listener, which also checks remember-password
					// and saves auto-login as true.
					autoLogin_box.setChecked(true);
					String username = comingIntent.getStringExtra("username");// 用户名
					login_user.setText(username);
					String pwd = comingIntent.getStringExtra("password");
					login_pass.setText(pwd);
					login_pass.requestFocus();
					login_pass.setSelection(pwd.length());
					// A network login starts right away with the credentials handed back from
					// registration.
					loginWay(genUserInfo(username, pwd),LOGIN_TYPE_NAT);
					// Read by loginLocal, which shows the no-network prompt instead of a login
					// failure for a just-registered user with no stored password.
					isRegisterBack = true;
				}
				if (SettingActivity.class.getSimpleName().equals(
						originalActivityName)) {// 判断是否由注销请求而来
					Log.i(LOG, "intent from SettingActivity");
					login_user.setText("");
					login_pass.setText("");
					app.startLocalCheckTimer();
					// Clearing remember-password below fires its listener, which also unchecks
					// auto-login and saves false again.
					spUtil.saveAutoLogin(false);
					autoLogin_box.setChecked(false);
					rem_pass_box.setChecked(false);
					login_user.requestFocus();
					// Clearing the saved login name means processLogic will not prefill this user
					// next time.
					spUtil.saveLoginTrueUserName("");
				}
			}
		}
	}

	/**
	 * 所有的逻辑处理
	 */
	protected void processLogic() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The difference between the window root height and this view's height grows when
				// the soft keyboard shrinks the layout.
				int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
				if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
					Log.i(LOG, "soft +++");
					// While the keyboard is up, the virtual-entry area and logo are hidden and any
					// open recent-user popup is closed.
					virtualView.setVisibility(View.GONE);
					loginIcon.setVisibility(View.GONE);
					if (layout4lastUser != null && layout4lastUser.isShown()) {
						layout4lastUser.setVisibility(View.GONE);
						arrow4moreUser.setImageResource(R.drawable.arrow_down);
						mask.setVisibility(View.GONE);
					}
				} else {
					Log.i(LOG, "soft ---");
					// Showing the views again is delayed 10 ms rather than done during this layout
					// pass.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							virtualView.setVisibility(View.VISIBLE);
							loginIcon.setVisibility(View.VISIBLE);
						}
					}, 10);
				}
			}
		});
		Log.i(LOG, "LoginActivity processLogic");
		// spUtil and mDialog must exist before setAllOnClick, because its listeners use spUtil and
		// it sets mDialog's cancel listener.
		spUtil = SharedPreferencesUtil.getInstance(app);
		alert = new AlertDialog.Builder(this);
		mDialog = new ProgressDialog(this);
		setAllOnClick();
		getSystemInfo();
		autoLogin = spUtil.getAutoLogin();
		// setChecked fires the auto-login listener, so a saved true also checks remember-password.
		autoLogin_box.setChecked(autoLogin);
		// 下面这一段代码尝试自动填写最后一个输入的用户名
		String userName = spUtil.getLoginTrueUserName();
		login_user.setText(userName);
		// Names are matched case-insensitively with lower(username); passwords are stored
		// Base64-encoded and decoded here.
		Cursor c = getContentResolver().query(HaierProvider.User.CONTENT_URI,
				new String[] { "password" }, "lower(username)=?",
				new String[] { userName.toLowerCase() }, null);
		if (c.moveToFirst()) {
			String password = c
					.getString(c.getColumnIndex("password"));
			if (password != null) {
				password = new String(Base64.decodeBase64(password.getBytes()));// 解析密码
			}
			// A stored empty password means remember-password was off, so focus goes to the user
			// name instead.
			if (!StringUtils.isEmpty(password)) {
				login_pass.setText(password);
				login_pass.requestFocus();
				login_pass.setSelection(password.length());
				rem_pass_box.setChecked(true);
			} else {
				login_user.requestFocus();
				login_user.setSelection(userName.length());
			}
		}
		// Auto-login fires only when both fields hold text. editTextViewIsEmpty returns true only
		// for a non-null, zero-length field.
		if (autoLogin && !editTextViewIsEmpty(login_user) && !editTextViewIsEmpty(login_pass)) {
			// Goes through the same validation and loginWay path as a tap on the button.
			onClick(btn_login);
		}
	}

	/**
	 * 检测<code>EditText</code>内容是否为空
	 * @param editText
	 * @return	<code>true</code> 空
	 * 			<code>false</code> 不空
	 */
	private boolean editTextViewIsEmpty(EditText editText) {
		// A null view counts as not empty.
		return editText != null && editText.length() == 0;
	}

	protected void findViewById() {
		login_user = (EditText) this.findViewById(R.id.login_user);
		login_user.requestFocus();
		login_pass = (EditText) this.findViewById(R.id.login_pass);
		btn_login = (Button) this.findViewById(R.id.btn_login);
		tv_regist = (TextView) this.findViewById(R.id.tv_regist);
		autoLogin_Text = (TextView) this.findViewById(R.id.login_auto);
		autoLogin_box = (CheckBox) this.findViewById(R.id.login_checked);
		rem_pass_Text = (TextView) this.findViewById(R.id.rem_pass_txt);
		rem_pass_box = (CheckBox) this.findViewById(R.id.rem_pass_checked);
		arrow4moreUser = (ImageView) this.findViewById(R.id.login_user_more);
		layout4lastUser = (LinearLayout) this.findViewById(R.id.layout_last_users);
		virtualView = (LinearLayout) this.findViewById(R.id.virtualView);
		rootView = this.findViewById(R.id.login_linerlayout);
		loginIcon = (ImageView) this.findViewById(R.id.login_icon_iv);
		rl0 = (RelativeLayout) this.findViewById(R.id.layout_top);
		rl1 = (RelativeLayout) this.findViewById(R.id.layout_middle);
		rl2 = (RelativeLayout) this.findViewById(R.id.layout_bottom);
		tv0 = (TextView) this.findViewById(R.id.tv_top);
		tv1 = (TextView) this.findViewById(R.id.tv_middle);
		tv2 = (TextView) this.findViewById(R.id.tv_bottom);
		iv0 = (ImageView) this.findViewById(R.id.iv_top);
		iv1 = (ImageView) this.findViewById(R.id.iv_middle);
		iv2 = (ImageView) this.findViewById(R.id.iv_bottom);
		mask = this.findViewById(R.id.mask);
		// The mask consumes every touch, so while the recent-user popup is open nothing under it
		// can be tapped.
		mask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	protected void loadViewLayout() {
		setContentView(R.layout.layout_login);
	}

	@Override
	public void onClick(View v) {
		// Rows 0 to 2 of the recent-user popup map to onItemClick indexes, matching layout_top,
		// layout_middle and layout_bottom.
		switch (v.getId()) {
		case R.id.layout_top:
			onItemClick(0);
			break;
		case R.id.layout_middle:
			onItemClick(1);
			break;
		case R.id.layout_bottom:
			onItemClick(2);
			break;
		case R.id.tv_regist: {
			Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
			String userName = login_user.getText().toString();
			// The typed name is passed under the "userName" extra to prefill registration.
			intent.putExtra("userName", userName);
			startActivity(intent);
		}
			break;
		case R.id.btn_login: {
			String username = login_user.getText().toString();
			String password = login_pass.getText().toString();
			// Both fields must hold text before a network login; otherwise only a prompt is shown.
			if (username != null && !username.equals("") && password != null && !password.equals("")) {
				loginWay(genUserInfo(username, password),LOGIN_TYPE_NAT);
			} else {
				alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.prompt);
				alert.setMessage(getString(R.string.prompt_msg_user_or_pass_is_empty));
				alert.setNegativeButton(R.string.confirm, null);
				try {
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
			break;
		case R.id.rem_pass_txt://记住密码
			// Tapping the label toggles the box, and the box's own listener handles the coupling
			// with auto-login.
			if (rem_pass_box.isChecked()) {
				rem_pass_box.setChecked(false);
			} else {
				rem_pass_box.setChecked(true);
			}
			break;
		case R.id.login_auto://自动登陆
			if (autoLogin_box.isChecked()) {
				autoLogin_box.setChecked(false);
				// The setting is saved here and again by the box's listener; checking also turns
				// on remember-password through that listener.
				spUtil.saveAutoLogin(false);
			} else {
				autoLogin_box.setChecked(true);
				spUtil.saveAutoLogin(true);
			}
			break;
		}
	}

	/**
	 * 根据控件的内容生成用户信息对象<code>User</code>
	 * 
	 * @param username
	 *            由界面EditText收集的用户名
	 * @param password
	 *            由界面EditText收集的用户密码
	 * @return 由界面信息生成的User对象
	 */
	private User genUserInfo(String username, String password) {
		// Both values are trimmed, and the token comes from SettingHandle.getPhoneId.
		final String token = SettingHandle.getPhoneId(this);
		final User user = new User();
		user.setUser(username.trim());
		user.setPass(password.trim());
		user.setToken(token);
		return user;
	}

	/**
	 * 根据<code>User</code>信息保存用户信息到数据库中
	 * 
	 * @param user
	 *            需要保存的用户信息
	 */
	private void saveRemPassToDb(final User user) {
		// Updates only an existing row, which saveUserInfo inserts first for new users. The
		// password is Base64-encoded when remember-password is checked, otherwise Base64 of an
		// empty string. lastlogintime in milliseconds orders the recent-user popup.
		String pass = user.getPass();
		String userName = user.getUserName();
		if (pass != null) {
			pass = pass.toString().trim();
			if (user != null) {
				Cursor c = getContentResolver().query(
						HaierProvider.User.CONTENT_URI,
						new String[] { "username" },
						"username=?",
						new String[] { userName.toString().trim().toLowerCase() },
						null);
				if (c.getCount() > 0) {
					ContentValues values = new ContentValues();
					if (rem_pass_box.isChecked()) {
						values.put("password", new String(Base64.encodeBase64(pass.getBytes())));// 保存密码
					} else {
						values.put("password", new String(Base64.encodeBase64("".getBytes())));// 保存密码
					}
					values.put("lastlogintime",
							Long.valueOf(System.currentTimeMillis()));// 标明最后登陆时间
					getContentResolver().update(
							HaierProvider.User.CONTENT_URI,
							values,
							"username=?",
							new String[] { userName.toString().trim()
									.toLowerCase() });
				}
			}
		}
	}

	/**
	 * 登陆的入口<br>
	 * 调用该登陆方法的地方<br>
	 * <ol>
	 * 	<li>登陆按钮处理</li>
	 * 	<li>注册返回</li>
	 * 	<li>虚拟体验登陆</li>
	 * 	<li>自动登陆</li>
	 * </ol>
	 * @param user 用户账号
	 * @param type 登陆类型<br>
	 * 			<ul>
	 * 				<li><code>LOGIN_TYPE_VIRTUAL</code> 虚拟体验登陆</li>
	 * 				<li><code>LOGIN_TYPE_NAT</code> 有服务器登陆</li>
	 * 			</ul>
	 */
	private void loginWay(final User user,final int type) {
		Log.i(LOG, "user:" + user + "type: " + type);
		// Virtual login may proceed offline, but a network login without a connection only shows
		// the no-network prompt.
		if (!app.isNetworkConnected() && type == LOGIN_TYPE_NAT) {// 没有网络且非虚拟体验时提示网络不可用
			Log.i(LOG, "Login with no network");
			netWorkNotAvailable();
		} else {
			if (app.gloableGroupList != null) {
				// The old group list is cleared so a placeholder or fetched groups are not
				// appended to a previous user's groups.
				app.gloableGroupList.clear();
			}
			if (type == LOGIN_TYPE_VIRTUAL) {//虚拟登陆
				app.isVirtual = true;
			} else {
				app.isVirtual = false;
			}
			// showProgress clears isTaskCancelled only if the dialog was not already showing, so
			// the check below can still stop a new attempt.
			showProgress();
			if (!isTaskCancelled) {
				if (isHasUser(user)) {
					// A user known on this device gets a 20000 ms timeout and an unknown one
					// 120000 ms.
					timeOut = 20000;
				} else {
					timeOut = 120000;
				}
				Object req = new LoginReqDataTask.LoginRequestInterface() {
					@Override
					public void onReqSuccess(final InputStream result) {
						// A callback whose entry is no longer true was superseded by a later
						// request and is ignored.
						if (isNotNecessary(this)) return;//线程状态不符合要求，直接检测不通过
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									loginResult = XMLParserUtil.getLoginResult(result);
									Log.i(LOG, "loginResult:" + loginResult);// 登录结果
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											doLoginOnInternet(user);
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
									Log.e(LOG, "login error");
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											// A response that fails to parse falls back to the
											// offline login check.
											loginLocal(user,"login parse error");
										}
									});
								}
							}
						}).start();
					}

					@Override
					public void onReqError(AppException e) {
						e.printStackTrace();
						if (isNotNecessary(this)) return;//线程状态不符合要求，直接检测不通过
						loginLocal(user,"onReqError");
					}
				};
				// The callback object is registered as the only live request before sending, so
				// isNotNecessary finds it marked true.
				clearAndPutThreadStatus(req);
				RequestSender.sendLogin(this, user, timeOut, (LoginReqDataTask.LoginRequestInterface) req);
			}
		}
	}

	/**
	 * 内部检测可以给多个线程使用<br>
	 * 检测某一线程是否为不必要线程
	 * @param req	被检测的线程<code>Object</code>
	 * @return	<code>true</code> 不必要线程：在状态线程表中状态为<code>false</code><br>
	 * 			<code>false</code> 是必要线程
	 */
	private boolean isNotNecessary(Object req) {
		// Returns true when the request's entry is false, meaning a newer request was registered
		// after it.
		boolean notNecessary = !threadStatusMap.get(req);
		threadStatusMap.remove(this);
		return notNecessary;
	}

	/**
	 * 状态表中的线程状态：
	 * <ol>
	 * 	<li>旧线程标识为<code>false</code></li>
	 * 	<li>最新线程标识为<code>true</code></li>
	 * </ol>
	 * @param req
	 */
	private void clearAndPutThreadStatus(Object req){
		// After this runs, exactly one entry is true. For example, login request A followed by
		// device-list request B leaves A false and B true, so a late reply to A is dropped.
		for (Map.Entry<Object, Boolean> entry : threadStatusMap.entrySet()) {
			Log.w(LOG, "entry.getKey(): "+entry.getKey());
			threadStatusMap.put(entry.getKey(), false);
		}
		threadStatusMap.put(req, true);
	}

	private boolean isHasUser(User user) {
		final String lastUserName = spUtil.getLastUserName();
		boolean hasUser = false;
		// A user is known if it matches the last user name ignoring case, or has any row in the
		// user provider.
		if(!StringUtils.isEmpty(lastUserName) && lastUserName.equalsIgnoreCase(user.getUserName()))
		{
			hasUser = true;
		}
		else
		{
			Cursor c = getContentResolver().query(
					HaierProvider.User.CONTENT_URI,
					new String[] { "password" },
					"lower(username)=?",
					new String[] { user.getUserName().toLowerCase() },
					null);
			if (c.moveToFirst()) {
				hasUser = true;
			}
		}
		Log.i("hasUser", hasUser + "");
		return hasUser;
	}

	private void doLoginOnInternet(User user) {
		Log.i(LOG, "doLoginOnInternet method is called");
		if (!isTaskCancelled) {// 非人为取消
			// Success is decided by the error field ending with ERROR_OK.
			if (loginResult.getError().endsWith(ERROR_OK)) {
				app.user = user;
				app.loginInfo = loginResult;
				saveUserInfo(user);
				// Compared before the last user name is overwritten below, so a mapping reset
				// happens only when a different user logs in; this comparison is case-sensitive.
				if (!user.getUserName().equals(spUtil.getLastUserName())) {
					app.initGroupDevMapping();
				}
				ArrayList<DevBind> devbinds = spUtil.restoreSerializable4DevBind(app.user.getUserName());
				// Pending bindings are uploaded first, unless in virtual mode, and the device list
				// is fetched after the uploads finish.
				if (devbinds != null && !devbinds.isEmpty() && !app.isVirtual) {
					spUtil.saveLastUserName(user.getUserName());
					spUtil.saveLastPassWord(user.getPass());
					sendBoundDevice(loginResult.getSession());
				} else {
					if (app.isVirtual) {
						virtualLogin(user,loginResult.getSession());
					} else {
						spUtil.saveLastUserName(user.getUserName());
						spUtil.saveLastPassWord(user.getPass());
						getDeviceList(user, loginResult.getSession());
					}
				}
			} else {// 网络登陆错误
				if (app.isVirtual) {
					// A failed server reply in virtual mode still enters the demo, with an empty
					// session.
					virtualLogin(user,"");
				} else {
					dismissProgress();
					alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.prompt);
					alert.setMessage(getString(R.string.warn_login_error)+loginResult.getError_info());
					alert.setNegativeButton(R.string.confirm, null);
					try {
						alert.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private void saveUserInfo(User user) {
		// Virtual logins leave no trace in the user table or the saved login name.
		if (!app.isVirtual) {
			final Uri userUri = HaierProvider.User.CONTENT_URI;
			Cursor cursor = getContentResolver().query(userUri,
					new String[] { "username" }, "lower(username)=?",
					new String[] { user.getUserName().toLowerCase() },
					"lastlogintime DESC");
			// The name is inserted lowercased only when no row matches case-insensitively, so
			// saveRemPassToDb always has a row to update.
			if (cursor.getCount() == 0) {
				ContentValues values = new ContentValues();
				values.put("username", user.getUserName().toLowerCase());
				getContentResolver().insert(userUri, values);
			}
			Log.i("user.getUserName().toLowerCase():",user.getUserName().toLowerCase());
			saveRemPassToDb(user);// 保存用户信息到数据库
			// This name is the one processLogic prefills on the next start.
			spUtil.saveLoginTrueUserName(user.getUserName());
		}
	}

	/**
	 * 为控件设置属性方法
	 */
	public void setAllOnClick() {
		tv_regist.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		autoLogin_Text.setOnClickListener(this);
		rem_pass_Text.setOnClickListener(this);

		// Turning auto-login on also turns on remember-password, since auto-login needs a stored
		// password.
		autoLogin_box
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {// 自动登陆
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						if (isChecked) {
							if (!rem_pass_box.isChecked()) {// 自动登陆时选择记住密码
								rem_pass_box.setChecked(true);
							}
							spUtil.saveAutoLogin(true);
						} else {
							spUtil.saveAutoLogin(false);
						}
					}
				});

		rem_pass_box
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {// 记住密码
					@Override
					public void onCheckedChanged(CompoundButton compoundButton,
												 boolean isChecked) {
						// Turning remember-password off also turns auto-login off and saves that
						// setting.
						if (!isChecked) {
							spUtil.saveAutoLogin(false);
							autoLogin_box.setChecked(false);
						}
					}
				});

		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {// 取消登陆进度框时停止登陆
				Log.i(LOG, "Dialog onCancel");
				// Any callback that arrives after this sees the flag and takes no further step.
				isTaskCancelled = true;
			};
		});

		// 弹出最近登陆的用户名
		arrow4moreUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(LoginActivity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				if (layout4lastUser.isShown()) {
					layout4lastUser.setVisibility(View.GONE);
					arrow4moreUser.setImageResource(R.drawable.arrow_down);
					mask.setVisibility(View.GONE);
				} else {
					// Fills up to three rows from the users ordered by lastlogintime, newest
					// first. With one user only the top row shows. With two, the second user goes
					// in the bottom row and the middle row is hidden. With three or more, the
					// three newest fill the rows in order.
					final Uri uri = HaierProvider.User.CONTENT_URI;
					final String orderBy = "lastlogintime DESC";
					Cursor myCursor = managedQuery(uri, null, null, null, orderBy);
					int count = myCursor.getCount();
					if (count > 0) {
						String inputUserName = login_user.getText().toString();
						if (myCursor.moveToFirst()) {
							if (count == 1) {
								rl1.setVisibility(View.GONE);
								rl2.setVisibility(View.GONE);
							}
							String userName = myCursor.getString(myCursor
									.getColumnIndex("username"));
							tv0.setText(userName);
							// A check mark shows next to the row whose name equals the current
							// input.
							handleHook(iv0, userName, inputUserName);
						}
						if (myCursor.moveToNext()) {
							if (count == 2) {
								rl1.setVisibility(View.GONE);
								String userName = myCursor.getString(myCursor
										.getColumnIndex("username"));
								tv2.setText(userName);
								handleHook(iv2, userName, inputUserName);
							} else {
								rl1.setVisibility(View.VISIBLE);
								String userName = myCursor.getString(myCursor
										.getColumnIndex("username"));
								tv1.setText(userName);
								handleHook(iv1, userName, inputUserName);
							}
						}
						if (myCursor.moveToNext()) {
							String userName = myCursor.getString(myCursor
									.getColumnIndex("username"));
							tv2.setText(userName);
							handleHook(iv2, userName, inputUserName);
						}
						layout4lastUser.setVisibility(View.VISIBLE);
						mask.setVisibility(View.VISIBLE);
						arrow4moreUser.setImageResource(R.drawable.arrow_up);
					}
				}
			}

		});

		rl0.setOnClickListener(this);
		rl1.setOnClickListener(this);
		rl2.setOnClickListener(this);
	}

	/**
	 * 弹出记录处理
	 * 
	 * @param index
	 */
	private void onItemClick(int index) {
		// An index outside 0 to 2 leaves tv null.
		TextView tv = null;
		switch (index) {
		case 0:
			tv = tv0;
			break;
		case 1:
			tv = tv1;
			break;
		case 2:
			tv = tv2;
			break;
		}
		String userName = "";
		String password = "";
		// Exact match on the row text, which holds the stored lowercased name.
		Cursor c = getContentResolver().query(
				HaierProvider.User.CONTENT_URI,
				new String[] { "username", "password" },
				"username=?",
				new String[] { tv.getText().toString().trim() }, null);
		if (c.moveToFirst()) {
			userName = c
					.getString(c.getColumnIndex("username"));
			password = c
					.getString(c.getColumnIndex("password"));
			// A password saved with remember-password off decodes to an empty string, which
			// unchecks the box below.
			password = new String(Base64.decodeBase64(password.getBytes()));// 解析密码
			login_user.setText(userName);// 将已经保存的用户名填入框中
			login_pass.setText(password);// 将记住的密码填入框中
			if (password != null && !"".equals(password)) {// 记住密码选中
				rem_pass_box.setChecked(true);
			} else {
				rem_pass_box.setChecked(false);
			}
		}
		layout4lastUser.setVisibility(View.GONE);
		arrow4moreUser.setImageResource(R.drawable.arrow_down);
		mask.setVisibility(View.GONE);
		login_user.requestFocus();
		login_user.setSelection(login_user.getText().length());
	}

	/**
	 * 用户名与当前输入一致时显示勾选标识，否则隐藏
	 * 
	 * @param view 需要处理的控件
	 * @param userName 遍历弹出用户名
	 * @param inputUserName 当前输入用户名
	 */
	private void handleHook(ImageView view, String userName, String inputUserName) {
		// The comparison is exact and case-sensitive, and a null name leaves the icon's visibility
		// unchanged.
		if (userName == null || inputUserName == null) {
			return;
		}
		if (userName.equals(inputUserName)) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	private void getSystemInfo() {
		// Kernel, OS and CPU details are only logged.
		Log.i("SYSINFO", Arrays.toString(getVersion()));
		Log.i("SYSINFO", Arrays.toString(getCpuInfo()));
	}

	public String[] getVersion() {
		// Entries stay "null" when /proc/version can't be read. Index 0 gets the third
		// whitespace-separated field of its first line, and the rest come from Build.
		String[] version = { "null", "null", "null", "null" };
		String path = "/proc/version";
		String line;
		String[] fields;
		try {
			FileReader fileReader = new FileReader(path);
			BufferedReader reader = new BufferedReader(
					fileReader, 8192);
			line = reader.readLine();
			fields = line.split("\\s+");
			version[0] = fields[2];
			reader.close();
		} catch (IOException e) {
		}
		version[1] = Build.VERSION.RELEASE;
		version[2] = Build.MODEL;
		version[3] = Build.DISPLAY;
		return version;
	}

	public String[] getCpuInfo() {
		String path = "/proc/cpuinfo";
		String line = "";
		String[] cpuInfo = { "", "" };
		String[] fields;
		try {
			FileReader fr = new FileReader(path);
			BufferedReader reader = new BufferedReader(fr, 8192);
			line = reader.readLine();
			fields = line.split("\\s+");
			// Fields from index 2 onward of the first line are joined with a trailing space; for a
			// line "Processor : X rev 1" this gives "X rev 1 ".
			for (int i = 2; i < fields.length; i++) {
				cpuInfo[0] = cpuInfo[0] + fields[i] + " ";
			}
			line = reader.readLine();
			fields = line.split("\\s+");
			// Takes the third whitespace-separated field of the second line.
			cpuInfo[1] += fields[2];
			reader.close();
		} catch (IOException e) {
		}
		return cpuInfo;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// A movement is added only when the tracker is newly obtained.
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(event);
			}
			mMotionY = event.getY();
			System.out.println(mMotionY);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (mVelocityTracker != null) {
				mVelocityTracker.addMovement(event);
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			break;
		}
		case MotionEvent.ACTION_UP: {
			// Defaults to 1 when there is no tracker, which can never pass the negative velocity
			// threshold.
			int velocityY = 1;
			if (mVelocityTracker != null) {
				mVelocityTracker.addMovement(event);
				mVelocityTracker.computeCurrentVelocity(500);
				velocityY = (int) mVelocityTracker.getYVelocity();
			}
			// 快速上滑进入虚拟体验
			if (velocityY < SNAP_VELOCITY
					&& (mMotionY - event.getY()) > SNAP_MINY) {
				final User user = new User();
				String token = SettingHandle.getPhoneId(this);
				user.setUser(CONSTANTS_VIRTUAL_NAME);
				// The virtual user always logs in with this fixed name and password.
				user.setPass("123456");
				user.setToken(token);
				loginWay(user,LOGIN_TYPE_VIRTUAL);
			}
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		}
		default:
			break;
		}
		// The result of the superclass handler is returned whether or not a swipe fired.
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press closes every registered activity and ends the process; key repeats
		// are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {// 按返回键退出时
			Log.i(LOG, "on key down");
			app.finishAllActivity();
			onDestroy();
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void getDeviceList(final User user, final String session) {
		Log.i(LOG, "getDeviceList method is called");
		// Works like the login request: it marks itself the only live request, parses on a worker
		// thread, and falls back to loginLocal on failure.
		if (!isTaskCancelled) {
			final ReqDataTask.RequestInterface req = new ReqDataTask.RequestInterface() {
				@Override
				public void onReqSuccess(final InputStream result) {
					if (isNotNecessary(this)) return;//线程状态不符合要求，直接检测不通过
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								final ArrayList<Group> groupDevice = XMLParserUtil.getGroupDevice(result,LoginActivity.this);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										doGetDevList(user,groupDevice);
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										loginLocal(user,"doGetDevList parse error");
									}
								});
							}
						}
					}).start();
				}

				@Override
				public void onReqError(AppException e) {
					// The toast is shown before the stale check, so it appears even for a
					// superseded request.
					e.makeToast(LoginActivity.this);
					if (isNotNecessary(this)) return;//线程状态不符合要求，直接检测不通过
					loginLocal(user,"doGetDevList error");
				}
			};
			clearAndPutThreadStatus(req);
			RequestSender.getDeviceList(LoginActivity.this,session,req);
		}
	}

	private void doGetDevList(final User user,final ArrayList<Group> groupDevice) {
		// Set before the cancellation check, so the flag changes even if the login was cancelled.
		app.isNetLogin = true;
		if (!isTaskCancelled) {
			if (groupDevice != null && groupDevice.size() > 0) {// 网络登陆成功
				app.setGloableList(groupDevice);
				Log.i(LOG, "Dev list is:" + groupDevice);
				app.startRemoteSocketService(LOG);
				stopService(new Intent(LoginActivity.this, MessageService.class));
				// Groups are cached under the user name, and loginLocal restores them when
				// offline.
				spUtil.saveSerializable(user.getUserName(), groupDevice);
				Intent loginIntent = new Intent(LoginActivity.this, MainTabHostActivity.class);
				startActivity(loginIntent);
				dismissProgress();
				// The slide-up transition applies only after a virtual login.
				if (app.isVirtual) {// 检测是否是虚拟登陆
					overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
				}
			} else {
				dismissProgress();
				// No groups still leads to the main screen, with a placeholder group.
				inflateInvalidGroup();
				Intent mainActivity = new Intent(LoginActivity.this,MainTabHostActivity.class);
				startActivity(mainActivity);
			}
		}
	}

	/**
	 * 组为空时造出一个无效Group标识并将其添加到全局组列表中
	 */
	private void inflateInvalidGroup() {
		// Appends to the global list, which loginWay cleared earlier in this attempt.
		final Group group = Group.genInvalidGroup();
		final DevStInfo dev = new DevStInfo();
		dev.mac = "FFFFFFFFFFFF";
		group.add(dev);
		app.gloableGroupList.add(group);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(LOG, "LoginActivity onDestroy");
	}

	private void showProgress() {
		if (mDialog != null && !mDialog.isShowing()) {
			Log.i(LOG, "showProgress");
			mDialog.show();
			// The message is set after show(), on the shown dialog.
			mDialog.setMessage(getString(R.string.msg_login_server));
			// Cleared only when the dialog opens, so a new attempt can run after an earlier
			// dismiss or cancel.
			isTaskCancelled = false;
		}
	}

	private void dismissProgress() {
		if (mDialog != null && mDialog.isShowing()) {
			Log.i(LOG, "dismissProgress");
			// Setting the flag here means every later step is skipped until showProgress runs
			// again, including after a normal dismiss.
			isTaskCancelled = true;
			mDialog.dismiss();
		}
	}

	private void virtualLogin(final User user,String session) {
		Log.i(LOG, "Login virtual with user" + user);
		app.isNetLogin = false;
		// Every login field except session and name is empty, since no server session exists.
		app.loginInfo = new LoginResult();
		app.loginInfo.setError("");
		app.loginInfo.setError_info("");
		app.loginInfo.setSession(session);
		app.loginInfo.setNum("");
		app.loginInfo.setProvince("");
		app.loginInfo.setCity("");
		app.loginInfo.setServer("");
		app.loginInfo.setIp("");
		app.loginInfo.setPort("");
		app.loginInfo.setUrl("");
		app.loginInfo.setName(user.getUserName());
		app.loginInfo.setFamilyId("");
		app.user = user;
		// Builds one group holding one synthesized device marked virtual and online, with fixed
		// mode, wind and temperature values.
		ArrayList<Group> groups = new ArrayList<Group>();
		Group group = new Group();
		group.setGroupName(getString(R.string.virtual_air_name));
		DevStInfo dev = new DevStInfo();
		dev.setOnline(true);
		dev.isLocal = true;
		dev.isOn = true;
		dev.mac = "FFFFFFFFFFFF";
		dev.ip = "";
		dev.devType = "00000002";
		dev.setHasReportedStatus();
		dev.typeID = "00000000000000008080000000041410";
		dev.nickName = getString(R.string.virtual_air_name);
		dev.groupName = getString(R.string.virtual_air_name);
		dev.province = "10101";
		dev.city = "101010100";
		dev.mode = 2;//虚拟体验默认模式
		dev.lastMode = 2;
		dev.wind = 1;
		dev.temperature = "24";
		dev.isVirtual = true;// 模拟登陆标识
		dev.setCmdExecuting(true);// 模拟所有命令
		group.addDev(dev);
		groups.add(group);
		app.setGloableList(groups);
		// The demo data is installed even when cancelled; only the navigation is skipped.
		if (!isTaskCancelled) {
			dismissProgress();
			Intent loginIntent = new Intent(LoginActivity.this, MainTabHostActivity.class);
			startActivity(loginIntent);
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		}
	}

	private void loginLocal(final User user,String msg) {
		// Offline fallback. It checks the typed password, not user.getPass(), against the stored
		// one.
		if (!isTaskCancelled) {
			Log.i(LOG, "Login local with user" + user + "msg: "+ msg);
			if (app.isVirtual) {
				virtualLogin(user,"");
			} else {
				// This sets isTaskCancelled true, but nothing below checks it again.
				dismissProgress();
				ArrayList<Group> groups = spUtil.restoreSerializable(user.getUserName());
				String inputPass = login_pass.getText().toString().trim();
				final String lastUserName = spUtil.getLastUserName();
				String password = "";
				boolean hasUser = false;
				// For the last user, the password comes from preferences; otherwise it is the
				// decoded password from the provider.
				if (!StringUtils.isEmpty(lastUserName) && lastUserName.equalsIgnoreCase(user.getUserName())) {
					password = spUtil.getLastPassWord();
					hasUser = true;
				} else {
					Cursor c = getContentResolver()
							.query(HaierProvider.User.CONTENT_URI,
									new String[]{"password"},
									"lower(username)=?",
									new String[]{user.getUserName().toLowerCase()},
									null);
					if (c.moveToFirst()) {
						password = c
								.getString(c.getColumnIndex("password"));
						password = new String(Base64.decodeBase64(password.getBytes()));// 解析密码
					}
					if (c.getCount() != 0) {
						hasUser = true;
					}
				}
				// Logs only whether a password was found, masked as "***".
				Log.i(LOG, " database password <" + (StringUtils.isEmpty(password) ? "" : "***") + ">");// 数据库是否保存了密码
				if (!StringUtils.isEmpty(inputPass)
						&& inputPass.equals(password)) {
					// Unlike doLoginOnInternet, this comparison ignores case.
					if (!user.getUserName().equalsIgnoreCase(spUtil.getLastUserName())) {// 不是最后一次登录
						app.initGroupDevMapping();
					}
					spUtil.saveLastUserName(user.getUserName());
					spUtil.saveLastPassWord(password);
					app.isNetLogin = false;
					// The login info below carries no session because no server was reached.
					app.hasSynced = false;
					app.loginInfo = new LoginResult();
					app.loginInfo.setError("");
					app.loginInfo.setError_info("");
					app.loginInfo.setSession("");
					app.loginInfo.setNum("");
					app.loginInfo.setProvince("");
					app.loginInfo.setCity("");
					app.loginInfo.setServer("");
					app.loginInfo.setIp("");
					app.loginInfo.setPort("");
					app.loginInfo.setUrl("");
					app.loginInfo.setName(user.getUserName());
					app.loginInfo.setFamilyId("");
					app.user = user;
					saveUserInfo(user);
					if (groups != null && !groups.isEmpty()) {
						app.setGloableList(groups);
					} else {
						inflateInvalidGroup();
					}
					// Cached devices are reset with true before the main screen opens.
					app.resetAirStatus(true);
					Intent loginIntent = new Intent(LoginActivity.this,MainTabHostActivity.class);
					startActivity(loginIntent);
				} else {
					// Only a just-registered user with no stored credentials gets the no-network
					// prompt; every other mismatch shows a login failure.
					if ((StringUtils.isEmpty(password)) && !hasUser && isRegisterBack) {
						netWorkNotAvailable();
						isRegisterBack = false;
					} else {
						alert = new AlertDialog.Builder(LoginActivity.this);
						alert.setTitle(R.string.prompt);
						alert.setMessage(getString(R.string.prompt_login_fail));
						alert.setNegativeButton(R.string.confirm, null);
						try {
							alert.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private void netWorkNotAvailable(){
		// Reuses the shared builder field, replacing its title, message and both buttons.
		alert.setTitle(R.string.prompt_no_network);
		alert.setMessage(getString(R.string.prompt_msg_no_network));
		alert.setNegativeButton(R.string.cancel, null);
		alert.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						// On SDK levels above 10 the main settings screen opens; otherwise the
						// wireless settings screen opens.
						if (android.os.Build.VERSION.SDK_INT > 10) {
							intent.setClassName("com.android.settings", "com.android.settings.Settings");
						} else {
							intent.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
						}
						startActivity(intent);
					}
				});
		try {
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
