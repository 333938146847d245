/*
 * Checks the login screen on its own, with no server: the licence dialog at first start, local
 * validation, the offline check and the link to the account-request screen. Each test builds a
 * fresh LoginActivity. The licence tests build it with Robolectric directly so they can see the
 * dialog; the others go through TestApp.startLogin. The validation and offline tests show that no
 * login was attempted, by saved preferences staying empty or by no progress dialog appearing.
 */
package com.ixlezo.ixlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void licenceShowsAtFirstStartAndNotAfterAccept() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(eula);
		assertTrue(eula.isShowing());
		// The looper must be idled after the click so the dismissal runs before isShowing is
		// checked.
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(eula.isShowing());

		LoginActivity login = controller.get();
		assertTrue(login.findViewById(R.id.editTextUsername).isShown());
		assertTrue(login.findViewById(R.id.editTextPassword).isShown());
		assertTrue(login.findViewById(R.id.saveLoginCheckBox) instanceof CheckBox);
		assertTrue(login.findViewById(R.id.needAccountTextViewLink).isShown());

		// A second start in the same test sees the stored acceptance. The latest dialog is still
		// the first one, which proves no new licence dialog was shown.
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertSame(eula, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void declineClosesTheApp() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Declining runs through the looper and must finish the activity, which is how the app
		// closes.
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(login.isFinishing());
	}

	@Test
	public void emptyFieldsShowValidationAndSendNothing() {
		LoginActivity login = TestApp.startLogin();
		((EditText) login.findViewById(R.id.editTextUsername)).setText("staff");
		login.findViewById(R.id.buttonLogin).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(login.getString(R.string.login_validation_title), ShadowToast.getTextOfLatestToast());
		// The saved username stays empty, so the login never reached the point of storing
		// credentials.
		assertEquals("", login.getSharedPreferences("loginPrefs", 0).getString("username", ""));
	}

	@Test
	public void offlineLoginShowsTheOfflineAlertAndSendsNothing() {
		LoginActivity login = TestApp.startLogin();
		// A null active network makes the connectivity check report no connection.
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TestApp.typeAndLogIn(login, "staff", "staff123", false);
		ShadowLooper.idleMainLooper();
		assertEquals(login.getString(R.string.offlineAlert), ShadowToast.getTextOfLatestToast());
		// No progress dialog means no login request was started.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void needAccountLinkOpensNeedAccountScreen() {
		LoginActivity login = TestApp.startLogin();
		login.findViewById(R.id.needAccountTextViewLink).performClick();
		// The click only records the intent, so the test builds the target screen itself from that
		// intent.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(NeedAccountActivity.class.getName(), next.getComponent().getClassName());
		NeedAccountActivity screen = Robolectric.buildActivity(NeedAccountActivity.class, next).setup().get();
		assertTrue(TestApp.visibleTexts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.needAccountText)));
	}
}
