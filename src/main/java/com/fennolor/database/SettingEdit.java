/*
 * Keeps app settings in a private SharedPreferences file named "setting". Each setting has a
 * paired getter and setter with its own key and default. Writes go through three private helpers,
 * for booleans, ints and strings, that commit at once. getSharedPre hands out one shared instance,
 * but the constructor is public, so other instances over the same file can also be built.
 */
package com.fennolor.database;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingEdit {
	private SharedPreferences spf;
	/** 操作设置项的只能实例 */
	private static SettingEdit setEdit;

	/**
	 * 获取对象
	 * 
	 * @param context
	 *            上下文
	 * @return 操作设置项的只能实例
	 */
	public static SettingEdit getSharedPre(Context context) {
		// The first non-null context creates the shared instance; later calls ignore their
		// context, and a null context before that returns null.
		if (setEdit == null) {
			if (context == null) {
				return null;
			}
			setEdit = new SettingEdit(context);
		}
		return setEdit;
	}

	public SettingEdit(Context context) {

		spf = context.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
	}

	public boolean isFirstRun() {
		// True until setFirstRun(false) has been stored.
		return spf.getBoolean("isfristrun", true);
	}

	public void setFirstRun(boolean isFirst) {
		setValuseBoolean("isfristrun", isFirst);
	}

	public boolean isSetShortCut() {
		return spf.getBoolean("isSetShortCut", false);
	}

	public void setShortCut(boolean isSet) {
		setValuseBoolean("isSetShortCut", isSet);
	}

	public boolean isAutoUpdate() {
		// Reads and writes the "onlywifi" key, default true.
		return getBoolean("onlywifi", true);
	}

	public void setAutoUpdate(boolean autoupdate) {
		setValuseBoolean("onlywifi", autoupdate);
	}

	public void setWeightUnit(boolean isKg) {
		setValuseBoolean("weight_unit", isKg);
	}

	public boolean getWeightUnit() {
		return getBoolean("weight_unit", false);
	}

	public void setNIBPUnit(boolean isMM) {
		setValuseBoolean("nibp_unit", isMM);
	}

	public boolean getNIBPUnit() {
		// Defaults to true; the weight, temperature and glucose units default to false.
		return getBoolean("nibp_unit", true);
	}

	public void setTEMPUnit(boolean isC) {
		setValuseBoolean("temp_unit", isC);
	}

	public boolean getTEMPUnit() {
		return getBoolean("temp_unit", false);
	}

	public void setGLUUnit(boolean isL) {
		setValuseBoolean("glu_unit", isL);
	}

	public boolean getGLUUnit() {
		return getBoolean("glu_unit", false);
	}

	public boolean isSpoData() {
		return getBoolean("spodata", false);
	}

	public void setSpoData(boolean pulse) {
		setValuseBoolean("spodata", pulse);
	}

	public boolean isSpeech() {
		return getBoolean("speech", false);
	}

	public void setSpeech(boolean speech) {
		setValuseBoolean("speech", speech);
	}

	public boolean isShowWeightTips() {
		return getBoolean("weighttips", true);
	}

	public void setShowWeightTips(boolean isshow) {
		setValuseBoolean("weighttips", isshow);
	}

	public void setBindDeviceAddress(String address){
		setValueSting("bindDevice", address);
	}
	
	public String getBindDevice(){
		// Null until an address has been stored.
		return getString("bindDevice", null);
	}
	
	/**
	 * 设置状态值
	 * 
	 * @param key
	 *            标记
	 * @param val
	 *            状态值
	 */
	private void setValuseBoolean(String key, boolean val) {
		SharedPreferences.Editor ed = spf.edit();
		ed.putBoolean(key, val);
		// commit writes synchronously before returning; its success flag is not used here.
		ed.commit();
	}

	/**
	 * 获取状态值
	 * 
	 * @param key
	 *            标记
	 * @param val
	 *            默认值
	 * @return 状态值
	 */
	private boolean getBoolean(String key, boolean val) {
		return spf.getBoolean(key, val);
	}

	/**
	 * 设置用户ID
	 * 
	 * @param val
	 *            用户ID
	 */
	public void setUserIDVal(int val) {
		setValuseInt("userid", val);
	}

	/**
	 * 获取用户ID
	 * 
	 * @return 用户ID
	 */
	public int getUserID() {
		// Returns 0 when no user ID has been stored.
		return getInt("userid", 0);
	}

	/**
	 * 设置整型
	 * 
	 * @param key
	 *            标记
	 * @param val
	 *            值
	 */
	private void setValuseInt(String key, int val) {
		SharedPreferences.Editor ed = spf.edit();
		ed.putInt(key, val);
		ed.commit();
	}

	/**
	 * 获取整型值
	 * @param key 标记
	 * @param val 默认值
	 * @return  数值
	 */
	private int getInt(String key, int val) {
		return spf.getInt(key, val);
	}
	
	private void setValueSting(String key,String value){
		SharedPreferences.Editor ed = spf.edit();
		ed.putString(key, value);
		ed.commit();
	}
	
	private String getString(String key,String defValue){
		return spf.getString(key, defValue);
	}
	
	
}
