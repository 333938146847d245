/*
 * Robolectric tests cover the list and month screens that are opened from the day screen's menu,
 * running against the in-process API stub. The list draws a month of appointments under date
 * dividers, with navigation rows that add the prior or the next month, and the month draws a
 * 42-cell grid with day-off fills and one blue bar per appointment. Each test starts the server
 * and logs in as staff. Jane is provider 11, and monthStart and monthEnd bound the month of
 * store.today. The two loaded overloads wait for the list's rectangles or for the month's bars
 * before a test asserts.
 */
package com.ixlezo.ixlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixlezo.ixlezo.Views.CustomAppointmentsListView;
import com.ixlezo.ixlezo.Views.CustomAppointmentsMonthView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import apistub.ApiServer;
import apistub.ApiStore;

@RunWith(RobolectricTestRunner.class)
public class AppointmentsListMonthTest {
	/**
	 * Opaque blue fill of one appointment bar in a month cell, counted with Collections.frequency.
	 */
	private static final int BAR = Color.argb(255, 0, 0, 255);
	/**
	 * Opaque grey fill of a cell for a day off.
	 */
	private static final int DAY_OFF = Color.argb(255, 176, 176, 176);
	private ApiStore store;
	private ApiStore.Provider jane;
	private LocalDate monthStart, monthEnd;
	private CustomAppointmentsDayActivity day;

	@Before
	public void setUp() throws Exception {
		store = TestApp.startServer().getStore();
		jane = store.providers.get(11);
		monthStart = store.today.withDayOfMonth(1);
		// In a 30-day month monthEnd is day 30, and in a 31-day month it is day 31.
		monthEnd = store.today.withDayOfMonth(store.today.lengthOfMonth());
		day = TestApp.logInStaff(CustomAppointmentsDayActivity.class);
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void listShowsTheMonthUnderDateDividersOpenedAtToday() {
		TestApp.pick(day, R.id.viewList);
		CustomAppointmentsListActivity list = TestApp.next(CustomAppointmentsListActivity.class);
		CustomAppointmentsListView view = loaded(list);
		// Jane's appointments across the whole month, with 0 for both of the last two arguments.
		List<ApiStore.Appointment> month = store.find(jane, monthStart, monthEnd, 0, 0);
		// The TreeSet drops duplicate dates and sorts the rest; because fmt gives yyyyMMdd text,
		// string order is date order, so this matches the list's one divider per distinct date.
		TreeSet<String> dates = new TreeSet<String>();
		for (ApiStore.Appointment a : month) {
			dates.add(ApiServer.fmt(a.date));
		}
		assertEquals(month.size(), view.rectArray.length);
		assertEquals(new ArrayList<String>(dates), view.dividerDatesArray);
		TestApp.Drawn drawn = TestApp.draw(view);
		// Besides the appointments, the list draws the rows for the prior month and the next month
		// around the dated sections.
		assertTrue(drawn.texts.containsAll(Arrays.asList("Prior Month's Appointments", shown(store.today),
				"Doe, John - Color", "Next Month's Appointments")));

		final ScrollView scroll = (ScrollView) list.findViewById(R.id.customAppointmentsListScrollView);
		// The list opens scrolled to today's divider.
		float todayTop = view.dividerRectArray[view.dividerDatesArray.indexOf(ApiServer.fmt(store.today))].top;
		assertTrue(todayTop > 0);
		// The scroll is capped at the largest reachable offset; for example, with a divider at
		// 1500 in a 2000-tall view shown through an 800-tall scroll view the offset is min(1500,
		// 1200) = 1200.
		assertEquals((int) Math.min(todayTop, view.getHeight() - scroll.getHeight()), scroll.getScrollY());
		// viewDay leaves the list for a day screen.
		TestApp.pick(list, R.id.viewDay);
		TestApp.next(CustomAppointmentsDayActivity.class);
	}

	@Test
	public void topAndBottomRowsAddThePriorAndNextMonth() {
		// The added appointments fall one day before and one day after the shown month, so neither
		// is in the first list.
		LocalDate prior = monthStart.minusDays(1);
		LocalDate next = monthEnd.plusDays(1);
		add(prior, "1006", "33");
		add(next, "1004", "32");
		TestApp.pick(day, R.id.viewList);
		CustomAppointmentsListActivity list = TestApp.next(CustomAppointmentsListActivity.class);
		CustomAppointmentsListView view = loaded(list);
		// Customer 1006's massage lies in the prior month and is not yet drawn.
		assertFalse(TestApp.draw(view).texts.contains("Khan, Sara - Massage (Polly)"));

		// The top navigation row closes this list and opens a new one that also holds the prior
		// month.
		TestApp.tap(view, view.navRectArray[0].centerX(), view.navRectArray[0].centerY());
		assertTrue(list.isFinishing());
		CustomAppointmentsListActivity withPrior = TestApp.next(CustomAppointmentsListActivity.class);
		view = loaded(withPrior);
		assertTrue(view.dividerDatesArray.contains(ApiServer.fmt(prior)));
		// The rows now span from the first of the prior month to the end of the current one.
		assertEquals(store.find(jane, prior.withDayOfMonth(1), monthEnd, 0, 0).size(), view.rectArray.length);
		assertTrue(TestApp.draw(view).texts.contains("Khan, Sara - Massage (Polly)"));
		assertFalse(TestApp.draw(view).texts.contains("Chen, Mei - Color"));

		// The bottom row adds the next month as well, so the range now covers three months.
		TestApp.tap(view, view.navRectArray[1].centerX(), view.navRectArray[1].centerY());
		view = loaded(TestApp.next(CustomAppointmentsListActivity.class));
		assertEquals(store.find(jane, prior.withDayOfMonth(1), next.withDayOfMonth(next.lengthOfMonth()), 0, 0).size(),
				view.rectArray.length);
		assertTrue(TestApp.draw(view).texts.contains("Chen, Mei - Color"));
	}

	@Test
	public void dividerOpensThatDay() {
		TestApp.pick(day, R.id.viewList);
		CustomAppointmentsListView view = loaded(TestApp.next(CustomAppointmentsListActivity.class));
		int last = view.dividerDatesArray.size() - 1;
		// Divider dates are yyyyMMdd text, which BASIC_ISO_DATE parses below.
		String date = view.dividerDatesArray.get(last);
		RectF divider = view.dividerRectArray[last];
		TestApp.tap(view, divider.centerX(), divider.centerY());
		CustomAppointmentsDayActivity opened = TestApp.next(CustomAppointmentsDayActivity.class);
		assertEquals(shown(LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE)),
				((TextView) opened.findViewById(R.id.displayDate)).getText().toString());
	}

	@Test
	public void viewOnlyLongPressOnAnotherStaffMembersAppointmentOpensNoStatusDialog() {
		TestApp.pick(day, R.id.changeStaff);
		TestApp.choose("Maria");
		CustomAppointmentsDayActivity marias = TestApp.next(CustomAppointmentsDayActivity.class);
		// Set after the switch to Maria, so the logged-in view-only user is looking at another
		// staff member's appointments.
		viewOnly("no");
		TestApp.pick(marias, R.id.viewList);
		CustomAppointmentsListActivity list = TestApp.next(CustomAppointmentsListActivity.class);
		CustomAppointmentsListView view = loaded(list);
		RectF rect = view.rectArray[0];
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
		// A long press of the same length as in the day tests brings up no status dialog.
		assertEquals(null, list.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	@Test
	public void strictViewOnlyTapOnAnAppointmentLeavesTheDividersWorking() {
		viewOnly("yes");
		TestApp.pick(day, R.id.viewList);
		CustomAppointmentsListView view = loaded(TestApp.next(CustomAppointmentsListActivity.class));
		// Under the strict setting a tap on an appointment must leave the dividers still opening
		// their day.
		TestApp.tap(view, view.rectArray[0].centerX(), view.rectArray[0].centerY());
		RectF divider = view.dividerRectArray[0];
		TestApp.tap(view, divider.centerX(), divider.centerY());
		CustomAppointmentsDayActivity opened = TestApp.next(CustomAppointmentsDayActivity.class);
		assertEquals(shown(LocalDate.parse(view.dividerDatesArray.get(0), DateTimeFormatter.BASIC_ISO_DATE)),
				((TextView) opened.findViewById(R.id.displayDate)).getText().toString());
	}

	@Test
	public void aCancelledStaffChoiceOverARoomsMonthKeepsShowingTheRoom() {
		TestApp.pick(day, R.id.viewMonth);
		// Choosing Room A closes this month screen and opens a new one for the room.
		TestApp.pick(TestApp.next(CustomAppointmentsMonthActivity.class), R.id.changeRoom);
		TestApp.choose("Room A");
		ActivityController<CustomAppointmentsMonthActivity> month = TestApp.nextScreen(CustomAppointmentsMonthActivity.class);
		CustomAppointmentsMonthView view = (CustomAppointmentsMonthView) month.get().findViewById(R.id.customAppointmentsMonthView);
		// Counts the bars for the room so the count can be compared after the cancelled dialog.
		int bars = Collections.frequency(loaded(view).fills, BAR);
		TestApp.pick(month.get(), R.id.changeStaff);
		// Cancelling the staff dialog must leave the screen on the room rather than switching to
		// staff.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// back from another screen, the month is fetched again
		month.pause().stop().restart().resume();
		// The refetched month still shows the room's bars.
		assertEquals(bars, Collections.frequency(loaded(view).fills, BAR));
	}

	@Test
	public void monthShowsDaysOffAndAppointmentBars() {
		synchronized (store) {
			// Sets entry 6 of Jane's open array to -1 before the month loads; the assertion below
			// expects one day-off cell per Sunday of the month.
			jane.open[6] = -1;
		}
		TestApp.pick(day, R.id.viewMonth);
		CustomAppointmentsMonthActivity month = TestApp.next(CustomAppointmentsMonthActivity.class);
		CustomAppointmentsMonthView view = (CustomAppointmentsMonthView) month.findViewById(R.id.customAppointmentsMonthView);
		TestApp.Drawn drawn = loaded(view);
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(date(store.today)),
				((TextView) month.findViewById(R.id.displayMonth)).getText().toString());
		int sundays = 0;
		// Counts the Sundays of the month; a 31-day month that starts on a Sunday has 5.
		for (LocalDate d = monthStart; !d.isAfter(monthEnd); d = d.plusDays(1)) {
			sundays += d.getDayOfWeek() == DayOfWeek.SUNDAY ? 1 : 0;
		}
		assertEquals(sundays, Collections.frequency(drawn.fills, DAY_OFF));
		// One bar per appointment that find returns for Jane at 101 in the month.
		assertEquals(store.find(jane, monthStart, monthEnd, 101, 0).size(), Collections.frequency(drawn.fills, BAR));

		// a further draw of the same grid shows the same 42 dates and bars
		List<String> dates = new ArrayList<String>(view.cellDatesArray);
		TestApp.Drawn again = TestApp.draw(view);
		// 42 cells are six weeks of seven days.
		assertEquals(42, view.cellDatesArray.size());
		assertEquals(dates, view.cellDatesArray);
		assertEquals(drawn.texts, again.texts);
		assertEquals(drawn.fills, again.fills);
	}

	@Test
	public void monthArrowsMoveAndACellOpensThatDay() {
		TestApp.pick(day, R.id.viewMonth);
		CustomAppointmentsMonthActivity month = TestApp.next(CustomAppointmentsMonthActivity.class);
		// The arrow closes this month screen and opens the next month in a new activity.
		month.findViewById(R.id.nextMonth).performClick();
		assertTrue(month.isFinishing());
		CustomAppointmentsMonthActivity next = TestApp.next(CustomAppointmentsMonthActivity.class);
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(date(monthStart.plusMonths(1))),
				((TextView) next.findViewById(R.id.displayMonth)).getText().toString());
		next.findViewById(R.id.lastMonth).performClick();
		CustomAppointmentsMonthActivity back = TestApp.next(CustomAppointmentsMonthActivity.class);
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(date(monthStart)),
				((TextView) back.findViewById(R.id.displayMonth)).getText().toString());

		CustomAppointmentsMonthView view = (CustomAppointmentsMonthView) back.findViewById(R.id.customAppointmentsMonthView);
		loaded(view);
		LocalDate tomorrow = store.today.plusDays(1);
		// cellDatesArray and rectArray share indexes, so the date's position gives its cell
		// rectangle.
		RectF cell = view.rectArray[view.cellDatesArray.indexOf(ApiServer.fmt(tomorrow))];
		TestApp.tap(view, cell.centerX(), cell.centerY());
		CustomAppointmentsDayActivity opened = TestApp.next(CustomAppointmentsDayActivity.class);
		assertEquals(shown(tomorrow), ((TextView) opened.findViewById(R.id.displayDate)).getText().toString());

		// from the next month, view today reopens this month from its first day
		TestApp.pick(opened, R.id.viewMonth);
		TestApp.next(CustomAppointmentsMonthActivity.class).findViewById(R.id.nextMonth).performClick();
		TestApp.pick(TestApp.next(CustomAppointmentsMonthActivity.class), R.id.viewToday);
		CustomAppointmentsMonthActivity today = TestApp.next(CustomAppointmentsMonthActivity.class);
		// viewToday stores the first day of the current month as currentMonth.
		assertEquals(ApiServer.fmt(monthStart), RuntimeEnvironment.getApplication()
				.getSharedPreferences("loginPrefs", 0).getString("currentMonth", ""));
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(date(monthStart)),
				((TextView) today.findViewById(R.id.displayMonth)).getText().toString());
	}

	private CustomAppointmentsListView loaded(CustomAppointmentsListActivity list) {
		// The layout id is spelled this way, so the lookup uses it as it stands.
		final CustomAppointmentsListView view = (CustomAppointmentsListView) list.findViewById(R.id.customAppoinmentsListView);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for at least one rectangle, so it only returns for a range with
				// appointments.
				return view.rectArray != null && view.rectArray.length > 0;
			}
		});
		return view;
	}

	private TestApp.Drawn loaded(final CustomAppointmentsMonthView view) {
		// A one-slot array holds the latest drawing, because the anonymous Callable can only
		// capture final locals.
		final TestApp.Drawn[] drawn = new TestApp.Drawn[1];
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each check draws again, and the drawing that first contains a bar is returned.
				drawn[0] = TestApp.draw(view);
				return drawn[0].fills.contains(BAR);
			}
		});
		return drawn[0];
	}

	/** The logged-in staff member as a view-only user, strict or not. */
	private static void viewOnly(String strict) {
		// accessType "v" goes to loginPrefs and the strict flag to apPreferences; commit writes
		// them before the next screen reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0).edit().putString("accessType", "v").commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("apPreferences", 0).edit()
				.putString("view_only_strict", strict).commit();
	}

	private void add(LocalDate date, String customer, String service) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("employee_id", "11");
		fields.put("c_id", "101");
		fields.put("customer_id", customer);
		// Only customer 1006 gets pet 2004, which gives the "(Polly)" label checked above.
		fields.put("pet_id", customer.equals("1006") ? "2004" : "0");
		fields.put("service_id", service);
		fields.put("status_id", "1");
		synchronized (store) {
			// Runs under the store's lock, like every other store edit in these tests.
			store.addAppointment(1, date, 600, 660, fields);
		}
	}

	private static Date date(LocalDate date) {
		// Start of the day in the default zone, so formatting shows the same calendar day.
		return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private static String shown(LocalDate date) {
		return new SimpleDateFormat("EEE, MMM dd, yyyy").format(date(date));
	}
}
