/*
 * Tests backing up a user's records to Server and getting them back, through the back-up screen of
 * the user centre. run() walks the dialogs that screen opens: operation, data type, a date dialog,
 * and then, if it appears, the record list, where it selects every row before confirming; the
 * resulting toast is the outcome. Records dated in the current month are found, while one dated in
 * an older month shows that the chosen month limits what is covered. wipe() runs between backing
 * up and recovering, so whatever is found afterwards came back from the server.
 */
package com.fennolor.CMIHealth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.host.Server;
import com.fennolor.tools.FileHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** User centre → back up / recover, against the stand-in server. */
public class UserBackUpsTest extends SettingsCase {

	/**
	 * Current year and month as "yyyy-MM", taken once when the class loads; a record whose time
	 * starts with it falls in the month that run() covers.
	 */
	private static final String MONTH = new SimpleDateFormat("yyyy-MM").format(new Date());

	@After
	public void serverUp() {
		Server.start();
	}

	private static SQLManager db() {
		return SQLManager.getSQLManger(RuntimeEnvironment.getApplication());
	}

	/** A fresh install: no database, no files. */
	private static void wipe() {
		// Deletes the database file, clears SQLManager's static instance and removes the root
		// folder with the user's recordings, as on a fresh install.
		RuntimeEnvironment.getApplication().deleteDatabase("CreativeDataBase");
		SQLManager.mySQLManger = null;
		FileHelper.delDir(FileHelper.getRootPath());
	}

	private static UserBackUps open() {
		UserCenter centre = Robolectric.buildActivity(UserCenter.class).setup().get();
		click(centre, R.id.usercenter_back);
		return next(centre, UserBackUps.class);
	}

	/** Up or recover, a type, this month, every record offered; returns the toast. */
	private static String run(int oper, int type) throws Exception {
		// Clearing toasts first keeps a toast from an earlier run from ending the waits below.
		ShadowToast.reset();
		UserBackUps a = open();
		click(a, oper);
		ShadowDialog.getLatestDialog().findViewById(type).performClick();
		idle();
		AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
		// The picker is confirmed as it opens; the checks that this month's records come back show
		// that this gives the current month.
		date.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Either the screen stops early with a toast, for example when that month has nothing, or
		// it opens a new dialog listing the records, which is a different object from the date
		// dialog held here.
		waitFor(() -> toast() != null || ShadowAlertDialog.getLatestAlertDialog() != date);
		if (toast() == null) {
			AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
			ListView lv = list.getListView();
			// Every row is clicked once to select it; building each row view through the adapter
			// gives performItemClick a real view to report.
			for (int i = 0; i < lv.getCount(); i++)
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
			list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> toast() != null);
		}
		return toast();
	}

	private static BaseData.NIBP nibp(int sys, String time) {
		BaseData.NIBP n = new BaseData.NIBP();
		n.SYS = sys;
		n.DIA = 80;
		n.PR = 70;
		n.RANK = 1;
		n.TIME = time;
		return n;
	}

	/**
	 * Writes each record as SYS/DIA/PR/RANK, a space and its time, ending with a semicolon. For
	 * example, nibp(120, t) gives "120/80/70/1 " followed by t and ";".
	 */
	private static String describe(List<BaseData.NIBP> l) {
		StringBuilder s = new StringBuilder();
		for (BaseData.NIBP n : l)
			s.append(n.SYS).append('/').append(n.DIA).append('/').append(n.PR).append('/').append(n.RANK)
					.append(' ').append(n.TIME).append(';');
		return s.toString();
	}

	@Test
	public void backUpThenRestoreOnAFreshInstallGivesTheMonthsRecordsBack() throws Exception {
		MainActivity.userInfo = user("alice");
		db().insertNIBPData(nibp(120, MONTH + "-02 08:00:00"), "alice");
		db().insertNIBPData(nibp(131, MONTH + "-03 09:30:00"), "alice");
		db().insertNIBPData(nibp(99, "2001-01-01 10:00:00"), "alice");// another month
		// Removes the old-month entry from the text, leaving what recovering this month alone
		// should give back.
		String month = describe(db().getNIBPData("alice")).replaceAll("[^;]*2001-01[^;]*;", "");
		assertEquals(str(R.string.updata_opersuccess), run(R.id.user_backups_up, R.id.datatypelist_nibp));

		wipe();
		assertEquals(str(R.string.updata_opersuccess), run(R.id.user_backups_recover, R.id.datatypelist_nibp));
		// The restored list equals this month's entries, so the older record, which was never
		// uploaded, stays gone.
		assertEquals(month, describe(db().getNIBPData("alice")));
	}

	@Test
	public void recordingsComeBackWithTheirFiles() throws Exception {
		MainActivity.userInfo = user("bob");
		// Each recording is a folder of files. After the wipe, recovery must bring back both the
		// folder path kept in the record and the file bytes inside it.
		File ecg = new File(MainActivity.userInfo.ecgPath, MONTH + "-04 10_11_12");
		File spo = new File(MainActivity.userInfo.spoPath, MONTH + "-05 11_12_13");
		ecg.mkdirs();
		spo.mkdirs();
		Files.write(new File(ecg, "1.ECG").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(ecg, "2.ECG").toPath(), new byte[] { 4, 5 });
		Files.write(new File(spo, "1.SPO").toPath(), new byte[] { 6, 7, 8, 9 });
		BaseData.ECG e = new BaseData.ECG();
		e.path = ecg.getPath();
		e.RANK = 3;
		e.from = "Android";
		db().insertECGRecord(e, "bob");
		db().insertSPORecord(spo.getPath(), "bob");
		assertEquals(str(R.string.updata_opersuccess), run(R.id.user_backups_up, R.id.datatypelist_ecg));
		// ECG and oxygen recordings are backed up one type per run.
		assertEquals(str(R.string.updata_opersuccess), run(R.id.user_backups_up, R.id.datatypelist_spo_c));

		wipe();
		assertEquals(str(R.string.updata_opersuccess), run(R.id.user_backups_recover, R.id.datatypelist_ecg));
		assertEquals(str(R.string.updata_opersuccess), run(R.id.user_backups_recover, R.id.datatypelist_spo_c));
		BaseData.ECG back = db().getECGRecord("bob").get(0);
		assertEquals(ecg.getPath() + " 3 Android", back.path + " " + back.RANK + " " + back.from);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(ecg, "1.ECG").toPath()));
		assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(new File(ecg, "2.ECG").toPath()));
		assertEquals(spo.getPath(), db().getSPORecord("bob").get(0).path);
		assertArrayEquals(new byte[] { 6, 7, 8, 9 }, Files.readAllBytes(new File(spo, "1.SPO").toPath()));
	}

	@Test
	public void nothingThatMonthToBackUpOrRestore() throws Exception {
		MainActivity.userInfo = user("carol");
		db().insertNIBPData(nibp(120, "2001-01-01 10:00:00"), "carol");
		// Only an old-month record exists, so backing up this month reports the data error.
		// Recovering a type that was never uploaded gives the same message.
		assertEquals(str(R.string.updata_getdataerror), run(R.id.user_backups_up, R.id.datatypelist_nibp));
		assertEquals(str(R.string.updata_getdataerror), run(R.id.user_backups_recover, R.id.datatypelist_tmp));
	}

	@Test
	public void serverDownIsReportedWithoutACrash() throws Exception {
		MainActivity.userInfo = user("dave");
		db().insertGLUData(glu(), "dave");
		// With the server stopped, uploading reports a failed operation, and recovery reports that
		// it could not get data; the test passes only if the screen stays up to show both toasts.
		Server.stop();
		assertEquals(str(R.string.updata_opererror), run(R.id.user_backups_up, R.id.datatypelist_glu));
		assertEquals(str(R.string.updata_getdataerror), run(R.id.user_backups_recover, R.id.datatypelist_glu));
	}

	/**
	 * Dated the first of this month so there is a record to send.
	 */
	private static BaseData.GLU glu() {
		BaseData.GLU g = new BaseData.GLU();
		g.GLU = "5.6";
		g.TIME = MONTH + "-01 07:00:00";
		return g;
	}
}
