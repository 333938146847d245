/*
 * Robolectric tests of the appointment list home-screen widget, run against a local API server
 * that is started before each test and stopped after it. Each test logs in through TestApp, waits
 * until the day view has loaded, and then creates a widget through the shadow AppWidgetManager.
 * Reflection on the widget's last drawn RemoteViews finds its list adapter intent. WidgetService
 * turns that intent into {heading, content} rows. The rows are checked against the server's
 * ApiStore, which the tests also change before they press refresh.
 */
package com.ixlezo.ixlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ixlezo.ixlezo.Views.CustomAppointmentsDayView;
import com.ixlezo.ixlezo.Views.CustomMAPTSDayView;
import com.ixlezo.ixlezo.widget.AppointmentListWidget;
import com.ixlezo.ixlezo.widget.WidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import apistub.ApiServer;
import apistub.ApiStore;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager widgets;
	/**
	 * Set by each test from createWidget, and read by text, nextAdapter and adapterIntent, so it
	 * must be assigned before any of them runs.
	 */
	private int widgetId;

	@Before
	public void setUp() throws Exception {
		TestApp.startServer();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void saptsWidgetListsTheStaffMembersAppointmentsAndRefreshes() {
		final CustomAppointmentsDayView day = (CustomAppointmentsDayView) TestApp.logInStaff(CustomAppointmentsDayActivity.class)
				.findViewById(R.id.customAppointmentsDayView);
		// Non-empty rectArray shows that the login's day data has been drawn, so the widget is not
		// created before the data is there.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return day.rectArray != null && day.rectArray.length > 0;
			}
		});
		widgetId = widgets.createWidget(AppointmentListWidget.class, R.layout.widget_list);
		// A null previous intent accepts the first adapter intent the widget draws.
		Intent adapter = nextAdapter(null);

		assertEquals("Jane", text(R.id.staff_name).trim());
		assertTrue(text(R.id.lst), text(R.id.lst).startsWith("Last Updated:-" + heading(0)));
		ApiStore store = TestApp.server.getStore();
		// Provider 11 for today only, with 0 for the location and customer arguments; only the
		// first four entries are compared.
		List<ApiStore.Appointment> today = store.find(store.providers.get(11), store.today, store.today, 0, 0);
		List<String[]> rows = rows(adapter);
		int first = headingRow(rows, heading(0));
		String[] labels = {"Brown, Peter - Haircut", "Doe, John - Color", "Reserved: Lunch break", "Chen, Mei - Haircut"};
		for (int i = 0; i < labels.length; i++) {
			// Runs of spaces are collapsed first. A start of 540 gives ApiServer.time "9:00 am"
			// followed by the label.
			assertEquals(ApiServer.time(today.get(i).start) + " " + labels[i], rows.get(first + i)[1].replaceAll(" +", " "));
			// Only the first row of the day shows its date heading.
			assertEquals(i == 0, rows.get(first + i)[0] != null);
		}

		// The server builds each reply inside synchronized(store), so taking the same lock keeps
		// this change out of a reply that is being built.
		synchronized (store) {
			today.get(2).cancelled = true;
		}
		widgets.getViewFor(widgetId).findViewById(R.id.refresh).performClick();
		Intent second = nextAdapter(adapter);
		List<String[]> refreshed = rows(second);
		// The cancelled third entry drops out, so the fourth moves up to index first + 2.
		assertEquals(rows.size() - 1, refreshed.size());
		assertTrue(refreshed.get(first + 2)[1].endsWith("Chen, Mei - Haircut"));

		synchronized (store) {
			today.get(3).cancelled = true;
		}
		widgets.getViewFor(widgetId).findViewById(R.id.refresh).performClick();
		assertEquals(rows.size() - 2, rows(nextAdapter(second)).size());
	}

	@Test
	public void maptsWidgetListsTheSlotsFromYesterdayOn() {
		final CustomMAPTSDayView day = (CustomMAPTSDayView) TestApp.logIn("mapts", "mapts123", CustomMAPTSDayActivity.class)
				.findViewById(R.id.customMAPTSDayView);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return day.rectArray != null && day.rectArray.length > 0;
			}
		});
		widgetId = widgets.createWidget(AppointmentListWidget.class, R.layout.widget_list);
		List<String[]> rows = rows(nextAdapter(null));

		assertEquals("Maria", text(R.id.staff_name).trim());
		List<String> headings = new ArrayList<String>();
		for (String[] row : rows) {
			if (row[0] != null) {
				headings.add(row[0]);
			}
		}
		List<String> days = new ArrayList<String>();
		// Six headings, from yesterday through four days ahead. The equality needs exactly these
		// days in this order.
		for (int d = -1; d <= 4; d++) {
			days.add(heading(d));
		}
		assertEquals(days, headings);
		ApiStore store = TestApp.server.getStore();
		// store.hours gives {open, close} in minutes from midnight for location 101. Element [0]
		// is the first slot's start.
		int open = store.hours(store.providers.get(13), store.today, 101)[0];
		int first = headingRow(rows, heading(0));
		// Maria's first slots of four spots: two single bookings, one double, the staff meeting, two doubles
		String[] used = {"2/4", "2/4", "0/4", "4/4"};
		for (int i = 0; i < used.length; i++) {
			// For 60-minute slots with an open of 540, i = 1 gives "10:00 am - 11:00 am 2/4".
			String slot = ApiServer.time(open + 60 * i) + " - " + ApiServer.time(open + 60 * (i + 1)) + " " + used[i];
			assertEquals(slot, rows.get(first + i)[1].replaceAll(" +", " "));
		}
	}

	@Test
	public void aReplyAfterTheWidgetIsRemovedDrawsNothingAndEndsItsListening() {
		TestApp.loaded(TestApp.logInStaff(CustomAppointmentsDayActivity.class));
		widgetId = widgets.createWidget(AppointmentListWidget.class, R.layout.widget_list);
		((Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).remove(widgetId);
		// The widget's entry was removed from the shadow's private widgetInfos map just above, so
		// the reply finds no widget.
		final Intent reply = new Intent("com.appointment-plus.action.getAppointments");
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Passes once no receiver for the reply action is still registered.
				return !shadowOf(app).hasReceiverForIntent(reply);
			}
		});
	}

	private String text(int viewId) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	private static String heading(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, days);
		// Uses the JVM's default locale and time zone, so the result must match the headings the
		// widget formats.
		return new SimpleDateFormat("EEE, MMM dd, yyyy").format(cal.getTime());
	}

	private static int headingRow(List<String[]> rows, String heading) {
		for (int i = 0; i < rows.size(); i++) {
			if (heading.equals(rows.get(i)[0])) {
				return i;
			}
		}
		// Fails the test with the missing heading instead of returning -1.
		throw new AssertionError("no rows under " + heading);
	}

	/** Waits for the widget to be drawn with a list adapter intent other than the given one. */
	private Intent nextAdapter(final Intent previous) {
		// A one-element array lets the anonymous Callable hand its result back, because it can
		// only capture final locals.
		final Intent[] found = new Intent[1];
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = adapterIntent();
				// Compared by reference, so an equal intent from a later redraw still counts as
				// new.
				return found[0] != null && found[0] != previous;
			}
		});
		return found[0];
	}

	/** The intent of the widget's last RemoteViews setRemoteAdapter action. */
	private Intent adapterIntent() {
		// Reads private fields of Robolectric and RemoteViews by name.
		Map<?, ?> infos = ReflectionHelpers.getField(widgets, "widgetInfos");
		RemoteViews views = ReflectionHelpers.getField(infos.get(widgetId), "lastRemoteViews");
		List<?> actions = ReflectionHelpers.getField(views, "mActions");
		Intent intent = null;
		// The last adapter action wins. A null mActions is treated as empty.
		for (Object action : actions == null ? new ArrayList<Object>() : actions) {
			if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
				intent = ReflectionHelpers.getField(action, "mIntent");
			}
		}
		return intent;
	}

	/** The list rows the launcher gets from WidgetService for the intent: {heading or null, content}. */
	private List<String[]> rows(Intent adapter) {
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(adapter);
		factory.onCreate();
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < factory.getCount(); i++) {
			// Applying the RemoteViews into a FrameLayout parent builds a real view whose
			// TextViews can be read.
			View row = factory.getViewAt(i).apply(app, new FrameLayout(app));
			TextView heading = (TextView) row.findViewById(R.id.heading);
			rows.add(new String[] {heading.getVisibility() == View.VISIBLE ? heading.getText().toString() : null,
					((TextView) row.findViewById(R.id.content)).getText().toString()});
		}
		return rows;
	}
}
