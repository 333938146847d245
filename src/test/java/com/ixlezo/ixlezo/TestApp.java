package com.ixlezo.ixlezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import apistub.ApiServer;

/**
 * Drives the app as a user does against an API stand-in started for the test: starts the launcher
 * screen, accepts the licence, logs in and follows the screens the app starts.
 */
public class TestApp {
	public static ApiServer server;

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
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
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
		LoginActivity login = startLogin();
		typeAndLogIn(login, username, password, false);
		return next(dayScreen);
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

	/** What a view draws: its texts and the colours of its filled shapes, in drawing order. */
	public static class Drawn {
		public final java.util.List<String> texts = new java.util.ArrayList<String>();
		public final java.util.List<Integer> fills = new java.util.ArrayList<Integer>();
	}

	/** Draws the view as the screen would and records what it draws. */
	public static Drawn draw(View view) {
		final Drawn drawn = new Drawn();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, view.getWidth()),
				Math.max(1, view.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap) {
			public void drawText(String text, float x, float y, android.graphics.Paint paint) {
				drawn.texts.add(text);
			}

			public void drawRoundRect(android.graphics.RectF rect, float rx, float ry, android.graphics.Paint paint) {
				fill(paint);
			}

			public void drawRect(android.graphics.RectF rect, android.graphics.Paint paint) {
				fill(paint);
			}

			public void drawRect(float left, float top, float right, float bottom, android.graphics.Paint paint) {
				fill(paint);
			}

			public void drawArc(android.graphics.RectF oval, float start, float sweep, boolean center,
					android.graphics.Paint paint) {
				fill(paint);
			}

			private void fill(android.graphics.Paint paint) {
				if (paint.getStyle() == android.graphics.Paint.Style.FILL) {
					drawn.fills.add(paint.getColor());
				}
			}
		});
		return drawn;
	}

	/** A finger tap at the view's own coordinates. */
	public static void tap(View view, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x,
				y, 0);
		android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x,
				y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the screen's options menu, with its fragments' items, and picks the item. */
	public static void pick(android.support.v4.app.Watson activity, int itemId) {
		com.actionbarsherlock.view.Menu menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(activity);
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, shown(menu, itemId));
		ShadowLooper.idleMainLooper();
	}

	public static void pick(com.actionbarsherlock.app.SherlockActivity activity, int itemId) {
		com.actionbarsherlock.view.Menu menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(shown(menu, itemId));
		ShadowLooper.idleMainLooper();
	}

	private static com.actionbarsherlock.view.MenuItem shown(com.actionbarsherlock.view.Menu menu, int itemId) {
		com.actionbarsherlock.view.MenuItem item = menu.findItem(itemId);
		if (item == null || !item.isVisible()) {
			throw new AssertionError("menu item not shown: " + itemId);
		}
		return item;
	}

	/** Taps the row of the latest list dialog whose text holds the label. */
	public static void choose(String label) {
		ShadowLooper.idleMainLooper();
		android.widget.ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			if (row.getText().toString().contains(label)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no dialog row " + label);
	}
}
