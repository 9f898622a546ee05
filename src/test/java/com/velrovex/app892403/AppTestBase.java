/*
 * Every Robolectric test class here extends this base. setUpApp runs before each test. The static
 * helpers let tests set private fields of AppsBuilderApplication and drive the main looper while
 * background HTTP threads finish.
 */
package com.velrovex.app892403;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/**
 * Starts the server stand-in once on baseurl's port, and gives each test the app's static state
 * as a fresh start has it, with a plain activity of the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Static, so the server is started once per test JVM and reused by every class.
	 */
	private static HttpServer server;

	protected Activity activity;
	protected AppsBuilderApplication app;

	@Before
	public void setUpApp() throws Exception {
		// The port comes from the baseurl resource, so the app's own server address reaches this
		// server without changes.
		if (server == null) {
			int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.baseurl)).getPort();
			server = AppServer.start(port, "stubs/server/data.properties");
		}
		set(null, "jsonApp", null);
		set(null, "demo", false);
		// These static fields outlive each test, so they are reset by hand before the activity is
		// built.
		AppsBuilderApplication.mLocationClient = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = (AppsBuilderApplication) activity.getApplication();
		// Several tests rely on this id; the promo popup, for one, exists only for it.
		app.setAppId(activity, 892403);
	}

	SharedPreferences settings() {
		return activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	static void set(Object target, String field, Object value) throws Exception {
		// Looks up fields of AppsBuilderApplication only; pass null as the target for static ones.
		Field f = AppsBuilderApplication.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** Runs the main looper and its clock, and lets background threads work, until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 1000 rounds of 10 ms looper time plus 10 ms of real sleep give the 10 s bound.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void idle() {
		// Runs only tasks that are already due, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
