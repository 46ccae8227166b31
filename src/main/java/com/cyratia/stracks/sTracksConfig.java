/*
 * Holds the settings values, label strings, screen view references and page and button layout
 * arrays used by the activity layers built on it. onCreate loads the stored settings right after
 * super.onCreate. saveSettings writes back the same keys that loadSettings reads. pageVisible
 * chooses which of the nine page types are shown; pageCount and pageTypeAt turn pager positions
 * into page types. openSettings lists the settings dialogs and passes clicks to
 * SettingsMenuClickListener.
 */
package com.cyratia.stracks;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.settings.menu.AltitudeSource;
import app.settings.menu.ChartData;
import app.settings.menu.InfoTapListener;
import app.settings.menu.PowerSource;
import app.settings.menu.SettingsMenuClickListener;
import app.settings.menu.SettingsMenuItem;
import app.settings.menu.TrackMap;

import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.widgets.DataView;
import com.cyratia.widgets.MyScrollView;
import com.cyratia.widgets.MyViewPager;

import java.io.InputStream;
import java.util.Date;

import ui.DialogBuilder;

/**
 * Settings layer: the values the settings dialogs edit, the language labels, and the pages and
 * button assignments. Values without a key of their own in the layout code are kept by
 * saveSettings and loadSettings in the preferences file "sTracksPrefsFile".
 */
public abstract class sTracksConfig extends sTracksRoot
{
	/**
	 * openSettings, setHelpFile, showHelp and onLanguageChanged read these labels; none is
	 * assigned in this class, so each stays null until set.
	 */
	public String aboutLabel, acousticSignalsLabel, addressLabel, adjustAltitudeLabel, allSettingsLabel,
			altitudeComputationLabel, appearanceLabel, ascentFilterLabel, ascentIntervalLabel, ascentLimitLabel, birthDateLabel,
			bodyHeightLabel, bodyWeightLabel, brightnessLabel, buttonsShortcutsLabel, calibrationLabel, cancelLabel, cityLabel,
			clearHistoryLabel, closeAppLabel, colorLabel, colorsLabel, configurationLabel, configurePageLabel,
			connectionSettingsLabel, courseFoundLabel, courseLostLabel, coursesLabel, dataFieldsLabel, dataLabel, dataPagesLabel,
			defaultLabel, defaultScreen, defaultSports, defaultTraining, defaultValuesLabel, descriptionLabel, dialogsLabel,
			discardTrackLabel, disconnectDevicesLabel, disconnectLabel, displayLabel, distanceIntervalLabel,
			distanceToLastPointLabel, elevationDataLabel, elevationProfileLabel, exitQuestionLabel, exitSTracksLabel,
			expertSettingsLabel, externalSdCardLabel, fieldsLabel, finishTrackLabel, fullVersionOnlyLabel, gpsAvailableLabel,
			gpsLabel, gpsLostLabel, heartRateSensorLabel, helpLabel, helpPagesLabel, hrLimitLabel, imperialSystemLabel,
			languageLabel, lapLabel, lineWidthLabel, loadTrackLabel, lockDisplayLabel, loggedInAsLabel, loginLabel, logoutLabel,
			mapLabel, mapOptionsLabel, mapTypeLabel, maxHeartrateLabel, menuLabel, metricSystemLabel, movementDetectedLabel,
			neverRemindLabel, nextPageLabel, noActiveRecordingLabel, noGpsLabel, noneLabel, notAvailableLabel, notLoggedInLabel,
			noticeLabel, offLabel, okLabel, passwordLabel, passwordSentLabel, pauseLabel, pleaseGiveUserNameLabel, pointSizeLabel,
			powerSensorLabel, previousPageLabel, srtm3PointsLabel, recordingContinuesBackgroundNote, recordingContinuesNote, recordingLabel,
			recordingStartsLabel, recordingStartsWhenGpsLabel, recordingStoppedNote, recordingWithoutGpsLabel, resetLabel,
			restartBtServiceLabel, resumeRecordingLabel, resumeTrackLabel, satellitesLabel, screenOffLabel, searchLabel,
			sensorsLabel, serverSettingsLabel, settingsLabel, silentLabel, startRecordingLabel, startTrackWhenMovingLabel,
			storeAsWaypointLabel, streetLabel, temperatureLabel, timeIntervalLabel, timeoutLabel, totalAscentLabel,
			totalDistanceLabel, tracksLabel, unlockHintLabel, uploadLabel, useBarometerLabel, useElevationDataLabel,
			userDataLabel, userNameLabel, voiceOutputLabel, volumeLabel, waitForGpsLabel, waypointLabel, waypointsLabel;
	public String sports = "", screen = "", training = "";
	/**
	 * This is saved under "language" and is also the default when that key is missing.
	 */
	public String language = "English";
	public String shapesText = "Shapes", bluetoothText = "Bluetooth", restingHeartRateText = "Resting HR",
			gainText = "Ascent factor", correctionText = "Correction", updateAltitudeText = "Update altitude",
			resetSettingsText = "Settings", resetDataText = "Data";

	/**
	 * These values, and those in the next two lines, are stored by saveSettings; units is written
	 * by the language dialog and the auto lap fields by the auto lap dialog.
	 */
	public long displayDuration;
	public int displayDimLevel, interactionTimeout, themeIndex, units, autoLapMode, autoLapMinutes, autoLapKilometers;
	public boolean shapesEnabled, autoStartEnabled, updateAltitude, altitudeCorrection;
	// -1 all, 0 gps, 1 srtm3, 2 barometer (index into altitudeSources)
	public int altitudeSource;
	/**
	 * altitudeModel is not among the stored settings.
	 */
	public AltitudeSource altitudeModel;
	/**
	 * A factor of 1 leaves ascent and descent unchanged; weight and height start at 0 until
	 * loaded.
	 */
	public float ascentFactor = 1f, descentFactor = 1f, weight, height;
	/**
	 * heartRateLimit starts at 200, which is also its value when "hr_limit" was never saved.
	 */
	public int restingHeartRate, heartRateLimit = 200, cadenceLimit, volume, maxHeartRate;
	/**
	 * The three limits are stored as "range_limit_0" to "range_limit_2".
	 */
	public int[] rangeLimits = new int[3];
	// the tone of each acoustic event
	public String[] eventNames = new String[16];
	public boolean autoConnectHeartRate, autoConnectPower, autoConnectCadence, autoConnectTemperature, autoConnectFit;
	/**
	 * Date(0) is the epoch; the birthday is stored as milliseconds under "birthday".
	 */
	public Date birthday = new Date(0);

	/**
	 * These three arrays, like pageContents, pageLayouts and pageColors below, have one slot for
	 * each page type 0..8.
	 */
	public View[] pages = new View[9];
	public boolean[] pageVisible = new boolean[9];
	public String[] pageTitles = new String[9];
	/**
	 * Each of the eleven button slots holds an index into actionNames, which has 17 entries.
	 */
	public int[] buttonActions = {0, 2, 1, 5, 10, 11, 3, 9, 14, 15, 12};
	public String[] actionNames = new String[17];
	public String[] buttonNames = new String[11];
	/**
	 * setupButtonSpinner fills one entry for each button slot.
	 */
	public Spinner[] buttonSpinners = new Spinner[11];
	/**
	 * openSettings sets this to the dialog of the settings list.
	 */
	public DialogBuilder settingsDialog;

	{
		// The instance initializer runs before onCreate, so every event has the tone "silent"
		// unless a stored "event_tone_" value replaces it.
		java.util.Arrays.fill(eventNames, "silent");
	}

	// ---- the screen: views, page state and map/chart settings ----
	public Button actionButton1, actionButton2, actionButton3, homeButton, helpButton, exitButton, mapHomeButton;
	public ImageView addIcon, backIcon, checkIcon, nextIcon, batteryIcon, logoView, secondLogoView, mapArrowView;
	public ImageButton lockButton, modeButton, searchButton, menuButton, weatherButton, zoomInButton, zoomOutButton, zoomFitButton;
	public View heartRateIcon, powerIcon, cadenceIcon, speedIcon, chargeView, chargeFlashView, gpsView, netView, recView,
			titleBar, titleButton, mainView, rootView, rootLayout, trackList, trackListTitle, decorView, pageIndicator,
			progressOverlay;
	public TextView titleLabel, mapLine1, mapLine2, profileDescription, speedDescription, tempoDescription, topSpeedMaxLabel,
			topSpeedMaxMinLabel, bottomSpeedMaxLabel, bottomSpeedMaxMinLabel, chartSourceView;
	public ProgressBar titleProgress, progressBar;
	public RelativeLayout mapPage;
	public LinearLayout mapStack, graphDataPage, profilePage, tempoPage, heartRatePage, speedPage;
	public LineChartView profileChart, speedChart, tempoChart, heartRateChart, chartView;
	public BarChartView topChart, bottomChart;
	public MyScrollView chartScrollView;
	public DataView compassView;
	public MyViewPager viewPager;
	public TrackMap mapView;
	public ChartData mapOverlay;
	public PowerSource actionMenu;
	public LayoutInflater layoutInflater;
	public Typeface labelFont;

	public int currentPage, titleHeight, buttonHeight, buttonTextSize, pagerHeight, bottomLineHeight, histogramSize,
			screenWidth, screenHeight, screenMarginTop, screenMarginBottom, statusBarHeight, navigationBarHeight,
			fieldMargin, fieldRadius, fieldBorder, defaultFieldBorder = 1, compassMode, mapStyle, zoomLevel = 14,
			constellation = -1, altitudeMode, altitudeOffset, speedMin, speedMax = 60, speedScaleMax = 60, snrLevels = 50,
			trackStyle, hillShading, trackAlpha = 255, courseAlpha = 255, pageColor2 = 0xFF303030;
	public int trackColor = 0xFFFF0000, courseColor = 0xFF0000FF, defaultMarkerColor = 0xFFFFFFFF;
	public float screenWidthDp, screenHeightDp, trackWidth = 4f, courseWidth = 4f, routeWidth = 4f;
	public double compassBearing;
	public String mapType = "", legendMessage = "", middleCaption = "", plusCaption = "", dateText = "",
			recordingMessage = "Configure Page", indoorMessage = "Indoor", filesDirPath = "Track", tempoTitle = "Tempo",
			speedMaxTitle = "Max", compassScale = compassScale();
	public boolean layoutReady, recordingMode, progressShown, srtmMode, updatesSuspended, statusIconsDisabled, phoneLayout,
			mapsOnSdCard, showDirection;
	public ViewGroup[] pageContents = new ViewGroup[9];
	/**
	 * defaultButtonActions is a copy taken when the object is built, so later changes to
	 * buttonActions do not change it.
	 */
	public int[] pageLayouts = new int[9], defaultPageLayouts = {10, 10, 11, 0, 2, 2, 2, 2, 2}, rowHeights = new int[12],
			defaultButtonActions = buttonActions.clone();
	/**
	 * Each page has twelve field slots, matching the twelve row heights and the fieldListeners
	 * grid.
	 */
	public int[][] pageColors = new int[9][2], defaultPageColors = new int[9][2], pageFields = new int[9][12];
	public boolean[] defaultPageVisible = {true, true, true, true, true, true, true, true, true},
			showLabels = {true, true, true, true, true, true, true, true, true};
	public InfoTapListener[][] fieldListeners = new InfoTapListener[9][12];

	// the compass scale: one character per 3.75 degrees, the window's middle character is the heading
	static String compassScale()
	{
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < 120; k++) {
			// a counts quarter degrees, 1440 per full turn, in steps of 15 (3.75 degrees); adding
			// 2880 keeps it positive for k < 11. Example: k = 0 gives 2715 % 1440 = 1275, k = 11
			// gives 0 ('N'), and k = 35 gives 360 ('E').
			int a = ((k - 11) * 15 + 2880) % 1440;
			// '+' marks every 45 degrees (180 units) that is not a cardinal point, and '.' every
			// 15 degrees. The 120 characters span 450 degrees, so a window can pass north without
			// wrapping the string.
			b.append(a == 0 ? 'N' : a == 360 ? 'E' : a == 720 ? 'S' : a == 1080 ? 'W' : a % 180 == 0 ? '+' : a % 60 == 0 ? '.' : ' ');
		}
		return b.toString();
	}

	// the number of pages switched on
	public int pageCount()
	{
		int n = 0;
		for (boolean v : pageVisible) if (v) n++;
		return n;
	}

	// the page type (0..8) shown at a pager position: the visible pages in order, wrapping around
	public int pageTypeAt(int position)
	{
		// The modulo wraps positions around the visible pages. For example, with pages 0, 2 and 5
		// visible, position 4 gives k = 1: page 0 drops k to 0 and page 2 is returned. Math.max
		// guards against no page being visible, in which case 0 comes back.
		int k = position % Math.max(1, pageCount());
		for (int i = 0; i < 9; i++) if (pageVisible[i] && k-- == 0) return i;
		return 0;
	}

	public static String sourceLabel(String source)
	{
		// Any other source, null included, is shown as "GPS".
		return "srtm3".equals(source) ? "SRTM3" : "baro".equals(source) ? "Barometer" : "GPS";
	}

	// the help page of a settings dialog, shown from its help button
	public void setHelpFile(DialogBuilder helper, String file)
	{
		Button help = new Button(this);
		help.setText(helpLabel);
		// The "help/" prefix makes the file a path inside the help folder of the assets; it is
		// opened only when the button is clicked.
		help.setOnClickListener(v -> showHelp("help/" + file));
		// The button becomes the dialog's footer.
		helper.footerView = help;
	}

	public void showHelp(String file)
	{
		// The asset is read as UTF-8 HTML; if it cannot be opened or read, the error is logged and
		// no dialog appears.
		try (InputStream in = getAssets().open(file)) {
			String html = new String(in.readAllBytes(), "UTF-8");
			new AlertDialog.Builder(this).setMessage(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)).setPositiveButton(okLabel, null).show();
		} catch (Exception e) {
			log(e.toString());
		}
	}

	// one row of the buttons dialog: its label and a spinner over all actions
	public void setupButtonSpinner(int slot, String title, View layout, String[] texts, int labelId, int spinnerId)
	{
		((TextView) layout.findViewById(labelId)).setText(title);
		Spinner spinner = layout.findViewById(spinnerId);
		// The spinner lists actionNames in order, so a spinner position equals an action index.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, actionNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// buttonActions[slot] must be below the number of entries in actionNames.
		spinner.setSelection(buttonActions[slot]);
		// The spinner is kept per slot so its chosen position can be read back later.
		buttonSpinners[slot] = spinner;
	}

	// the settings list; each row opens its dialog through SettingsMenuClickListener
	public void openSettings()
	{
		// There are ten rows, and each SettingsMenuItem gets its list position i next to its name.
		String[] names = {displayLabel, languageLabel, resetLabel, dataPagesLabel, recordingLabel, altitudeComputationLabel,
				acousticSignalsLabel, buttonsShortcutsLabel, "Bluetooth LE", userDataLabel};
		ArrayAdapter<SettingsMenuItem> items = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		for (int i = 0; i < names.length; i++) items.add(new SettingsMenuItem(this, i, names[i]));
		ListView list = new ListView(this);
		TextView header = new TextView(this);
		header.setText(settingsLabel);
		// The header is added as not selectable, so it takes no clicks.
		list.addHeaderView(header, null, false);
		list.setAdapter(items);
		// the click listener reads positions of the wrapped adapter, so the header is taken off
		list.setOnItemClickListener((parent, view, position, id) ->
				new SettingsMenuClickListener().onItemClick(parent, view, position - 1, id));
		settingsDialog = new DialogBuilder(this, settingsLabel);
		settingsDialog.setContentView(list);
		settingsDialog.show(true);
	}

	public void onLanguageChanged()
	{
		// Before the layout is ready these views are still null, so the language only takes effect
		// when the screen is built.
		if (layoutReady) {
			// the action menu and the chart titles got their labels when they were built
			initActionMenu();
			profileDescription.setText(elevationProfileLabel);
			speedDescription.setText(speedLabel);
			((TextView) heartRatePage.findViewById(R.id.description)).setText(heartRateLabel);
			// Buttons and the current page are redrawn last, after every label has been replaced.
			updateButtons();
			refreshPage();
		}
	}

	public void showDefaultSettings()
	{
		// This only shows the not available message.
		showMessage(notAvailableLabel, false);
	}

	// the settings are there before the activity asks for anything
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		// loadSettings runs right after the base onCreate.
		loadSettings();
	}

	public void loadSettings()
	{
		// Each getString, getInt and similar call falls back to the field's current value, so a
		// missing key keeps the initializer default.
		SharedPreferences p = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
		language = p.getString("language", language);
		units = p.getInt("units", units);
		shapesEnabled = p.getBoolean("shapes", shapesEnabled);
		displayDuration = p.getLong("display_duration", displayDuration);
		displayDimLevel = p.getInt("display_dim", displayDimLevel);
		interactionTimeout = p.getInt("interaction_timeout", interactionTimeout);
		autoStartEnabled = p.getBoolean("auto_start", autoStartEnabled);
		autoLapMode = p.getInt("auto_lap_mode", autoLapMode);
		autoLapMinutes = p.getInt("auto_lap_minutes", autoLapMinutes);
		autoLapKilometers = p.getInt("auto_lap_km", autoLapKilometers);
		altitudeSource = p.getInt("altitude_source", altitudeSource);
		updateAltitude = p.getBoolean("update_altitude", updateAltitude);
		altitudeCorrection = p.getBoolean("altitude_correction", altitudeCorrection);
		ascentFactor = p.getFloat("ascent_factor", ascentFactor);
		descentFactor = p.getFloat("descent_factor", descentFactor);
		restingHeartRate = p.getInt("resting_hr", restingHeartRate);
		heartRateLimit = p.getInt("hr_limit", heartRateLimit);
		cadenceLimit = p.getInt("cadence_limit", cadenceLimit);
		volume = p.getInt("volume", volume);
		maxHeartRate = p.getInt("max_hr", maxHeartRate);
		weight = p.getFloat("weight", weight);
		height = p.getFloat("height", height);
		birthday = new Date(p.getLong("birthday", birthday.getTime()));
		// The loop bounds match the array sizes, 3 and 16, and the same indexed keys are written
		// by saveSettings.
		for (int i = 0; i < 3; i++) rangeLimits[i] = p.getInt("range_limit_" + i, rangeLimits[i]);
		for (int i = 0; i < 16; i++) eventNames[i] = p.getString("event_tone_" + i, eventNames[i]);
		autoConnectHeartRate = p.getBoolean("ac_hr", autoConnectHeartRate);
		autoConnectPower = p.getBoolean("ac_power", autoConnectPower);
		autoConnectCadence = p.getBoolean("ac_cadence", autoConnectCadence);
		autoConnectTemperature = p.getBoolean("ac_temp", autoConnectTemperature);
		autoConnectFit = p.getBoolean("ac_fit", autoConnectFit);
	}

	public void saveSettings()
	{
		// Every key here matches one key read in loadSettings, so a save followed by a load
		// returns the same values.
		SharedPreferences.Editor e = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE).edit();
		e.putString("language", language).putInt("units", units).putBoolean("shapes", shapesEnabled);
		e.putLong("display_duration", displayDuration).putInt("display_dim", displayDimLevel).putInt("interaction_timeout", interactionTimeout);
		e.putBoolean("auto_start", autoStartEnabled).putInt("auto_lap_mode", autoLapMode);
		e.putInt("auto_lap_minutes", autoLapMinutes).putInt("auto_lap_km", autoLapKilometers);
		e.putInt("altitude_source", altitudeSource).putBoolean("update_altitude", updateAltitude);
		e.putBoolean("altitude_correction", altitudeCorrection).putFloat("ascent_factor", ascentFactor).putFloat("descent_factor", descentFactor);
		e.putInt("resting_hr", restingHeartRate).putInt("hr_limit", heartRateLimit).putInt("cadence_limit", cadenceLimit);
		e.putInt("volume", volume).putInt("max_hr", maxHeartRate).putFloat("weight", weight).putFloat("height", height);
		e.putLong("birthday", birthday.getTime());
		for (int i = 0; i < 3; i++) e.putInt("range_limit_" + i, rangeLimits[i]);
		for (int i = 0; i < 16; i++) e.putString("event_tone_" + i, eventNames[i]);
		e.putBoolean("ac_hr", autoConnectHeartRate).putBoolean("ac_power", autoConnectPower).putBoolean("ac_cadence", autoConnectCadence);
		e.putBoolean("ac_temp", autoConnectTemperature).putBoolean("ac_fit", autoConnectFit);
		// apply updates the preferences in memory at once and writes them to disk in the
		// background.
		e.apply();
	}
}
