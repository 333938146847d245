/*
 * Drives the help screen and the feedback form end to end under Robolectric, against an API server
 * started fresh for each test. setUp starts the server, logs in as staff, picks the help menu item
 * on the day screen and keeps the HelpActivity that opens. tearDown stops the server so the next
 * test starts from a new store. The feedback test fills the form, submits it, waits for the
 * thank-you dialog and then checks the one stored submission field by field.
 */
package com.ixlezo.ixlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.Callable;

import apistub.ApiStore;

@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackTest {
	private HelpActivity help;

	@Before
	public void setUp() throws Exception {
		// Started before the login so that the login requests have a server to answer them.
		TestApp.startServer();
		CustomAppointmentsDayActivity day = TestApp.logInStaff(CustomAppointmentsDayActivity.class);
		TestApp.pick(day, R.id.help);
		help = TestApp.next(HelpActivity.class);
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void helpShowsTheAccountsSupportTextAndUpClosesIt() {
		// Compared literally, leading space and spelling included, because the activity sets its
		// title to exactly this text.
		assertEquals(" Verson: 1.0(1)", help.getTitle().toString());
		// the stand-in's businesses have support option 12: contact the business's administrator
		assertEquals("For help, please contact your business's administrator.\nSend feedback\n",
				TestApp.visibleTexts(help.findViewById(android.R.id.content)));
		// A menu item with android.R.id.home is what the action bar's up arrow delivers. A true
		// return means the activity handled it, and isFinishing confirms that it closes.
		assertTrue(help.onOptionsItemSelected(new ActionMenuItem(help, 0, android.R.id.home, 0, 0, "")));
		assertTrue(help.isFinishing());
	}

	@Test
	public void sendFeedbackFromHelpSubmitsItAndThanks() {
		help.findViewById(R.id.feedbackLink).performClick();
		ActivityController<FeedbackActivity> screen = TestApp.nextScreen(FeedbackActivity.class);
		final FeedbackActivity feedback = screen.get();
		((EditText) feedback.findViewById(R.id.feedbackTitle)).setText("Week view");
		((EditText) feedback.findViewById(R.id.feedbackDescription)).setText("A week view would help with planning.");
		((EditText) feedback.findViewById(R.id.feedbackEmail)).setText("jane@example.com");
		((Spinner) feedback.findViewById(R.id.feedbackType)).setSelection(3);
		TestApp.awayWhileAnswered(screen, new Runnable() {
			public void run() {
				feedback.findViewById(R.id.feedbackSubmit).performClick();
			}
		});
		// The dialog appears only after the server answers, so the test polls until one is showing
		// with a message rather than asserting at once.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert != null && alert.isShowing() && shadowOf(alert).getMessage() != null;
			}
		});
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Thankyou for providing feedback.", shadowOf(thanks).getMessage().toString());

		ApiStore store = TestApp.server.getStore();
		// Exactly one stored entry shows the submit reached the server a single time.
		assertEquals(1, store.feedback.size());
		Map<String, String> sent = store.feedback.get(0);
		assertEquals("Week view", sent.get("title"));
		assertEquals("A week view would help with planning.", sent.get("description"));
		assertEquals("jane@example.com", sent.get("email"));
		assertEquals("idea", sent.get("feedbackType"));
		// locationId and username are not on the form; they come from the logged-in staff session.
		assertEquals("101", sent.get("locationId"));
		assertEquals("staff", sent.get("username"));
		// Idling the main looper lets the button's click handler run before the test checks that
		// the form is finishing.
		thanks.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(feedback.isFinishing());
	}
}
