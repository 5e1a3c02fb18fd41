/*
 * Opens each page by clicking its entry on a fresh Setting screen and building the activity that
 * click started. Each page is then checked against the app's own resources: the help groups and
 * children from help_q and help_a, the knowledge asset page, the package version, the opinion
 * form's toasts and the medicine list size.
 */
package com.fennolor.CMIHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;

/** Help, knowledge, about, opinion and medicine list, each opened from the settings screen. */
public class SettingHelpTest extends SettingsCase {

	/**
	 * Each call builds a new Setting, so each page starts from a new screen; next() builds the
	 * activity the click started as cls.
	 */
	private static <T extends android.app.Activity> T fromSetting(int id, Class<T> cls) {
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		click(s, id);
		return next(s, cls);
	}

	@Test
	public void helpListsQuestionsWithTheirAnswers() {
		SettingHelp h = fromSetting(R.id.setting_explain, SettingHelp.class);
		String[] q = h.getResources().getStringArray(R.array.help_q);
		String[] a = h.getResources().getStringArray(R.array.help_a);
		ExpandableListAdapter list = ((ExpandableListView) h.findViewById(R.id.questionList))
				.getExpandableListAdapter();
		assertEquals(q.length, list.getGroupCount());
		for (int g = 0; g < q.length; g++) {
			assertEquals(q[g], list.getGroup(g));
			// An answer entry is split on | into children, so "a|b|c" gives three children and the
			// last one checked is "c".
			String[] parts = a[g].trim().split("\\|");
			assertEquals(parts.length, list.getChildrenCount(g));
			assertEquals(parts[parts.length - 1], list.getChild(g, parts.length - 1));
		}
	}

	@Test
	public void knowledgeAndAboutPages() throws Exception {
		SettingHelp k = fromSetting(R.id.setting_knowledge, SettingHelp.class);
		assertEquals(str(R.string.setting_help_tips), text(k, R.id.main_title));
		String url = shadowOf((WebView) k.findViewById(R.id.more_help_webview)).getLastLoadedUrl();
		// The knowledge page loads from the zh asset folder, and that asset must exist and contain
		// HTML.
		assertEquals("file:///android_asset/setting_html/zh/knowledge.html", url);
		try (InputStream page = k.getAssets().open("setting_html/zh/knowledge.html")) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<html"));
		}

		SettingHelp about = fromSetting(R.id.setting_about, SettingHelp.class);
		// The about page shows the installed package's versionName.
		assertEquals(about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName,
				text(about, R.id.setting_help_about_ver));
	}

	@Test
	public void opinionWantsPhoneAndText() {
		SettingOpinion o = fromSetting(R.id.setting_opinion, SettingOpinion.class);
		((EditText) o.findViewById(R.id.setting_opin_phone)).setText("13800000000");
		// With a phone number but no text, submit gives the error toast; once both are filled, it
		// gives the success toast.
		click(o, R.id.setting_opin_submit);
		assertEquals(str(R.string.setting_opinion_err), toast());
		((EditText) o.findViewById(R.id.setting_opin_content)).setText("Works well.");
		click(o, R.id.setting_opin_submit);
		assertEquals(str(R.string.setting_opinion_s), toast());
	}

	@Test
	public void medicineListShowsItsRows() {
		MedicineAlarmClock m = fromSetting(R.id.setting_clock, MedicineAlarmClock.class);
		assertEquals(5, ((ListView) m.findViewById(R.id.medicine_listView)).getAdapter().getCount());
	}
}
