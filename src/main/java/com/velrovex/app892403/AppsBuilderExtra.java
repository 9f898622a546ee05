/*
 * Creates a Google Play services location client for the whole app when GPS is enabled, keeps it
 * in AppsBuilderApplication's static field and connects it at once.
 */
package com.velrovex.app892403;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	public void setUserLocationRetrieve(Context context) {
		AppsBuilderApplication.mLocationClient = new LocationClient(context);
		AppsBuilderApplication.mLocationClient.connect();
	}
}
