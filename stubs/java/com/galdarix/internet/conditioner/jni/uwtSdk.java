/*
 * Stand-in for the Wi-Fi module maker's native SDK (a JNI library, not shipped here), in pure Java with the
 * members the app calls. Frames commands and keep-alives in the UwtFrame layout, expands the frames the app
 * reads into the SDK's texts, and reaches the modules over the network: the LAN search by UDP to
 * uwt.search.host:uwt.search.port, and the module in AP mode by TCP at uwt.setup.host:uwt.setup.port (system
 * properties; by default this machine, ports 56802 and 56803).
 */
package com.galdarix.internet.conditioner.jni;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

public class uwtSdk {

	private static uwtSdk instance;

	public byte[] sendBuf;
	public String session;
	public String mac;
	private final boolean local;

	/** Only the last argument counts: 1 for a LAN link, 0 for the server link. */
	public uwtSdk(int reserved, String typeOrKey, int reserved2, int reserved3, int isLocal) {
		local = isLocal == 1;
	}

	public static synchronized uwtSdk getInstance() {
		if (instance == null) {
			instance = new uwtSdk(0, null, 1, 0, 0);
		}
		return instance;
	}

	public String exe_oper(String cmd, int sn) {
		sendBuf = UwtFrame.build(UwtFrame.COMMAND, sn, mac, session, local, cmd.getBytes(StandardCharsets.UTF_8));
		return "ERROR_OK";
	}

	public synchronized String make_keep_alive_data(String session, String mac) {
		sendBuf = UwtFrame.build(UwtFrame.HEARTBEAT, 0, mac, session, false, new byte[0]);
		return "ERROR_OK";
	}

	/**
	 * STATUS,<mac>,<sn>,ERROR_OK,<code>:<value>,...,END | INVALID,<mac>,<sn>,ERROR_OTHER |
	 * ALARM,<mac>,<sn>,ERROR_OK[,<alarm code>...] | CLIENT_KEEP_ALIVE,ERROR_OK,<mac>,<sn>; ERROR_OTHER for anything else.
	 */
	public String parse_data(byte[] buf, int len) {
		try {
			UwtFrame f = UwtFrame.parse(buf, len);
			if (f.type == UwtFrame.KEEP_ALIVE_REPLY) {
				return "CLIENT_KEEP_ALIVE,ERROR_OK," + f.mac + "," + f.sn;
			}
			if (f.type != UwtFrame.STATUS || f.body.length == 0) {
				return "ERROR_OTHER";
			}
			String head = "," + f.mac + "," + f.sn;
			if (f.body[0] == UwtFrame.KIND_INVALID) {
				return "INVALID" + head + ",ERROR_OTHER";
			}
			if (f.body[0] == UwtFrame.KIND_STATUS) {
				StringBuilder sb = new StringBuilder("STATUS").append(head).append(",ERROR_OK");
				for (int i = 0; i < UwtFrame.CODES.length && i + 1 < f.body.length; i++) {
					int v = f.body[i + 1] & 0xFF;
					if (v != UwtFrame.ABSENT) {
						sb.append(',').append(UwtFrame.CODES[i]).append(':').append(UwtFrame.decode(i, v));
					}
				}
				return sb.append(",END").toString();
			}
			if (f.body[0] == UwtFrame.KIND_ALARM) {
				String codes = new String(f.body, 1, f.body.length - 1, StandardCharsets.US_ASCII);
				return "ALARM" + head + ",ERROR_OK" + (codes.isEmpty() ? "" : "," + codes);
			}
		} catch (RuntimeException e) {
			// a short or foreign frame
		}
		return "ERROR_OTHER";
	}

	public static String printHexString(byte[] b) {
		if (b == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X ", x & 0xFF));
		}
		return sb.toString().trim();
	}

	/**
	 * Probes up to rounds times (300 ms each) until units answer. Gives ERROR_OK,<count>,0 followed by five
	 * fields a unit: mac,ip,port,name,type.
	 */
	public String search_dev(int rounds) {
		Set<String> found = new LinkedHashSet<String>();
		StringBuilder records = new StringBuilder();
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(300);
			InetAddress host = InetAddress.getByName(System.getProperty("uwt.search.host", "127.0.0.1"));
			byte[] probe = UwtFrame.build(UwtFrame.SEARCH, 0, null, null, true, new byte[0]);
			for (int round = 0; round < rounds && found.isEmpty(); round++) {
				socket.send(new DatagramPacket(probe, probe.length, host, Integer.getInteger("uwt.search.port", 56802)));
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(new byte[512], 512);
						socket.receive(p);
						UwtFrame f = UwtFrame.parse(p.getData(), p.getLength());
						if (f.type == UwtFrame.SEARCH && found.add(f.mac)) {
							records.append(',').append(f.mac).append(',').append(f.text());
						}
					}
				} catch (SocketTimeoutException e) {
					// this round is over
				}
			}
		} catch (IOException | RuntimeException e) {
			return "ERROR_OTHER";
		}
		return "ERROR_OK," + found.size() + ",0" + records;
	}

	/** ERROR_OK,<type>,<mac>,<name>,<group>,0,<ssid>:<level>,... from the module in AP mode. */
	public String get_devInfo() {
		return askModule(UwtFrame.DEV_INFO, "");
	}

	/** Hands the module its configuration (13 fields, see BoundAirCondition); ERROR_OK when it took it. */
	public String set_devInfo(String config) {
		return askModule(UwtFrame.SET_INFO, config);
	}

	private String askModule(int type, String text) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(System.getProperty("uwt.setup.host", "127.0.0.1"),
					Integer.getInteger("uwt.setup.port", 56803)), 5000);
			socket.setSoTimeout(10000);
			UwtFrame.write(socket.getOutputStream(), UwtFrame.build(type, 0, null, session, true, text.getBytes(StandardCharsets.UTF_8)));
			UwtFrame reply = UwtFrame.read(socket.getInputStream());
			return reply == null ? "ERROR_OTHER" : reply.text();
		} catch (IOException e) {
			return "ERROR_OTHER";
		}
	}
}
