/*
 * Robolectric tests drive the customer screens against the in-process API stub: the list with its
 * search, detail and contact views, the create and update form, delete, appointment history, and
 * picking a customer for a new appointment. Screens either cover the caller through TestApp.cover
 * and uncover or are built with Robolectric.buildActivity, so a test can hold a controller for
 * each. handBack passes a finishing activity's result code and intent to its caller, standing in
 * for the platform's result delivery. Helpers set the fields list, history, appointment,
 * customerField and formIntent, and tests read them afterwards, so the matching helper must run
 * first. Screen contents are compared as drawn text joined with newlines.
 */
package com.ixlezo.ixlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.ixlezo.ixlezo.Views.CustomAppointmentDetailView;

import apistub.ApiStore;

@RunWith(RobolectricTestRunner.class)
public class CustomersTest {
	private ApiStore store;
	/**
	 * Controller of the current customer list; tapToPick and the delete test replace it.
	 */
	private ActivityController<CustomCustomerListActivity> list;
	private ActivityController<CustomerAppointmentHistoryActivity> history;
	private AppointmentCreateActivity appointment;
	private EditText customerField;
	/**
	 * Intent that started the create form, which handBack needs in order to return the form's
	 * result.
	 */
	private Intent formIntent;

	@Before
	public void setUp() throws Exception {
		store = TestApp.startServer().getStore();
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void listShowsTheLocationsCustomersUnderLetterDividers() {
		openCustomers();
		// A letter divider comes before each new initial; Chen, Mei is not in this list, but a
		// search finds her.
		assertEquals("B\nBrown, Peter\nD\nDiaz, Carlos\nDoe, John\nR\nRoe, Ann\n", listTexts());
		TestApp.pick(list.get(), R.id.viewDay);
		TestApp.next(CustomAppointmentsDayActivity.class);
	}

	@Test
	public void searchShowsMatchesOrAsksForATermOrSaysNothingMatched() {
		openCustomers();
		search("Chen");
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return listTexts().equals("C\nChen, Mei\n");
			}
		});
		// An empty term does not search; it shows a prompt instead.
		search("");
		assertEquals("Please enter a search term, or use Refresh to show all.", dialogMessage());
		search("Nobody");
		assertEquals("No results found. Use Refresh to show all.", dialogMessage());
		// A search with no match shows a message and leaves the list empty.
		assertEquals("", listTexts());
	}

	@Test
	public void detailShowsTheFieldsetWithLookedUpValues() {
		openJohn();
		// Waits until the birth date line is drawn, after which the rest of the detail is
		// compared.
		String detail = detailTexts("Birth Date\nMar 15, 1980");
		assertTrue(detail, detail.contains("First Name\nJohn\nLast Name\nDoe\nEmail\njohn.doe@example.com\nCell Phone\n555-0101\n"));
		assertTrue(detail, detail.contains("Location\nDowntown\nStatus\nActive\nCustomer Type\nRegular\nLead Source\nReferral\n"
				+ "Representative\nJane\nBirth Date\nMar 15, 1980\n"));
		assertTrue(detail, detail.contains("Payment Type\nCredit Card\n"));
	}

	@Test
	public void contactShowsAddressPhonesAndEmailWhoseRowsMapDialAndMail() {
		// Adds a daytime phone before the detail loads, so the contact view has a second number to
		// show.
		store.customers.get(1001).f.put("day_phone", "555-0201");
		openJohn();
		detailTexts("Birth Date\nMar 15, 1980");
		TestApp.pick(list.get(), R.id.contactCustomer);
		TestApp.settle();
		View contact = list.get().findViewById(R.id.customAppointmentCustomerDetailView);
		String texts = TestApp.drawnText(contact);
		assertTrue(texts, texts.contains("Address\n12 Oak St\n") && texts.contains("Springfield, IL 62701\n"));
		assertTrue(texts, texts.contains("Cell Phone\n555-0101\nDaytime Phone\n555-0201\nEmail\njohn.doe@example.com\n"));

		// tapAndCatch clears the started activities first, so the intent it returns comes from
		// this tap alone.
		Intent map = tapAndCatch(contact, "12 Oak St");
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map query joins the address line and the city line with a comma.
		assertEquals("geo:0,0?q=12 Oak St, Springfield, IL 62701", map.getDataString());
		Intent dial = tapAndCatch(contact, "555-0201");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0201", dial.getDataString());
		assertEquals("tel:555-0101", tapAndCatch(contact, "555-0101").getDataString());
		Intent mail = tapAndCatch(contact, "john.doe@example.com");
		// Email is wrapped in a chooser; the ACTION_SEND intent travels in EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("john.doe@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void createBuildsTheFormRefusesAMissingRequiredFieldAndSavesANewCustomer() {
		openCustomers();
		TestApp.pick(list.get(), R.id.createCustomer);
		CustomerCreateUpdateActivity form = TestApp.cover(list, CustomerCreateUpdateActivity.class);
		// Drop-downs start on a "Select ..." placeholder.
		String labels = TestApp.visibleTexts(form.getWindow().getDecorView());
		assertTrue(labels, labels.contains("First Name\n") && labels.contains("State\nSelect State\n")
				&& labels.contains("Birth Date\n") && labels.contains("Representative\nSelect Representative\n"));

		TestApp.type(form, "first_name", "Amy");
		TestApp.choose(form, "state", "Illinois");
		TestApp.choose(form, "location_id", "Downtown");
		TestApp.choose(form, "lead_id", "Web Search");
		TestApp.choose(form, "payment_type_id", "Check");
		TestApp.choose(form, "status_id", "Prospect");
		TestApp.choose(form, "customer_type_id", "VIP");
		TestApp.choose(form, "rep_id", "Bob");
		TestApp.tap(form.getWindow().getDecorView().findViewWithTag("birth_date"), 1, 1);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 5 is June; the field shows "June 9, 1991" and the
		// store gets "19910609".
		picker.updateDate(1991, 5, 9);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.settle();
		assertEquals("June 9, 1991", TestApp.field(form, "birth_date").getText().toString());
		int before = store.customers.size();
		// Save is refused while last_name is empty; the dialog lists the missing label and the
		// store keeps its count.
		TestApp.pick(form, R.id.save);
		AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Complete Required Fields", shadowOf(required).getTitle().toString());
		assertEquals("Last Name", shadowOf(required).getItems()[0].toString());
		assertEquals(before, store.customers.size());

		// The negative button closes the dialog and leaves the form open for the missing field.
		required.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.type(form, "last_name", "Zed");
		TestApp.pick(form, R.id.save);
		TestApp.waitForFinish(form);
		assertEquals("Customer Created", ShadowToast.getTextOfLatestToast());
		// The store gives the new record id 1101.
		ApiStore.Record amy = store.customers.get(1101);
		assertEquals("Zed, Amy", store.customerName(amy));
		// Each chosen name is stored as its id, for example "Bob" as rep_id "12".
		String[][] expected = {{"state", "IL"}, {"location_id", "101"}, {"lead_id", "2"}, {"payment_type_id", "2"},
				{"status_id", "3"}, {"customer_type_id", "2"}, {"rep_id", "12"}, {"birth_date", "19910609"}};
		for (String[] field : expected) {
			assertEquals(field[0], field[1], amy.get(field[0]));
		}
		// Back on the list, the new customer appears under a new Z divider.
		TestApp.uncover(list);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return listTexts().contains("Z\nZed, Amy\n");
			}
		});
	}

	@Test
	public void editFillsTheFormAndSavedChangesShowInTheDetail() {
		openJohn();
		detailTexts("Birth Date\nMar 15, 1980");
		TestApp.pick(list.get(), R.id.updateCustomer);
		CustomerCreateUpdateActivity form = TestApp.cover(list, CustomerCreateUpdateActivity.class);
		assertEquals("John", TestApp.field(form, "first_name").getText().toString());
		// The birth date is shown as "MMM dd, yyyy" text and stored as yyyyMMdd.
		assertEquals("Mar 15, 1980", TestApp.field(form, "birth_date").getText().toString());
		assertEquals("Illinois", TestApp.spinner(form, "state").getSelectedItem());
		assertEquals("Referral", TestApp.spinner(form, "lead_id").getSelectedItem());
		assertEquals("Jane", TestApp.spinner(form, "rep_id").getSelectedItem());

		TestApp.type(form, "city", "Chicago");
		TestApp.choose(form, "customer_type_id", "VIP");
		TestApp.pick(form, R.id.save);
		TestApp.waitForFinish(form);
		assertEquals("Customer Updated", ShadowToast.getTextOfLatestToast());
		ApiStore.Record john = store.customers.get(1001);
		assertEquals("Chicago", john.get("city"));
		assertEquals("2", john.get("customer_type_id"));
		// The birth date, left unedited, keeps its stored value through the update.
		assertEquals("19800315", john.get("birth_date"));
		TestApp.uncover(list);
		String detail = detailTexts("Chicago");
		assertTrue(detail, detail.contains("City\nChicago\n") && detail.contains("Customer Type\nVIP\n"));
		// Back from the detail returns to the full list.
		list.get().onBackPressed();
		TestApp.settle();
		assertEquals("B\nBrown, Peter\nD\nDiaz, Carlos\nDoe, John\nR\nRoe, Ann\n", listTexts());
	}

	@Test
	public void deleteAfterConfirmingRemovesTheCustomerFromTheList() {
		openJohn();
		detailTexts("Birth Date\nMar 15, 1980");
		TestApp.pick(list.get(), R.id.deleteCustomer);
		TestApp.settle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please confirm that you want to delete this customer.", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the confirmation the list activity finishes, and a fresh list opens without John.
		TestApp.waitForFinish(list.get());
		assertEquals("Customer Deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(store.customers.get(1001).deleted);
		list = TestApp.nextScreen(CustomCustomerListActivity.class);
		assertEquals("B\nBrown, Peter\nD\nDiaz, Carlos\nR\nRoe, Ann\n", waitForList());
	}

	// also the mended history container: the tapped appointment's detail opens over the list
	@Test
	public void appointmentHistoryGroupsByDateAndOpensTheTappedAppointment() {
		// The detail shows the history button only once it has loaded, so the test waits for it
		// first.
		openJohn();
		detailTexts("Birth Date\nMar 15, 1980");
		TestApp.pick(list.get(), R.id.appointmentHistory);
		CustomerAppointmentHistoryActivity history = TestApp.cover(list, CustomerAppointmentHistoryActivity.class);
		final ListView rows = (ListView) history.findViewById(android.R.id.list);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() != null && rows.getChildCount() > 1;
			}
		});
		// The adapter holds one row for each of customer 1001's appointments.
		assertEquals(store.find(null, null, null, 0, 1001).size(), rows.getAdapter().getCount());
		// The expected heading is built from LocalDate.now(), three days back.
		String firstDay = LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy"));
		String first = TestApp.visibleTexts(rows.getChildAt(0));
		assertTrue(first, first.startsWith(firstDay + "\n") && first.contains("Doe, John - Haircut (Rex)\nHaircut\n"));
		String second = TestApp.visibleTexts(rows.getChildAt(1));
		// The second row carries no repeat of the first row's date heading.
		assertFalse(second, second.contains(firstDay));
		assertTrue(second, second.contains("Doe, John - Group Class (Emma Doe)\n"));

		rows.performItemClick(rows.getChildAt(1), 1, rows.getAdapter().getItemId(1));
		TestApp.settle();
		// The detail opens inside the history screen's fragment container, over the list.
		final View detail = ((ViewGroup) history.findViewById(R.id.customer_appointment_history_fragment_container))
				.findViewById(R.id.customAppointmentDetailView);
		assertNotNull(detail);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TestApp.drawnText(detail).contains("Group Class");
			}
		});
		assertTrue(TestApp.drawnText(detail).contains("Doe, John"));
	}

	@Test
	public void pickingForAnAppointmentHandsBackATappedOrNewlyCreatedCustomer() {
		openAppointmentFormWithJohn();
		assertEquals("Doe, John", customerField.getText().toString());
		// t_customer_id in loginPrefs holds the id of the appointment's chosen customer.
		assertEquals("1001", prefs().getString("t_customer_id", ""));

		Intent pickIntent = tapToPick();
		CustomCustomerListActivity picker = list.get();
		// The form is opened from the picker, so results run form to picker to appointment.
		CustomerCreateUpdateActivity form = newCustomerForm();
		TestApp.type(form, "first_name", "Amy");
		TestApp.type(form, "last_name", "Zed");
		TestApp.pick(form, R.id.save);
		TestApp.waitForFinish(form);
		// The two handBack calls deliver the results in that same order, form first.
		handBack(form, picker, formIntent);
		handBack(picker, appointment, pickIntent);
		assertEquals("Zed, Amy", customerField.getText().toString());
		assertEquals("1101", prefs().getString("t_customer_id", ""));
		assertEquals("Zed, Amy", store.customerName(store.customers.get(1101)));
	}

	@Test
	public void backOnTheNewCustomerFormKeepsTheAppointmentsChosenCustomer() {
		openAppointmentFormWithJohn();
		Intent pickIntent = tapToPick();
		CustomCustomerListActivity picker = list.get();
		CustomerCreateUpdateActivity form = newCustomerForm();
		TestApp.type(form, "first_name", "Amy");
		// Leaving the form without saving must still hand results back without replacing John.
		form.onBackPressed();
		handBack(form, picker, formIntent);
		picker.onBackPressed();
		handBack(picker, appointment, pickIntent);
		assertEquals("Doe, John", customerField.getText().toString());
		assertEquals("1001", prefs().getString("t_customer_id", ""));
	}

	@Test
	public void noResultsMessageFollowsTheStoredCustomerCount() {
		// With 4000 more customers stored, the no-results message drops its refresh hint.
		for (int i = 0; i < 4000; i++) {
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("first_name", "Guest");
			fields.put("last_name", "Number" + i);
			fields.put("location_id", "101");
			store.addCustomer(fields);
		}
		TestApp.pick(TestApp.logInStaff(CustomAppointmentsDayActivity.class), R.id.customers);
		list = TestApp.nextScreen(CustomCustomerListActivity.class);
		search("Nobody");
		assertEquals("No results found.", dialogMessage());
	}

	@Test
	public void listStartedWithOtherExtrasShowsTheTappedCustomersDetail() {
		TestApp.logInStaff(CustomAppointmentsDayActivity.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomCustomerListActivity.class);
		intent.putExtra("petChildOrCustomer", "customer");
		// Started directly with a petChildOrCustomer extra instead of from the day screen's menu.
		list = Robolectric.buildActivity(CustomCustomerListActivity.class, intent).setup();
		waitForList();
		TestApp.tapText(list.get().findViewById(R.id.customCustomerListView), "Doe, John");
		assertTrue(detailTexts("Birth Date\nMar 15, 1980").contains("First Name\nJohn\n"));
	}

	@Test
	public void aTapBesideTheRowsOfANarrowerSearchOpensNoCustomer() {
		openJohn();
		detailTexts("Birth Date\nMar 15, 1980");
		list.get().onBackPressed();
		search("Chen");
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return listTexts().equals("C\nChen, Mei\n");
			}
		});
		// After the search only Chen's rows remain, so the tap lands on the C divider, and no
		// customer detail may open.
		TestApp.tapText(list.get().findViewById(R.id.customCustomerListView), "C");
		TestApp.settle();
		assertNull(list.get().findViewById(R.id.customCustomerDetailView));
	}

	@Test
	public void detailIsTallEnoughForAValueWrappedAtAnOverWideWord() {
		// Eight copies of a long hyphenated word make one value wider than a line, forcing a wrap
		// in the middle of a word.
		store.customers.get(1001).f.put("address1", "12 " + "Northwestern-Industrial-Park-".repeat(8));
		openJohn();
		detailTexts("Birth Date\nMar 15, 1980");
		View detail = list.get().findViewById(R.id.customCustomerDetailView);
		List<float[]> places = TestApp.draw(detail).places;
		// The second coordinate of the last text placed marks the lowest line, which must fit
		// inside the view's height.
		float lastLine = places.get(places.size() - 1)[1];
		assertTrue(lastLine + " > " + detail.getHeight(), lastLine <= detail.getHeight());
	}

	@Test
	public void historyBackFromTheAppointmentsCustomerThenATapOpensTheNextAppointment() {
		ListView rows = openHistory();
		rows.performItemClick(rows.getChildAt(1), 1, rows.getAdapter().getItemId(1));
		CustomAppointmentDetailView appointment = historyDetail("Group Class");
		// the customer's notes come with the reply, after which the customer can be opened
		historyDetail("Prefers");
		// Taps the centre of the customer area of the appointment detail to open that customer.
		TestApp.tap(appointment, appointment.customerRect.centerX(), appointment.customerRect.centerY());
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View customer = history.get().findViewById(R.id.customAppointmentCustomerDetailView);
				return customer != null && customer.getWidth() > 0;
			}
		});
		// The first back closes the customer, the second closes the appointment detail.
		history.get().onBackPressed();
		history.get().onBackPressed();
		TestApp.settle();
		rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
		historyDetail("Haircut");
		// The history screen stays open, and the first row now opens its own appointment.
		assertFalse(history.get().isFinishing());
	}

	@Test
	public void historyRowsStillOpenAfterTheRefetchFindsTheSessionTimedOut() {
		ListView rows = openHistory();
		// The server drops its session tokens, so the next fetch gets the time-out reply.
		TestApp.server.forgetTokens();
		history.pause().stop();
		// Pausing, stopping and uncovering the history brings it back to the front, which starts
		// the refetch.
		TestApp.uncover(history);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert != null && alert.isShowing() && shadowOf(alert).getMessage() != null
						&& RuntimeEnvironment.getApplication().getString(R.string.timeOutAlert).equals(dialogMessage());
			}
		});
		// Rows loaded before the time-out must still open their appointment.
		rows.performItemClick(rows.getChildAt(1), 1, rows.getAdapter().getItemId(1));
		TestApp.settle();
		assertNotNull(history.get().findViewById(R.id.customAppointmentDetailView));
	}

	private void openCustomers() {
		TestApp.pick(TestApp.logInStaff(CustomAppointmentsDayActivity.class), R.id.customers);
		list = TestApp.nextScreen(CustomCustomerListActivity.class);
		waitForList();
	}

	private void openJohn() {
		openCustomers();
		TestApp.tapText(list.get().findViewById(R.id.customCustomerListView), "Doe, John");
	}

	private void openAppointmentFormWithJohn() {
		TestApp.pick(TestApp.logInStaff(CustomAppointmentsDayActivity.class), R.id.createAppointment);
		TestApp.settle();
		// Picks the first item of the dialog that appears before the appointment form.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		appointment = TestApp.next(AppointmentCreateActivity.class);
		customerField = (EditText) appointment.getWindow().getDecorView().findViewWithTag("customer_id");
		Intent pickIntent = tapToPick();
		// Chooses John in the picker, whose result is then handed back to the appointment form.
		TestApp.tapText(list.get().findViewById(R.id.customCustomerListView), "Doe, John");
		handBack(list.get(), appointment, pickIntent);
	}

	private ListView openHistory() {
		openJohn();
		detailTexts("Birth Date\nMar 15, 1980");
		TestApp.pick(list.get(), R.id.appointmentHistory);
		// The history is built by hand rather than covered, so the list is paused and stopped to
		// match.
		list.pause().stop();
		history = Robolectric.buildActivity(CustomerAppointmentHistoryActivity.class,
				TestApp.nextIntent(CustomerAppointmentHistoryActivity.class)).setup();
		final ListView rows = (ListView) history.get().findViewById(android.R.id.list);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() != null && rows.getChildCount() > 1;
			}
		});
		return rows;
	}

	private CustomAppointmentDetailView historyDetail(final String shown) {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View detail = history.get().findViewById(R.id.customAppointmentDetailView);
				return detail != null && TestApp.drawnText(detail).contains(shown);
			}
		});
		return (CustomAppointmentDetailView) history.get().findViewById(R.id.customAppointmentDetailView);
	}

	private CustomerCreateUpdateActivity newCustomerForm() {
		TestApp.pick(list.get(), R.id.createCustomer);
		formIntent = TestApp.nextIntent(CustomerCreateUpdateActivity.class);
		// Built with the stored intent so handBack can later return the form's result against it.
		return Robolectric.buildActivity(CustomerCreateUpdateActivity.class, formIntent).setup().get();
	}

	private Intent tapToPick() {
		// A tap on the customer field starts the picker with appointmentFunction "select".
		TestApp.tap(customerField, 1, 1);
		Intent pickIntent = TestApp.nextIntent(CustomCustomerListActivity.class);
		assertEquals("select", pickIntent.getStringExtra("appointmentFunction"));
		list = Robolectric.buildActivity(CustomCustomerListActivity.class, pickIntent).setup();
		waitForList();
		return pickIntent;
	}

	private static void handBack(Activity finished, Activity caller, Intent request) {
		assertTrue(finished.isFinishing());
		// The finished activity's result code and intent reach the caller as if the platform had
		// delivered them.
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		TestApp.settle();
	}

	private String waitForList() {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Returns once any text is drawn, which also holds for a list that has only
				// dividers.
				return listTexts().length() > 0;
			}
		});
		return listTexts();
	}

	private String listTexts() {
		return TestApp.drawnText(list.get().findViewById(R.id.customCustomerListView));
	}

	private String detailTexts(final String shown) {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View detail = list.get().findViewById(R.id.customCustomerDetailView);
				return detail != null && TestApp.drawnText(detail).contains(shown);
			}
		});
		return TestApp.drawnText(list.get().findViewById(R.id.customCustomerDetailView));
	}

	private void search(String term) {
		EditText field = (EditText) list.get().findViewById(R.id.customerSearch);
		field.setText(term);
		// The search key action starts the search as the keyboard would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestApp.settle();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static Intent tapAndCatch(View view, String text) {
		// Clears earlier starts so getNextStartedActivity returns what this tap launched.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		TestApp.tapText(view, text);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0);
	}
}
