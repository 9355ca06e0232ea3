/*
 * Stand-in for the cloud's device server link (TCP 56801 on this machine) and for the air conditioners the
 * app controls (SimulatedUnit). The server link takes the app's connections and keep-alives and the units'
 * own connections, relays commands to the units (a member's command that changes a function it is not granted
 * gets INVALID instead) and each unit frame (STATUS, INVALID, ALARM) to the
 * connected apps whose user (known by the session of their keep-alive or commands) may see that unit, or
 * that have commanded it, and pushes 10008 messages: online<MAC> and offline<MAC> when a unit joins or leaves, and
 * title,body texts. Units: DEFAULT_MACS[0] is also on the LAN (link 56800, search at uwt.search.port), both
 * join the server link at start; one new unit waits in AP mode on the setup port (uwt.setup.port), and once
 * configured joins the server link while the next new unit takes its place.
 */
package standin;

import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.jni.UwtFrame;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class DeviceNet {

	public static final String[] DEFAULT_MACS = {"ACCF23A10001", "ACCF23A10002"};

	private static final int SERVER_PORT = 56801;
	private static final int LAN_PORT = 56800;

	private static final Map<String, SimulatedUnit> units = new ConcurrentHashMap<String, SimulatedUnit>();
	private static final Map<String, OutputStream> unitLinks = new ConcurrentHashMap<String, OutputStream>();
	/** Connected apps: their link, the session they last sent and the units they have commanded. */
	private static final Map<OutputStream, AppLink> apps = new ConcurrentHashMap<OutputStream, AppLink>();
	/** Units the server has put in cloud mode: their server-driven reports carry sn Integer.MAX_VALUE. */
	private static final Set<String> cloudMacs = ConcurrentHashMap.newKeySet();
	private static ServerSocket serverLink;
	private static SimulatedUnit setupUnit;
	private static int newUnits;
	private static int messageId;
	private static boolean started;

	private DeviceNet() {
	}

	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			InetAddress loopback = InetAddress.getLoopbackAddress();
			serverLink = new ServerSocket(SERVER_PORT, 50, loopback);
			accept(serverLink, DeviceNet::serveLink);
			accept(new ServerSocket(Integer.getInteger("uwt.setup.port", 56803), 50, loopback), DeviceNet::serveSetup);
			SimulatedUnit lan = new SimulatedUnit(DEFAULT_MACS[0], DevStInfo.typeLi, "客厅空调");
			lan.listenLan(loopback, LAN_PORT, Integer.getInteger("uwt.search.port", 56802));
			units.put(lan.mac, lan);
			SimulatedUnit wall = new SimulatedUnit(DEFAULT_MACS[1], DevStInfo.typeGua, "卧室空调");
			units.put(wall.mac, wall);
			lan.join(loopback.getHostAddress(), SERVER_PORT);
			wall.join(loopback.getHostAddress(), SERVER_PORT);
			setupUnit = newUnit();
			started = true;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The server commands a unit (code and value as in DevStInfo.genCmdString); the unit's STATUS goes to the
	 * connected apps with sn Integer.MAX_VALUE while the server keeps it in cloud mode (set by mode 30e0M1 here,
	 * ended by any command from a phone), else 2147483646 (a server-run sleep curve). False when it is offline.
	 */
	public static boolean command(String mac, String code, String value) {
		OutputStream link = unitLinks.get(mac);
		if (link == null) {
			return false;
		}
		if ("20e007".equals(code)) {
			if ("30e0M1".equals(value)) {
				cloudMacs.add(mac);
			} else {
				cloudMacs.remove(mac);
			}
		}
		int sn = cloudMacs.contains(mac) ? Integer.MAX_VALUE : Integer.MAX_VALUE - 1;
		byte[] cmd = (code + ":" + value + ",END").getBytes(StandardCharsets.UTF_8);
		try {
			UwtFrame.write(link, UwtFrame.build(UwtFrame.COMMAND, sn, mac, null, false, cmd));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isOnline(String mac) {
		return unitLinks.containsKey(mac);
	}

	/** The unit's state as code:value pairs, comma separated; null for an unknown MAC. */
	public static String state(String mac) {
		SimulatedUnit unit = units.get(mac);
		return unit == null ? null : unit.stateText();
	}

	/** The unit raises these alarm codes (such as E1, the keys of the app's alarm.properties), or clears its alarm when given none. */
	public static void alarm(String mac, String... codes) {
		units.get(mac).alarm(Arrays.asList(codes));
	}

	/** Whether the unit has had the stop-warn command since its last alarm. */
	public static boolean alarmAcknowledged(String mac) {
		return units.get(mac).alarmAcknowledged();
	}

	/** The unit leaves or rejoins the server link; the apps get offline<MAC> or online<MAC>. */
	public static void setOnline(String mac, boolean online) {
		SimulatedUnit unit = units.get(mac);
		if (online) {
			try {
				unit.rejoin();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		} else {
			unit.leave();
			for (int i = 0; i < 100 && isOnline(mac); i++) {
				sleep();
			}
		}
	}

	/** The unit leaves or rejoins the LAN (DEFAULT_MACS[0] only): its LAN link closes and refuses, the search misses it. */
	public static void setLan(String mac, boolean on) {
		try {
			units.get(mac).setLan(on);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** How many LAN keep-alives the unit has answered. */
	public static int keepAlives(String mac) {
		return units.get(mac).lanFrames()[0];
	}

	/** How many commands the unit has taken over the LAN link. */
	public static int lanCommands(String mac) {
		return units.get(mac).lanFrames()[1];
	}

	/** The unit's LAN connections drop; it stays on the LAN. */
	public static void dropLan(String mac) {
		units.get(mac).dropLan();
	}

	/** The server link closes the phones' connections, as on a restart, and takes new ones at once; the units stay linked. */
	public static void dropPhones() {
		for (OutputStream app : apps.keySet()) {
			apps.remove(app);
			try {
				app.close();
			} catch (IOException e) {
				// closed anyway
			}
		}
	}

	/** An outage of the server link for the phones: down, it drops their connections and refuses new ones; up, it takes them again. */
	public static synchronized void setPhoneLink(boolean up) {
		try {
			if (!up) {
				serverLink.close();
				dropPhones();
			} else if (serverLink.isClosed()) {
				serverLink = new ServerSocket(SERVER_PORT, 50, InetAddress.getLoopbackAddress());
				accept(serverLink, DeviceNet::serveLink);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Whether an app that sent this session is connected (it gets the messages pushed from now on). */
	public static boolean linked(String session) {
		for (AppLink app : apps.values()) {
			if (app.session != null && app.session.equals(session)) {
				return true;
			}
		}
		return false;
	}

	/** A 10008 message to every connected app: "title,body", or online/offline with a MAC. */
	public static void pushMessage(String text) {
		int id;
		synchronized (DeviceNet.class) {
			id = ++messageId;
		}
		toApps(null, UwtFrame.message(id, text));
	}

	private static void serveLink(Socket socket) {
		String unitMac = null;
		OutputStream out = null;
		try {
			out = socket.getOutputStream();
			for (UwtFrame f; (f = UwtFrame.read(socket.getInputStream())) != null;) {
				if (f.type == UwtFrame.UNIT_LOGIN && unitMac == null) {
					unitMac = f.mac;
					unitLinks.put(unitMac, out);
					UwtFrame.write(out, UwtFrame.build(UwtFrame.UNIT_LOGIN, 0, unitMac, null, false, new byte[0]));
					pushMessage("online" + unitMac);
				} else if (f.type == UwtFrame.STATUS && unitMac != null) {
					toApps(unitMac, f.bytes());
				} else if (f.type == UwtFrame.HEARTBEAT || f.type == UwtFrame.COMMAND) {
					AppLink app = apps.computeIfAbsent(out, k -> new AppLink());
					app.session = f.session;
					if (f.type == UwtFrame.COMMAND) {
						app.commanded.add(f.mac);
					}
					OutputStream unit = f.type == UwtFrame.COMMAND ? unitLinks.get(f.mac) : null;
					if (unit != null && changesDenied(f)) {
						UwtFrame.write(out, UwtFrame.invalid(f.mac, f.sn));
					} else if (unit != null) {
						cloudMacs.remove(f.mac);
						UwtFrame.write(unit, f.bytes());
					}
				}
			}
		} catch (IOException e) {
			// the peer went away
		} finally {
			apps.remove(out);
			if (unitMac != null && unitLinks.remove(unitMac, out)) {
				pushMessage("offline" + unitMac);
			}
			try {
				socket.close();
			} catch (IOException e) {
				// closed anyway
			}
		}
	}

	/** One request of the setup link, answered by the unit now in AP mode. */
	private static void serveSetup(Socket socket) {
		try (Socket s = socket) {
			UwtFrame f = UwtFrame.read(s.getInputStream());
			if (f == null) {
				return;
			}
			String reply;
			SimulatedUnit unit;
			synchronized (DeviceNet.class) {
				unit = setupUnit;
				reply = f.type == UwtFrame.DEV_INFO ? unit.devInfo() : f.type == UwtFrame.SET_INFO ? unit.configure(f.text()) : "ERROR_OTHER";
				if (f.type == UwtFrame.SET_INFO && "ERROR_OK".equals(reply)) {
					setupUnit = newUnit();
				}
			}
			UwtFrame.write(s.getOutputStream(), UwtFrame.build(f.type, 0, unit.mac, null, true, reply.getBytes(StandardCharsets.UTF_8)));
		} catch (IOException e) {
			// the phone went away
		}
	}

	private static SimulatedUnit newUnit() {
		String mac = String.format("ACCF23A1%04X", 0x0101 + newUnits++);
		SimulatedUnit unit = new SimulatedUnit(mac, DevStInfo.typeGua, "空调" + mac.substring(8));
		units.put(mac, unit);
		return unit;
	}

	/** Whether the command changes a value of the unit that its sender's user is not granted (every command carries all values). */
	private static boolean changesDenied(UwtFrame f) {
		Set<String> denied = CloudServer.denied(f.session, f.mac);
		String now = "," + state(f.mac) + ",";
		for (String part : f.text().split(",")) {
			String pair = part.trim();
			if (denied.contains(pair.split(":")[0]) && !now.contains("," + pair + ",")) {
				return true;
			}
		}
		return false;
	}

	/** To every connected app; with a MAC, only to the apps that may see or have commanded that unit. */
	private static void toApps(String mac, byte[] frame) {
		for (Map.Entry<OutputStream, AppLink> e : apps.entrySet()) {
			if (mac != null && !e.getValue().commanded.contains(mac) && !CloudServer.sees(e.getValue().session, mac)) {
				continue;
			}
			try {
				UwtFrame.write(e.getKey(), frame);
			} catch (IOException x) {
				apps.remove(e.getKey());
			}
		}
	}

	private static final class AppLink {
		volatile String session;
		final Set<String> commanded = ConcurrentHashMap.newKeySet();
	}

	static Thread accept(ServerSocket server, Consumer<Socket> serve) {
		return daemon(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					daemon(() -> serve.accept(socket));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	static Thread daemon(Runnable run) {
		Thread t = new Thread(run, "standin-devices");
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
