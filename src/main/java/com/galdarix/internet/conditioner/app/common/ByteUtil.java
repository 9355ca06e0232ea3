package com.galdarix.internet.conditioner.app.common;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Byte conversions of the device frames.
 */
public class ByteUtil {

	/** The first four bytes as a big-endian int. */
	public static int bytes2IntBE(byte[] b) {
		return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
	}

	/** Reads until bs is full, as one read may give part of a frame; the end of the stream throws. */
	public static int readFully(InputStream in, byte[] bs) throws IOException {
		new DataInputStream(in).readFully(bs);
		return bs.length;
	}
}
