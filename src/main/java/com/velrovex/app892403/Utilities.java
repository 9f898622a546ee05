/*
 * Holds the static helpers the startup steps rely on. Sign-in starts in checkForAppAuth, builds
 * its prompt through inflateLoginView, prepareDialogStyle and prepareRunnableAuth, posts the form
 * with getRemoteFile and reads the answer with accepted. logout clears the stored sign-in time
 * before posting the device id. getRemoteFile answers on its own thread, so any caller that
 * touches views must move back to the UI thread. Preferences, app JSON and the server address come
 * from AppsBuilderApplication.
 */
package com.velrovex.app892403;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velrovex.app892403.AppsBuilderApplication.ABResult;
import com.velrovex.app892403.AppsBuilderApplication.DownloadData;
import com.velrovex.app892403.AppsBuilderApplication.OnABAuthListener;
import com.velrovex.app892403.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.velrovex.app892403.AppsBuilderApplication.OnSuccessListener;
import com.velrovex.app892403.Other.MessageBar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

	public static void registerDevice(Activity activity) {
		// A random UUID is stored only while the id is empty, so it is created once and kept
		// across starts.
		if (AppsBuilderApplication.getAppsBuilderId(activity).isEmpty()) {
			AppsBuilderApplication.setAppsBuilderId(activity, UUID.randomUUID().toString());
		}
	}

	public static String getCacheJsonFile(Context context) {
		try {
			// Any failure, such as a missing asset, gives an empty string instead of an exception.
			return read(context.getAssets().open("app.json"));
		} catch (Exception e) {
			return "";
		}
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		JSONObject pageoption = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption");
		// Null when either pageoption or its mailinglist object is absent.
		return pageoption == null ? null : pageoption.optJSONObject("mailinglist");
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * On a background thread, a GET (data null) or a form POST of data; the body, "" on an error,
	 * goes to the listener. Every caller passes false for the last argument.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean unused) {
		new Thread(new Runnable() {
			public void run() {
				DownloadData response = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (data != null) {
						StringBuilder form = new StringBuilder();
						for (Map.Entry<String, String> entry : data.entrySet()) {
							// Joins URL-encoded pairs with '&', so {device: "a b"} becomes
							// device=a+b. HashMap order is not fixed, so the field order may
							// differ between calls.
							form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
						}
						// setDoOutput makes HttpURLConnection send a POST; without data the
						// request stays a GET.
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = connection.getOutputStream();
						out.write(form.toString().getBytes("UTF-8"));
						out.close();
					}
					// getInputStream throws on HTTP error statuses, so a 4xx or 5xx reply also
					// ends up as an empty body.
					response._result = read(connection.getInputStream());
				} catch (Exception e) {
					e.printStackTrace();
					response._result = "";
				}
				if (listener != null) {
					// Runs on the download thread. A null listener means nothing is told of the
					// result.
					listener.onAsyncDownloadComplete(response);
				}
			}
		}).start();
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at end of stream, which ends the loop; each chunk of up to 8192 bytes is
		// appended.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The whole body is decoded as UTF-8 at once, so a multibyte character split across two
		// chunks still comes out whole.
		return out.toString("UTF-8");
	}

	// in place of an earlier prompt, so that the activity finds the fields of this one
	public static View inflateLoginView(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View old = content.findViewById(R.id.login);
		if (old != null) {
			content.removeView(old);
		}
		// Inflated against content to get its layout params but not attached, then added last so
		// it sits above the existing children.
		View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
		content.addView(view);
		return view;
	}

	public static void prepareDialogStyle(Activity activity, View view) {
		// Alpha 0x99 (153 of 255) dims what lies beneath, and being clickable stops touches from
		// reaching it.
		view.setBackgroundColor(0x99000000);
		view.setClickable(true);
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean password) {
		// Hides the password field for prompts that ask only for an email.
		view.findViewById(R.id.password).setVisibility(password ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.loginYes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Confirm leaves the prompt visible; the yes runnable decides when to hide it, for
				// example only after the server accepts.
				yes.run();
			}
		});
		view.findViewById(R.id.loginNo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel always hides the prompt before running no.
				view.setVisibility(View.GONE);
				no.run();
			}
		});
	}

	/**
	 * A stored login time lets the user in at once; else the login prompt (view, or a new one when
	 * null) asks the server, and cancel reports FAILED.
	 */
	public static void checkForAppAuth(final Activity activity, View loginView, final OnABAuthListener listener, final boolean onlyHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// -1 means no stored sign-in time. Any other value skips the prompt and reports SUCCESS
		// synchronously.
		if (app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		// Reuses the caller's prompt, or builds a fresh one that replaces any earlier prompt.
		final View view = loginView != null ? loginView : inflateLoginView(activity);
		prepareDialogStyle(activity, view);
		JSONObject auth = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption").optJSONObject("auth");
		((TextView) view.findViewById(R.id.message)).setText(auth.optString("message"));
		final EditText email = (EditText) view.findViewById(R.id.email);
		final EditText password = (EditText) view.findViewById(R.id.password);
		email.setVisibility(View.VISIBLE);

		Runnable yes = new Runnable() {
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("email", email.getText().toString());
				data.put("password", password.getText().toString());
				// The login path is the auth_login format with the app id filled in, appended to
				// the server base.
				String url = app.getServer() + String.format(activity.getString(R.string.auth_login), AppsBuilderApplication.getAppId());
				getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
					public void onAsyncDownloadComplete(final DownloadData response) {
						// The answer arrives on the download thread, so view changes and the
						// listener call are moved to the UI thread.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (accepted(response._result)) {
									app.setTimeoutAuthentication(activity);
									app.setButtonLogout(activity, true, onlyHome);
									view.setVisibility(View.GONE);
									listener.onAuthListener(ABResult.SUCCESS);
								} else {
									// A refusal keeps the prompt open and does not call the
									// listener, so the user can retry or cancel.
									app.getAbMessageBar(activity, false).show("Wrong email or password.", "RETRY", -1, null);
								}
							}
						});
					}
				}, false);
			}
		};
		Runnable no = new Runnable() {
			public void run() {
				listener.onAuthListener(ABResult.FAILED);
			}
		};
		prepareRunnableAuth(activity, view, yes, no, true);
	}

	private static boolean accepted(String response) {
		try {
			// Only a JSON object with a true success field counts. An empty body or non-JSON text
			// throws and is refused.
			return new JSONObject(response).optBoolean("success");
		} catch (JSONException e) {
			return false;
		}
	}

	public static void logout(Activity activity, OnAsyncDownloadCompleteListener cb) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		SharedPreferences settings = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// commit writes synchronously, so the stored sign-in time is gone before this method goes
		// on.
		settings.edit().remove("auth_timeout").commit();
		app.setButtonLogout(activity, false, false);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("device", AppsBuilderApplication.getAppsBuilderId(activity));
		String url = app.getServer() + String.format(activity.getString(R.string.auth_logout), AppsBuilderApplication.getAppId());
		// Local sign-in state is already cleared, so a failed request does not keep the user
		// signed in. cb may be null.
		getRemoteFile(activity, url, data, cb, false);
	}

	public static void verifyBluetooth(Activity activity, final OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter, on a device without Bluetooth, counts as off.
		if (adapter != null && adapter.isEnabled()) {
			listener.callback(true);
		} else {
			AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
			app.getAbMessageBar(activity, false).show("Bluetooth is off: turn it on to get beacon messages.", "OK", -1, new MessageBar.OnMessageClickListener() {
				public void onMessageClick() {
					// false reaches the listener only after the user taps the bar's button, not
					// when the bar appears.
					listener.callback(false);
				}
			});
		}
	}

	public static class FileRequestQueue {
	}
}
