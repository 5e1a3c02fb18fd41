/*
 * Builds whatever screen the splash activity opens and writes it out as an image. The splash is
 * built only after the phone is set up and the three devices are paired. If the splash starts
 * nothing within the wait, the splash itself is the screen printed and drawn. Drawing needs native
 * graphics mode, so that the bitmap gets real pixels.
 */
package com.fennolor.CMIHealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.host.PC80B;
import com.fennolor.host.Pc300;
import com.fennolor.host.Pc60nw;
import com.fennolor.host.Phone;
import com.fennolor.host.ShadowSerialDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: plays the phone, launches the launcher activity WellCome, runs the main looper until
 * the next screen is up, prints it with its visible texts and draws it to target/start.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowSerialDevice.class)
public class Start {

	@Test
	public void start() throws Exception {
		Phone.setUp();
		Phone.pair(new Pc300("PC_300SNT"), new Pc60nw("PC-60NW"), new PC80B());
		ActivityController<WellCome> splash = Robolectric.buildActivity(WellCome.class).setup();
		android.content.Intent next = null;
		// Up to 300 rounds of 50 ms, about fifteen seconds, for the splash to start the next
		// screen.
		for (int i = 0; i < 300 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash.get()).getNextStartedActivity();
		}
		Activity shown = splash.get();
		// The class is looked up by the intent's component name, and building it with that intent
		// gives it the extras the splash passed.
		if (next != null)
			shown = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen: " + shown.getClass().getName());
		View root = shown.getWindow().getDecorView();
		printTexts(root);
		// The decor view has no size until it is measured and laid out. Exact specs fix it to the
		// bitmap's 480 by 800, so the drawing matches the file's bounds.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// mkdirs creates the folder when it is missing and does nothing when it exists, so
		// repeated runs overwrite the same file.
		new java.io.File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn to target/start.png");
	}

	private static void printTexts(View v) {
		// An invisible or gone view is skipped together with its whole subtree, so text in hidden
		// panels is not printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Buttons and edit fields extend TextView, so their text is printed too; empty texts are
		// left out.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
