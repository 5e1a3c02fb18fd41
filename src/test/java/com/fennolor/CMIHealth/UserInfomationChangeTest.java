/*
 * Tests editing the profile from the user centre. Typed fields, a birth date picked in a dialog,
 * and a head picture taken from the gallery and cropped are saved to the database and to
 * MainActivity.userInfo. A bad password, email or height, or a birth date in the future, is
 * refused with its own toast and a shake of the field, and nothing is saved. Without a logged-in
 * user the screen closes at once. Native graphics mode gives bitmaps real pixels, which the
 * head-picture check reads.
 */
package com.fennolor.CMIHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.fennolor.database.SQLManager;
import com.fennolor.user.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfomationChangeTest extends SettingsCase {

	/**
	 * setText runs the field's text watchers as typing would, which is how the allergy counter
	 * below gets updated.
	 */
	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * DatePicker months count from zero, so a month of 4 is shown as 5 in the field text.
	 */
	private static void pickDate(Activity a, int year, int month, int day) {
		click(a, R.id.user_info_brithday);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.getDatePicker().updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	@Test
	public void userCentreEditsTheProfileAndHeadPicture() throws Exception {
		MainActivity.userInfo = user("alice");
		ActivityController<UserCenter> centreCtl = Robolectric.buildActivity(UserCenter.class).setup();
		UserCenter centre = centreCtl.get();
		assertEquals("alice", text(centre, R.id.usercenter_username));
		click(centre, R.id.usercenter_modif);
		UserInfomationChange edit = next(centre, UserInfomationChange.class);
		assertEquals("alice", text(edit, R.id.user_info_name));
		assertEquals("a@b.cn", text(edit, R.id.user_info_email));

		type(edit, R.id.user_info_allergy, "dust");
		// After "dust", four characters, is typed, the counter reads 396.
		assertEquals(str(R.string.user_change_allergycnt) + ":396", text(edit, R.id.user_info_allergy_cnt));
		type(edit, R.id.user_info_email, "alice@example.org");
		type(edit, R.id.user_info_phone, "13800000000");
		type(edit, R.id.user_info_height, "165");
		type(edit, R.id.user_info_weight, "55.5");
		click(edit, R.id.user_info_sex_f);
		pickDate(edit, 1990, 4, 12);
		assertEquals("1990-5-12", text(edit, R.id.user_info_brithday));

		// head picture from the gallery, then cropped to 350x350
		click(edit, R.id.user_info_head);
		// Item 0 of the picture dialog is the gallery, as the ACTION_PICK check shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// Handing back the picked photo's URI makes the screen ask for a crop of it, 350 pixels
		// wide.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(photo, crop.getData());
		assertEquals(350, crop.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.user_info_head)).getDrawable()).getBitmap();
		// The corner of the shown picture is fully transparent while its centre keeps the cropped
		// red, so what is shown differs from the raw crop at its edges.
		assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
		assertEquals(Color.RED, shown.getPixel(175, 175));

		click(edit, R.id.user_reg_bt_confirm);
		// The save finishes on another thread, so the success toast is awaited before the database
		// is read.
		waitFor(() -> str(R.string.user_reg_change_s).equals(toast()));
		assertTrue(edit.isFinishing());
		UserInfo saved = SQLManager.getSQLManger(RuntimeEnvironment.getApplication()).getUserInfo("alice");
		assertEquals("alice@example.org", saved.email);
		assertEquals("13800000000", saved.Mobile_Phone);
		assertEquals("165", saved.height);
		assertEquals("55.5", saved.weight);
		assertEquals("F", saved.sex);
		assertEquals("1990-5-12", saved.Birthday);
		assertEquals("dust", saved.Allergy);
		// The in-memory user is updated as well as the row, including the head picture at the
		// cropped width.
		assertEquals("alice@example.org", MainActivity.userInfo.email);
		assertEquals(350, MainActivity.userInfo.getUserHead().getWidth());

		// After pausing and resuming, the user centre shows a head picture.
		centreCtl.pause().resume();
		assertNotNull(((ImageView) centre.findViewById(R.id.usercenter_userhead)).getDrawable());
	}

	@Test
	public void badFieldsAreRefusedWithTheirMessageAndAShake() throws Exception {
		MainActivity.userInfo = user("alice");
		UserInfomationChange edit = Robolectric.buildActivity(UserInfomationChange.class).setup().get();
		// Each row holds a field, an invalid value for it and the message expected.
		Object[][] bad = { { R.id.user_info_pwd, "ab", R.string.user_change_err_pwd },
				{ R.id.user_info_email, "alice.example.org", R.string.user_change_err_email },
				{ R.id.user_info_height, "400", R.string.user_change_err_height } };
		for (Object[] b : bad) {
			int id = (Integer) b[0];
			// The valid text is kept and put back after each case, so only one field is bad at a
			// time.
			String good = text(edit, id);
			type(edit, id, (String) b[1]);
			edit.findViewById(R.id.user_reg_bt_confirm).performClick();
			assertEquals(str((Integer) b[2]), toast());
			// An animation left on the field is how the shake is seen.
			assertNotNull(edit.findViewById(id).getAnimation());
			type(edit, id, good);
		}
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// A date next year is refused at once with a toast, and the field stays empty.
		pickDate(edit, year + 1, 0, 1);
		assertEquals(str(R.string.user_change_err_brithday), toast());
		assertEquals("", text(edit, R.id.user_info_brithday));
		assertFalse(edit.isFinishing());
		// The stored email is still the one user() wrote, so none of the refused attempts saved
		// anything.
		assertEquals("a@b.cn", SQLManager.getSQLManger(edit).getUserInfo("alice").email);
	}

	@Test
	public void withoutAUserTheScreenClosesWithANotice() {
		// No user is set in this test, so the screen shows the other-mode notice and finishes
		// during setup.
		UserInfomationChange edit = Robolectric.buildActivity(UserInfomationChange.class).setup().get();
		assertEquals(str(R.string.user_login_othermode), toast());
		assertTrue(edit.isFinishing());
	}
}
