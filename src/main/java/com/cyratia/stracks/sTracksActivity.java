/*
 * Android activity that handles hardware volume keys, results from launched screens, back presses,
 * permission answers and lifecycle events. It acts on state and helpers it inherits, such as
 * screenLocked, trackList, logWriter, wakeLock and mapView. onCreate opens a fresh log file, reads
 * version and build data, picks feature flags from manifest metadata, requests runtime
 * permissions, measures the screen, wires the start page and schedules an ActivityRunnable.
 * onRequestPermissionsResult reports denied permissions and then runs setupPages and
 * setupServices, unless location was refused. The wake lock created in onCreate is acquired in
 * onResume and released in onPause and onDestroy, so it is held only while the activity is in the
 * foreground.
 */
package com.cyratia.stracks;

import ui.ActivityRunnable;
import ui.BusyDialog;
import ui.DialogBase;
import ui.DialogBuilder;
import ui.ViewTouchListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import waypoint.WaypointFile;

import map.TileLoader;
import map.TileMapView;

import com.cyratia.share.activity.PhotoSendTask;
import com.cyratia.share.activity.SpeechInputListener;
import com.cyratia.share1.ant.AssetFileReader;

import app.settings.menu.ReloadTrackTask;
import app.settings.menu.PhotoTouchListener;
import app.settings.menu.AddressTask;
import app.settings.menu.NotificationChannels;
import app.settings.menu.CourseStartTask;
import app.settings.menu.PermissionHelper;
import app.settings.menu.ButtonTouchListener;
import app.settings.menu.ButtonClickListener;
import app.settings.menu.TrackLoader;
import app.settings.menu.DialogAction;
import app.settings.menu.DialogCloseListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import permission.PermissionCancelListener;
import permission.PermissionNegativeListener;
import permission.PermissionPositiveListener;

/**
 * Declares only platform callback overrides; every field used here (lapColors, keyStates,
 * pageVisible, permissionHelper and so on) is inherited, so the same state is also read and
 * written by the helper tasks and listeners that receive this activity.
 */
public class sTracksActivity extends sTracksInit {
	//-------------------------------------------------------------------------------
	// 	  Activity Override
	//-------------------------------------------------------------------------------

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Volume keys: short and long presses
		int action = event.getAction();
		// Holding a key makes Android send repeated ACTION_DOWN events before a single ACTION_UP,
		// so counting DOWN events tells a short press from a long one. A quick tap gives one DOWN,
		// so the count is 1 when UP arrives.
		int keyCode = event.getKeyCode();

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				// When keyStates[3] holds 16, the event goes to the default handling, so the
				// system volume changes as usual. Otherwise both DOWN and UP are consumed here.
				if (keyStates[3] != 16) {
					if (action == KeyEvent.ACTION_DOWN)
						volumeUpPresses++;
					if (action == KeyEvent.ACTION_UP) {
						// Fewer than three DOWN events count as a short press and run
						// handleAction(8). Three or more show the long-press message. The counter
						// is cleared on every UP so the next press starts from zero.
						if (volumeUpPresses < 3) {
							handleAction(8);
						} else {
							showMessage("Volume Up: Long", false);
						}
						volumeUpPresses = 0;
					}
				} else {
					return super.dispatchKeyEvent(event);
				}
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// While screenLocked is set, volume down is captured whatever keyStates[4] holds,
				// so it always remains available to unlock the display.
				if (screenLocked || keyStates[4] != 16) {
					if (action == KeyEvent.ACTION_DOWN)
						volumeDownPresses++;
					if (action == KeyEvent.ACTION_UP) {
						// Volume down needs five DOWN events to count as long, where volume up
						// needs three. A short press while locked only unlocks and does not also
						// run handleAction(9).
						if (volumeDownPresses < 5) {
							if (screenLocked) {
								// unlock screen
								screenLocked = false;
								// The page is redrawn at once after
								// unlocking.
								refreshPage();
								speakText("Display unlocked.");
							} else {
								handleAction(9);
							}
						} else {
							showMessage("Volume Down: Long", false);
						}
						volumeDownPresses = 0;
					}
				} else {
					return super.dispatchKeyEvent(event);
				}
				break;

			// All other keys keep their normal behaviour.
			default:
				return super.dispatchKeyEvent(event);
		}
		// Returning true consumes the event, so the system does not change the volume for keys
		// handled above.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Process result from called Activity
		//
		log("");
		log("Activity Result");
		log("requestCode =  " + requestCode);

		// Results are dropped while the track list overlay is showing. This also drops camera
		// pictures and waypoint results.
		if (trackList.getVisibility() == View.VISIBLE) {
			log("skipped onActivityResult");
			return;
		}

		// Request 9005 is checked before the result code, so both acceptance and refusal end here
		// with only a log line.
		if (requestCode == 9005) {
			log("GPS Activation Request");
			return;
		}

		// Every request below needs RESULT_OK. A cancelled camera shot (9000) therefore never
		// reaches the photo-sending branch.
		if (resultCode != RESULT_OK) {
			log("resultCode != RESULT_OK");
			return;
		}

		if (requestCode == 9100) {
			log("resultCode == GoogleFitClient.OAUTH_REQUEST");
			return;
		}

		// data may be null for a successful result. Each branch below tests it, except the camera
		// branch, which handles null itself.
		if (data == null)
			log("data = null");

		// A colour extra of 0 is the default when the extra is absent and is treated as missing.
		// So a fully transparent black can never be stored, and both colours plus a valid param1
		// index are needed before lapColors changes.
		if (requestCode == 9001 && data != null) {
			//
			// Update Lap Style
			//
			int color1 = data.getIntExtra("color1", 0);
			int color2 = data.getIntExtra("color2", 0);
			int lap_index = data.getIntExtra("param1", -1);
			if (lap_index != -1 && color1 != 0 && color2 != 0) {
				lapColors[lap_index] = new int[]{color1, color2};
				updateLapCounter(lap_index, -1);
			}
		}

		if (data != null && requestCode == 9009 && data.hasExtra("file_path")) {
			//
			// Import a GPS file
			//
			String file_path = data.getStringExtra("file_path");
			// Only paths ending in ".gps" are imported; any other file picked here is ignored
			// without a message.
			if (file_path.endsWith(".gps"))
				copyFile(new File(file_path), null, false);
		}

		// Both track list request codes share this handling. Every path through it returns, so the
		// waypoint and camera branches are never reached for them.
		if (data != null && (requestCode == 9002 || requestCode == 9008)) {
			log("RETURN FROM TRACKLIST");
			log("");
			// logWriter is set aside and nulled while reloadState runs, then put back. Log output
			// from that reload is therefore left out of the log file.
			BufferedWriter save_log_writer = logWriter;
			logWriter = null; // temporarily disable log
			reloadState();
			logWriter = save_log_writer; // reenable log
			//
			// Go to Courses
			//
			if (data.hasExtra("extra_goto_courses")) {
				openCourses(data.getStringExtra("extra_file_path"));
				return;
			}
			if (data.hasExtra("extra_login")) {
				// Only modes 1 and 2 do something; any other value still returns without running a
				// file command.
				int mode = data.getIntExtra("extra_login", 0);
				if (mode == 1)
					requestLogin(null);
				if (mode == 2)
					startLoginFlow();
				return;
			}
			//
			// Execute a command : start, resume, analyze, etc.
			//
			if (data.hasExtra("extra_file_path")) {
				String extra_file_path = data.getStringExtra("extra_file_path");
				log("EXTRA_FILE_PATH");
				log(extra_file_path);
				// The file commands form an else-if chain. An intent with both extra_course and
				// extra_resume starts the course and never reloads the track.
				if (data.hasExtra("extra_course")) {
					//
					// Start with Course
					//
					int course_id = data.getIntExtra("extra_course", 0);
					File course_file = new File(extra_file_path);
					new CourseStartTask(this, course_file, course_id).start();
				} else if (data.hasExtra("extra_resume")) {
					//
					// Reload a track
					//
					File trk_file = new File(extra_file_path);
					log("track_load_trk");
					log("trk_file = " + trk_file.getPath());
					log("");

					String module = trk_file.getName().replace(".trk", "");
					// The progress maximum is the file size in whole kilobytes, and TrackLoader
					// receives the bar to advance it. For example, a 2,560,000-byte file gives
					// 2500; a file under 1024 bytes gives a maximum of 0.
					int file_kb = (int) (trk_file.length() / 1024);

					// Init Reload Progress Bar Dialog ----------------------------------

					DialogBuilder b = new DialogBuilder(this, filesDirPath);
					View v = b.setLayout(R.layout.popup_progress_akt);
					TextView progressTitle = (TextView) v.findViewById(R.id.popup_progress_title);
					ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.popup_progress_bar);
					TextView progressText = (TextView) v.findViewById(R.id.popup_progress_text);
					progressTitle.setText(module);
					progressBar.setMax(file_kb);
					progressBar.setProgress(0);
					progressText.setText("00:00 h          0 m");
					// The dialog is shown before the reload thread starts, so the progress views
					// are on screen when TrackLoader begins updating them.
					b.show(false);

					TrackLoader load_track = new TrackLoader(this, trk_file, progressBar, progressText);

					new ReloadTrackTask(this, module, load_track, b, 2).start();
				} else if (data.hasExtra("extra_gps_file")) {
					copyFile(new File(extra_file_path), null, false);
				} else if (data.hasExtra("extra_txt_file")) {
					loadTextFile(new File(extra_file_path));
				} else if (data.hasExtra("extra_play")) {
					//----------------- Play track -----------------------
					// Playback needs mock locations for this app
					try {
						AppOpsManager opsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
						int mode = opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), getPackageName());
						if (mode != AppOpsManager.MODE_ALLOWED) {
							showDialog("Track Playback", "Mock Locations have to be enabled for this App in the developper settings.");
							return;
						}
					} catch (Exception e) {
						showDialog("Track Playback", "Mock Locations have to be enabled for this App in the developper settings.");
						return;
					}
					File trk_file = new File(extra_file_path);
					String module = trk_file.getName().replace(".trk", "");

					//---------------------------------------------------
					// Get User Input
					DialogBuilder b = new DialogBuilder(this, "Playback");
					b.message = module;
					ViewGroup row;

					// Row: Skip Breaks
					row = new LinearLayout(this);
					TextView break_text = b.createTextView();
					// Sizes scale with the screen width. On a 1080 px wide screen a label is 540
					// px wide and 98 px high, and an input is 308 px wide (1080 / 3.5).
					break_text.setWidth((int) (screenWidth / 2f));
					break_text.setHeight((int) (screenWidth / 11f));
					break_text.setTextSize(18);
					break_text.setPadding(dpToPx(10f), 0, 0, 0);
					break_text.setText("Skip Breaks");
					CheckBox break_checkbox = b.createCheckBox();
					break_checkbox.setPadding(dpToPx(10f), 0, 0, 0);
					break_checkbox.setChecked(true);
					row.addView(break_text);
					row.addView(break_checkbox);

					// Row: Speed Factor
					row = new LinearLayout(this);
					TextView factor_text = b.createTextView();
					factor_text.setWidth((int) (screenWidth / 2f));
					factor_text.setHeight((int) (screenWidth / 11f));
					factor_text.setTextSize(18);
					factor_text.setPadding(dpToPx(10f), 0, 0, 0);
					factor_text.setText("Speed Factor");
					EditText factor_edit_text = b.createEditText();
					factor_edit_text.setWidth((int) (screenWidth / 3.5f));
					factor_edit_text.setText("1");
					// Selection index 1 puts the cursor after the single character of "1" or "0";
					// for "5.0" it sits after the "5".
					factor_edit_text.setSelection(1);
					row.addView(factor_text);
					row.addView(factor_edit_text);

					// Row: Start Distance
					row = new LinearLayout(this);
					TextView distance_text = b.createTextView();
					distance_text.setWidth((int) (screenWidth / 2f));
					distance_text.setHeight((int) (screenWidth / 11f));
					distance_text.setTextSize(18);
					distance_text.setPadding(dpToPx(10f), 0, 0, 0);
					distance_text.setText("Start Distance");
					EditText distance_edit_text = b.createEditText();
					distance_edit_text.setWidth((int) (screenWidth / 3.5f));
					distance_edit_text.setText("0");
					distance_edit_text.setSelection(1);
					row.addView(distance_text);
					row.addView(distance_edit_text);

					// Row: GPS Accuracy
					row = new LinearLayout(this);
					TextView accuracy_text = b.createTextView();
					accuracy_text.setWidth((int) (screenWidth / 2f));
					accuracy_text.setHeight((int) (screenWidth / 11f));
					accuracy_text.setTextSize(18);
					accuracy_text.setPadding(dpToPx(10f), 0, 0, 0);
					accuracy_text.setText("GPS Accuracy");
					EditText accuracy_edit_text = b.createEditText();
					accuracy_edit_text.setWidth((int) (screenWidth / 3.5f));
					accuracy_edit_text.setText("5.0");
					accuracy_edit_text.setSelection(1);
					row.addView(accuracy_text);
					row.addView(accuracy_edit_text);

					// Put together
					b.addView(break_text.getParent() == null ? break_text : (View) break_text.getParent());
					b.addView(factor_text.getParent() == null ? factor_text : (View) factor_text.getParent());
					b.addView(distance_text.getParent() == null ? distance_text : (View) distance_text.getParent());
					b.addView(accuracy_text.getParent() == null ? accuracy_text : (View) accuracy_text.getParent());

					// Callbacks
					b.setPositiveButton("Play", new DialogAction(this, factor_edit_text, accuracy_edit_text, distance_edit_text, break_checkbox, extra_file_path));
					b.setNegativeButton(cancelLabel, null);
					b.show(false);
				} else if (data.hasExtra("extra_track_list_upload")) {
					uploadTrackList(3, new File(extra_file_path));
				}
			}
			return;
		}

		if (data != null && requestCode == 9004) {
			log("Waypoint File Request");

			// The waypoint list is refreshed for every result of this request, before any extra is
			// examined.
			refreshWaypoints();

			// A new waypoint takes priority: the file path extra is not examined in that case.
			if (data.hasExtra("extra_new_waypoint")) {
				//
				// New waypoint was added
				//
				addWaypoint("Waypoint", true);
				return;
			}

			if (data.hasExtra("extra_file_path")) {
				//
				// Read the waypoint file and show the selected waypoint
				//
				String file = data.getStringExtra("extra_file_path");
				log("file = " + file);
				File waypoint_UI_file = new File(file);
				if (waypoint_UI_file.isFile()) {
					WaypointFile waypoint_UI = new WaypointFile();
					waypoint_UI.read(waypoint_UI_file);
					// Waypoints are shown only when pageVisible[3] is set. The loop steps forward
					// from the current page, without wrapping, to the first page whose type is 3,
					// and the jump is made without animation.
					if (data.hasExtra("extra_show_waypoint") && pageVisible[3]) {
						int page_index = viewPager.getCurrentItem();
						while (pageTypeAt(page_index) != 3) {
							page_index++;
						}
						viewPager.setCurrentItem(page_index, false);
						waypointMarker.setLocation(waypoint_UI.location);
						waypointMarker.visible = true;
						// The map is zoomed to a fixed level of 15 whatever the previous zoom was,
						// and the settings screen is closed so the map is visible.
						mapView.setZoomLevel(15);
						closeSettings();
					}
				} else
					log(file + " non-existing.");
			}
			return;
		}

		if (data != null & requestCode == 9003) {
			//
			// Show waypoint on Map Page
			//
			double latitude = 0., longitude = 0., altitude = 0.;
			String label = "";

			if (data.hasExtra("waypoint_latitude"))
				latitude = data.getDoubleExtra("waypoint_latitude", 0.);
			if (data.hasExtra("waypoint_longitude"))
				longitude = data.getDoubleExtra("waypoint_longitude", 0.);
			if (data.hasExtra("waypoint_altitude"))
				altitude = data.getDoubleExtra("waypoint_altitude", 0.);
			if (data.hasExtra("waypoint_name"))
				label = data.getStringExtra("waypoint_name");
			boolean display_waypoint_dialog = false;
			if (data.hasExtra("waypoint_selected"))
				display_waypoint_dialog = data.getBooleanExtra("waypoint_selected", false);

			Location location = new Location("map");
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			// -9999.0 marks an unknown altitude and leaves the Location without one. Other values
			// are rounded to whole metres; for example, 412.6 becomes 413.
			if (altitude != -9999.0)
				location.setAltitude((int) (altitude + 0.5));

			waypointMarker.setLocation(location);

			if (display_waypoint_dialog) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();

				// The label "Home" gets a fixed title and, further down, a hidden name field, so
				// the home position cannot be renamed here.
				String waypoint_title = (label.equals("Home")) ? "Home Position" : waypointLabel;
				DialogBuilder b2 = new DialogBuilder(this, waypoint_title);
				b2.closeOnAction = false;
				View contentView = b2.setLayout(R.layout.popup_waypoint_akt);
				ImageView photo_view = contentView.findViewById(R.id.battery_view);
				// The photo view is stored in batteryIcon so that the camera result (request 9000)
				// can put the new picture into this open dialog.
				batteryIcon = photo_view;
				// The photo and the .wpt file are both found by the label in wayPointsDir; without
				// a .jpg file a placeholder image is shown.
				File foto_file = new File(wayPointsDir, label + ".jpg");
				if (foto_file.isFile())
					photo_view.setImageBitmap(BitmapFactory.decodeFile(foto_file.getPath()));
				else
					photo_view.setImageResource(R.drawable.no_foto);

				// the date of the waypoint's file in the waypoints folder
				WaypointFile waypoint_file = new WaypointFile();
				waypoint_file.read(new File(wayPointsDir, label + ".wpt"));
				long waypoint_time = waypoint_file.location.getTime();
				// A stored time of 0 or less leaves the date empty instead of formatting the start
				// of the epoch.
				dateText = waypoint_time > 0 ? new SimpleDateFormat("dd.MM.yyyy HH:mm").format(waypoint_time) : "";
				((TextView) contentView.findViewById(R.id.date_text)).setText(dateText);
				TextView description_text = contentView.findViewById(R.id.text9);

				TextView name_label = contentView.findViewById(R.id.text2);
				name_label.setText("Name");
				EditText name_edit_text = contentView.findViewById(R.id.edit2);
				name_edit_text.setText(label);
				name_edit_text.setSelection(label.length());
				name_edit_text.requestFocus();
				if (label.equals("Home")) {
					name_label.setVisibility(View.GONE);
					name_edit_text.setVisibility(View.GONE);
				}

				TextView lat_title = contentView.findViewById(R.id.lat_text);
				lat_title.setText(dataLabels[15]);
				EditText lat_edit_text = contentView.findViewById(R.id.edit1);
				lat_edit_text.setText(format("%.6f", latitude));

				TextView lon_title = contentView.findViewById(R.id.lon_text);
				lon_title.setText(dataLabels[16]);
				EditText lon_edit_text = contentView.findViewById(R.id.edit3);
				lon_edit_text.setText(format("%.6f", longitude));

				TextView alt_title = contentView.findViewById(R.id.text5);
				alt_title.setText(dataLabels[9]);
				EditText alt_edit_text = contentView.findViewById(R.id.edit5);
				alt_edit_text.setText(format("%.2f", location.getAltitude()));

				// The OK action receives the name, longitude, latitude and altitude fields and the
				// dialog itself. closeOnAction is false, so closing is left to that action.
				b2.setPositiveButton(okLabel, new DialogAction(this, name_edit_text, lon_edit_text, lat_edit_text, alt_edit_text, b2));
				// The extra button is declared by setting its label and listener and raising
				// buttonCount. All three must be set before show so the button is laid out.
				b2.extraButtonLabel = "Foto";
				SpeechInputListener editText2Voice = new SpeechInputListener(this, name_edit_text, b2, 5);
				b2.extraButtonListener = editText2Voice;
				b2.buttonCount++;
				b2.setNegativeButton(cancelLabel, new DialogCloseListener(b2, 4));
				b2.show(true);

				// The touch listener and the address lookup are attached after show. The
				// description starts empty and AddressTask fills it later from its own thread.
				photo_view.setOnTouchListener(new PhotoTouchListener(this, name_edit_text, b2));
				description_text.setText("");
				new AddressTask(this, latitude, longitude, description_text, 0).start();
			}

			return;
		}

		//-------------------------------------------------------------
		// Camera Picture
		//-------------------------------------------------------------
		if (requestCode == 9000) {
			log("requestCode = CAMERA_PIC");

			Bitmap bitmap = null;
			if (data != null) {
				BaseBundle extras = data.getExtras();
				if (extras == null) {
					log("extras = null");
					return;
				}
				bitmap = (Bitmap) extras.get("data");
				if (bitmap == null) {
					log("bitmap = null");
					return;
				}
			}
			if (bitmap != null && batteryIcon != null)
				batteryIcon.setImageBitmap(bitmap);

			// The busy dialog cannot be cancelled, so it stays up until PhotoSendTask closes it.
			BusyDialog busy_dialog;
			busy_dialog = new BusyDialog(this);
			busy_dialog.style = 1;
			busy_dialog.setStatusText("Sending Foto ... ");
			busy_dialog.setCancelable(false);
			busy_dialog.display();

			new PhotoSendTask(this, bitmap, busy_dialog, 1).start();
			return;
		}

	} // onActivityResult

	@Override
	public void onBackPressed() {
		log("ON BACK PRESSED");

		// Back is handled in a fixed priority: screen lock, track list, popup, auto lap, sub
		// screen, and finally exit. Each earlier case returns, so one press does only one of
		// these.
		if (screenLocked)
			return;

		if (trackList.getVisibility() == View.VISIBLE) {
			// A locked track list stays visible, but backPressedOnTrackList is still set so other
			// code can see the attempt.
			if (!trackListLocked)
				trackList.setVisibility(View.GONE);
			backPressedOnTrackList = true;
			return;
		}

		if (popupVisible) {
			startGps();
			return;
		}

		if (autoLapActive) {
			// Deactivate autolap
			setAutoLap(false);
			return;
		}

		if (subScreenActive) {
			goBackScreen();
		} else {
			exitApp();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		log("ON CONFIGURATION CHANGED");

		// The superclass is called first. The rest only logs the new orientation, UI mode and
		// night state and changes no layout.
		super.onConfigurationChanged(config);

		// Orientation
		//
		String s1 = "";
		// Orientations other than the three listed leave s1 empty.
		switch (config.orientation) {
			case Configuration.ORIENTATION_UNDEFINED:
				s1 = "undefined";
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				s1 = "landscape";
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				s1 = "portrait";
		}

		// UI mode type and night mode
		//
		String mode_type = "";
		// UI mode types other than undefined, normal and desk (for example car or television) log
		// an empty type with only the day or night suffix.
		switch (config.uiMode & Configuration.UI_MODE_TYPE_MASK) {
			case Configuration.UI_MODE_TYPE_UNDEFINED:
				mode_type = "undefined";
				break;
			case Configuration.UI_MODE_TYPE_NORMAL:
				mode_type = "normal";
				break;
			case Configuration.UI_MODE_TYPE_DESK:
				mode_type = "desk";
				break;
		}
		String s2 = ((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) ? mode_type + " (night)" : mode_type + " (day)";

		log("Configuration changed:");
		log("orient = " + s1);
		log("uimode = " + s2);
		log("");

	} // onConfigurationChanged

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The property is set before any network use in this process so that java.net prefers IPv4
		// sockets.
		System.setProperty("java.net.preferIPv4Stack", "true");
		// The start time is taken before super.onCreate, so it also covers the superclass
		// initialisation.
		startMillis = System.currentTimeMillis();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_akt);

		//-----------------------------------------------------------------
		// Initialize
		//-----------------------------------------------------------------
		filesDir = getFilesDir();

		// One previous log is kept: an existing logfile.txt is renamed to logfile_save.txt and a
		// new, empty logfile.txt is opened. If opening fails, logWriter stays null.
		logDir = new File(filesDir, "log");
		if (!logDir.exists())
			logDir.mkdir();
		logFile = new File(logDir, "logfile.txt");
		backupLogFile = new File(logDir, "logfile_save.txt");
		if (logFile.exists())
			logFile.renameTo(backupLogFile);
		try {
			logWriter = new BufferedWriter(new FileWriter(logFile, false));
		} catch (Exception e) {
			logWriter = null;
		}

		// Keep the screen on
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "sTracksPowerManagerTag");

		// These static dialog settings must be in place before the first DialogBuilder or
		// BusyDialog is created.
		DialogBase.accentColor = pageColor2;
		DialogBase.themeRes = R.style.DialogTheme;
		DialogBase.iconRes = R.drawable.ic_dialog_logo;

		// Set color of status bar
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(0xFF202020);

		// toolbarMode is 0 on a fresh start and 1 when the activity is recreated from a saved
		// state.
		toolbarMode = (savedInstanceState == null) ? 0 : 1;
		currentActivity = this;

		//
		// Setup the Handler used to interact with the UI thread
		//
		handler = new Handler(Looper.getMainLooper());

		//
		// Setup Version Info and Set App Version Code
		//
		appPackage = getPackageName();
		Intent intent = getIntent();

		revisionHelper = new AssetFileReader(this);
		revision = revisionHelper.readFile("revision.txt");
		// buildtime.txt holds seconds, which are multiplied by 1000 for the formatter. An
		// unreadable value leaves 0, so the build time shows the start of the epoch in local time.
		long build_time_seconds = 0;
		try {
			build_time_seconds = Long.parseLong(revisionHelper.readFile("buildtime.txt"));
		} catch (Exception ignored) {
		}
		buildTimeMillis = build_time_seconds * 1000;
		buildTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(buildTimeMillis);

		PackageManager pm = getPackageManager();

		//
		// Try to get Version Name and Update Date
		//
		versionCode = 0;
		versionName = "0.00";
		appVersion = 0f;
		try {
			ApplicationInfo ai = pm.getApplicationInfo(appPackage, 0);
			targetSdk = ai.targetSdkVersion;
			PackageInfo pi = pm.getPackageInfo(appPackage, 0);
			versionName = pi.versionName;
			firstInstall = pi.firstInstallTime;
			lastUpdate = pi.lastUpdateTime;
		} catch (Exception e) {
			showMessage(e.toString(), false);
		}

		// Application Title and Application Meta Data
		//
		appTitle = "sTracks";
		appMetaData = "";
		try {
			Bundle bundle = pm.getApplicationInfo(appPackage, PackageManager.GET_META_DATA).metaData;
			if (bundle != null)
				appMetaData = bundle.getString("AppMetaData");
		} catch (Exception ignored) {
		}

		// The manifest metadata picks one configuration by exact match. Each one sets the three
		// sTracksRoot flags and appends a suffix letter to versionName. Any other value leaves the
		// flags untouched and the title without " Pro".
		if (appMetaData.equals("light")) {
			// -------- Light configuration ------------
			//
			sTracksRoot.fullVersion = false;
			sTracksRoot.developerMode = false;
			sTracksRoot.debugMode = false;
			versionName += " L";
		}

		if (appMetaData.equals("full")) {
			// -------- Full configuration ------------
			//
			sTracksRoot.fullVersion = true;
			sTracksRoot.developerMode = false;
			sTracksRoot.debugMode = false;
			appTitle += " Pro";
			versionName += " P";
		}

		if (appMetaData.equals("test")) {
			// -------- Test configuration ------------
			//
			sTracksRoot.fullVersion = true;
			sTracksRoot.developerMode = false;
			sTracksRoot.debugMode = false;
			appTitle += " Pro";
			versionName += " T";
		}

		if (appMetaData.equals("devel")) {
			// -------- Developement configuration ------------
			//
			sTracksRoot.fullVersion = true;
			sTracksRoot.developerMode = true;
			sTracksRoot.debugMode = true;
			appTitle += " Pro";
			versionName += " D";
		}

		if (appMetaData.equals("local")) {
			// -------- Local configuration ------------
			//
			sTracksRoot.fullVersion = true;
			sTracksRoot.developerMode = false;
			sTracksRoot.debugMode = true;
			versionName += " X";
		}

		versionCode = AppVersion.versionCode(this);
		// appVersion is derived from versionCode, so a code of 2500 gives 2.5.
		appVersion = versionCode / 1000f;

		// First install after app update?
		//
		SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
		// The stored code is read before it is overwritten, so lastVersionCode holds the previous
		// install's code. It is 0 on a first install, which lets later code detect an update by
		// comparing it with versionCode.
		lastVersionCode = prefs.getInt("version_code", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("version_code", versionCode);
		editor.apply();

		// Permissions
		//
		PermissionHelper helper = new PermissionHelper();
		helper.language = "English";
		helper.permissions = new String[16];
		helper.results = new int[16];
		helper.count = 0;
		helper.activity = this;
		helper.packageName = getPackageName();
		helper.packageManager = getPackageManager();
		permissionHelper = helper;
		permissionHelper.language = language;
		permissionHelper.add("android.permission.ACCESS_FINE_LOCATION");

		// Permissions are added only on the platform levels that define them, so older devices
		// request fewer entries.
		if (Build.VERSION.SDK_INT >= 33) {
			permissionHelper.add("android.permission.POST_NOTIFICATIONS");
		}
		if (Build.VERSION.SDK_INT >= 31) {
			permissionHelper.add("android.permission.BLUETOOTH_SCAN");
			permissionHelper.add("android.permission.BLUETOOTH_CONNECT");
		}
		// Request the permissions
		permissionStatus = permissionHelper.request();

		filesDir = getFilesDir();

		if (Build.VERSION.SDK_INT >= 24) {
			NotificationChannels.create(this);
		}

		//---------------------------------------------------
		// Ermittle Display Größe (width+height of screen)
		//---------------------------------------------------
		{
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// From API 30 the size comes from the current window bounds; older versions read the
			// default display size.
			if (Build.VERSION.SDK_INT >= 30) {
				WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
				Rect bounds = metrics.getBounds();
				screenWidth = bounds.width();
				screenHeight = bounds.height();
			} else {
				Display display = windowManager.getDefaultDisplay();
				Point screenSize = new Point();
				display.getSize(screenSize);
				screenWidth = screenSize.x;
				screenHeight = screenSize.y;
			}
		}
		// Pixels are turned into dp by dividing by densityDpi / 160 and rounding. For example,
		// 2400 px at 420 dpi gives 2400 / 2.625 = 914.3, stored as 914.
		screenHeightDp = (int) (screenHeight / (getResources().getDisplayMetrics().densityDpi / 160f) + 0.5);
		screenWidthDp = (int) (screenWidth / (getResources().getDisplayMetrics().densityDpi / 160f) + 0.5);

		appName = getString(R.string.app_name);
		setTitleText(appName);

		rootLayout = findViewById(R.id.rootLayout);
		// The value 0 clears all earlier system UI visibility flags on the root layout.
		rootLayout.setSystemUiVisibility(0);

		if (Build.VERSION.SDK_INT >= 35) {
			applyWindowInsets(findViewById(R.id.rootLayout));
		}

		//-----------------------------------------------------------------
		// Identify all component views
		//-----------------------------------------------------------------

		// Get size information for status bar and navigation bar
		//
		Resources resources = getResources();
		int resourceId;

		// Both bar heights are read from system dimension resources by name. A lookup that finds
		// nothing returns 0, and the height then stays 0.
		resourceId = resources.getIdentifier("status_bar_height",
				"dimen", "android");
		statusBarHeight = (resourceId > 0) ? resources.getDimensionPixelSize(resourceId) : 0;

		resourceId = resources.getIdentifier("navigation_bar_height",
				"dimen", "android");
		navigationBarHeight = (resourceId > 0) ? resources.getDimensionPixelSize(resourceId) : 0;


		// "Track List & Gadget View" Call Back
		//
		trackList = findViewById(R.id.track_list_view);
		trackList.setOnTouchListener(new ViewTouchListener(1, this));
		trackListTitle = findViewById(R.id.track_list_title);
		LinearLayout buttonRow = findViewById(R.id.button_row);

		// Home Button
		//
		int text_color = 0xFF707070;
		homeButton = findViewById(R.id.home_button);
		homeButton.setTextColor(text_color);
		homeButton.setText("Home Page");
		homeButton.setOnTouchListener(new ButtonTouchListener(0));
		homeButton.setOnClickListener(new ButtonClickListener(this, 0));

		// Help Button
		//
		helpButton = findViewById(R.id.help_button);
		helpButton.setTextColor(text_color);
		helpButton.setText("Help Pages");
		helpButton.setOnTouchListener(new ButtonTouchListener(1));
		helpButton.setOnClickListener(new ButtonClickListener(this, 1));

		// Exit Button
		//
		exitButton = findViewById(R.id.exit_button);
		exitButton.setTextColor(text_color);
		exitButton.setOnTouchListener(new ButtonTouchListener(2));
		exitButton.setOnClickListener(new ButtonClickListener(this, 2));

		homeButton.setVisibility(View.GONE);
		helpButton.setVisibility(View.GONE);
		exitButton.setVisibility(View.GONE);

		// Logo on begin page
		//
		ImageView.ScaleType scale_mode = ImageView.ScaleType.FIT_CENTER;
		logoView = trackList.findViewById(R.id.logo_view);
		logoView.setScaleType(scale_mode);
		logoView.setImageResource(R.drawable.app_logo_auth);

		secondLogoView = trackList.findViewById(R.id.second_logo_view);
		secondLogoView.setScaleType(scale_mode);
		secondLogoView.setImageResource(R.drawable.app_logo);

		progressBar = trackList.findViewById(R.id.progress_bar);

		// Version Number
		//
		TextView version_text = trackList.findViewById(R.id.copy_text);
		version_text.setText("Version " + versionName);
		TextView build_text = trackList.findViewById(R.id.build_text);
		// buildTime has 19 characters ("yyyy/MM/dd HH:mm:ss"), so cutting it to 16 drops the
		// seconds.
		if (buildTime.length() > 16)
			build_text.setText(buildTime.substring(0, 16));
		else
			build_text.setText(buildTime);

		// Title
		//
		TextView track_list_title = trackList.findViewById(R.id.app_title);
		track_list_title.setText(appTitle);

		// currentTrackFile is assigned only when the permission request returned 0. Otherwise it
		// keeps its earlier value, and the test below then depends on that value.
		if (permissionStatus == 0) {
			//-----------------------------------------------------------------
			// Does the current_track.gps exist?
			//----------------------------------------------------------------
			currentTrackFile = new File(filesDir, "gps/current_track.gps");
		}

		// Delay of 1800 msec when there is no current track and no intent data
		//
		boolean showTrackList = (((currentTrackFile == null || !currentTrackFile.exists())) && intent.getData() == null);
		runDelayed(showTrackList ? 1800 : 0, new ActivityRunnable(8, this));

	} // OnCreate

	@Override
	public void onDestroy() {
		log("ON DESTROY");

		if (finishedByUser)
			log("finished_by_user");

		// The service is told to disconnect before the receivers and the log are closed, so its
		// shutdown can still be logged.
		if (isServiceConnected())
			sendServiceCommand("disconnect", null, null);

		if (wakeLock != null && wakeLock.isHeld()) {
			log("Release Wake Lock");
			wakeLock.release();
		}

		// Unregister the Battery receiver
		try {
			log("unregister battery receiver");
			sTracksActivity.this.unregisterReceiver(null);
		} catch (Exception e) {
			log(e.toString());
		}

		// Unregister the Data receiver
		try {
			log("unregister data receiver");
			sTracksActivity.this.unregisterReceiver(deviceMessageReceiver);
		} catch (Exception e) {
			log(e.toString());
		}

		// Unregister the wearable receiver
		try {
			log("unregister wearable receiver");
			sTracksActivity.this.unregisterReceiver(wearableReceiver);
		} catch (Exception e) {
			log(e.toString());
		}

		// Close Log
		//
		try {
			if (logWriter != null)
				logWriter.close();
			logWriter = null;
		} catch (Exception e) {
			log(e.toString());
		}

		// Clearing the handler queue stops delayed runnables, such as the one posted in onCreate,
		// from running on a destroyed activity.
		if (handler != null)
			handler.removeCallbacksAndMessages(null);

		super.onDestroy();

	} // onDestroy()

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		log("onMultiWindowModeChanged: " + isInMultiWindowMode);
		if (isInMultiWindowMode)
			showMessage("Multi-Window Start", false);
		else
			showMessage("Multi-Window End", false);
	}

	@Override
	public void onNewIntent(final Intent intent) {
		log("ON NEW INTENT");
		handleIntent(intent);
	}

	@Override
	public void onPause() {

		// isFinishing tells a real exit from a pause the system may later resume.
		String msg = isFinishing() ? "ON PAUSE (is finishing)" : "ON PAUSE ";
		log(msg);

		// Releasing the wake lock here lets the screen turn off while the activity is in the
		// background; onResume acquires it again.
		if (wakeLock != null && wakeLock.isHeld()) {
			log("Release Wake Lock");
			wakeLock.release();
		}

		super.onPause();

	} // onPause

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		log("onRequestPermissionsResult");
		log("requestCode = " + requestCode);
		//
		// String Build for Missing Permissions
		//
		boolean missing_mandatory_permissions = false;
		String info_text = "";
		// Only location marks the set as mandatory. Denied Bluetooth scan and notification
		// permissions add optional text; a denied BLUETOOTH_CONNECT adds nothing. Texts are German
		// when language is "Deutsch", English otherwise.
		for (int i = 0; i < permissions.length; i++) {
			log(permissions[i] + " result = " + grantResults[i]);
			String perm = permissions[i];
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				if (perm.equals("android.permission.ACCESS_FINE_LOCATION")) {
					info_text += ((language.equals("Deutsch")) ?
							"STANDORT\nUnbedingt erforderlich.\n" :
							"LOCATION\nRequired.\n") +
							"\n";
					missing_mandatory_permissions = true;
				}
				if (perm.equals("android.permission.BLUETOOTH_SCAN")) {
					info_text += ((language.equals("Deutsch")) ?
							"GERÄTE IN DER NÄHE\nFür Bluetooth Sensoren.\n" :
							"NEARBY DEVICES\nFor Bluetooth sensors.\n") +
							"\n";
				}
				if (perm.equals("android.permission.POST_NOTIFICATIONS")) {
					info_text += ((language.equals("Deutsch")) ?
							"BENACHRICHTIGUNGEN\nFür akustische Signale.\n" :
							"NOTIFICATIONS\nFor acoustic signals.\n") +
							"\n";
				}
			}
		}

		if (missing_mandatory_permissions) {
			info_text = (language.equals("Deutsch")) ?
					"Fehlende Berechtigungen\n\n" + info_text :
					"Missing Permissions\n\n" + info_text;
		} else {
			info_text = (language.equals("Deutsch")) ?
					"Optionale Berechtigungen\n\n" + info_text :
					"Optional Permissions\n\n" + info_text;
		}

		SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
		// permissions_remind defaults to true, so the dialogs below appear unless the stored
		// preference is false or location is granted.
		permissionsRemind = prefs.getBoolean("permissions_remind", true);
		log("permissions_remind = " + permissionsRemind);
		// With location granted and reminders off, no dialog is shown and the method goes straight
		// to the set-up.
		if (missing_mandatory_permissions || permissionsRemind) {
			PermissionHelper helper = permissionHelper;

			// Store the results and count the denied permissions
			int denied = 0;
			// Results are copied into helper.results at the same indexes. WRITE_EXTERNAL_STORAGE
			// is neither copied nor counted as denied.
			for (int i = 0; i < grantResults.length; i++) {
				if (!permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
					helper.results[i] = grantResults[i];
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
						denied++;
				}
			}

			if (denied != 0) {
				Activity activity = helper.activity;
				int can_ask_again = 0;
				// shouldShowRequestPermissionRationale is asked for helper.permissions[i], so the
				// helper's order must match the order of grantResults. A count above zero means
				// the platform dialog can be shown again.
				for (int i = 0; i < grantResults.length; i++) {
					if (activity.shouldShowRequestPermissionRationale(helper.permissions[i]))
						can_ask_again++;
				}
				// Askable permissions get an OK/Exit dialog with mode 0. Otherwise the dialog
				// leads to App-Info with mode 1, and its negative button reads "Exit" only when
				// location is missing.
				if (can_ask_again > 0) {
					// Some permissions denied but can be asked again.
					String title = helper.language.equals("Deutsch") ? "Berechtigungen" :
							"Permissions";
					DialogBuilder dialog = new DialogBuilder(activity,
							title);
					dialog.titleSize = 18;
					dialog.messageSize = 19;
					dialog.message = info_text + "\n";
					dialog.setPositiveButton("OK", new PermissionPositiveListener(helper, 0));
					dialog.setNegativeButton("Exit", new PermissionNegativeListener(helper, missing_mandatory_permissions, 0));
					dialog.cancelListener = new PermissionCancelListener(helper, missing_mandatory_permissions, 0);
					dialog.show(false);
				} else {
					// At least one permission denied and can not be asked again.
					// Go to App Info setting
					String text = helper.language.equals("Deutsch") ?
							(info_text + "Einige dieser Berechtigungen wurden permanent " +
									"verweigert und müssen nun in den App-Info Einstellungen " +
									"aktiviert werden.") :
							(info_text + "Some of these permissions have been denied permanently " +
									"and now have to be granted in the App-Info settings.");
					DialogBuilder dialog = new DialogBuilder(activity,
							"Permissions");
					dialog.titleSize = 18;
					dialog.messageSize = 19;
					dialog.message = (text + "\n");
					dialog.setPositiveButton("App-Info", new PermissionPositiveListener(helper, 1));
					dialog.setNegativeButton(missing_mandatory_permissions ? "Exit" : "Continue",
							new PermissionNegativeListener(helper, missing_mandatory_permissions, 1));
					dialog.cancelListener = new PermissionCancelListener(helper, missing_mandatory_permissions, 1);
					dialog.show(false);
				}
				log("Not all permissions granted.");
				// Without location the set-up stops here. It can still run later when onResume
				// re-enters this method after the App-Info settings.
				if (missing_mandatory_permissions)
					return;
			} else {
				showMessage("All permissions granted.", false);
				log("All permissions granted.");
				// permissionStatus becomes 0 only when no permission was denied.
				permissionStatus = 0;
			}
		}

		// Perform the final set-up for the activity
		setupPages();
		setupServices();

		trackList.setVisibility(View.GONE);

		permissionsRemind = false;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("home_loc_remind", homeLocRemind);
		editor.apply();

	} // onRequestPermissionsResult

	@Override
	public void onRestart() {
		log("onRestart");
		super.onRestart();
	}

	@Override
	public void onResume() {

		// Make sure to reacquire WakeLock
		//
		if (wakeLock != null) {
			// acquire is called without a timeout, so the screen stays bright until onPause or
			// onDestroy releases the lock; the display is refreshed at once.
			wakeLock.acquire();
			refreshDisplay();
		}

		// Returning to the foreground counts as an interaction, so the idle time restarts here.
		lastInteractionTime = System.currentTimeMillis();
		super.onResume();

		// Back from the App-Info settings before the set-up: the permissions are checked again and
		// handled as an answer to the request (the pages once location is granted).
		if (permissionHelper != null && permissionHelper.settingsOpened && !layoutReady) {
			permissionHelper.settingsOpened = false;
			permissionHelper.check();
			// Arrays.copyOf cuts both arrays to count, so only the added permissions are passed;
			// the layoutReady test keeps this from repeating after the set-up.
			onRequestPermissionsResult(1, Arrays.copyOf(permissionHelper.permissions, permissionHelper.count), Arrays.copyOf(permissionHelper.results, permissionHelper.count));
		}

	} // onResume

	@Override
	public void onSaveInstanceState(Bundle outState) {
		log("ON SAVED INSTANCE STATE");

		// Clear out any pending input events
		View view = findViewById(android.R.id.content);
		// Pending touch and key events on the content view are cancelled; nothing is written into
		// outState.
		if (view != null)
			view.cancelPendingInputEvents();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		log("ON STOP");

		String string;
		if (mapView != null) {
			log("");
			log("MapView Statistics");

			string = "tiles: " + mapView.tileCount + "  threads: " + mapView.threadCount;
			if (mapView.tileLoader != null) {
				string += "  buffer: ";
				TileLoader threadPool = mapView.tileLoader;
				// Busy threads are capacity minus available. For example, capacity 8 with 3
				// available gives 5, logged as pending/busy/available, such as "2/5/3".
				int nThreads = threadPool.capacity - threadPool.available;
				string += TileMapView.format("%d/%d/%d", threadPool.pending, nThreads, threadPool.available);
			}
			log(string);
			log("");
		}

		super.onStop();
	}

	@Override
	public void onUserInteraction() {
		// Every key, touch or trackball event sent to this activity updates the timestamp, and
		// onResume sets it the same way.
		lastInteractionTime = System.currentTimeMillis();
		super.onUserInteraction();
	}

} // Activity
