/*
 * Runs the app's network-backed steps against the local HTTP server that AppTestBase starts:
 * sign-in and logout, mailing list, promo popup and Facebook login, plus the location client and
 * Volley's image cache. Callbacks may land on download threads. For that reason results is a
 * CopyOnWriteArrayList, and waits go through waitFor, which also runs the main looper.
 */
package com.velrovex.app892403;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.Session;
import com.google.android.gms.location.LocationClient;
import com.sun.net.httpserver.HttpServer;
import com.velrovex.app892403.AppsBuilderApplication.ABResult;

import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

import server.AppServer;

public class RemoteJobsTest extends AppTestBase {
	private final List<ABResult> results = new CopyOnWriteArrayList<ABResult>();

	/**
	 * Sets text on a field of the activity's current content, such as the login prompt's email or
	 * password.
	 */
	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void signInAsksUntilAcceptedAndLogoutEndsIt() throws Exception {
		JSONObject json = new JSONObject("{\"categories\": [{}], \"pageoption\": {\"auth\": {\"message\": \"Members only\"}}}");
		AppsBuilderApplication.setJsonApp(activity, json);
		app.checkAuthApp(activity, null, json, results::add, true);
		idle();
		assertEquals("Members only", text(activity, R.id.message));
		activity.findViewById(R.id.loginNo).performClick();
		// Cancel reports FAILED at once.
		assertEquals(List.of(ABResult.FAILED), results);

		app.checkAuthApp(activity, null, json, results::add, true);
		idle();
		type(R.id.email, "user@example.com");
		type(R.id.password, "wrong");
		activity.findViewById(R.id.loginYes).performClick();
		// The refusal comes back on a download thread; waitFor runs the looper until the message
		// bar exists.
		waitFor(() -> activity.findViewById(R.id.mbMessage) != null);
		assertEquals("Wrong email or password.", text(activity, R.id.mbMessage));
		type(R.id.password, "secret");
		activity.findViewById(R.id.loginYes).performClick();
		waitFor(() -> results.size() == 2);
		// The server accepts this password, so the second result is SUCCESS and the sign-in time
		// is stored.
		assertEquals(ABResult.SUCCESS, results.get(1));
		assertNotEquals(-1, app.getTimeoutAuthentication(activity));
		// onlyHome was passed as true, so the logout button is also flagged for the home menu.
		assertTrue(app.getButtonLogoutEnabled(activity) && app.isButtonMenuLogoutHome(activity));

		app.checkAuthApp(activity, null, json, results::add, true);
		idle();
		// A stored sign-in time answers SUCCESS with no prompt and no request.
		assertEquals(ABResult.SUCCESS, results.get(2));

		List<String> answers = new CopyOnWriteArrayList<String>();
		// The lambda records the server's raw answer, which arrives on the download thread.
		app.logout(activity, response -> answers.add(response._result));
		waitFor(() -> answers.size() == 1);
		assertTrue(new JSONObject(answers.get(0)).getBoolean("success"));
		assertEquals(-1, app.getTimeoutAuthentication(activity));
		assertFalse(app.getButtonLogoutEnabled(activity));
	}

	@Test
	public void mailingListTakesOneValidEmailOnce() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [{}], \"pageoption\": {\"mailinglist\": {\"enable\": true, \"message\": \"Join us\", \"message_thx\": \"Thanks\"}}}"));
		app.mailingList(activity, results::add);
		idle();
		assertEquals("Join us", text(activity, R.id.message));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.email).getVisibility());
		type(R.id.email, "not-an-email");
		// An invalid email is refused with a message and reports no result.
		activity.findViewById(R.id.loginYes).performClick();
		idle();
		assertEquals("Please insert a valid email.", text(activity, R.id.mbMessage));

		type(R.id.email, "new@example.com");
		activity.findViewById(R.id.loginYes).performClick();
		idle();
		assertEquals("Thanks", text(activity, R.id.mbMessage));
		// The thanks message is showing, but the step has not answered yet.
		assertTrue(results.isEmpty());
		activity.findViewById(R.id.mbButton).performClick();
		// Dismissing the thanks bar is what completes the step.
		assertEquals(List.of(ABResult.SUCCESS), results);
		// The subscription request runs on its own thread, so the server may record it only after
		// the click.
		waitFor(() -> AppServer.subscribers.contains("new@example.com"));

		app.mailingList(activity, results::add);
		// A second call answers synchronously, before any looper work.
		assertEquals(2, results.size());
	}

	@Test
	public void promoPopupShowsTheServersMessage() throws Exception {
		app.setAppId(activity, 1);
		app.promoPopup(activity, results::add);
		// For app id 1 the server offers no popup, so the step answers without building one.
		waitFor(() -> results.size() == 1);
		assertNull(activity.findViewById(R.id.promopopupContainer));

		app.setAppId(activity, 892403);
		app.promoPopup(activity, results::add);
		waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
		View popup = activity.findViewById(R.id.promopopupContainer);
		// The popup's WebView holds the HTML the server sent for this app id.
		assertTrue(shadowOf((WebView) popup.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("Welcome!"));
		assertEquals(1, results.size());
		popup.findViewById(R.id.mbButton).performClick();
		// Its button hides the popup as INVISIBLE, not GONE, and only then reports the second
		// result.
		assertEquals(View.INVISIBLE, popup.getVisibility());
		assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS), results);
	}

	@Test
	public void facebookLoginStoresTheProfileAndLogoutClearsIt() throws Exception {
		app.facebookLoginClicked(activity, "fb-app", null, results::add);
		// Login answers synchronously; the profile with the session token is stored later, hence
		// the wait.
		assertEquals(List.of(ABResult.SUCCESS), results);
		assertTrue(app.getFacebookAuthenticate());
		String token = Session.getActiveSession().getAccessToken();
		waitFor(() -> app.enabledUserProfile(activity));
		assertEquals(token, new JSONObject(app.getUserProfile(activity)).getString("token"));

		app.onClickLogout(activity);
		// Logging out closes the session instead of dropping it, so getActiveSession still returns
		// it.
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());

		// With no active network, login stops at a message and adds no result.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "fb-app", null, results::add);
		idle();
		assertEquals("Check your internet connection", text(activity, R.id.mbMessage));
		assertEquals(1, results.size());
	}

	@Test
	public void locationClientGivesTheDevicesLocation() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.46);
		// The client reads the last known GPS location that LocationManager holds.
		shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		LocationClient client = AppsBuilderApplication.getGoogleServicesLocationClient(activity);
		// getGoogleServicesLocationClient hands back a client that is already connected.
		assertTrue(client.isConnected());
		assertEquals(45.46, client.getLastLocation().getLatitude(), 0);
	}

	@Test
	public void imageLoaderFetchesOnceThenServesFromCache() throws Exception {
		final byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
		// Port 0 lets the system pick a free port; the handler serves the same bytes for every
		// path.
		HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		images.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		images.start();
		String url = "http://localhost:" + images.getAddress().getPort() + "/dot.png";
		final List<Bitmap> bitmaps = new CopyOnWriteArrayList<Bitmap>();
		// Only responses that carry a bitmap count, since Volley may first answer with an empty
		// container.
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					bitmaps.add(response.getBitmap());
				}
			}

			public void onErrorResponse(VolleyError error) {
			}
		};
		ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
		loader.get(url, listener);
		waitFor(() -> bitmaps.size() == 1);
		// With the server stopped, a bitmap returned at once can only come from the loader's
		// memory cache.
		images.stop(0);
		assertNotNull(loader.get(url, listener).getBitmap());
	}
}
