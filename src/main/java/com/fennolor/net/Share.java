/*
 * Captures the current screen into a timestamped PNG under a directory the caller gives, and hands
 * that file to other apps for sharing. share() takes the capture behind a progress dialog and
 * opens ShareActivity with the path. Share_img() sends the capture through the system chooser.
 * initSharePopupWindow() lists image-capable send targets, minus a blocked package list, in a
 * popup whose rows launch the chosen app directly. Captures record their path in the static
 * imgURL, which delShareIMG() later reads to delete that file; Share_text() sends plain text with
 * no capture.
 */
package com.fennolor.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.CMIHealth.R;
import com.fennolor.CMIHealth.ShareActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class Share {

	// 分享
	private final int SHARE_FAIL = 512;
	private final int SHARE_OVER = 513;
	private Context mContext;
	private ProgressDialog shareDialog;
	/**
	 * Path of the last capture, shared by all instances; written by both getScreenHot overloads,
	 * Share_img and initSharePopupWindow, and read by delShareIMG.
	 */
	private static String imgURL;

	// 第三方分享
	private static String apkName[] = { "com.sina.weibo", // 新浪微博
			"com.tencent.mm", // 微信好友
			"com.tencent.mobileqq", // qq
			"com.tencent.WBlog", // 腾讯微博
			"com.qzone", // qq空间
			"com.renren.mobile.android", // 人人
	};

	// 屏蔽
	private static String regectApkName[] = { "com.android.bluetooth", // 蓝牙
			"com.UCMobile", // uc
			"com.qihoo.appstore", // 360手机助手
			"com.sec.android.app.FileShareClient", // s-beam 文件快传
	};

	
	public Share(Context m) {
		this.mContext = m;
	}

	
	/**
	 * Builds a single ProgressDialog per instance on first call, then reuses it, so a later call
	 * with false dismisses the same dialog an earlier call showed; a first call with false still
	 * creates it before dismissing.
	 */
	public void startShare(boolean isStart) {
		if (shareDialog == null) {
			shareDialog = new ProgressDialog(mContext);
			shareDialog.setMessage(mContext.getResources().getString(
					R.string.updata_opering));
			shareDialog.setCanceledOnTouchOutside(false);
		}

		if (isStart)
			shareDialog.show();
		else
			shareDialog.dismiss();
	}

	
	public void share(final String dir) {
		// 开启一个等待对话框
		startShare(true);
		// The capture draws the decor view, so it runs here on the UI thread; getScreenHot(Context,
		// ...) casts mContext to Activity, so share() needs an Activity context or it always
		// reports failure.
		final String url = Share.getScreenHot(mContext, dir);
		new Thread() {
			public void run() {
				super.run();

				// A null path means the capture threw, so the handler dismisses the dialog and
				// shows the failure toast; otherwise ShareActivity receives the path as the
				// "imgPath" extra.
				if (url == null) {
					mHandler.sendEmptyMessage(SHARE_FAIL);
				} else {
					Intent share = new Intent(mContext, ShareActivity.class);
					share.putExtra("imgPath", url);
					mContext.startActivity(share);

					// Sent only after startActivity returns, so the dialog stays up until the
					// share screen has been requested.
					mHandler.sendEmptyMessage(SHARE_OVER);
				}

			};
		}.start();

	};

	
	/**
	 * The handler binds to the looper of the thread that constructs Share, so dialog dismissal and
	 * toasts run there; that thread needs a Looper or new Handler() throws.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message closes the dialog first, so both outcomes end the wait.
			startShare(false);

			switch (msg.what) {
			case SHARE_FAIL:
				Toast.makeText(mContext, R.string.share_fail,
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	
	/**
	 * Uses the Context overload of getScreenHot, so context must be an Activity; the chooser
	 * result returns to that Activity with R.layout.main as the request code. If the capture
	 * fails, imgURL becomes null and nothing is shown.
	 */
	public static void Share_img(Context context, String msg, String title,
			String imgPath) {
		String filePath = getScreenHot(context, imgPath);
		imgURL = filePath;
		if (filePath != null) {
			File f = new File(filePath);
			if (f != null && f.exists()) {

				getShareApps(context);

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Intent mFinalIntent = Intent.createChooser(intent, title);

				((Activity) context).startActivityForResult(mFinalIntent,
						R.layout.main);
			}
		}

	}

	
	/**
	 * A null or empty path does nothing. imgURL is not cleared, so a second call finds no file and
	 * does nothing.
	 */
	public static void delShareIMG() {
		if (imgURL != null && !imgURL.equals("")) {

			File fImg = new File(imgURL);
			if (fImg != null && fImg.exists()) {
				fImg.delete();
			}
		}
	}

	
	/**
	 * Text-only variant: no capture and no file, and imgURL is left untouched.
	 */
	public static void Share_text(Context context, String msg,
			String title) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msg);

		Intent mFinalIntent = Intent.createChooser(intent, title);

		context.startActivity(mFinalIntent);
	}

	
	public static List<ResolveInfo> getShareApps(Context context) {

		List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.setType("image/*"); // 选择图片

		PackageManager pManager = context.getPackageManager();
		mApps = pManager.queryIntentActivities(intent, 0);
		// 去掉屏蔽的应用
		for (int i = 0; i < mApps.size(); i++) {
			if (isNoShareApk(mApps.get(i).activityInfo.packageName)) {
				mApps.remove(i);
				// Stepping i back after a removal makes the next pass check the element that slid
				// into slot i; removing index 2 of 5 moves old index 3 to index 2, which is
				// checked next.
				i--;
			}
		}

		return mApps;
	}

	
	/**
	 * Returns true only for a non-empty name equal to an entry of apkName; null and "" return
	 * false before the loop.
	 */
	private static boolean isShareApk(String name) {
		if (name == null || name.equals(""))
			return false;

		for (int i = 0; i < apkName.length; i++) {

			if (name.equals(apkName[i]))
				return true;
		}
		return false;
	}

	
	/**
	 * Same matching rule as isShareApk, applied to regectApkName.
	 */
	private static boolean isNoShareApk(String name) {
		if (name == null || name.equals(""))
			return false;

		for (int i = 0; i < regectApkName.length; i++) {
			if (name.equals(regectApkName[i]))
				return true;
		}
		return false;
	}

	/**
	 * Turns each filtered ResolveInfo into an AppInfo holding package, activity class, label and
	 * icon. An exception part way through stops the loop but keeps the entries already added. A
	 * null query result yields null, which the adapter counts as zero rows.
	 */
	private List<AppInfo> getShareAppList(Context mContext) {
		List<AppInfo> shareAppInfos = new ArrayList<Share.AppInfo>();
		PackageManager packageManager = mContext.getPackageManager();

		try {

			List<ResolveInfo> resolveInfos = getShareApps(mContext);

			if (resolveInfos == null) {
				shareAppInfos = null;
			} else {
				for (ResolveInfo resolveInfo : resolveInfos) {
					AppInfo appInfo = new AppInfo();
					appInfo.setAppPkgName(resolveInfo.activityInfo.packageName);
					appInfo.setAppLauncherClassName(resolveInfo.activityInfo.name);
					appInfo.setAppName(resolveInfo.loadLabel(packageManager).toString());
					appInfo.setAppIcon(resolveInfo.loadIcon(packageManager));
					shareAppInfos.add(appInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return shareAppInfos;
	}

	
	/**
	 * Captures first and builds the popup only if the capture file now exists; any failure returns
	 * silently with no popup. The popup shows below parent, shifted by -5 and 5 pixels.
	 */
	public void initSharePopupWindow(View parent, final Context mContext,
			String imgPath) {
		PopupWindow sharePopupWindow = null;
		if (null == sharePopupWindow) {
			// 截屏
			final String url = getScreenHot(mContext, imgPath);

			// Stored so delShareIMG can remove this capture later.
			imgURL = url;

			if (url == null) {
				return;
			}
			// 文件
			final File f = new File(url);
			if (f != null && f.exists()) {
			} else {
				return;
			}

			View view = LayoutInflater.from(mContext).inflate(
					R.layout.popup_share, null);
			ListView shareList = (ListView) view.findViewById(R.id.share_list);
			final List<AppInfo> shareAppInfos = getShareAppList(mContext);
			final ShareCustomAdapter adapter = new ShareCustomAdapter(mContext,
					shareAppInfos);
			shareList.setAdapter(adapter);
			shareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// 图片
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/*");
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// 注意是context.startActivity(share)，不是startActivity(share)
					AppInfo appInfo = (AppInfo) adapter.getItem(position);
					// Setting the component sends the image straight to the tapped activity with
					// no chooser; package and class come from that row's ResolveInfo.activityInfo.
					shareIntent.setComponent(new ComponentName(appInfo
							.getAppPkgName(), appInfo
							.getAppLauncherClassName()));
					mContext.startActivity(shareIntent);
				}
			});
			sharePopupWindow = new PopupWindow(view, 3840,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		sharePopupWindow.setFocusable(true);
		sharePopupWindow.setOutsideTouchable(true);
		sharePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		sharePopupWindow.showAsDropDown(parent, -5, 5);
		sharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
	}

	/**
	 * Rows reuse convertView and keep their icon and name views in an Item tag, so findViewById
	 * runs only when a row is first inflated.
	 */
	private class ShareCustomAdapter extends BaseAdapter {

		private LayoutInflater listContainer;
		private Context context;
		private List<AppInfo> appInfo;

		public ShareCustomAdapter(Context context, List<AppInfo> appInfo) {
			this.appInfo = appInfo;
			this.context = context;
			listContainer = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the popup shows no rows instead of throwing.
			return appInfo == null ? 0 : appInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return appInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener relies on position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Item listItemView = null;
			if (convertView == null) {
				listItemView = new Item();
				convertView = listContainer.inflate(R.layout.popup_share_item,
						null);

				listItemView.icon = (ImageView) convertView
						.findViewById(R.id.share_item_icon);
				listItemView.appname = (TextView) convertView
						.findViewById(R.id.share_item_name);

				convertView.setTag(listItemView);
			} else {
				listItemView = (Item) convertView.getTag();
			}

			listItemView.icon
					.setImageDrawable(appInfo.get(position).getAppIcon());

			listItemView.appname.setText(appInfo.get(position).getAppName());

			return convertView;
		}

		private class Item {
			public ImageView icon;
			public TextView appname;
		}
	}

	
	/**
	 * Data for one share target: package plus activity class form the ComponentName in the click
	 * listener, and name plus icon fill the row.
	 */
	private class AppInfo {

		private String appPkgName;
		private String AppLauncherClassName;
		private String AppName;
		private Drawable AppIcon;

		public void setAppPkgName(String appPkgName) {
			this.appPkgName = appPkgName;
		}

		public void setAppLauncherClassName(String appLauncherClassName) {
			AppLauncherClassName = appLauncherClassName;
		}

		public void setAppName(String appName) {
			AppName = appName;
		}

		public void setAppIcon(Drawable appIcon) {
			AppIcon = appIcon;
		}

		public String getAppPkgName() {
			return appPkgName;
		}

		public String getAppLauncherClassName() {
			return AppLauncherClassName;
		}

		public String getAppName() {
			return AppName;
		}

		public Drawable getAppIcon() {
			return AppIcon;
		}

	}

	
	/**
	 * 截屏，保存为 PNG，返回文件路径；失败返回 null
	 */
	public static String getScreenHot(Context context, String filepath) {

		// With filepath "dir" at millisecond 1234 this gives "dir/1234.png". imgURL is set before
		// the try, so it holds this path even if the capture then fails.
		String filePath = filepath + "/"
				+ (System.currentTimeMillis() + ".png");
		imgURL = filePath;
		try {
			File f = new File(filePath);
			if (!f.exists()) {
				// The empty file exists from here on; if a later step throws, the method returns
				// null and the file stays on disk.
				f.createNewFile();
			}
			// A non-Activity context throws ClassCastException here, which the outer catch turns
			// into a null result.
			Activity a = (Activity) context;
			View dView = a.getWindow().getDecorView();
			// Re-laying out at the current size and enabling the drawing cache lets
			// getDrawingCache return a bitmap of the whole window; drawing the view onto a Canvas
			// over that bitmap repaints it before compression.
			dView.layout(0, 0, dView.getWidth(), dView.getHeight());
			dView.setDrawingCacheEnabled(true);
			Bitmap bmp = dView.getDrawingCache();
			Canvas c = new Canvas(bmp);
			dView.draw(c);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				if (fos != null) {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				}
			} catch (FileNotFoundException e) {
				// The rethrow is caught by the outer catch, so a file that cannot be opened also
				// ends in null.
				throw new InvalidParameterException();
			}
			// Returns the absolute path only after compress has run and the stream is closed.
			return f.getAbsolutePath();
		} catch (Exception e) {
			// Every exception lands here whatever its cause, including the cast and I/O errors,
			// not only low memory, and the method then returns null.
			Log.e("截屏", "内存不足！");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 截屏
	 */
	public static String getScreenHot(View v, String filepath) {

		String filePath = filepath + "/"
				+ (System.currentTimeMillis() + ".png");
		imgURL = filePath;

		try {
			File f = new File(filePath);
			if (!f.exists()) {
				f.createNewFile();
			}
			View dView = v.getRootView();
			dView.buildDrawingCache();
			dView.setDrawingCacheEnabled(true);
			Bitmap bmp = dView.getDrawingCache();
			Canvas c = new Canvas(bmp);
			dView.draw(c);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				if (fos != null) {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				}
			} catch (FileNotFoundException e) {
				throw new InvalidParameterException();
			}
			return f.getAbsolutePath();
		} catch (Exception e) {
			Log.e("截屏", "内存不足！");
			e.printStackTrace();
		}
		return null;
	}
}
