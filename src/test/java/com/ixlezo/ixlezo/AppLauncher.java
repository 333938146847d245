package com.ixlezo.ixlezo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric against a running API stand-in, as the README says: the
 * launcher screen, the licence accepted, the given username and password typed and Log in tapped.
 * Prints the screen it reaches and saves a PNG of it. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0).edit()
				.putString("apiURL", System.getProperty("apiURL", "http://localhost:8080/")).commit();
		LoginActivity login = TestApp.startLogin();
		TestApp.typeAndLogIn(login, System.getProperty("username", "staff"), System.getProperty("password", "staff123"), false);
		Activity screen = login;
		try {
			Class<? extends Activity> day = "SAPTS".equals(waitForMethod()) ? CustomAppointmentsDayActivity.class : CustomMAPTSDayActivity.class;
			screen = TestApp.next(day);
			TestApp.settle();
		} catch (AssertionError e) {
			System.out.println("No day screen was started");
		}
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = System.getProperty("screenshot", "target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
		System.out.println(TestApp.visibleTexts(root));
		System.out.println("Saved " + file);
	}

	private static String waitForMethod() {
		final android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0);
		TestApp.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return prefs.contains("appointmentMethod");
			}
		});
		return prefs.getString("appointmentMethod", "");
	}
}
