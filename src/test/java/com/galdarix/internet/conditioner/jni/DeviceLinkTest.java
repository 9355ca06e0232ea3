/*
 * Checks CommandMapping against a proxy ComandInterface that records every callback as
 * method=first argument. It then sends a command built by uwtSdk to loopback port 56801 and
 * decodes the frames that come back. The recorded calls feed the assertions in both tests, so they
 * are cleared between parses whose counts matter.
 */
package com.galdarix.internet.conditioner.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdarix.internet.conditioner.app.bean.DevStInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DeviceNet;
import standin.StandIns;

/**
 * CommandMapping's decoding, and a command's round trip through uwtSdk, the server link and a simulated unit.
 * Robolectric runs it so that the stand-ins share the sandbox (and the bound ports) with the other tests.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

	private final List<String> calls = new ArrayList<String>();
	private final CommandMapping mapping = new CommandMapping((ComandInterface) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] {ComandInterface.class}, (proxy, method, args) -> {
				// Each callback is logged as its name and first argument, in call order, and every
				// method answers null.
				calls.add(method.getName() + "=" + args[0]);
				return null;
			}));

	@Test
	public void pairsReachTheirCallbacksAndBadValuesAreSkipped() {
		// Twelve pairs go in and eight callbacks come out in order; the last four pairs, including
		// the unknown xx key, give none.
		mapping.parseCommand(("STATUS,ACCF23A10001,5,ERROR_OK,20e001:30e002,20e002:26,20e004:30e0W6,20e007:30e0M5,"
				+ "20e00o:30e001,20e003:28,20e00g:2,20e00h:30e002,20e002:null,20e004:30e0W9,20e00c:1,xx:1,END").split(","), new DevStInfo());
		assertEquals(Arrays.asList("operSwitch=true", "setTemperature=26", "setWindV=3", "setMode=3", "operElecLock=false",
				"setEnvTemperature=28", "setAirQuality=2", "operSwingWind=true"), calls);

		calls.clear();
		mapping.parseCommand("INVALID,ACCF23A10001,5,ERROR_OTHER,20e001:30e002".split(","), new DevStInfo());
		DevStInfo dev = new DevStInfo();
		dev.wind = 0;
		dev.mode = 2;
		dev.health = true;
		// genCmdString writes dev's fields with 20e002 set to 27, under an all-F MAC and sn 999.
		mapping.parseCommand(("STATUS,FFFFFFFFFFFF,999,ERROR_OK," + dev.genCmdString("20e002", "27")).split(","), dev);
		// The INVALID line and this STATUS line together give 13 calls, and dev's wind, mode and
		// health come back among them.
		assertEquals(13, calls.size());
		assertTrue(calls.containsAll(Arrays.asList("setTemperature=27", "setWindV=0", "setMode=2", "operHealth=true", "operMoving=false")));
	}

	@Test
	public void commandThroughTheServerLinkComesBackAsStatus() throws Exception {
		// the server link asks the cloud server for the sender's grants, so both start
		StandIns.start();
		String mac = DeviceNet.DEFAULT_MACS[1];
		// The 5000 ms read timeout makes reply throw instead of waiting forever.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 56801)) {
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			uwtSdk sdk = new uwtSdk(0, DevStInfo.typeGua, 1, 0, 0);
			sdk.session = "session";
			sdk.mac = mac;
			DevStInfo dev = new DevStInfo();
			// Builds the frame for sn 27 into sendBuf.
			sdk.exe_oper(dev.genCmdString("20e002", "27"), 27);
			out.write(sdk.sendBuf);
			String status = reply(socket, sdk, 27);
			// The reply echoes the MAC and sn 27 with ERROR_OK, and DeviceNet's unit now holds 27.
			assertTrue(status, status.startsWith("STATUS," + mac + ",27,ERROR_OK,20e001:30e001,20e002:27,20e004:30e0W4,"));
			assertTrue(status.endsWith(",END"));
			assertTrue(DeviceNet.state(mac).contains("20e002:27"));

			mapping.parseCommand(status.split(","), dev);
			assertTrue(calls.contains("setTemperature=27"));

			sdk.exe_oper(dev.genCmdString("20e002", "31"), 31);
			out.write(sdk.sendBuf);
			// A value of 31 comes back as INVALID with ERROR_OTHER and no pairs.
			assertEquals("INVALID," + mac + ",31,ERROR_OTHER", reply(socket, sdk, 31));
		}
	}

	/** Reads frames as RemoteSocketService does until the STATUS or INVALID with this sn. */
	private static String reply(Socket socket, uwtSdk sdk, int sn) throws Exception {
		while (true) {
			byte[] frame = UwtFrame.read(socket.getInputStream()).bytes();
			String text = sdk.parse_data(frame, frame.length);
			// Frames for other replies are skipped, and the comma after sn keeps 27 from matching
			// a reply for 270.
			if (text.matches("(STATUS|INVALID)," + sdk.mac + "," + sn + ",.*")) {
				return text;
			}
		}
	}
}
