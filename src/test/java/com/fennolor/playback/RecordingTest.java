/*
 * Exercises the ECG record and SpO2 recording history screens against records that two helpers
 * build on disk and in the database: ecg writes one packed ECG file with a sine signal plus a row,
 * and spo writes one packed file per segment plus a row. Tests check list rows, the info fields
 * and touch handling of the playback and trend screens, and export, delete and import round trips
 * that must restore identical files and rows. Others check export failures, the table cap dropping
 * the oldest record, import and file dialogs whose choices only apply on submit, and a late
 * handler message after the SpO2 view is destroyed.
 */
package com.fennolor.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.fennolor.CMIHealth.R;
import com.fennolor.constant.BaseData;
import com.fennolor.filemanage.ECGFile;
import com.fennolor.filemanage.FileOperation;
import com.fennolor.filemanage.SPOFile;
import com.fennolor.tools.FileHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/** Slide menu → ECG records and SpO2 recordings: list, playback / trend view, export → delete → import. */
public class RecordingTest extends PlaybackCase {

	/**
	 * Builds a one-file ECG record in a folder under the user's ECG path, named after the time
	 * with colons turned into underscores, and registers it with the analysis code as its rank;
	 * returns the folder so tests can inspect or delete it.
	 */
	private String ecg(String time, int gain, int hr, int analysis) throws Exception {
		ECGFile f = new ECGFile();
		f.time = time;
		f.nIndex = 1;
		f.nGain = gain;
		f.nAverageHR = hr;
		f.nAnalysis = analysis;
		f.unitType = 1;
		// 4500 samples of a smooth sine wave.
		for (int i = 0; i < 4500; i++)
			f.ecgData.add(2048 + (int) (300 * Math.sin(i / 20.0)));
		String dir = user.ecgPath + "/" + time.replace(":", "_");
		FileOperation.PackECGFile(f, dir);
		BaseData.ECG e = new BaseData.ECG();
		e.path = dir;
		e.RANK = analysis;
		e.from = "Android";
		db.insertECGRecord(e, user.username);
		return dir;
	}

	/** A recording of segments of SpO2 samples (PR = SpO2 - 30), one second apart. */
	private String spo(String time, int[]... segs) {
		String dir = user.spoPath + "/" + time.replace(":", "_");
		// k counts samples across all segments, so each segment starts k seconds after the
		// recording's time: with segments of 6 and 4 samples, the second starts 6 s later.
		int k = 0;
		for (int s = 0; s < segs.length; s++) {
			SPOFile f = new SPOFile();
			f.nIndex = s + 1;
			f.time = BaseData.addTime(time, k);
			for (int v : segs[s]) {
				HashMap<String, Integer> m = new HashMap<>();
				m.put("spo", v);
				m.put("PR", v - 30);
				f.data.add(m);
				k++;
			}
			FileOperation.PackSPOFile(f, dir);
			// Modification times rise by one minute per segment, in index order.
			new File(dir, f.nIndex + ".SPO").setLastModified(1_600_000_000_000L + s * 60_000L);
		}
		// One database row for the whole recording, holding only its folder path.
		db.insertSPORecord(dir, user.username);
		return dir;
	}

	static String text(Activity a, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids)
			s.append(s.length() > 0 ? "|" : "").append(((TextView) a.findViewById(id)).getText());
		return s.toString();
	}

	@Test
	public void ecgRecordPlaysBackToItsResult() throws Exception {
		ecg("2024-05-06 07:08:09", 0, 72, 0);
		Activity a = open(R.id.main_menu_ecg);
		assertEquals("2024-05;", groups(a));
		assertEquals("05-06 07:08:09", row(a, 0, 0, R.id.pb_childlist_time));
		// Flat position 1 is the first child under group 0, position 0 being the group header; the
		// click starts the playback screen.
		list(a).performItemClick(null, 1, 0);
		Activity v = next(a);
		// Gain 0 shows as "X1/2", the average heart rate as "HR=72", and the single file as page
		// "1/1".
		assertEquals("1/1|2024-05-06 07:08:09|X1/2|HR=72", text(v, R.id.playback_info_page,
				R.id.playback_info_time, R.id.playback_info_gain, R.id.playback_info_hr));
		// a touch at the thumbnail's end jumps there (paused); play runs on to the result
		View th = v.findViewById(R.id.playback_context_thum);
		touch(th, th.getWidth() - 1, th.getHeight() / 2f);
		v.findViewById(R.id.playback_context_play).performClick();
		// Analysis code 0 was stored, so the text must end as the first entry of the result array.
		String result = v.getResources().getStringArray(R.array.ecg_measureres)[0];
		waitFor(() -> text(v, R.id.playback_context_text).equals(result));
	}

	@Test
	public void spo2RecordingShowsEverySegment() throws Exception {
		spo("2024-05-06 07:08:09", new int[] { 97, 96, 95, 94, 93, 92 }, new int[] { 91, 90, 89, 88 });
		Activity a = open(R.id.main_menu_spo_c);
		// Ten one-second samples give a row spanning from the start time to ten seconds later,
		// joined by an em dash.
		assertEquals("05-06 07:08:09\u201405-06 07:08:19", row(a, 0, 0, R.id.pb_childlist_time));
		list(a).performItemClick(null, 1, 0);
		Activity v = next(a);
		String spo = v.getString(R.string.const_spo2_text) + ":", pr = v.getString(R.string.const_pr_text) + ":",
				su = v.getString(R.string.const_spo2_unit_text), pu = v.getString(R.string.const_pr_unit_text);
		waitFor(() -> text(v, R.id.playback_info1).length() > 0);
		// Before any touch, the info shows the first sample: SpO2 97 and PR 67 (97 - 30).
		assertEquals("05-06 07:08:09|" + spo + "97" + su + "|" + pr + "67" + pu,
				text(v, R.id.playback_info1, R.id.playback_info2, R.id.playback_info3));
		// the eighth point, in the second segment, on a plot right of the 50 px offset
		View chart = v.findViewById(R.id.playback_context_draw);
		float dp = chart.getResources().getDisplayMetrics().density;
		// Plot width is the chart minus 80 dp of margins minus the 50 px offset, split into 10
		// steps for the 10 samples; 7.5 steps lands half a step past the eighth point (index 7:
		// SpO2 90, PR 60, seven seconds after the start).
		float step = ((int) (chart.getWidth() - 80 * dp) - 50) / 10f;
		touch(chart, 40 * dp + 50 + 7.5f * step, chart.getHeight() / 2f);
		assertEquals("05-06 07:08:16|" + spo + "90" + su + "|" + pr + "60" + pu,
				text(v, R.id.playback_info1, R.id.playback_info2, R.id.playback_info3));
		// a touch on the axis labels selects nothing
		touch(chart, 10, chart.getHeight() / 2f);
		assertEquals("05-06 07:08:16", text(v, R.id.playback_info1));
	}

	/** Export all, delete all (files too), import the backup folder: the record and its files are back. */
	private void roundTrip(int menu, String dir, Supplier<String> records) throws Exception {
		// The file list and the first file's bytes are captured before export, so the import can
		// be checked for the same count and identical content.
		File[] files = new File(dir).listFiles();
		byte[] first = Files.readAllBytes(files[0].toPath());
		String before = records.get();
		Activity a = exportAndDeleteAll(menu);
		// With no records left the getter returns null, which the suppliers pass through.
		assertEquals(null, records.get());
		assertFalse(new File(dir).exists());
		more(a, R.id.playback_more_pop_import);
		// Accepts the import chooser with its current selection; the only backup here is this
		// record's.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitDone(a);
		assertEquals(before, records.get());
		assertEquals(files.length, new File(dir).listFiles().length);
		assertArrayEquals(first, Files.readAllBytes(files[0].toPath()));
	}

	@Test
	public void ecgRecordExportImport() throws Exception {
		String dir = ecg("2024-05-06 07:08:09", 2, 80, 11);
		// The record's XML form is compared before and after, so every stored field must survive
		// the round trip; null stands for an empty table.
		roundTrip(R.id.main_menu_ecg, dir, () -> db.getECGRecord("ann") == null ? null
				: db.getECGRecord("ann").get(0).toXMLString());
	}

	@Test
	public void spo2RecordingExportImport() throws Exception {
		String dir = spo("2024-05-06 07:08:09", new int[] { 97, 96 }, new int[] { 95 });
		roundTrip(R.id.main_menu_spo_c, dir, () -> db.getSPORecord("ann") == null ? null
				: db.getSPORecord("ann").get(0).toXMLString());
	}

	/**
	 * A record folder the copy cannot take (it holds a folder): the export fails and removes its own
	 * partial copy, not a folder of the same name beside the backups.
	 */
	private void failedExport(int menu, String dir, String backUps) throws Exception {
		// A subfolder inside the record makes the copy fail, and a folder with the record's name
		// is placed directly in otherPath, where it must survive the export's cleanup.
		new File(dir, "notes").mkdir();
		File other = new File(user.otherPath, new File(dir).getName());
		other.mkdirs();
		Activity a = open(menu);
		more(a, R.id.playback_more_pop_export);
		waitFor(() -> ShadowToast.showedToast(str(R.string.playback_oper_err)));
		assertTrue(other.exists());
		// No partial copy is left under the backup folder named by backUps.
		assertFalse(new File(user.otherPath + "/" + backUps, other.getName()).exists());
	}

	@Test
	public void failedEcgExportCleansUpItsOwnCopy() throws Exception {
		failedExport(R.id.main_menu_ecg, ecg("2024-05-06 07:08:09", 2, 80, 11), "ECGBackUps");
	}

	@Test
	public void failedSpo2ExportCleansUpItsOwnCopy() throws Exception {
		failedExport(R.id.main_menu_spo_c, spo("2024-05-06 07:08:09", new int[] { 97 }), "SPO2_CBackUps");
	}

	/** At the cap, a new ECG record or SpO2 recording replaces the oldest one (and its ECG folder), not the newest. */
	@Test
	public void fullTablesDropTheOldestRecord() throws Exception {
		// 1001 records of each kind, one past the cap of 1000; only ECG folders 0 and 999 exist on
		// disk, to see which one is removed along with its row.
		String[] ecg = new String[1001], spo = new String[1001];
		for (int i = 0; i <= 1000; i++) {
			ecg[i] = user.ecgPath + "/" + i;
			spo[i] = user.spoPath + "/" + i;
			if (i == 0 || i == 999)
				new File(ecg[i]).mkdirs();
			BaseData.ECG e = new BaseData.ECG();
			e.path = ecg[i];
			e.from = "Android";
			db.insertECGRecord(e, user.username);
			db.insertSPORecord(spo[i], user.username);
		}
		List<BaseData.ECG> ecgs = db.getECGRecord(user.username);
		List<BaseData.SPO2_C> spos = db.getSPORecord(user.username);
		// The lists run oldest first: after the overflow, index 0 is record 1 and index 999 is
		// record 1000, so record 0 was dropped.
		assertEquals(ecg[1] + "|" + ecg[1000], ecgs.get(0).path + "|" + ecgs.get(999).path);
		assertEquals(spo[1] + "|" + spo[1000], spos.get(0).path + "|" + spos.get(999).path);
		assertFalse(new File(ecg[0]).exists());
		assertTrue(new File(ecg[999]).exists());
	}

	/** A backup folder whose config has no USER element is refused with the error toast. */
	@Test
	public void ecgBackupWithoutUserIsRefused() throws Exception {
		File dir = new File(user.otherPath + "/ECGBackUps/2024-05-06 07_08_09");
		dir.mkdirs();
		// The config has an ITEM with a RANK but no USER element, with a zero-filled 1.ECG file
		// beside it.
		Files.write(new File(dir, "config.txt").toPath(), "<ITEM>\n<RANK>0</RANK>\n</ITEM>\n".getBytes());
		Files.write(new File(dir, "1.ECG").toPath(), new byte[10040]);
		Activity a = open(R.id.main_menu_ecg);
		more(a, R.id.playback_more_pop_import);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.showedToast(str(R.string.playback_oper_err)));
	}

	/** A three-file ECG record: ticking a file and cancelling keeps the playing one; submitting ends the paused thread. */
	@Test
	public void ecgFileListSwitchesOnSubmitOnly() throws Exception {
		String dir = ecg("2024-05-06 07:08:09", 0, 72, 0);
		// Files 2 and 3 are byte copies of file 1, with modification times two and three minutes
		// ahead.
		for (int k = 2; k <= 3; k++) {
			File f = new File(dir, k + ".ECG");
			Files.copy(new File(dir, "1.ECG").toPath(), f.toPath());
			f.setLastModified(System.currentTimeMillis() + k * 60_000L);
		}
		// A snapshot of live threads, so the playback thread the screen starts can be told apart
		// by its name.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Activity a = open(R.id.main_menu_ecg);
		list(a).performItemClick(null, 1, 0);
		Activity v = next(a);
		Thread first = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("playBackRunnable") && !before.contains(t)).findFirst().get();
		// Play is clicked, and the test waits until the playback thread sits in WAITING before
		// touching the file dialog.
		v.findViewById(R.id.playback_context_play).performClick();
		waitFor(() -> first.getState() == Thread.State.WAITING);
		v.findViewById(R.id.playback_info_page).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 is ticked and the dialog cancelled; on reopening, item 0, the playing file, must
		// still be the checked one.
		shadowOf(d).clickOnItem(2);
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		v.findViewById(R.id.playback_info_page).performClick();
		AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, d2.getListView().getCheckedItemPosition());
		shadowOf(d2).clickOnItem(1);
		// Submitting item 1 switches to the second file, shown as "2/3", and the first thread must
		// finish within 2 s.
		d2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2/3", text(v, R.id.playback_info_page));
		first.join(2000);
		assertFalse(first.isAlive());
	}

	/** A record whose folder is gone: the export fails with its toast instead of crashing. */
	private Activity exportOfMissingFolder(int menu, String dir) throws Exception {
		// Only the folder is removed; its database row stays.
		FileHelper.delDir(dir);
		Activity a = open(menu);
		more(a, R.id.playback_more_pop_export);
		waitFor(() -> ShadowToast.showedToast(str(R.string.playback_oper_err)));
		return a;
	}

	@Test
	public void ecgExportOfMissingFolderFails() throws Exception {
		exportOfMissingFolder(R.id.main_menu_ecg, ecg("2024-05-06 07:08:09", 2, 80, 11));
	}

	@Test
	public void spo2RecordingWithMissingFolderListsAndFailsExport() throws Exception {
		Activity a = exportOfMissingFolder(R.id.main_menu_spo_c, spo("2024-05-06 07:08:09", new int[] { 97 }));
		// Even without its folder, the recording keeps a list row that shows its start time alone.
		assertEquals("05-06 07:08:09", row(a, 0, 0, R.id.pb_childlist_time));
	}

	/** Two SpO2 backups: a row ticked in a cancelled dialog is not the one imported from the next. */
	@Test
	public void spo2ImportTakesTheRowCheckedOnSubmit() throws Exception {
		spo("2024-05-06 07:08:09", new int[] { 97 });
		spo("2024-05-07 07:08:09", new int[] { 96 });
		Activity a = exportAndDeleteAll(R.id.main_menu_spo_c);
		more(a, R.id.playback_more_pop_import);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Row 1 is ticked and the dialog cancelled; the next chooser must not carry that tick into
		// its import.
		shadowOf(d).clickOnItem(1);
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		more(a, R.id.playback_more_pop_import);
		AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
		// Whichever row the second chooser has checked is read by its label before being
		// submitted.
		String checked = d2.getListView().getItemAtPosition(d2.getListView().getCheckedItemPosition()).toString();
		d2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitDone(a);
		assertEquals(1, db.getSPORecord("ann").size());
		// Exactly one recording is imported, and its folder path ends with that label.
		assertTrue(db.getSPORecord("ann").get(0).path.endsWith("/" + checked));
	}

	/** Leaving the SpO2 view while its loader is at work: its last message, to draw, crashes nothing. */
	@Test
	public void spo2ViewLeftWhileLoading() throws Exception {
		String dir = spo("2024-05-06 07:08:09", new int[] { 97, 96 });
		ActivityController<DataPlayBackSpoCDrawActivity> c = Robolectric.buildActivity(
				DataPlayBackSpoCDrawActivity.class, new Intent().putExtra("filePath", dir)).setup();
		idle();
		// The screen's private mHandler is fetched by reflection, so a message can still be sent
		// after the screen is destroyed.
		Field f = DataPlayBackSpoCDrawActivity.class.getDeclaredField("mHandler");
		f.setAccessible(true);
		Handler h = (Handler) f.get(c.get());
		c.pause().stop().destroy();
		// A message with what 1 and arg1 1 goes to the destroyed screen; the test passes if idling
		// through it throws nothing.
		h.obtainMessage(1, 1, 0).sendToTarget();
		idle();
	}
}
