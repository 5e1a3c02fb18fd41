/*
 * Checks MySpeech read-outs through Robolectric's TextToSpeech shadow. In the US locale, numbers
 * are spelled out in words before speaking, the handler gets SPEECH_HANDLER_MSG_SPEECHPRO, and the
 * main title's speech button replays and then stops. In the China locale, digits reach the engine
 * unchanged. With speech off, the text shows as a toast. The default locale is restored after each
 * test because each test changes it.
 */
package com.fennolor.CMIHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fennolor.database.SettingEdit;
import com.fennolor.tools.MySpeech;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Speech read-out of results (MySpeech over the speech SDK) and the title's replay/stop button. */
public class MySpeechTest extends SettingsCase {
	/**
	 * The locale is taken when the test instance is built, before any test changes it.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void locale() {
		Locale.setDefault(locale);
	}

	@Test
	public void resultIsSpokenWithNumbersInWordsThenReplayedAndStoppedFromTheTitle() throws Exception {
		Locale.setDefault(Locale.US);
		installSpeechEngine();
		SettingEdit.getSharedPre(RuntimeEnvironment.getApplication()).setSpeech(true);
		MainActivity m = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("username", user("alice"))).setup().get();
		List<Integer> done = new ArrayList<Integer>();
		// Collects the what of each message MySpeech posts to the handler.
		Handler h = new Handler(Looper.getMainLooper(), msg -> done.add(msg.what));

		MainActivity.speech.showMsg("PR: 72, Temp: 36.5", h, true);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Each number becomes words with a space on each side, so 72 becomes seventy two and 36.5
		// becomes thirty six point five.
		assertEquals("PR:  seventy two , Temp:  thirty six point five ", tts.getLastSpokenText());
		idle();
		assertEquals(MySpeech.SPEECH_HANDLER_MSG_SPEECHPRO, (int) done.get(0));

		Thread.sleep(2100); // the app takes one read-out per two seconds
		m.findViewById(R.id.main_title_speech).performClick();
		// Two seconds after the first read-out, the tap replays it, giving two spoken texts.
		assertEquals(2, tts.getSpokenTextList().size());
		Thread.sleep(2100);
		// The second tap comes while the replay is still speaking, so it stops the engine instead
		// of replaying.
		m.findViewById(R.id.main_title_speech).performClick(); // still speaking: stops
		assertTrue(tts.isStopped());
	}

	@Test
	public void speechOffShowsTheTextAndInChinaDigitsAreLeftToTheEngine() {
		Locale.setDefault(Locale.CHINA);
		// Before the setting is turned on, showMsg only shows the text as a toast.
		new MySpeech(RuntimeEnvironment.getApplication()).showMsg("SpO2: 98", null, true);
		assertEquals("SpO2: 98", toast());

		installSpeechEngine();
		SettingEdit.getSharedPre(RuntimeEnvironment.getApplication()).setSpeech(true);
		new MySpeech(RuntimeEnvironment.getApplication()).showMsg("SpO2: 98", null, true);
		assertEquals("SpO2: 98", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}
}
