/*
 * Robolectric tests drive the MAPTS list and month screens against a stub API server that starts
 * before each test and stops after it. Each test logs in, opens the day screen and picks the list
 * or month menu item. It then waits until the screen has loaded: for the list, until the view
 * holds slot rectangles; for the month, until the fetching dialog hides. Taps land on rectangles
 * taken from the view's public arrays, and the tests check stored preferences, the next activity
 * or the intent extras. Expected values come from today's date and from the store's hours and
 * slots for provider 13 at location 101, so the checks follow the real calendar.
 */
package com.ixlezo.ixlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixlezo.ixlezo.Fragments.CustomMAPTSDayFragment;
import com.ixlezo.ixlezo.Views.CustomMAPTSListView;
import com.ixlezo.ixlezo.Views.CustomMAPTSMonthView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import apistub.ApiServer;
import apistub.ApiStore;

@RunWith(RobolectricTestRunner.class)
public class MaptsListMonthTest {
	/**
	 * Expected fill colors, in ARGB form, for bars drawn inside a month cell; the tests also
	 * expect 0 for bars painted with a zero color.
	 */
	private static final int GREY = 0xFFA8A8A8, BLUE = 0xFF0000FF;
	private ApiStore store;
	/**
	 * Both dates are captured once per test instance; the list's divider dates are expected to
	 * stop at whichever comes first, the month's end or lastDay.
	 */
	private LocalDate today = LocalDate.now(), lastDay = today.plusDays(60);
	private SharedPreferences loginPrefs;

	@Before
	public void setUp() throws Exception {
		// The store is kept so that tests can change preferences and access type before logging
		// in, and can compute expected hours and slots.
		store = TestApp.startServer().getStore();
		// Mode 0 is Context.MODE_PRIVATE; the tests read the screens' currentDate, currentMonth
		// and staff or room ids from this file.
		loginPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0);
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void listShowsSlotsUnderDateDividersScrolledToToday() {
		CustomMAPTSListActivity list = openList();
		CustomMAPTSListView view = listView(list);
		List<String> dates = new ArrayList<String>();
		// Expected dividers run from the 1st through this end date, one per day; for example,
		// today Mar 10 gives Mar 1 through Mar 31, 31 entries.
		LocalDate end = min(today.withDayOfMonth(today.lengthOfMonth()), lastDay);
		for (LocalDate d = today.withDayOfMonth(1); !d.isAfter(end); d = d.plusDays(1)) {
			dates.add(ApiServer.fmt(d));
		}
		assertEquals(dates, view.dividerDatesArray);

		List<String> texts = TestApp.drawnTexts(view);
		// The first and last drawn texts are the navigation rows that sit around the day sections.
		assertEquals("Prior Month's Appointments", texts.get(0));
		assertEquals("Next Month's Appointments", texts.get(texts.size() - 1));
		int open = open(today);
		List<String> expected = new ArrayList<String>();
		// Each of the five slots adds a "start - end " text and then its label; start moves up 60
		// per slot, so the fifth slot starts at open + 240, the value assertCreateOpensOn expects.
		for (String label : Arrays.asList("2 / 4", "2 / 4", "Reserved", "4 / 4", "0 / 4")) {
			expected.add(ApiServer.time(open) + " - " + ApiServer.time(open + 60) + " ");
			expected.add(label);
			open += 60;
		}
		// The ten texts after today's divider are the five time and label pairs.
		int divider = texts.indexOf(today.format(DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy", Locale.US)));
		assertEquals(expected, texts.subList(divider + 1, divider + 11));

		assertTrue(view.scrollToPosition > 0);
		ScrollView scroll = (ScrollView) list.findViewById(R.id.customMAPTSListScrollView);
		// A ScrollView cannot scroll past content height minus its own height, so the requested
		// position is clamped to that range before the comparison.
		assertEquals(Math.min(view.scrollToPosition, view.getHeight() - scroll.getHeight()), scroll.getScrollY());
	}

	@Test
	public void priorAndNextMonthRowsExtendTheList() {
		CustomMAPTSListActivity list = openList();
		// navRectArray[0] is the prior month row; tapping it finishes this list and starts a new
		// one.
		TestApp.tap(listView(list), listView(list).navRectArray[0]);
		assertTrue(list.isFinishing());
		list = waitForList(TestApp.next(CustomMAPTSListActivity.class));
		LocalDate first = today.withDayOfMonth(1).minusMonths(1);
		assertEquals(ApiServer.fmt(first), listView(list).dividerDatesArray.get(0));

		// The next month row keeps the earlier start, so the list then spans three months and
		// still ends at min(next month's end, lastDay).
		TestApp.tap(listView(list), listView(list).navRectArray[1]);
		list = waitForList(TestApp.next(CustomMAPTSListActivity.class));
		LocalDate next = today.withDayOfMonth(1).plusMonths(1);
		List<String> dates = listView(list).dividerDatesArray;
		assertEquals(ApiServer.fmt(first), dates.get(0));
		assertEquals(ApiServer.fmt(min(next.withDayOfMonth(next.lengthOfMonth()), lastDay)), dates.get(dates.size() - 1));
	}

	@Test
	public void dividerOpensThatDay() {
		CustomMAPTSListActivity list = openList();
		LocalDate other = otherDay(list);
		// A divider tap stores its date as currentDate and then opens the day screen, whose header
		// shows that date.
		TestApp.tap(listView(list), divider(list, other));
		assertEquals(ApiServer.fmt(other), loginPrefs.getString("currentDate", ""));
		CustomMAPTSDayActivity day = TestApp.next(CustomMAPTSDayActivity.class);
		assertEquals(other.format(DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy", Locale.US)),
				((TextView) day.findViewById(R.id.displayDate)).getText().toString());
	}

	@Test
	public void freeSlotOfAnotherDayOffersCreateOnThatDay() {
		CustomMAPTSListActivity list = openList();
		LocalDate other = otherDay(list);
		// A free slot tap asks for Appointment or Reserve first; picking Appointment starts the
		// create screen for that day.
		TestApp.tap(listView(list), freeSlot(list, other));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Appointment or Reserve", shadowOf(choice).getTitle().toString());
		TestApp.choose("Appointment");
		assertCreateOpensOn(other);
	}

	@Test
	public void withQuickReserveOffAFreeSlotOfAnotherDayOpensCreateOnThatDay() {
		// With this preference the choice dialog is skipped and the create screen opens directly.
		store.preferences.put("quick_reserve_off", "yes");
		CustomMAPTSListActivity list = openList();
		LocalDate other = otherDay(list);
		TestApp.tap(listView(list), freeSlot(list, other));
		assertCreateOpensOn(other);
	}

	@Test
	public void strictViewOnlyUserTapsASlotThenADividerOpensThatDay() {
		store.accessType = "v";
		store.preferences.put("view_only_strict", "yes");
		CustomMAPTSListActivity list = openList();
		LocalDate other = otherDay(list);
		// The slot tap comes first so that the divider tap after it must still reach the day
		// screen for this view-only user.
		TestApp.tap(listView(list), freeSlot(list, other));
		TestApp.tap(listView(list), divider(list, other));
		assertEquals(ApiServer.fmt(other), loginPrefs.getString("currentDate", ""));
		TestApp.next(CustomMAPTSDayActivity.class);
	}

	@Test
	public void listResumedOfflineEmptiesAndTakesNoTapOnItsOldSlots() {
		TestApp.pick(TestApp.logIn("mapts", "mapts123", CustomMAPTSDayActivity.class), R.id.viewList);
		// Building the list from the day screen's intent under its own controller lets the test
		// pause, stop and resume it.
		ActivityController<CustomMAPTSListActivity> controller = Robolectric.buildActivity(CustomMAPTSListActivity.class,
				TestApp.nextIntent(CustomMAPTSListActivity.class)).setup();
		CustomMAPTSListActivity list = waitForList(controller.get());
		// The slot rectangle is captured while online and reused after the list comes back without
		// a network.
		RectF slot = freeSlot(list, otherDay(list));
		controller.pause().stop();
		// A null active network makes the connectivity manager report that the device is offline.
		shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		controller.restart().resume();
		TestApp.settle();
		TestApp.tap(listView(list), slot);
		// Once resumed offline, the list holds no slot rectangles, so the earlier tap lands on
		// nothing.
		assertEquals(0, listView(list).rectArray.length);
	}

	@Test
	public void aStaffUserCancellingARoomChoiceIsStillOfferedNoStaffChange() {
		store.accessType = "u";
		CustomMAPTSDayActivity day = TestApp.logIn("mapts", "mapts123", CustomMAPTSDayActivity.class);
		// The same check runs on the day screen and then on the list screen.
		assertCancelledRoomOffersNoStaff(day);
		TestApp.pick(day, R.id.viewList);
		assertCancelledRoomOffersNoStaff(waitForList(TestApp.next(CustomMAPTSListActivity.class)));
	}

	@Test
	public void monthShowsTheGridWithABarPerDay() {
		CustomMAPTSMonthActivity month = openMonth();
		assertEquals(today.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)),
				((TextView) month.findViewById(R.id.displayMonth)).getText().toString());
		CustomMAPTSMonthView view = (CustomMAPTSMonthView) month.findViewById(R.id.customMAPTSMonthView);
		final List<Object[]> rects = new ArrayList<Object[]>();
		// The canvas records each drawRect call; the rect is copied so that the view's later reuse
		// of one RectF cannot change the recorded values.
		view.draw(new Canvas() {
			@Override
			public void drawRect(RectF rect, Paint paint) {
				rects.add(new Object[] {new RectF(rect), paint.getColor()});
			}
		});
		// The grid's first cell is the Sunday on or before the month's 1st.
		LocalDate sunday = today.withDayOfMonth(1);
		while (sunday.getDayOfWeek() != DayOfWeek.SUNDAY) {
			sunday = sunday.minusDays(1);
		}
		assertEquals(ApiServer.fmt(sunday), view.cellDatesArray.get(0));
		assertTrue(view.daysOffArray.isEmpty());

		RectF cell = view.rectArray[view.cellDatesArray.indexOf(ApiServer.fmt(today))];
		List<Object[]> bar = new ArrayList<Object[]>();
		for (Object[] drawn : rects) {
			RectF rect = (RectF) drawn[0];
			// Day bars are the 10-wide rectangles inside today's cell; the 0.01 tolerance absorbs
			// float rounding.
			if (cell.contains(rect) && Math.abs(rect.width() - 10) < 0.01) {
				bar.add(drawn);
			}
		}
		// Bars are sorted top to bottom so that their colors line up with the day's slots in
		// order.
		Collections.sort(bar, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				return Float.compare(((RectF) a[0]).top, ((RectF) b[0]).top);
			}
		});
		List<Integer> colors = new ArrayList<Integer>();
		for (Object[] drawn : bar) {
			colors.add((Integer) drawn[1]);
		}
		// The first four slots have set colors, and every further slot of the day is expected to
		// draw with color 0.
		List<Integer> expected = new ArrayList<Integer>(Arrays.asList(0, 0, GREY, BLUE));
		while (expected.size() < store.slots(store.providers.get(13), today, 101).size()) {
			expected.add(0);
		}
		assertEquals(expected, colors);

		// a further draw of the same grid shows the same 42 dates and bars
		List<String> dates = new ArrayList<String>(view.cellDatesArray);
		TestApp.Drawn first = TestApp.draw(view);
		TestApp.Drawn again = TestApp.draw(view);
		// Six weeks of seven days give the 42 cells.
		assertEquals(42, view.cellDatesArray.size());
		assertEquals(dates, view.cellDatesArray);
		assertEquals(first.texts, again.texts);
		assertEquals(first.fills, again.fills);
	}

	@Test
	public void monthArrowsChangeTheMonthAndACellOpensThatDay() {
		CustomMAPTSMonthActivity month = openMonth();
		// The arrow finishes this month screen and starts a new one for the next month.
		month.findViewById(R.id.nextMonth).performClick();
		assertTrue(month.isFinishing());
		month = waitForMonth(TestApp.next(CustomMAPTSMonthActivity.class));
		assertEquals(shownMonth(today.plusMonths(1)), shownMonth(month));
		month.findViewById(R.id.lastMonth).performClick();
		month = waitForMonth(TestApp.next(CustomMAPTSMonthActivity.class));
		assertEquals(shownMonth(today), shownMonth(month));

		CustomMAPTSMonthView view = (CustomMAPTSMonthView) month.findViewById(R.id.customMAPTSMonthView);
		// The view is drawn so that rectArray holds the cell positions before the tap.
		TestApp.drawnTexts(view);
		LocalDate tomorrow = today.plusDays(1);
		// Tomorrow is always in the grid: 42 cells from the Sunday before the 1st reach at least
		// four days past the month's end.
		TestApp.tap(view, view.rectArray[view.cellDatesArray.indexOf(ApiServer.fmt(tomorrow))]);
		assertEquals(ApiServer.fmt(tomorrow), loginPrefs.getString("currentDate", ""));
		CustomMAPTSDayActivity day = TestApp.next(CustomMAPTSDayActivity.class);
		assertEquals(tomorrow.format(DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy", Locale.US)),
				((TextView) day.findViewById(R.id.displayDate)).getText().toString());
	}

	@Test
	public void viewTodayReopensThisMonthFromItsFirstDay() {
		CustomMAPTSMonthActivity month = openMonth();
		month.findViewById(R.id.nextMonth).performClick();
		month = waitForMonth(TestApp.next(CustomMAPTSMonthActivity.class));
		TestApp.pick(month, R.id.viewToday);
		month = waitForMonth(TestApp.next(CustomMAPTSMonthActivity.class));
		// View Today stores the first day of today's month as currentMonth before reopening.
		assertEquals(ApiServer.fmt(today.withDayOfMonth(1)), loginPrefs.getString("currentMonth", ""));
		assertEquals(shownMonth(today), shownMonth(month));
	}

	@Test
	public void monthsOwnDialogsChangeTheStaffOrRoom() {
		CustomMAPTSMonthActivity month = openMonth();
		TestApp.pick(month, R.id.changeStaff);
		AlertDialog staff = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Staff Selection", shadowOf(staff).getTitle().toString());
		TestApp.choose("Bob");
		month = waitForMonth(TestApp.next(CustomMAPTSMonthActivity.class));
		assertEquals("Bob", month.getTitle().toString());
		// After switching to Bob, the only days off the grid reports are the Sundays of this
		// month.
		assertEquals(daysOf(today, DayOfWeek.SUNDAY), monthView(month).daysOffArray);

		TestApp.pick(month, R.id.changeRoom);
		TestApp.choose("Room B");
		month = waitForMonth(TestApp.next(CustomMAPTSMonthActivity.class));
		assertEquals("Room B", month.getTitle().toString());
		// Choosing Room B stores its id together with the name of the id field that goes with
		// rooms.
		assertEquals("22", loginPrefs.getString("staffOrRoomsId", ""));
		assertEquals("room_id", loginPrefs.getString("staffOrRoomsIdName", ""));
	}

	@Test
	public void monthsOwnDialogsChangeTheLocationThenItsStaff() {
		CustomMAPTSMonthActivity month = openMonth();
		TestApp.pick(month, R.id.changeLocation);
		TestApp.choose("Uptown");
		// After a location is picked, a Staff or Rooms choice follows, and then the staff list for
		// that location.
		AlertDialog staffOrRooms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Staff or Rooms", shadowOf(staffOrRooms).getTitle().toString());
		TestApp.choose("Staff");
		TestApp.choose("Tom");
		month = waitForMonth(TestApp.next(CustomMAPTSMonthActivity.class));
		assertEquals("Tom", month.getTitle().toString());
		assertEquals("102", loginPrefs.getString("locationId", ""));
		assertEquals("Uptown", loginPrefs.getString("locationName", ""));
		List<String> weekends = new ArrayList<String>(daysOf(today, DayOfWeek.SATURDAY));
		weekends.addAll(daysOf(today, DayOfWeek.SUNDAY));
		// Saturdays and Sundays are merged and sorted so they can be compared as one list.
		Collections.sort(weekends);
		assertEquals(weekends, monthView(month).daysOffArray);
	}

	private CustomMAPTSListActivity openList() {
		// The mapts login lands on the day screen, whose menu opens the list.
		CustomMAPTSDayActivity day = TestApp.logIn("mapts", "mapts123", CustomMAPTSDayActivity.class);
		TestApp.pick(day, R.id.viewList);
		return waitForList(TestApp.next(CustomMAPTSListActivity.class));
	}

	private CustomMAPTSMonthActivity openMonth() {
		CustomMAPTSDayActivity day = TestApp.logIn("mapts", "mapts123", CustomMAPTSDayActivity.class);
		TestApp.pick(day, R.id.viewMonth);
		return waitForMonth(TestApp.next(CustomMAPTSMonthActivity.class));
	}

	private static CustomMAPTSDayFragment dayFragment(CustomMAPTSDayActivity day) {
		return (CustomMAPTSDayFragment) day.getSupportFragmentManager().findFragmentById(R.id.custom_mapts_day_fragment);
	}

	private static CustomMAPTSListView listView(CustomMAPTSListActivity list) {
		return (CustomMAPTSListView) list.findViewById(R.id.customMAPTSListView);
	}

	private static CustomMAPTSMonthView monthView(CustomMAPTSMonthActivity month) {
		return (CustomMAPTSMonthView) month.findViewById(R.id.customMAPTSMonthView);
	}

	/**
	 * The list counts as loaded once its view holds at least one slot rectangle; settle then lets
	 * the pending work finish, such as the scroll.
	 */
	private static CustomMAPTSListActivity waitForList(final CustomMAPTSListActivity list) {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return listView(list).rectArray != null && listView(list).rectArray.length > 0;
			}
		});
		TestApp.settle();
		return list;
	}

	private static CustomMAPTSMonthActivity waitForMonth(CustomMAPTSMonthActivity month) {
		// The latest dialog at call time is taken as the fetching dialog, and the poll waits until
		// it is no longer showing.
		final Dialog fetching = ShadowDialog.getLatestDialog();
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !fetching.isShowing();
			}
		});
		return month;
	}

	private static String shownMonth(CustomMAPTSMonthActivity month) {
		return ((TextView) month.findViewById(R.id.displayMonth)).getText().toString();
	}

	private static String shownMonth(LocalDate date) {
		return date.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US));
	}

	private int open(LocalDate date) {
		// The first value of the hours array for provider 13 at location 101 is used as the day's
		// opening time.
		return store.hours(store.providers.get(13), date, 101)[0];
	}

	private static LocalDate min(LocalDate a, LocalDate b) {
		return a.isBefore(b) ? a : b;
	}

	private static List<String> daysOf(LocalDate inMonth, DayOfWeek weekday) {
		List<String> days = new ArrayList<String>();
		// Walks from the 1st while the month stays the same and keeps the dates that fall on the
		// given weekday.
		for (LocalDate d = inMonth.withDayOfMonth(1); d.getMonth() == inMonth.getMonth(); d = d.plusDays(1)) {
			if (d.getDayOfWeek() == weekday) {
				days.add(ApiServer.fmt(d));
			}
		}
		return days;
	}

	/** A listed day other than the current one: tomorrow, or yesterday at a month's end. */
	private static LocalDate otherDay(CustomMAPTSListActivity list) {
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		return listView(list).dividerDatesArray.contains(ApiServer.fmt(tomorrow)) ? tomorrow : tomorrow.minusDays(2);
	}

	private static RectF divider(CustomMAPTSListActivity list, LocalDate date) {
		CustomMAPTSListView view = listView(list);
		return view.dividerRectArray[view.dividerDatesArray.indexOf(ApiServer.fmt(date))];
	}

	/** The day's fifth slot, free in the seeded days. */
	private static RectF freeSlot(CustomMAPTSListActivity list, LocalDate date) {
		// Rows are taken as equal in height below the divider, so the fifth row starts four
		// heights below it; for example, a divider bottom of 200 with rows of height 50 gives the
		// first rect whose top is at least 400.
		float top = divider(list, date).bottom;
		for (RectF rect : listView(list).rectArray) {
			if (rect.top >= top + 4 * rect.height()) {
				return rect;
			}
		}
		// Fails the test if the day has fewer than five rows below its divider.
		throw new AssertionError("no slot after " + date);
	}

	private static void assertCancelledRoomOffersNoStaff(final Activity screen) {
		TestApp.pick(screen, R.id.changeRoom);
		// Cancelling the room dialog must leave the menu without a staff choice; TestApp.pick
		// throws AssertionError with this message when an item is not offered.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		AssertionError refused = assertThrows(AssertionError.class, new ThrowingRunnable() {
			public void run() {
				TestApp.pick(screen, R.id.changeStaff);
			}
		});
		assertEquals("menu item not offered: changeStaff", refused.getMessage());
	}

	private void assertCreateOpensOn(LocalDate date) {
		Intent create = TestApp.nextIntent(AppointmentCreateActivity.class);
		assertEquals(ApiServer.fmt(date), create.getStringExtra("currentDate"));
		// The -1 default makes a missing startTime fail the check; the 240 matches the fifth
		// hourly slot.
		assertEquals(open(date) + 240, create.getIntExtra("startTime", -1));
	}
}
