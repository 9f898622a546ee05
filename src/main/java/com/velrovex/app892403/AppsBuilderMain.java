/*
 * Application init picks the start mode and answers through OnABModeListener. Only the non-push
 * path checks the app JSON and enters the chain. The chain's progress lives in the step field of
 * this activity instance. The sign-in result arrives in onAuthListener, and each later step
 * reports through callback, so a step runs only after the previous one has answered. The options
 * menu reads the app's logout and profile flags each time it is rebuilt.
 */
package com.velrovex.app892403;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.Session;
import com.velrovex.app892403.AppsBuilderApplication.ABMode;
import com.velrovex.app892403.AppsBuilderApplication.ABResult;

import org.json.JSONObject;

/**
 * The launcher. A push shows its text; otherwise the startup chain runs, each step started from
 * the previous one's callback: sign-in, mailing list, promo popup, beacons, then the menu is
 * refreshed.
 */
public class AppsBuilderMain extends Activity implements AppsBuilderApplication.OnABAuthListener, AppsBuilderApplication.OnJobCompleteListener {
	private AppsBuilderApplication app;
	/**
	 * Index of the next chain step. It starts at 0 for each new activity and is only advanced
	 * inside the UI-thread runnable, so no step runs twice.
	 */
	private int step;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			public void callback(ABMode mode) {
				if (mode == ABMode.PUSH) {
					app.getAbMessageBar(AppsBuilderMain.this, true).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
				} else {
					startChain();
				}
			}
		});
	}

	private void startChain() {
		JSONObject json = AppsBuilderApplication.getJsonApp(this);
		// A FAILED integrity check stops here: the error bar is shown, with no sign-in prompt and
		// no chain.
		if (app.checkForIntegrity(this, json) == ABResult.FAILED) {
			app.getAbMessageBar(this, true).show("The app's content could not be loaded.", "OK", -1, null);
			return;
		}
		app.checkForAuth(this);
		app.checkAuthApp(this, null, json, this, true);
	}

	@Override
	public void onAuthListener(ABResult result) {
		if (result == ABResult.FAILED) {
			// A cancelled or refused sign-in closes the launcher, so the chain never starts.
			finish();
		} else {
			callback(result);
		}
	}

	/**
	 * The callback of each step of the chain: it starts the next one on the UI thread.
	 */
	@Override
	public void callback(ABResult result) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Post-increment takes the current step and moves on: the first call runs step 0
				// (mailing list), and the fourth and every later call only refresh the menu.
				switch (step++) {
				case 0:
					app.mailingList(AppsBuilderMain.this, AppsBuilderMain.this);
					break;
				case 1:
					app.promoPopup(AppsBuilderMain.this, AppsBuilderMain.this);
					break;
				case 2:
					app.beacons(AppsBuilderMain.this, AppsBuilderMain.this);
					break;
				default:
					invalidateOptionsMenu();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (app.getButtonLogoutEnabled(this)) {
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, "Logout");
		}
		if (app.enabledUserProfile(this)) {
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_PROFILE, Menu.NONE, "Profile");
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == AppsBuilderApplication.MENU_LOGOUT) {
			if (app.getFacebookAuthenticate() && Session.getActiveSession() != null) {
				app.onClickLogout(this);
			}
			app.logout(this, null);
			// Rebuilds the menu so onCreateOptionsMenu reads the logout flag again after logging
			// out has cleared it.
			invalidateOptionsMenu();
			return true;
		} else if (item.getItemId() == AppsBuilderApplication.MENU_PROFILE) {
			app.getAbMessageBar(this, false).show(app.getUserProfile(this), "OK", -1, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public interface OnABModeListener {
		void callback(ABMode mode);
	}
}
