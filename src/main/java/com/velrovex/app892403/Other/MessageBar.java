/*
 * getInstance keeps one bar object per activity and replaces it when a different activity asks, so
 * a new activity starts with no view. init must run before show on that instance, because show
 * reads bar. Both methods post to the UI thread, so calls made in order from one thread also run
 * in that order. init adds the bar once, and with doRefresh it replaces the bar with a freshly
 * inflated one.
 */
package com.velrovex.app892403.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrovex.app892403.R;

/**
 * A bar at the bottom of the activity's content with a message and one button. The button hides
 * the bar and calls the listener, when there is one. View work is done on the UI thread.
 */
public class MessageBar {
	private static MessageBar instance;

	private Activity activity;
	private View bar;

	public static MessageBar getInstance(Activity activity) {
		if (instance == null || instance.activity != activity) {
			instance = new MessageBar();
			instance.activity = activity;
		}
		return instance;
	}

	public void init(final Activity activity, final boolean doRefresh) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Without doRefresh an existing bar is kept as it is.
				if (bar != null && !doRefresh) {
					return;
				}
				ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
				if (bar != null) {
					content.removeView(bar);
				}
				bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
				content.addView(bar);
			}
		});
	}

	public void show(final String message, final String button, final int iconRes, final OnMessageClickListener listener) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				TextView messageView = (TextView) bar.findViewById(R.id.mbMessage);
				messageView.setText(message);
				// -1 means no icon; passing 0 clears the left drawable.
				messageView.setCompoundDrawablesWithIntrinsicBounds(iconRes == -1 ? 0 : iconRes, 0, 0, 0);
				TextView buttonView = (TextView) bar.findViewById(R.id.mbButton);
				buttonView.setText(button);
				buttonView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						bar.setVisibility(View.GONE);
						if (listener != null) {
							listener.onMessageClick();
						}
					}
				});
				bar.setVisibility(View.VISIBLE);
				// Raises the bar above views added to content after it, such as a login prompt.
				bar.bringToFront();
			}
		});
	}

	public interface OnMessageClickListener {
		void onMessageClick();
	}
}
