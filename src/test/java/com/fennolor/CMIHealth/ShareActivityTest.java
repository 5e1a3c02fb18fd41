/*
 * Checks sharing from the home title bar. The click saves a picture of the screen in the user's
 * folder and opens a list of the apps that accept an image, and tapping one sends the file to it.
 * With no such app, the share screen shows a notice and closes.
 */
package com.fennolor.CMIHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ListView;

import com.fennolor.user.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

public class ShareActivityTest extends SettingsCase {

	@Test
	public void titleShareSavesTheScreenAndSendsItToTheChosenApp() throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
		pm.addActivityIfNotPresent(mail);
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("image/*");
		pm.addIntentFilterForActivity(mail, f);
		UserInfo u = user("alice");
		MainActivity m = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("username", u)).setup().get();
		// Drops anything the home screen started while being set up, so the wait below fires only
		// on the share screen.
		shadowOf(m).clearNextStartedActivities();

		click(m, R.id.main_title_share);
		// The capture finishes off the main thread, so this polls; peek leaves the intent in place
		// for next() to take.
		waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		ShareActivity share = next(m, ShareActivity.class);
		String png = share.getIntent().getStringExtra("imgPath");
		assertEquals(new File(u.otherPath), new File(png).getParentFile());
		assertNotNull(BitmapFactory.decodeFile(png));

		ListView list = (ListView) share.findViewById(R.id.share_list);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(mail, sent.getComponent());
		// The sent stream URI points at the very file named in imgPath.
		assertEquals(png, ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void withNoAppToTakeTheImageSharingSaysSo() throws Exception {
		File png = File.createTempFile("shot", ".png");
		// No app was registered for ACTION_SEND here, so the list is empty and the notice and
		// finish happen during setup itself.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
				new Intent().putExtra("imgPath", png.getPath())).setup().get();
		assertEquals(str(R.string.share_noAPP), toast());
		assertTrue(share.isFinishing());
	}
}
