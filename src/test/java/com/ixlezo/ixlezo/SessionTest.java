/*
 * Checks how the app keeps and ends a login session against the stub API server: remembered
 * credentials in the login form, logout clearing saved state, the once-a-day data fetch, and what
 * happens when the server forgets its tokens. The tests read the app's loginPrefs and dbState
 * preference files directly, treating allDataUpdate in dbState as the mark of a finished fetch.
 * Each login goes through TestApp, which fills the login form, follows the day screen the app
 * starts and leaves the login screen stopped beneath it.
 */
package com.ixlezo.ixlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private SharedPreferences loginPrefs;
	private SharedPreferences dbState;

	@Before
	public void setUp() throws Exception {
		TestApp.startServer();
		// Mode 0 opens the same private preference files the app writes, so the tests see its
		// saved login and fetch state.
		loginPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0);
		dbState = RuntimeEnvironment.getApplication().getSharedPreferences("dbState", 0);
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void rememberedLoginFillsTheFormAndAnUnrememberedOneDoesNot() {
		// Logging in with remember set keeps the username, the password and the ticked box for the
		// next login screen.
		TestApp.logIn("staff", "staff123", true, CustomAppointmentsDayActivity.class);
		LoginActivity again = TestApp.startLogin();
		assertEquals("staff", text(again, R.id.editTextUsername));
		assertEquals("staff123", text(again, R.id.editTextPassword));
		assertTrue(((CheckBox) again.findViewById(R.id.saveLoginCheckBox)).isChecked());

		// Logging in again unticked removes the saved password, so a third login screen starts
		// empty.
		TestApp.typeAndLogIn(again, "staff", "staff123", false);
		TestApp.next(CustomAppointmentsDayActivity.class);
		assertFalse(loginPrefs.contains("password"));
		LoginActivity third = TestApp.startLogin();
		assertEquals("", text(third, R.id.editTextUsername));
		assertEquals("", text(third, R.id.editTextPassword));
		assertFalse(((CheckBox) third.findViewById(R.id.saveLoginCheckBox)).isChecked());
	}

	@Test
	public void logoutClosesTheScreensAndClearsTheDaysState() {
		CustomAppointmentsDayActivity day = TestApp.logInStaff(CustomAppointmentsDayActivity.class);
		// A nonzero allDataUpdate shows the data fetch finished during login.
		long fetched = dbState.getLong("allDataUpdate", 0);
		assertNotEquals(0, fetched);
		assertTrue(loginPrefs.contains("locationId"));

		TestApp.pick(day, R.id.logout);
		// settle gives the logout's background work time to run before finishing is checked.
		TestApp.settle();
		assertTrue(day.isFinishing());

		// loginScreen is the login screen logIn left stopped; once back, it must offer Log in with
		// the location and the fetch stamp removed.
		TestApp.loginScreen.restart().resume();
		assertTrue(TestApp.loginScreen.get().findViewById(R.id.buttonLogin).isShown());
		assertFalse(loginPrefs.contains("locationId"));
		assertFalse(dbState.contains("allDataUpdate"));

		// Pausing the old login screen leaves only the next login's new screen resumed.
		TestApp.loginScreen.pause();
		TestApp.logInStaff(CustomAppointmentsDayActivity.class);
		assertNotEquals(0, dbState.getLong("allDataUpdate", 0));
	}

	@Test
	public void aFailedDataFetchIsMadeAgainAtTheNextLogin() {
		CustomAppointmentsDayActivity day = TestApp.logInStaff(CustomAppointmentsDayActivity.class);
		TestApp.pick(day, R.id.logout);
		TestApp.settle();
		TestApp.loginScreen.restart().resume();
		TestApp.loginScreen.pause();
		// The stub is made to fail the all-data request, so this login completes without writing
		// the stamp.
		TestApp.server.failing = "alldata/getalldata";
		TestApp.logInStaff(CustomAppointmentsDayActivity.class);
		assertFalse(dbState.contains("allDataUpdate"));

		// With failing reset, the next login finds no stamp and fetches again.
		TestApp.server.failing = "";
		TestApp.logInStaff(CustomAppointmentsDayActivity.class);
		assertNotEquals(0, dbState.getLong("allDataUpdate", 0));
	}

	@Test
	public void dataIsFetchedAtMostOnceADay() {
		TestApp.logInStaff(CustomAppointmentsDayActivity.class);
		long fetched = dbState.getLong("allDataUpdate", 0);
		TestApp.logInStaff(CustomAppointmentsDayActivity.class);
		// A second login the same day keeps the first stamp, so no second fetch was stored.
		assertEquals(fetched, dbState.getLong("allDataUpdate", 0));
	}

	@Test
	public void expiredSessionWithoutRememberedLoginShowsTheTimeoutAndLogsOut() {
		CustomAppointmentsDayActivity day = TestApp.logInStaff(CustomAppointmentsDayActivity.class);
		// The stub drops its issued tokens, so the request made by the new day screen that
		// tomorrow opens is refused as an expired session.
		TestApp.server.forgetTokens();
		day.findViewById(R.id.tomorrow).performClick();
		TestApp.next(CustomAppointmentsDayActivity.class);
		timeoutLogsOut();
	}

	@Test
	public void expiredSessionWhoseRenewalFailsShowsTheTimeoutAndLogsOut() {
		CustomAppointmentsDayActivity day = TestApp.logIn("staff", "staff123", true, CustomAppointmentsDayActivity.class);
		TestApp.server.forgetTokens();
		// With a remembered login the app tries to renew through auth/logmein; failing that path
		// must lead to the same timeout.
		TestApp.server.failing = "auth/logmein";
		day.findViewById(R.id.tomorrow).performClick();
		TestApp.next(CustomAppointmentsDayActivity.class);
		timeoutLogsOut();
	}

	/** Waits for the session timeout alert; its OK opens the login screen to log out. */
	private static void timeoutLogsOut() {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				// The alert appears only after the refused reply arrives, so the latest dialog is
				// polled until it shows the timeout text.
				return alert != null && alert.isShowing()
						&& RuntimeEnvironment.getApplication().getString(R.string.timeOutAlert).equals(shadowOf(alert).getMessage().toString());
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent login = TestApp.nextIntent(LoginActivity.class);
		// The extra defaults to 0 here, so the login screen must be started with logout set to 1.
		assertEquals(1, login.getIntExtra("logout", 0));
	}

	@Test
	public void expiredSessionWithRememberedLoginRenewsSilently() {
		CustomAppointmentsDayActivity day = TestApp.logIn("staff", "staff123", true, CustomAppointmentsDayActivity.class);
		String token = loginPrefs.getString("authToken", "");
		TestApp.server.forgetTokens();
		day.findViewById(R.id.tomorrow).performClick();
		CustomAppointmentsDayActivity tomorrow = TestApp.next(CustomAppointmentsDayActivity.class);
		TestApp.loaded(tomorrow);
		// A changed token shows the app logged in again with the saved password without any alert,
		// and the password stays saved for the login form.
		assertNotEquals(token, loginPrefs.getString("authToken", ""));
		assertEquals("staff123", text(TestApp.startLogin(), R.id.editTextPassword));
	}

	private static String text(LoginActivity login, int id) {
		return ((EditText) login.findViewById(id)).getText().toString();
	}
}
