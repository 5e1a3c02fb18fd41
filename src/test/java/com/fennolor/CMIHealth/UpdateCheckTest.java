/*
 * Tests the update check from the settings screen and the automatic check at start. Each test
 * publishes a version, notes and a package on Server, triggers a check, and waits for the answer
 * that the app gives from a worker thread. The answer is a toast when the app is already current
 * or the server is down. Otherwise it is a dialog offering the newer version, whose confirm button
 * downloads the package, opens the installer and posts a notification. Server is started again
 * after every test, because one test stops it.
 */
package com.fennolor.CMIHealth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.host.Server;
import com.fennolor.tools.FileHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/** Settings → check for updates (and the check at start), against the stand-in server. */
public class UpdateCheckTest extends SettingsCase {

	/**
	 * The bytes published as the package; the download test compares the saved file against them
	 * byte for byte.
	 */
	private static final byte[] APK = { 'P', 'K', 3, 4, 9, 8, 7 };

	@After
	public void serverUp() {
		Server.start();
	}

	/**
	 * The app's own installed version name. Publishing exactly this means no update, and appending
	 * ".1" makes a newer one, so the tests need no fixed version number.
	 */
	private static String installed() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
	}

	private static Setting checkNow() {
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		click(s, R.id.setting_update);
		return s;
	}

	/**
	 * The message text is the first child of the dialog's content view.
	 */
	private static String message(Dialog d) {
		return ((TextView) ((ViewGroup) d.findViewById(R.id.dialog_contentview)).getChildAt(0)).getText().toString();
	}

	@Test
	public void sameVersionIsTheNewest() throws Exception {
		Server.publish(installed(), "none", "CMIHealth.apk", APK);
		checkNow();
		// The toast is checked inside the wait because it comes only after the worker thread's
		// reply.
		waitFor(() -> str(R.string.update_new).equals(toast()));
	}

	@Test
	public void newerVersionIsShownAndDownloaded() throws Exception {
		Server.publish(installed() + ".1", "faster---fixes", "CMIHealth.apk", APK);
		Setting s = checkNow();
		// Waiting for the confirm button as well as a showing dialog makes sure it is the update
		// dialog and not another dialog that is up first.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmbt) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.update_hasnew), ((TextView) d.findViewById(R.id.dialog_title)).getText().toString());
		// The "---" in the published notes comes back as line breaks, followed by the prompt to
		// download.
		assertEquals("faster\nfixes\n" + str(R.string.update_hasnewanddown), message(d));
		d.findViewById(R.id.dialog_confirmbt).performClick();
		File apk = new File(FileHelper.getRootPath(), "CMIHealth.apk");
		// The installer start marks the end of the download, so the file is read only after it.
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + apk.getPath() + " application/vnd.android.package-archive",
				install.getAction() + " " + install.getData().getPath() + " " + install.getType());
		NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void noServerIsReported() throws Exception {
		Server.stop();
		checkNow();
		waitFor(() -> str(R.string.update_connectservererr).equals(toast()));
	}

	@Test
	public void withAutoUpdateAndWifiTheStartAsksAndHomeShowsTheDialog() throws Exception {
		Server.publish(installed() + ".1", "faster", "CMIHealth.apk", APK);
		// The check at start needs both the auto-update setting and a connected Wi-Fi network. The
		// remembered login user sends the splash on to the home screen, where the dialog is
		// expected.
		SettingEdit.getSharedPre(RuntimeEnvironment.getApplication()).setAutoUpdate(true);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		SQLManager.getSQLManger(RuntimeEnvironment.getApplication()).insertLoginUser(user("erin"));
		Activity splash = Robolectric.buildActivity(WellCome.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		next(splash, MainActivity.class);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmbt) != null);
		assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("faster\n"));
	}
}
