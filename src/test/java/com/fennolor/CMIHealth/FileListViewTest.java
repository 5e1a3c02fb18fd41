/*
 * Opens FileListView directly with its type, dataType and fileSrc extras, then drives its buttons
 * and list with the SettingsCase helpers. Type 0 saves the fileSrc text under a typed name in the
 * user's otherPath. Type 1 picks a file and hands back its path under "path".
 * MainActivity.userInfo is set before open because both the saved and the listed files live under
 * its otherPath.
 */
package com.fennolor.CMIHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fennolor.constant.BaseData;
import com.fennolor.tools.FileHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The folder browser, started with its extras: save a file, or pick one to import. */
public class FileListViewTest extends SettingsCase {

	/**
	 * Every test passes the NIBP data type, so the saved name ends in _NIBP.xml; src is null when
	 * nothing is to be saved.
	 */
	private static FileListView open(int type, String src) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FileListView.class).putExtra("type", type)
				.putExtra("dataType", BaseData.DATATYPE_NIBP).putExtra("fileSrc", src);
		return Robolectric.buildActivity(FileListView.class, i).setup().get();
	}

	@Test
	public void savesTheDataUnderTheNameGiven() throws Exception {
		MainActivity.userInfo = user("alice");
		FileListView v = open(0, "<Root>data</Root>");
		click(v, R.id.filedirlist_bt);
		// An empty name is refused with this toast, and the screen stays open. No file named only
		// by the suffix is written.
		assertEquals("请输入正确的文件名", toast());
		assertTrue(!v.isFinishing() && !new File(MainActivity.userInfo.otherPath, "_NIBP.xml").exists());
		((EditText) v.findViewById(R.id.filedirlist_edit)).setText("mine");
		click(v, R.id.filedirlist_bt);
		// Saving finishes the screen from the app's own code, so the test polls until it is
		// finishing before it checks the result and the file.
		waitFor(v::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
		File saved = new File(MainActivity.userInfo.otherPath, "mine_NIBP.xml");
		assertEquals("<Root>data</Root>", new String(Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void picksAFileToImportAndClimbsNoHigherThanTheStorageRoot() throws Exception {
		MainActivity.userInfo = user("alice");
		File old = new File(MainActivity.userInfo.otherPath, "old_NIBP.xml");
		Files.write(old.toPath(), "<Root/>".getBytes());
		FileListView v = open(1, null);
		// Up is pressed eight times, and the shown folder must still be FileHelper.SDCARDDIM, so
		// climbing stops at that root.
		for (int i = 0; i < 8; i++)
			click(v, R.id.filedirlist_up);
		assertEquals(FileHelper.SDCARDDIM, text(v, R.id.filedirlist_currentname));

		// A fresh screen starts again in the data folder, where old_NIBP.xml written above is the
		// first row.
		v = open(1, null);
		ListView list = (ListView) v.findViewById(R.id.filedirlist_listvie);
		list.getAdapter().getView(0, null, list).findViewById(R.id.filedirlist_item_layout).performClick();
		idle();
		assertTrue(v.isFinishing());
		// Picking a file finishes with result code 256, not RESULT_OK, and puts the chosen path in
		// the "path" extra.
		assertEquals(256, shadowOf(v).getResultCode());
		assertEquals(old.getPath(), shadowOf(v).getResultIntent().getStringExtra("path"));
	}
}
