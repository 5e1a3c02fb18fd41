/*
 * Tests the weight history screen opened from the weight screen. It checks rows newest first with
 * a date header once per day and the change from the record before, the title summary, and
 * deleting chosen or all records. Records come from WeightActivityTest.record, and the list is
 * loaded off the main thread, so each check first waits with waitFor until the adapter has the
 * expected count. row builds a fresh row view from the current adapter.
 */
package com.fennolor.playback;

import static com.fennolor.CMIHealth.WeightActivityTest.openWeight;
import static com.fennolor.CMIHealth.WeightActivityTest.record;
import static com.fennolor.CMIHealth.WeightActivityTest.user;
import static com.fennolor.CMIHealth.WeightActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.CMIHealth.MainActivity;
import com.fennolor.CMIHealth.R;
import com.fennolor.CMIHealth.WeightActivity;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataPlayBackWeightTest {

	private static String row(ListView list, int i, int id) {
		TextView tv = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
		// A hidden field reads as empty, so a missing date header can be asserted.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	private static void confirmDelete(DataPlayBackWeight h) {
		// Here the title's back button brings up the delete dialog, and its confirm button carries
		// out the delete.
		h.findViewById(R.id.title_back).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmbt).performClick();
	}

	@Test
	public void listsNewestFirstAndDeletesChosenRecords() throws Exception {
		Phone.setUp();
		// True shows kilograms, so the rows read "Kg".
		SettingEdit.getSharedPre(RuntimeEnvironment.getApplication()).setWeightUnit(true);
		record("bob", "80.0", "2024-03-02 07:00:00");
		record("bob", "79.0", "2024-03-02 12:00:00");
		record("bob", "79.5", "2024-03-02 19:30:00");
		WeightActivity w = openWeight(user("bob", "180"));
		// A click on the weight area starts the history screen, which is then built from the
		// recorded intent.
		w.findViewById(R.id.weightactiviyt_weight_bg).performClick();
		DataPlayBackWeight h = Robolectric.buildActivity(DataPlayBackWeight.class,
				shadowOf(w).getNextStartedActivity()).setup().get();
		ListView list = (ListView) h.findViewById(R.id.playback_weight_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// The newest row, 79.5 kg, is 0.5 above the 79.0 before it and carries the day's date
		// header.
		assertEquals("2024-03-02|19:30:00|79.5 Kg|+0.5 Kg", row(list, 0, R.id.playback_weight_item_tv_data) + "|"
				+ row(list, 0, R.id.playback_weight_item_tv_time) + "|" + row(list, 0, R.id.playback_weight_item_tv_weight)
				+ "|" + row(list, 0, R.id.playback_weight_item_tv_dvalue));
		// Same day, so the date is hidden; 79.0 is 1.0 below 80.0.
		assertEquals("|79.0 Kg|-1.0 Kg", row(list, 1, R.id.playback_weight_item_tv_data) + "|"
				+ row(list, 1, R.id.playback_weight_item_tv_weight) + "|" + row(list, 1, R.id.playback_weight_item_tv_dvalue));
		// The oldest row has nothing to compare with, so no change is shown.
		assertEquals("80.0 Kg|", row(list, 2, R.id.playback_weight_item_tv_weight) + "|"
				+ row(list, 2, R.id.playback_weight_item_tv_dvalue));
		// The title shows the latest weight and its change.
		assertEquals(h.getString(R.string.playback_weight_listtitle_1) + "79.5\n"
				+ h.getString(R.string.playback_weight_listtitle_2) + "0.5",
				((TextView) h.findViewById(R.id.playback_weight_title_dvalue)).getText().toString());

		// delete mode: the rows get checkboxes and keep their date header; delete the middle one
		h.findViewById(R.id.title_more).performClick();
		assertEquals("2024-03-02", row(list, 0, R.id.playback_weight_item_tv_data));
		list.getAdapter().getView(1, null, list).findViewById(R.id.playback_weight_item_cb_select).performClick();
		// The adapter shown before the delete, kept to prove that the reload leaves it as it was.
		ListAdapter shown = list.getAdapter();
		confirmDelete(h);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// the reload leaves the rows the list showed alone and brings its own adapter
		assertEquals(3, shown.getCount());
		// With 79.0 gone, 79.5 is compared with 80.0 and shows -0.5.
		assertEquals("79.5 Kg|-0.5 Kg", row(list, 0, R.id.playback_weight_item_tv_weight) + "|"
				+ row(list, 0, R.id.playback_weight_item_tv_dvalue));

		// select all and delete: no records left, the screen says so and closes
		h.findViewById(R.id.title_more).performClick();
		h.findViewById(R.id.title_more).performClick();
		confirmDelete(h);
		waitFor(() -> h.isFinishing());
		assertEquals(h.getString(R.string.playback_nodata), ShadowToast.getTextOfLatestToast());
		// With every record gone the lookup gives null, not an empty list.
		assertTrue(SQLManager.getSQLManger(null).getWeightData("bob") == null);
	}

	@Test
	public void deleteIconBeforeTheFirstLoadDoesNothing() throws Exception {
		Phone.setUp();
		// Sets the static current user directly instead of passing it through the home screen.
		MainActivity.userInfo = user("bob", "180");
		record("bob", "80.0", "2024-03-02 07:00:00");
		DataPlayBackWeight h = Robolectric.buildActivity(DataPlayBackWeight.class).create().get();
		// Clicked before the background load has built the adapter; the adapter that arrives later
		// is not in select mode.
		h.findViewById(R.id.title_more).performClick();
		ListView list = (ListView) h.findViewById(R.id.playback_weight_listview);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(false, ((MyAdapter) list.getAdapter()).isSelectMode());
	}
}
