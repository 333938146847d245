/*
 * Robolectric tests drive the staff day screen of appointments against an in-process API stub
 * whose store each test can edit. setUp starts the stub server, logs in as staff on the day screen
 * and waits for the first load. tearDown stops the server, so edits to the store stay inside one
 * test. Navigation is checked the same way each time: the current activity finishes, TestApp.next
 * yields its replacement, and that one is loaded and drawn before assertions. Drawn output is
 * compared as label texts and as fill colours, and block() and blocks() pick out appointment
 * rectangles by their alpha of 159.
 */
package com.ixlezo.ixlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixlezo.ixlezo.Objects.AppointmentStatusTypes;
import com.ixlezo.ixlezo.Views.CustomAppointmentsDayView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import apistub.ApiStore;

@RunWith(RobolectricTestRunner.class)
public class AppointmentsDayTest {
	/**
	 * The tests hold this object's monitor while editing or reading records that the running
	 * server also serves.
	 */
	private ApiStore store;
	private CustomAppointmentsDayActivity day;

	@Before
	public void setUp() throws Exception {
		store = TestApp.startServer().getStore();
		day = TestApp.logInStaff(CustomAppointmentsDayActivity.class);
		// Waits for the first load, so every test begins from a day screen whose rectangles
		// already exist.
		TestApp.loaded(day);
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void dayShowsTheStaffMembersAppointmentsAtTheLocationColouredByStatus() {
		// At location 101 the day holds two appointments and one reserved block.
		TestApp.Drawn drawn = TestApp.draw(TestApp.loaded(day));
		assertEquals(shown(store.today), ((TextView) day.findViewById(R.id.displayDate)).getText().toString());
		assertEquals("Jane", day.getTitle().toString());
		assertTrue(drawn.texts.containsAll(Arrays.asList("Brown, Peter - Haircut", "Doe, John - Color", "Reserved: Lunch break")));
		// the Uptown appointment of the day is left out
		assertFalse(drawn.texts.contains("Chen, Mei - Haircut"));
		// Blocks are compared in paint order: the two green status blocks come first, then the
		// grey reserved block.
		assertEquals(Arrays.asList(block("#2E8B57"), block("#2E8B57"), block("#999999")), blocks(drawn));
	}

	@Test
	public void arrowsAndTodayMoveBetweenDays() {
		day.findViewById(R.id.tomorrow).performClick();
		// The arrow does not redraw in place; it closes this screen and starts a new day screen
		// for the next date.
		assertTrue(day.isFinishing());
		CustomAppointmentsDayActivity tomorrow = TestApp.next(CustomAppointmentsDayActivity.class);
		TestApp.Drawn drawn = TestApp.draw(TestApp.loaded(tomorrow));
		assertEquals(shown(store.today.plusDays(1)), ((TextView) tomorrow.findViewById(R.id.displayDate)).getText().toString());
		assertTrue(drawn.texts.contains("Doe, John - Haircut (Rex)"));
		// Tomorrow's only appointment block is the blue one.
		assertEquals(block("#3366CC"), (int) blocks(drawn).get(0));

		// Two presses of the back arrow go tomorrow to today, then today to yesterday, and each
		// press opens a new activity.
		tomorrow.findViewById(R.id.yesterday).performClick();
		CustomAppointmentsDayActivity back = TestApp.next(CustomAppointmentsDayActivity.class);
		back.findViewById(R.id.yesterday).performClick();
		CustomAppointmentsDayActivity yesterday = TestApp.next(CustomAppointmentsDayActivity.class);
		drawn = TestApp.draw(TestApp.loaded(yesterday));
		assertEquals(shown(store.today.minusDays(1)), ((TextView) yesterday.findViewById(R.id.displayDate)).getText().toString());
		// Yesterday shows grey and red status blocks plus the grey reserved block.
		assertEquals(Arrays.asList(block("#808080"), block("#B22222"), block("#999999")), blocks(drawn));

		// The viewToday menu item returns to store.today from any shown date.
		TestApp.pick(yesterday, R.id.viewToday);
		CustomAppointmentsDayActivity today = TestApp.next(CustomAppointmentsDayActivity.class);
		drawn = TestApp.draw(TestApp.loaded(today));
		assertEquals(shown(store.today), ((TextView) today.findViewById(R.id.displayDate)).getText().toString());
		assertTrue(drawn.texts.contains("Doe, John - Color"));
	}

	@Test
	public void refreshFetchesTheDayAgain() {
		// The appointment is added after the screen has loaded, so only a refetch can show it.
		addAnnsHaircuts(1);
		TestApp.pick(day, R.id.refresh);
		assertTrue(day.isFinishing());
		TestApp.Drawn drawn = TestApp.draw(TestApp.loaded(TestApp.next(CustomAppointmentsDayActivity.class)));
		assertTrue(drawn.texts.contains("Roe, Ann - Haircut"));
		// Index 3 is the block after the three from setUp, and status 3 paints orange.
		assertEquals(block("#FF8C00"), (int) blocks(drawn).get(3));
	}

	@Test
	public void manyAppointmentsAtOneTimeDrawSideBySide() {
		// Forty appointments that share the same half hour, plus the three already there, give 43
		// rectangles; the draw must keep a block for every one of them.
		addAnnsHaircuts(40);
		TestApp.pick(day, R.id.refresh);
		CustomAppointmentsDayView view = TestApp.loaded(TestApp.next(CustomAppointmentsDayActivity.class));
		assertEquals(43, view.rectArray.length);
		assertEquals(43, blocks(TestApp.draw(view)).size());
	}

	@Test
	public void refreshAllDataReloadsTheStoredDataAndStays() {
		// Renames an entry of the stored status-type table under the store's lock, so the reload
		// has a visible change to bring back.
		synchronized (store) {
			store.statusTypes[2][1] = "Arrived";
		}
		TestApp.pick(day, R.id.refreshAllData);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the lookup tables load in a background task of their own after the reply
				return "All Data Refreshed".equals(ShadowToast.getTextOfLatestToast())
						&& AppointmentStatusTypes.getAppointmentStatusTypes(day).contains("Arrived");
			}
		});
		// Unlike refresh, refreshAllData keeps the same activity open.
		assertFalse(day.isFinishing());
	}

	@Test
	public void longPressAndStatusChoiceStoresTheStatusAndRecoloursTheBlock() {
		CustomAppointmentsDayView view = TestApp.loaded(day);
		// This is the second appointment rectangle; the check further down shows that its record
		// is John's Color appointment.
		RectF rect = view.rectArray[1];
		long now = SystemClock.uptimeMillis();
		// The press is held 1000 ms on the main looper before release, well past the platform's
		// long-press timeout, so the view sees a long press rather than a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
		TestApp.choose("Checked In");
		// Looks up the record for provider 11, today to today, 101 and 1001, which is what the
		// long-pressed block showed.
		final ApiStore.Appointment johnsColor = store.find(store.providers.get(11), store.today, store.today, 101, 1001).get(0);
		// The status is written by the server, so the test waits under the store's lock until the
		// record reads "3".
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (store) {
					return johnsColor.get("status_id").equals("3");
				}
			}
		});
		// Saving the status reopens the day screen; its second block is now orange, the colour of
		// status 3.
		TestApp.Drawn drawn = TestApp.draw(TestApp.loaded(TestApp.next(CustomAppointmentsDayActivity.class)));
		assertEquals("Appointment Updated", ShadowToast.getTextOfLatestToast());
		assertTrue(day.isFinishing());
		assertEquals(Arrays.asList(block("#2E8B57"), block("#FF8C00"), block("#999999")), blocks(drawn));
	}

	@Test
	public void changingStaffOrRoomReloadsTheScreenForTheChoiceAndClosesTheOldOne() {
		// Choosing a staff member closes this screen and opens a new one titled with that member.
		TestApp.pick(day, R.id.changeStaff);
		TestApp.choose("Maria");
		assertTrue(day.isFinishing());
		CustomAppointmentsDayActivity marias = TestApp.next(CustomAppointmentsDayActivity.class);
		assertEquals("Maria", marias.getTitle().toString());
		CustomAppointmentsDayView view = TestApp.loaded(marias);
		// Maria is provider 13; the screen draws one rectangle per appointment that find returns
		// for her today at 101.
		assertEquals(store.find(store.providers.get(13), store.today, store.today, 101, 0).size(), view.rectArray.length);
		assertTrue(TestApp.draw(view).texts.contains("Doe, John - Group Class (Emma Doe)"));

		TestApp.pick(marias, R.id.changeRoom);
		TestApp.choose("Room A");
		assertTrue(marias.isFinishing());
		CustomAppointmentsDayActivity roomA = TestApp.next(CustomAppointmentsDayActivity.class);
		// Picking a room saves "room_id" as the id name, so later loads ask for the room's
		// appointments rather than a staff member's.
		SharedPreferences loginPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0);
		assertEquals("room_id", loginPrefs.getString("staffOrRoomsIdName", ""));
		assertEquals("Room A", roomA.getTitle().toString());
		// labels() keeps only appointment labels, so this proves Room A shows exactly one
		// appointment.
		assertEquals(Arrays.asList("Brown, Peter - Haircut"), labels(TestApp.draw(TestApp.loaded(roomA))));
	}

	@Test
	public void changingLocationAsksForStaffOrRoomThereAndReloads() {
		// A change of location runs three dialogs in order: the location, then staff or room, then
		// the member.
		TestApp.pick(day, R.id.changeLocation);
		TestApp.choose("Uptown");
		TestApp.choose("Staff");
		TestApp.choose("Jane");
		assertTrue(day.isFinishing());
		CustomAppointmentsDayActivity uptown = TestApp.next(CustomAppointmentsDayActivity.class);
		SharedPreferences loginPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0);
		// Uptown is stored as location id "102".
		assertEquals("102", loginPrefs.getString("locationId", ""));
		assertEquals("Jane", uptown.getTitle().toString());
		// The Uptown day shows only the appointment that the first test found left out of the
		// Downtown day.
		assertEquals(Arrays.asList("Chen, Mei - Haircut"), labels(TestApp.draw(TestApp.loaded(uptown))));
	}

	@Test
	public void aStatusDialogStaysOnRotation() {
		ActivityController<CustomAppointmentsDayActivity> shown = statusDialogOverADay();
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		// recreate acts as a configuration change; the dialog must come back as a new instance
		// that is showing.
		shown.recreate();
		TestApp.settle();
		Dialog after = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(after != before && after.isShowing());
		TestApp.choose("Checked In");
		// The restored dialog still submits the status.
		TestApp.waitForToast("Appointment Updated");
	}

	@Test
	public void aStatusDialogLeftOpenWhenTheAppIsKilledIsDroppedOnRestore() {
		ActivityController<CustomAppointmentsDayActivity> shown = statusDialogOverADay();
		Bundle state = new Bundle();
		// Saves state and then tears the activity down as a killed process would, before
		// rebuilding it from the same intent and bundle.
		shown.saveInstanceState(state).pause().stop().destroy();
		CustomAppointmentsDayActivity restored = Robolectric.buildActivity(CustomAppointmentsDayActivity.class,
				shown.getIntent()).setup(state).get();
		TestApp.settle();
		// No dialog fragment survives the restore, yet the day still loads all three appointments.
		assertEquals(null, restored.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertEquals(3, TestApp.loaded(restored).rectArray.length);
	}

	/** Adds Ann's haircuts (status 3) today from 17:00 to 17:30. */
	private void addAnnsHaircuts(int count) {
		// Times 1020 and 1050 are minutes after midnight, 17 × 60 = 1020 and 1020 + 30 = 1050.
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("employee_id", "11");
		fields.put("c_id", "101");
		fields.put("customer_id", "1002");
		fields.put("service_id", "31");
		fields.put("status_id", "3");
		synchronized (store) {
			for (int i = 0; i < count; i++) {
				store.addAppointment(1, store.today, 1020, 1050, fields);
			}
		}
	}

	/**
	 * Refreshes first so that the test holds an ActivityController for the day screen, which
	 * recreate and saveInstanceState need; then it long-presses the second block and checks that
	 * the status dialog is showing.
	 */
	private ActivityController<CustomAppointmentsDayActivity> statusDialogOverADay() {
		TestApp.pick(day, R.id.refresh);
		ActivityController<CustomAppointmentsDayActivity> shown = TestApp.nextScreen(CustomAppointmentsDayActivity.class);
		CustomAppointmentsDayView view = TestApp.loaded(shown.get());
		RectF rect = view.rectArray[1];
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shown;
	}

	private static String shown(LocalDate date) {
		// Takes the start of the day in the default zone, so the Date falls on the same calendar
		// day as the LocalDate.
		Date d = Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
		// Builds the same text as the screen's date header.
		return new SimpleDateFormat("EEE, MMM dd, yyyy").format(d);
	}

	private static int block(String hex) {
		// The screen paints each block as its status colour at alpha 159; for example "#2E8B57"
		// becomes argb(159, 46, 139, 87).
		int colour = Color.parseColor(hex);
		return Color.argb(159, Color.red(colour), Color.green(colour), Color.blue(colour));
	}

	private static List<Integer> blocks(TestApp.Drawn drawn) {
		// Keeps only fills with alpha 159, dropping every other fill drawn, and keeps them in
		// paint order.
		List<Integer> blocks = new ArrayList<Integer>();
		for (int fill : drawn.fills) {
			if (Color.alpha(fill) == 159) {
				blocks.add(fill);
			}
		}
		return blocks;
	}

	private static List<String> labels(TestApp.Drawn drawn) {
		// Appointment labels have the form "Last, First - Service"; texts without " - ", such as
		// "Reserved: Lunch break", are dropped.
		List<String> labels = new ArrayList<String>();
		for (String text : drawn.texts) {
			if (text.contains(" - ")) {
				labels.add(text);
			}
		}
		return labels;
	}
}
