package com.velrovex.app892403;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start under Robolectric, outside the test suite (README): with the server stand-in
 * up, it launches AppsBuilderMain and prints the screen at the promo popup and, after its OK, at
 * the end of the startup chain.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		final AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		waitFor(() -> main.findViewById(R.id.promopopupContainer) != null);
		print(main.getWindow().getDecorView());
		main.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		idle();
		System.out.println("-- after OK; menu items: " + shadowOf(main).getOptionsMenu().size());
		print(main.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			System.out.println("[page] " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		} else if (view instanceof TextView) {
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
