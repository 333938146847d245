/*
 * Robolectric tests for the pets and children list, its detail pane and the create or update form,
 * run against a stub API server. setUp starts the server and adds a second pet, Max, for customer
 * 1001. Most tests log in as staff, open the customer list, tap "Doe, John", wait for his detail
 * and then open his pets or children. Results are read as drawn text from the list and detail
 * views. Other tests cover offline resume, a save answered while the form is stopped, delete
 * confirmation, and picking a pet for an appointment by activity result.
 */
package com.ixlezo.ixlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import apistub.ApiServer;
import apistub.ApiStore;

@RunWith(RobolectricTestRunner.class)
public class PetsChildrenTest {
	/**
	 * The server is kept so that tests can switch the mode to children; the store is used to seed
	 * records and check saved ones.
	 */
	private ApiServer server;
	private ApiStore store;
	/**
	 * Shared controller of the current pets or children list; listTexts and detailTexts read from
	 * it, and tests that open a new list replace it.
	 */
	private ActivityController<CustomPetsChildrenListActivity> list;

	@Before
	public void setUp() throws Exception {
		server = TestApp.startServer();
		store = server.getStore();
		Map<String, String> max = new HashMap<String, String>();
		max.put("pet_name", "Max");
		max.put("type_id", "2");
		// The true flag adds a pet, and false adds a child, as the children tests do.
		store.addPetOrChild(true, 1001, max);
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void listShowsOnlyTheCustomersPets() {
		openJohnsPetsOrChildren();
		// Rex comes from the store's own seed and Max from setUp; each name is drawn on its own
		// line.
		assertEquals("Rex\nMax\n", listTexts());
	}

	@Test
	public void petDetailShowsItsFieldsWithTheTypeLookedUp() {
		openJohnsPetsOrChildren();
		String detail = detailTexts("Rex", "Labrador");
		// Type shows the name looked up from type_id 2, not the id.
		assertTrue(detail, detail.contains("Pet Name\nRex\nType\nDog\nBreed\nLabrador\nGender\nMale\nColor\nBlack\n"));
		assertTrue(detail, detail.contains("Vet Info\nDr. Vet, 555-0199\n"));
	}

	@Test
	public void aPetOfATypeNotInTheTypeTableShowsNoTypeInItsDetailAndForm() {
		Map<String, String> kiwi = new HashMap<String, String>();
		kiwi.put("pet_name", "Kiwi");
		// Type id 9 is not in the type table, so the detail draws an empty Type value and the form
		// spinner stays on its placeholder.
		kiwi.put("type_id", "9");
		kiwi.put("breed", "Parrot");
		store.addPetOrChild(true, 1001, kiwi);
		openJohnsPetsOrChildren();
		String detail = detailTexts("Kiwi", "Parrot");
		assertTrue(detail, detail.contains("Pet Name\nKiwi\nType\n\nBreed\nParrot\n"));
		TestApp.pick(list.get(), R.id.updateCustomer);
		PetsChildrenCreateUpdateActivity form = TestApp.cover(list, PetsChildrenCreateUpdateActivity.class);
		assertEquals("Select Type", TestApp.spinner(form, "type_id").getSelectedItem());
	}

	@Test
	public void backOfflineTheListKeepsNoRowsItCannotOpen() {
		openJohnsPetsOrChildren();
		list.pause().stop();
		// With no active network and the list resumed by uncover, the list drops its rows; the tap
		// where the first row was opens nothing, and the list draws empty.
		shadowOf((ConnectivityManager) list.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TestApp.uncover(list);
		TestApp.settle();
		TestApp.tap(list.get().findViewById(R.id.customPetsChildrenListView), 1, 1);
		assertEquals("", listTexts());
	}

	@Test
	public void childrenSettingListsAndShowsTheCustomersChildren() {
		// In children mode, rows show first and last name, and the detail formats the birth date.
		server.setPetsChildren("children");
		openJohnsPetsOrChildren();
		assertEquals("Emma Doe\n", listTexts());
		String detail = detailTexts("Emma Doe", "Birth Date");
		assertTrue(detail, detail.contains("First Name\nEmma\nLast Name\nDoe\n") && detail.contains("Birth Date\nJun 12, 2015\n"));
	}

	@Test
	public void createOffersPetTypesAndSavesTheNewPetForTheCustomer() {
		openJohnsPetsOrChildren();
		TestApp.pick(list.get(), R.id.createCustomer);
		PetsChildrenCreateUpdateActivity form = TestApp.cover(list, PetsChildrenCreateUpdateActivity.class);
		Spinner types = TestApp.spinner(form, "type_id");
		// Position 0 is the placeholder, so the real types start at position 1.
		assertEquals("Select Type", types.getItemAtPosition(0));
		assertEquals("Dog", types.getItemAtPosition(1));
		TestApp.type(form, "pet_name", "Tweety");
		TestApp.choose(form, "type_id", "Bird");
		TestApp.type(form, "breed", "Canary");
		TestApp.pick(form, R.id.save);
		TestApp.waitForFinish(form);
		assertEquals("Pet Created", ShadowToast.getTextOfLatestToast());
		// 2102 is the id the store gives the new pet; "Bird" is saved as type_id "3".
		ApiStore.Record tweety = store.pets.get(2102);
		assertEquals(1001, tweety.customerId);
		assertEquals("3", tweety.get("type_id"));
		assertEquals("Canary", tweety.get("breed"));
		TestApp.uncover(list);
		// The list refetches after it is uncovered, so the test polls until Tweety appears.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return listTexts().equals("Rex\nMax\nTweety\n");
			}
		});
	}

	@Test
	public void editFillsTheFormAndSavedChangesShowInTheDetail() {
		openJohnsPetsOrChildren();
		detailTexts("Rex", "Labrador");
		TestApp.pick(list.get(), R.id.updateCustomer);
		PetsChildrenCreateUpdateActivity form = TestApp.cover(list, PetsChildrenCreateUpdateActivity.class);
		assertEquals("Rex", TestApp.field(form, "pet_name").getText().toString());
		assertEquals("Dog", TestApp.spinner(form, "type_id").getSelectedItem());
		assertEquals("Labrador", TestApp.field(form, "breed").getText().toString());
		TestApp.type(form, "breed", "Retriever");
		TestApp.choose(form, "type_id", "Other");
		TestApp.pick(form, R.id.save);
		TestApp.waitForFinish(form);
		assertEquals("Pet Updated", ShadowToast.getTextOfLatestToast());
		assertEquals("Retriever", store.pets.get(2001).get("breed"));
		// Choosing "Other" saves type_id "5", and the detail later shows the name again.
		assertEquals("5", store.pets.get(2001).get("type_id"));
		TestApp.uncover(list);
		// A null tapped value skips the tap and only waits for the detail already open.
		String detail = detailTexts(null, "Retriever");
		assertTrue(detail, detail.contains("Type\nOther\nBreed\nRetriever\n"));
		// Back from the detail returns to the list with the same two pets.
		list.get().onBackPressed();
		TestApp.settle();
		assertEquals("Rex\nMax\n", listTexts());
	}

	@Test
	public void aSaveAnsweredWhileTheFormIsAwayClosesItOnReturn() {
		openJohnsPetsOrChildren();
		TestApp.pick(list.get(), R.id.createCustomer);
		list.pause().stop();
		ActivityController<PetsChildrenCreateUpdateActivity> form = TestApp.nextScreen(PetsChildrenCreateUpdateActivity.class);
		TestApp.type(form.get(), "pet_name", "Tweety");
		final List<Runnable> sent = new ArrayList<Runnable>();
		// The executor keeps the save request instead of running it, so the reply can be delivered
		// after the form is stopped.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable request) {
				sent.add(request);
			}
		});
		TestApp.pick(form.get(), R.id.save);
		// Passing null restores the default executor for the rest of the test.
		ShadowPausedAsyncTask.overrideExecutor(null);
		form.pause().stop();
		// The save runs while the form is stopped; on restart and resume, the form must still
		// finish and show the toast.
		sent.get(0).run();
		TestApp.settle();
		form.restart().resume();
		TestApp.waitForFinish(form.get());
		assertEquals("Pet Created", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAfterConfirmingRemovesTheChildFromTheList() {
		server.setPetsChildren("children");
		Map<String, String> ben = new HashMap<String, String>();
		ben.put("first_name", "Ben");
		ben.put("last_name", "Doe");
		store.addPetOrChild(false, 1001, ben);
		openJohnsPetsOrChildren();
		detailTexts("Emma Doe", "Birth Date");
		TestApp.pick(list.get(), R.id.deleteCustomer);
		TestApp.settle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please confirm that you want to delete this child.", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After a confirmed delete, the list screen finishes; the next list screen shows only the
		// remaining child.
		TestApp.waitForFinish(list.get());
		assertEquals("Child Deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(store.children.get(3001).deleted);
		list = TestApp.nextScreen(CustomPetsChildrenListActivity.class);
		assertEquals("Ben Doe\n", waitForList());
	}

	@Test
	public void pickingForAnAppointmentNeedsTheCustomerThenHandsBackTheTappedPet() {
		TestApp.pick(TestApp.logInStaff(CustomAppointmentsDayActivity.class), R.id.createAppointment);
		TestApp.settle();
		// Item 0 of the staff screen's create dialog leads to the appointment create screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppointmentCreateActivity appointment = TestApp.next(AppointmentCreateActivity.class);
		View decor = appointment.getWindow().getDecorView();
		EditText petField = (EditText) decor.findViewWithTag("pet_id");
		TestApp.tap(petField, 1, 1);
		// The pet field refuses to open a picker until a customer is set.
		assertEquals("Select a customer first", ShadowToast.getTextOfLatestToast());

		TestApp.tap(decor.findViewWithTag("customer_id"), 1, 1);
		Intent customerPick = TestApp.nextIntent(CustomCustomerListActivity.class);
		CustomCustomerListActivity customers = Robolectric.buildActivity(CustomCustomerListActivity.class, customerPick).setup().get();
		tapJohn(customers);
		// The customer list's result is handed back by hand, since Robolectric does not route
		// results between built activities.
		shadowOf(appointment).receiveResult(customerPick, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());
		TestApp.settle();

		TestApp.tap(petField, 1, 1);
		Intent petPick = TestApp.nextIntent(CustomPetsChildrenListActivity.class);
		// The pet picker is opened in select mode for customer 1001; tapping a row finishes it
		// with that pet as the result.
		assertEquals("select", petPick.getStringExtra("appointmentFunction"));
		assertEquals("1001", petPick.getStringExtra("customerId"));
		list = Robolectric.buildActivity(CustomPetsChildrenListActivity.class, petPick).setup();
		waitForList();
		TestApp.tapText(list.get().findViewById(R.id.customPetsChildrenListView), "Max");
		assertTrue(list.get().isFinishing());
		shadowOf(appointment).receiveResult(petPick, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
		assertEquals("Max", petField.getText().toString());
	}

	@Test
	public void openedWithoutAFunctionTheListShowsTheTappedPet() {
		TestApp.logInStaff(CustomAppointmentsDayActivity.class);
		// Without an appointmentFunction extra, tapping a row shows its detail instead of
		// returning a result.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CustomPetsChildrenListActivity.class);
		open.putExtra("customerId", "1001");
		list = Robolectric.buildActivity(CustomPetsChildrenListActivity.class, open).setup();
		waitForList();
		String detail = detailTexts("Rex", "Labrador");
		assertTrue(detail, detail.contains("Pet Name\nRex\n"));
	}

	private void openJohnsPetsOrChildren() {
		TestApp.pick(TestApp.logInStaff(CustomAppointmentsDayActivity.class), R.id.customers);
		ActivityController<CustomCustomerListActivity> customerList = TestApp.nextScreen(CustomCustomerListActivity.class);
		final CustomCustomerListActivity customers = customerList.get();
		tapJohn(customers);
		// The wait for John's detail makes sure a customer is selected before the pets or children
		// item is picked.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View detail = customers.findViewById(R.id.customCustomerDetailView);
				return detail != null && TestApp.drawnText(detail).contains("Birth Date");
			}
		});
		TestApp.pick(customers, R.id.petsChildren);
		// The customer list is paused and stopped because the new screen now covers it.
		customerList.pause().stop();
		list = TestApp.nextScreen(CustomPetsChildrenListActivity.class);
		waitForList();
	}

	private static void tapJohn(final CustomCustomerListActivity customers) {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TestApp.drawnText(customers.findViewById(R.id.customCustomerListView)).contains("Doe, John");
			}
		});
		TestApp.tapText(customers.findViewById(R.id.customCustomerListView), "Doe, John");
	}

	/**
	 * Polls until the list draws any text, then returns that text.
	 */
	private String waitForList() {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return listTexts().length() > 0;
			}
		});
		return listTexts();
	}

	private String listTexts() {
		return TestApp.drawnText(list.get().findViewById(R.id.customPetsChildrenListView));
	}

	/**
	 * Taps the named row when one is given, then waits until the detail draws the expected text
	 * and returns all of it.
	 */
	private String detailTexts(String tapped, final String shown) {
		if (tapped != null) {
			TestApp.tapText(list.get().findViewById(R.id.customPetsChildrenListView), tapped);
		}
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View detail = list.get().findViewById(R.id.customPetsChildrenDetailView);
				return detail != null && TestApp.drawnText(detail).contains(shown);
			}
		});
		return TestApp.drawnText(list.get().findViewById(R.id.customPetsChildrenDetailView));
	}
}
