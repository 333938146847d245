/*
 * Exercises the appointment create and update forms against a local API server after a staff
 * login. Forms are opened from the day screen's menu, a free-time tap or a block's edit item;
 * their spinners are driven by label and their pickers run as separate activities whose finishing
 * result is fed back to the form with receiveResult. Saves are checked in the store, read under
 * its lock after waiting for the count or the form to finish, and then on the refreshed day
 * screen.
 */
package com.ixlezo.ixlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlezo.ixlezo.Adapters.ItemSelectedAdapter;
import com.ixlezo.ixlezo.Adapters.TitleSubtitleAdapter;
import com.ixlezo.ixlezo.Views.CustomAppointmentsDayView;
import com.ixlezo.ixlezo.Views.CustomCustomerListView;
import com.ixlezo.ixlezo.Views.CustomPetsChildrenListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import apistub.ApiServer;
import apistub.ApiStore;

@RunWith(RobolectricTestRunner.class)
public class AppointmentFormsTest {
	// form field ids, as the create and update screens number them
	private static final int CUSTOMER = 0, STAFF = 1, LOCATION = 2, ROOM = 3, SERVICE = 4, ADDONS = 5, DURATION = 6,
			PACKAGE = 7, DATE = 9, TIME = 10, STATUS = 11, COST = 12, PET = 28;
	private ApiStore store;
	/**
	 * The controller is kept so the day screen can be paused and stopped while a form covers it
	 * and brought back afterwards.
	 */
	private ActivityController<CustomAppointmentsDayActivity> dayScreen;
	private CustomAppointmentsDayActivity day;
	private CustomAppointmentsDayView dayView;

	@Before
	public void setUp() throws Exception {
		store = TestApp.startServer().getStore();
		TestApp.typeAndLogIn(TestApp.startLogin(), "staff", "staff123", false);
		dayScreen = TestApp.nextScreen(CustomAppointmentsDayActivity.class);
		day = dayScreen.get();
		dayView = TestApp.loaded(day);
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void createFromTheMenuWithEveryPickerSavesAndShowsInTheDay() {
		TestApp.pick(day, R.id.createAppointment);
		TestApp.choose("Appointment");
		AppointmentCreateActivity form = form(AppointmentCreateActivity.class);
		// Both defaults come from today: the date in the form's display pattern, and the time as
		// the first value store.hours gives for employee 11 at c_id 101.
		assertEquals(new SimpleDateFormat("EEE, MMM d, yyyy").format(new Date()), shown(form, DATE));
		assertEquals(ApiServer.time(store.hours(store.providers.get(11), store.today, 101)[0]), shown(form, TIME));

		pickCustomer(form, "Doe, John");
		assertEquals("Doe, John", ((EditText) form.findViewById(CUSTOMER)).getText().toString());
		pickPet(form, "1001", "Rex");
		assertEquals("Jane", shown(form, STAFF));
		assertEquals("Downtown", shown(form, LOCATION));
		fillRoomAndService(form);
		// The base cost follows the chosen service, 25.00 here; ticking the Wash add-on raises it
		// to 35.00 and sets the duration to 45 minutes.
		assertEquals("25.00", ((EditText) form.findViewById(COST)).getText().toString());
		form.findViewById(ADDONS).performClick();
		TestApp.choose("Wash");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("45 minutes", shown(form, DURATION));
		assertEquals("35.00", ((EditText) form.findViewById(COST)).getText().toString());
		assertTrue(((Spinner) form.findViewById(PACKAGE)).getAdapter() instanceof TitleSubtitleAdapter);
		select(form, PACKAGE, "10 Visit Pass");
		select(form, TIME, "1:30 pm");
		select(form, STATUS, "Confirmed");
		((EditText) form.findViewById(COST)).setText("40.00");
		final int before = store.appointments.size();
		TestApp.pick(form, R.id.save);
		// The test waits for the store to grow by one and a toast to appear before reading the new
		// appointment.
		waitForStored(before + 1);

		ApiStore.Appointment made = newest();
		assertEquals(store.today, made.date);
		// Times are minutes from midnight: the chosen 1:30 pm is 13 × 60 + 30 = 810, and the
		// 45-minute duration ends it at 855.
		assertEquals(810, made.start);
		assertEquals(855, made.end);
		// Each pair is a field name and the string the store must hold; the name is also the
		// failure message.
		for (String[] field : new String[][] {{"customer_id", "1001"}, {"pet_id", "2001"}, {"employee_id", "11"},
				{"c_id", "101"}, {"room_id", "21"}, {"service_id", "31"}, {"addOnService_id", "35"},
				{"customer_package_id", "4001"}, {"status_id", "2"}, {"cost", "40.00"}}) {
			assertEquals(field[0], field[1], made.get(field[0]));
		}
		assertEquals("Appointment Created", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		// back on the day screen, which fetches the day again
		CustomAppointmentsDayView back = TestApp.loaded(
				Robolectric.buildActivity(CustomAppointmentsDayActivity.class, day.getIntent()).setup().get());
		assertEquals(4, back.rectArray.length);
		assertTrue(TestApp.draw(back).texts.contains("Doe, John - Haircut (Rex)"));
	}

	@Test
	public void freeTimeTapCreatesForTheCustomerChosenAndASecondCreateWithoutOneIsRefused() {
		// free after the lunch reserve
		int free = store.hours(store.providers.get(11), store.today, 101)[0] + 240;
		TestApp.draw(dayView);
		// The tap's y is the first line plus the free minute converted into increments of
		// incrementHeight, plus half an increment so the tap falls inside the slot rather than on
		// its border; lineXLeft + 20 puts x just inside the column.
		float y = dayView.firstLineY + (free / dayView.defaultStartTime) * dayView.incrementHeight + dayView.incrementHeight / 2f;
		TestApp.tap(dayView, dayView.lineXLeft + 20, y);
		TestApp.choose("Appointment");
		AppointmentCreateActivity form = form(AppointmentCreateActivity.class);
		assertEquals(ApiServer.time(free), shown(form, TIME));
		pickCustomer(form, "Roe, Ann");
		fillRoomAndService(form);
		final int before = store.appointments.size();
		TestApp.pick(form, R.id.save);
		waitForStored(before + 1);
		// The created appointment belongs to customer 1002 and starts at the tapped minute.
		assertEquals("1002", newest().get("customer_id"));
		assertEquals(free, newest().start);

		// The second form gets room and service but no customer, so saving opens a dialog listing
		// only that field and the store count stays as before.
		TestApp.pick(day, R.id.createAppointment);
		TestApp.choose("Appointment");
		AppointmentCreateActivity second = form(AppointmentCreateActivity.class);
		fillRoomAndService(second);
		TestApp.pick(second, R.id.save);
		TestApp.settle();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Complete Required Fields", shadowOf(refused).getTitle().toString());
		assertEquals(Arrays.asList("Customer"), dialogRows(refused.getListView()));
		assertEquals(before + 1, store.appointments.size());
	}

	@Test
	public void editShowsTheFormFilledFromTheAppointmentAndSavesTheChanges() {
		// The block's height is kept from before the edit; the duration grows from 90 to 105
		// minutes, so the block must grow by 105/90, e.g. 90 px to 105 px, within one pixel.
		float block = dayView.rectArray[1].height();
		AppointmentUpdateActivity form = openEdit();
		// Pausing and stopping the day screen mirrors it being covered by the form;
		// TestApp.uncover later brings it back.
		dayScreen.pause().stop();
		assertEquals("Doe, John", ((EditText) form.findViewById(CUSTOMER)).getText().toString());
		assertEquals("Jane", shown(form, STAFF));
		assertEquals("Room B", shown(form, ROOM));
		assertNotNull("service field shown", form.findViewById(SERVICE));
		assertEquals("Color", shown(form, SERVICE));
		assertEquals("1 hour 30 minutes", shown(form, DURATION));
		assertEquals(ApiServer.time(johns().start), shown(form, TIME));
		assertEquals("Confirmed", shown(form, STATUS));
		assertEquals("80.00", ((EditText) form.findViewById(COST)).getText().toString());

		form.findViewById(ADDONS).performClick();
		Dialog addons = ShadowDialog.getLatestDialog();
		ListView list = (ListView) addons.findViewById(R.id.listview);
		assertTrue(list.getAdapter() instanceof ItemSelectedAdapter);
		assertEquals(Arrays.asList("Wash", "Style"), dialogRows(list));
		// Clicking row 0 ticks Wash through the adapter, and OK then applies the ticked add-ons.
		list.performItemClick(null, 0, 0);
		addons.findViewById(R.id.btnOk).performClick();
		ShadowLooper.idleMainLooper();
		// Wash adds 15 minutes and 10.00 here: 1 hour 30 minutes becomes 1 hour 45 minutes, and
		// 80.00 becomes 90.00.
		assertEquals("1 hour 45 minutes", shown(form, DURATION));
		assertEquals("90.00", ((EditText) form.findViewById(COST)).getText().toString());
		assertTrue(((Spinner) form.findViewById(PACKAGE)).getAdapter() instanceof TitleSubtitleAdapter);
		select(form, PACKAGE, "10 Visit Pass");
		select(form, STATUS, "Checked In");

		// The store's appointment object is fetched before saving, and the checks after the save
		// read it, so they rely on the new values appearing on this same object.
		ApiStore.Appointment johns = johns();
		TestApp.pick(form, R.id.save);
		waitForUpdated(form);
		assertEquals("Appointment Updated", ShadowToast.getTextOfLatestToast());
		for (String[] field : new String[][] {{"addOnService_id", "35"}, {"customer_package_id", "4001"}, {"status_id", "3"},
				{"cost", "90.00"}, {"service_id", "32"}, {"room_id", "22"}}) {
			assertEquals(field[0], field[1], johns.get(field[0]));
		}
		assertEquals(105, johns.end - johns.start);

		// back on the day screen: the detail and the day beneath fetch again
		TestApp.uncover(dayScreen);
		// The detail view fetches again on return; once it draws "Checked In", the new status has
		// arrived and the block height can be checked.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TestApp.draw(day.findViewById(R.id.customAppointmentDetailView)).texts.contains("Checked In");
			}
		});
		TestApp.settle();
		assertEquals(block * 105 / 90, dayView.rectArray[1].height(), 1f);
	}

	@Test
	public void editPetPickerOpensForTheAppointmentsCustomerAndSavesThePick() {
		AppointmentUpdateActivity form = openEdit();
		// The pet picker is opened for the appointment's customer 1001, and the pet picked there
		// is stored as pet_id 2001.
		pickPet(form, "1001", "Rex");
		assertEquals("Rex", ((EditText) form.findViewById(PET)).getText().toString());
		TestApp.pick(form, R.id.save);
		waitForUpdated(form);
		assertEquals("2001", johns().get("pet_id"));
	}

	@Test
	public void staffPickedAfterAnotherLocationIsTheOneShownOnBothForms() {
		TestApp.pick(day, R.id.createAppointment);
		TestApp.choose("Appointment");
		AppointmentCreateActivity create = form(AppointmentCreateActivity.class);
		// the staff list stays Downtown's (Jane, Bob, Maria); Uptown's is Jane, Maria, Tom
		select(create, LOCATION, "Uptown");
		TestApp.settle();
		select(create, STAFF, "Bob");
		TestApp.settle();
		// Choosing a staff member after another location leaves only Downtown offered as the
		// location, on the create form and on the edit form alike.
		assertEquals(Arrays.asList("Downtown"), offered(create, LOCATION));
		create.finish();

		AppointmentUpdateActivity edit = openEdit();
		select(edit, LOCATION, "Uptown");
		TestApp.settle();
		select(edit, STAFF, "Bob");
		TestApp.settle();
		assertEquals(Arrays.asList("Downtown"), offered(edit, LOCATION));
	}

	@Test
	public void addOnsClosedWithBackLeaveNoProgressShowing() {
		AppointmentUpdateActivity form = openEdit();
		form.findViewById(ADDONS).performClick();
		// Back closes the add-ons dialog without OK; afterwards no dialog shown during the test
		// may still be showing.
		ShadowDialog.getLatestDialog().onBackPressed();
		ShadowLooper.idleMainLooper();
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown.isShowing());
		}
	}

	private AppointmentUpdateActivity openEdit() {
		// Block 1 holds the appointment of customer 1001, whose detail must show its notes before
		// the edit item is picked.
		RectF block = dayView.rectArray[1];
		TestApp.tap(dayView, block.centerX(), block.centerY());
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View detail = day.findViewById(R.id.customAppointmentDetailView);
				return detail != null && detail.getWidth() > 0
						&& String.join(" ", TestApp.draw(detail).texts).contains("Prefers");
			}
		});
		TestApp.pick(day, R.id.updateAppointment);
		final AppointmentUpdateActivity form = form(AppointmentUpdateActivity.class);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Spinner packages = (Spinner) form.findViewById(PACKAGE);
				Spinner rooms = (Spinner) form.findViewById(ROOM);
				// The form is ready once the package spinner holds more than its first row and the
				// room spinner has a row past the first selected from the appointment.
				return packages.getCount() > 1 && rooms.getSelectedItemPosition() > 0;
			}
		});
		return form;
	}

	private <T extends Activity> T form(Class<T> screen) {
		T form = TestApp.next(screen);
		TestApp.settle();
		return form;
	}

	/** The room choice fetches the staff member's services again, so the service is chosen after. */
	private void fillRoomAndService(final Activity form) {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((Spinner) form.findViewById(SERVICE)).getCount() > 1;
			}
		});
		// The current adapter is kept so the wait can spot the new one set after the room change.
		final Adapter services = ((Spinner) form.findViewById(SERVICE)).getAdapter();
		select(form, ROOM, "Room A");
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((Spinner) form.findViewById(SERVICE)).getAdapter() != services;
			}
		});
		select(form, SERVICE, "Haircut");
	}

	private void pickCustomer(Activity form, String name) {
		TestApp.tap(form.findViewById(CUSTOMER), 5, 5);
		Intent start = TestApp.nextIntent(CustomCustomerListActivity.class);
		// The customer list is started in "select" mode, and its finishing intent is handed back
		// to the form as an OK result.
		assertEquals("select", start.getStringExtra("appointmentFunction"));
		shadowOf(form).receiveResult(start, Activity.RESULT_OK, pickRow(start, CustomCustomerListActivity.class,
				R.id.customCustomerListView, name));
		TestApp.settle();
	}

	private void pickPet(Activity form, String customerId, String name) {
		TestApp.tap(form.findViewById(PET), 5, 5);
		Intent start = TestApp.nextIntent(CustomPetsChildrenListActivity.class);
		assertEquals(customerId, start.getStringExtra("customerId"));
		shadowOf(form).receiveResult(start, Activity.RESULT_OK, pickRow(start, CustomPetsChildrenListActivity.class,
				R.id.customPetsChildrenListView, name));
		TestApp.settle();
	}

	/** Taps the named row of a picker list; returns the result the picker finishes with. */
	private Intent pickRow(Intent start, Class<? extends Activity> picker, int listId, final String name) {
		// The picker runs as its own activity, built from the intent the form started.
		Activity screen = Robolectric.buildActivity(picker, start).setup().get();
		final View list = screen.findViewById(listId);
		final List<String> rows = new ArrayList<String>();
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				rows.clear();
				// customer rows come under one-letter initials
				for (String text : TestApp.draw(list).texts) {
					if (text.length() > 1) {
						rows.add(text);
					}
				}
				return rows.contains(name);
			}
		});
		RectF[] rects = list instanceof CustomCustomerListView ? ((CustomCustomerListView) list).rectArray
				: ((CustomPetsChildrenListView) list).rectArray;
		// rows.indexOf(name) indexes rectArray, so the kept texts must come in the same order as
		// the row rects.
		RectF row = rects[rows.indexOf(name)];
		TestApp.tap(list, row.centerX(), row.centerY());
		// Tapping a row finishes the picker, and its result intent is what the form receives.
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getResultIntent();
	}

	private void select(Activity form, int id, String label) {
		Spinner spinner = (Spinner) form.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Matching uses each item's toString, which must equal the label exactly; a label not
			// offered fails the test.
			if (spinner.getItemAtPosition(i).toString().equals(label)) {
				spinner.setSelection(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(label + " not offered");
	}

	/** The spinner's choices after its "Select ..." row. */
	private static List<String> offered(Activity form, int id) {
		Spinner spinner = (Spinner) form.findViewById(id);
		List<String> items = new ArrayList<String>();
		for (int i = 1; i < spinner.getCount(); i++) {
			items.add(spinner.getItemAtPosition(i).toString());
		}
		return items;
	}

	private static String shown(Activity form, int id) {
		return ((Spinner) form.findViewById(id)).getSelectedItem().toString();
	}

	private static List<String> dialogRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is built with a null convertView and read as a TextView.
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	private void waitForStored(final int count) {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (store) {
					// Both the new count and a toast are required before the test reads the store.
					return store.appointments.size() == count && ShadowToast.getTextOfLatestToast() != null;
				}
			}
		});
	}

	private void waitForUpdated(final Activity form) {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing();
			}
		});
	}

	private ApiStore.Appointment newest() {
		synchronized (store) {
			ApiStore.Appointment newest = null;
			// The last value in the map's iteration order is taken as the newest, read under the
			// store's lock.
			for (ApiStore.Appointment a : store.appointments.values()) {
				newest = a;
			}
			return newest;
		}
	}

	private ApiStore.Appointment johns() {
		synchronized (store) {
			// Looked up again on each call so the result reflects the store's current appointment
			// for employee 11, c_id 101 and customer 1001.
			return store.find(store.providers.get(11), store.today, store.today, 101, 1001).get(0);
		}
	}
}
