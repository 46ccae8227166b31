package com.cyratia.stracks;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's data service, started and stopped by sendServiceCommand (extras: "file" = the current
 * track file, "recording" = whether fixes are recorded; a later start updates both). It broadcasts
 * each GPS fix as STRACKS_UPDATE_TRACKPOINT and, while recording, appends it to the track file as
 * "time;lat;lon;alt;speed;accuracy".
 */
public class DataService extends Service implements LocationListener {
	boolean running, recording;
	File trackFile;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system restarts this sticky service; the defaults below then
		// apply.
		if (intent != null) {
			// A missing "file" keeps the path; a missing "recording" keeps the current flag.
			if (intent.hasExtra("file")) trackFile = new File(intent.getStringExtra("file"));
			recording = intent.getBooleanExtra("recording", recording);
		}
		// Default track file, relative to the app's private files folder.
		if (trackFile == null) trackFile = new File(getFilesDir(), "gps/current_track.gps");
		// The folder is created on every start, so an append never fails for a missing parent.
		trackFile.getParentFile().mkdirs();
		// Location updates are registered once. Later starts only change the file and the
		// recording flag.
		if (!running) {
			try {
				((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
				// Set only after registration succeeds, so a refused permission allows a retry on
				// the next start.
				running = true;
			} catch (SecurityException e) {
				// no location permission: nothing to serve
				stopSelf();
			}
		}
		// Asks the system to restart the service, with a null intent, after it has been killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		// removeUpdates also runs when registration never happened.
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location l) {
		// setPackage keeps the broadcast inside this app. The bearing is broadcast but not written
		// to the file.
		sendBroadcast(new Intent("STRACKS_UPDATE_TRACKPOINT").setPackage(getPackageName())
				.putExtra("lat", l.getLatitude()).putExtra("lon", l.getLongitude()).putExtra("alt", l.getAltitude())
				.putExtra("speed", l.getSpeed()).putExtra("accuracy", l.getAccuracy()).putExtra("bearing", l.getBearing())
				.putExtra("time", l.getTime()));
		// Fixes are always broadcast; they reach the file only while recording.
		if (!recording) return;
		// The file is opened in append mode for each fix. A failed write drops that fix and
		// nothing else.
		try (FileWriter w = new FileWriter(trackFile, true)) {
			// Time is in milliseconds; fields are separated by ";" and each fix is one line.
			w.write(l.getTime() + ";" + l.getLatitude() + ";" + l.getLongitude() + ";" + l.getAltitude() + ";" + l.getSpeed() + ";" + l.getAccuracy() + "\n");
		} catch (IOException ignored) {
		}
	}

	// needed before API 30, where these are not default methods
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
