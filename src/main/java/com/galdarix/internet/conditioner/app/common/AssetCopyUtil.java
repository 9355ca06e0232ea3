package com.galdarix.internet.conditioner.app.common;

import android.content.Context;

import com.itotem.loghandler.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a bundled asset into /data/data/&lt;package&gt;/files, the path the city database is
 * opened from. The copy goes to a temporary name first, so a half copy is never found there.
 */
public class AssetCopyUtil {
	private static final String TAG = "AssetCopyUtil";

	public static boolean copyFile(Context ctx, String assetName, String destFileName) {
		File dir = new File("/data/data/" + ctx.getPackageName() + "/files");
		File dest = new File(dir, destFileName);
		File tmp = new File(dir, destFileName + ".tmp");
		InputStream in = null;
		OutputStream out = null;
		try {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			in = ctx.getAssets().open(assetName);
			out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.close();
			out = null;
			if (!tmp.renameTo(dest)) {
				throw new IOException("cannot rename " + tmp + " to " + dest);
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "copy " + assetName + " failed: " + e.getMessage());
			tmp.delete();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
