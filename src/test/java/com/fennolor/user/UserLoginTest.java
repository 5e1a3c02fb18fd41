/*
 * Drives three server user calls of UserLogin (register, login and modifUserInfo) and checks their
 * integer return codes, both with the server up and with it stopped or the network gone. Each test
 * first sets up the phone environment, and login writes the user it finds into the one-element
 * array passed to it.
 */
package com.fennolor.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.fennolor.host.Phone;
import com.fennolor.host.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server user calls (no caller in the app yet), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void phone() {
		Phone.setUp();
	}

	@After
	public void serverUp() {
		Server.start();
	}

	private static UserInfo user(String name) {
		UserInfo u = new UserInfo();
		u.username = name;
		u.password = "pw1234";
		u.email = name + "@example.org";
		u.sex = "F";
		u.height = "168";
		return u;
	}

	@Test
	public void registerLogInAndChangeTheUser() {
		UserInfo u = user("fay");
		assertEquals(1, UserLogin.register(u, context));
		// Registering the same name a second time returns 2 instead of 1.
		assertEquals(2, UserLogin.register(user("fay"), context));// already there

		UserInfo[] got = new UserInfo[1];
		// A wrong password returns 2 and the right one returns 1, filling got[0] with the stored
		// profile.
		assertEquals(2, UserLogin.login("fay", "wrong", context, got));
		assertEquals(1, UserLogin.login("fay", "pw1234", context, got));
		assertEquals("fay@example.org F 168", got[0].email + " " + got[0].sex + " " + got[0].height);

		u.email = "fay@example.com";
		assertEquals(1, UserLogin.modifUserInfo(u, context));
		// Logging in again reads the changed email back from the server.
		UserLogin.login("fay", "pw1234", context, got);
		assertEquals("fay@example.com", got[0].email);
	}

	@Test
	public void noServerOrNoNetwork() {
		UserInfo[] got = new UserInfo[1];
		// With the server down, all three calls return 0.
		Server.stop();
		assertEquals("0 0 0", UserLogin.login("gus", "pw1234", context, got) + " "
				+ UserLogin.register(user("gus"), context) + " " + UserLogin.modifUserInfo(user("gus"), context));

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, login and register return 2, while modifUserInfo still returns
		// 0.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("2 2 0", UserLogin.login("gus", "pw1234", context, got) + " "
				+ UserLogin.register(user("gus"), context) + " " + UserLogin.modifUserInfo(user("gus"), context));
	}
}
