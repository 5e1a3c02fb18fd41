/*
 * Downloads over HTTP GET, to a file or to a string. As a thread, run fetches the update package
 * into the storage root and shows progress in a notification. It then replaces that notification
 * with a done or error notice and, on success, opens the package installer. The static helpers
 * also use save and MyHttpClient.read, and every connection uses ConstVal.TIMEOUT for both connect
 * and read.
 */
package com.fennolor.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fennolor.CMIHealth.R;
import com.fennolor.constant.ConstVal;
import com.fennolor.tools.CreativeNotification;
import com.fennolor.tools.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载：软件更新包（线程，通知栏显示进度，完成后安装）及单个文件
 */
public class MyDownLoadManager extends Thread {

	private Context context;
	private String url;
	private File file;

	/**
	 * @param url 下载地址
	 * @param fileName 保存到主目录下的文件名
	 */
	public MyDownLoadManager(Context context, String url, String fileName) {
		this.context = context;
		this.url = url;
		// Only a path here; save creates the parent folders when the download starts.
		file = new File(FileHelper.getRootPath(), fileName);
	}

	@Override
	public void run() {
		super.run();
		CreativeNotification noti = new CreativeNotification(context);
		String title = context.getString(R.string.update_down_dia_tile);
		int id = noti.createProNotification(R.layout.progdialog, R.id.dialog_pro, 100, R.id.dialog_text,
				context.getString(R.string.update_down_ing), title, R.drawable.appicon, null);
		noti.startNotification(id);
		// save returns 1 only after the whole body is written; the progress notification is
		// cancelled in both cases before the result notice replaces it.
		boolean ok = save(url, file, noti, id) == 1;
		noti.cancelNotification(id);
		id = noti.createTextNotification(R.layout.progdialog, R.id.dialog_text,
				context.getString(ok ? R.string.update_down_over : R.string.update_down_err), title, R.drawable.appicon, null);
		noti.startNotification(id);
		if (ok) {//安装
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// Android requires this flag when startActivity is called from a context that is not
			// an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * @return 文件内容，失败返回null
	 */
	public static String downStringFile(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(ConstVal.TIMEOUT);
			con.setReadTimeout(ConstVal.TIMEOUT);
			// read throws IOException for any reply other than 200, which lands in the catch and
			// gives null.
			return MyHttpClient.read(con);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 下载文件并保存
	 * @return 1:成功 0:失败
	 */
	public static int downLoadFileToSave(String url, String savePath) {
		// With a null noti, save writes the file without progress updates.
		return save(url, new File(savePath), null, 0);
	}

	private static int save(String url, File file, CreativeNotification noti, int id) {
		try {
			//与浏览器一样把地址中的"\"当作"/"
			HttpURLConnection con = (HttpURLConnection) new URL(url.replace('\\', '/')).openConnection();
			con.setConnectTimeout(ConstVal.TIMEOUT);
			con.setReadTimeout(ConstVal.TIMEOUT);
			try {
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
					return 0;
				long length = con.getContentLength();
				file.getParentFile().mkdirs();
				InputStream in = con.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				long done = 0;
				int shown = 0;
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
					done += n;
					// Updates only when the whole percent rises, and never when the server gives
					// no length (-1). E.g. length 200000 and done 8192 give 819200/200000 = 4, so
					// shown becomes 4.
					if (noti != null && length > 0 && done * 100 / length > shown) {
						shown = (int) (done * 100 / length);
						noti.UpdateNotification(id, shown);
					}
				}
				out.close();
				in.close();
				return 1;
			} finally {
				con.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Removes the partly written file; a non-200 reply returns earlier, before the file is
			// opened.
			file.delete();
			return 0;
		}
	}
}
