/*
 * Drives the Setting screen and checks SettingEdit afterwards. Unit choices persist and show as
 * checked on a new screen, and switches flip their stored flag and their icon. SpO2 saving needs
 * mounted storage and announces its change by broadcast. Speech needs an engine and otherwise
 * offers a bundled installer. The shortcut is pinned once by the app's start screen and can also
 * be made from settings.
 */
package com.fennolor.CMIHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.fennolor.database.SettingEdit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowShortcutManager;

import java.io.File;
import java.util.List;

public class SettingTest extends SettingsCase {

	private static Setting open() {
		return Robolectric.buildActivity(Setting.class).setup().get();
	}

	/**
	 * Returns the bitmap object, so a changed icon shows up as a different instance.
	 */
	private static Object image(Activity a, int id) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void unitsAreKeptAndShownAgain() {
		Setting s = open();
		// The stored flags expected are true for kg, °C and mmol, and false for kPa.
		int[] picked = { R.id.setting_weight_unit_kg, R.id.setting_nibp_unit_kpa, R.id.setting_temp_unit_c,
				R.id.setting_glu_unit_mmol };
		for (int id : picked)
			click(s, id);
		SettingEdit e = SettingEdit.getSharedPre(s);
		assertTrue(e.getWeightUnit());
		assertFalse(e.getNIBPUnit());
		assertTrue(e.getTEMPUnit());
		assertTrue(e.getGLUUnit());
		Setting again = open();
		for (int id : picked)
			assertTrue(((RadioButton) again.findViewById(id)).isChecked());
	}

	@Test
	public void switchesFlipAndSpO2SaveModeIsAnnounced() {
		Setting s = open();
		SettingEdit e = SettingEdit.getSharedPre(s);
		// The starting value is read first, so the check holds whatever the default is.
		boolean auto = e.isAutoUpdate();
		Object before = image(s, R.id.setting_update_img);
		click(s, R.id.setting_aotuupdate);
		assertEquals(!auto, e.isAutoUpdate());
		assertNotSame(before, image(s, R.id.setting_update_img));

		click(s, R.id.setting_spodata_img);
		assertTrue(e.isSpoData());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The latest broadcast sent must be the SpO2 save-mode change.
		assertEquals(Setting.BROADCAST_FILTER_SPOSAVEMODECHANGE, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void spO2SavingIsRefusedWithoutStorage() {
		Setting s = open();
		// Storage is unmounted after the screen opens, so the check happens when the switch is
		// clicked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(s, R.id.setting_spo2_data);
		assertEquals(str(R.string.const_nosdcard_spo), toast());
		assertFalse(SettingEdit.getSharedPre(s).isSpoData());
	}

	@Test
	public void speechSwitchWantsAnEngineAndOffersTheBundledOne() {
		Setting s = open();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With no engine, the confirm dialog offers the bundled engine. With storage unmounted,
		// that fails with a toast and speech stays off.
		click(s, R.id.setting_speech);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmbt).performClick();
		assertEquals(str(R.string.setting_speech_installerr), toast());
		assertFalse(SettingEdit.getSharedPre(s).isSpeech());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(s, R.id.setting_speech_img);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmbt).performClick();
		// With storage mounted, confirming starts a package install intent for a non-empty file
		// and turns speech on.
		Intent install = shadowOf(s).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
		assertTrue(SettingEdit.getSharedPre(s).isSpeech());

		// Once an engine is installed, the same switch turns speech off without a dialog.
		installSpeechEngine();
		click(s, R.id.setting_speech);
		assertFalse(SettingEdit.getSharedPre(s).isSpeech());
	}

	@Test
	public void startMakesTheShortcutOnceAndSettingSaysWhenItExists() throws Exception {
		SettingEdit.getSharedPre(RuntimeEnvironment.getApplication()).setAutoUpdate(false);
		ShortcutManager sm = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
		start();
		assertEquals(1, sm.getPinnedShortcuts().size());
		ShadowShortcutManager.reset(); // the user takes it off the home screen
		// A second start does not pin the shortcut again, so it is created only once.
		start();
		assertEquals(0, sm.getPinnedShortcuts().size());

		Setting s = open();
		// With nothing pinned, the button pins a shortcut and shows the success toast; a second
		// tap reports that it already exists.
		click(s, R.id.setting_createico);
		assertEquals(str(R.string.setting_basic_icon_su), toast());
		assertEquals(1, sm.getPinnedShortcuts().size());
		click(s, R.id.setting_createico);
		assertEquals(str(R.string.setting_basic_icon_ex), toast());
	}

	/**
	 * Builds the start screen and waits until it launches its next activity, by which point its
	 * start-up work has run.
	 */
	private static void start() throws Exception {
		WellCome w = Robolectric.buildActivity(WellCome.class).setup().get();
		waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
	}

	@Test
	public void showsTheVersionAndOpensTheCompanyPage() throws Exception {
		Setting s = open();
		assertEquals(s.getPackageManager().getPackageInfo(s.getPackageName(), 0).versionName,
				text(s, R.id.setting_update_v));
		click(s, R.id.setting_introduce);
		Intent i = shadowOf(s).getNextStartedActivity();
		// The introduce button opens a view intent for the company page.
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.vendor.example/", i.getDataString());
	}
}
