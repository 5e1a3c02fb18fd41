/*
 * Settings screen: when created it reads stored preferences through SettingEdit into fields and
 * on-screen switches, and one click listener then flips or writes each preference as the user taps
 * rows, switch images or radio buttons. The three toggles (auto update, SpO2 data saving and
 * speech) each keep a boolean field, a switch image and a stored value, and every toggle updates
 * all three. Other rows open further screens, a web page, the update check or the shortcut helper.
 * initWidget must run before any click, because it decodes the switch bitmaps and fetches the
 * setEdit that every handler uses.
 */
package com.fennolor.CMIHealth;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.database.SettingEdit;
import com.fennolor.tools.BaseActivity;
import com.fennolor.tools.FileHelper;
import com.fennolor.tools.MyDialog;
import com.fennolor.tools.MySpeech;
import com.fennolor.tools.ShortCutUtils;
import com.fennolor.tools.VersionManager;

/**
 * 功能：基本设置页面
 */
public class Setting extends BaseActivity {
	/**
	 * Action of the broadcast sent each time the SpO2 data saving choice is flipped, so receivers
	 * elsewhere can react to the new mode.
	 */
	public static final String BROADCAST_FILTER_SPOSAVEMODECHANGE = "spo_save_mode_change";
	/**
	 * One listener instance is attached to every clickable view and dispatches by view id.
	 */
	private myOnClickListener listener;
	private SettingEdit setEdit;
	private ImageView imgBack;
	
	/**
	 * Current state of the three toggles; speech keeps its default false unless the speech service
	 * is installed when the screen is built.
	 */
	private boolean speech,spoData,isauto;
	private ImageView imgAotu,imgSpoData,imgSpeech;
	/**
	 * Switch images decoded once in initWidget and shared by every setImage call.
	 */
	private Bitmap switch_on,switch_off;
	private TextView tvUpDateVer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		listener = new myOnClickListener();
		initWidget();
	}
		
	private void initWidget(){
		// Decoded first because setImage, called a few lines below, reads these two fields.
		switch_off = BitmapFactory.decodeResource(getResources(),R.drawable.preference_checkbox_unchecked);
		switch_on = BitmapFactory.decodeResource(getResources(),R.drawable.preference_checkbox_checked);
		
		setEdit = SettingEdit.getSharedPre(this);
		
		//返回键
		imgBack = (ImageView)findViewById(R.id.setting_title_back);
		imgBack.setOnClickListener(listener);	
		
		tvUpDateVer = (TextView)findViewById(R.id.setting_update_v);
		
		imgAotu = (ImageView)findViewById(R.id.setting_update_img);
		imgSpoData = (ImageView)findViewById(R.id.setting_spodata_img);
		imgSpeech =(ImageView)findViewById(R.id.setting_speech_img);
		
		imgAotu.setOnClickListener(listener);
		imgSpoData.setOnClickListener(listener);
		imgSpeech.setOnClickListener(listener);
		
		isauto = setEdit.isAutoUpdate();
		setImage(imgAotu,isauto);
		
		spoData = setEdit.isSpoData();
		// When storage can't be written, the stored SpO2 choice is forced off and shown off,
		// whatever was saved before.
		if(!FileHelper.isCanSave()){
			setEdit.setSpoData(false);
			setImage(imgSpoData, false);
		}else{
			setImage(imgSpoData, spoData);
		}
		
		// Without the speech service the stored choice is not read, so the switch shows off.
		if(MySpeech.checkSpeechServiceInstall(this)){
			speech = setEdit.isSpeech();
		}
		setImage(imgSpeech,speech);
		// The rows get the same listener as their switch images, so tapping either one flips the
		// same setting.
		findViewById(R.id.setting_update).setOnClickListener(listener);
		findViewById(R.id.setting_aotuupdate).setOnClickListener(listener);
		findViewById(R.id.setting_speech).setOnClickListener(listener);
		findViewById(R.id.setting_spo2_data).setOnClickListener(listener);
		
		//快捷键
		findViewById(R.id.setting_createico).setOnClickListener(listener);
		
		//使用说明
		findViewById(R.id.setting_explain).setOnClickListener(listener);
		//健康小知识
		findViewById(R.id.setting_knowledge).setOnClickListener(listener);
		
		findViewById(R.id.setting_introduce).setOnClickListener(listener);
		findViewById(R.id.setting_about).setOnClickListener(listener);
		findViewById(R.id.setting_clock).setOnClickListener(listener);
		findViewById(R.id.setting_opinion).setOnClickListener(listener);
		
		findViewById(R.id.setting_weight_unit_kg).setOnClickListener(listener);
		findViewById(R.id.setting_weight_unit_lb).setOnClickListener(listener);
		
		findViewById(R.id.setting_nibp_unit_mm).setOnClickListener(listener);
		findViewById(R.id.setting_nibp_unit_kpa).setOnClickListener(listener);
		
		findViewById(R.id.setting_temp_unit_c).setOnClickListener(listener);
		findViewById(R.id.setting_temp_unit_f).setOnClickListener(listener);
		
		findViewById(R.id.setting_glu_unit_mg).setOnClickListener(listener);
		findViewById(R.id.setting_glu_unit_mmol).setOnClickListener(listener);
		
		// Each unit pair is stored as one boolean: true means kg, mmHg and °C, and for glucose
		// true means mmol, which this restore and the click handler both follow.
		if(setEdit.getWeightUnit()){
			((RadioButton)findViewById(R.id.setting_weight_unit_kg)).setChecked(true);
		}else{
			((RadioButton)findViewById(R.id.setting_weight_unit_lb)).setChecked(true);
		}
		
		if(setEdit.getNIBPUnit()){
			((RadioButton)findViewById(R.id.setting_nibp_unit_mm)).setChecked(true);
		}else{
			((RadioButton)findViewById(R.id.setting_nibp_unit_kpa)).setChecked(true);
		}
		
		if(setEdit.getTEMPUnit()){
			((RadioButton)findViewById(R.id.setting_temp_unit_c)).setChecked(true);
		}else{
			((RadioButton)findViewById(R.id.setting_temp_unit_f)).setChecked(true);
		}
		
		if(setEdit.getGLUUnit()){
			((RadioButton)findViewById(R.id.setting_glu_unit_mmol)).setChecked(true);
		}else{
			((RadioButton)findViewById(R.id.setting_glu_unit_mg)).setChecked(true);
		}
		
		// Shows the installed version name read through VersionManager.
		tvUpDateVer.setText(new VersionManager(this).getLocalInfo().versionname);
	}
	
	/**
	 * Ids with no case are ignored; grouped cases let a row and its image share one handler.
	 */
	private class myOnClickListener implements android.view.View.OnClickListener{
		
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.setting_title_back:
				finish();
				break;
			case R.id.setting_update://检查更新
				VersionManager vm = new VersionManager(Setting.this);
				vm.checkVer();
				break;
			case R.id.setting_aotuupdate://自动更新
			case R.id.setting_update_img://自动更新
				// Flip, redraw, then persist, so field, image and stored value agree.
				isauto = !isauto;
				setImage(imgAotu,isauto);
				setEdit.setAutoUpdate(isauto);
				break;
			case R.id.setting_clock://服药闹钟
				Intent i = new Intent(Setting.this,MedicineAlarmClock.class);
				startActivity(i);
				break;
			case R.id.setting_createico://创建快捷方式
				shortCut();
				break;
			case R.id.setting_opinion://意见
				// i was declared in the clock case; all cases share one block scope in Java, so it
				// is reassigned here rather than declared again.
				i = new Intent(Setting.this,SettingOpinion.class);
				startActivity(i);
				break;
			case R.id.setting_spo2_data:
			case R.id.setting_spodata_img:
				// Storage is checked again on each tap, not just at startup; only a successful
				// flip saves and broadcasts the change, otherwise a toast explains why nothing
				// happened.
				if(FileHelper.isCanSave()){
					spoData = !spoData;
					setEdit.setSpoData(spoData);
					setImage(imgSpoData,spoData);
					sendBroadcast(new Intent(BROADCAST_FILTER_SPOSAVEMODECHANGE));
				}else{
					Toast.makeText(getApplicationContext(), R.string.const_nosdcard_spo, Toast.LENGTH_LONG).show();
				}
				break;
			// Radio clicks only write the stored unit; nothing else on this screen is refreshed.
			case R.id.setting_nibp_unit_mm:
				setEdit.setNIBPUnit(true);
				break;
			case R.id.setting_nibp_unit_kpa:
				setEdit.setNIBPUnit(false);
				break;
			case R.id.setting_temp_unit_c:
				setEdit.setTEMPUnit(true);
				break;
			case R.id.setting_temp_unit_f:
				setEdit.setTEMPUnit(false);
				break;
			case R.id.setting_weight_unit_kg:
				setEdit.setWeightUnit(true);
				break;
			case R.id.setting_weight_unit_lb:
				setEdit.setWeightUnit(false);
				break;
			case R.id.setting_glu_unit_mmol:
				setEdit.setGLUUnit(true);
				break;
			case R.id.setting_glu_unit_mg:
				setEdit.setGLUUnit(false);
				break;
			case R.id.setting_speech://语音播报
			case R.id.setting_speech_img:
				// With the service missing, the tap offers the install dialog instead of flipping.
				if(MySpeech.checkSpeechServiceInstall(Setting.this)){
					speech = !speech;
					setImage(imgSpeech,speech);
					setEdit.setSpeech(speech);
				}else{//提示安装语音播报包 
					showDialogInstallSpeech();
				}
				break;
			case R.id.setting_explain://使用说明
				startHelpActivity("explain");
				break;
			case R.id.setting_knowledge://健康小知识
				startHelpActivity("knowledge");
				break;
			case R.id.setting_introduce://公司介绍
				String url ="http://www.vendor.example/";
				// ACTION_VIEW with a web address lets the system pick an app, usually a browser,
				// to open the page.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				break;
			case R.id.setting_about://关于
				startHelpActivity("about");
				break;	
			}
		}		
	}
	
	/**
	 * SettingHelp chooses its content from the "flag" extra, so the strings passed here must match
	 * the ones it tests.
	 */
	private void startHelpActivity(String flag){
		Intent i = new Intent(Setting.this,SettingHelp.class);
		i.putExtra("flag", flag);
		startActivity(i);
	}
	
	/**
	 * Adds the home-screen shortcut only when ShortCutUtils reports none exists, and tells the
	 * user which case happened.
	 */
	private void shortCut(){
		if(!ShortCutUtils.hasShortcut(this)){
			ShortCutUtils.addShortcut(this);
			Toast.makeText(this, R.string.setting_basic_icon_su, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.setting_basic_icon_ex, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * On confirm it installs the speech package bundled as an asset; the toggle is flipped and
	 * saved only if processInstall returns true, and cancel just closes the dialog.
	 */
	private void showDialogInstallSpeech(){
		MyDialog dialog=new MyDialog(this, R.style.Theme_dialog);
		dialog.setTitle(R.string.const_tip);
		dialog.setMessage(R.string.setting_speech_msg);
		dialog.setPositiveButton(R.string.const_submit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//安装语音
				String assetsApk = "SpeechService.apk";
				if(MySpeech.processInstall(Setting.this, null, assetsApk)){
					speech = !speech;
					setImage(imgSpeech,speech);
					setEdit.setSpeech(speech);
				}
			}
		});
		dialog.setNegativeButton(R.string.const_cancel, null);
		dialog.createDialog().show();		
	}
	
	/**
	 * Draws a switch as on or off with the shared bitmaps.
	 */
	private void setImage(ImageView imageview,boolean flag){
		if(flag){
			imageview.setImageBitmap(switch_on);
		}else{
			imageview.setImageBitmap(switch_off);
		}		
	} 

}
