/*
 * Checks the state AppsBuilderApplication keeps in memory and in shared preferences, starting from
 * the fresh state AppTestBase sets up. Clearing the static jsonApp field by reflection forces
 * getJsonApp to read again, which lets each test prove where a value came from.
 */
package com.velrovex.app892403;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velrovex.app892403.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppStateTest extends AppTestBase {

	/**
	 * Builds a category path; path() is the empty path, which names the root.
	 */
	private static ArrayList<Integer> path(Integer... indices) {
		return new ArrayList<Integer>(List.of(indices));
	}

	@Test
	public void appJsonComesFromMemoryThenSettingsThenTheBundledFile() throws Exception {
		// With nothing in memory or in settings, this is the bundled app.json, whose first
		// category is Home and which has no beacons.
		JSONObject bundled = AppsBuilderApplication.getJsonApp(activity);
		assertEquals("Home", bundled.getJSONArray("categories").getJSONObject(0).getString("title"));
		assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, bundled));
		assertFalse(AppsBuilderApplication.hasBeacons(activity));

		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [{\"title\": \"Stored\"}], \"beacons\": [{\"id\": 1}]}"));
		set(null, "jsonApp", null);
		// Memory was cleared, so Stored can only come from the settings that setJsonApp wrote.
		assertEquals("Stored", AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories").getJSONObject(0).getString("title"));
		assertTrue(AppsBuilderApplication.hasBeacons(activity));

		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [], \"beacons\": []}"));
		// An empty beacons array counts as no beacons, and empty categories fail the integrity
		// check.
		assertFalse(AppsBuilderApplication.hasBeacons(activity));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, AppsBuilderApplication.getJsonApp(activity)));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{}")));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, null));
	}

	@Test
	public void categoryTreeFollowsThePathThroughChildren() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [{\"title\": \"a\"}, {\"title\": \"b\", \"child\": [{\"title\": \"b0\"}]}]}"));
		assertSame(AppsBuilderApplication.getJsonApp(activity), AppsBuilderApplication.getABCategory(activity, path()));
		assertEquals("b0", AppsBuilderApplication.getABCategory(activity, path(1, 0)).getString("title"));
		// Category a has no child array, so descending into it gives null instead of throwing.
		assertNull(AppsBuilderApplication.getABCategory(activity, path(0, 0)));

		JSONArray children = new JSONArray("[{\"title\": \"b00\"}]");
		// Attaches the array as the children of b0, one level below path (1, 0).
		app.addContentToTree(activity, path(1, 0), children);
		assertEquals("b00", AppsBuilderApplication.getABCategory(activity, path(1, 0, 0)).getString("title"));
	}

	@Test
	public void feedIsHandedOnOnce() throws Exception {
		String key = app.setNextFeed(activity, new JSONObject("{\"feed\": 1}"));
		assertEquals(1, app.getFeed(activity, key).getInt("feed"));
		// getFeed takes the feed out of the settings but keeps serving it, so a second read under
		// the same key still works.
		assertFalse(settings().contains(key));
		assertEquals(1, app.getFeed(activity, key).getInt("feed"));
	}

	@Test
	public void serverIsBaseurlInReleaseAndStoredInDemo() throws Exception {
		String baseurl = activity.getString(R.string.baseurl);
		app.setServer(activity, "http://127.0.0.1:9/");
		// Outside demo mode setServer is ignored and baseurl is returned.
		assertEquals(baseurl, app.getServer());

		set(null, "demo", true);
		app.setServer(activity, "http://127.0.0.1:9/");
		set(app, "server", null);
		// With demo set and the cached server field cleared, the stored address is read back.
		assertEquals("http://127.0.0.1:9/", app.getServer());
	}

	@Test
	public void storedSettings() throws Exception {
		assertTrue(app.isFirstStart(activity));
		// isFirstStart answers true only the first time it is called.
		assertFalse(app.isFirstStart(activity));

		app.setButtonLogout(activity, true, true);
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"pageoption\": {\"auth\": {}}}"));
		app.checkForAuth(activity);
		assertTrue(app.getButtonLogoutEnabled(activity));
		// An auth block or a missing pageoption leaves the logout flags set; only a pageoption
		// without auth clears both.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{}"));
		app.checkForAuth(activity);
		assertTrue(app.getButtonLogoutEnabled(activity));
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"pageoption\": {}}"));
		app.checkForAuth(activity);
		assertFalse(app.getButtonLogoutEnabled(activity) || app.isButtonMenuLogoutHome(activity));

		app.setUserProfile(activity, "{}");
		// An empty profile object does not enable the profile; one with an id does.
		assertFalse(app.enabledUserProfile(activity));
		app.setUserProfile(activity, "{\"id\": 7}");
		assertTrue(app.enabledUserProfile(activity));
	}

	@Test
	public void mediaPlayerIsSharedByTheApp() {
		assertSame(app.getMediaPlayer(), ((AppsBuilderApplication) activity.getApplicationContext()).getMediaPlayer());
	}
}
