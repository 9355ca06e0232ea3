/*
 * Drives the main tab host and the screens inside its tabs under Robolectric. tabs() logs in
 * through the real login screen and keeps the host's ActivityController, so tests can pause,
 * resume and rotate it. Tests act on whichever activity the host currently shows. The Config
 * shadows stop Robolectric's tab shadows from replacing framework code, and TabContent takes over
 * LocalActivityManager. It builds each tab's activity with its own controller and passes the
 * host's resume, pause, stop and destroy on to it. Server-side data such as messages, feedback,
 * sessions and app offers is put into CloudServer's state before the app fetches it. Outcomes are
 * read back from that state, the app's message provider, notifications, toasts and dialogs, with
 * AppDriver.settle after each action.
 */
package com.galdarix.internet.conditioner.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdarix.internet.conditioner.AppDriver;
import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.dao.HaierProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.CloudServer;
import standin.CloudState;
import standin.DeviceNet;

/** Jobs of the main tabs: tabs and rotation, server messages, messages, session, settings, feedback, update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MainTabsJobsTest.RealTabHost.class, MainTabsJobsTest.RealActivityGroup.class,
		MainTabsJobsTest.RealTabActivity.class, MainTabsJobsTest.RealTabSpec.class, MainTabsJobsTest.TabContent.class })
public class MainTabsJobsTest {

	// The application context, set before each test and used for content queries, notifications
	// and started intents.
	private Application ctx;

	@Before
	public void setUp() {
		AppDriver.start();
		ctx = RuntimeEnvironment.getApplication();
	}

	@Test
	public void fiveTabsSwitchAndEnergyTurnsToLandscapeCurve() {
		ActivityController<MainTabHostActivity> c = tabs("tabs_rot");
		MainTabHostActivity main = c.get();
		// the user leaves the app and comes back: the five tabs stay five
		c.pause().stop().restart().resume();
		AppDriver.settle(300);
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		int[] buttons = { R.id.tab_air, R.id.tab_energy, R.id.tab_messge, R.id.tab_monitoring, R.id.tab_setting };
		Class<?>[] screens = { AirControlActivity.class, EnergyActivity.class, MessageActivity.class,
				SettingFeedBackActivity.class, SettingActivity.class };
		// Tab i must show screens[i]. Only the energy tab (i == 1) leaves orientation unspecified;
		// every other tab locks portrait.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			AppDriver.settle(300);
			assertEquals(screens[i], main.getCurrentActivity().getClass());
			assertEquals(i == 1 ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
					main.getRequestedOrientation());
		}
		main.findViewById(R.id.tab_energy).performClick();
		EnergyActivity energy = (EnergyActivity) main.getCurrentActivity();
		// In landscape the host hides its tab bar and the energy screen swaps to its horizontal
		// curve layout; portrait brings both back.
		rotate(c, "+land");
		assertEquals(View.GONE, main.findViewById(R.id.main_tabhost).getVisibility());
		assertEquals(View.VISIBLE, energy.findViewById(R.id.emergy_horizontal_rl).getVisibility());
		rotate(c, "+port");
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tabhost).getVisibility());
		assertEquals(View.GONE, energy.findViewById(R.id.emergy_horizontal_rl).getVisibility());
		assertEquals(View.VISIBLE, energy.findViewById(R.id.energy_rl).getVisibility());
		// The rotation must not recreate either the host or the energy activity.
		assertTrue(main == c.get() && energy == main.getCurrentActivity());
	}

	@Test
	public void undeliveredServerMessagesAreStoredAndNotifiedWhenTabsOpen() {
		// Messages are queued on the server before login. Logging in must drain them, store each
		// as an unread type-0 row and post one notification each. The text before the comma
		// becomes the notification title.
		serverMessage("tabs_msgs", "停电通知,明天小区停电两小时");
		serverMessage("tabs_msgs", "季节提醒,注意保暖");
		tabs("tabs_msgs");
		assertTrue(CloudServer.state().users.get("tabs_msgs").messages.isEmpty());
		assertEquals(2, count(null));
		assertEquals(2, count("MESSAGEREAD=0 AND MESSAGETYPE=0"));
		List<Notification> shown = shadowOf(notifications()).getAllNotifications();
		assertEquals(2, shown.size());
		assertEquals("季节提醒", shown.get(1).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void messagesTabListsEditsOpensAndDeletesAndNotificationOpensItsMessage() {
		serverMessage("tabs_list", "停电通知,明天小区停电两小时");
		serverMessage("tabs_list", "季节提醒,注意保暖");
		serverMessage("tabs_list", "活动通知,周末有活动");
		MainTabHostActivity main = tabs("tabs_list").get();
		// An alarm row of type 1 goes straight into the provider. The list is expected to show it
		// first under a fixed alarm title, with the newest server message second.
		ContentValues alarm = new ContentValues();
		alarm.put("MESSAGECONTENT", "室内环境温度传感器故障");
		alarm.put("MESSAGETYPE", 1);
		alarm.put("MESSAGEREAD", 0);
		alarm.put("MAC", DeviceNet.DEFAULT_MACS[0]);
		alarm.put("MESSAGETIME", "2024-05-01 09:00");
		ctx.getContentResolver().insert(HaierProvider.Message.CONTENT_URI, alarm);
		main.findViewById(R.id.tab_messge).performClick();
		AppDriver.settle(300);
		MessageActivity msgs = (MessageActivity) main.getCurrentActivity();
		ListView lv = (ListView) msgs.findViewById(R.id.message_lv);
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals("空调报警", text(row(lv, 0), R.id.msg_item_msg));
		assertEquals("活动通知", text(row(lv, 1), R.id.msg_item_msg));
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.msg_item_isread).getVisibility());

		// The title button toggles edit mode; in edit mode the alarm row has no delete button,
		// while message rows do.
		Button edit = (Button) msgs.findViewById(R.id.title_child_right);
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.message_delete_btn).getVisibility());
		// Deleting from the list removes the row from both the adapter and the provider.
		row(lv, 1).findViewById(R.id.message_delete_btn).performClick();
		AppDriver.settle(300);
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals(0, count("MESSAGECONTENT LIKE '活动通知%'"));
		edit.performClick();
		assertEquals("编辑", edit.getText().toString());

		// Row 1 is now the second server message; opening it marks exactly one row read, and the
		// list hides its unread dot after settling.
		lv.performItemClick(row(lv, 1), 1, 1);
		MessageInfoActivity info = AppDriver.next(MessageInfoActivity.class);
		assertEquals("季节提醒", text(info, R.id.msginfo_msg));
		assertEquals("注意保暖", text(info, R.id.msginfo_messagcontent));
		assertEquals(1, count("MESSAGEREAD=1"));
		AppDriver.settle(300);
		assertEquals(View.INVISIBLE, row(lv, 1).findViewById(R.id.msg_item_isread).getVisibility());
		// Deleting from the detail screen asks for confirmation, closes the screen and removes the
		// row, leaving the alarm and the first message.
		info.findViewById(R.id.title_child_right).performClick();
		confirm("确定要删除此信息吗");
		assertTrue(info.isFinishing());
		assertEquals(0, count("MESSAGECONTENT LIKE '季节提醒%'"));
		AppDriver.settle(300);
		assertEquals(2, lv.getAdapter().getCount());

		// Only the untouched message's notification is left. Tapping it is simulated by starting
		// the detail screen with the intent its content intent holds.
		List<Notification> left = shadowOf(notifications()).getAllNotifications();
		assertEquals(1, left.size());
		Intent tapped = shadowOf(left.get(0).contentIntent).getSavedIntent();
		info = AppDriver.open(MessageInfoActivity.class, tapped);
		assertEquals("停电通知", text(info, R.id.msginfo_msg));
		assertEquals("明天小区停电两小时", text(info, R.id.msginfo_messagcontent));
		assertEquals(View.VISIBLE, info.findViewById(R.id.title_child_right).getVisibility());
	}

	@Test
	public void voidSessionMakesTheAppLogInAgain() {
		ActivityController<MainTabHostActivity> c = tabs("tabs_void");
		AppContext app = (AppContext) ctx;
		// Dropping the session on the server makes it void. The pause and resume must then trigger
		// a fresh login whose new session maps to the same user.
		String old = app.loginInfo.getSession();
		CloudState s = CloudServer.state();
		synchronized (s) {
			s.sessions.remove(old);
		}
		c.pause().resume();
		AppDriver.settle(3000);
		assertNotEquals(old, app.loginInfo.getSession());
		assertEquals("tabs_void", s.sessions.get(app.loginInfo.getSession()));
	}

	@Test
	public void settingsKeepControlChoiceAndMessageSwitchAndOpenAboutHelpIntroduction() {
		MainTabHostActivity main = tabs("tabs_set").get();
		// Single-unit control starts selected. The two taps switch to group control and turn the
		// message switch off, and the control choice is saved to preferences at once.
		SettingActivity set = settings(main);
		assertEquals(View.VISIBLE, set.findViewById(R.id.id_hook_single).getVisibility());
		set.findViewById(R.id.setting_group_control).performClick();
		set.findViewById(R.id.setting_message).performClick();
		assertTrue(SharedPreferencesUtil.getInstance(ctx).getIsControlByGroup());

		set.findViewById(R.id.setting_about).performClick();
		SettingAboutActivity about = AppDriver.next(SettingAboutActivity.class);
		// About and help both load bundled asset pages into a web view with the same id.
		assertEquals("file:///android_asset/help/about.html",
				shadowOf((android.webkit.WebView) about.findViewById(R.id.setting_about_web)).getLastLoadedUrl());
		set.findViewById(R.id.setting_help).performClick();
		SettingHelpActivity help = AppDriver.next(SettingHelpActivity.class);
		assertEquals("使用帮助", text(help, R.id.title_child_text));
		assertEquals("file:///android_asset/help/help.html",
				shadowOf((android.webkit.WebView) help.findViewById(R.id.setting_about_web)).getLastLoadedUrl());

		set.findViewById(R.id.setting_introduce).performClick();
		SettingIntroduceActivity intro = AppDriver.next(SettingIntroduceActivity.class);
		View pages = intro.findViewById(R.id.setting_scroll_Layout);
		// Six intro pages. Each fast swipe must leave at most three pictures loaded: the first
		// five swipes go forward (right to left) and the next five go back.
		assertEquals(6, ((ViewGroup) pages).getChildCount());
		int[] held = new int[11];
		held[0] = held(intro);
		for (int i = 1; i <= 10; i++) {
			int w = pages.getWidth();
			drag(pages, i <= 5 ? w * 0.9f : w * 0.1f, 100, i <= 5 ? w * 0.1f : w * 0.9f, 100);
			held[i] = held(intro);
			assertTrue("page " + i + " holds " + held[i], held[i] <= 3);
		}
		// After the first swipe the shown page and its two neighbours are expected to hold
		// pictures.
		assertEquals(3, held[1]);
		assertFalse(((ViewGroup) intro.findViewById(R.id.setting_ll_multimedia)).getChildAt(0).isEnabled());
		intro.findViewById(R.id.setting_startBtn).performClick();
		assertTrue(intro.isFinishing());

		// Logging in again restores group control and the switched-off message setting. With
		// messages off, the queued server message stays on the server and nothing is stored
		// locally.
		serverMessage("tabs_set", "季节提醒,注意保暖");
		set = settings(tabs("tabs_set").get());
		assertEquals(View.VISIBLE, set.findViewById(R.id.id_hook_group).getVisibility());
		assertEquals(View.INVISIBLE, set.findViewById(R.id.id_hook_single).getVisibility());
		assertFalse(((ToggleButton) set.findViewById(R.id.setting_message)).isChecked());
		assertEquals(1, CloudServer.state().users.get("tabs_set").messages.size());
		assertEquals(0, count(null));
	}

	@Test
	public void feedbackTabShowsThreadRefreshesAndSendsTextWithThreePhotos() throws IOException {
		// A 64×48 JPEG serves as the downloaded picture, the camera shot and the gallery pick. The
		// media provider is registered so the camera path can get a content address.
		byte[] photo = jpeg();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		CloudState s = CloudServer.state();
		AppDriver.account("tabs_fb", "secret1", DeviceNet.DEFAULT_MACS[0]);
		// Seeds a user entry (type "0") whose picture is served from the server's files, plus a
		// reply of type "1"; feedback() needs the lock held by its caller.
		synchronized (s) {
			s.files.put("tabs_fb_old.jpg", photo);
			feedback(s, "0", "空调遥控失灵", "http://iot.aircloud.example/uhome/download/tabs_fb_old.jpg");
			feedback(s, "1", "请更换电池后再试", null);
		}
		MainTabHostActivity main = tabs("tabs_fb").get();
		main.findViewById(R.id.tab_monitoring).performClick();
		AppDriver.settle();
		SettingFeedBackActivity fb = (SettingFeedBackActivity) main.getCurrentActivity();
		View pull = fb.findViewById(R.id.feedback_lv);
		// The pull-to-refresh view wraps the list as its second child.
		ListView lv = (ListView) ((ViewGroup) pull).getChildAt(1);
		assertEquals(2, lv.getAdapter().getCount());
		View first = row(lv, 0);
		assertEquals("空调遥控失灵", text(first, R.id.feedback_list_item_content_writing));
		ViewGroup grid = (ViewGroup) first.findViewById(R.id.feedback_list_item_content_picture_gv);
		AppDriver.settle();
		ImageView cell = (ImageView) ((android.widget.GridView) grid).getAdapter().getView(0, null, grid);
		// Width 64 shows that the picture was downloaded and decoded at full size.
		assertEquals(64, ((android.graphics.drawable.BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());

		// A new reply appears only after the pull, dragged from near the top down to y 1200, runs
		// a refresh.
		synchronized (s) {
			feedback(s, "1", "问题已解决", null);
		}
		drag(pull, 50, 5, 50, 1200);
		AppDriver.settle();
		assertEquals(3, lv.getAdapter().getCount());

		// Sending with empty text is refused with a toast.
		fb.findViewById(R.id.feedback_send).performClick();
		assertEquals(fb.getString(R.string.content_no_empty), ShadowToast.getTextOfLatestToast());
		// Four picture attempts: camera, camera, gallery, then camera again. The fourth is refused
		// with the limit toast and starts nothing, because three pictures are the limit.
		for (int i = 0; i < 4; i++) {
			menu(fb, i == 2 ? "选取现有的" : "拍照");
			Intent asked = shadowOf(ctx).getNextStartedActivity();
			if (i == 3) {
				assertNull(asked);
				assertEquals(fb.getString(R.string.picture_num_limit), ShadowToast.getTextOfLatestToast());
			} else if (i == 2) {
				assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
				File picked = File.createTempFile("gallery", ".jpg");
				Files.write(picked.toPath(), photo);
				// A gallery pick returns a file address as the result data.
				shadowOf(fb).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			} else {
				assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
				// The camera was asked to write to a content address from the media provider, so
				// the test writes the photo to the file mapped to it and returns no data.
				Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				Files.write(MediaStoreStandIn.FILES.get(out).toPath(), photo);
				shadowOf(fb).receiveResult(asked, Activity.RESULT_OK, null);
			}
			AppDriver.settle(1100);
		}
		assertEquals(3, ((ViewGroup) fb.findViewById(R.id.feedback_img_ll)).getChildCount());
		((EditText) fb.findViewById(R.id.feedback_edit)).setText("出风口有异响");
		fb.findViewById(R.id.feedback_send).performClick();
		AppDriver.settle(3000);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// Index 3 is the entry just sent, after the three seeded ones; it must carry the text and
		// all three pictures.
		CloudState.Feedback sent = s.users.get("tabs_fb").feedback.get(3);
		assertEquals("出风口有异响", sent.content);
		assertEquals(3, sent.pics.size());
		// After the send settles, the list is expected to hold five entries and the thumbnail
		// strip to be empty.
		assertEquals(5, lv.getAdapter().getCount());
		assertEquals(0, ((ViewGroup) fb.findViewById(R.id.feedback_img_ll)).getChildCount());
	}

	/** A pull while the phone's Wi-Fi answers every request with its sign-in page instead of the server's XML. */
	@Test
	public void feedbackPullEndsItsRefreshWhenTheReplyIsNotXml() throws IOException {
		MainTabHostActivity main = tabs("tabs_fb2").get();
		main.findViewById(R.id.tab_monitoring).performClick();
		AppDriver.settle();
		View pull = main.getCurrentActivity().findViewById(R.id.feedback_lv);
		// Port 0 picks a free loopback port; every path answers 200 with a plain-text page instead
		// of XML.
		HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		portal.createContext("/", ex -> {
			byte[] page = "请先登录无线网络".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		portal.start();
		ProxySelector phone = ProxySelector.getDefault();
		// Every URI is routed through the local server as an HTTP proxy.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, portal.getAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			drag(pull, 50, 5, 50, 1200);
			AppDriver.settle();
		} finally {
			ProxySelector.setDefault(phone);
			portal.stop(0);
		}
		// the stamp shows that the pull ran a refresh, and its spinner is gone
		assertTrue(text(pull, R.id.pull_to_refresh_text_date).startsWith("最后更新"));
		assertEquals(View.GONE, pull.findViewById(R.id.pull_to_refresh_progress).getVisibility());
	}

	@Test
	public void requiredUpdateIsDownloadedCheckedInstalledAndReported() {
		String pkg = ctx.getPackageName();
		// The installed app and the archive at the expected download path share one signer, so the
		// downloaded file should pass the check.
		Signature[] ours = { new Signature("c0ffee") };
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures = ours;
		File apk = new File(Environment.getExternalStorageDirectory(), "app-2.apk");
		shadowOf(ctx.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive(pkg, ours));
		try {
			// The offer is reset in finally whatever happens, so other tests are not shown this
			// update.
			CloudServer.state().offerApp(2, 1);
			tabs("tabs_upd");
			confirm("检测到必要更新版本,是否下载？");
			AppDriver.settle(2000);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertEquals("100%", ((TextView) progress.findViewById(R.id.percentTV)).getText().toString());
			// The progress bar's maximum equals the downloaded file's length, and the percentage
			// reaches 100.
			assertEquals(apk.length(), ((ProgressBar) progress.findViewById(R.id.downloadPB)).getMax());
			Intent install = shadowOf(ctx).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(Uri.fromFile(apk), install.getData());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The saved update log holds the offered version until a later login reports the
			// update.
			assertEquals(2, SharedPreferencesUtil.getInstance(ctx).getUpdateLog());
		} finally {
			CloudServer.state().offerApp(0, 2);
		}
		// Simulates the app now running version 2: the next login must report it to the server and
		// clear the saved log.
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(pkg).versionCode = 2;
		tabs("tabs_upd");
		assertEquals(2, CloudServer.state().users.get("tabs_upd").updatedTo);
		assertEquals(0, SharedPreferencesUtil.getInstance(ctx).getUpdateLog());
	}

	@Test
	public void optionalUpdateFromAnotherSignerIsNotInstalled() {
		String pkg = ctx.getPackageName();
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures = new Signature[] {
				new Signature("c0ffee") };
		File apk = new File(Environment.getExternalStorageDirectory(), "app-3.apk");
		// The archive's signer differs from the installed app's.
		shadowOf(ctx.getPackageManager()).setPackageArchiveInfo(apk.getPath(),
				archive(pkg, new Signature[] { new Signature("badbad") }));
		try {
			CloudServer.state().offerApp(3, 2);
			tabs("tabs_upd2");
			confirm("检测到新的版本可以下载,是否下载？");
			AppDriver.settle(2000);
		} finally {
			CloudServer.state().offerApp(0, 2);
		}
		// The file is still downloaded, but the progress dialog closes and no install is started.
		assertTrue(apk.exists());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(ctx).getNextStartedActivity());
	}

	/** Logs in as AppDriver.login does, keeping the main tabs' controller (pause, resume, rotation). */
	private ActivityController<MainTabHostActivity> tabs(String name) {
		// Creates the account with one unit only if it does not exist yet, so tests can seed data
		// for it first.
		if (CloudServer.state().users.get(name) == null) {
			AppDriver.account(name, "secret1", DeviceNet.DEFAULT_MACS[0]);
		}
		LoginActivity login = AppDriver.open(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_user)).setText(name);
		((EditText) login.findViewById(R.id.login_pass)).setText("secret1");
		login.findViewById(R.id.btn_login).performClick();
		AppDriver.settle(3000);
		// Login must have asked for the tab host; the host is then built from that very intent,
		// with the controller kept.
		Intent intent = shadowOf(ctx).getNextStartedActivity();
		assertEquals(MainTabHostActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<MainTabHostActivity> c = Robolectric.buildActivity(MainTabHostActivity.class, intent).setup();
		AppDriver.settle();
		return c;
	}

	private static void rotate(ActivityController<MainTabHostActivity> c, String qualifiers) {
		// Qualifiers starting with "+" amend the current ones, and the new configuration is passed
		// to the host as a configuration change.
		RuntimeEnvironment.setQualifiers(qualifiers);
		c.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		AppDriver.settle(300);
	}

	private static SettingActivity settings(MainTabHostActivity main) {
		main.findViewById(R.id.tab_setting).performClick();
		AppDriver.settle(300);
		return (SettingActivity) main.getCurrentActivity();
	}

	private static void serverMessage(String user, String content) {
		if (CloudServer.state().users.get(user) == null) {
			AppDriver.account(user, "secret1", DeviceNet.DEFAULT_MACS[0]);
		}
		synchronized (CloudServer.state()) {
			// Each message is a content string, split at its comma into title and body, plus a
			// time string.
			CloudServer.state().users.get(user).messages.add(new String[] { content, "2024-05-01 08:00" });
		}
	}

	private static void feedback(CloudState s, String type, String content, String pic) {
		CloudState.Feedback f = new CloudState.Feedback();
		f.type = type;
		f.content = content;
		f.time = "2024-05-01 08:00";
		if (pic != null) {
			f.pics.add(pic);
		}
		// Always adds to the tabs_fb user, which the caller must have created.
		s.users.get("tabs_fb").feedback.add(f);
	}

	private int count(String where) {
		// A null filter counts every row; the cursor is closed when the count is taken.
		try (Cursor cur = ctx.getContentResolver().query(HaierProvider.Message.CONTENT_URI, null, where, null, null)) {
			return cur.getCount();
		}
	}

	private NotificationManager notifications() {
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Clicks the positive button of the shown dialog that says the given text. */
	private static void confirm(String message) {
		// Only an alert dialog that is still showing and whose message matches exactly is clicked;
		// otherwise the test fails.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				AppDriver.settle(300);
				return;
			}
		}
		throw new AssertionError("no dialog says " + message);
	}

	/** Opens the photo menu of the feedback tab and taps the named button. */
	private static void menu(SettingFeedBackActivity fb, String name) {
		// The camera button opens the bottom menu; the first view whose text matches is tapped,
		// and an absent label throws.
		fb.findViewById(R.id.feedback_camera).performClick();
		List<View> found = new java.util.ArrayList<View>();
		fb.findViewById(R.id.mBottomMenu).findViewsWithText((java.util.ArrayList<View>) found, name,
				View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** The row view the list shows at the position, after the list has laid out its data. */
	private static View row(ListView lv, int position) {
		// Forces a 480×2000 layout so the list creates its row views; the index is adjusted by the
		// first visible position.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 2000);
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Number of introduction pages that hold a picture. */
	private static int held(SettingIntroduceActivity intro) {
		int n = 0;
		for (int id : new int[] { R.id.sl_01, R.id.sl_02, R.id.sl_03, R.id.sl_04, R.id.sl_05, R.id.sl_06 }) {
			android.graphics.drawable.Drawable d = ((ImageView) intro.findViewById(id)).getDrawable();
			// A page counts only if its image view holds a bitmap drawable that still has a
			// bitmap.
			n += d == null || ((android.graphics.drawable.BitmapDrawable) d).getBitmap() == null ? 0 : 1;
		}
		return n;
	}

	/** A finger moving fast from the first point to the second. */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		// Down, a move a tenth of the way, a move to the end and up, 10 ms apart. 30 ms in all is
		// fast enough to count as a fling.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) / 10, y0 + (y1 - y0) / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
		AppDriver.settle(300);
	}

	private static PackageInfo archive(String pkg, Signature[] signers) {
		// Only the package name and signers are filled in, which is what the update checks
		// compare.
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.signatures = signers;
		return p;
	}

	private static byte[] jpeg() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black RGB image 64 wide and 48 high.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Robolectric's own TabHost, TabSpec, ActivityGroup and TabActivity shadows start no tab content: these let the real ones run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Empty bodies replace no methods, so the framework's own code runs for these classes.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	// Extends RealActivityGroup just as TabActivity extends ActivityGroup, so shadow lookups for
	// the parent class still match.
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/** Robolectric cannot launch an embedded activity: its controller runs each tab's activity, child of the tab host. */
	@Implements(LocalActivityManager.class)
	public static class TabContent {
		/**
		 * The LocalActivityManager this shadow stands in for, read for its parent activity.
		 */
		@RealObject
		private LocalActivityManager real;
		/**
		 * One controller per tab id, kept so reselecting a tab shows the same instance.
		 */
		private final Map<String, ActivityController<?>> started = new HashMap<String, ActivityController<?>>();
		private ActivityController<?> current;
		/**
		 * Whether the host is resumed; a tab is resumed only while this holds.
		 */
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// On the first start for an id, it builds the activity from the intent's class and
			// gives it the host as parent and the tab id. It then creates and starts it without
			// resuming. For example, if the host is resumed and tab A is showing, starting B
			// pauses A and resumes B, while starting B again changes nothing. The returned window
			// becomes the tab's content.
			ActivityController<?> c = started.get(id);
			if (c == null) {
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				c = Robolectric.buildActivity(parent.getClassLoader().loadClass(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent);
				ReflectionHelpers.setField(c.get(), "mParent", parent);
				shadowOf(c.get()).setParent(parent);
				ReflectionHelpers.setField(c.get(), "mEmbeddedID", id);
				started.put(id, c.create().start().postCreate(null));
			}
			if (current != c && current != null && resumed) {
				current.pause();
			}
			if (current != c && resumed) {
				c.resume();
			}
			current = c;
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (current != null) {
				current.resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			if (current != null) {
				current.pause();
			}
		}

		@Implementation
		protected void dispatchStop() {
			if (current != null) {
				current.stop();
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// Destroys every tab ever started and forgets them, so a later start builds fresh
			// activities.
			for (ActivityController<?> c : started.values()) {
				c.destroy();
			}
			started.clear();
			current = null;
		}
	}

	/** The phone's media store: a scanned file gets a content address (an app of target SDK 10 hands the camera that). */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Static and never cleared, so addresses keep counting up across tests in one run.
		 */
		static final Map<Uri, File> FILES = new HashMap<Uri, File>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Whatever method is called, the file at the path in arg gets the next numbered
			// content address, returned under EXTRA_STREAM.
			Uri uri = Uri.parse("content://media/external/images/media/" + (FILES.size() + 1));
			FILES.put(uri, new File(arg));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Holds no rows: queries return null and changes affect nothing.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
