/*
 * Launches the real launcher activity three ways: a normal start, a start from a push intent, and
 * a start with app JSON that fails the integrity check.
 */
package com.velrovex.app892403;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppsBuilderMainTest extends AppTestBase {

	@Test
	public void releaseStartRunsTheChainToTheMenu() throws Exception {
		final AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		// Init in release mode has set the app id, a device id and a location client.
		assertEquals(892403, AppsBuilderApplication.getAppId());
		assertFalse(AppsBuilderApplication.getAppsBuilderId(main).isEmpty());
		assertNotNull(AppsBuilderApplication.mLocationClient);
		waitFor(() -> main.findViewById(R.id.promopopupContainer) != null);
		// the chain waits at the promo popup: this flag shows only if the menu is refreshed at its end
		app.setButtonLogout(main, true, true);
		// The click completes the promo step; beacons then answers and the default step refreshes
		// the menu.
		main.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		waitFor(() -> shadowOf(main).getOptionsMenu().findItem(AppsBuilderApplication.MENU_LOGOUT) != null);
	}

	@Test
	public void pushStartShowsTheTextOnly() {
		Intent intent = new Intent(activity, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today");
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		idle();
		assertEquals("Sale today", text(main, R.id.mbMessage));
		// Push mode skips device registration and location, so both stay unset.
		assertEquals("", AppsBuilderApplication.getAppsBuilderId(main));
		assertNull(AppsBuilderApplication.mLocationClient);
	}

	@Test
	public void brokenAppJsonShowsAnErrorInsteadOfTheChain() throws Exception {
		// Empty categories fail checkForIntegrity, so the error shows and the promo popup is never
		// built.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": []}"));
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		idle();
		assertEquals("The app's content could not be loaded.", text(main, R.id.mbMessage));
		assertNull(main.findViewById(R.id.promopopupContainer));

		set(null, "jsonApp", null);
		// Memory is cleared and the stored JSON cannot be parsed, so the integrity check fails
		// again.
		settings().edit().putString("json", "{").commit();
		main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		idle();
		assertEquals("The app's content could not be loaded.", text(main, R.id.mbMessage));
	}
}
