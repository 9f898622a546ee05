// Stand-in for the Facebook SDK's Session (Facebook sign-in is not rebuilt here), with only the
// members the app calls. Opening a session moves it to OPENED with an access token that it makes
// and calls the callback; closeAndClearTokenInformation closes it and drops the token.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {
	private static final String TOKEN_KEY = "com.facebook.Session.token";
	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * The session whose token the bundle holds, or null when it holds none.
	 */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		String token = bundle.getString(TOKEN_KEY);
		if (token == null) {
			return null;
		}
		Session session = new Session();
		session.accessToken = token;
		session.state = SessionState.CREATED_TOKEN_LOADED;
		return session;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		if (accessToken == null) {
			accessToken = UUID.randomUUID().toString();
		}
		state = SessionState.OPENED;
		if (request.callback != null) {
			request.callback.call(this, state, null);
		}
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
