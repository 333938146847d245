/*
 * Logs in against a local API server and checks which screen each account type lands on and what
 * the first login stores. setUp starts a server for each test and tearDown stops it. The staff
 * account opens the appointments day screen and fills shared preferences and the employee, status
 * and pet-type lists. The mapts account opens the slot day screen, whose slot count the test
 * derives from the store's hours. A wrong password leaves the login screen up and shows the
 * server's message.
 */
package com.ixlezo.ixlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.ixlezo.ixlezo.Objects.AppointmentStatusTypes;
import com.ixlezo.ixlezo.Objects.Employees;
import com.ixlezo.ixlezo.Objects.PetTypes;
import com.ixlezo.ixlezo.Views.CustomAppointmentsDayView;
import com.ixlezo.ixlezo.Views.CustomMAPTSDayView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import apistub.ApiStore;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

	@Before
	public void setUp() throws Exception {
		TestApp.startServer();
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void saptsLoginShowsTheDaysAppointmentsAndLoadsAllData() {
		CustomAppointmentsDayActivity day = TestApp.logInStaff(CustomAppointmentsDayActivity.class);
		// loaded waits until the day view has its data, so rectArray is filled before it is
		// counted.
		CustomAppointmentsDayView view = TestApp.loaded(day);
		// Jane's day at Downtown: two appointments and a lunch reserve
		assertEquals(3, view.rectArray.length);

		android.content.Context app = RuntimeEnvironment.getApplication();
		SharedPreferences loginPrefs = app.getSharedPreferences("loginPrefs", 0);
		// These values are written from the login answer; the test pins what the staff account
		// receives.
		assertEquals("SAPTS", loginPrefs.getString("appointmentMethod", ""));
		assertEquals("employee_id", loginPrefs.getString("staffOrRoomsIdName", ""));
		assertTrue(Employees.getEmployeeScreenNames(app, "101").contains("Jane"));
		assertTrue(AppointmentStatusTypes.getAppointmentStatusTypes(app).contains("Confirmed"));
		// first use loads the pet types too
		assertFalse(PetTypes.getPetTypes(app).isEmpty());
		// Server preferences are kept in a separate apPreferences file, not in loginPrefs.
		assertEquals("15", app.getSharedPreferences("apPreferences", 0).getString("appt_start_times_default", ""));
	}

	@Test
	public void maptsLoginShowsTheDaysSlots() {
		CustomMAPTSDayActivity day = TestApp.logIn("mapts", "mapts123", CustomMAPTSDayActivity.class);
		final CustomMAPTSDayView view = (CustomMAPTSDayView) day.findViewById(R.id.customMAPTSDayView);
		// Slots arrive asynchronously, so the test polls until the view has drawn rectangles.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.rectArray != null && view.rectArray.length > 0;
			}
		});
		// Maria's hours today cut into her slots
		ApiStore.Provider maria = TestApp.server.getStore().providers.get(13);
		// getDayOfWeek runs from Monday = 1 to Sunday = 7, so subtracting 1 gives a 0-based index
		// into the open and close arrays.
		int weekday = TestApp.server.getStore().today.getDayOfWeek().getValue() - 1;
		// Open minutes divided by slot length. For example, open 540 and close 1020 with 60-minute
		// slots gives 480 / 60 = 8 rectangles; integer division drops any partial slot.
		assertEquals((maria.close[weekday] - maria.open[weekday]) / maria.slotLength, view.rectArray.length);
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStays() {
		LoginActivity login = TestApp.startLogin();
		TestApp.typeAndLogIn(login, "staff", "nope", false);
		// Polls until some alert carries a message containing "Invalid", since that dialog appears
		// only after the server replies.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
						&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Invalid");
			}
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid username or password.", shadowOf(alert).getMessage().toString());
		assertFalse(login.isFinishing());
		// A null next started activity means the failed login launched no screen.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
