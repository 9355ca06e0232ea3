/*
 * Drives the account screens end to end under Robolectric: the first-run guide and the city
 * database copy, registration and its input rules, online and offline login, the demo unit, recent
 * accounts, logout, password change and exit. Each test starts from AppDriver.start and creates
 * accounts on the test's cloud server with AppDriver.account. It then taps views and waits with
 * until, started and dialog, which let the app run until a condition, screen or dialog appears.
 * started takes screens in order from the application's started-activity queue, so each call
 * consumes the next screen the app opened. Network faults are played by swapping the JVM's default
 * ProxySelector and restoring it in a finally block.
 */
package com.galdarix.internet.conditioner.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.galdarix.internet.conditioner.AppDriver;
import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.bean.Dev;
import com.galdarix.internet.conditioner.app.bean.DevBind;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.dao.HaierCityDao;
import com.galdarix.internet.conditioner.app.service.MessageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import standin.CloudServer;
import standin.CloudState;
import standin.DeviceNet;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() {
		// Each test gets a fresh app and server state from AppDriver, so the accounts created in
		// one test do not carry over to the next.
		AppDriver.start();
	}

	@Test
	public void startShowsGuideOnFirstRunThenPlainSplashAndCopiesCityDb() {
		// Deleting the copied city database makes this a first run: the splash then shows the
		// guide, and the app has to copy the database again.
		File db = new File("/data/data/com.galdarix.internet.conditioner/files/haiercity.db");
		db.delete();
		SplashActivity guide = AppDriver.open(SplashActivity.class);
		guide.findViewById(R.id.skip_btn).performClick();
		// Skipping the guide opens the login screen with fromspalash set to true. The plain splash
		// in the second run sends no such extra.
		assertTrue(AppDriver.next(LoginActivity.class).getIntent().getBooleanExtra("fromspalash", false));
		// The copy runs while the app goes on, so the lookup below waits until the file has
		// content.
		until(() -> db.length() > 0);
		assertEquals("北京", HaierCityDao.getCityNameById("101010100"));
		// second run: the plain splash opens the login screen by itself after a second
		SplashActivity splash = AppDriver.open(SplashActivity.class);
		// The plain splash has no start button, which tells it apart from the guide.
		assertNull(splash.findViewById(R.id.startBtn));
		assertFalse(AppDriver.next(LoginActivity.class).getIntent().hasExtra("fromspalash"));
	}

	@Test
	public void registerChecksRulesAndDisclaimerThenLogsTheNewUserIn() throws Exception {
		// registration reaches the waiting login screen through onNewIntent
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app().getPackageManager()
				.getActivityInfo(new ComponentName(app(), LoginActivity.class), 0).launchMode);
		// The controller is kept, not just the activity, so that newIntent can later hand the
		// registration result to this same login screen.
		ActivityController<LoginActivity> login = screen(LoginActivity.class);
		// The name typed on the login screen is carried into the registration form, as the next
		// assertion checks.
		type(login.get(), R.id.login_user, "regnew8");
		login.get().findViewById(R.id.tv_regist).performClick();
		RegistActivity reg = AppDriver.next(RegistActivity.class);
		assertEquals("regnew8", ((TextView) reg.findViewById(R.id.regist_user)).getText().toString());
		type(reg, R.id.regist_pwd, "abc123");
		type(reg, R.id.regist_verify_pass, "abc123");
		reg.findViewById(R.id.btn_regist).performClick();
		// The form is valid, but the unchecked disclaimer alone blocks registration.
		assertEquals("阅读并同意免责声明后才可以注册", dialog());
		reg.findViewById(R.id.regist_agreement).performClick();
		AgreementActivity agreement = AppDriver.next(AgreementActivity.class);
		// The disclaimer screen shows a page bundled in the app's assets.
		assertEquals("file:///android_asset/agreement.html",
				shadowOf((WebView) agreement.findViewById(R.id.agreement_info)).getLastLoadedUrl());
		((CheckBox) reg.findViewById(R.id.regist_checked)).setChecked(true);
		// Each row holds a username, password, repeated password and expected message, and breaks
		// one rule: "ab" is shorter than 3, "reg.new" has a special character, "abc" is shorter
		// than 6, the space in "abc 12" counts as special, and "abc124" does not match.
		String[][] refused = { { "ab", "abc123", "abc123", "用户名的长度为3~15位" },
				{ "reg.new", "abc123", "abc123", "用户名不能包含特殊字符" }, { "regnew8", "abc", "abc", "密码的长度为6~255位" },
				{ "regnew8", "abc 12", "abc 12", "密码不能包含特殊字符" },
				{ "regnew8", "abc123", "abc124", "两次输入密码不一致，请重新输入" } };
		for (String[] r : refused) {
			type(reg, R.id.regist_user, r[0]);
			type(reg, R.id.regist_pwd, r[1]);
			type(reg, R.id.regist_verify_pass, r[2]);
			reg.findViewById(R.id.btn_regist).performClick();
			// The message names the username and password, so a failing row can be found.
			assertEquals(r[0] + "/" + r[1], r[3], dialog());
		}
		// The loop leaves regnew8 / abc123 / abc124 in the form, so correcting the repeat alone
		// makes every rule pass.
		type(reg, R.id.regist_verify_pass, "abc123");
		reg.findViewById(R.id.btn_regist).performClick();
		// The server call runs off the main thread, so the success dialog appears only after some
		// waiting.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog sends the app back to the login screen with an intent. The server
		// already holds the new user's password.
		Intent back = started(LoginActivity.class);
		assertEquals("abc123", CloudServer.state().users.get("regnew8").pass);
		// LoginActivity is singleTask, so the intent arrives through onNewIntent on the waiting
		// screen, and the screen then logs the new user in by itself.
		login.newIntent(back);
		started(MainTabHostActivity.class);
		assertEquals("regnew8", app().user.getUserName());
		assertTrue(app().isNetLogin);
	}

	@Test
	public void loginOnServerLoadsUnitsAndOpensMainTabs() {
		// The account comes with one bound unit, which login has to load.
		AppDriver.account("alice", "secret1", DeviceNet.DEFAULT_MACS[0]);
		MainTabHostActivity main = AppDriver.login("alice", "secret1");
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		assertNotNull(main);
		assertEquals(true, app.isNetLogin);
		// The only bound unit becomes the current one.
		assertEquals(DeviceNet.DEFAULT_MACS[0], app.getCurrentDev().mac);
	}

	@Test
	public void loginUploadsBindingsKeptOfflineBeforeLoadingUnits() {
		AppDriver.account("bindy", "secret2");
		// a unit bound while offline, as the binding screen keeps it
		Dev dev = new Dev();
		// The unit carries the city and group fields that the binding screen fills in. Login must
		// upload them before it loads the units.
		dev.setId("ACCF23B1F00D");
		dev.name = "卧室空调";
		dev.mname = "";
		dev.province = "10101";
		dev.city = "101010100";
		dev.groupName = "卧室";
		DevBind bind = new DevBind();
		bind.groupName = "卧室";
		bind.addDev(dev);
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(app());
		// The bindings are saved under the username, so only the login of "bindy" picks them up.
		sp.saveSerializable4DevBind("bindy", new ArrayList<DevBind>(Collections.singletonList(bind)));
		AppDriver.login("bindy", "secret2");
		// After login the server lists the unit under bindy, the stored list is empty, and the
		// uploaded unit is loaded as the current one.
		assertEquals("bindy", CloudServer.state().devs.get("ACCF23B1F00D").owner);
		assertTrue(sp.restoreSerializable4DevBind("bindy").isEmpty());
		assertEquals("bindy", sp.getLastUserName());
		assertEquals("ACCF23B1F00D", app().getCurrentDev().mac);
	}

	@Test
	public void offlineLoginTakesOnlyTheStoredPasswordAndNoNetworkAsksForSettings() {
		AppDriver.account("offy", "secret3");
		// A first online login stores the password that the offline login later checks against.
		AppDriver.login("offy", "secret3");
		LoginActivity login = AppDriver.open(LoginActivity.class);
		ProxySelector phone = ProxySelector.getDefault();
		// From here every HTTP connection goes to a closed local port, while the phone still
		// reports a network.
		ProxySelector.setDefault(serverUnreachable());
		try {
			// Offline, a wrong password fails with the login prompt and opens no screen.
			loginWith(login, "offy", "wrong99");
			assertEquals(app().getString(R.string.prompt_login_fail), dialog());
			assertNull(shadowOf(app()).peekNextStartedActivity());
			// The stored password opens the main tabs without a server, so isNetLogin stays false
			// and the session is empty.
			loginWith(login, "offy", "secret3");
			started(MainTabHostActivity.class);
			assertFalse(app().isNetLogin);
			assertEquals("", app().loginInfo.getSession());
		} finally {
			ProxySelector.setDefault(phone);
		}
		// a Wi-Fi that answers with its own sign-in page: the reply is no login reply, so the stored password serves
		HttpServer signIn = signInPage();
		// Every request now reaches the sign-in page server. Its HTML reply is not a login reply,
		// so the app falls back to the stored password.
		ProxySelector.setDefault(ProxySelector.of(signIn.getAddress()));
		try {
			loginWith(login, "offy", "secret3");
			started(MainTabHostActivity.class);
			assertFalse(app().isNetLogin);
		} finally {
			ProxySelector.setDefault(phone);
			signIn.stop(0);
		}
		// With no active network the app does not try at all and asks the user to open the network
		// settings.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		loginWith(login, "offy", "secret3");
		assertEquals(app().getString(R.string.prompt_msg_no_network), dialog());
	}

	@Test
	public void upwardSwipeOpensDemoUnitAndDownwardSwipeLeavesIt() {
		LoginActivity login = AppDriver.open(LoginActivity.class);
		// The finger moves up the screen, from y 440 to y 100.
		swipe(login, 440, 100);
		started(MainTabHostActivity.class);
		MainTabHostActivity main = AppDriver.open(MainTabHostActivity.class);
		// The demo opens one group holding one unit marked virtual.
		assertTrue(app().isVirtual);
		assertEquals(1, app().gloableGroupList.size());
		assertTrue(app().getCurrentDev().isVirtual);
		// The finger moves down; the main tabs close and the login screen opens again.
		swipe(main, 100, 440);
		started(LoginActivity.class);
		assertTrue(main.isFinishing());
	}

	@Test
	public void recentAccountsRememberPasswordAndAutoLogin() {
		LoginActivity login = AppDriver.open(LoginActivity.class);
		CheckBox remember = login.findViewById(R.id.rem_pass_checked);
		// Four accounts are logged in one after another. Remember-password is on for each except
		// recent2.
		for (int i = 1; i <= 4; i++) {
			AppDriver.account("recent" + i, "pass00" + i);
			remember.setChecked(i != 2);
			loginWith(login, "recent" + i, "pass00" + i);
			started(MainTabHostActivity.class);
		}
		login.findViewById(R.id.login_user_more).performClick();
		// The drop-down lists the last three accounts, newest on top, so recent1 is left out.
		assertEquals(View.VISIBLE, login.findViewById(R.id.layout_last_users).getVisibility());
		assertEquals("recent4", text(login, R.id.tv_top));
		assertEquals("recent3", text(login, R.id.tv_middle));
		assertEquals("recent2", text(login, R.id.tv_bottom));
		assertEquals(View.VISIBLE, login.findViewById(R.id.iv_top).getVisibility());
		// Picking recent2, whose password was not remembered, leaves the password field empty and
		// turns remember off.
		login.findViewById(R.id.layout_bottom).performClick();
		assertEquals("", text(login, R.id.login_pass));
		assertFalse(remember.isChecked());
		login.findViewById(R.id.login_user_more).performClick();
		// Picking recent3 fills its remembered password and turns remember back on.
		login.findViewById(R.id.layout_middle).performClick();
		assertEquals("recent3", text(login, R.id.login_user));
		assertEquals("pass003", text(login, R.id.login_pass));
		assertTrue(remember.isChecked());
		remember.setChecked(false);
		// Turning on auto-login also turns remember-password on, since auto-login needs the stored
		// password.
		login.findViewById(R.id.login_auto).performClick();
		assertTrue(remember.isChecked());
		// the next start fills the last account and logs in by itself
		AppDriver.open(LoginActivity.class);
		started(MainTabHostActivity.class);
		// The automatic login takes the last account that logged in, recent4, not recent3 as
		// picked on screen.
		assertEquals("recent4", app().user.getUserName());
	}

	@Test
	public void logoutFromSettingsReturnsToAClearedLoginScreen() {
		AppDriver.account("outy", "secret5");
		ActivityController<LoginActivity> login = screen(LoginActivity.class);
		((CheckBox) login.get().findViewById(R.id.login_checked)).setChecked(true);
		loginWith(login.get(), "outy", "secret5");
		MainTabHostActivity main = AppDriver.next(MainTabHostActivity.class);
		// The session is read before logout so that the test can then check that the server
		// dropped it.
		String session = app().loginInfo.getSession();
		main.findViewById(R.id.tab_setting).performClick();
		// The settings tab's screen is started by hand, since the test TabHost does not start tab
		// content.
		SettingActivity setting = currentTab(main, SettingActivity.class);
		setting.findViewById(R.id.title_child_right).performClick();
		// Confirming the logout dialog finishes the main tabs and ends the session on the server.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent back = started(LoginActivity.class);
		assertTrue(main.isFinishing());
		assertFalse(CloudServer.state().sessions.containsKey(session));
		// The login screen gets the logout intent and must empty both fields, both checkboxes and
		// the stored auto-login flag.
		login.newIntent(back);
		assertEquals("", text(login.get(), R.id.login_user));
		assertEquals("", text(login.get(), R.id.login_pass));
		assertFalse(((CheckBox) login.get().findViewById(R.id.login_checked)).isChecked());
		assertFalse(((CheckBox) login.get().findViewById(R.id.rem_pass_checked)).isChecked());
		assertFalse(SharedPreferencesUtil.getInstance(app()).getAutoLogin());
	}

	@Test
	public void accountScreenShowsServerDataOpensItsScreensAndChangesThePassword() {
		AppDriver.account("pwdy", "oldpass1");
		CloudState.User onServer = CloudServer.state().users.get("pwdy");
		// Phone and email are set on the server only, so the account screen must fetch them.
		onServer.mobile = "13800138000";
		onServer.email = "pwdy@example.com";
		LoginActivity login = AppDriver.open(LoginActivity.class);
		((CheckBox) login.findViewById(R.id.login_checked)).setChecked(true);
		loginWith(login, "pwdy", "oldpass1");
		MainTabHostActivity main = AppDriver.next(MainTabHostActivity.class);
		main.findViewById(R.id.tab_setting).performClick();
		currentTab(main, SettingActivity.class).findViewById(R.id.setting_usermanage).performClick();
		SetUserManagerActivity account = AppDriver.next(SetUserManagerActivity.class);
		assertEquals("pwdy", text(account, R.id.username_default));
		assertEquals("13800138000", text(account, R.id.usertel_default));
		assertEquals("pwdy@example.com", text(account, R.id.useremail_default));
		account.findViewById(R.id.bound_phone).performClick();
		started(SetUserBoundPhone.class);
		account.findViewById(R.id.set_email).performClick();
		started(SetUserChangeMail.class);
		account.findViewById(R.id.set_change_pwd).performClick();
		SetUserChangePwd change = AppDriver.next(SetUserChangePwd.class);
		// Each row holds the old, new and repeated password and the expected message: an empty
		// repeat, a repeat that does not match, and a wrong old password.
		String[][] refused = { { "oldpass1", "newpass2", "", "请输入必要的信息！" },
				{ "oldpass1", "newpass2", "newpass3", "两次密码不一致！" }, { "nope", "newpass2", "newpass2", "原密码错误" } };
		for (String[] r : refused) {
			changeWith(change, r[0], r[1], r[2]);
			assertEquals(r[3], dialog());
		}
		changeWith(change, "oldpass1", "newpass2", "newpass2");
		assertEquals("修改密码成功！", dialog());
		// The change reaches the server and the logged-in user alike.
		assertEquals("newpass2", onServer.pass);
		assertEquals("newpass2", app().user.getPass());
		// the next start logs in by itself with the new password
		AppDriver.open(LoginActivity.class);
		started(MainTabHostActivity.class);
		assertTrue(app().isNetLogin);
	}

	@Test
	public void backQuitsFromLoginAndHandsOverToMessageServiceFromMainTabs() {
		LoginActivity first = AppDriver.open(LoginActivity.class);
		// Back on the first login screen asks no question: it finishes the screen and asks to end
		// the process.
		assertTrue(exits(() -> first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
		assertTrue(first.isFinishing());
		AppDriver.account("quity", "secret7");
		MainTabHostActivity main = AppDriver.login("quity", "secret7");
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// From the main tabs, back asks for confirmation first.
		assertEquals("您是否要退出海尔物联空调？", shadowOf(ask).getMessage().toString());
		assertTrue(exits(() -> {
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The exit happens after the dialog's click handler has run, so the app is left to run
			// for a while inside the guarded action.
			AppDriver.settle(200);
		}));
		Intent service;
		// The app may start other services first, so started services are taken until
		// MessageService turns up. A null means it never started.
		do {
			service = shadowOf(app()).getNextStartedService();
			assertNotNull("MessageService was not started", service);
		} while (!MessageService.class.getName().equals(service.getComponent().getClassName()));
		// The service receives the account and the server address of the login, so it can connect
		// on its own after the exit.
		assertEquals("quity", service.getStringExtra("username"));
		assertEquals("secret7", service.getStringExtra("password"));
		assertEquals(app().loginInfo.getIp(), service.getStringExtra("com.galdarix.REMOTE_IP"));
	}

	private static AppContext app() {
		return (AppContext) RuntimeEnvironment.getApplication();
	}

	/**
	 * setup takes the screen through create, start and resume, and settle then lets the work that
	 * posted run.
	 */
	private static <T extends Activity> ActivityController<T> screen(Class<T> type) {
		ActivityController<T> c = Robolectric.buildActivity(type).setup();
		AppDriver.settle();
		return c;
	}

	/**
	 * Robolectric's TabHost never starts a tab's screen: start the selected tab's screen inside the
	 * main tabs, as TabHost does.
	 */
	private static <T extends Activity> T currentTab(MainTabHostActivity main, Class<T> type) {
		// The current tab's spec holds the intent that TabHost would start.
		TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(main.getTabHost())).getCurrentTabSpec();
		Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> tab = Robolectric.buildActivity(type, intent);
		// Setting the parent before setup makes the tab screen find the main tabs as its parent
		// from onCreate on.
		shadowOf(tab.get()).setParent(main);
		tab.setup();
		((ShadowActivityGroup) Shadow.extract(main)).setCurrentActivity(tab.get());
		AppDriver.settle(500);
		return tab.get();
	}

	/** The user taps the field (Robolectric reports the focus only when told) and types. */
	private static void type(Activity a, int id, String text) {
		EditText field = a.findViewById(id);
		field.requestFocus();
		// Without this call the activity reports no focused view, even after requestFocus.
		shadowOf(a).setCurrentFocus(field);
		field.setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Settling after the tap lets the login request and its replies run before the test checks
	 * anything.
	 */
	private static void loginWith(LoginActivity login, String name, String pass) {
		type(login, R.id.login_user, name);
		type(login, R.id.login_pass, pass);
		login.findViewById(R.id.btn_login).performClick();
		AppDriver.settle(500);
	}

	private static void changeWith(SetUserChangePwd change, String old, String pass, String again) {
		type(change, R.id.change_pwd_oldpwd, old);
		type(change, R.id.change_pwd_newpwd, pass);
		type(change, R.id.change_pwd_newpwd_again, again);
		change.findViewById(R.id.title_child_right).performClick();
		AppDriver.settle(500);
	}

	/** Waits up to ten seconds for the condition, letting the app run. */
	private static void until(BooleanSupplier condition) {
		// Up to 100 rounds of 100 ms. The last check after the loop makes a timeout fail through
		// the assertion.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			AppDriver.settle(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits for the app to open a screen, checks its type and returns its intent. */
	private static Intent started(Class<? extends Activity> type) {
		// peek does not consume the screen; getNextStartedActivity then does, so the next started
		// call sees the next screen.
		until(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The message of the dialog on screen, which the user then closes. */
	private static String dialog() {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is dismissed before its message is read, so the next dialog call waits for a
		// newly shown dialog, not this one.
		d.dismiss();
		return shadowOf(d).getMessage().toString();
	}

	/** A fast finger stroke over the screen from one height to another. */
	private static void swipe(Activity a, float fromY, float toY) {
		// Down, move and up come 50 ms apart, so the whole stroke takes 100 ms at x 160.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, fromY, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160, (fromY + toY) / 2, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 160, toY, 0));
		AppDriver.settle(500);
	}

	/** The phone has a network, but every connection to the server is refused. */
	private static ProxySelector serverUnreachable() {
		final int closed;
		// Binding to port 0 takes a free port. The socket closes at the end of the try, so the
		// port is known to be free and unbound.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Every URI gets an HTTP proxy on that closed loopback port, so each connection is
				// refused, whatever its host.
				return Collections.singletonList(
						new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closed)));
			}

			// Nothing is recorded, so refused connections reach the app only as its own
			// IOException.
			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		};
	}

	/** A network's sign-in page, given for every request passed to it, as some public Wi-Fi does. */
	private static HttpServer signInPage() {
		try {
			// Bound to port 0 on loopback; getAddress then gives the port that was actually
			// chosen.
			HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			page.createContext("/", ex -> {
				byte[] html = "<!DOCTYPE html><html><body>Sign in to use this Wi-Fi<br></body></html>"
						.getBytes(StandardCharsets.UTF_8);
				// The request body is read fully before the reply, so a POST is answered like a
				// GET.
				ex.getRequestBody().readAllBytes();
				// The content length is the HTML's size in UTF-8 bytes.
				ex.sendResponseHeaders(200, html.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(html);
				}
			});
			page.start();
			return page;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the action with the app's System.exit refused (the host must stay); true if the app asked to exit. */
	@SuppressWarnings("removal")
	private static boolean exits(Runnable action) {
		final boolean[] asked = { false };
		SecurityManager host = System.getSecurityManager();
		// checkPermission allows everything, so only the exit request is refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The flag is set before the throw, since the SecurityException may be caught or
				// wrapped on its way out.
				asked[0] = true;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
		} catch (RuntimeException e) {
			// A runtime exception without an exit request is a real failure and is thrown again.
			if (!asked[0]) {
				throw e;
			}
		} finally {
			// The host's security manager comes back even when the action fails.
			System.setSecurityManager(host);
		}
		return asked[0];
	}
}
