/*
 * Plain data holder for an installable app package and its update details, including its icon,
 * download path, size and update notes in Chinese and English.
 */
package com.fennolor.tools;

import android.graphics.drawable.Drawable;

public class SoftInfo {
	public String name,versionname;
	public int versionCode;
	public String packageName;
	public Drawable packIcon;
	public String downLoadPath;
	public int size;
	public String msg_zh;//new update information
	public String msg_EN;//new update information

	/**
	 * Lists every field for logging, including the icon drawable's own string form.
	 */
	@Override
	public String toString() {
		return "SoftInfo [name=" + name + ", versionname=" + versionname
				+ ", versionCode=" + versionCode + ", packageName="
				+ packageName + ", packIcon=" + packIcon + ", downLoadPath="
				+ downLoadPath + ", size=" + size + ", msg_zh=" + msg_zh
				+ ", msg_EN=" + msg_EN + "]";
	}
}
