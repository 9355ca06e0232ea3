/*
 * Stand-in for the vendor image helper com.img.utils.ImageBase64 (outside code, not shipped with
 * the app): reads the picture file and returns its bytes in Base64.
 */
package com.img.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageBase64 {

	/** Base64 (no line breaks) of the file's bytes; "" when it cannot be read. */
	public static String GetImageBase64Str(String imgFilePath) {
		try {
			InputStream in = new FileInputStream(imgFilePath);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "";
		}
	}
}
