/*
 * Tests the way into the app. The splash opens the log-in screen, or the home screen when a user
 * is remembered as last logged in, passing that user as the "username" extra. From the log-in
 * screen, a user can register (the register screen returns a result), log in by name and password,
 * fill in or forget remembered users from a popup, or enter home with no user in other mode. From
 * home, the menu leads to the user centre, whose exit returns to log-in. Unlike the settings
 * tests, this class sets up its own phone and helpers.
 */
package com.fennolor.CMIHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fennolor.database.SQLManager;
import com.fennolor.host.Phone;
import com.fennolor.user.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Start, register, log in, remembered users, other mode, home and log-out. */
@RunWith(RobolectricTestRunner.class)
public class UserStartTest {
	/**
	 * The app's database manager, fetched after the phone is set up for each test.
	 */
	private SQLManager sql;

	@Before
	public void phone() throws Exception {
		Phone.setUp();
		sql = SQLManager.getSQLManger(RuntimeEnvironment.getApplication());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the main looper until the activity starts another one */
	private static Intent next(Activity a) throws InterruptedException {
		// Up to 200 rounds of 25 ms, about five seconds; idling first lets a start that is already
		// posted be found without any sleep. The intent is consumed, so the next call waits for a
		// later start.
		Intent i = null;
		for (int n = 0; n < 200 && i == null; n++) {
			idle();
			i = shadowOf(a).getNextStartedActivity();
			if (i == null)
				Thread.sleep(25);
		}
		assertNotNull("no screen started", i);
		return i;
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Every stored user has userID "1"; the row is read back, so the result is what the app itself
	 * will load.
	 */
	private UserInfo stored(String name, String pwd) {
		UserInfo u = new UserInfo();
		u.userID = "1";
		u.username = name;
		u.password = pwd;
		sql.insertUser(u);
		return sql.getUserInfo(name);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void startShowsLogInWithoutLastUser() throws Exception {
		Intent i = next(open(WellCome.class, null));
		assertEquals(StartUserLog.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void startGoesHomeWithLastUser() throws Exception {
		sql.insertLoginUser(stored("anne", "pw12"));
		Intent i = next(open(WellCome.class, null));
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("anne", ((UserInfo) i.getSerializableExtra("username")).username);
	}

	@Test
	public void registerChecksEachFieldThenReachesHome() throws Exception {
		stored("taken", "pw12");
		StartUserLog log = open(StartUserLog.class, null);
		log.findViewById(R.id.start_userlog_adduser).performClick();
		Intent req = shadowOf(log).getNextStartedActivityForResult().intent;
		UserRegister reg = open(UserRegister.class, req);
		// Each case holds a name, a password, an email and the name of the string resource
		// expected in the toast: a three-letter name, a password with a hyphen, an email without
		// @, and a name already stored.
		String[][] cases = {{"abc", "pw12", "a@b.cn", "user_reg_err_nameerr"},
				{"bobby", "pw-12", "a@b.cn", "user_reg_err_pwd"},
				{"bobby", "pw12", "a.b.cn", "user_reg_err_email"},
				{"taken", "pw12", "a@b.cn", "user_reg_err_namerep"}};
		// Fields are not cleared between cases, so the last case leaves a valid password and
		// email, and only the name has to change below.
		for (String[] c : cases) {
			type(reg, R.id.user_reg_name, c[0]);
			type(reg, R.id.user_reg_pwd, c[1]);
			type(reg, R.id.user_reg_email, c[2]);
			reg.findViewById(R.id.user_reg_bt_confirm).performClick();
			// The resource is looked up by its name, so the table can hold plain strings.
			int id = reg.getResources().getIdentifier(c[3], "string", reg.getPackageName());
			assertEquals(reg.getString(id), ShadowToast.getTextOfLatestToast());
		}
		type(reg, R.id.user_reg_name, "bobby");
		reg.findViewById(R.id.user_reg_bt_confirm).performClick();
		// Registration finishes off the main thread; the screen finishing marks the end, after
		// which its result code 1 and the stored row are checked.
		for (int n = 0; n < 200 && !reg.isFinishing(); n++) {
			Thread.sleep(25);
			idle();
		}
		assertEquals(1, shadowOf(reg).getResultCode());
		assertNotNull(sql.getUserInfo("bobby"));
		// The register result is handed back to the log-in screen under the request that started
		// it, and the log-in screen then opens home for the new user.
		shadowOf(log).receiveResult(req, 1, shadowOf(reg).getResultIntent());
		Intent home = next(log);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("bobby", ((UserInfo) home.getSerializableExtra("username")).username);
	}

	@Test
	public void logInWithNameAndPassword() throws Exception {
		stored("carol", "pw12");
		StartUserLog log = open(StartUserLog.class, null);
		type(log, R.id.start_userlog_usernameedit, "carol");
		type(log, R.id.start_userlog_pwdedit, "wrong");
		log.findViewById(R.id.start_userlog_log).performClick();
		// The wrong password is answered by a toast from another thread, so this polls until a
		// toast appears.
		for (int n = 0; n < 200 && ShadowToast.getLatestToast() == null; n++) {
			Thread.sleep(25);
			idle();
		}
		assertEquals(log.getString(R.string.user_loginerr), ShadowToast.getTextOfLatestToast());
		type(log, R.id.start_userlog_pwdedit, "pw12");
		log.findViewById(R.id.start_userlog_log).performClick();
		Intent home = next(log);
		assertEquals("carol", ((UserInfo) home.getSerializableExtra("username")).username);
		// A successful log-in marks the user as last logged in with "Y".
		assertEquals("Y", sql.getUserInfo("carol").isLastLogin);
	}

	@Test
	public void rememberedUsersFillAndForget() throws Exception {
		sql.insertLoginUser(stored("dave", "pw34"));
		sql.insertLoginUser(stored("erin", "pw56"));
		StartUserLog log = open(StartUserLog.class, null);
		// The screen is given window focus before the tap, as a real window would have.
		log.onWindowFocusChanged(true);
		log.findViewById(R.id.start_userlog_moreuser).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		ListView list = (ListView) pop.getContentView().findViewById(R.id.userlog_username_list);
		// A ListView creates its row views only during layout, so it is measured and laid out here
		// before its rows are reached.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Row order follows getLoginUsers, so the index of the first stored user is taken from it
		// rather than assumed.
		int dave = sql.getLoginUsers().get(0).username.equals("dave") ? 0 : 1;
		list.getChildAt(dave).findViewById(R.id.userlog_listitem_name).performClick();
		idle();
		assertEquals("dave", ((EditText) log.findViewById(R.id.start_userlog_usernameedit)).getText().toString());
		assertEquals("pw34", ((EditText) log.findViewById(R.id.start_userlog_pwdedit)).getText().toString());
		log.findViewById(R.id.start_userlog_moreuser).performClick();
		// Deleting asks for confirmation first. After the confirm button, that user leaves the
		// remembered list and the other one fills the name field.
		list.getChildAt(dave).findViewById(R.id.userlog_listitem_delimg).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmbt).performClick();
		idle();
		assertFalse(sql.isLoginUser("dave"));
		assertTrue(sql.isLoginUser("erin"));
		assertEquals("erin", ((EditText) log.findViewById(R.id.start_userlog_usernameedit)).getText().toString());
	}

	@Test
	public void otherModeEntersHomeWithoutUser() throws Exception {
		StartUserLog log = open(StartUserLog.class, null);
		log.findViewById(R.id.start_userlog_othermode).performClick();
		// The home screen is built from the intent that the log-in screen started, and with no
		// user it shows the other-mode notice.
		MainActivity main = open(MainActivity.class, next(log));
		assertNull(MainActivity.userInfo);
		assertEquals(main.getString(R.string.user_login_othermode), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeMenuUserCentreAndExit() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		i.putExtra("username", stored("fred", "pw78"));
		MainActivity main = open(MainActivity.class, i);
		idle();
		GridView grid = (GridView) main.findViewById(R.id.main_item_gridview);
		assertTrue(grid.getAdapter().getCount() > 0);
		// The menu key opens the side menu; the title's more button closes it again.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(main.leftSliderLayout.isOpen());
		main.findViewById(R.id.main_title_more).performClick();
		assertFalse(main.leftSliderLayout.isOpen());
		main.findViewById(R.id.main_menu_username).performClick();
		// Tapping the name in the side menu opens the user centre.
		UserCenter centre = open(UserCenter.class, next(main));
		centre.findViewById(R.id.usercenter_exit).performClick();
		try {
			idle();
		} catch (SecurityException exit) {
			// the app ends its process after starting the log-in screen
		}
		// The log-in screen is started from home, not from the user centre, and home is finishing
		// afterwards.
		assertEquals(StartUserLog.class.getName(), next(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
