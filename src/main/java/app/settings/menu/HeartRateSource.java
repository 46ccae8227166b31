package app.settings.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksTrack;

// Receiver of the data service's broadcasts. 0: service state changes; 1: trackpoints
// (STRACKS_UPDATE_TRACKPOINT) and device messages (STRACKS_UPDATE_DEVICE_MESSAGE).
public class HeartRateSource extends BroadcastReceiver {
	final sTracksActivity act;
	final int code;
	Location last; // previous point of the running session

	public HeartRateSource(sTracksActivity act, int code) {
		this.act = act;
		this.code = code;
	}

	/**
	 * A missing or non-numeric extra gives 0. For example, a missing lat puts the point at
	 * latitude 0.
	 */
	static double num(Bundle b, String key) {
		Object o = b.get(key);
		return o instanceof Number ? ((Number) o).doubleValue() : 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast to this receiver refreshes the service state.
		if (code == 0) {
			act.refreshServiceState();
			return;
		}
		if ("STRACKS_UPDATE_DEVICE_MESSAGE".equals(intent.getAction())) {
			String msg = intent.getStringExtra("message");
			if (msg != null) act.showMessage(msg, false);
			return;
		}
		Bundle b = intent.getExtras();
		// A broadcast without extras is ignored.
		if (b == null) return;
		Location l = new Location("gps");
		l.setLatitude(num(b, "lat"));
		l.setLongitude(num(b, "lon"));
		l.setAltitude(num(b, "alt"));
		l.setSpeed((float) num(b, "speed"));
		l.setAccuracy((float) num(b, "accuracy"));
		l.setBearing((float) num(b, "bearing"));
		l.setTime((long) num(b, "time"));
		// the altitude per source (GPS, SRTM3, barometer) feeds the ascent filter; the source the
		// altitude fields name gives altitude, ascent, descent and grade
		act.rawSensorValues[0] = l.getAltitude();
		act.rawSensorValues[1] = act.srtmAltitude(l);
		// All three sources are filtered on every fix, with time in seconds. For example, 1500 ms
		// gives 1.5. Index 2 is filled elsewhere.
		for (int i = 0; i < 3; i++) act.sensorFilter.update(i, act.rawSensorValues[i], l.getTime() / 1000.0, 0);
		// The barometer is used when present and chosen, then SRTM3, and otherwise GPS.
		int s = act.pressureSensor != null && act.useBarometer ? 2 : act.useSrtm ? 1 : 0;
		double alt = act.rawSensorValues[s];
		// A grade needs a previous fix and both altitudes. It is rise over run, so 5 m over 100 m
		// gives 0.05. A distance of zero is skipped to avoid dividing by zero.
		if (act.currentLocation != null && alt != sTracksTrack.NONE && act.altitude != sTracksTrack.NONE) {
			float d = act.currentLocation.distanceTo(l);
			if (d > 0) act.grade = (alt - act.altitude) / d;
			// the session's steepest climb and descent: fields 13 "Max Slope" and 14 "Min Slope"
			if (d > 0 && act.sessionRunning) {
				act.avgClimbGrade = Math.max(act.avgClimbGrade, act.grade);
				act.avgDescentGrade = Math.min(act.avgDescentGrade, act.grade);
			}
		}
		// The altitude is replaced only after the grade, so the grade compares against the
		// previous altitude.
		act.altitude = alt;
		act.altitudeUp = act.sensorFilter.upSums[s];
		act.altitudeDown = act.sensorFilter.downSums[s];
		// "Start Track when moving": a fix at or over the stop speed of the moving time (1 km/h)
		if (act.autoStartEnabled && !act.sessionActive && l.getSpeed() * 3.6 >= 1) {
			act.startSession();
			act.showMessage(act.movementDetectedLabel, false);
		}
		if (act.sessionRunning) {
			// field 28 shows the altitude against the session's first one
			if (act.referenceAltitude == sTracksTrack.NONE) act.referenceAltitude = alt;
			// last is cleared while no session runs, so the first point after a break adds no
			// distance across the gap.
			if (last != null) act.trackDistance += last.distanceTo(l);
			last = l;
			act.pointCount++;
			if (l.getSpeed() > act.maxSpeed) act.maxSpeed = l.getSpeed();
			// the point goes on the map's track and the chart pages: km against the gps, srtm3 and
			// baro altitudes, the speed (km/h) and the heart rate
			act.mapOverlay.track.add(l);
			// For example, 2500 m gives 2.5 km.
			double km = act.trackDistance / 1000, kmh = l.getSpeed() * 3.6;
			for (int i = 0; i < 3; i++)
				if (act.rawSensorValues[i] != sTracksTrack.NONE) act.profileChart.series.get(i).add(km, act.rawSensorValues[i]);
			act.tempoChart.series.get(0).add(km, kmh);
			act.heartRateChart.series.get(0).add(km, act.heartRate);
			act.speedChart.series.get(0).add(km, kmh);
		} else {
			last = null;
		}
		// Updated after the grade and the distance, which both use the previous fix.
		act.currentLocation = l;
		act.lastLocation = l;
		act.pendingLocation = l;
		act.currentSpeed = l.getSpeed();
		act.gpsFix = true;
		// the map follows the fixes while the pages swipe over it; unlocked, the user pans it
		act.mapOverlay.setLocation(l, act.mapOverlay.pagerLocked);
		act.updateCourse(l);
		act.homeDistance = l.distanceTo(act.homeLocation); // field 27 "Home Distance"
		act.refreshPage();
	}
}
