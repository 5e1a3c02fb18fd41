package com.fennolor.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import com.fennolor.CMIHealth.R;
import com.fennolor.CMIHealth.WellCome;
import com.fennolor.database.SettingEdit;

/**
 * Launcher shortcut to the app's start screen, pinned through the launcher's ShortcutManager.
 */
public class ShortCutUtils {
	private static final String SHORTCUT_ID = "cmihealth";

	/** Whether the launcher already holds the app's pinned shortcut. */
	public static boolean hasShortcut(Context context) {
		for (ShortcutInfo info : context.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
			if (SHORTCUT_ID.equals(info.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks the launcher to pin a shortcut that opens WellCome. Once asked, the setting
	 * isSetShortCut is set so that the start does not ask again.
	 */
	public static boolean addShortcut(Context context) {
		ShortcutManager sm = context.getSystemService(ShortcutManager.class);
		Intent launch = new Intent(Intent.ACTION_MAIN).setClass(context, WellCome.class)
				.addCategory(Intent.CATEGORY_LAUNCHER);
		ShortcutInfo info = new ShortcutInfo.Builder(context, SHORTCUT_ID)
				.setShortLabel(context.getString(R.string.const_appname))
				.setIcon(Icon.createWithResource(context, R.drawable.appicon))
				.setIntent(launch).build();
		boolean made = sm.isRequestPinShortcutSupported() && sm.requestPinShortcut(info, null);
		if (made) {
			SettingEdit.getSharedPre(context).setShortCut(true);
		}
		return made;
	}
}
