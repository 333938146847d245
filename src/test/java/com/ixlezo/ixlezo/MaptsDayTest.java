/*
 * Exercises the mapts slot day screen against a local API server: the date header, moving between
 * days, slot labels, a slot's appointment list, status changes and booking into a free slot. setUp
 * starts the server, reads today's opening minute from the store, logs in as mapts, builds the day
 * activity from the intent the login started, and waits until slots are drawn. Tests change the
 * shared store directly and then refresh or resume to see the change. Helpers read drawn text and
 * circle colours from the custom views, because those views paint their content rather than
 * holding child views.
 */
package com.ixlezo.ixlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlezo.ixlezo.Fragments.CustomAppointmentDetailFragment;
import com.ixlezo.ixlezo.Fragments.CustomMAPTSAppointmentsListFragment;
import com.ixlezo.ixlezo.Fragments.CustomMAPTSDayFragment;
import com.ixlezo.ixlezo.Views.CustomAppointmentDetailView;
import com.ixlezo.ixlezo.Views.CustomMAPTSAppointmentsListView;
import com.ixlezo.ixlezo.Views.CustomMAPTSDayView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import apistub.ApiServer;
import apistub.ApiStore;

@RunWith(RobolectricTestRunner.class)
public class MaptsDayTest {
	/**
	 * Matches the day header: weekday and month abbreviated in US English, day of month padded to
	 * two digits.
	 */
	private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy", Locale.US);
	private ApiStore store;
	private ActivityController<CustomMAPTSDayActivity> controller;
	private CustomMAPTSDayActivity day;
	/**
	 * Date the expected headers and slot times are computed from, taken when the test instance is
	 * created.
	 */
	private LocalDate today = LocalDate.now();
	/**
	 * Minute of the day at which slot 0 starts. In these tests slot i starts at open + 60 * i, so
	 * slot 4 is open + 240.
	 */
	private int open;

	@Before
	public void setUp() throws Exception {
		store = TestApp.startServer().getStore();
		open = open(today);
		TestApp.typeAndLogIn(TestApp.startLogin(), "mapts", "mapts123", false);
		// The controller is kept so a later test can pause and resume the same activity to make it
		// reload.
		controller = Robolectric.buildActivity(CustomMAPTSDayActivity.class,
				TestApp.nextIntent(CustomMAPTSDayActivity.class)).setup();
		day = controller.get();
		waitForSlots(day);
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void dayShowsEachSlotsCountOrReserved() {
		assertEquals(SHOWN.format(today), shownDate(day));
		// Each label is occupied over capacity, and a reserved slot shows "Reserved" instead. Only
		// the first five slots are pinned.
		assertEquals(Arrays.asList("2 / 4", "2 / 4", "Reserved", "4 / 4", "0 / 4"), slotLabels(day).subList(0, 5));
	}

	@Test
	public void arrowsTodayAndRefreshChangeTheDayShown() {
		// Changing day finishes this activity and starts a new one, so each step has to pick up
		// the next activity and wait for its slots.
		day.findViewById(R.id.tomorrow).performClick();
		assertTrue(day.isFinishing());
		day = nextDay();
		assertEquals(SHOWN.format(today.plusDays(1)), shownDate(day));

		TestApp.pick(day, R.id.viewToday);
		day = nextDay();
		assertEquals(SHOWN.format(today), shownDate(day));

		day.findViewById(R.id.yesterday).performClick();
		day = nextDay();
		LocalDate yesterday = today.minusDays(1);
		assertEquals(SHOWN.format(yesterday), shownDate(day));

		// Adds an appointment in yesterday's fifth slot (open + 240 to open + 300) behind the
		// app's back. Refresh must show it as "1 / 4" at index 4.
		store.addAppointment(1, yesterday, open(yesterday) + 240, open(yesterday) + 300, appointmentFields(1006));
		TestApp.pick(day, R.id.refresh);
		assertTrue(day.isFinishing());
		day = nextDay();
		assertEquals(SHOWN.format(yesterday), shownDate(day));
		assertEquals("1 / 4", slotLabels(day).get(4));
	}

	@Test
	public void refreshAllDataReloadsTheBusinessData() {
		// The preference is changed only on the server, so "Session" can reach the device only
		// through refreshAllData.
		store.preferences.put("appts_name", "Session");
		TestApp.pick(day, R.id.refreshAllData);
		TestApp.waitForToast("All Data Refreshed");
		assertEquals("Session", RuntimeEnvironment.getApplication().getSharedPreferences("apPreferences", 0)
				.getString("appts_name", ""));
	}

	@Test
	public void occupiedSlotListsItsAppointments() {
		CustomMAPTSAppointmentsListView list = openSlot(0);
		// The title is the date without the year, followed by the slot's start and end times with
		// their spaces removed; slot 0 spans open to open + 60.
		assertEquals(today.format(DateTimeFormatter.ofPattern("EEE, MMM dd", Locale.US)) + ", "
				+ ApiServer.time(open).replace(" ", "") + " - " + ApiServer.time(open + 60).replace(" ", ""),
				day.getTitle().toString());
		// Drawn texts alternate between a row's time and its "Surname, First - Service (pet)"
		// line, one pair per appointment.
		assertEquals(Arrays.asList(ApiServer.time(open), "Chen, Mei - Group Class (Lily Chen)", ApiServer.time(open),
				"Roe, Ann - Group Class (Liam Roe)"), TestApp.drawnTexts(list));
	}

	@Test
	public void tappingAnAppointmentOpensItsDetail() {
		CustomMAPTSAppointmentsListView list = openSlot(0);
		// The second row belongs to customer 1002. The detail fragment replaces the list in the
		// same container, so it is looked up there.
		TestApp.tap(list, list.rectArray[1]);
		CustomAppointmentDetailFragment detail = (CustomAppointmentDetailFragment) day.getSupportFragmentManager()
				.findFragmentById(R.id.custom_mapts_day_fragment_container);
		assertEquals(Integer.toString(slotAppointment(1002).id), detail.getArguments().getString("appointmentId"));
		final CustomAppointmentDetailView view = (CustomAppointmentDetailView) detail.getView()
				.findViewById(R.id.customAppointmentDetailView);
		// The detail loads asynchronously; the notes are drawn last, so the test waits for them
		// before checking the other fields.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TestApp.drawnTexts(view).toString().endsWith("Allergic to some hair dyes.]");
			}
		});
		assertTrue(TestApp.drawnTexts(view).containsAll(Arrays.asList("Roe, Ann", "Liam Roe", "Group Class", "Confirmed")));
	}

	@Test
	public void slotListRefreshedOfflineEmptiesAndTakesNoTapOnItsOldRows() {
		CustomMAPTSAppointmentsListView list = openSlot(0);
		// The row rectangle is saved now because the refresh replaces rectArray.
		RectF row = list.rectArray[1];
		shadowOf((ConnectivityManager) day.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TestApp.pick(day, R.id.refreshCMALF);
		TestApp.settle();
		assertEquals(day.getString(R.string.offlineAlert), ShadowToast.getTextOfLatestToast());
		TestApp.tap(list, row);
		// After an offline refresh the list is empty, and tapping where the old row was must leave
		// the list fragment in place, not open a detail.
		assertEquals(0, list.rectArray.length);
		assertTrue(day.getSupportFragmentManager().findFragmentById(R.id.custom_mapts_day_fragment_container)
				instanceof CustomMAPTSAppointmentsListFragment);
	}

	@Test
	public void manySlotsAtOneStartDrawInBoxesTooNarrowForTheirLabels() {
		// Opening hours cover the whole day, 0 to 1440 minutes, so all 60 slots fit. Every slot
		// shares the 540 to 600 start, which forces them side by side.
		Map<String, String> hours = new HashMap<String, String>();
		hours.put("open", "0");
		hours.put("close", "1440");
		List<Map<String, String>> slots = new ArrayList<Map<String, String>>();
		for (int i = 0; i < 60; i++) {
			Map<String, String> slot = new HashMap<String, String>();
			slot.put("start_time", "540");
			slot.put("end_time", "600");
			slot.put("slotsOccupied", "1");
			slot.put("num_appts_per_slot", "4");
			slot.put("reserved", "0");
			slots.add(slot);
		}
		// The last 60 drawn texts are these slots' labels. Each must be "1 / 4" or a prefix of it,
		// as the label is cut to fit a narrow box.
		slotsView(day).SetConfig2(hours, slots, false);
		List<String> texts = TestApp.drawnTexts(slotsView(day));
		for (String label : texts.subList(texts.size() - 60, texts.size())) {
			assertTrue(label, "1 / 4".startsWith(label));
		}
	}

	@Test
	public void longPressChangesTheStatusReloadsTheListAndClosesItsSpinner() {
		final CustomMAPTSAppointmentsListView list = openSlot(0);
		RectF row = list.rectArray[1];
		// A long press is simulated by sending DOWN, advancing the looper past the long-press
		// timeout plus a margin, and then sending UP at the same point.
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.centerX(), row.centerY(), 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, row.centerX(),
				row.centerY(), 0));
		AlertDialog statuses = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New Status", shadowOf(statuses).getTitle().toString());
		TestApp.choose("No Show");
		TestApp.waitForToast("Appointment Updated");
		// Choosing "No Show" is expected to store status_id 5 on that appointment.
		assertEquals("5", slotAppointment(1002).get("status_id"));
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// One dot colour per row, in row order. The second row's colour must change to
				// match the new status after the list reloads.
				return dotColors(list).equals(Arrays.asList(0xFF2E8B57, 0xFFB22222));
			}
		});
		// Every shown dialog is checked, so a progress dialog left open by the reload fails the
		// test.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	@Test
	public void slotListRefreshesAndAddsAnAppointmentAtTheSlotsTime() {
		final CustomMAPTSAppointmentsListView list = openSlot(1);
		// Adds a second appointment in slot 1 (open + 60), so after refresh the list must have two
		// rows.
		store.addAppointment(1, today, open + 60, open + 120, appointmentFields(1006));
		TestApp.pick(day, R.id.refreshCMALF);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.rectArray.length == 2;
			}
		});
		assertTrue(TestApp.drawnTexts(list).contains("Khan, Sara - Group Class (Polly)"));

		TestApp.pick(day, R.id.createAppointment);
		// The create intent carries the slot's date and start minute, which preset the form's date
		// and time spinners.
		Intent create = TestApp.nextIntent(AppointmentCreateActivity.class);
		assertEquals(ApiServer.fmt(today), create.getStringExtra("currentDate"));
		assertEquals(open + 60, create.getIntExtra("startTime", -1));
		assertPreset(Robolectric.buildActivity(AppointmentCreateActivity.class, create).setup().get(), today, open + 60);
	}

	@Test
	public void daysOwnAddAfterASlotIsClosedOffersAppointmentAtTheFirstFreeSlot() {
		// Opening a slot and going back leaves no slot chosen, so the day's own add prompt is used
		// and starts at open, slot 0's time.
		openSlot(1);
		day.onBackPressed();
		TestApp.settle();
		TestApp.pick(day, R.id.createAppointment);
		assertEquals("Appointment or Reserve", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		TestApp.choose("Appointment");
		assertEquals(open, TestApp.nextIntent(AppointmentCreateActivity.class).getIntExtra("startTime", -1));
	}

	@Test
	public void freeSlotBooksThroughCreateAndItsCountGoesUp() {
		// Slot 4 reads "0 / 4"; tapping a free slot offers the appointment-or-reserve choice.
		TestApp.tap(slotsView(day), slotsView(day).rectArray[4]);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Appointment or Reserve", shadowOf(choice).getTitle().toString());
		TestApp.choose("Appointment");
		final AppointmentCreateActivity create = TestApp.next(AppointmentCreateActivity.class);
		assertPreset(create, today, open + 240);

		// The create form's views are looked up by plain integer ids: 0 is the customer field, and
		// 3, 4, 9 and 10 are spinners.
		View customer = create.findViewById(0);
		TestApp.tap(customer, new RectF(0, 0, customer.getWidth(), customer.getHeight()));
		Intent picker = TestApp.nextIntent(CustomCustomerListActivity.class);
		// Plays back the customer picker's result: an existing customer passed as JSON, with
		// customerOldNew set to "old".
		shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent()
				.putExtra("customer", "{\"customer_id\":\"1003\",\"name\":\"Diaz, Carlos\",\"c_id\":\"101\"}")
				.putExtra("customerOldNew", "old"));
		// The spinners fill only after the customer's data loads, so the test waits for three
		// entries and "Group Class" before choosing.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((Spinner) create.findViewById(3)).getCount() == 3
						&& "Group Class".equals(((Spinner) create.findViewById(4)).getSelectedItem());
			}
		});
		((Spinner) create.findViewById(3)).setSelection(2);
		TestApp.settle();
		TestApp.pick(create, R.id.save);
		TestApp.waitForToast("Appointment Created");
		assertTrue(create.isFinishing());
		// Two bookings for this customer today: the existing one at open, and the new one at open
		// + 240 with the room chosen above.
		List<ApiStore.Appointment> booked = store.find(store.providers.get(13), today, today, 101, 1003);
		assertEquals(2, booked.size());
		assertEquals(open + 240, booked.get(1).start);
		assertEquals("22", booked.get(1).get("room_id"));

		// Pausing and resuming makes the day reload, so slot 4 should move from "0 / 4" to "1 /
		// 4".
		controller.pause().resume();
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return slotLabels(day).get(4).equals("1 / 4");
			}
		});
	}

	/**
	 * The first element of hours is the opening minute for that provider, date and location.
	 */
	private int open(LocalDate date) {
		return store.hours(store.providers.get(13), date, 101)[0];
	}

	private CustomMAPTSDayActivity nextDay() {
		// Wraps TestApp.next so the new day screen is returned only after its slots are drawn.
		return waitForSlots(TestApp.next(CustomMAPTSDayActivity.class));
	}

	private CustomMAPTSAppointmentsListView openSlot(int index) {
		TestApp.tap(slotsView(day), slotsView(day).rectArray[index]);
		final CustomMAPTSAppointmentsListView list = (CustomMAPTSAppointmentsListView) day
				.findViewById(R.id.customMAPTSAppoinmentsListView);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.rectArray != null && list.rectArray.length > 0;
			}
		});
		return list;
	}

	/**
	 * Returns the customer's appointment that starts at slot 0. Throwing AssertionError fails the
	 * test with the customer id in the message.
	 */
	private ApiStore.Appointment slotAppointment(int customerId) {
		for (ApiStore.Appointment a : store.find(store.providers.get(13), today, today, 101, customerId)) {
			if (a.start == open) {
				return a;
			}
		}
		throw new AssertionError("no appointment of " + customerId);
	}

	/**
	 * Minimal field map for store.addAppointment; spots 1 takes one of a slot's places, turning "0
	 * / 4" into "1 / 4".
	 */
	private static Map<String, String> appointmentFields(int customerId) {
		Map<String, String> f = new HashMap<String, String>();
		f.put("employee_id", "13");
		f.put("c_id", "101");
		f.put("customer_id", Integer.toString(customerId));
		f.put("pet_id", "2004");
		f.put("service_id", "34");
		f.put("spots", "1");
		f.put("status_id", "1");
		return f;
	}

	/**
	 * The create form pads the day of month less than SHOWN does (d instead of dd), so it has its
	 * own pattern.
	 */
	private static void assertPreset(AppointmentCreateActivity create, LocalDate date, int start) {
		assertEquals(date.format(DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", Locale.US)),
				((Spinner) create.findViewById(9)).getSelectedItem());
		assertEquals(ApiServer.time(start), ((Spinner) create.findViewById(10)).getSelectedItem());
	}

	private static CustomMAPTSDayActivity waitForSlots(final CustomMAPTSDayActivity screen) {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return slotsView(screen).rectArray != null && slotsView(screen).rectArray.length > 0;
			}
		});
		return screen;
	}

	/**
	 * Looked up on every call, so the result always belongs to the screen passed in.
	 */
	private static CustomMAPTSDayView slotsView(Activity screen) {
		return (CustomMAPTSDayView) screen.findViewById(R.id.customMAPTSDayView);
	}

	private static CustomMAPTSDayFragment dayFragment(CustomMAPTSDayActivity screen) {
		return (CustomMAPTSDayFragment) screen.getSupportFragmentManager().findFragmentById(R.id.custom_mapts_day_fragment);
	}

	private static String shownDate(Activity screen) {
		return ((TextView) screen.findViewById(R.id.displayDate)).getText().toString();
	}

	/**
	 * Keeps only slot labels, "Reserved" or an "n / m" count, and drops times and other drawn
	 * text.
	 */
	private static List<String> slotLabels(Activity screen) {
		List<String> labels = new ArrayList<String>();
		for (String text : TestApp.drawnTexts(slotsView(screen))) {
			if (text.equals("Reserved") || text.matches("\\d+ / \\d+")) {
				labels.add(text);
			}
		}
		return labels;
	}

	/**
	 * Draws the view onto a Canvas that records the paint colour of each drawCircle call in
	 * drawing order, which gives one entry per status dot.
	 */
	private static List<Integer> dotColors(View view) {
		final List<Integer> colors = new ArrayList<Integer>();
		view.draw(new Canvas() {
			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				colors.add(paint.getColor());
			}
		});
		return colors;
	}
}
