package com.galdarix.internet.conditioner.app.common;

/**
 * Byte conversions of the device frames.
 */
public class ByteUtil {

	/** The first four bytes as a big-endian int. */
	public static int bytes2IntBE(byte[] b) {
		return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
	}
}
