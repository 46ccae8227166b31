/*
 * Start-up and runtime layer of the activity chain. setupPages binds labels, icons and page views
 * once permissions are in place. setupServices then creates the sensor listener and speech engine,
 * connects the data service and starts a self-reposting ticker. Each tick calls refreshDisplay,
 * which waits for layoutReady and then advances the session and redraws the current page. Menu
 * ids, volume-key slots and incoming file intents are routed from here to the track and layout
 * layers.
 */
package com.cyratia.stracks;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowInsets;

import app.settings.menu.PaceSource;
import app.settings.menu.PermissionHelper;
import app.settings.menu.SpeedSource;

import com.cyratia.share1.ant.AssetFileReader;

import java.io.File;

/**
 * Timer layer: the start-up set-up, the periodic display refresh, the sensors and the link to
 * the data service.
 */
public abstract class sTracksTimer extends sTracksLayout
{
	public String appMetaData = "", appName = "", appPackage = "", appTitle = "", versionName = "", buildTime = "",
			revision = "", countryCode = "", languageCode = "", deviceModel = "", userAgent = "", antPluginsVersion = "",
			antRadioVersion = "", antHalVersion = "", antUsbVersion = "";
	public int versionCode, lastVersionCode, targetSdk, toolbarMode, permissionStatus, volumeUpPresses, volumeDownPresses;
	public float appVersion, maxMemoryMb;
	public long buildTimeMillis, startMillis, firstInstall, lastUpdate;
	public boolean appUpdated, backPressedOnTrackList, homeLocRemind, installPackagesGranted, isEmulator, permissionsRemind,
			popupVisible, subScreenActive, trackListLocked;
	// [3] and [4] gate the volume keys: 16 passes the key to the system
	public int[] keyStates = new int[11];
	public sTracksActivity currentActivity;
	public AssetFileReader revisionHelper;
	public PermissionHelper permissionHelper;
	public PowerManager.WakeLock wakeLock;
	public BroadcastReceiver deviceMessageReceiver, serviceReceiver, wearableReceiver;
	public BluetoothAdapter bluetoothAdapter;
	public LocationManager locationManager;
	public SpeedSource speedSource;
	public PaceSource unitHelper;
	public TextToSpeech speech;
	// refreshes the display once a second
	public final Runnable ticker = new Runnable() {
		// Reposts itself after each run, so one post keeps a 1 s loop going until
		// removeCallbacks(ticker); the delay starts after refreshDisplay returns, so each period
		// runs slightly over a second.
		public void run()
		{
			refreshDisplay();
			handler.postDelayed(this, 1000);
		}
	};

	// the page set-up after the permissions: labels, folders and views, then the saved layout
	public void setupPages()
	{
		decorView = getWindow().getDecorView();
		app.settings.menu.SeekBarPercentListener.dim(this, displayDimLevel);
		loadAccount();
		setLanguage(language);
		initActivity();
		// initActivity takes the unit system from the locale; a saved choice wins
		units = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE).getInt("units", units);
		heartRateIcon = findViewById(R.id.hr_icon);
		powerIcon = findViewById(R.id.power_icon);
		cadenceIcon = findViewById(R.id.cadence_icon);
		speedIcon = findViewById(R.id.speed_icon);
		pageIndicator = findViewById(R.id.page_indicator);
		progressOverlay = findViewById(R.id.progress_overlay);
		// Every page gets its default fields before initLayout builds the views from them.
		for (int i = 0; i < pages.length; i++) setFieldDefaults(i);
		initActionMenu();
		initLayout();
		// These icons live inside mapPage, so initLayout must have created it first.
		checkIcon = mapPage.findViewById(R.id.check_icon);
		backIcon = mapPage.findViewById(R.id.back_icon);
		nextIcon = mapPage.findViewById(R.id.next_icon);
		addIcon = mapPage.findViewById(R.id.add_icon);
		mainView.setVisibility(View.VISIBLE);
	}

	// what feeds the pages: sensors, speech and the display refresh
	public void setupServices()
	{
		// One listener serves both sensors: pressure events feed the barometer altitude, and every
		// other event is treated as a heading.
		compassListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent e)
			{
				if (e.sensor.getType() == Sensor.TYPE_PRESSURE) {
					pressure = e.values[0];
					seaLevelPressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
					// Altitude is computed against standard sea-level pressure (1013.25 hPa) and
					// stored in barometer slot 2 of rawSensorValues; a reading of 1013.25 hPa
					// gives 0 m.
					rawSensorValues[2] = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, e.values[0]);
				} else {
					heading = e.values[0];
					// compass mode 2 turns the map with the heading; mode 1 keeps the last one
					if (mapOverlay.followCompass) mapView.setBearing((float) (compassBearing = heading));
					updateCompassView();
				}
			}

			public void onAccuracyChanged(Sensor s, int a)
			{
			}
		};
		// refreshSensors registers compassListener only once it exists, so it is called here,
		// right after the listener is built.
		refreshSensors();
		speech = new TextToSpeech(this, status -> {});
		startGps();
		// Removing first means a second call restarts the loop instead of running two tickers that
		// would refresh twice a second.
		handler.removeCallbacks(ticker);
		handler.post(ticker);
	}

	@Override
	public void refreshSensors()
	{
		// Only the pressure sensor is registered here, and only when both the sensor and the
		// listener exist.
		if (pressureSensor != null && compassListener != null)
			sensorManager.registerListener(compassListener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
		if (layoutReady) updateStatusIcons();
	}

	public void refreshDisplay()
	{
		// The ticker keeps running while the layout is not ready; it just skips the work.
		if (!layoutReady) return;
		// currentTime is stamped before updateSession and refreshPage so both see the same clock
		// value.
		currentTime = System.currentTimeMillis();
		updateSession();
		refreshPage();
	}

	public void startGps()
	{
		popupVisible = false;
		// Connects only when not already connected; popupVisible is cleared either way.
		if (!isServiceConnected()) sendServiceCommand("connect", null, null);
	}

	public void showCurrentPage()
	{
		setupPager();
	}

	// the volume keys follow the actions of slots 8 and 9
	public void updateButtonActions()
	{
		// The copied action codes decide what the volume keys do; a code of 16 lets the key reach
		// the system.
		keyStates[3] = buttonActions[8];
		keyStates[4] = buttonActions[9];
	}

	public void updateMapControls()
	{
		if (mapView != null) mapView.postInvalidate();
	}

	public void setPhoneMode(boolean phone)
	{
		phoneLayout = phone;
	}

	public void onPermissionsGranted()
	{
		log("permissions granted");
	}

	public void speakText(String text)
	{
		// QUEUE_ADD queues the text behind any speech in progress; before setupServices there is
		// no engine and nothing is spoken.
		if (speech != null) speech.speak(text, TextToSpeech.QUEUE_ADD, null, "speak");
	}

	public void setTitleText(String text)
	{
		setTitle(text);
		if (titleLabel != null) titleLabel.setText(text);
	}

	public void applyWindowInsets(View v)
	{
		// Pads the view by the system bar insets and returns the insets unconsumed so child views
		// still receive them.
		v.setOnApplyWindowInsetsListener((view, insets) -> {
			Insets i = insets.getInsets(WindowInsets.Type.systemBars());
			view.setPadding(i.left, i.top, i.right, i.bottom);
			return insets;
		});
	}

	// a file given as intent data is copied into the tracks folder
	public boolean handleIntent(Intent intent)
	{
		Uri uri = intent == null ? null : intent.getData();
		// A missing intent, URI or path returns false so the caller can handle the intent another
		// way.
		if (uri == null || uri.getPath() == null) return false;
		File file = new File(uri.getPath());
		// A null destination puts the copy in the tracks folder under the file's own name, without
		// keeping its date.
		copyFile(file, null, false);
		showMessage(file.getName(), false);
		return true;
	}

	public void openCourses(String path)
	{
		log("courses: " + path);
		showTrackList();
	}

	public void closeSettings()
	{
		if (settingsDialog != null) settingsDialog.dismiss();
	}

	public void goBackScreen()
	{
		subScreenActive = false;
		closeSettings();
	}

	// the items of the action menu (PowerSource)
	public void handleMenuAction(int id)
	{
		switch (id) {
			case 9: openSettings(); break;
			case 12: openFolder(coursesDir); break;
			case 16: openFolder(wayPointsDir); break;
			case 11: // as the Tracks action: a session goes on, else the track list
				if (sessionActive) resumeLastTrack();
				else showTrackList();
				break;
			case 10: case 2:
				// the map page may be hidden: look one round of pages ahead
				for (int p = viewPager.getCurrentItem(), end = p + pageCount(); p < end; p++)
					if (pageTypeAt(p) == 3) {
						viewPager.setCurrentItem(p, false);
						break;
					}
				// Only id 2 also centres the map on the home location.
				if (id == 2 && mapOverlay != null) mapOverlay.centerOn(homeLocation, true);
				break;
			case 14: startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); break;
			case 15: startLoginFlow(); break;
			case 17: startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); break;
			case 18: openFiles(); break;
			case 6: exitApp(); break;
			case 8: loadTextFile(logFile); break;
			// Ids not listed here show the not-available message.
			default: showMessage(notAvailableLabel, false);
		}
	}
}
