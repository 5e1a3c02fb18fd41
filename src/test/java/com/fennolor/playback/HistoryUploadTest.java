/*
 * Seeds two SpO2 spot readings for one user in the local database, opens the SpO2 history screen,
 * switches it to upload mode through the "more" popup, ticks the first group and submits, then
 * waits for the completion toast. It then queries the server directly with the same user and a
 * month prefix, and checks that both readings come back in insertion order with every field
 * intact.
 */
package com.fennolor.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListView;

import com.fennolor.CMIHealth.MainActivity;
import com.fennolor.CMIHealth.R;
import com.fennolor.constant.BaseData;
import com.fennolor.constant.ConstVal;
import com.fennolor.database.SQLManager;
import com.fennolor.host.Phone;
import com.fennolor.net.MyHttpClient;
import com.fennolor.tools.AnalyseXML2SPO_S;
import com.fennolor.user.UserInfo;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** History screen → more → upload: SpO2 spot readings go up through FileServlet as the app's XML. */
@RunWith(RobolectricTestRunner.class)
public class HistoryUploadTest {

	/**
	 * Runs every task queued on the paused main looper, so work posted from background threads
	 * only takes effect after a call to this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void spo2SpotReadingsAreUploadedAndCanBeQueriedBack() throws Exception {
		Phone.setUp();
		UserInfo u = new UserInfo();
		u.username = "hana";
		u.createUserDir();
		// The history screen is built directly rather than through the home screen, so the user is
		// placed on MainActivity's static field before it starts.
		MainActivity.userInfo = u;
		SQLManager db = SQLManager.getSQLManger(RuntimeEnvironment.getApplication());
		// Two readings, i = 0 and 1: SpO2 97 and 98, PR 66 and 67, PI "1.0" and "1.1", one minute
		// apart; the final assertion spells out exactly these values.
		for (int i = 0; i < 2; i++) {
			BaseData.SPO2_S s = new BaseData.SPO2_S();
			s.SPO2 = 97 + i;
			s.PR = 66 + i;
			s.PI = "1." + i;
			s.TIME = "2020-03-04 10:0" + i + ":00";
			db.insertSPOData(s, "hana");
		}

		DataPlayBackSPOActivity a = Robolectric.buildActivity(DataPlayBackSPOActivity.class).setup().get();
		idle();
		a.findViewById(R.id.title_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.playback_more_pop_update).performClick();
		idle();
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.playback_dataList);
		// A fresh group view is taken from the adapter with no recycled view, only to reach its
		// check box; clicking it selects the first group for upload.
		list.getExpandableListAdapter().getGroupView(0, true, null, list)
				.findViewById(R.id.playback_grouplist_check).performClick();
		a.findViewById(R.id.playback_submit).performClick();
		// Polls up to 250 times at 20 ms, about 5 s, for the upload's toast, idling the looper
		// each round so the toast can be shown.
		for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(a.getString(R.string.playback_oper_end), ShadowToast.getTextOfLatestToast());

		List<NameValuePair> q = Arrays.<NameValuePair>asList(new BasicNameValuePair("TYPE", "SPO2_S"),
				new BasicNameValuePair("username", "hana"), new BasicNameValuePair("TIME", "2020-03"));
		StringBuilder got = new StringBuilder();
		// The server's reply is split on CRLF, and only its second line is parsed as XML into
		// readings.
		for (BaseData.SPO2_S s : AnalyseXML2SPO_S.getSPO_SList(
				MyHttpClient.getRequestByPost(ConstVal.serverQuery, q).split("\r\n")[1]))
			got.append(s.SPO2).append(' ').append(s.PR).append(' ').append(s.PI).append(' ').append(s.TIME).append(';');
		assertEquals("97 66 1.0 2020-03-04 10:00:00;98 67 1.1 2020-03-04 10:01:00;", got.toString());
	}
}
