/*
 * Builds the main screen's startup state in three stages that share the fields inherited from
 * sTracksTimer. initActivity resolves storage folders and data files, logs device, memory and
 * sensor details, and sets up the Bluetooth, GPS and broadcast hooks. initLayout then inflates the
 * nine pages, configures the four profile charts and the two speed charts, attaches the map and
 * its overlay, sizes the button bar, applies saved page and button settings, and connects the data
 * service. initLayout depends on initActivity having run first, because it reads layoutInflater,
 * the title-bar views, titleHeight, units, lastLocation and the folder fields that initActivity
 * assigns. initActionMenu builds the overflow menu separately and only needs the labels and
 * screenHeightDp.
 */
package com.cyratia.stracks;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.icu.util.LocaleData;
import android.icu.util.ULocale;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import upload.UploadStarter;

import com.cyratia.share.activity.ActivityTask;
import com.cyratia.share.chart.ChartViewVerticalLabels;

import compat.ReceiverCompat;

import core.VmViolationHandler;
import core.TouchHandler;
import core.UiVisibilityListener;
import app.settings.menu.TrackSession;
import core.ClickHandler;
import core.LongClickHandler;
import core.ButtonClickHandler;
import core.ButtonLongClickHandler;
import core.StartupTask;
import app.settings.menu.TrackMap;
import app.settings.menu.ChartData;
import app.settings.menu.TextFormat;
import core.ButtonTouchHandler;
import core.CrashReportUpload;
import app.settings.menu.AltitudeSource;
import app.settings.menu.LapData;
import app.settings.menu.PaceSource;
import app.settings.menu.SpeedSource;
import core.GnssStatusCallback;
import core.GpsStatusListener;
import app.settings.menu.HeartRateSource;
import app.settings.menu.PowerSource;

import chart.ChartSeries;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Both init methods cast this to sTracksActivity, so a concrete subclass that is not a
 * sTracksActivity fails with ClassCastException on the first call.
 */
public abstract class sTracksInit extends sTracksTimer {

	@Override
	public final void initActionMenu() {
		// The popup is anchored to the same title-bar button that initLayout later stores as
		// titleButton, so R.id.bar_button must exist in the content view before this runs.
		actionMenu = new PowerSource(this, this, 0);
		actionMenu.anchorView = findViewById(R.id.bar_button);
		actionMenu.animationStyle = R.style.PopupAnimation;

		// The flat light-grey rectangle with 2 px padding on each side gives the popup a thin
		// visible frame around its items.
		ShapeDrawable drawable = new ShapeDrawable(new RectShape());
		drawable.getPaint().setColor(0xFFF7F7F7);
		drawable.setPadding(2, 2, 2, 2);
		actionMenu.background = drawable;
		actionMenu.showIcons = false;
		actionMenu.gravity = Gravity.CENTER;
		actionMenu.itemPadding = actionMenu.dpToPx(6);
		actionMenu.setWidth(205);

		// The third argument of each addItem is the action code the menu reports when that entry
		// is picked; the display order here is independent of those codes.
		actionMenu.addItem(settingsLabel, R.drawable.ic_menu_settings, 9);
		actionMenu.addItem(coursesLabel, R.drawable.ic_menu_folder, 12);
		actionMenu.addItem(waypointsLabel, R.drawable.ic_menu_folder, 16);
		actionMenu.addItem("Tracks", R.drawable.ic_menu_folder, 11);
		actionMenu.addItem("ANT +", R.drawable.ic_menu_ant, 13);
		actionMenu.addItem("Bluetooth", R.drawable.ic_menu_bluetooth, 14);
		actionMenu.addItem(mapLabel, R.drawable.ic_menu_map, 10);
		actionMenu.addItem("Home", R.drawable.ic_menu_home, 2);
		actionMenu.addItem("Accounts", R.drawable.ic_menu_accounts, 15);
		actionMenu.addItem("App Folder", R.drawable.ic_menu_folder, 18);
		actionMenu.addItem("App Info", R.drawable.ic_menu_info, 17);
		actionMenu.addItem(exitSTracksLabel, R.drawable.ic_page_config, 6);
		// The Developer entry is appended last and only in developer mode, so the item count, and
		// with it the height check below, differs by one between modes.
		if (sTracksRoot.developerMode) {
			actionMenu.addItem("Developer", R.drawable.ic_menu_developer, 8);
		}

		// limit the menu height to the display height
		float menu_height = actionMenu.items.size() * 45.7f;
		float max_height = screenHeightDp - 30.0f;
		if (menu_height > max_height) {
			int h = (int) max_height;
			// A cap that truncates to 0 would produce a zero-height menu, so -2
			// (ViewGroup.LayoutParams.WRAP_CONTENT) is used instead and the menu sizes itself.
			actionMenu.height = (h == 0) ? -2 : actionMenu.dpToPx(h);
		}
	}

	/**
	 * Runs once before initLayout and fills the folder, device, sensor, location and service
	 * fields that the layout code reads.
	 */
	public final void initActivity() {
		sTracksActivity thisSTracksActivity = (sTracksActivity) this;

		log("");
		log(format("ACTIVITY INIT  t = %d msec", System.currentTimeMillis() - startMillis));

		Date date = new GregorianCalendar().getTime();
		String time_str = TextFormat.formatDate("dd.MM.yyyy HH:mm:ss", date);
		// buildTimeMillis, firstInstall and lastUpdate must already be set, because they are only
		// formatted here for the startup log.
		String build_time_str = TextFormat.formatDate("dd.MM.yyyy HH:mm:ss", new Date(buildTimeMillis));

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		String install_time_str = simpleDateFormat.format(firstInstall);
		String update_time_str = simpleDateFormat.format(lastUpdate);

		log("");
		log(time_str);
		log("-------------------------------");
		logFormat("sTracks  %.3f / %s", appVersion, versionName);
		log("-------------------------------");
		log(appPackage);
		log("");
		log("Target SDK: " + targetSdk);
		log("");
		log("Build Time: " + build_time_str);
		log("Installed:  " + install_time_str);
		log("Updated:    " + update_time_str);
		log("");
		log("FOLDER INIT");

		// sdRoot, filesDir and extFilesDir are logged below. Only filesDir becomes programFolder
		// and is the base for every data folder.
		sdRoot = Environment.getExternalStorageDirectory();
		filesDir = getFilesDir();
		this.extFilesDir = getExternalFilesDir(null);

		// Both fields are reset first so that a device without removable storage leaves them null.
		// The map folder and the logging below rely on null meaning "no SD card".
		externalSdRoot = null;
		externalFilesDir = null;

		// find external sd card
    	File[] filesDirs = getExternalFilesDirs(null);
    	for(File fdir : filesDirs) {
    		if (fdir == null) continue;
    		String fdir_path = fdir.getPath();
			if((extFilesDir == null) || !extFilesDir.getPath().equals(fdir_path)) {
				externalFilesDir = fdir;
				// read sd card root path
				int index = fdir_path.indexOf("/Android/");
				if(index != -1) {
					String sd_root_path = fdir_path.substring(0, index);
					externalSdRoot = new File(sd_root_path);
				}
				// Only the first secondary volume is used; any further cards are ignored.
				break;
			}
		}


		// program folder
		programFolder = filesDir;

		// externalMapsDir exists only when a removable card was found. initLayout switches the map
		// to it when mapsOnSdCard is also set.
		mapsDir = new File(programFolder, "maps");
		externalMapsDir = null;
		if(externalFilesDir != null) {
			externalMapsDir = new File(externalFilesDir, "maps");
		}
		tmpDir = new File(programFolder, "tmp");
		logDir = new File(programFolder, "log");
		gpsDir = new File(programFolder, "gps");
		exportDir = new File(programFolder, "export");
		// Tracks
		tracksDir = new File(programFolder, "Tracks");
		tracksTrashDir = new File(tracksDir, "Trash");
		tracksServerDir = new File(tracksDir, "Server");
		// Courses
		coursesDir = new File(programFolder, "Courses");
		coursesTrashDir = new File(coursesDir, "Trash");
		coursesServerDir = new File(coursesDir, "Server");
		wayPointsDir = new File(programFolder, "WayPoints");
		fotosDir = new File(programFolder, "Fotos");
		srtmDir = new File(programFolder, "srtm3");

		// mkdir creates a single level and its boolean result is not checked. Each parent is
		// therefore made before its children, and a failed mkdir only shows up later when files
		// are written.
		if (!tracksDir.exists()) {
			tracksDir.mkdir();
		}
		if (!tracksTrashDir.exists()) {
			tracksTrashDir.mkdir();
		}
		if (!tracksServerDir.exists()) {
			tracksServerDir.mkdir();
		}
		if (!coursesDir.exists()) {
			coursesDir.mkdir();
		}
		if (!coursesTrashDir.exists()) {
			coursesTrashDir.mkdir();
		}
		if (!coursesServerDir.exists()) {
			coursesServerDir.mkdir();
		}
		if (!exportDir.exists()) {
			exportDir.mkdir();
		}
		if (!wayPointsDir.exists()) {
			wayPointsDir.mkdir();
		}
		// loadHome and refreshWaypoints come after wayPointsDir is created, so they can read from
		// that folder on a fresh install.
		loadHome();
		// the Waypoint action names the next waypoint by this count
		refreshWaypoints();
		if (!mapsDir.exists()) {
			mapsDir.mkdir();
		}
		if (!logDir.exists()) {
			logDir.mkdir();
		}
		if (!gpsDir.exists()) {
			gpsDir.mkdir();
		}
		if (!srtmDir.exists()) {
			srtmDir.mkdir();
		}
		if (!fotosDir.exists()) {
			fotosDir.mkdir();
		}
		if (!tmpDir.exists()) {
			tmpDir.mkdir();
		}
		if((externalMapsDir != null) && !externalMapsDir.exists()) {
			externalMapsDir.mkdir();
		}

		// Only File handles are built here; none of these files is created. Later code tests
		// currentTrackFile and crashReportFile with exists() to decide whether to restore a track
		// or send a crash report.
		releaseNotesFile = new File(programFolder, "Release-Notes.txt");
    	currentTrackFile = new File(gpsDir, "current_track.gps");
    	currentCourseFile = new File(programFolder, "current_course.trk");
		logFile = new File(logDir, "logfile.txt");
    	backupLogFile = new File(logDir, "logfile_save.txt");
    	serviceLogFile = new File(logDir, "service_log.txt");
    	crashReportFile = new File(programFolder, "crash_report.txt");

    	crashReportLogFile = new File(logDir, "crash_report.txt");
    	new File(logDir, "tracklist_log.txt");
    	btDevicesFile = new File(programFolder, "bt_devices.txt");

    	log("");
		logFolder(sdRoot, "sd_root");
		log("");
		logFolder(filesDir, "files_dir");
		log("");
		logFolder(extFilesDir, "ext_files_dir");
		log("");
		logFolder(externalSdRoot, "external_sd_root");
		log("");
		logFolder(externalFilesDir, "external_files_dir");
		log("");
		logFolder(programFolder, "program_folder");
		log("");

		// penaltyListener was added in API 28, so StrictMode reporting is enabled only on those
		// releases and only for a package name ending in "devel". Violations are delivered to
		// VmViolationHandler on a dedicated single-thread executor.
		if (android.os.Build.VERSION.SDK_INT >= 28) {
			if (appPackage.endsWith("devel")) {
				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				builder.detectAll();
				builder.penaltyLog();

				builder.penaltyListener(Executors.newSingleThreadExecutor(), new VmViolationHandler(thisSTracksActivity));
				StrictMode.setVmPolicy(builder.build());
			}
		}


		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// ------------------------
		// main_view

		mainView = findViewById(R.id.main_view);
        // The main view starts invisible and the root view starts gone; showCurrentPage and later
        // code have to make them visible again.
        mainView.setVisibility(View.INVISIBLE);

        rootView = findViewById(R.id.root_view);
		rootView.setVisibility(View.GONE);

		rootView.setOnTouchListener(new TouchHandler(thisSTracksActivity, 0));

		decorView.setOnSystemUiVisibilityChangeListener(new UiVisibilityListener());


		// getPackageInfo throws NameNotFoundException for a package that is not installed. Each
		// lookup has its own try so that a missing ANT package leaves only its own version field
		// unchanged.
		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo("com.dsi.ant.plugins.antplus", 0);
			if (info != null) antPluginsVersion = info.versionName;
		} catch (Exception ignored) {
		}

		try {
			PackageInfo info = manager.getPackageInfo("com.dsi.ant.service.socket", 0);
			if (info != null) antRadioVersion = info.versionName;
		} catch (Exception ignored) {
		}

		try {
			PackageInfo info = manager.getPackageInfo("com.dsi.ant.server", 0);
			if (info != null) antHalVersion = info.versionName;
		} catch (Exception ignored) {
		}

		try {
			PackageInfo info = manager.getPackageInfo("com.dsi.ant.usbservice", 0);
			if (info != null) antUsbVersion = info.versionName;
		} catch (Exception ignored) {
		}

		log("ANT SERVICES");
		log("ant_radio_version = " + antRadioVersion);
		log("ant_hal_version = " + antHalVersion);
		log("ant_usb_version = " + antUsbVersion);
		log("ant_plugins_version = " + antPluginsVersion);
		log("");

		// ------------------------
		// track_session

		trackSession = new TrackSession(thisSTracksActivity, 0);
		trackSession.tmpDir = tmpDir;

		// ------------------------
		// title_bar

		titleHeight = (int) (screenHeightDp / 17.0f);
		if (titleHeight < 35) titleHeight = 35;
		if (titleHeight > 50) titleHeight = 50;

		titleBar = findViewById(R.id.title_bar);
		ViewGroup.LayoutParams title_bar_ll = titleBar.getLayoutParams();
		title_bar_ll.height = dpToPx(titleHeight);

		titleLabel = findViewById(R.id.bar_label);
		titleLabel.setClickable(true);

		chargeView = findViewById(R.id.charge_view);
		chargeFlashView = findViewById(R.id.charge_flash);
		gpsView = findViewById(R.id.gps_view);
		netView = findViewById(R.id.net_view);
		recView = findViewById(R.id.rec_view);
		// recView is made non-clickable so that taps reach the title bar's own handlers instead.
		recView.setClickable(false);

		titleProgress = findViewById(R.id.bar_progress);
		titleButton = findViewById(R.id.bar_button);

		// The integer passed to each handler identifies which control raised the event; the title
		// label and the title button use codes 0 and 1 respectively.
		titleLabel.setOnTouchListener(new TouchHandler(thisSTracksActivity, 1));
		titleLabel.setOnClickListener(new ClickHandler(thisSTracksActivity, 0));
		titleLabel.setOnLongClickListener(new LongClickHandler(0, thisSTracksActivity));
		titleButton.setOnClickListener(new ClickHandler(thisSTracksActivity, 1));
		titleButton.setOnLongClickListener(new LongClickHandler(1, thisSTracksActivity));

		// ----------------------------------
		// Devices Instanzen erzeugen

		altitudeModel = new AltitudeSource(thisSTracksActivity, thisSTracksActivity, programFolder, 0.001f * altitudeOffset);
		// Developer mode points the altitude source at develHost with the devel user; otherwise it
		// uses stracksHost.
		if (sTracksRoot.developerMode) {
			altitudeModel.setHost(develHost);
			altitudeModel.setUser("stracks_devel");
		} else {
			altitudeModel.setHost(stracksHost);
			altitudeModel.setUser("stracks");
		}
		altitudeModel.versionName = versionName;
		// This is the same preferences file that initLayout reads the page and button settings
		// from.
		altitudeModel.prefs = altitudeModel.context.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);

		lapData = new LapData();

		// The release notes are copied from the assets into programFolder on every start.
		revisionHelper.copyAsset(releaseNotesFile, "Release-Notes.txt");

		Typeface typeface = Typeface.MONOSPACE;
		labelFont = Typeface.createFromAsset(revisionHelper.assets, "fonts/Roboto-Regular.ttf");

		// The fixed string is a fallback in case the platform cannot report a WebView user agent.
		// Any exception from getDefaultUserAgent keeps this value, which is later passed to the
		// map view.
		userAgent = "Mozilla/5.0 (Linux; Android 13; Pixel 5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/104.0.0.0 Mobile Safari/537.36";
		try {
			userAgent = WebSettings.getDefaultUserAgent(this);
		} catch (Exception ignored) {
		}

		log("");
		log("user agent: " + userAgent);
		log("");

		log("Manifest Permissions");
		try {
			// The list holds the permissions requested in the manifest, not the ones granted at
			// runtime. installPackagesGranted therefore only records whether INSTALL_PACKAGES is
			// declared.
			String[] permissions = manager.getPackageInfo(appPackage, PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (permissions != null) {
				for (String perm : permissions) {
					if (perm.startsWith("android.permission.")) {
						String perm_name = perm.replace("android.permission.", "");
						log(perm_name);
						if (perm_name.equals("INSTALL_PACKAGES")) installPackagesGranted = true;
					}
				}
			}
		} catch (Exception ignored) {
		}
		log("");

		if (installPackagesGranted) {
			log("INSTALL_PACKAGES = YES");
		} else {
			log("INSTALL_PACKAGES = NO");
		}
		log("");

		// Unlike the manifest scan, this asks the package manager for the current grant state of
		// WRITE_EXTERNAL_STORAGE.
		if (permissionHelper.packageManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", permissionHelper.packageName) == PackageManager.PERMISSION_GRANTED) {
			log("WRITE_EXTERNAL_STORAGE: YES");
		} else {
			log("WRITE_EXTERNAL_STORAGE: NO");
		}
		log("");

		logFolder(programFolder, "program_folder");

		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		log("");
		log("developer mode = " + sTracksRoot.developerMode);
		log("");
		log("ANDROID     " + Build.VERSION.RELEASE);
		log("SDK         " + Build.VERSION.SDK_INT);
		log("BOARD       " + Build.BOARD);
		log("BRAND       " + Build.BRAND);
		log("DEVICE      " + Build.DEVICE);
		log("DISPLAY     " + Build.DISPLAY);
		log("ID          " + Build.ID);
		log("MODEL       " + Build.MODEL);
		log("PRODUCT     " + Build.PRODUCT);
		log("TAGS        " + Build.TAGS);
		log("TIME        " + Build.TIME);
		log("");
		log("ANDROID_ID  " + android_id);
		log("");
		log("saved state =  " + toolbarMode);
		log("");
		logFormat("Display Width  %4d px / %3.0f dp", screenWidth, screenWidthDp);
		logFormat("Display Height %4d px / %3.0f dp", screenHeight, screenHeightDp);
		log("");
		logFormat("fontScale = %.2f", getResources().getConfiguration().fontScale);
		log("");

		Runtime runtime = Runtime.getRuntime();
		// 1048576 is bytes per MiB. For example, maxMemory of 268435456 bytes logs as 256.00 MB.
		// maxMemoryMb is kept because initLayout turns off hill shading below 32 MB.
		maxMemoryMb = runtime.maxMemory() / 1048576f;
		logFormat("Max  Memory: %5.2f MB", maxMemoryMb);
		logFormat("Free Memory: %5.2f MB", runtime.freeMemory() / 1048576f);
		log("");

		log("Free Space");
		StatFs fs = new StatFs(getFilesDir().getPath());
		// Total and free space are block counts multiplied by the block size; the long products
		// are computed before being divided down to MB.
		float total_mb = fs.getBlockCountLong() * fs.getBlockSizeLong() / 1048576f;
		logFormat("internal : %.0f / %.0f MB", fs.getAvailableBlocksLong() * fs.getBlockSizeLong() / 1048576f, total_mb);

		int sd_index = 0;
		// sd_index counts only non-null volumes, so an unavailable card does not leave a gap in
		// the numbering.
		for (File sd_dir : getExternalFilesDirs(null)) {
			if (sd_dir != null) {
				StatFs sd_fs = new StatFs(sd_dir.getPath());
				long block_count = sd_fs.getBlockCountLong();
				long block_size = sd_fs.getBlockSizeLong();
				long available_blocks = sd_fs.getAvailableBlocksLong();
				logFormat("sdcard-%d : %.0f / %.0f MB", sd_index, block_size * available_blocks / 1048576f,
						block_size * block_count / 1048576f);
				sd_index++;
			}
		}
		log("");

		deviceModel = Build.MODEL;

		GregorianCalendar calendar = new GregorianCalendar();
		calendar.getTimeZone().getOffset(calendar.getTime().getTime());

		ULocale locale = ULocale.getDefault();
		// The locale country is used first. A ready SIM then overrides it with the SIM's ISO
		// country code, so with a SIM inserted the network country wins.
		countryCode = locale.getCountry();
		log("Locale Country Code: " + countryCode);
		languageCode = locale.getLanguage();
		log("Locale Language Code: " + languageCode);

		TelephonyManager tel_manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tel_manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			countryCode = tel_manager.getSimCountryIso();
			log("Simcard Country Code: " + countryCode);
		}

		// units becomes 1 only for the US measurement system. initLayout applies the imperial axis
		// scales to the charts when units is 1.
		if (LocaleData.getMeasurementSystem(locale).equals(LocaleData.MeasurementSystem.US)) {
			units = 1;
		} else {
			units = 0;
		}

		String product = Build.PRODUCT;
		// Only the product names "google_sdk" and "sdk" count as an emulator; other emulator
		// images report false.
		isEmulator = product.equals("google_sdk") || product.equals("sdk");
		log("");
		log("EMULATOR = " + isEmulator);

    	// --------------------------------------------------
    	// SENSOR INFO

		log("");
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		log("Sensors:");
		// Metadaten über Sensoren auslesen
		List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		// Every sensor is logged with a two-digit index, for example "Sensor-03: <name>".
		for (int i = 0; i < deviceSensors.size(); i++) {
			String out = format("Sensor-%02d: ", i) + deviceSensors.get(i).getName();
			log(out);
		}
		log("");

		// pressureSensor stays null on devices without a barometer. The altitude mode below can
		// only pick the barometer when it is present.
		pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		if (pressureSensor == null) {
			log("NO BAROMETER SENSOR");
		}

		Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);


		// --------------------------------
		// pace source

		this.unitHelper = new PaceSource(thisSTracksActivity, 0);

		registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		bluetoothAdapter = null;

		PackageManager pm = this.getPackageManager();
		// The adapter is looked up only when the device declares Bluetooth LE. Without that
		// feature, or without a BluetoothManager, bluetoothAdapter stays null and the user sees a
		// message.
		if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			BluetoothManager b_manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (b_manager != null) bluetoothAdapter = b_manager.getAdapter();
		}

		if (bluetoothAdapter == null) {
			showMessage("Bluetooth not supported.", false);
		}

		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Runs after the sensor and Bluetooth fields are set, so code it calls can rely on them.
		onPermissionsGranted();

		applyAltitudeSource();
		// The modes are tried in priority order: barometer (2) needs both a sensor and
		// useBarometer, then GPS altitude (1), and 0 otherwise. They are read after
		// applyAltitudeSource has run.
		if (pressureSensor != null && useBarometer) altitudeMode = 2;                // USE_BAROMETER_ONLY
		else if (useGpsAltitude) altitudeMode = 1;                    // USE_GPS_ONLY
		else altitudeMode = 0;

		speedSource = new SpeedSource();
		// The speed source takes the configured range from speedMin and speedMax.
		speedSource.minValue = speedMin;
		speedSource.maxValue = speedMax;

		// A pending URI to open (openUri is not empty) starts an ActivityTask with code 13 on the
		// track session.
		if (!openUri.equals("")) {
			ActivityTask activityTask = new ActivityTask(13, trackSession);
			activityTask.start();
		}

		// -------------------------------
		// GPS
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// GnssStatus callbacks exist from API 24 (N). Older releases fall back to the GpsStatus
		// listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locationManager.registerGnssStatusCallback(new GnssStatusCallback(thisSTracksActivity));
		} else {
			locationManager.addGpsStatusListener(new GpsStatusListener(thisSTracksActivity));
		}

		// -------------------------------
		// BROADCAST RECEIVER
		serviceReceiver = new HeartRateSource(thisSTracksActivity, 0);
		deviceMessageReceiver = new HeartRateSource(thisSTracksActivity, 1);

		{
			// BroadcastReceiver fuer Geraete- und Trackpoint-Meldungen registrieren
			IntentFilter filter = new IntentFilter();
			filter.addAction("STRACKS_UPDATE_DEVICE_MESSAGE");
			filter.addAction("STRACKS_UPDATE_TRACKPOINT");

			// From Android O the registration goes through ReceiverCompat instead of calling
			// registerReceiver directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ReceiverCompat.register(thisSTracksActivity, deviceMessageReceiver, filter);
			} else {
				registerReceiver(deviceMessageReceiver, filter);
			}
		}

		Location loc_last_gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location loc_last_net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// A missing fix counts as time 0, so any real fix beats it.
		long net_time = 0;
		if (loc_last_net != null) net_time = loc_last_net.getTime();
		long gps_time = 0;
		if (loc_last_gps != null) gps_time = loc_last_gps.getTime();

		String msg = "gps";
		lastLocation = loc_last_gps;
		// The newer fix wins and GPS wins ties. With no GPS fix and a network fix at t = 5000, the
		// network location is used; if both are missing, lastLocation ends up null.
		if (net_time > gps_time) {
			msg = "net";
			lastLocation = loc_last_net;
		}

		log("");
		if (lastLocation == null) {
			log("Last Known Location: null");
		} else {
			log("Last Known Location: " + msg);
			// Latitude and longitude are logged to six decimals, the altitude and accuracy as
			// whole numbers.
			log(format("%.6f / %.6f / %3.0f acc: %.0f", lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAltitude(), lastLocation.getAccuracy()));
		}
	}

	// --------------------------------------------------
	// Layout initialisieren
	//
	// dynamically setup layout

	public final void initLayout() {
		sTracksActivity thisSTracksActivity = (sTracksActivity) this;

		log("");
		log(format("ACTIVITY START  t = %d msec", System.currentTimeMillis() - startMillis));

		getWindow();

		/*--------------------------- hide/show ---------------------------*/

		log("");
		log("layout_init ");
		log("");
		log("screen_margin_top: " + screenMarginTop);
		log("screen_margin_bottom: " + screenMarginBottom);
		log("");
		log("title_height: dip = " + titleHeight);
		log("title_height: pix = " + dpToPx(titleHeight));
		log("");

		// Status icons start hidden. updateStatusIcons at the end of initLayout decides which ones
		// to show.
		chargeView.setVisibility(View.GONE);
		chargeFlashView.setVisibility(View.GONE);
		gpsView.setVisibility(View.GONE);
		netView.setVisibility(View.GONE);
		recView.setVisibility(View.GONE);

		// ----------------------------------------------------
		// LAYOUT INFLATE

		pages[0] = new LinearLayout(this);
		pages[1] = new LinearLayout(this);
		pages[2] = new LinearLayout(this);

		pages[3] = layoutInflater.inflate(R.layout.map_page, null);
		pages[4] = layoutInflater.inflate(R.layout.graph_data, null);
		pages[5] = layoutInflater.inflate(R.layout.graph_page, null);
		pages[6] = layoutInflater.inflate(R.layout.graph_page, null);
		pages[7] = layoutInflater.inflate(R.layout.graph_page, null);
		pages[8] = layoutInflater.inflate(R.layout.graph_page, null);

		// The inflated map_page root is cast to LinearLayout, so that layout's root must stay a
		// LinearLayout.
		mapPage = (RelativeLayout) (((LinearLayout) pages[3]).findViewById(R.id.map_page));
		ProgressBar gmapProgressBar  = (ProgressBar) mapPage.findViewById(R.id.gmap_progress_bar);

		mapLine1 = (TextView) mapPage.findViewById(R.id.map_line1);
		// Each map control gets a ButtonTouchHandler with its own touch code and a
		// ButtonClickHandler with codes 0–2. Every code is distinct, so clicks can be told apart.
		mapLine1.setOnTouchListener(new ButtonTouchHandler(5));
		mapLine1.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 0));
		mapLine2 = (TextView) mapPage.findViewById(R.id.map_line2);
		mapLine2.setOnTouchListener(new ButtonTouchHandler(3));
		mapLine2.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 1));
		mapArrowView = (ImageView) mapPage.findViewById(R.id.map_arrow_view);
		mapArrowView.setOnTouchListener(new ButtonTouchHandler(4));
		mapArrowView.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 2));

		// diagram data
		graphDataPage = (LinearLayout) pages[4];

		// diagram1 page
		profilePage = (LinearLayout) pages[5];
		// diagram2 page
		tempoPage = (LinearLayout) pages[6];
		// diagram3 page
		heartRatePage = (LinearLayout) pages[7];
		// 4. diagram page
		speedPage = (LinearLayout) pages[8];

		// ------------------------------------
		// GRAPH PAGE

		int graph_width = screenWidth - dpToPx(30);                // display width

		profileChart = profilePage.findViewById(R.id.line_chart);
		profileChart.setContentDescription(elevationProfileLabel);

		profileDescription = profilePage.findViewById(R.id.description);
		profileDescription.setText(elevationProfileLabel);

		ImageButton resetButton = profilePage.findViewById(R.id.graph_reset_but);
		resetButton.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 3));
		if (!sTracksRoot.developerMode) resetButton.setVisibility(View.GONE);

		// The width is changed on the existing layout params without requestLayout; this works
		// because the page is not yet attached or measured.
		profileChart.getLayoutParams().width = graph_width;

		ChartViewVerticalLabels vertical_labels = profilePage.findViewById(R.id.vertical_labels);
		ImageButton move_left = profilePage.findViewById(R.id.left_arrow_but);
		move_left.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 4));
		ImageButton move_right = profilePage.findViewById(R.id.right_arrow_but);
		move_right.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 5));

		profileChart.verticalLabels = vertical_labels;
		profileDescription.setText(elevationProfileLabel);
		profileChart.topMargin = 0.10f;
		profileChart.bottomMargin = 0.06f;
		profileChart.gridColor = 0xFFAAAAAA;
		// The line width scales with the pixel width, e.g. 1080 / 240 = 4.5 px. The fourth series
		// is white with a translucent white fill.
		profileChart.addSeries(screenWidth / 240f, 0xFFFF5555, 0);
		profileChart.addSeries(screenWidth / 240f, 0xFF5555FF, 0);
		profileChart.addSeries(screenWidth / 240f, 0xFFFFFF77, 0);
		profileChart.addSeries(screenWidth / 240f, 0xFFFFFFFF, 0x80FFFFFF);
		profileChart.showGrid = true;
		profileChart.labelSize = 9;
		profileChart.gridStep = 100;
		profileChart.titleSize = 11;
		// Markers and values are turned on for the first three series only; the filled fourth
		// series shows neither.
		for (int ad = 0; ad < 3; ad++) {
			((ChartSeries) profileChart.series.get(ad)).showMarkers = true;
			((ChartSeries) profileChart.series.get(ad)).showValues = true;
		}

		// For units == 1 the x axis uses the kilometre-to-mile factor and the y axis the
		// metre-to-foot factor.
		if (units == 1) {
			profileChart.xScale = 0.621371192;
			profileChart.yScale = 3.280839895;
		}

		// SPEED PROFILE
		speedChart = speedPage.findViewById(R.id.line_chart);
		speedChart.setContentDescription(speedLabel);

		speedDescription = speedPage.findViewById(R.id.description);
		speedDescription.setText(speedLabel);

		ImageButton resetButton4 = speedPage.findViewById(R.id.graph_reset_but);
		if (!sTracksRoot.developerMode) resetButton4.setVisibility(View.GONE);

		speedChart.getLayoutParams().width = graph_width;

		ChartViewVerticalLabels vertical_labels4 = speedPage.findViewById(R.id.vertical_labels);
		ImageButton move_left4 = speedPage.findViewById(R.id.left_arrow_but);
		move_left4.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 6));
		ImageButton move_right4 = speedPage.findViewById(R.id.right_arrow_but);
		move_right4.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 7));

		speedChart.verticalLabels = vertical_labels4;
		speedDescription.setText(speedLabel);
		speedChart.topMargin = 0.10f;
		speedChart.bottomMargin = 0.06f;
		speedChart.gridColor = 0xFFAAAAAA;
		// screenWidth / 360 is integer division, so 1080 px gives 3 and the yellow second line
		// gets 6. Below 360 px both widths become 0.
		speedChart.addSeries(screenWidth / 360, 0xFF2050F0, 0x80FFFFFF);
		speedChart.addSeries(2 * (screenWidth / 360), 0xFFFFFF00, 0);
		speedChart.labelSize = 12;
		speedChart.gridStep = 5;
		speedChart.titleSize = 12;
		// The speed axis is fixed at 0–60 with grid lines every 5 because autoScale is off.
		speedChart.yMin = 0.0f;
		speedChart.yMax = 60.0f;
		speedChart.autoScale = false;
		speedChart.showGrid = true;
		((ChartSeries) speedChart.series.get(0)).showValues = true;

		if (units == 1) {
			speedChart.xScale = 0.621371192;
			speedChart.yScale = 0.621371192;
		}


		// SPEED TEMPO PROFILE
		tempoChart = tempoPage.findViewById(R.id.line_chart);
		tempoChart.setContentDescription(tempoTitle);

		tempoDescription = tempoPage.findViewById(R.id.description);
		tempoDescription.setText(tempoTitle);

		ImageButton resetButton2 = tempoPage.findViewById(R.id.graph_reset_but);
		if (!sTracksRoot.developerMode) resetButton2.setVisibility(View.GONE);

		tempoChart.getLayoutParams().width = graph_width;

		ChartViewVerticalLabels vertical_labels2 = tempoPage.findViewById(R.id.vertical_labels);
		ImageButton move_left2 = tempoPage.findViewById(R.id.left_arrow_but);
		move_left2.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 8));
		ImageButton move_right2 = tempoPage.findViewById(R.id.right_arrow_but);
		move_right2.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 9));

		tempoChart.verticalLabels = vertical_labels2;
		tempoDescription.setText(tempoTitle);
		tempoChart.topMargin = 0.10f;
		tempoChart.bottomMargin = 0.06f;
		tempoChart.gridColor = 0xFFAAAAAA;
		tempoChart.addSeries(screenWidth / 360, 0xFF2050F0, 0x80FFFFFF);
		tempoChart.addSeries(2 * (screenWidth / 360), 0xFFFFFF00, 0);
		tempoChart.labelSize = 12;
		tempoChart.gridStep = 5;
		tempoChart.titleSize = 11;
		tempoChart.showGrid = true;
		((ChartSeries) tempoChart.series.get(0)).showMarkers = true;
		((ChartSeries) tempoChart.series.get(0)).showValues = true;
		// For the tempo chart only the x axis is converted to miles; the y axis keeps a scale of
		// 1.
		if (units == 1) {
			tempoChart.xScale = 0.621371192;
			tempoChart.yScale = 1;
		}

		// HEART RATE PROFILE
		heartRateChart = heartRatePage.findViewById(R.id.line_chart);
		heartRateChart.setContentDescription(heartRateLabel);

		TextView hrDesc = heartRatePage.findViewById(R.id.description);
		hrDesc.setText(heartRateLabel);

		ImageButton resetButton3 = heartRatePage.findViewById(R.id.graph_reset_but);
		if (!sTracksRoot.developerMode) resetButton3.setVisibility(View.GONE);

		heartRateChart.getLayoutParams().width = graph_width;

		ChartViewVerticalLabels vertical_labels3 = heartRatePage.findViewById(R.id.vertical_labels);
		ImageButton move_left3 = heartRatePage.findViewById(R.id.left_arrow_but);
		move_left3.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 10));
		ImageButton move_right3 = heartRatePage.findViewById(R.id.right_arrow_but);
		move_right3.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 11));

		heartRateChart.verticalLabels = vertical_labels3;
		hrDesc.setText(heartRateLabel);
		heartRateChart.topMargin = 0.10f;
		heartRateChart.bottomMargin = 0.06f;
		heartRateChart.gridColor = 0xFF888888;
		heartRateChart.addSeries(screenWidth / 360, 0xFF2050F0, 0x80FFFFFF);
		heartRateChart.addSeries(2 * (screenWidth / 360), 0xFFFFFF00, 0);
		// Heart rate uses a fixed 0–300 range with a grid step of 50.
		heartRateChart.yMin = 0;
		heartRateChart.yMax = 300f;
		heartRateChart.autoScale = false;
		heartRateChart.labelSize = 12;
		heartRateChart.gridStep = 50;
		heartRateChart.titleSize = 11;
		heartRateChart.showGrid = true;
		((ChartSeries) heartRateChart.series.get(0)).showValues = true;

		if (units == 1) {
			heartRateChart.xScale = 0.621371192;
			heartRateChart.yScale = 1;
		}

		// ------------------------------------
		// DATA FIELDS LAYOUT

		topChart = graphDataPage.findViewById(R.id.chart_top);
		topSpeedMaxLabel = graphDataPage.findViewById(R.id.lab_top_speed_max);
		topSpeedMaxMinLabel = graphDataPage.findViewById(R.id.lab_top_speed_max_min);

		topSpeedMaxLabel.setText(speedMaxTitle);

		topChart.addSeries(screenWidth / 360, 0xFFCC0077, 0);
		topChart.yMin = 0;
		topChart.yMax = speedScaleMax;
		topChart.autoScale = false;
		topChart.leftMargin = 0.14f;
		topChart.bottomMargin = 0.075f;
		topChart.topMargin = 0.11f;
		topChart.gridColor = 0xFF888888;
		// One label per 5 units from the top down, with every other slot left blank. For
		// speedScaleMax 60 there are 13 labels: 60, "", 50, "", … 0. A value that is not a
		// multiple of 5 loses the remainder at the bottom.
		int labels_count = speedScaleMax / 5;
		for (int l = 0; l <= labels_count; l++) {
			if ((l % 2) == 0) {
				String c_label_text = format("%d", speedScaleMax - 5 * l);
				topChart.yLabels.add(c_label_text);
			} else {
				topChart.yLabels.add("");
			}
		}

		bottomChart = graphDataPage.findViewById(R.id.chart_bottom);
		bottomSpeedMaxLabel = graphDataPage.findViewById(R.id.lab_bottom_speed_max);
		bottomSpeedMaxMinLabel = graphDataPage.findViewById(R.id.lab_bottom_speed_max_min);

		bottomSpeedMaxLabel.setText(speedMaxTitle);
		bottomSpeedMaxLabel.setText(speedMaxTitle);

		bottomChart.addSeries(screenWidth / 360, 0xFFCC0077, 0);
		bottomChart.yMin = 0;
		bottomChart.yMax = speedScaleMax;
		bottomChart.autoScale = false;
		bottomChart.leftMargin = 0.14f;
		bottomChart.bottomMargin = 0.075f;
		bottomChart.topMargin = 0.11f;
		bottomChart.gridColor = 0xFF888888;
		// The bottom chart reuses labels_count from the top chart, because both use the same
		// speedScaleMax.
		for (int l = 0; l <= labels_count; l++) {
			if ((l % 2) == 0) {
				String c_label_text = format("%d", speedScaleMax - 5 * l);
				bottomChart.yLabels.add(c_label_text);
			} else {
				bottomChart.yLabels.add("");
			}
		}
		bottomChart.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 12));

		// --------------------------------------------------
		// MAP

		mapStack = (LinearLayout) mapPage.findViewById(R.id.map_stack_layout);

		File maps_dir = mapsDir;
		// The removable card is used for maps only when the user chose it and initActivity found
		// one; otherwise maps stay in internal storage.
		if (mapsOnSdCard && (externalMapsDir != null)) maps_dir = externalMapsDir;

		log("setup_map");
		log("maps_dir = " + maps_dir.getPath());

		mapView = new TrackMap(thisSTracksActivity, thisSTracksActivity, phoneLayout, maps_dir);
		boolean isPhone = phoneLayout;
		setPhoneMode(isPhone);
		mapView.developerMode = sTracksRoot.developerMode;
		String ua = userAgent;
		mapView.log("MapView: user_agent = " + ua);
		mapView.userAgent = ua;
		mapView.apiKey = mapsApiKey;
		mapView.token = serviceToken;
		// StartupTask is started after apiKey and token are set on the map view, but before
		// serverHost and serverPort are set.
		StartupTask startupTask = new StartupTask(thisSTracksActivity, 1);
		startupTask.start();

		mapView.serverHost = xserverHost;
		mapView.serverPort = portNumber;
		mapView.setZoomLevel(14);

		Location curloc = lastLocation;
		// Without a last known location the map keeps the default centre TrackMap sets up; the
		// overlay below falls back to homeLocation.
		if (curloc != null) mapView.setCenter(curloc.getLatitude(), curloc.getLongitude());

		mapStack.addView(mapView, 0);

		// The overlay and the map hold references to each other. Both links are set before the
		// first redraw is posted.
		mapOverlay = new ChartData(thisSTracksActivity, thisSTracksActivity);
		mapOverlay.srtmDir = srtmDir;
		mapView.overlay = mapOverlay;
		mapOverlay.mapView = mapView;
		mapView.postInvalidate();

		isPhone = phoneLayout;
		setPhoneMode(isPhone);

		if (lastLocation != null) {
			mapOverlay.setLocation(lastLocation, true);
		} else {
			mapOverlay.setLocation(homeLocation, true);
		}

		mapOverlay.trackStyle = trackStyle;
		// Hill shading is only allowed when the heap limit is at least 32 MB; otherwise it is
		// forced to 0.
		if (maxMemoryMb >= 32) mapOverlay.hillShading = hillShading;
		else mapOverlay.hillShading = 0;

		// The stored widths are halved before the overlay uses them, so a saved trackWidth of 8
		// draws at 4.
		mapOverlay.trackWidth = 0.5f * trackWidth;
		mapOverlay.courseWidth = 0.5f * courseWidth;
		mapOverlay.routeWidth = 0.5f * routeWidth;

		mapOverlay.showDirection = showDirection;

		boolean mode_streets = mapView.isStreetMode();
		// In street mode fixed yellow and white replace the user's track and course colours; the
		// alpha values still apply.
		if (mode_streets) {
			mapOverlay.trackColor = 0xFFFFFF00;
			mapOverlay.courseColor = 0xFFFFFFFF;
		} else {
			mapOverlay.trackColor = trackColor;
			mapOverlay.courseColor = courseColor;
		}

		mapOverlay.trackAlpha = trackAlpha;
		mapOverlay.courseAlpha = courseAlpha;
		mapOverlay.homeLocation = homeLocation;

		Bitmap point_bit = BitmapFactory.decodeResource(getResources(), R.drawable.icon_position);
		mapOverlay.positionBitmap = point_bit;
		Bitmap dest_bit = BitmapFactory.decodeResource(getResources(), R.drawable.ic_waypoint_route);
		mapOverlay.destinationBitmap = dest_bit;

		// ----------------------------------------------------
		// BUTTON BAR
		buttonHeight = (int) (screenHeightDp / 9.0f);

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			// In multi-window mode a height below 48 is raised to 48, and a height from 48 up to
			// 57 jumps to 58; for example, 50 becomes 58.
			if(isInMultiWindowMode()) {
				if(buttonHeight < 48) buttonHeight = 48;
				else if(buttonHeight < 58) buttonHeight = 58;
			}
		}

		if (buttonHeight > 70) buttonHeight = 70;

		// Text size is 40 % of the button height with a floor of 23; 70 dp gives 28, while 50 dp
		// would give 20 and is raised to 23.
		buttonTextSize = (int) (buttonHeight / 2.5f);
		if (buttonTextSize < 23) buttonTextSize = 23;

		log("button_height  = " + buttonHeight);
		log("button_text_sz  = " + buttonTextSize);

		actionButton1 = findViewById(R.id.action_but_1);
		actionButton1.setContentDescription("Button 1");
		actionButton1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) buttonTextSize);
		ViewGroup.LayoutParams button_ll = actionButton1.getLayoutParams();
		button_ll.height = dpToPx(buttonHeight);
		// Click codes 13–15 and long-click codes 0–2 tell the three action buttons apart.
		actionButton1.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 13));
		actionButton1.setOnLongClickListener(new ButtonLongClickHandler(thisSTracksActivity, 0));

		actionButton2 = findViewById(R.id.action_but_2);
		actionButton2.setContentDescription("Button 2");
		actionButton2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) buttonTextSize);
		button_ll = actionButton2.getLayoutParams();
		button_ll.height = dpToPx(buttonHeight);
		actionButton2.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 14));
		actionButton2.setOnLongClickListener(new ButtonLongClickHandler(thisSTracksActivity, 1));

		actionButton3 = findViewById(R.id.action_but_3);
		actionButton3.setContentDescription("Button 3");
		actionButton3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) buttonTextSize);
		button_ll = actionButton3.getLayoutParams();
		button_ll.height = dpToPx(buttonHeight);
		actionButton3.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 15));
		actionButton3.setOnLongClickListener(new ButtonLongClickHandler(thisSTracksActivity, 2));

		updateButtons();

    	weatherButton = mapPage.findViewById(R.id.weather_but);
    	// The rain icon is tinted through createTintedBitmap before it is set; the other map
    	// buttons keep their drawables.
    	weatherButton.setImageBitmap(createTintedBitmap(R.drawable.ic_rain_24, 80, 80, 80, 1));
    	weatherButton.setContentDescription("Wetter");
    	weatherButton.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 16));

    	mapHomeButton = mapPage.findViewById(R.id.home_but);
    	mapHomeButton.setContentDescription("Home");
    	mapHomeButton.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 17));

    	searchButton = mapPage.findViewById(R.id.search_but);
    	searchButton.setContentDescription("Suche");
    	searchButton.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 18));

    	lockButton = mapPage.findViewById(R.id.lock_but);
    	lockButton.setContentDescription("Lock");
    	lockButton.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 19));

		modeButton = mapPage.findViewById(R.id.state_button);
		modeButton.setContentDescription("Modus");
		modeButton.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 20));

    	menuButton = mapPage.findViewById(R.id.menu_but);
    	menuButton.setContentDescription("Menu");
    	menuButton.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 21));

    	zoomOutButton = mapPage.findViewById(R.id.zoom_out_but);
    	zoomOutButton.setContentDescription("Zoom Out");
    	zoomOutButton.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 22));
    	zoomInButton = mapPage.findViewById(R.id.zoom_in_but);
    	zoomInButton.setContentDescription("Zoom In");
    	zoomInButton.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 23));
    	zoomFitButton = mapPage.findViewById(R.id.zoom_fit_but);
    	zoomFitButton.setContentDescription("Zoom Fit");
    	zoomFitButton.setOnClickListener(new ButtonClickHandler(thisSTracksActivity, 24));

    	updateMapControls();

		log("load layout");

		SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile", 0);
    	// The field margin and radius default to 0 and the border to defaultFieldBorder when the
    	// keys are missing.
    	fieldMargin = prefs.getInt("data_field_margin", 0);
    	fieldRadius = prefs.getInt("data_field_radius", 0);
    	fieldBorder = prefs.getInt("data_field_border", defaultFieldBorder);

    	// defaultPageVisible, pageVisible, pageLayouts, pageColors and pageFields are all indexed
    	// by page, so they must be at least as long as pages.
    	for(int i=0; i<pages.length; i++) {
    		pageVisible[i] = prefs.getBoolean(TextFormat.indexed("view_visible_", i), defaultPageVisible[i]);

    		log(format("view  %d  visible = %b", i, pageVisible[i]));

    		// Saved layouts and colours are read only on a normal start or after an update from
    		// version code 1670 or later. An update from an older version keeps the defaults.
    		if(appUpdated == false || lastVersionCode >= 1670) {
    			pageLayouts[i] = prefs.getInt(TextFormat.indexed("data_fields_", i), defaultPageLayouts[i]);
    			pageColors[i][0] = prefs.getInt(TextFormat.indexed("data_bg_clr1_", i), defaultPageColors[i][0]);
    			pageColors[i][1] = prefs.getInt(TextFormat.indexed("data_bg_clr2_", i), defaultPageColors[i][1]);
    		}
    		// Twelve field slots are read per page. A missing key returns -1 and leaves the
    		// default slot untouched; any value of 0 or more replaces it.
    		for(int j=0; j<12; j++) {
    			int p = prefs.getInt(format("field-%d-%d", i, j), -1);
    			if(p >= 0) pageFields[i][j] = p;
    		}
    	}

    	if(appUpdated == false || lastVersionCode >= 1690) {
    		for(int i=0; i<buttonActions.length; i++) {
    			int p = prefs.getInt("button_action_" + i, -1);
    			// Saved actions are accepted only in the range 0–16. Anything else, or an update
    			// from before 1690, keeps the default action.
    			if(p >= 0 && p < 17) buttonActions[i] = p;
    		}
    	}

    	// Updates from a version code below 1793 force slot 10 to action 12, overriding the value
    	// just read.
    	if(appUpdated == true && lastVersionCode < 1793) {
    		buttonActions[10] = 12;
    	}

    	// updateButtons runs again after the saved actions are applied so the labels match them;
    	// updateButtonActions then applies the actions.
    	updateButtons();
    	updateButtonActions();

		for(int i=0; i<pages.length; i++) {
			// The null check skips any pages entry beyond the nine filled above.
			if(pages[i] != null) initDataLayout(i);
    	}

    	currentPage = 0;
		updateButtons();

		showCurrentPage();

		// layoutReady is set before updateStatusIcons so that the icon code sees the finished
		// layout.
		layoutReady = true;

		updateStatusIcons();

		if(isServiceConnected() == false) {
			// An existing current-track file without a connected service means recording was
			// interrupted, so the user is told the service is being restarted.
			if(currentTrackFile.exists()) {
				showMessage("Restart Service", false);
			}

			log("startDataService: connect");

			sendServiceCommand("connect", null, null);
		}

		refreshServiceState();

		// ------------------------------------------
		// crash report

		if(crashReportUser.equals("") == false && crashReportFile.exists()) {
			showMessage("Sending Crash Report", false);

			CrashReportUpload crashUpload = new CrashReportUpload(thisSTracksActivity, thisSTracksActivity, appVersion, 1);
			crashUpload.host = stracksHost;
			crashUpload.port = 9667;
			crashUpload.setAccount(serverAccount);
			crashUpload.user = crashReportUser;
			crashUpload.checkMode = "no_check";
			UploadStarter uploadStarter = new UploadStarter(thisSTracksActivity, crashUpload, 3);
			uploadStarter.start();
		}

    	// A surviving track is copied over the course file and the method returns at once. The
    	// intent is not handled, ActivityTask 10 is not started and the finish time is not logged.
    	if(currentTrackFile.exists()) {
    		copyFile(currentTrackFile, currentCourseFile, true);
    		return;
    	}

    	// With no track to restore, a leftover course file is deleted.
    	if(currentCourseFile.exists()) {
    		currentCourseFile.delete();
    	}

		// When handleIntent reports that it consumed the launch intent, the default ActivityTask
		// is skipped.
		if(handleIntent(getIntent())) {
			return;
		}

    	ActivityTask activityTask = new ActivityTask(10, thisSTracksActivity);
    	activityTask.start();

		log("");
		log(format("ACTIVITY START finished t = %d msec", System.currentTimeMillis() - startMillis));
		log("");

	}   // end layout init

}
