package com.fennolor.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs an APK bundled in the assets: copies it out and hands it to the system installer.
 */
public class ApkInstaller {

	/**
	 * True when the installer was started; false when the asset is missing or cannot be copied
	 * out (no external storage, where the installer could read it).
	 */
	public static boolean installFromAssets(Context context, String assetName) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		try {
			File apk = new File(dir, assetName);
			InputStream in = context.getAssets().open(assetName);
			OutputStream out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
