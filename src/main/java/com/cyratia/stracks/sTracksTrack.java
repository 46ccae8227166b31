package com.cyratia.stracks;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;
import android.location.Location;
import android.os.SystemClock;

import app.filter.TrendDetector;
import app.settings.menu.ChartData;
import app.settings.menu.LapData;
import app.settings.menu.TextFormat;
import app.settings.menu.TrackSession;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ui.DialogBuilder;
import waypoint.WaypointFile;

/**
 * Track layer: the folders, the session state, the live values of the current track and the
 * session actions.
 */
public abstract class sTracksTrack extends sTracksConfig
{
	/**
	 * Marks a missing value, far below any real altitude. It is also the SRTM result for a void
	 * sample or a missing tile.
	 */
	public static final double NONE = -9999;

	public File filesDir, logDir, logFile, backupLogFile, sdRoot, extFilesDir, externalSdRoot, externalFilesDir, programFolder,
			mapsDir, externalMapsDir, tmpDir, gpsDir, exportDir, tracksDir, tracksTrashDir, tracksServerDir, coursesDir,
			coursesTrashDir, coursesServerDir, wayPointsDir, fotosDir, srtmDir, releaseNotesFile, currentTrackFile,
			currentCourseFile, serviceLogFile, crashReportFile, crashReportLogFile, btDevicesFile;

	public boolean sessionActive, sessionRunning, replayMode, gpsFix, autoLapActive, useSrtm, useBarometer, useGpsAltitude;
	public int indoorMode, pointCount, lapCount, waypointCount, pedalBalance, sensorCount = -1;
	public double indoorSpeed;
	public String activityName = "";
	public TrackSession trackSession;
	public LapData lapData;
	public int[][] lapColors = new int[100][];
	/**
	 * homeLocation exists from the start, so saveWaypoint and loadHome fill it in place with
	 * set().
	 */
	public Location currentLocation, lastLocation, markedLocation, pendingLocation, homeLocation = new Location("home");
	public ChartData.Marker waypointMarker = new ChartData.Marker();

	// live values by field type; NONE shows "---"
	public double currentSpeed, averageSpeed, maxSpeed, movingAverageSpeed, trackDistance, lapStartDistance, intervalDistance,
			remainingDistance, targetDistance, homeDistance, odometerDistance, routeDistance, routeRemaining, avgClimbGrade,
			avgDescentGrade, referenceAltitude = NONE, lapStartGain, heading, pressure, seaLevelPressure, heartRateMin,
			heartRateMax, heartRateAvg, torque, power, powerAvg, powerMax, cadence, cadenceAvg, cadenceMax,
			heartBeatSum, lapHeartBeatSum, energySum, lapEnergySum, crankSum, lapCrankSum, temperature = -100, rrInterval,
			firstSensorReading = -1, secondSensorReading = -1, secondSensorReadingAlt = -1, thirdSensorReading = -1,
			fourthSensorReading = -1, sensorTotal;
	public float heartRate;
	public double altitude = NONE, altitudeUp, altitudeDown, grade;
	// GPS, SRTM3 and barometer altitude
	public double[] rawSensorValues = {NONE, NONE, NONE};
	// ascent per source, fed with the GPS, SRTM3 and barometer altitudes
	public TrendDetector sensorFilter = new TrendDetector();
	public SensorEventListener compassListener;
	public SensorManager sensorManager;
	public Sensor pressureSensor, orientationSensor;
	public long lastInteractionTime;
	public boolean finishedByUser, serviceConnected;
	public File photoFile;

	// sensors and satellites
	public boolean antEnabled;
	public String antHeartRateId = "", antHeartRateName = "", antHeartRateState = "", antPowerId = "", antPowerName = "",
			antPowerState = "", antCadenceId = "", antCadenceName = "", antCadenceState = "", antSpeedId = "", antSpeedState = "",
			btHeartRateAddress = "", btHeartRateName = "", btPowerAddress = "", btPowerName = "", btCadenceAddress = "",
			btSpeedAddress = "";
	public int btHeartRateSignal, btPowerSignal, btCadenceSignal, btSpeedSignal, satelliteCount, usedSatellites;
	public int[] satelliteTypes = new int[64], satelliteIds = new int[64];
	public float[] satelliteSnr = new float[64];
	public boolean[] satelliteUsed = new boolean[64];
	public long startTime, currentTime, timerDuration, movingTime, stoppedTime, stopDuration, stopThreshold, lapStartTime,
			intervalTime, sensorTimer = -1, heartRateTime;

	public void exitApp()
	{
		finishedByUser = true;
		finish();
	}

	public void confirmExit()
	{
		new AlertDialog.Builder(this).setTitle(exitSTracksLabel).setMessage(exitQuestionLabel)
				.setPositiveButton(okLabel, (d, w) -> exitApp()).setNegativeButton(cancelLabel, null).show();
	}

	// the track list: the start screen with its buttons and in front the list that starts a
	// recording, resumes a track or starts a course; back closes both
	public void showTrackList()
	{
		trackList.setVisibility(View.VISIBLE);
		homeButton.setVisibility(View.VISIBLE);
		helpButton.setVisibility(View.VISIBLE);
		exitButton.setVisibility(View.VISIBLE);
		DialogBuilder b = new DialogBuilder(this, tracksLabel);
		addPick(b, startRecordingLabel, 0, null);
		addFiles(b, tracksDir, ".trk");
		TextView head = b.createTextView();
		head.setText(coursesLabel);
		b.addView(head);
		addFiles(b, coursesDir, "");
		b.cancelListener = d -> trackList.setVisibility(View.GONE);
		b.show(true);
	}

	// an entry that picks: the list and the start screen close, then onActivityResult reads data
	// under code as from a picker; without data a plain GPS session starts
	void addPick(DialogBuilder b, String label, int code, Intent data)
	{
		TextView t = b.createTextView();
		t.setText(label);
		t.setTextSize(18);
		t.setPadding(0, dpToPx(10), 0, dpToPx(10));
		t.setOnClickListener(v -> {
			b.dismiss();
			trackList.setVisibility(View.GONE);
			// onActivityResult is called directly with RESULT_OK, as if a picker had returned.
			if (data == null) startSession();
			else onActivityResult(code, RESULT_OK, data);
		});
		b.addView(t);
	}

	// the files of dir with the ending: a course starts (9008), a track resumes (9002), a waypoint
	// shows on the map (9004), anything else is imported as a GPS file (9009)
	void addFiles(DialogBuilder b, File dir, String ending)
	{
		// Only regular files are listed, sorted in String order (capitals first). A missing or
		// unreadable folder lists null and adds nothing.
		String[] names = dir.list((d, n) -> n.endsWith(ending) && new File(d, n).isFile());
		if (names == null) return;
		Arrays.sort(names);
		for (String n : names) {
			String path = new File(dir, n).getPath();
			Intent data = new Intent().putExtra("extra_file_path", path);
			// The kind follows the folder by equals, so openFolder(coursesDir) also starts
			// courses. Any other folder gives a new intent keyed "file_path" instead.
			if (dir.equals(coursesDir)) addPick(b, n, 9008, data.putExtra("extra_course", 1));
			else if (dir.equals(tracksDir)) addPick(b, n, 9002, data.putExtra("extra_resume", true));
			else if (dir.equals(wayPointsDir)) addPick(b, n, 9004, data.putExtra("extra_show_waypoint", true));
			else addPick(b, n, 9009, new Intent().putExtra("file_path", path));
		}
	}

	// lists the app folder
	public void openFiles()
	{
		openFolder(programFolder);
	}

	public void openFolder(File dir)
	{
		DialogBuilder b = new DialogBuilder(this, dir.getPath());
		addFiles(b, dir, "");
		b.show(true);
	}

	public double currentAltitude()
	{
		return altitude;
	}

	// scaled by the altitude dialog's factors
	public double altitudeGain()
	{
		return altitudeUp * ascentFactor;
	}

	public double altitudeLoss()
	{
		return altitudeDown * descentFactor;
	}

	// the saved altitude source (0 gps, 1 srtm3, 2 baro) picks the altitude of the fields
	public void applyAltitudeSource()
	{
		// Values outside 0..2 clear all three flags. altitudeMode is 2 only when the barometer is
		// chosen and a pressure sensor exists: source 2 without one gives 0.
		useGpsAltitude = altitudeSource == 0;
		useSrtm = altitudeSource == 1;
		useBarometer = altitudeSource == 2;
		altitudeMode = pressureSensor != null && useBarometer ? 2 : useGpsAltitude ? 1 : 0;
	}

	// the SRTM3 altitude at l from its tile in srtmDir (1201 x 1201 big-endian samples, north row
	// first); NONE without the tile or on a void sample
	public double srtmAltitude(Location l)
	{
		// Floor picks the tile whose south-west corner holds l: 47.3, -122.6 gives N47W123.hgt,
		// and latitude -0.5 gives S01.
		int la = (int) Math.floor(l.getLatitude()), lo = (int) Math.floor(l.getLongitude());
		File f = new File(srtmDir, format("%s%02d%s%03d.hgt", la < 0 ? "S" : "N", Math.abs(la), lo < 0 ? "W" : "E", Math.abs(lo)));
		if (!f.exists()) return NONE;
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			// Row 0 is the north edge la + 1 and column 0 the west edge, with 1201 two-byte
			// samples per row. At 47.3, -122.6 this is row 840, column 480, offset 2 × (840 × 1201
			// + 480) = 2 018 640.
			r.seek(2 * (Math.round((la + 1 - l.getLatitude()) * 1200) * 1201 + Math.round((l.getLongitude() - lo) * 1200)));
			// readShort reads big-endian, as .hgt stores, and Short.MIN_VALUE marks a void. A
			// short or unreadable file also gives NONE.
			short h = r.readShort();
			return h == Short.MIN_VALUE ? NONE : h;
		} catch (Exception e) {
			return NONE;
		}
	}

	public double currentGrade()
	{
		return grade;
	}

	public void startSession()
	{
		// sessionRunning is set before refreshServiceState, which passes it to the service as
		// "recording".
		sessionActive = sessionRunning = true;
		pointCount = lapCount = 0;
		trackDistance = maxSpeed = lapStartDistance = lapStartGain = 0;
		movingTime = stoppedTime = stopDuration = lapStartTime = 0;
		// lastTick is reset so the first updateSession counts no time from before the start.
		// activityName, taken from the start time, later names the saved track.
		startTime = System.currentTimeMillis();
		lastTick = SystemClock.elapsedRealtime();
		activityName = TextFormat.formatDate("yyyyMMdd_HHmmss", new Date(startTime));
		autoLapActive = autoLapMode != 0;
		clearSessionValues();
		refreshServiceState();
		updateButtons();
		refreshPage();
	}

	// a new session: its own track file, ascent and the values below from zero
	void clearSessionValues()
	{
		currentTrackFile.delete();
		sensorFilter.reset();
		altitudeUp = altitudeDown = averageSpeed = avgClimbGrade = avgDescentGrade = 0;
		heartRateMin = heartRateMax = heartRateAvg = heartBeatSum = heartRateTime = 0;
		referenceAltitude = NONE;
	}

	// code 0 pauses the running session, code 1 finishes it: the recorded points are kept in the
	// tracks folder
	public void stopSession(int code)
	{
		// Cleared before refreshServiceState so the service is told to stop recording. Any code
		// other than 1 acts as a pause.
		sessionRunning = false;
		if (code == 1) {
			sessionActive = autoLapActive = false;
			indoorMode = 0;
			String name = activityName.equals("") ? TextFormat.formatDate("yyyyMMdd_HHmmss", new Date(startTime)) : activityName;
			if (currentTrackFile.exists()) {
				// Saved as <name>.trk, replacing a track of that name and keeping the working
				// file's modification time.
				copyFile(currentTrackFile, new File(tracksDir, name + ".trk"), true);
				currentTrackFile.delete();
			}
		}
		refreshServiceState();
		updateButtons();
		refreshPage();
	}

	// the loaded course and its distance and ascent from the start at each point
	List<Location> course;
	double[] courseDistance, courseAscent;

	// fields 54 to 60 at l from the loaded course: its distance, time (56 and 57 both read
	// intervalTime) and ascent, the distance and ascent left after the course point nearest to l,
	// and the distance to that point
	public void updateCourse(Location l)
	{
		List<Location> c = mapOverlay.course;
		int n = c.size(), k = 0;
		if (n == 0) return;
		// The sums are rebuilt only when mapOverlay.course is another list object, so a list
		// changed in place keeps the old sums. Only rises add ascent: altitudes 100, 120, 110, 130
		// give 0, 20, 20, 40.
		if (c != course) {
			course = c;
			courseDistance = new double[n];
			courseAscent = new double[n];
			for (int i = 1; i < n; i++) {
				courseDistance[i] = courseDistance[i - 1] + c.get(i - 1).distanceTo(c.get(i));
				courseAscent[i] = courseAscent[i - 1] + Math.max(0, c.get(i).getAltitude() - c.get(i - 1).getAltitude());
			}
		}
		// the nearest point on the plane, longitudes shortened by the latitude's cosine
		double best = Double.MAX_VALUE, f = Math.cos(Math.toRadians(l.getLatitude()));
		for (int i = 0; i < n; i++) {
			double y = c.get(i).getLatitude() - l.getLatitude(), x = (c.get(i).getLongitude() - l.getLongitude()) * f;
			// Strict less-than keeps the first of equally near points. The distance is in degrees
			// and is used only to compare; at 60° latitude f is 0.5.
			if (x * x + y * y < best) {
				best = x * x + y * y;
				k = i;
			}
		}
		intervalDistance = courseDistance[n - 1];
		remainingDistance = intervalDistance - courseDistance[k];
		routeDistance = courseAscent[n - 1];
		routeRemaining = routeDistance - courseAscent[k];
		targetDistance = c.get(k).distanceTo(l);
		// This is 0 when the course points carry no times.
		intervalTime = c.get(n - 1).getTime() - c.get(0).getTime();
	}

	public boolean isServiceConnected()
	{
		return serviceConnected;
	}

	// "connect" starts the data service, "disconnect" stops it
	public void sendServiceCommand(String command, String arg1, String arg2)
	{
		// Each "connect" calls startService again, which hands the running service the file and
		// the recording flag anew. serviceConnected is set at once, not on a reply, and other
		// commands do nothing.
		Intent intent = new Intent(this, DataService.class);
		if (command.equals("connect")) {
			intent.putExtra("file", currentTrackFile.getPath()).putExtra("recording", sessionRunning);
			startService(intent);
			serviceConnected = true;
		} else if (command.equals("disconnect")) {
			stopService(intent);
			serviceConnected = false;
		}
	}

	// tells the service whether the points are recorded
	public void refreshServiceState()
	{
		// Only when connected, so a refresh never starts the service on its own.
		if (isServiceConnected()) sendServiceCommand("connect", null, null);
	}

	public void resumeLastTrack()
	{
		sessionRunning = true;
		refreshServiceState();
		updateButtons();
		refreshPage();
	}

	public void setAutoLap(boolean on)
	{
		autoLapActive = on;
		if (!on) autoLapMode = 0;
		saveSettings();
	}

	// redraws the lap number (in its colours after a lap style); the count stays
	public void updateLapCounter(int lap, int unused)
	{
		refreshPage();
	}

	// the lap action: a new lap starts at the current values, fields 36 to 42 count from here
	public void newLap()
	{
		// Laps are measured in moving time, so lapStartTime takes movingTime, not the clock.
		lapStartTime = movingTime;
		lapStartDistance = trackDistance;
		lapStartGain = altitudeGain();
		lapHeartBeatSum = heartBeatSum;
		lapEnergySum = energySum;
		lapCrankSum = crankSum;
		updateLapCounter(++lapCount, -1);
	}

	long lastTick;

	// from the display refresh, once a second: while a session runs, moving and stopped time (a stop
	// is under 1 km/h), the indoor distance at the fixed speed, the average speed over the moving
	// time, the heart rates and the auto laps of the settings
	public void updateSession()
	{
		long now = SystemClock.elapsedRealtime(), dt = now - lastTick;
		// lastTick moves on even while paused, so paused time is not counted on resume.
		lastTick = now;
		if (!sessionRunning) return;
		if (indoorMode == 1) {
			// indoorSpeed is in km/h: 18 km/h gives 5 m/s, or 5 m per one-second tick. With
			// indoorSpeed 0, the last currentSpeed is kept.
			if (indoorSpeed > 0) currentSpeed = indoorSpeed / 3.6;
			trackDistance += currentSpeed * dt / 1000;
		}
		if (currentSpeed * 3.6 < 1) {
			stopDuration += dt;
		} else {
			// A stop is sorted only when motion resumes. With stopThreshold 5000, a 3 s stop is
			// added to moving time and an 8 s stop to stopped time.
			if (stopDuration >= stopThreshold) stoppedTime += stopDuration;
			else movingTime += stopDuration;
			stopDuration = 0;
			movingTime += dt;
		}
		// This is metres over milliseconds, so × 1000 gives m/s: 5000 m in 1 200 000 ms is about
		// 4.17 m/s.
		if (movingTime > 0) averageSpeed = trackDistance * 1000 / movingTime;
		// a heart rate, when one arrives: its minimum, maximum and average (fields 23 to 25);
		// heartBeatSum (bpm x ms) also gives the lap's average
		if (heartRate > 0) {
			heartBeatSum += heartRate * dt;
			heartRateTime += dt;
			// The average is time-weighted: 120 bpm for 2000 ms and 150 bpm for 1000 ms average
			// 130. A minimum of 0 means none yet.
			heartRateAvg = heartBeatSum / heartRateTime;
			heartRateMin = heartRateMin > 0 ? Math.min(heartRateMin, heartRate) : heartRate;
			heartRateMax = Math.max(heartRateMax, heartRate);
		}
		// Mode 1 counts minutes of moving time, mode 2 kilometres of distance; at 5 km a lap
		// starts 5000 m past lapStartDistance. At most one lap starts per tick.
		if (autoLapActive && (autoLapMode == 1 && autoLapMinutes > 0 && movingTime - lapStartTime >= autoLapMinutes * 60000L
				|| autoLapMode == 2 && autoLapKilometers > 0 && trackDistance - lapStartDistance >= autoLapKilometers * 1000.0))
			newLap();
	}

	public void reloadState()
	{
		loadSettings();
		refreshPage();
	}

	public void refreshWaypoints()
	{
		String[] names = wayPointsDir.list((dir, n) -> n.endsWith(".wpt"));
		waypointCount = names == null ? 0 : names.length;
	}

	// stores a waypoint at the last position in the waypoints folder
	public void addWaypoint(String name, boolean announce)
	{
		if (lastLocation == null) {
			showMessage(noGpsLabel, false);
			return;
		}
		if (saveWaypoint(name, lastLocation) && announce) showMessage(name, false);
	}

	public boolean saveWaypoint(String name, Location l)
	{
		WaypointFile w = new WaypointFile();
		w.name = name;
		w.location = l;
		try {
			w.write(new File(wayPointsDir, name + ".wpt"));
		} catch (Exception e) {
			log(e.toString());
			return false;
		}
		// Saving under the name "Home" also moves homeLocation.
		if (name.equals("Home")) homeLocation.set(l);
		refreshWaypoints();
		return true;
	}

	// the home position is the waypoint "Home" that the Home Position form writes
	public void loadHome()
	{
		File f = new File(wayPointsDir, "Home.wpt");
		if (!f.isFile()) return;
		WaypointFile w = new WaypointFile();
		w.read(f);
		homeLocation.set(w.location);
	}

	public void loadTextFile(File file)
	{
		try {
			showDialog(file.getName(), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		} catch (Exception e) {
			log(e.toString());
		}
	}

	// copies src to dst; without dst the file goes into the tracks folder under its own name
	public void copyFile(File src, File dst, boolean keepDate)
	{
		// The copy replaces an existing dst. A failure is logged and the date is left alone.
		if (dst == null) dst = new File(tracksDir, src.getName());
		try {
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			log(e.toString());
			return;
		}
		if (keepDate) dst.setLastModified(src.lastModified());
	}
}
