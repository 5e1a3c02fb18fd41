/*
 * Base for the history-screen tests: before each test it sets up the phone environment, a user
 * "ann" with its folders, the database and the settings store, which subclasses then use directly.
 * Screens are reached as a user would reach them: open starts the home screen with the user in the
 * intent, clicks a slide-menu entry and builds whichever activity was started, waiting for its
 * list to load. more and waitDone drive one popup operation and wait for it to finish, while row,
 * groups, texts and touch read and poke the resulting views. Background work is awaited by polling
 * with short sleeps and main-looper idles.
 */
package com.fennolor.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennolor.CMIHealth.MainActivity;
import com.fennolor.CMIHealth.R;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.host.Phone;
import com.fennolor.user.UserInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the history tests share: the phone, a user, the slide menu, the "more" popup, small waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaybackCase {
	/**
	 * Recreated before every test by phone(); subclasses insert records and read folder paths
	 * through these.
	 */
	UserInfo user;
	SQLManager db;
	SettingEdit settings;

	@Before
	public void phone() throws Exception {
		Phone.setUp();
		user = new UserInfo();
		user.username = "ann";
		user.createUserDir();
		db = SQLManager.getSQLManger(RuntimeEnvironment.getApplication());
		settings = SettingEdit.getSharedPre(RuntimeEnvironment.getApplication());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls the condition up to 500 times at 20 ms, about 10 s, idling the main looper between
	 * checks so posted work runs, then fails the test if the condition still does not hold.
	 */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(true, cond.getAsBoolean());
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The home screen with the user logged in, then the slide-menu entry; returns the screen it opens. */
	Activity open(int menuId) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("username", user);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		idle();
		main.findViewById(menuId).performClick();
		// The menu click only records a started intent; next turns it into a running activity.
		Activity a = next(main);
		// Screens with a data list fill their adapter asynchronously, so this waits until the
		// adapter exists before callers read rows.
		if (a.findViewById(R.id.playback_dataList) != null)
			waitFor(() -> list(a).getExpandableListAdapter() != null);
		return a;
	}

	@SuppressWarnings("unchecked")
	static Activity next(Activity from) throws Exception {
		// Takes the next intent the activity started and builds its target class, found by name
		// from the intent's component; the intent itself is passed on so its extras arrive.
		Intent i = shadowOf(from).getNextStartedActivity();
		Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i)
				.setup().get();
		idle();
		return a;
	}

	static ExpandableListView list(Activity a) {
		return (ExpandableListView) a.findViewById(R.id.playback_dataList);
	}

	/** Texts of a list row's views, joined by "|". */
	static String row(Activity a, int g, int c, int... ids) {
		ExpandableListView l = list(a);
		// A fresh child view from the adapter, so the text reflects the data even when the row is
		// not on screen; with ids A and B holding "x" and "y", the result is "x|y".
		View v = l.getExpandableListAdapter().getChildView(g, c, false, null, l);
		StringBuilder s = new StringBuilder();
		for (int id : ids)
			s.append(s.length() > 0 ? "|" : "").append(((TextView) v.findViewById(id)).getText());
		return s.toString();
	}

	static String groups(Activity a) {
		ExpandableListView l = list(a);
		StringBuilder s = new StringBuilder();
		// Each group's toString followed by ';', so a single group "g" gives "g;".
		for (int g = 0; g < l.getExpandableListAdapter().getGroupCount(); g++)
			s.append(l.getExpandableListAdapter().getGroup(g)).append(';');
		return s.toString();
	}

	/** The screen from the menu, after exporting and then deleting all its records. */
	Activity exportAndDeleteAll(int menuId) throws Exception {
		Activity a = open(menuId);
		more(a, R.id.playback_more_pop_export);
		waitDone(a);
		more(a, R.id.playback_more_pop_del);
		waitDone(a);
		return a;
	}

	/** "More" popup item; then, for all but import, select all from the options menu and submit. */
	static void more(Activity a, int item) throws Exception {
		// Cleared first so that waitDone and other toast checks only see this operation's toast.
		ShadowToast.reset();
		a.findViewById(R.id.title_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item)
				.performClick();
		idle();
		// Import opens a chooser dialog instead, which callers answer themselves.
		if (item != R.id.playback_more_pop_import) {
			// The submit button appears once the screen is in select mode; the options-menu item
			// with id 1 is then clicked before submitting.
			waitFor(() -> a.findViewById(R.id.playback_submit).isShown());
			shadowOf(a).clickMenuItem(1);
			a.findViewById(R.id.playback_submit).performClick();
			// Delete asks for confirmation in a dialog, so this waits for its confirm button and
			// presses it.
			if (item == R.id.playback_more_pop_del) {
				waitFor(() -> ShadowDialog.getLatestDialog() != null
						&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmbt) != null);
				ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmbt).performClick();
			}
		}
	}

	/** Waits for the operation's toast and the list reloaded out of select mode. */
	static void waitDone(Activity a) throws InterruptedException {
		// Waits for either outcome so that a failure ends the wait early, then asserts that it was
		// the success toast.
		waitFor(() -> ShadowToast.showedToast(str(R.string.playback_oper_end))
				|| ShadowToast.showedToast(str(R.string.playback_oper_err)));
		assertEquals(true, ShadowToast.showedToast(str(R.string.playback_oper_end)));
		// The submit button hides once the screen has reloaded and left select mode.
		waitFor(() -> !a.findViewById(R.id.playback_submit).isShown());
	}

	/** The texts a view draws on its canvas. */
	static List<String> texts(View v) {
		List<String> t = new ArrayList<>();
		// Draws into a bitmap of the view's size, so the view must already be laid out with a
		// non-zero width and height; only this drawText overload is recorded.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String s, float x, float y, Paint p) {
				t.add(s);
			}
		});
		return t;
	}

	static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A tap: down and up 50 ms apart at the same point, then an idle so handlers posted by the
		// view run.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}
