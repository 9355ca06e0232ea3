package com.galdarix.internet.conditioner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.bean.LoginResult;
import com.galdarix.internet.conditioner.app.bean.User;
import com.galdarix.internet.conditioner.jni.UwtFrame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules of the app's state and group model that the control, grouping and resume jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
	private final List<Socket> sockets = new ArrayList<Socket>();

	@After
	public void tearDown() throws IOException {
		for (Socket s : sockets) {
			s.close();
		}
	}

	/** A unit of the given group state; with a link it shares one socket (as the server link does). */
	private DevStInfo unit(String mac, boolean online, Socket link) throws IOException {
		DevStInfo dev = new DevStInfo();
		dev.mac = mac;
		dev.setOnline(online);
		if (link != null) {
			dev.initSocket(link, link.getInputStream(), link.getOutputStream());
		}
		return dev;
	}

	private Group group(String id, String name, DevStInfo... devs) {
		Group g = new Group(name);
		g.setId(id);
		for (DevStInfo d : devs) {
			g.addDev(d);
		}
		return g;
	}

	private void login(String session) {
		app.user = new User();
		app.user.setUser("core");
		app.loginInfo = new LoginResult();
		app.loginInfo.setSession(session);
	}

	@Test
	public void groupCommandReachesEveryOperableUnitEvenWhenOneFails() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Socket phone = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		Socket far = server.accept();
		server.close();
		sockets.addAll(Arrays.asList(phone, far));
		login("S1");
		DevStInfo broken = unit("AAAAAAAAAAA1", true, phone);
		broken.out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("link lost");
			}
		};
		DevStInfo online = unit("AAAAAAAAAAA2", true, phone);
		DevStInfo offline = unit("AAAAAAAAAAA3", false, phone);
		DevStInfo local = unit("AAAAAAAAAAA4", false, phone);
		local.isLocal = true;
		ArrayList<Group> groups = new ArrayList<Group>();
		groups.add(group("", "默认组", broken, online, offline, local));
		app.setGloableList(groups);
		try {
			app.getCurrentGroup().exeCommand("20e001:30e002,END", 1);
			fail("the failing unit's error must reach the caller");
		} catch (AppException e) {
			assertEquals(AppException.TYPE_IO, e.getType());
		}
		phone.shutdownOutput();
		List<String> got = new ArrayList<String>();
		for (UwtFrame f; (f = UwtFrame.read(far.getInputStream())) != null;) {
			got.add(f.mac + " " + f.session + " " + f.text());
		}
		assertEquals(Arrays.asList("AAAAAAAAAAA2 S1 20e001:30e002,END", "AAAAAAAAAAA4 S1 20e001:30e002,END"), got);
	}

	@Test
	public void groupEditsKeepUnitsAndTheShownGroup() throws Exception {
		DevStInfo a = unit("BBBBBBBBBBB1", true, null), b = unit("BBBBBBBBBBB2", true, null);
		DevStInfo c = unit("BBBBBBBBBBB3", true, null);
		ArrayList<Group> groups = new ArrayList<Group>();
		groups.add(group("11", "客厅", a, b));
		groups.add(group("12", "卧室", c));
		app.setGloableList(groups);
		app.curGroupIndex = 1;
		// a unit moved to the default group creates it when the account has none
		app.changeGroup("11", "", "BBBBBBBBBBB1");
		assertEquals("", app.getGroupIdByName("默认组"));
		assertEquals("默认组", a.groupName);
		// moving the last unit away drops its group; the shown group stays shown
		app.changeGroup("11", "12", "BBBBBBBBBBB2");
		assertEquals(null, app.getGroupById("11"));
		assertEquals("卧室", app.getCurrentGroup().getGroupName());
		assertEquals("BBBBBBBBBBB3,BBBBBBBBBBB2", app.getAllMacFromCurGroup());
		app.modifyGroupName("卧室", "主卧");
		assertEquals("主卧", b.groupName);
		// a deleted group's units stay bound, in the default group; that group cannot be deleted
		app.deleteGroup("12");
		app.deleteGroup("");
		assertEquals(1, app.gloableGroupList.size());
		assertEquals("BBBBBBBBBBB1,BBBBBBBBBBB3,BBBBBBBBBBB2", app.getAllMacFromCurGroup());
		assertEquals("默认组", c.groupName);
		// the last units unbound: the emptied group goes and the account has no valid group
		for (String mac : app.getAllMac().split(",")) {
			app.deleteDevByMac(mac);
		}
		app.removeEmptyGroup();
		assertTrue(app.isInValidGroup());
	}

	@Test
	public void resumeRestoresOnlyWhatTheProcessLost() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Socket link = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		sockets.add(link);
		sockets.add(server.accept());
		server.close();
		login("S2");
		DevStInfo live = unit("CCCCCCCCCCC1", true, link);
		ArrayList<Group> groups = new ArrayList<Group>();
		groups.add(group("", "默认组", live));
		app.setGloableList(groups);
		app.storeGloableInfo();
		// a screen resumes while the app lives: the connected unit stays the one in use
		app.loginInfo = null;
		app.restoreGloableInfo();
		assertEquals("S2", app.loginInfo.getSession());
		assertSame(live, app.getDevByMac("CCCCCCCCCCC1"));
		assertTrue(live.isCanOper());
		// the process was killed: account, login and units come back, each unit with this context
		app.user = null;
		app.loginInfo = null;
		app.gloableGroupList = new ArrayList<Group>();
		app.restoreGloableInfo();
		assertEquals("core", app.user.getUserName());
		assertEquals("S2", app.loginInfo.getSession());
		DevStInfo back = app.getCurrentDev();
		assertNotSame(live, back);
		assertEquals("CCCCCCCCCCC1", back.mac);
		assertSame(app, back.context);
	}
}
