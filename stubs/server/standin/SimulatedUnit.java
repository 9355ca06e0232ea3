/*
 * Stand-in for one air conditioner with its Wi-Fi module. It keeps its own state (switch, temperature, wind,
 * mode, functions, room readings) and alarm, applies each command it is sent and answers with a STATUS that
 * echoes the sn (INVALID when it cannot apply it), answers the LAN keep-alive, and speaks the UwtFrame framing
 * on its links: the LAN link and LAN search when it has a LAN address, its own connection to the server link
 * once joined, and (through DeviceNet's setup port) the setup link while in AP mode.
 */
package standin;

import com.galdarix.internet.conditioner.jni.UwtFrame;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class SimulatedUnit {

	/** Networks the module sees: SSID and signal level. */
	private static final String[] WIFI = {"HomeWiFi:80", "Office-2.4G:45"};
	/** Sensor readings: reported, never set by a command. */
	private static final List<String> READINGS = List.of("20e003", "20e008", "20e00g");

	final String mac;
	private String type;
	private String name;
	private final Map<String, String> state = new LinkedHashMap<String, String>();
	private boolean alarmAcknowledged;
	private int keepAlives;
	private int lanCommands;
	private volatile Socket server;
	private String serverHost;
	private int serverPort;
	private final List<OutputStream> lanPeers = new CopyOnWriteArrayList<OutputStream>();
	private final List<Socket> lanSockets = new CopyOnWriteArrayList<Socket>();
	private InetSocketAddress lanAddress;
	/** The LAN link's listening socket; null while the unit is off the LAN. */
	private volatile ServerSocket lan;
	private Thread lanAccept;

	SimulatedUnit(String mac, String type, String name) {
		this.mac = mac;
		this.type = type;
		this.name = name;
		for (String code : UwtFrame.CODES) {
			state.put(code, "30e001");
		}
		state.put("20e002", "26");
		state.put("20e004", "30e0W6");
		state.put("20e007", "30e0M2");
		state.put("20e003", "28");
		state.put("20e008", "55");
		state.put("20e00f", "0");
		state.put("20e00g", "1");
	}

	synchronized String stateText() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : state.entrySet()) {
			sb.append(sb.length() == 0 ? "" : ",").append(e.getKey()).append(':').append(e.getValue());
		}
		return sb.toString();
	}

	/** LAN keep-alives answered and commands taken over the LAN. */
	synchronized int[] lanFrames() {
		return new int[] {keepAlives, lanCommands};
	}

	synchronized boolean alarmAcknowledged() {
		return alarmAcknowledged;
	}

	/** Applies a command frame; gives the reply frame, or null where none is due. */
	synchronized byte[] handle(UwtFrame f, boolean lan) {
		String cmd = f.text();
		if (cmd.startsWith("20e0ZW")) {
			keepAlives += lan ? 1 : 0;
			return lan ? UwtFrame.keepAliveReply(mac, f.sn) : null;
		}
		lanCommands += lan ? 1 : 0;
		Map<String, String> changes = new LinkedHashMap<String, String>();
		boolean stopWarn = false;
		for (String part : cmd.split(",")) {
			part = part.trim();
			if (part.equals("20e0ZX")) {
				stopWarn = true;
			} else if (!part.isEmpty() && !part.equals("END") && !part.equals("60e0ZZ")) {
				int colon = part.indexOf(':');
				String code = colon < 0 ? part : part.substring(0, colon);
				String value = colon < 0 ? null : part.substring(colon + 1);
				if (UwtFrame.encode(code, value) < 0 || READINGS.contains(code)
						|| code.equals("20e002") && (Integer.parseInt(value) < 16 || Integer.parseInt(value) > 30)) {
					return UwtFrame.invalid(mac, f.sn);
				}
				changes.put(code, value);
			}
		}
		state.putAll(changes);
		alarmAcknowledged |= stopWarn;
		return UwtFrame.status(mac, f.sn, state);
	}

	/** Raises the given alarm codes; none clears the alarm. */
	void alarm(List<String> codes) {
		byte[] frame;
		synchronized (this) {
			frame = UwtFrame.alarm(mac, 0, codes);
			alarmAcknowledged = false;
		}
		Socket link = server;
		if (link != null) {
			try {
				UwtFrame.write(link.getOutputStream(), frame);
			} catch (IOException e) {
				leave();
			}
		}
		for (OutputStream out : lanPeers) {
			try {
				UwtFrame.write(out, frame);
			} catch (IOException e) {
				lanPeers.remove(out);
			}
		}
	}

	/** The LAN link (TCP) and the LAN search (UDP) on this address. */
	void listenLan(InetAddress address, int port, int searchPort) throws IOException {
		lanAddress = new InetSocketAddress(address, port);
		setLan(true);
		DatagramSocket search = new DatagramSocket(new InetSocketAddress(address, searchPort));
		DeviceNet.daemon(() -> {
			while (true) {
				try {
					DatagramPacket p = new DatagramPacket(new byte[512], 512);
					search.receive(p);
					if (lan != null && UwtFrame.parse(p.getData(), p.getLength()).type == UwtFrame.SEARCH) {
						byte[] reply = UwtFrame.build(UwtFrame.SEARCH, 0, mac, null, true, searchAnswer(address, port));
						search.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
					}
				} catch (IOException | RuntimeException e) {
					// a bad probe; keep listening
				}
			}
		});
	}

	/** Joins or leaves the LAN: off closes the LAN link and its connections (new ones are refused) and the search goes unanswered. */
	synchronized void setLan(boolean on) throws IOException {
		if (on && lan == null) {
			lan = new ServerSocket();
			lan.setReuseAddress(true);
			lan.bind(lanAddress, 50);
			lanAccept = DeviceNet.accept(lan, this::serveLan);
		} else if (!on && lan != null) {
			close(lan);
			lan = null;
			try {
				lanAccept.join(); // the listening socket is closed once its accept returns
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			dropLan();
		}
	}

	/** Closes the LAN connections (the unit stays on the LAN). */
	void dropLan() {
		for (Socket socket : lanSockets) {
			close(socket);
		}
	}

	/** ip,port,name,type */
	private synchronized byte[] searchAnswer(InetAddress address, int port) {
		return (address.getHostAddress() + "," + port + "," + name + "," + type).getBytes(StandardCharsets.UTF_8);
	}

	private void serveLan(Socket socket) {
		OutputStream out = null;
		try {
			out = socket.getOutputStream();
			lanPeers.add(out);
			lanSockets.add(socket);
			for (UwtFrame f; (f = UwtFrame.read(socket.getInputStream())) != null;) {
				byte[] reply = f.type == UwtFrame.COMMAND ? handle(f, true) : null;
				if (reply != null) {
					UwtFrame.write(out, reply);
				}
			}
		} catch (IOException e) {
			// the phone went away
		} finally {
			lanPeers.remove(out);
			lanSockets.remove(socket);
			close(socket);
		}
	}

	/** Joins the server link and waits for it to take the unit. */
	void join(String host, int port) throws IOException {
		Socket socket = new Socket(host, port);
		try {
			UwtFrame.write(socket.getOutputStream(), UwtFrame.build(UwtFrame.UNIT_LOGIN, 0, mac, null, false, type.getBytes(StandardCharsets.UTF_8)));
			socket.setSoTimeout(5000);
			UwtFrame ack = UwtFrame.read(socket.getInputStream());
			socket.setSoTimeout(0);
			if (ack == null || ack.type != UwtFrame.UNIT_LOGIN) {
				throw new IOException("server link refused " + mac);
			}
		} catch (IOException e) {
			close(socket);
			throw e;
		}
		serverHost = host;
		serverPort = port;
		server = socket;
		DeviceNet.daemon(() -> {
			try {
				for (UwtFrame f; (f = UwtFrame.read(socket.getInputStream())) != null;) {
					byte[] reply = f.type == UwtFrame.COMMAND ? handle(f, false) : null;
					if (reply != null) {
						UwtFrame.write(socket.getOutputStream(), reply);
					}
				}
			} catch (IOException e) {
				// link lost
			}
			if (server == socket) {
				server = null;
			}
			close(socket);
		});
	}

	void rejoin() throws IOException {
		if (server == null && serverHost != null) {
			join(serverHost, serverPort);
		}
	}

	void leave() {
		Socket socket = server;
		server = null;
		if (socket != null) {
			close(socket);
		}
	}

	/** What the module tells the phone in AP mode. */
	synchronized String devInfo() {
		return "ERROR_OK," + type + "," + mac + "," + name + ",,0," + String.join(",", WIFI);
	}

	/**
	 * Takes the configuration the phone sends in AP mode (type,dhcp,ip,mask,gateway,dns,name,room,password,ssid,
	 * wifi password,server host,server port), joins that network and the server link.
	 */
	String configure(String config) {
		String[] f = config.split(",", -1);
		boolean seen = false;
		for (String network : WIFI) {
			seen |= f.length == 13 && network.startsWith(f[9] + ":");
		}
		if (!seen || !f[12].matches("\\d{1,5}")) {
			return "ERROR_OTHER";
		}
		synchronized (this) {
			if (!f[0].isEmpty()) {
				type = f[0];
			}
			name = f[6];
		}
		try {
			join(f[11], Integer.parseInt(f[12]));
		} catch (IOException e) {
			// configured, but the server cannot be reached: the unit stays offline
		}
		return "ERROR_OK";
	}

	private static void close(java.io.Closeable socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// closed anyway
		}
	}
}
