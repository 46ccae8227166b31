/*
 * Handles dialog buttons for several forms. Each constructor fixes the code: 10 for the playback
 * form, 11 for the waypoint form, or the code passed in. onClick dispatches on that code. e1 to e4
 * mean different fields per form. Playback feeds points to the GPS test provider from its own
 * thread, and replayMode marks that it is running.
 */
package app.settings.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksLayout;

import java.io.BufferedReader;
import java.io.FileReader;

import ui.DialogBuilder;

// Dialog buttons. Playback form: replays a .trk through the GPS test provider.
// Waypoint form: saves the edited waypoint. Code 1 finishes the session (short finish
// dialog), 2 resumes it (upload form cancelled), 4 locks the display.
public class DialogAction implements DialogInterface.OnClickListener {
	final sTracksActivity act;
	final int code;
	/**
	 * For code 10 these are factor, accuracy and start distance. For code 11 they are name,
	 * longitude, latitude and altitude.
	 */
	EditText e1, e2, e3, e4;
	CheckBox box;
	String path;
	DialogBuilder builder;

	public DialogAction(sTracksActivity act, EditText factor, EditText accuracy, EditText distance, CheckBox skipBreaks, String trkPath) {
		this.act = act;
		code = 10;
		e1 = factor;
		e2 = accuracy;
		e3 = distance;
		box = skipBreaks;
		path = trkPath;
	}

	public DialogAction(sTracksActivity act, EditText name, EditText lon, EditText lat, EditText alt, DialogBuilder b) {
		this.act = act;
		code = 11;
		e1 = name;
		e2 = lon;
		e3 = lat;
		e4 = alt;
		builder = b;
	}

	public DialogAction(sTracksLayout act, int code) {
		this.act = (sTracksActivity) act;
		this.code = code;
	}

	/**
	 * Accepts a comma as the decimal mark and ignores surrounding spaces, so " 2,5 " gives 2.5.
	 * Empty or unparsable text returns the default.
	 */
	static double num(EditText e, double def) {
		try {
			return Double.parseDouble(e.getText().toString().trim().replace(',', '.'));
		} catch (NumberFormatException x) {
			return def;
		}
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		switch (code) {
			case 1:
				act.stopSession(1);
				break;
			case 2:
				act.resumeLastTrack();
				break;
			case 4:
				act.screenLocked = true;
				act.speakText("Display locked.");
				act.refreshPage();
				break;
			case 10:
				// The factor is kept at 0.01 or more so the sleep divisor stays positive. The
				// defaults are real-time speed, 5 m accuracy and a start at 0 m.
				play(Math.max(0.01, num(e1, 1)), (float) num(e2, 5), num(e3, 0), box.isChecked());
				break;
			case 11:
				saveWaypoint();
				break;
		}
	}

	void saveWaypoint() {
		String name = e1.getText().toString().trim();
		// A default of 999 makes an unparsable coordinate fail the range check below, which
		// produces "Invalid coordinates".
		double lon = num(e2, 999), lat = num(e3, 999);
		if (name.isEmpty() || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
			act.showMessage(name.isEmpty() ? "Name missing" : "Invalid coordinates", false);
			return;
		}
		Location l = new Location("waypoint");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(num(e4, 0));
		act.saveWaypoint(name, l);
		// The form closes only after a successful save. On an error it stays open for correction.
		builder.dismiss();
		act.refreshWaypoints();
	}

	// Replays the points at factor times their recorded pace from the start distance on;
	// with skipBreaks a gap over 10 s takes 1 s.
	void play(double factor, float accuracy, double start, boolean skipBreaks) {
		// replayMode is set before the thread starts and is cleared on the UI thread once the
		// thread ends, including after an error.
		act.replayMode = true;
		new Thread(() -> {
			String p = LocationManager.GPS_PROVIDER;
			LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
			try (BufferedReader r = new BufferedReader(new FileReader(path))) {
				// The platform throws SecurityException here unless the app is allowed to mock
				// locations. The catch below then logs the error.
				lm.addTestProvider(p, false, true, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
				lm.setTestProviderEnabled(p, true);
				Location prev = null;
				double dist = 0;
				for (String line; (line = r.readLine()) != null; ) {
					Location l = TrackLoader.parse(line);
					if (l == null) continue;
					if (prev != null) {
						dist += prev.distanceTo(l);
						long dt = l.getTime() - prev.getTime();
						// With skipBreaks, a 60000 ms gap becomes 1000 ms. With a factor of 2 that
						// gives a 500 ms sleep.
						if (skipBreaks && dt > 10000) dt = 1000;
						// Points before the start distance are passed over without sleeping. The
						// distance still adds up from the very first point.
						if (dist >= start && dt > 0) Thread.sleep((long) (dt / factor));
					}
					prev = l;
					if (dist < start) continue;
					// A copy is sent with the current wall-clock and elapsed-realtime time,
					// because the platform rejects test locations that lack these values.
					Location m = new Location(l);
					m.setProvider(p);
					m.setAccuracy(accuracy);
					m.setTime(System.currentTimeMillis());
					m.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
					lm.setTestProviderLocation(p, m);
				}
				lm.removeTestProvider(p);
			} catch (Exception e) {
				act.log("playback: " + e);
			}
			act.runOnUiThread(() -> act.replayMode = false);
		}).start();
	}
}
