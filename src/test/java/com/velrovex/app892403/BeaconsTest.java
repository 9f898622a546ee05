/*
 * Drives app.beacons against DBBeaconsAdapter's SQLite table while switching Robolectric's
 * Bluetooth adapter on and off. It checks both the results reported and the rows stored.
 */
package com.velrovex.app892403;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;

import com.velrovex.app892403.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class BeaconsTest extends AppTestBase {

	private static String beacon(int id, String message) {
		// Values are derived from the id: id 2 gives uuid-2, major 20 and minor 21.
		return "{\"id\": " + id + ", \"enabled\": true, \"uuid\": \"uuid-" + id + "\", \"major\": " + id * 10 + ", \"minor\": " + (id * 10 + 1)
				+ ", \"longitude\": 9.5, \"latitude\": 45.5, \"message\": \"" + message + "\", \"redirect_url\": \"http://example.com/" + id + "\", \"distance\": \"near\", \"timeout\": 30}";
	}

	/**
	 * Reads every row as column=value pairs in column order, through an adapter of its own that it
	 * opens and closes.
	 */
	private List<String> rows() {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app);
		db.open();
		Cursor cursor = db.getAllBeacons();
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// getString renders INTEGER and REAL columns as text, so true shows as 1 and 9.5
				// as 9.5.
				row.append(cursor.getColumnName(i)).append('=').append(cursor.getString(i)).append(' ');
			}
			rows.add(row.toString().trim());
		}
		cursor.close();
		db.close();
		return rows;
	}

	@Test
	public void beaconsAreStoredUpdatedAndDisabled() throws Exception {
		List<ABResult> results = new ArrayList<ABResult>();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [{}], \"beacons\": [" + beacon(1, "Hello") + ", " + beacon(2, "Bye") + "]}"));
		app.beacons(activity, results::add);
		// With Bluetooth on, the result comes back synchronously and only once.
		assertEquals(List.of(ABResult.SUCCESS), results);
		assertEquals(List.of(
				"_id=1 enabled=1 uuid=uuid-1 major=10 minor=11 longitude=9.5 latitude=45.5 message=Hello redirect_url=http://example.com/1 distance=near timeout=30",
				"_id=2 enabled=1 uuid=uuid-2 major=20 minor=21 longitude=9.5 latitude=45.5 message=Bye redirect_url=http://example.com/2 distance=near timeout=30"), rows());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [{}], \"beacons\": [" + beacon(1, "Changed") + "]}"));
		app.beacons(activity, results::add);
		// The Bluetooth message is posted to the UI thread, so the looper must run before the
		// message can be read.
		idle();
		assertTrue(text(activity, R.id.mbMessage).startsWith("Bluetooth is off"));
		// No second result arrives until the user dismisses the message.
		assertEquals(1, results.size());
		activity.findViewById(R.id.mbButton).performClick();
		assertEquals(2, results.size());
		// The table was synced even with Bluetooth off: beacon 1 was updated, and beacon 2,
		// missing from the JSON, was kept but disabled.
		assertTrue(rows().get(0).contains("enabled=1") && rows().get(0).contains("message=Changed"));
		assertTrue(rows().get(1).contains("enabled=0") && rows().get(1).contains("message=Bye"));

		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [{}]}"));
		app.beacons(activity, results::add);
		// Without a beacons key the step answers at once, with no Bluetooth prompt even though
		// Bluetooth is still off.
		assertEquals(3, results.size());
	}
}
