/*
 * Exercises creating, viewing, editing and cancelling a reserve on Jane's day through the real
 * screens, against the stub API server started in setUp. Each test begins on the day screen after
 * a staff login with three blocks drawn, then checks both what the screens show and what the
 * server's store holds afterwards. Form fields are read and set through small view ids with
 * selected and choose. After a change the day screen is resumed or rebuilt and polled with
 * waitForBlocks until its block count changes.
 */
package com.ixlezo.ixlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixlezo.ixlezo.Fragments.CustomReserveDetailFragment;
import com.ixlezo.ixlezo.Views.CustomAppointmentsDayView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import apistub.ApiServer;
import apistub.ApiStore;

@RunWith(RobolectricTestRunner.class)
public class ReservesTest {
	private ActivityController<CustomAppointmentsDayActivity> day;
	private CustomAppointmentsDayView dayView;
	private ApiStore store;
	private List<ApiStore.Appointment> janesDay;

	@Before
	public void setUp() throws Exception {
		store = TestApp.startServer().getStore();
		// The provider's appointments for today are taken straight from the store so screen values
		// can be compared with stored ones; the tests use index 1 as the Color appointment and
		// index 2 as the lunch break.
		janesDay = store.find(store.providers.get(11), store.today, store.today, 101, 0);
		TestApp.typeAndLogIn(TestApp.startLogin(), "staff", "staff123", false);
		// Three blocks is Jane's day before any test changes it; the tests later wait for four
		// after a create and two after a cancel.
		openDay(3);
	}

	@After
	public void tearDown() {
		// stopServer also clears TestApp.server, so the next setUp starts a new stub.
		TestApp.stopServer();
	}

	@Test
	public void createReserveFromFreeTimeShowsItInTheDay() {
		ApiStore.Appointment color = janesDay.get(1);
		// the free time right after Jane's Color appointment
		TestApp.tap(dayView, dayView.lineXLeft + 20, dayView.rectArray[1].bottom + 2);
		// Item 1 of the dialog the free-time tap opens is taken as the create-reserve choice; the
		// day screen is then paused as it would be under the form.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		day.pause();
		// The form's fields are found by ids 0 to 4: staff, duration, date and time spinners, then
		// the reason text box.
		ActivityController<ReserveCreateActivity> form = TestApp.nextScreen(ReserveCreateActivity.class);
		final ReserveCreateActivity create = form.get();
		assertEquals("Jane", selected(create, 0));
		assertEquals(new SimpleDateFormat("EEE, MMM d, yyyy").format(new Date()), selected(create, 2));
		// The offered start time defaults to the end of the Color appointment, where the tap
		// landed.
		assertEquals(ApiServer.time(color.end), selected(create, 3));
		choose(create, 1, "30 minutes");
		((EditText) create.findViewById(4)).setText("Team huddle");
		// The user taps Save and leaves the form before the server answers; the form resumes only
		// once the apiResult login preference has changed.
		TestApp.awayWhileAnswered(form, new Runnable() {
			public void run() {
				TestApp.pick(create, R.id.save);
			}
		});
		TestApp.waitForFinish(create);

		assertEquals("Reserve Created", ShadowToast.getTextOfLatestToast());
		// newest takes the last appointment in the store's map order, so this holds only if that
		// map yields the new reserve last.
		ApiStore.Appointment reserve = newest();
		assertEquals(6, reserve.typeId);
		assertEquals("11", reserve.get("employee_id"));
		assertEquals(store.today, reserve.date);
		assertEquals(color.end, reserve.start);
		// Durations count in minutes: choosing 30 minutes gives end = start + 30, so a start of
		// 600 gives an end of 630.
		assertEquals(color.end + 30, reserve.end);
		day.resume();
		// The day reloads on resume and must show one block more than the three of setUp.
		waitForBlocks(4);
		assertTrue(TestApp.drawnTexts(dayView).contains("Reserved: Team huddle"));
	}

	@Test
	public void reserveDetailShowsTheLunchBreak() {
		ApiStore.Appointment lunch = janesDay.get(2);
		// The detail is a custom-drawn view, so its painted texts are read from a recording canvas
		// rather than from TextViews.
		List<String> shown = TestApp.drawnTexts(openLunchBreak().getView().findViewById(R.id.customReserveDetailView));
		// Here the date has a two-digit day of month, unlike the single-digit day the create form
		// shows.
		String[] expected = {"Staff", "Jane", "Duration", "30 minutes", "Date",
				new SimpleDateFormat("EEE, MMM dd, yyyy").format(new Date()), "Time", ApiServer.time(lunch.start), "Reason",
				"Lunch break"};
		for (String text : expected) {
			// The message lists everything drawn, so a failure shows what was there instead of the
			// missing label.
			assertTrue(text + " in " + shown, shown.contains(text));
		}
	}

	@Test
	public void editReserveStoresTheChangesAndTheDetailShowsThem() {
		ApiStore.Appointment lunch = janesDay.get(2);
		final CustomReserveDetailFragment detail = openLunchBreak();
		// Edit is picked from the day screen's menu, into which the shown detail fragment's items
		// are merged.
		TestApp.pick(day.get(), R.id.updateAppointment);
		day.pause();
		ActivityController<ReserveUpdateActivity> form = TestApp.nextScreen(ReserveUpdateActivity.class);
		final ReserveUpdateActivity update = form.get();
		// In the edit form, field 0 is a disabled text box holding the staff name rather than a
		// spinner, so the staff can't be changed.
		assertEquals("Jane", ((EditText) update.findViewById(0)).getText().toString());
		assertFalse(update.findViewById(0).isEnabled());
		assertEquals("30 minutes", selected(update, 1));
		assertEquals(ApiServer.time(lunch.start), selected(update, 3));
		assertEquals("Lunch break", ((EditText) update.findViewById(4)).getText().toString());
		choose(update, 1, "1 hour");
		((EditText) update.findViewById(4)).setText("Long lunch");
		TestApp.awayWhileAnswered(form, new Runnable() {
			public void run() {
				TestApp.pick(update, R.id.save);
			}
		});
		TestApp.waitForFinish(update);

		assertEquals("Reserve Updated", ShadowToast.getTextOfLatestToast());
		// The stored lunch break is read directly: the reason is replaced, the end moves to start
		// + 60 for 1 hour, and the date stays today.
		assertEquals("Long lunch", lunch.get("reason"));
		assertEquals(lunch.start + 60, lunch.end);
		assertEquals(store.today, lunch.date);
		day.resume();
		// The detail fragment refreshes after the day resumes; polling waits for the new reason
		// before the duration is checked.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TestApp.drawnTexts(detail.getView().findViewById(R.id.customReserveDetailView)).contains("Long lunch");
			}
		});
		assertTrue(TestApp.drawnTexts(detail.getView().findViewById(R.id.customReserveDetailView)).contains("1 hour"));
	}

	@Test
	public void cancelReserveTakesItOffTheDay() {
		ApiStore.Appointment lunch = janesDay.get(2);
		openLunchBreak();
		TestApp.pick(day.get(), R.id.deleteAppointment);
		// Running the main looper lets the confirmation dialog appear before it is read.
		ShadowLooper.idleMainLooper();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(day.get().getString(R.string.reserveCancelConfirm), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The day screen is rebuilt from the intent the cancel starts and must now show two
		// blocks, one fewer than before.
		openDay(2);

		assertEquals("Reserve Canceled", ShadowToast.getTextOfLatestToast());
		assertTrue(lunch.cancelled);
		List<String> shown = TestApp.drawnTexts(dayView);
		assertFalse(shown.contains("Reserved: Lunch break"));
		assertTrue(shown.containsAll(Arrays.asList("Brown, Peter - Haircut", "Doe, John - Color")));
	}

	private ApiStore.Appointment newest() {
		// Stays null when the store holds no appointments.
		ApiStore.Appointment last = null;
		for (ApiStore.Appointment a : store.appointments.values()) {
			last = a;
		}
		return last;
	}

	/**
	 * Needs a pending intent for the day screen, since the activity is built from the next one the
	 * app started.
	 */
	private void openDay(int blocks) {
		day = Robolectric.buildActivity(CustomAppointmentsDayActivity.class,
				TestApp.nextIntent(CustomAppointmentsDayActivity.class)).setup();
		dayView = (CustomAppointmentsDayView) day.get().findViewById(R.id.customAppointmentsDayView);
		waitForBlocks(blocks);
	}

	private void waitForBlocks(final int blocks) {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// rectArray stays null until the view has its appointments; the count must match
				// exactly, or waitFor fails after 15 seconds.
				return dayView.rectArray != null && dayView.rectArray.length == blocks;
			}
		});
	}

	/** Taps the lunch break block in the day view and returns the reserve detail it opens. */
	private CustomReserveDetailFragment openLunchBreak() {
		TestApp.tapText(dayView, "Reserved: Lunch break");
		// The fragment is looked up right after the tap, then replies get time to fill it before
		// it is returned.
		Fragment detail = day.get().getSupportFragmentManager().findFragmentById(R.id.custom_appointments_day_fragment_container);
		TestApp.settle();
		return (CustomReserveDetailFragment) detail;
	}

	private static String selected(android.app.Activity form, int field) {
		// field is a view id of the code-built form; an id that isn't a spinner makes the cast
		// fail.
		return ((Spinner) form.findViewById(field)).getSelectedItem().toString();
	}

	private static void choose(android.app.Activity form, int field, String item) {
		Spinner spinner = (Spinner) form.findViewById(field);
		// Selects the first item whose text equals item exactly; if none matches, the test fails
		// naming the item.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(item)) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}
}
