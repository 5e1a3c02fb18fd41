/*
 * Base class for the settings-screen tests. Before each test it runs Phone.setUp, and its static
 * helpers store a user, register a speech engine, click views, read toasts and texts, and follow
 * one screen to the next. The usual order in a test is user(), then building an activity, then
 * click() or next() to move between screens. waitFor() is used wherever the app answers from a
 * worker thread, since idling the main looper alone does not wait for those threads.
 */
package com.fennolor.CMIHealth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.fennolor.database.SQLManager;
import com.fennolor.host.Phone;
import com.fennolor.tools.FileHelper;
import com.fennolor.user.UserInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** What the settings-area tests share: the phone, fresh app singletons, a user, small waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsCase {

	@Before
	public void phone() throws Exception {
		Phone.setUp();
		FileHelper.isCanSave();
	}

	/**
	 * Every user made here has userID "1" and fixed password and body data. It is stored through
	 * the app's own database manager, so the screens under test read the same row the test wrote.
	 */
	static UserInfo user(String name) {
		UserInfo u = new UserInfo();
		u.userID = "1";
		u.username = name;
		u.password = "pass1";
		u.email = "a@b.cn";
		u.sex = "M";
		u.height = "170";
		u.weight = "60";
		u.createUserDir();
		SQLManager.getSQLManger(RuntimeEnvironment.getApplication()).insertUser(u);
		return u;
	}

	/** Installs a speech engine (a TextToSpeech service) on the phone. */
	static void installSpeechEngine() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName c = new ComponentName("com.example.tts", "com.example.tts.Engine");
		// addServiceIfNotPresent leaves an existing entry alone, so a second call does not add a
		// second engine. The filter on the TTS service action is what lets an engine query find
		// it.
		pm.addServiceIfNotPresent(c);
		pm.addIntentFilterForService(c, new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE));
	}

	/**
	 * Runs only the tasks already due on the main looper; work still running on another thread is
	 * not waited for, which is what waitFor adds.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds (app worker threads are real threads). */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Up to 250 rounds of a 20 ms sleep, about five seconds. A cond that is already true
		// returns at once, and the final assert fails the test if cond is still false.
		for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(true, cond.getAsBoolean());
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Opens the screen that from started, checking which one it is. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so a second call sees the
		// following start; if nothing was started the intent is null and the test fails with an
		// exception. Building the activity with that same intent hands it the extras, and setup()
		// takes it through create, start and resume.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}
}
