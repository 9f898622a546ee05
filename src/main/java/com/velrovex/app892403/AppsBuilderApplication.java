/*
 * Application subclass that holds app-wide state and the startup flow. init runs first: it either
 * reports PUSH mode at once or sets the layout, demo, server and GPS flags, starts location and
 * device registration, and reports DEMO or RELEASE. The app configuration JSON lives in the static
 * jsonApp field and is loaded lazily by getJsonApp, which the beacon, auth and category-tree
 * methods all read. Most other settings are persisted in one private SharedPreferences file. The
 * class also builds shared Volley image singletons, receives Facebook session callbacks, shows the
 * mailing-list dialog and promo popup, and syncs configured beacons into a local database.
 */
package com.velrovex.app892403;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.velrovex.app892403.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so Facebook session state changes are delivered to call(),
 * which forwards them to facebookView.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	public static final String AB_BROADCAST = "com.velrovex.app892403.intent.action.broadcast";
	public static final String AB_BEACONS_SERVICES = "com.velrovex.app892403.intent.action.beacons_services";
	public static final String AB_SERVICES = "com.velrovex.app892403.intent.action.services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	/**
	 * Name of the single private preferences file that every persisted setting in this class reads
	 * and writes.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.velrovex.app892403.AB_SHARED_PREFERENCES";

	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;

	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.velrovex.app892403.PUSH_INTENT";

	private final static String TAG = "AppsBuilderApplication";

	/**
	 * Public and static; getGoogleServicesLocationClient asks
	 * AppsBuilderExtra.setUserLocationRetrieve to fill it when it is null, then returns whatever
	 * value it holds after that call.
	 */
	public static LocationClient mLocationClient;

	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;

	private boolean noLandscape;
	private boolean isLayoutTabSlide;

	private boolean gpsEnabled;
	/**
	 * Static so isDemoApp can be called without an instance; it is set only through setAppDemo,
	 * which init calls on a normal, non-push start.
	 */
	private static boolean demo;

	/**
	 * Stays 0 until setAppId runs, and init calls setAppId only in release mode; getJsonApp relies
	 * on 0 to skip writing the config back to preferences.
	 */
	private static int APP_ID;
	/**
	 * Holds the last feed parsed by getFeed; if a later parse fails, the previous value is
	 * returned again.
	 */
	private JSONObject feeds;

	/**
	 * In-memory copy of the app configuration, shared by every caller of getJsonApp and replaced
	 * by setJsonApp.
	 */
	private static JSONObject jsonApp;

	/**
	 * activity and authCallback are stored by facebookLoginClicked and read later by facebookView,
	 * so a login must be started before a session callback can use them.
	 */
	private Activity activity;
	public boolean facebookSessionStarted = false;
	private OnABAuthListener authCallback;

	/**
	 * The request queue, image cache and loader are created once per process on first use and
	 * reused by every activity after that.
	 */
	private static RequestQueue requestImgQueue;

	private static ImageLoader.ImageCache mImageCache;

	private static ImageLoader mImageLoader;
	/**
	 * Size of the bitmap LRU cache in bytes (4 MiB).
	 */
	private static final int MEMORY_CACHE = 4 * 1024 * 1024;

	private String server;
	/**
	 * One player per Application instance, created lazily by getMediaPlayer.
	 */
	private MediaPlayer player;

	/**
	 * When the launching intent carries the push extra, only PUSH is reported and none of the
	 * setup runs, so the layout flags, demo flag, server and app id keep whatever values they
	 * already had. Otherwise the demo flag is set before the mode is chosen, and the app id is
	 * parsed from resources only for RELEASE; Integer.parseInt throws NumberFormatException if
	 * that resource is not a number.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener onModeListener) {
		String pushNotificationIntent = activity.getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
		if (pushNotificationIntent != null) {
			onModeListener.callback(ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);

			setNoLandscape(false);
			setAppDemo("1".equals(getString(R.string.demo)));
			// Passing null makes setServer fall back to the baseurl string resource and persist it
			// under "server".
			setServer(activity, null);
			setGpsEnabled("1".equals(getString(R.string.gps)));
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(activity, this);

			Utilities.registerDevice(activity);
			// Bluetooth notifications are switched on in preferences on every normal start.
			enableBluetoothNotification(getApplicationContext(), true);
			if (isDemoApp()) {
				onModeListener.callback(ABMode.DEMO);
			} else {
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				onModeListener.callback(ABMode.RELEASE);
			}
		}
	}

	/**
	 * Returns true only when the config has a "beacons" array with at least one entry; an empty
	 * array gives false.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean result = false;
		if (getJsonApp(activity).has("beacons")) {
			JSONArray ibeacons = getJsonApp(activity).optJSONArray("beacons");
			if (ibeacons.length() > 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Each call fetches the shared MessageBar for the given activity and runs init on it again
	 * with the refresh flag.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean doRefresh) {
		MessageBar mMessageBar = MessageBar.getInstance(activity);
		mMessageBar.init(activity, doRefresh);
		return mMessageBar;
	}

	public static LocationClient getGoogleServicesLocationClient(Context context) {
		if (mLocationClient == null) {
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}

	private void setAppDemo(boolean demo) {
		AppsBuilderApplication.demo = demo;
	}

	public static boolean isDemoApp() {
		return demo;
	}

	/**
	 * On the first call, builds a queue whose disk cache sits under the activity cache directory:
	 * path_cache is formatted with the app_id resource, and "/images" is appended. The queue is
	 * started at once, and later calls return the same queue whatever activity they pass.
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		if (AppsBuilderApplication.requestImgQueue == null) {
			AppsBuilderApplication.requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
			AppsBuilderApplication.requestImgQueue.start();
		}
		return AppsBuilderApplication.requestImgQueue;
	}

	public static void addImageRequest(Activity activity, ImageRequest imgreq) {
		getRequestImgQueue(activity).add(imgreq);
	}

	/**
	 * The loader pairs the shared request queue with a bitmap LRU memory cache of MEMORY_CACHE
	 * bytes; both are created together on the first call.
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		if (AppsBuilderApplication.mImageLoader == null) {
			AppsBuilderApplication.mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			AppsBuilderApplication.mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return AppsBuilderApplication.mImageLoader;
	}

	public boolean noLandscape() {
		return this.noLandscape;
	}

	public void setNoLandscape(boolean activate) {
		this.noLandscape = activate;
	}

	private void setGpsEnabled(Boolean activate) {
		this.gpsEnabled = activate;
	}

	public boolean getGpsEnabled() {
		return this.gpsEnabled;
	}

	// store whether the logout menu button is shown
	public void setButtonLogout(Context context, boolean active, boolean onlyHome) {
		// Two keys are written: whether the logout button is active and whether it is shown only
		// on home. getButtonLogoutEnabled and isButtonMenuLogoutHome read them and default to
		// false.
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", active).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", onlyHome).commit();
	}

	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}

	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}

	/**
	 * Stored under "enabled_bluetooth_notification"; isEnabledBluetoothNotification returns false
	 * until this has been written.
	 */
	public void enableBluetoothNotification(Context context, boolean activate) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("enabled_bluetooth_notification", activate).commit();
	}

	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}

	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean activate) {
		isLayoutFixedMenu = activate;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	public void setAppLayoutTab(Boolean activate) {
		isLayoutTab = activate;
	}

	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean activate) {
		isLayoutTabSlide = activate;
	}

	/**
	 * Stores the current time in epoch milliseconds; getTimeoutAuthentication returns -1 if
	 * nothing was ever stored.
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}

	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}

	/**
	 * Reading the flag also clears it, so only the first call after install (or after preferences
	 * are cleared) returns true; a second call in the same run already returns false.
	 */
	public boolean isFirstStart(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean firstTime = settings.getBoolean("first_start", true);
		if (firstTime) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return firstTime;
	}

	public static void setAppsBuilderId(Context context, String uniqueId) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", uniqueId).commit();
	}

	/**
	 * Returns an empty string when no id has been stored.
	 */
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String uniqueId = settings.getString("appsbuilderid", "");
		return uniqueId;
	}

	/**
	 * Writes the static APP_ID, which getAppId, the promo and Facebook URLs and getJsonApp read.
	 */
	public void setAppId(Activity activity, int id) {
		APP_ID = id;
	}

	/**
	 * A null or empty address falls back to the baseurl resource; the result is persisted under
	 * "server", though getServer reads that stored value only in demo mode.
	 */
	public void setServer(Activity activity, String serverAddress) {
		if (serverAddress != null && !TextUtils.isEmpty(serverAddress)) {
			server = serverAddress;
		} else {
			server = activity.getString(R.string.baseurl);
		}

		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", server).commit();
	}

	/**
	 * Outside demo mode the field is always overwritten with the baseurl resource. In demo mode
	 * the field is returned as is, or, if it is null, loaded from the "server" preference, which
	 * itself defaults to baseurl.
	 */
	public String getServer() {
		if (!isDemoApp()) {
			server = getString(R.string.baseurl);
		} else if (server == null) {
			SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			server = settings.getString("server", getString(R.string.baseurl));
		}
		return server;
	}

	public static int getAppId() {
		return APP_ID;
	}

	/**
	 * Passes a JSON object to another screen through preferences, keyed by the current time in
	 * milliseconds; the key is returned for the receiver. Two calls in the same millisecond get
	 * the same key, so the second overwrites the first.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		String key = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * The entry is removed right after it is read, so each key can be consumed only once.
	 */
	public JSONObject getFeed(Activity activity, String key) {
		String sFeeds = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
		try {
			this.feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return this.feeds;
	}

	/**
	 * Replaces the in-memory config and persists its string form under "json", so getJsonApp can
	 * restore it after the process restarts.
	 */
	public static void setJsonApp(Context mContext, JSONObject infos) {
		jsonApp = infos;
		SharedPreferences settings = mContext.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("json", infos.toString()).commit();
	}

	/**
	 * Lookup order: memory, then the "json" preference, then the cached JSON file. If parsing
	 * fails, jsonApp stays null and nothing is written back.
	 */
	public static JSONObject getJsonApp(Context mContext) {
		if (jsonApp == null) {
			SharedPreferences settings = mContext.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			String sInfos = settings.getString("json", "");
			if (TextUtils.isEmpty(sInfos)) {
				sInfos = Utilities.getCacheJsonFile(mContext);
			}
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The write-back is skipped while APP_ID is 0, which is the case until init runs in
			// release mode.
			if (jsonApp != null && getAppId() != 0) {
				setJsonApp(mContext, jsonApp);
			}
		}
		return jsonApp;
	}

	/**
	 * Flag under "facebookAuth"; facebookView sets it to true on an open session, and
	 * onClickLogout sets it to false.
	 */
	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}

	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}

	/**
	 * Set to true by both the confirm and the decline path of the mailing-list dialog, so that
	 * dialog is not offered again once either is chosen.
	 */
	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
	}

	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}

	public MediaPlayer getMediaPlayer() {
		if (this.player == null) {
			this.player = new MediaPlayer();
		}
		return this.player;
	}

	/**
	 * Returns FAILED when json is null, has no "categories", or that array is empty; a config with
	 * at least one category gives SUCCESS.
	 */
	public ABResult checkForIntegrity(final Activity activity, JSONObject json) {
		if (json == null || !json.has("categories") || json.optJSONArray("categories").length() <= 0) {
			return ABResult.FAILED;
		}
		return ABResult.SUCCESS;
	}

	public void logout(Activity activity, OnAsyncDownloadCompleteListener cb) {
		Utilities.logout(activity, cb);
	}

	/**
	 * Auth settings are read from json.pageoption.auth, and "enable" defaults to true when the
	 * auth object exists but lacks that key. If pageoption is not an object, optJSONObject returns
	 * null and the chained call throws NullPointerException; this is caught, auth stays null and
	 * the listener gets SUCCESS. Without auth the listener runs synchronously on the caller's
	 * thread; otherwise the check is posted to the UI thread.
	 */
	public void checkAuthApp(final Activity activity, final View view, final JSONObject json, final OnABAuthListener listener, final boolean onlyHome) {

		JSONObject auth = null;
		boolean enable = false;
		try {
			if (json != null && json.has("pageoption")) {
				auth = json.optJSONObject("pageoption").optJSONObject("auth");
			}

			if (auth != null) {
				enable = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		if (auth == null || !enable) {
			listener.onAuthListener(ABResult.SUCCESS);
		} else {
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, onlyHome);
				}
			});
		}
	}

	/**
	 * A null parent silently drops the runnable, so nothing runs in that case.
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable r) {
		if (parent != null) {
			parent.runOnUiThread(r);
		}
	}

	/**
	 * Turns the logout button off only when pageoption exists and has no "auth" key; if pageoption
	 * is absent, the stored setting is left unchanged.
	 */
	public void checkForAuth(final Activity activity) {
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
		try {
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			if (pageoption != null && !pageoption.has("auth")) {
				setButtonLogout(activity, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog is offered only when the mailing-list config is enabled and the user is not yet
	 * registered; otherwise the callback gets SUCCESS at once. With the dialog shown, the callback
	 * runs either on decline or after the thanks bar's OK button is tapped.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		final JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		if (mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", ""), mailingListMessage = mailingList.optString("message", "");

			final Runnable yesClick = new Runnable() {
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
					// The email is read through activity.findViewById, so the inflated login view
					// must already be in the activity's view hierarchy when the button runs.
					EditText emailView = ((EditText) activity.findViewById(R.id.email));
					String emailSet = emailView.getText().toString();

					EmailValidator ev = EmailValidator.getInstance();
					// Empty input and any address that Commons EmailValidator rejects both lead to
					// the retry bar, with the dialog left open.
					if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
						cancel = true;
					}

					MessageBar mMessageBar = getAbMessageBar(activity, false);
					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
							}
						});
					} else {
						// The registered flag is set before the request is sent, and the request
						// has a null listener, so its result is not checked and the dialog will
						// not appear again either way.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						data.put("email", emailSet);
						Utilities.getRemoteFile(activity, sUrl, data, null, false);
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});
					}
				}
			};

			final Runnable noClick = new Runnable() {
				public void run() {
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};

			// All view inflation and setup for the dialog happens on the UI thread, because
			// mailingList itself may be called from any thread.
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);

					TextView messageView = ((TextView) view.findViewById(R.id.message));
					EditText emailView = ((EditText) view.findViewById(R.id.email));

					messageView.setText(mailingListMessage);

					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);

					// yesClick and noClick are handed over as the dialog's confirm and decline
					// actions.
					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
				}
			});
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}

	/**
	 * Downloads the promo message for the current app id. An empty message, or any exception while
	 * parsing or showing it, calls the listener with SUCCESS at once; otherwise the listener fires
	 * only when the popup's OK button is tapped.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		String url = ((AppsBuilderApplication) activity.getApplication()).getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId());
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					JSONObject jResponse = new JSONObject(response._result);
					final String content = jResponse.optString("message");
					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = ((ViewGroup) (activity.findViewById(android.R.id.content)));
						// Posting to the content view moves the inflation onto the UI thread,
						// whatever thread the download callback arrives on.
						container.post(new Runnable() {
							public void run() {
								AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
								// Inflating with the content view as root attaches the popup
								// layout to it; the container is then found inside the new layout
								// and made visible.
								final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);

								final WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								// Button
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										Log.i("XXX", "OK CALLBACK");
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});
								// The server address is the base URL, so relative links and
								// resources in the HTML resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}

	/**
	 * position is a path of indexes from the root "categories" array down through nested "child"
	 * arrays. For example, [2, 0] walks to categories[2].child[0] and replaces that object's
	 * "child" with childCategories. Only the in-memory config changes, and nothing is persisted. A
	 * null or empty path does nothing, and a bad index is logged before the put, so the tree stays
	 * unchanged.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
		if (position != null && position.size() != 0) {
			JSONArray categories;
			int i, temp;
			try {
				categories = getJsonApp(activity).getJSONArray("categories");
				for (i = 0; i < position.size() - 1; i++) {
					temp = position.get(i);
					categories = categories.getJSONObject(temp).getJSONArray("child");
				}
				temp = position.get(i);
				categories.getJSONObject(temp).put("child", childCategories);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same index path as addContentToTree; [1] returns categories[1]. A null or empty
	 * path returns the whole config root, and a bad index or missing array returns null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> position) {
		JSONArray categories;
		JSONObject result = getJsonApp(activity);
		int i, temp;
		if (position != null && position.size() != 0) {
			try {
				categories = result.getJSONArray("categories");
				for (i = 0; i < position.size() - 1; i++) {
					temp = position.get(i);
					categories = categories.getJSONObject(temp).getJSONArray("child");
				}
				temp = position.get(i);
				result = categories.getJSONObject(temp);
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			} catch (NullPointerException e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}

	/**
	 * Restores the session from savedInstanceState when possible, otherwise builds a new one for
	 * appid, and makes it the active session. A session with a cached token (CREATED_TOKEN_LOADED)
	 * is opened for read right away. A session in CREATED, CLOSED_LOGIN_FAILED or CLOSED state is
	 * opened only when the network is available; offline, a message bar is shown and no callback
	 * is sent.
	 */
	public void facebookLoginClicked(Activity activity, String appid, Bundle savedInstanceState, OnABAuthListener callback) {
		this.activity = activity;
		this.authCallback = callback;

		Session fSession = null;

		if (fSession == null) {
			if (savedInstanceState != null) {
				fSession = Session.restoreSession(activity, null, this, savedInstanceState);
			}
			if (fSession == null) {
				fSession = new Session.Builder(activity).setApplicationId(appid).build();
			}
			Session.setActiveSession(fSession);
			if (fSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				fSession.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}

		if (fSession.getState().equals(SessionState.CREATED) || fSession.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || fSession.getState().equals(SessionState.CLOSED)) {
			if (Utilities.isNetworkAvailable(activity)) {
				// A session that is already opened or closed goes through
				// Session.openActiveSession, which sets a new active session with this class as
				// callback; otherwise the current session is opened for read.
				if (fSession.isOpened() || fSession.isClosed()) {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				} else {
					facebookSessionStarted = true;
					fSession.openForRead(new Session.OpenRequest(activity).setCallback(this));
				}
			} else {
				((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}

	/**
	 * When the session is open, the preference flag is set and authCallback gets SUCCESS right
	 * away, without waiting for the server. A background thread posts the access token to the
	 * facebook_register URL for the app id and stores the response's "user_profile" as text; any
	 * parse failure is swallowed and the stored profile stays as it was.
	 */
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);

			new Thread(new Runnable() {
				@Override
				public void run() {
					// Uses the activity saved by facebookLoginClicked, which must have run before
					// this callback.
					final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					HashMap<String, String> data = new HashMap<String, String>();
					String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId());
					data.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							try {
								JSONObject jResponse = new JSONObject(sResponse);
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {
							}
						}
					}, false);
				}
			}).start();

			authCallback.onAuthListener(ABResult.SUCCESS);

		} else if (facebookSessionStarted && session.isClosed()) {
		}
	}
	
	/**
	 * Closes the active session and clears its cached token only if it is not already closed, then
	 * clears the Facebook preference flag.
	 */
	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}

	/**
	 * Syncs the configured beacons into the local database, then checks Bluetooth before calling
	 * back. Without beacons the callback gets SUCCESS at once. In either case the callback always
	 * receives SUCCESS, whatever verifyBluetooth reports.
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if (!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {
			JSONObject json = getJsonApp(getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			if (ibeacons != null && ibeacons.length() > 0) {
				Log.i("XXX", "beacon");
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				// Every stored beacon is disabled first, so beacons no longer in the config stay
				// in the table but disabled, while listed ones get their enabled state from the
				// config.
				dbHelper.disableAllBeacons();
				Cursor cursor = dbHelper.getAllBeacons();
				// Collects the ids already in the table, so each configured beacon can be updated
				// in place or inserted as new.
				while (cursor.moveToNext()) {
					ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
				}
				cursor.close();
				for (int x = 0; x < ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					// optInt returns 0 when "id" is missing, so an entry without an id is matched
					// against, or stored under, id 0.
					if (ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					} else {
						dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}
				}
				dbHelper.close();

				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					public void callback(boolean response) {
						callback.callback(ABResult.SUCCESS);
					}
				});
			}
		}

	}

	/**
	 * Stores the profile as a raw string under "user_profile"; facebookView saves the server's
	 * user_profile value here.
	 */
	public void setUserProfile(Context mContext, String profile) {
		SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}

	public String getUserProfile(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String profile = settings.getString("user_profile", "");
		return profile;
	}

	/**
	 * Counts a profile as present only when its stored text is longer than three characters; an
	 * empty string or "{}" gives false.
	 */
	public boolean enabledUserProfile(Context mContext) {
		String userProfile = getUserProfile(mContext);
		return userProfile.length() > 3;
	}

	/**
	 * Startup mode passed by init to OnABModeListener: PUSH when the intent carries a push extra,
	 * otherwise DEMO or RELEASE from the demo flag.
	 */
	public enum ABMode {
		DEMO,
		RELEASE,
		PUSH
	}

	public enum ABResult {
		SUCCESS,
		FAILED
	}

	public static interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject obj);
	}

	/**
	 * Response holder for downloads; _result is the response body, which the promo and Facebook
	 * paths parse as JSON.
	 */
	static final class DownloadData {
		public String _result;
		public Bundle _args;
	}

	/**
	 * Callback for Utilities.getRemoteFile; it receives the response data once a download
	 * finishes.
	 */
	public static interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData response);
	}

	/**
	 * Receives the outcome of an auth check or of a Facebook login.
	 */
	public static interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}

	/**
	 * Completion callback for the startup steps mailingList, promoPopup and beacons; in the code
	 * shown here each of them reports SUCCESS.
	 */
	public static interface OnJobCompleteListener {
		public void callback(ABResult result);
	}

	public static interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
	}

	public static interface ABSwipeToRefreshListener {
		public void onRefresh();
	}

	/**
	 * Used by Utilities.verifyBluetooth to report its boolean outcome; beacons ignores that value.
	 */
	public static interface OnSuccessListener {
		public void callback(boolean response);
	}

}
