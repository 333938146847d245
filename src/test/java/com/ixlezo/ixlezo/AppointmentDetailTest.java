/*
 * Drives the appointment detail pane of the day screen against a local API server: a staff login
 * opens the day, tapping a block opens its detail fragment, tapping the customer row swaps in the
 * customer fragment, and menu picks start history, cancel and edit. Each test starts a new server,
 * takes its store, and reads the appointment for employee 11, c_id 101 and customer 1001 as the
 * expected data. Store changes are made under its lock before the screen fetches them. Helpers
 * wait on drawn text or view width before the test goes on.
 */
package com.ixlezo.ixlezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.ixlezo.ixlezo.Fragments.CustomAppointmentCustomerDetailFragment;
import com.ixlezo.ixlezo.Fragments.CustomAppointmentDetailFragment;
import com.ixlezo.ixlezo.Views.CustomAppointmentCustomerDetailView;
import com.ixlezo.ixlezo.Views.CustomAppointmentDetailView;
import com.ixlezo.ixlezo.Views.CustomAppointmentsDayView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import apistub.ApiServer;
import apistub.ApiStore;

@RunWith(RobolectricTestRunner.class)
public class AppointmentDetailTest {
	private ApiStore store;
	private CustomAppointmentsDayActivity day;
	private CustomAppointmentsDayView dayView;
	// Jane's second appointment of the day: John Doe's colour at Downtown
	private ApiStore.Appointment johns;

	@Before
	public void setUp() throws Exception {
		store = TestApp.startServer().getStore();
		johns = store.find(store.providers.get(11), store.today, store.today, 101, 1001).get(0);
		day = TestApp.logInStaff(CustomAppointmentsDayActivity.class);
		dayView = (CustomAppointmentsDayView) day.findViewById(R.id.customAppointmentsDayView);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The day is ready once three blocks are laid out; the tests index the first two
				// and expect two left after a cancel.
				return dayView.rectArray != null && dayView.rectArray.length == 3;
			}
		});
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void tappingAnAppointmentShowsItsFieldsAndTheCustomersNotes() {
		String shown = openJohns();
		List<String> texts = TestApp.draw(detailView()).texts;
		// ApiServer.time turns the stored start minute into text that must equal one of the drawn
		// strings.
		for (String field : new String[] {"Doe, John", "Jane", "Downtown", "Room B", "Color", ApiServer.time(johns.start),
				"Confirmed", "80.00", johns.unique}) {
			assertTrue(field, texts.contains(field));
		}
		assertTrue(shown.contains("Customer Notes:"));
		assertTrue(shown.contains("Prefers short appointments."));
	}

	@Test
	public void notesWithWordsWiderThanTheViewFitInItsHeight() {
		// The note repeats one word of 2000 characters four times, far wider than the view.
		String wide = "W".repeat(2000);
		synchronized (store) {
			store.addNote(store.customers.get(1001), store.today, "a " + wide + " a " + wide + " a " + wide + " a " + wide);
		}
		openJohns();
		TestApp.Drawn drawn = TestApp.draw(detailView());
		assertTrue(drawn.texts.contains(wide));
		// place[1] is each text's drawn y, so no text may start below the view's bottom edge.
		for (float[] place : drawn.places) {
			assertTrue(place[1] <= detailView().getHeight());
		}
	}

	@Test
	public void customerWithoutASecondAddressLineShowsTheAddress() {
		synchronized (store) {
			store.customers.get(1001).f.remove("address2");
		}
		openJohns();
		openCustomer();
		CustomAppointmentCustomerDetailView view = (CustomAppointmentCustomerDetailView) day
				.findViewById(R.id.customAppointmentCustomerDetailView);
		String shown = String.join("\n", TestApp.draw(view).texts);
		// The double newline means an empty text is drawn between the street and the city line
		// where the removed second line would be.
		assertTrue(shown.contains("12 Oak St\n\nSpringfield, IL 62701"));
		TestApp.tap(view, view.addressRect.centerX(), view.addressRect.centerY());
		// The map query joins street and city line with a comma and leaves the removed line out.
		assertEquals("geo:0,0?q=12 Oak St, Springfield, IL 62701",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void customerRowOpensTheCustomerWhoseRowsMapDialMailAndShowHistory() {
		openJohns();
		openCustomer();
		CustomAppointmentCustomerDetailView view = (CustomAppointmentCustomerDetailView) day
				.findViewById(R.id.customAppointmentCustomerDetailView);
		String shown = String.join("\n", TestApp.draw(view).texts);
		for (String field : new String[] {"Doe, John", "12 Oak St", "Springfield, IL 62701", "555-0101", "john.doe@example.com"}) {
			assertTrue(field, shown.contains(field));
		}

		// Each row is tapped at its centre and checked through the next started intent, which the
		// shadow application returns in start order.
		TestApp.tap(view, view.addressRect.centerX(), view.addressRect.centerY());
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:0,0?q=12 Oak St, Springfield, IL 62701", map.getDataString());

		TestApp.tap(view, view.cellPhoneRect.centerX(), view.cellPhoneRect.centerY());
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0101", dial.getDataString());

		TestApp.tap(view, view.emailRect.centerX(), view.emailRect.centerY());
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Mail goes through a chooser, so the send intent is read from the chooser's EXTRA_INTENT
		// extra.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"john.doe@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// History is a menu item, and its intent carries the customer id as the string "1001".
		TestApp.pick(day, R.id.appointmentHistory);
		assertEquals("1001", TestApp.nextIntent(CustomerAppointmentHistoryActivity.class).getStringExtra("customerId"));
	}

	@Test
	public void afterCustomerAndTwoBacksTheNextTapOpensTheDetail() {
		openJohns();
		openCustomer();
		// The first back closes the customer fragment and the second the detail; neither may
		// finish the day activity, and a later tap on the first block must still open its detail.
		day.onBackPressed();
		TestApp.settle();
		day.onBackPressed();
		TestApp.settle();
		assertFalse(day.isFinishing());
		tapBlock(0);
		assertFalse(day.isFinishing());
		assertTrue(shownFragment() instanceof CustomAppointmentDetailFragment);
		assertTrue(TestApp.draw(detailView()).texts.contains("Brown, Peter"));
	}

	@Test
	public void cancelWithConfirmationRemovesTheAppointmentFromTheDay() {
		openJohns();
		TestApp.pick(day, R.id.deleteAppointment);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please confirm that you want to cancel this appointment.", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The progress dialog is captured right after the confirmation click, before the reply
		// arrives, so its closing can be checked at the end.
		ProgressDialog canceling = (ProgressDialog) ShadowDialog.getLatestDialog();
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return day.isFinishing();
			}
		});
		assertTrue(johns.cancelled);
		assertEquals("Appointment Canceled", ShadowToast.getTextOfLatestToast());
		// Canceling finishes the day activity, and the day activity it starts next fetches the day
		// again with two blocks left.
		CustomAppointmentsDayView view = TestApp.loaded(TestApp.next(CustomAppointmentsDayActivity.class));
		assertEquals(2, view.rectArray.length);
		assertFalse(TestApp.draw(view).texts.contains("Doe, John - Color"));
		// the progress shown while canceling closes with the reply
		assertFalse(canceling.isShowing());
	}

	@Test
	public void editAfterAnotherAppointmentIsChosenFillsTheFormFromTheShownOne() {
		openJohns();
		// The second block's detail arguments are kept so they can be pushed into the detail shown
		// after the first block is tapped.
		Bundle johnsArgs = shownFragment().getArguments();
		day.onBackPressed();
		TestApp.settle();
		tapBlock(0);
		// as the two-pane host does when another appointment is chosen
		((CustomAppointmentDetailFragment) shownFragment()).updateAppointmentDetail(johnsArgs.getString("appointmentId"),
				johnsArgs.getString("appointmentString"));
		TestApp.pick(day, R.id.updateAppointment);
		Intent edit = TestApp.nextIntent(AppointmentUpdateActivity.class);
		// The edit intent must carry the pushed appointment's id, not that of the first block.
		assertEquals(Integer.toString(johns.id), edit.getStringExtra("appointmentId"));
		AppointmentUpdateActivity form = Robolectric.buildActivity(AppointmentUpdateActivity.class, edit).setup().get();
		// View id 0 is the customer field, as AppointmentFormsTest numbers the form fields.
		assertEquals("Doe, John", ((EditText) form.findViewById(0)).getText().toString());
	}

	private String openJohns() {
		// Block 1 holds the appointment of customer 1001; the wait ends once its customer notes,
		// which contain "Prefers", are drawn, and all drawn texts are returned joined by newlines.
		tapBlock(1);
		final String[] shown = new String[1];
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				shown[0] = String.join("\n", TestApp.draw(detailView()).texts);
				return shown[0].contains("Prefers");
			}
		});
		return shown[0];
	}

	private void openCustomer() {
		RectF customer = detailView().customerRect;
		TestApp.tap(detailView(), customer.centerX(), customer.centerY());
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A width above zero means the customer view has been laid out, so its rects are
				// set before a test taps them.
				return shownFragment() instanceof CustomAppointmentCustomerDetailFragment
						&& day.findViewById(R.id.customAppointmentCustomerDetailView).getWidth() > 0;
			}
		});
	}

	private void tapBlock(int index) {
		RectF rect = dayView.rectArray[index];
		TestApp.tap(dayView, rect.centerX(), rect.centerY());
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits only for a laid-out detail view, not its text, so callers that need the
				// content wait again.
				return detailView() != null && detailView().getWidth() > 0;
			}
		});
	}

	private Fragment shownFragment() {
		// The one container holds either the detail or the customer fragment, whichever was shown
		// last.
		return day.getSupportFragmentManager().findFragmentById(R.id.custom_appointments_day_fragment_container);
	}

	private CustomAppointmentDetailView detailView() {
		return (CustomAppointmentDetailView) day.findViewById(R.id.customAppointmentDetailView);
	}
}
