package com.galdarix.internet.conditioner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galdarix.internet.conditioner.app.common.AssetCopyUtil;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.ui.LoginActivity;
import com.galdarix.internet.conditioner.app.ui.MainTabHostActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import standin.CloudServer;
import standin.CloudState;
import standin.StandIns;

/** Drives the app as a user would in the job tests: stand-ins, accounts, screens and waiting. */
public final class AppDriver {

	private AppDriver() {
	}

	/** Starts the stand-ins (once per JVM) and forgets the previous test's preferences singleton. */
	public static void start() {
		StandIns.start();
		ReflectionHelpers.setStaticField(SharedPreferencesUtil.class, "instance", null);
		// what SplashActivity does at the app's start: binding and cloud mode read city names from this file
		Application app = RuntimeEnvironment.getApplication();
		if (!new File("/data/data/" + app.getPackageName() + "/files/haiercity.db").exists()) {
			AssetCopyUtil.copyFile(app, "haiercity.db", "haiercity.db");
		}
	}

	/** Lets background threads and the main looper run for about the given real and looper time. */
	public static void settle(long millis) {
		for (long t = 0; t < millis; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	public static void settle() {
		settle(1500);
	}

	/** An account on the cloud stand-in owning the given simulated units, all in the default group. */
	public static void account(String name, String pass, String... macs) {
		CloudState s = CloudServer.state();
		synchronized (s) {
			CloudState.User u = new CloudState.User();
			u.name = name;
			u.pass = pass;
			s.users.put(name.toLowerCase(Locale.ROOT), u);
			for (String mac : macs) {
				CloudState.Dev d = new CloudState.Dev();
				d.mac = mac;
				d.owner = name;
				d.name = "空调" + mac.substring(10);
				d.type = "1";
				d.mname = "";
				d.province = "10101";
				d.city = "101010100";
				s.devs.put(mac, d);
			}
		}
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	public static <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Opens the screen the app asked for last, checking that it is of the given type. */
	public static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started, expected " + type.getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/** Logs in through the login screen and returns the main tabs it opens. */
	public static MainTabHostActivity login(String name, String pass) {
		LoginActivity login = open(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_user)).setText(name);
		((EditText) login.findViewById(R.id.login_pass)).setText(pass);
		login.findViewById(R.id.btn_login).performClick();
		settle(3000);
		return next(MainTabHostActivity.class);
	}
}
