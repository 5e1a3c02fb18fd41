/*
 * Shares an image file, whose path comes in the "imgPath" extra, by listing the apps that
 * Share.getShareApps reports and sending the file to the one tapped. getShareAppList turns each
 * ResolveInfo into an AppInfo holding package, activity class, label and icon; ShareCustomAdapter
 * draws those, and the item click builds an explicit ACTION_SEND for the chosen app. With no path
 * or no such file the list stays empty; with no apps the screen shows a toast and closes.
 */
package com.fennolor.CMIHealth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.net.Share;
import com.fennolor.tools.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 分享图片
 */
public class ShareActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_layout);
		findViewById(R.id.main_title_back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						ShareActivity.this.finish();
					}
				});
		initShareWinByLayout();
	}

	private void initShareWinByLayout() {
		String url=getIntent().getStringExtra("imgPath");
		File f = null;
		// Missing path or file: return without setting an adapter, so the screen stays open with
		// an empty list.
		if(url==null){
			return;
		}
		f = new File(url);
		if (f == null || !f.exists()) {
			return;
		}
		ListView sharelist = (ListView) findViewById(R.id.share_list);
		List<AppInfo> shareAppInfos = getShareAppList(this);
		// A null result and an empty list are handled alike.
		if (shareAppInfos == null || shareAppInfos.size() == 0) {
			Toast.makeText(this, R.string.share_noAPP, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}
		
		final ShareCustomAdapter adapter = new ShareCustomAdapter(this,
				shareAppInfos);
	
		sharelist.setAdapter(adapter);
		// Copied to a final local because the anonymous listener may only capture final locals.
		final File fi = f;
		sharelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The component comes from the tapped AppInfo, so the intent goes straight
						// to that app's activity rather than through a chooser; the file is passed
						// as a file Uri in EXTRA_STREAM.
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						AppInfo appInfo = (AppInfo) adapter.getItem(position);

						shareIntent.setComponent(new ComponentName(appInfo
								.getAppPkgName(), appInfo
								.getAppLauncherClassName()));
						shareIntent.setType("image/*");
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fi));
						// NEW_TASK lets the target activity start in its own task.
						shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(shareIntent);
					}
				});
	}

	/**
	 * Returns null only when Share.getShareApps does; otherwise one AppInfo per ResolveInfo in the
	 * same order, with label and icon loaded through the PackageManager.
	 */
	protected List<AppInfo> getShareAppList(Context mContext) {
		List<AppInfo> shareAppInfos = new ArrayList<AppInfo>();
		PackageManager packageManager = mContext.getPackageManager();

		List<ResolveInfo> resolveInfos = Share.getShareApps(mContext);
		if (resolveInfos == null) {
			return null;
		}
		for (ResolveInfo resolveInfo : resolveInfos) {
			AppInfo appInfo = new AppInfo();
			appInfo.setAppPkgName(resolveInfo.activityInfo.packageName);
			appInfo.setAppLauncherClassName(resolveInfo.activityInfo.name);
			appInfo.setAppName(resolveInfo.loadLabel(packageManager).toString());
			appInfo.setAppIcon(resolveInfo.loadIcon(packageManager));
			shareAppInfos.add(appInfo);
		}

		return shareAppInfos;
	}

	private class ShareCustomAdapter extends BaseAdapter {
		private List<AppInfo> appInfo;
		private Context context;
		private LayoutInflater listContainer;

		public ShareCustomAdapter(Context context, List<AppInfo> appInfo) {
			this.appInfo = appInfo;
			this.context = context;
			listContainer = LayoutInflater.from(this.context);
		}

		public int getCount() {
			return appInfo.size();
		}

		public Object getItem(int position) {
			return appInfo.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Item listItemView;
			// New rows inflate share_item and cache their two views in the tag; recycled rows take
			// them back from it.
			if (convertView == null) {
				listItemView = new Item();
				// 获取share_item布局文件的视图
				convertView = listContainer.inflate(R.layout.share_item, null);
				// 获取控件对象
				listItemView.icon = (ImageView) convertView
						.findViewById(R.id.share_item_apkimg);
				listItemView.appname = (TextView) convertView
						.findViewById(R.id.share_item_apkname);
				convertView.setTag(listItemView);
			} else {
				listItemView = (Item) convertView.getTag();
			}
			// 设置文字和图片
			listItemView.icon.setImageDrawable(appInfo.get(position).getAppIcon());
			listItemView.appname.setText(appInfo.get(position).getAppName());
			return convertView;
		}

		// 列表项控件
		private class Item {
			public ImageView icon;
			public TextView appname;
		}

	}

	/**
	 * Holder for one share target: package and class name address the intent, while name and icon
	 * fill the list row.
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
}
