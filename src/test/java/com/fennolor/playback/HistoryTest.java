/*
 * Tests the four history screens reached from the slide menu: NIBP, temperature, glucose and SpO2
 * spot checks. The helpers store records for PlaybackCase's user through its database. history
 * checks the month groups, the newest row, the chart tags and the unit chosen in the settings, and
 * roundTrip exports, deletes and imports. regroup checks that closing and reopening a month, and a
 * reload, keep the chart and the groups shown consistent. Records fall in April and May 2024, plus
 * the June ones that regroup adds, so the expected groups are fixed strings.
 */
package com.fennolor.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennolor.CMIHealth.R;
import com.fennolor.constant.BaseData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/** Slide menu → NIBP / temperature / glucose / SpO2-spot history: list, chart, export → delete → import. */
public class HistoryTest extends PlaybackCase {

	/**
	 * Each of these helpers fills one record of its type and stores it under the test user; the
	 * "yyyy-MM-dd HH:mm:ss" times decide the month group.
	 */
	private void nibp(int sys, int dia, int pr, int rank, String time) {
		BaseData.NIBP n = new BaseData.NIBP();
		n.SYS = sys;
		n.DIA = dia;
		n.PR = pr;
		n.RANK = rank;
		n.TIME = time;
		db.insertNIBPData(n, user.username);
	}

	private void tmp(String t, String time) {
		BaseData.TMP n = new BaseData.TMP();
		n.TMP1 = t;
		n.TIME = time;
		db.insertTEMPData(n, user.username);
	}

	private void glu(String g, String time) {
		BaseData.GLU n = new BaseData.GLU();
		n.GLU = g;
		n.TIME = time;
		db.insertGLUData(n, user.username);
	}

	private void spo(int spo, int pr, String pi, String time) {
		BaseData.SPO2_S n = new BaseData.SPO2_S();
		n.SPO2 = spo;
		n.PR = pr;
		n.PI = pi;
		n.TIME = time;
		db.insertSPOData(n, user.username);
	}

	/**
	 * The screen from the menu: months newest first, the newest row; the chart of the newest month
	 * shows its unit, a tap on the left half of bar 1 shows record 1's tag, and tapping row 0 picks
	 * bar 0 again.
	 */
	private Activity history(int menu, String row0, int[] ids, String unit, String tag0, String tag1) throws Exception {
		Activity a = open(menu);
		// The records fall in two months, newest month first.
		assertEquals("2024-05;2024-04;", groups(a));
		assertEquals(row0, row(a, 0, 0, ids));
		View chart = a.findViewById(R.id.playback_dataview);
		float dp = chart.getResources().getDisplayMetrics().density;
		// Taps the left half of the second bar in the newest month's chart, whose tag belongs to
		// the older record of that month.
		touch(chart, (40 + 40 + 17) * dp, chart.getHeight() / 2f);
		List<String> t = texts(chart);
		assertTrue(t.toString(), t.contains(tag1) && (unit == null || String.join(" ", t).contains(unit)));
		// Flat position 1 is the first row under the expanded month at position 0, and tapping it
		// selects bar 0.
		list(a).performItemClick(null, 1, 0);
		assertTrue(texts(chart).contains(tag0));
		return a;
	}

	@Test
	public void bloodPressureInKPa() throws Exception {
		settings.setNIBPUnit(false);
		nibp(120, 80, 70, 2, "2024-05-02 08:00:00");
		nibp(135, 88, 75, 3, "2024-05-09 09:30:00");
		nibp(110, 70, 60, 1, "2024-04-20 10:00:00");
		String sys = str(R.string.const_sys_text) + ":", dia = "\r\n" + str(R.string.const_dia_text) + ":";
		// In kPa, 135/88 mmHg shows as 18.0/11.7, and the May 2 record 120/80 shows as 16.0/10.6.
		Activity a = history(R.id.main_menu_nibp, "05-09 09:30:00|18.0|11.7|75", new int[] { R.id.pb_childlist_time,
				R.id.pb_childlist_nibp_sys, R.id.pb_childlist_nibp_dia, R.id.pb_childlist_nibp_pr }, null,
				sys + "18.0" + dia + "11.7", sys + "16.0" + dia + "10.6");
		assertEquals("SYS (kPa)|DIA (kPa)", nibpHeaders(a));
	}

	@Test
	public void temperatureInFahrenheit() throws Exception {
		settings.setTEMPUnit(false);
		tmp("36.5", "2024-05-02 08:00:00");
		tmp("37.0", "2024-05-09 09:30:00");
		tmp("36.8", "2024-04-20 10:00:00");
		String t = str(R.string.const_temp_text) + ":";
		// Fahrenheit is shown in whole degrees: 37.0 °C (98.6 °F) reads 98, and 36.5 °C (97.7 °F)
		// reads 97.
		history(R.id.main_menu_temp, "05-09 09:30:00|98", new int[] { R.id.pb_childlist_time,
				R.id.pb_childlist_temp_temp }, "\u2109", t + "98", t + "97");
	}

	@Test
	public void glucoseInMgPerDl() throws Exception {
		settings.setGLUUnit(false);
		glu("5.6", "2024-05-02 08:00:00");
		glu("6.1", "2024-05-09 09:30:00");
		glu("4.9", "2024-04-20 10:00:00");
		String g = str(R.string.const_glu_text) + ":";
		// mg/dL is shown whole: 6.1 mmol/L reads 109 and 5.6 reads 100.
		history(R.id.main_menu_glu, "05-09 09:30:00|109", new int[] { R.id.pb_childlist_time,
				R.id.pb_childlist_glu_glu }, "mg/dL", g + "109", g + "100");
	}

	@Test
	public void spo2SpotChecks() throws Exception {
		spo(97, 66, "1.2", "2024-05-02 08:00:00");
		spo(95, 80, "2.5", "2024-05-09 09:30:00");
		spo(98, 70, "0.9", "2024-04-20 10:00:00");
		String s = str(R.string.const_spo2_text) + ":", p = " " + str(R.string.const_pr_text) + ":";
		// SpO2 has no unit setting, so the tag pairs SpO2 with PR and bpm is the unit checked.
		history(R.id.main_menu_spo_s, "05-09 09:30:00|95|80|2.5", new int[] { R.id.pb_childlist_time,
				R.id.pb_childlist_spo_spo, R.id.pb_childlist_spo_pr, R.id.pb_childlist_spo_pi }, "bpm",
				s + "95" + p + "80", s + "97" + p + "66");
	}

	/** The NIBP list's column headers, SYS|DIA. */
	private static String nibpHeaders(Activity a) {
		return ((TextView) a.findViewById(R.id.playback_list_title_nipb_sys)).getText() + "|"
				+ ((TextView) a.findViewById(R.id.playback_list_title_nipb_dia)).getText();
	}

	/** Export all, delete all, import: the same records are back. */
	private Activity roundTrip(int menu, Supplier<String> records) throws Exception {
		// The supplier serialises the sorted records, so equal strings mean the same records came
		// back; after the delete it gives null.
		String before = records.get();
		Activity a = exportAndDeleteAll(menu);
		assertEquals(null, records.get());
		more(a, R.id.playback_more_pop_import);
		waitDone(a);
		assertEquals(before, records.get());
		return a;
	}

	@Test
	public void bloodPressureExportImport() throws Exception {
		nibp(120, 80, 70, 2, "2024-05-02 08:00:00");
		nibp(110, 70, 60, 1, "2024-04-20 10:00:00");
		Activity a = roundTrip(R.id.main_menu_nibp, () -> BaseData.fBaseData2XML(
				SortClass.sort(db.getNIBPData(user.username)), BaseData.DATATYPE_NIBP, "ann"));
		// No unit setting is changed in this test, and the headers read mmHg.
		assertEquals("SYS (mmHg)|DIA (mmHg)", nibpHeaders(a));
	}

	@Test
	public void temperatureExportImport() throws Exception {
		tmp("36.5", "2024-05-02 08:00:00");
		tmp("36.8", "2024-04-20 10:00:00");
		roundTrip(R.id.main_menu_temp, () -> BaseData.fBaseData2XML(
				SortClass.sort(db.getTEMPData(user.username)), BaseData.DATATYPE_TEMP, "ann"));
	}

	@Test
	public void glucoseExportImport() throws Exception {
		glu("5.6", "2024-05-02 08:00:00");
		glu("4.9", "2024-04-20 10:00:00");
		roundTrip(R.id.main_menu_glu, () -> BaseData.fBaseData2XML(
				SortClass.sort(db.getGLUData(user.username)), BaseData.DATATYPE_GLU, "ann"));
	}

	@Test
	public void spo2SpotExportImport() throws Exception {
		spo(97, 66, "1.2", "2024-05-02 08:00:00");
		spo(98, 70, "0.9", "2024-04-20 10:00:00");
		roundTrip(R.id.main_menu_spo_s, () -> BaseData.fBaseData2XML(
				SortClass.sort(db.getSPOData(user.username)), BaseData.DATATYPE_SPO_S, "ann"));
	}

	/** An NIBP file to import that has no USER element is refused with the error toast. */
	@Test
	public void importWithoutUserIsRefused() throws Exception {
		// The file is written to user.otherPath under the NIBP name, the file that the import
		// reads.
		Files.write(Paths.get(user.otherPath, "NIBP.xml"),
				"<DATA>\n<ITEM>\n<SYS>120</SYS>\n</ITEM>\n</DATA>\n".getBytes());
		Activity a = open(R.id.main_menu_nibp);
		more(a, R.id.playback_more_pop_import);
		waitFor(() -> ShadowToast.showedToast(str(R.string.playback_oper_err)));
	}

	/** After a delete, a temperature file that holds another type imports nothing, not the deleted records again. */
	@Test
	public void temperatureImportOfAnotherTypeAddsNothing() throws Exception {
		tmp("36.5", "2024-05-02 08:00:00");
		Supplier<String> records = () -> BaseData.fBaseData2XML(
				SortClass.sort(db.getTEMPData(user.username)), BaseData.DATATYPE_TEMP, "ann");
		Activity a = roundTrip(R.id.main_menu_temp, records);
		// Deletes the reimported records, so any record the next import adds would show.
		more(a, R.id.playback_more_pop_del);
		waitDone(a);
		Path file = Paths.get(user.otherPath, "TMP.xml");
		// Changes only the TYPE element of the exported file, from TMP to NIBP.
		Files.write(file, new String(Files.readAllBytes(file)).replace("<TYPE>TMP<", "<TYPE>NIBP<").getBytes());
		more(a, R.id.playback_more_pop_import);
		String err = str(R.string.playback_oper_err);
		// Waits for either outcome toast, so a wrong success still ends the wait; the error toast
		// must have shown, and no record came back.
		waitFor(() -> ShadowToast.showedToast(err) || ShadowToast.showedToast(str(R.string.playback_oper_end)));
		assertEquals(null, records.get());
		assertEquals(true, ShadowToast.showedToast(err));
	}

	/** The menu key and the "more" button before the first load has built the list show nothing. */
	@Test
	public void menuBeforeTheFirstLoad() {
		for (Class<? extends Activity> c : Arrays.asList(DataPlayBackGLUActivity.class,
				DataPlayBackNIBPActivity.class, DataPlayBackSPOActivity.class)) {
			Activity a = Robolectric.buildActivity(c).create().get();
			a.findViewById(R.id.title_more).performClick();
			// On each screen the more button does nothing, and returning false from
			// onPrepareOptionsMenu keeps the menu from showing before the first load.
			assertEquals(false, a.onPrepareOptionsMenu(new RoboMenu(a)));
		}
	}

	/**
	 * The charted month tapped twice (closed, opened) is charted again; Back in select mode reloads,
	 * and the list shown keeps its rows until the reload's result reaches the screen.
	 */
	private void regroup(int menu, Runnable june) throws Exception {
		Activity a = open(menu);
		View chart = a.findViewById(R.id.playback_dataview);
		ExpandableListView l = list(a);
		// Selects row 0 of the expanded month and notes the texts the chart draws.
		l.performItemClick(null, 1, 0);
		List<String> drawn = texts(chart);
		// Two taps on the month header close and reopen it, and selecting the same row again must
		// draw the same chart.
		l.performItemClick(null, 0, 0);
		l.performItemClick(null, 0, 0);
		l.performItemClick(null, 1, 0);
		assertEquals(drawn, texts(chart));

		// The popup's delete item puts the list in select mode.
		a.findViewById(R.id.title_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.playback_more_pop_del).performClick();
		idle();
		// Adds a June record after the list has loaded, so only a reload can show it.
		june.run();
		// Back in select mode reloads; its grouping thread is joined before the looper runs
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Waits up to 5 s for each thread that the key started.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!running.contains(t))
				t.join(5000);
		// The reload's result is posted to the main looper, so until that runs the old groups stay
		// on screen.
		assertEquals("2024-05;2024-04;", groups(a));
		idle();
		// After idling, the June group is shown first.
		assertEquals("2024-06;2024-05;2024-04;", groups(a));
	}

	@Test
	public void groupTappedTwiceAndReload() throws Exception {
		nibp(120, 80, 70, 2, "2024-05-02 08:00:00");
		nibp(110, 70, 60, 1, "2024-04-20 10:00:00");
		tmp("36.5", "2024-05-02 08:00:00");
		tmp("36.8", "2024-04-20 10:00:00");
		glu("5.6", "2024-05-02 08:00:00");
		glu("4.9", "2024-04-20 10:00:00");
		spo(97, 66, "1.2", "2024-05-02 08:00:00");
		spo(98, 70, "0.9", "2024-04-20 10:00:00");
		// The screens are checked in turn on the same database, and each June record shows only in
		// the screen of its own type.
		regroup(R.id.main_menu_nibp, () -> nibp(115, 75, 65, 1, "2024-06-01 08:00:00"));
		regroup(R.id.main_menu_temp, () -> tmp("36.6", "2024-06-01 08:00:00"));
		regroup(R.id.main_menu_glu, () -> glu("5.0", "2024-06-01 08:00:00"));
		regroup(R.id.main_menu_spo_s, () -> spo(96, 70, "1.0", "2024-06-01 08:00:00"));
	}
}
