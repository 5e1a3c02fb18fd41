/*
 * Runs MainPC80B end to end. open() goes home, taps grid item 4 and requires connect result 1,
 * then builds MainPC80B from the intent the home screen started. It keeps the controller for the
 * lifecycle test. Tests drive dev with request, prepare, measure, result, record, transmit and
 * frame calls. They read the outcome from the screen's views, StaticReceive fields, saved ECG rows
 * and the 1.ECG page files parsed back with FileOperation.AnalyseECGFile.
 */
package com.fennolor.CMIHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.filemanage.ECGFile;
import com.fennolor.filemanage.FileOperation;
import com.fennolor.host.PC80B;
import com.fennolor.recvdata.StaticReceive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** The PC-80B jobs, each from the home screen against the PC-80B stand-in. */
public class MainPC80BTest extends DeviceCase {
	private PC80B dev;
	private MainPC80B screen;
	/**
	 * ctl is kept so a test can pause, stop and destroy the screen itself.
	 */
	private ActivityController<MainPC80B> ctl;

	/** home, grid item 4, the connect screen, then the PC-80B screen the home screen asks for */
	private void open(boolean login) throws Exception {
		dev = new PC80B();
		home(login, dev);
		assertEquals(1, connect(4));
		// After the connect result, the home screen's next started-for-result intent must target
		// MainPC80B.
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MainPC80B.class.getName(), i.getComponent().getClassName());
		ctl = Robolectric.buildActivity(MainPC80B.class, i).setup();
		screen = ctl.get();
	}

	/**
	 * The samples are baseline 2048 plus shift. The first three of every 120 are peaks 500 higher,
	 * and the rest follow a sine of amplitude 60 with a period of about 56.5 samples. For example,
	 * i=0 gives 2548+shift, and i=9 gives 2048+shift+50, since 60·sin(1) is about 50.5 and the
	 * cast drops the fraction.
	 */
	private static int[] wave(int n, int shift) {
		int[] w = new int[n];
		for (int i = 0; i < n; i++)
			w[i] = 2048 + shift + (i % 120 < 3 ? 500 : (int) (60 * Math.sin(i / 9.0)));
		return w;
	}

	private String show(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private List<BaseData.ECG> records() {
		List<BaseData.ECG> l = SQLManager.getSQLManger(RuntimeEnvironment.getApplication()).getECGRecord("ann");
		return l == null ? new ArrayList<BaseData.ECG>() : l; // null for none
	}

	/**
	 * Reads a record folder's first page, 1.ECG, as unsigned bytes, since AnalyseECGFile takes a
	 * vector of ints.
	 */
	private static ECGFile page(String dir) throws Exception {
		Vector<Integer> v = new Vector<Integer>();
		for (byte b : Files.readAllBytes(new File(dir, "1.ECG").toPath()))
			v.add(b & 0xFF);
		return FileOperation.AnalyseECGFile(v);
	}

	/**
	 * Returns the first n samples, to compare with a page that holds only part of a longer wave.
	 */
	private static List<Integer> list(int[] w, int n) {
		List<Integer> l = new ArrayList<Integer>();
		for (int i = 0; i < n; i++)
			l.add(w[i]);
		return l;
	}

	private static void speechOn() {
		// Installs an engine and turns speech on, so read-outs reach ShadowTextToSpeech.
		SettingsCase.installSpeechEngine();
		SettingEdit.getSharedPre(RuntimeEnvironment.getApplication()).setSpeech(true);
	}

	@Test
	public void gridItemFourConnectsAndOpensThePc80bScreen() throws Exception {
		open(false);
		// The version fields are filled once the device has answered.
		until(() -> StaticReceive.HWMajor == 1 && StaticReceive.SWMinor == 3 && StaticReceive.ALMajor == 1);
		assertTrue(text(R.id.main_connect_text).endsWith("PC-80B"));
		// The 0x11 inquiries are counted after a pause and again 400 ms later; equal counts show
		// the app has stopped repeating them.
		Thread.sleep(200);
		int inquiries = dev.count(0x11);
		Thread.sleep(400);
		assertEquals("the status inquiry stops once answered", inquiries, dev.count(0x11));
	}

	@Test
	public void liveEcgShowsModeLeadOffHrGainSmoothingBatteryPulseAndTrace() throws Exception {
		open(false);
		// The 0x80 given here shows up later as the page's nSmoothingMode, and once the request is
		// answered the smoothing title becomes visible.
		assertTrue("request answered with ACK and clock", dev.request(0, 0x80));
		until(() -> screen.findViewById(R.id.main_pc80B_title_smooth).getVisibility() == View.VISIBLE);
		dev.prepare(true, 0, wave(50, 0));
		until(() -> show(R.id.main_pc80B_MSG).equals(screen.getString(R.string.measure_lead_off)));
		// The gain title follows the frames: x1/2 after these prepare frames, then x2 after the
		// measure frames below.
		assertEquals("x1/2", show(R.id.main_pc80B_title_gain));

		// A power of 1 selects the battery_1 drawable checked below.
		dev.power = 1;
		dev.measure(false, 0, 2, 75, wave(250, 0));
		until(() -> show(R.id.main_pc80B_title_hr).equals("HR=75"));
		assertEquals("x2", show(R.id.main_pc80B_title_gain));
		// A single space in MSG means no message once the lead is on.
		assertEquals(" ", show(R.id.main_pc80B_MSG));
		ImageView battery = (ImageView) screen.findViewById(R.id.main_pc80B_title_battery);
		assertEquals(R.drawable.battery_1, shadowOf(battery.getDrawable()).getCreatedFromResId());

		// the trace: the draw view takes the samples and flags the beats, which light the pulse icon
		for (int i = 0; i < 2; i++) { // the icon's earlier blinks are over
			Thread.sleep(100);
			idle();
		}
		dev.measure(false, 0, 2, 75, wave(10, 0)); // one frame, its first sample a beat
		// The draw view must drain DRAWDATA within the 500 ms; idling the main looper then runs
		// the posted pulse-icon change.
		Thread.sleep(500);
		assertTrue(StaticReceive.DRAWDATA.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.main_pc80B_title_pulse).getVisibility());
	}

	@Test
	public void resultIsShownAndSpokenWithTheAverageHr() throws Exception {
		speechOn();
		open(false);
		assertTrue(dev.request(0, 0));
		// The live frames carry HR 80 and the result carries 58. The HR title must show 58, and
		// the message must be item 2 of ecg_measureres.
		dev.measure(false, 2, 1, 80, wave(4500, 0));
		dev.result(2, 2, 58);
		String res = screen.getResources().getStringArray(R.array.ecg_measureres)[2];
		until(() -> show(R.id.main_pc80B_MSG).equals(res));
		assertEquals("HR=58", show(R.id.main_pc80B_title_hr));
		String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
		// The spoken text may start with other words but must end with that message.
		assertTrue(spoken, spoken.endsWith(res));
	}

	@Test
	public void liveSamplesAreSavedAsEcgPagesWithARecord() throws Exception {
		open(true);
		assertTrue(dev.request(0, 0x80));
		int[] w = wave(4600, 0);
		dev.measure(false, 0, 2, 70, w);
		// The test waits until 1.ECG reaches 10040 bytes so it does not read a page still being
		// written. Of the 4600 samples, the first 4500 form page 1.
		until(() -> records().size() == 1 && new File(records().get(0).path, "1.ECG").length() == 10040);
		// Records of a logged-in user go under user.ecgPath.
		assertTrue(records().get(0).path.startsWith(user.ecgPath));
		ECGFile p = page(records().get(0).path);
		assertEquals(list(w, 4500), p.ecgData);
		assertEquals(0x80, p.nSmoothingMode);
	}

	@Test
	public void storedRecordingsAreTransferredAndSavedThenTimeOutAndErrorShown() throws Exception {
		open(true);
		int[] w = wave(4500, 0);
		dev.record("2024-03-05 10:20:30", 72, 2, 3, 0, 0x80, w);
		dev.record("2024-03-06 08:00:00", 66, 1, 0, 0, 0, wave(4600, 30)); // its sections lie elsewhere
		assertTrue(dev.transmit(0, -1));
		until(() -> show(R.id.main_pc80B_MSG).equals(screen.getString(R.string.measure_ecg_file_end)));
		until(() -> records().size() == 1 && new File(records().get(0).path, "1.ECG").length() == 10040);
		BaseData.ECG r = records().get(0);
		// The folder name is the recording time with colons turned into underscores.
		assertTrue(r.path.endsWith("2024-03-05 10_20_30"));
		assertEquals(3, r.RANK);
		ECGFile p = page(r.path);
		assertEquals(list(w, 4500), p.ecgData);
		assertEquals(72, p.nAverageHR);

		assertTrue(dev.transmit(1, -1));
		until(() -> records().size() == 2);
		// Row order is not relied on; the second record is found by its folder suffix.
		BaseData.ECG r2 = records().get(0).path.endsWith("08_00_00") ? records().get(0) : records().get(1);
		until(() -> new File(r2.path, "1.ECG").length() == 10040);
		assertEquals(66, page(r2.path).nAverageHR);

		assertFalse(dev.transmit(0, 0)); // the device goes silent after its request
		until(() -> show(R.id.main_pc80B_MSG).equals(screen.getString(R.string.measure_ecg_time_out)));
		assertTrue(dev.request(1, 0));
		dev.frame(0x34, 1, 0, 0); // a packet out of turn
		// A frame that comes out of turn during the transfer gives the file error message.
		until(() -> show(R.id.main_pc80B_MSG).equals(screen.getString(R.string.measure_ecg_file_error)));
	}

	@Test
	public void shareWithoutUserSpeechReplayAndDisconnectEndTheScreen() throws Exception {
		speechOn();
		open(false);
		screen.findViewById(R.id.main_pc80B_title_share).performClick();
		// Sharing needs a logged-in user; without one, it only shows this toast.
		assertEquals(screen.getString(R.string.user_login_othermode), ShadowToast.getTextOfLatestToast());

		assertTrue(dev.request(0, 0));
		dev.prepare(true, 1, wave(25, 0));
		until(() -> show(R.id.main_pc80B_MSG).equals(screen.getString(R.string.measure_lead_off)));
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The lead-off message has been spoken exactly once so far.
		assertEquals(1, tts.getSpokenTextList().size());
		Thread.sleep(2100); // one read-out per two seconds
		// After the two-second gap, the title's speech button replays the last read-out.
		screen.findViewById(R.id.main_pc80B_title_speech).performClick();
		assertEquals(2, tts.getSpokenTextList().size());

		main.sendBroadcast(new Intent("disconnect"));
		idle();
		// The disconnect broadcast finishes MainPC80B and ends the link.
		assertTrue(screen.isFinishing());
		until(() -> !dev.linked());
	}

	@Test
	public void anEmptyBatteryBlinksUntilTheScreenIsClosed() throws Exception {
		open(false);
		assertTrue(dev.request(0, 0));
		dev.power = 0;
		dev.measure(false, 0, 2, 75, wave(25, 0));
		ImageView battery = (ImageView) screen.findViewById(R.id.main_pc80B_title_battery);
		// A power of 0 makes the icon blink, and waiting for INVISIBLE catches one blink.
		until(() -> battery.getVisibility() == View.INVISIBLE);
		// After destroy, two seconds of looper time must leave nothing scheduled, so the blink
		// posts end with the screen.
		ctl.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
