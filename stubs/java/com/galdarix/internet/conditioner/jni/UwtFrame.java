/*
 * Stand-in framing of the Wi-Fi module maker's native SDK (see uwtSdk): the one binary frame layout shared by
 * uwtSdk and by the simulated units and server link of stubs/server. Laid out to fit the app's frame readers
 * (DevStInfo, RemoteSocketService, MessageService); everything else in it is this stand-in's own choice.
 *
 * Frame: an 80-byte header, then the body. Header (big-endian): 0-3 type, 4-7 sn, 8-27 MAC (zero-padded),
 * 28 local flag, 29-75 session (zero-padded, cut at 47 bytes), 76-79 body length. The LAN keep-alive reply
 * (KEEP_ALIVE_REPLY) is 68 bytes without a length field: type, sn, MAC, zeros.
 * STATUS bodies: kind byte, then for STATUS one value byte per attribute of CODES (0xFF = not reported),
 * for ALARM the alarm codes in ASCII, comma separated; INVALID has the kind byte only. MESSAGE bodies: an 8-byte head
 * (message id, seconds since 1970), then UTF-8 text.
 */
package com.galdarix.internet.conditioner.jni;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class UwtFrame {

	/** phone or server to unit: a command text */
	public static final int COMMAND = 10001;
	/** unit to server: joins the server link (body: type id); the server answers with the same type */
	public static final int UNIT_LOGIN = 10003;
	/** unit to phone: STATUS, INVALID or ALARM */
	public static final int STATUS = 10005;
	/** server to phone: business message */
	public static final int MESSAGE = 10008;
	/** LAN search probe (UDP) and its answer (body: ip,port,name,type) */
	public static final int SEARCH = 10010;
	/** setup link in AP mode: module info and Wi-Fi list; module configuration */
	public static final int DEV_INFO = 10011;
	public static final int SET_INFO = 10012;
	/** phone to server keep-alive, no body */
	public static final int HEARTBEAT = 24050;
	/** unit to phone on the LAN link: keep-alive reply */
	public static final int KEEP_ALIVE_REPLY = 24051;

	public static final int KIND_STATUS = 0, KIND_INVALID = 1, KIND_ALARM = 2;
	public static final int ABSENT = 0xFF;
	/** Status attributes in report order; KINDS gives each value's form: B on/off, N number, W wind, M mode. */
	public static final String[] CODES = {"20e001", "20e002", "20e004", "20e005", "20e006", "20e007", "20e009", "20e00a",
			"20e00b", "20e00c", "20e00d", "20e00e", "20e00o", "20e00q", "20e003", "20e008", "20e00f", "20e00g", "20e00h"};
	private static final String KINDS = "BNWBBMBBBBBBBBNNNNB";

	private static final int HEAD = 80, MAC_SIZE = 20, SESSION_SIZE = 47;

	public final int type;
	public final int sn;
	public final String mac;
	public final String session;
	public final boolean local;
	public final byte[] body;

	private UwtFrame(int type, int sn, String mac, String session, boolean local, byte[] body) {
		this.type = type;
		this.sn = sn;
		this.mac = mac;
		this.session = session;
		this.local = local;
		this.body = body;
	}

	public static byte[] build(int type, int sn, String mac, String session, boolean local, byte[] body) {
		ByteBuffer b = ByteBuffer.allocate(HEAD + body.length);
		b.putInt(type).putInt(sn);
		putString(b, mac, MAC_SIZE);
		b.put((byte) (local ? 1 : 0));
		putString(b, session, SESSION_SIZE);
		return b.putInt(body.length).put(body).array();
	}

	public byte[] bytes() {
		return build(type, sn, mac, session, local, body);
	}

	public String text() {
		return new String(body, StandardCharsets.UTF_8);
	}

	public static UwtFrame parse(byte[] buf, int len) {
		ByteBuffer b = ByteBuffer.wrap(buf, 0, len);
		int type = b.getInt();
		int sn = b.getInt();
		String mac = getString(b, MAC_SIZE);
		if (type == KEEP_ALIVE_REPLY) {
			return new UwtFrame(type, sn, mac, "", false, new byte[0]);
		}
		boolean local = b.get() == 1;
		String session = getString(b, SESSION_SIZE);
		byte[] body = new byte[b.getInt()];
		b.get(body);
		return new UwtFrame(type, sn, mac, session, local, body);
	}

	/** Reads one whole frame with an 80-byte header; null at the end of the stream. */
	public static UwtFrame read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] frame = new byte[HEAD];
		try {
			data.readFully(frame);
		} catch (EOFException e) {
			return null;
		}
		int len = ByteBuffer.wrap(frame, HEAD - 4, 4).getInt();
		if (len < 0 || len > 65536) {
			throw new IOException("bad frame length " + len);
		}
		frame = Arrays.copyOf(frame, HEAD + len);
		data.readFully(frame, HEAD, len);
		return parse(frame, frame.length);
	}

	/** Writes a frame whole, in one write, so the app's single reads get all of it. */
	public static void write(OutputStream out, byte[] frame) throws IOException {
		synchronized (out) {
			out.write(frame);
			out.flush();
		}
	}

	public static byte[] status(String mac, int sn, Map<String, String> state) {
		byte[] body = new byte[CODES.length + 1];
		body[0] = KIND_STATUS;
		for (int i = 0; i < CODES.length; i++) {
			int v = encode(CODES[i], state.get(CODES[i]));
			body[i + 1] = (byte) (v < 0 ? ABSENT : v);
		}
		return build(STATUS, sn, mac, null, false, body);
	}

	public static byte[] invalid(String mac, int sn) {
		return build(STATUS, sn, mac, null, false, new byte[] {KIND_INVALID});
	}

	/** Alarm codes such as E1 (letters and digits), at most 49 bytes with their commas; none means the alarm is cleared. */
	public static byte[] alarm(String mac, int sn, List<String> codes) {
		String text = String.join(",", codes);
		if (!text.matches("([A-Z0-9]+(,[A-Z0-9]+)*)?") || text.length() > 49) {
			throw new IllegalArgumentException("alarm codes " + text);
		}
		byte[] body = ("_" + text).getBytes(StandardCharsets.US_ASCII);
		body[0] = KIND_ALARM;
		return build(STATUS, sn, mac, null, false, body);
	}

	public static byte[] keepAliveReply(String mac, int sn) {
		ByteBuffer b = ByteBuffer.allocate(68);
		b.putInt(KEEP_ALIVE_REPLY).putInt(sn);
		putString(b, mac, MAC_SIZE);
		return b.array();
	}

	/** A business message of any length. */
	public static byte[] message(int id, String text) {
		byte[] utf = text.getBytes(StandardCharsets.UTF_8);
		ByteBuffer body = ByteBuffer.allocate(utf.length + 8);
		body.putInt(id).putInt((int) (System.currentTimeMillis() / 1000)).put(utf);
		return build(MESSAGE, 0, null, null, false, body.array());
	}

	/** The byte a value takes in a STATUS body; -1 when the attribute is unknown or cannot take the value. */
	public static int encode(String code, String value) {
		int i = Arrays.asList(CODES).indexOf(code);
		if (i < 0 || value == null) {
			return -1;
		}
		switch (KINDS.charAt(i)) {
			case 'B':
				return "30e001".equals(value) ? 1 : "30e002".equals(value) ? 2 : -1;
			case 'W':
				return value.matches("30e0W[2346]") ? value.charAt(5) - '0' : -1;
			case 'M':
				return value.matches("30e0M[1235]") ? value.charAt(5) - '0' : -1;
			default:
				return value.matches("\\d{1,3}") && Integer.parseInt(value) < ABSENT ? Integer.parseInt(value) : -1;
		}
	}

	/** The value text of byte b for attribute CODES[i]. */
	public static String decode(int i, int b) {
		switch (KINDS.charAt(i)) {
			case 'B':
				return "30e00" + b;
			case 'W':
				return "30e0W" + b;
			case 'M':
				return "30e0M" + b;
			default:
				return String.valueOf(b);
		}
	}

	private static void putString(ByteBuffer b, String s, int size) {
		byte[] t = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		int n = Math.min(t.length, size);
		b.put(t, 0, n).put(new byte[size - n]);
	}

	private static String getString(ByteBuffer b, int size) {
		byte[] t = new byte[size];
		b.get(t);
		int n = 0;
		while (n < size && t[n] != 0) {
			n++;
		}
		return new String(t, 0, n, StandardCharsets.UTF_8);
	}
}
