package com.ixlezo.ixlezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.ixlezo.ixlezo.Views.CustomAppointmentsDayView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import apistub.ApiServer;

/**
 * Drives the app as a user does against an API stand-in started for the test: starts the launcher
 * screen, accepts the licence, logs in and follows the screens the app starts.
 */
public class TestApp {
	public static ApiServer server;
	public static ActivityController<LoginActivity> loginScreen;

	public static ApiServer startServer() throws Exception {
		server = new ApiServer(0);
		server.start();
		return server;
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public static String apiUrl() {
		return "http://127.0.0.1:" + server.getPort() + "/";
	}

	public static LoginActivity startLogin() {
		if (server != null) {
			RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0).edit()
					.putString("apiURL", apiUrl()).commit();
		}
		loginScreen = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = loginScreen.get();
		Dialog eula = ShadowAlertDialog.getLatestDialog();
		if (eula != null && eula.isShowing()) {
			((AlertDialog) eula).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		return login;
	}

	/** Types the credentials and taps Log in. */
	public static void typeAndLogIn(LoginActivity login, String username, String password, boolean remember) {
		((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
		((android.widget.CheckBox) login.findViewById(R.id.saveLoginCheckBox)).setChecked(remember);
		login.findViewById(R.id.buttonLogin).performClick();
	}

	/** Logs in from a fresh launcher screen and opens the day screen the app starts. */
	public static <T extends Activity> T logIn(String username, String password, Class<T> dayScreen) {
		return logIn(username, password, false, dayScreen);
	}

	/** As logIn; the login screen goes to the background under the day screen. */
	public static <T extends Activity> T logIn(String username, String password, boolean remember, Class<T> dayScreen) {
		LoginActivity login = startLogin();
		typeAndLogIn(login, username, password, remember);
		T day = next(dayScreen);
		loginScreen.pause().stop();
		return day;
	}

	public static <T extends Activity> T logInStaff(Class<T> dayScreen) {
		return logIn("staff", "staff123", dayScreen);
	}

	/** Waits for the app to start the given screen, then creates and shows it. */
	public static <T extends Activity> T next(Class<T> screen) {
		Intent intent = nextIntent(screen);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for the app to start the given component and returns its intent. */
	public static Intent nextIntent(final Class<?> component) {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent intent;
				while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
					if (intent.getComponent() != null && intent.getComponent().getClassName().equals(component.getName())) {
						found[0] = intent;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** Runs the main looper, letting background replies arrive, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				ShadowLooper.idleMainLooper();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The screen goes to the background under the next screen the app starts, which is created and shown. */
	public static <T extends Activity> T cover(ActivityController<?> beneath, Class<T> screen) {
		beneath.pause().stop();
		return next(screen);
	}

	/** The screen comes back; the replies of the fetches it starts all arrive before the main looper handles any, as on a busy device. */
	public static void uncover(ActivityController<?> screen) {
		screen.restart().resume();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The user takes the action and leaves the screen before the server answers; the screen comes back once the reply has come. */
	public static void awayWhileAnswered(ActivityController<?> screen, Runnable action) {
		final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0);
		final String before = prefs.getString("apiResult", "");
		synchronized (server.getStore()) {
			action.run();
			screen.pause().stop();
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !before.equals(prefs.getString("apiResult", ""));
			}
		});
		screen.restart().resume();
	}

	/** Lets pending replies arrive for a short while. */
	public static void settle() {
		long end = System.currentTimeMillis() + 700;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public static String visibleTexts(View view) {
		StringBuilder texts = new StringBuilder();
		collect(view, texts);
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Waits for the app to start the given screen, then creates and shows it; the controller drives its later lifecycle. */
	public static <T extends Activity> ActivityController<T> nextScreen(Class<T> screen) {
		return Robolectric.buildActivity(screen, nextIntent(screen)).setup();
	}

	/** Builds the screen's options menu as the action bar does (fragment items merged in) and picks an offered item. */
	public static void pick(Activity screen, int itemId) {
		MenuBuilder menu = new MenuBuilder(screen);
		((ActionBarSherlock.OnCreatePanelMenuListener) screen).onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		((ActionBarSherlock.OnPreparePanelListener) screen).onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(itemId);
		// where two fragments give the same id, the action bar offers the one that is shown
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getItemId() == itemId && menu.getItem(i).isVisible()) {
				item = menu.getItem(i);
			}
		}
		if (item == null || !item.isVisible() || !item.isEnabled()) {
			throw new AssertionError("menu item not offered: " + screen.getResources().getResourceEntryName(itemId));
		}
		((ActionBarSherlock.OnMenuItemSelectedListener) screen).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row of the latest list dialog whose text holds the label. */
	public static void choose(String label) {
		ShadowLooper.idleMainLooper();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			if (row.getText().toString().contains(label)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no dialog row " + label);
	}

	/** What a view draws: its texts with where they stand, and the colours of its filled shapes, in drawing order. */
	public static class Drawn {
		public final List<String> texts = new ArrayList<String>();
		public final List<float[]> places = new ArrayList<float[]>();
		public final List<Integer> fills = new ArrayList<Integer>();
	}

	/** Draws the view as the screen would and records what it draws. */
	public static Drawn draw(View view) {
		final Drawn drawn = new Drawn();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap) {
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.texts.add(text);
				drawn.places.add(new float[] {x, y});
			}

			public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
				fill(paint);
			}

			public void drawRect(RectF rect, Paint paint) {
				fill(paint);
			}

			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				fill(paint);
			}

			public void drawArc(RectF oval, float start, float sweep, boolean center, Paint paint) {
				fill(paint);
			}

			private void fill(Paint paint) {
				if (paint.getStyle() == Paint.Style.FILL) {
					drawn.fills.add(paint.getColor());
				}
			}
		});
		return drawn;
	}

	/** The texts a custom-drawn view paints, in order. */
	public static List<String> drawnTexts(View view) {
		return draw(view).texts;
	}

	/** The texts a custom-drawn view paints, one a line. */
	public static String drawnText(View view) {
		StringBuilder texts = new StringBuilder();
		for (String text : drawnTexts(view)) {
			texts.append(text).append('\n');
		}
		return texts.toString();
	}

	/** Taps a custom-drawn view where it paints the given text. */
	public static void tapText(View view, String text) {
		Drawn drawn = draw(view);
		int i = drawn.texts.indexOf(text);
		if (i < 0) {
			throw new AssertionError("not drawn: " + text);
		}
		tap(view, drawn.places.get(i)[0] + 1, drawn.places.get(i)[1] - 1);
	}

	/** A finger tap at the view's own coordinates. */
	public static void tap(View view, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the middle of a rectangle of a custom-drawn view, then lets replies arrive. */
	public static void tap(View view, RectF rect) {
		tap(view, rect.centerX(), rect.centerY());
		settle();
	}

	/** Waits for the day screen to draw its appointments. */
	public static CustomAppointmentsDayView loaded(CustomAppointmentsDayActivity day) {
		final CustomAppointmentsDayView view = (CustomAppointmentsDayView) day.findViewById(R.id.customAppointmentsDayView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.rectArray != null && view.rectArray.length > 0;
			}
		});
		return view;
	}

	public static void waitForToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	public static void waitForFinish(final Activity screen) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
	}

	/** Form fields made in code carry their field name as tag. */
	public static EditText field(Activity form, String name) {
		return (EditText) form.getWindow().getDecorView().findViewWithTag(name);
	}

	public static Spinner spinner(Activity form, String name) {
		return (Spinner) form.getWindow().getDecorView().findViewWithTag(name);
	}

	public static void type(Activity form, String name, String text) {
		field(form, name).setText(text);
	}

	public static void choose(Activity form, String name, String item) {
		Spinner spinner = spinner(form, name);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(item)) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError(name + " does not offer " + item);
	}
}
