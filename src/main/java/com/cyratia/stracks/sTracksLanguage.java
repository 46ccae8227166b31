/*
 * Fills the app's display strings for one of two languages: setLanguage writes German text when
 * its argument is exactly "Deutsch" and English text for any other value. The text goes into
 * fields and arrays inherited from the parent class. The order of steps inside setLanguage
 * matters. Default list strings are set first, then the branch writes every data label and named
 * label. Empty user lists then fall back to the defaults, and page titles, action names and the
 * shared event labels are built from the labels just written. onLanguageChanged runs last, once
 * all of this state is in place.
 */
package com.cyratia.stracks;

import android.text.Html;

/**
 * Abstract and extending the track class, this class declares no fields of its own; it only writes
 * state declared higher up, so a concrete subclass is needed to use it.
 */
public abstract class sTracksLanguage extends sTracksTrack
{

    // prefixes the label with the average sign, built from the HTML entity
    public static String decorateTitle( String s )
    {
        // Html.fromHtml in legacy mode parses the whole string as markup, and toString drops any
        // span styling, leaving plain text. For example, decorateTitle("Power") gives the entity's
        // single character, a space, a hyphen, a space, then Power. Because s is parsed along with
        // the entity, a '<' or '&' inside it would be read as markup; every caller in this class
        // passes a plain word.
        return Html.fromHtml( "&Oslash; - ".concat( s ), Html.FROM_HTML_MODE_LEGACY ).toString();
    }

    /**
     * Declared final, so subclasses cannot replace this language switch. The argument must not be
     * null, since s.equals is called on it right after it is stored. The match is exact and
     * case-sensitive, so values such as "deutsch" or "German" select the English texts.
     */
    @Override
    public final void setLanguage( String s )
    {
      // Stored before any label is written, so the given name is kept as is even when it is an
      // unknown value that falls through to English.
      language = s;

// --- sports lists ---
      defaultSports = "Road@MTB@null";
      // defaultScreen and defaultTraining are the same for both languages; only defaultSports is
      // changed inside a branch.
      defaultScreen = "Home@null";
      defaultTraining = "Training@Marathon@null"; 
      
// --- set labels ----
      if ( s.equals( "Deutsch" ) )
      {
        // Both branches write the same 75 indices, 0 through 74, but not in numeric order: 44 and
        // 46 to 53 sit among the heart-rate entries. An index set in only one branch would keep
        // the previous language's text after a switch, so any new data field needs a label in both
        // branches.
        dataLabels[ 0] = "Leer";
        dataLabels[ 1] = "Distanz";
        dataLabels[ 2] = "Zeit";
        dataLabels[ 3] = "Pausen";
        dataLabels[ 4] = "Uhrzeit";
        dataLabels[ 5] = "Datum";
        dataLabels[ 6] = "Geschwindigkeit";
        // Indices 7, 25, 31 and 34 are the averaged variants of speed, heart rate, power and
        // cadence, built through decorateTitle instead of being typed out.
        dataLabels[ 7] = decorateTitle( "Geschwindigkeit" );
        dataLabels[ 8] = "Max-Geschwindigkeit";
        dataLabels[ 9] = "Meeresh\u00f6he";
        dataLabels[10] = "Aufstieg";
        dataLabels[11] = "Abstieg";
        dataLabels[12] = "Steigung";
        dataLabels[13] = "Max-Steigung";
        dataLabels[14] = "Min-Steigung";
        dataLabels[15] = "Breitengrad";
        dataLabels[16] = "L\u00e4ngengrad";
        dataLabels[17] = "Genauigkeit";
        dataLabels[18] = "Luftdruck";
        dataLabels[19] = "Luftdruck NN";
        dataLabels[20] = "Richtung";
        dataLabels[21] = "Kompass";
        dataLabels[22] = "Herzfrequenz";
        dataLabels[46] = "HR RR-Interval";
        dataLabels[47] = "HRV SDNN";
        dataLabels[48] = "HRV RMSSD";
        dataLabels[49] = "HRV LN(RMSSD)";
        dataLabels[50] = "HRV PNN50";
        dataLabels[51] = "HRV Score";
        dataLabels[52] = "HRV Zeitinterval";
        dataLabels[53] = "HRV Artefakte";
        dataLabels[23] = "Min-Herzfrequenz";
        dataLabels[24] = "Max-Herzfrequenz";
        dataLabels[25] = decorateTitle( "Herzfrequenz" );
	    // Index 44 is placed here beside the heart-rate group, which keeps the related labels
	    // together in the source.
	    dataLabels[44] = "Herzfrequenz %";
        dataLabels[26] = "Akku";
        dataLabels[27] = "Home-Distanz";
        dataLabels[28] = "H\u00f6henunterschied";
        dataLabels[29] = "Drehmoment";
        dataLabels[30] = "Leistung";
        dataLabels[31] = decorateTitle( "Leistung" );
        dataLabels[32] = "Max-Leistung";
        dataLabels[61] = "Wheel-Speed";
        dataLabels[62] = "Wheel-Distanz";
        dataLabels[33] = "Trittfrequenz";
        dataLabels[34] = decorateTitle( "Trittfrequenz" );
        dataLabels[35] = "Max-Trittfrequenz";
        dataLabels[36] = "Lap-Zeit";
        dataLabels[37] = "Lap-Distanz";
        dataLabels[38] = "Lap-Aufstieg";
        dataLabels[39] = "Lap-Geschwindikeit";
        dataLabels[40] = "Lap-Herzfrequenz";
        dataLabels[41] = "Lap-Leistung";
        dataLabels[42] = "Lap-Trittfreq";
        
        // Indices 54 to 60 hold the course values. Indices 61 and 62 were already written among
        // the power entries above, so the groups are not contiguous in the source.
        dataLabels[54] = "Route Gesamt-Distanz";
        dataLabels[55] = "Route Distanz bis Ziel";
        dataLabels[56] = "Route Gesamt-Zeit";
        dataLabels[57] = "Route Zeit bis Ziel";
        dataLabels[58] = "Route Gesamt-Aufstieg";
        dataLabels[59] = "Route Aufstieg bis Ziel";
        dataLabels[60] = "Route Abweichung";
        
        dataLabels[63] = "GPS H\u00f6he";
        dataLabels[64] = "GPS Aufstieg";
        dataLabels[65] = "GPS Punkte";
        dataLabels[66] = "GPS Speed";
        
        
        dataLabels[68] = "SRTM3 H\u00f6he";
        dataLabels[69] = "SRTM3 Aufstieg";
        dataLabels[70] = "SRTM3 Distanz";
        
        dataLabels[71] = "Barometer H\u00f6he";
        dataLabels[72] = "Barometer Aufstieg";
        dataLabels[73] = "Kalibrierungen";
        // Writing 67 here, after 68 to 73, completes the run from 63 to 74 with no gap.
        dataLabels[67] = "GPS Position";
        dataLabels[74] = "User Idle Time";
        
        
        // Indices 43 and 45 come last and fill the two gaps left on either side of 44.
        dataLabels[43] = "WEB Extra";
        dataLabels[45] = "Temperatur";        
        
        // These named labels are plain assignments, and several of them are copied into the page,
        // action and event arrays after the branch. That is why all of them must be set before
        // those arrays are built.
        languageLabel = "Sprache";
        voiceOutputLabel = "Sprachausgabe";
        metricSystemLabel = "Metrisches System";
        imperialSystemLabel = "Imperiales System";
        appearanceLabel = "Erscheinungsbild";
        dialogsLabel = "Dialoge";
        disconnectLabel = "Trennen";
        disconnectDevicesLabel = "Devices trennen";
        menuLabel = "Men\u00fc";
        okLabel = "OK";
        offLabel = "aus";
        cancelLabel = "Abbrechen";
        connectionSettingsLabel = "Verbindungseinstellungen";
        defaultLabel = "Standard";
        defaultValuesLabel = "Standardwerte";
        noneLabel = "Leer";
        displayLabel = "Display";
        lockDisplayLabel = "Display sperren";
        // The \n splits the German unlock hint over two lines; the English hint for the same field
        // is a single line.
        unlockHintLabel = "Zum Entsperren:\nLautst\u00e4rke-Minus dr\u00fccken.";
        helpLabel = "Hilfe";
        helpPagesLabel = "Hilfeseiten";
        aboutLabel = "\u00dcber sTracks";
        resetLabel = "Zur\u00fccksetzen";
        notAvailableLabel = "nicht verf\u00fcgbar";
        noticeLabel = "Hinweis";
        neverRemindLabel = "nicht mehr erinnern";
        fullVersionOnlyLabel = "nur in der Voll-Version (sTracks-Pro) verf\u00fcgbar.";
        settingsLabel = "Einstellungen";
        allSettingsLabel = "Alle Einstellungen";
        dataPagesLabel = "Datenseiten";
        acousticSignalsLabel = "Akustische Signale";
        silentLabel = "Lautlos";
        searchLabel = "Suche";
        screenOffLabel = "Display aus";
        recordingLabel = "Aufzeichnung";
        recordingWithoutGpsLabel = "Aufzeichnung ohne GPS";
        expertSettingsLabel = "Experteneinstellungen";
        serverSettingsLabel = "Servereinstellungen";
        buttonsShortcutsLabel = "Buttons/Shortcuts";
        loginLabel = "Anmelden";
        logoutLabel = "Abmelden";
        notLoggedInLabel = "nicht angemeldet.";
        loggedInAsLabel = "angemeldet als";
        userDataLabel = "Benutzerdaten";
        userNameLabel = "Benutzername";
        pleaseGiveUserNameLabel = "Bitte Benutzernamen angeben.";
        passwordLabel = "Passwort";
        passwordSentLabel = "Passwort gesendet.";
        dataLabel = "Daten";
        configurationLabel = "Konfiguration";
        configurePageLabel = "Seite konfigurieren";
        mapLabel = "Karte";
        mapOptionsLabel = "Karteneinstellungen";
        mapTypeLabel = "Kartentyp";
        lineWidthLabel = "Linienbreite";
        pointSizeLabel = "Punktgr\u00f6\u00dfe";
        srtm3PointsLabel = "SRTM3 Punkte";
        useElevationDataLabel = "H\u00f6hendaten verwenden";
        useBarometerLabel = "Barometer verwenden";
        externalSdCardLabel = "Externe SD-Karte";
        satellitesLabel = "Satelliten";
        dataFieldLabel = "Datenfeld";
        dataFieldsLabel = "Datenfelder";
        fieldsLabel = "Felder";
        pauseLabel = "Pause";
        heartRateLabel = "Herzfrequenz";
        heartRateSensorLabel = "Herzfrequenzsensor";
        powerLabel = "Leistung";
        powerSensorLabel = "Leistungssensor";
        cadenceLabel = "Trittfrequenz";
        colorLabel = "Farbe";
        colorsLabel = "Farben";
        volumeLabel = "Lautst\u00e4rke";
        nextPageLabel = "Seite vor";
        previousPageLabel = "Seite zur\u00fcck";
        courseLabel = "Route";
        coursesLabel = "Routen";
        courseFoundLabel = "Route gefunden";
        courseLostLabel = "Route verloren";
        loadTrackLabel = "Track laden";
        generalLabel = "Allgemein";
        gpsLabel = "GPS";
        gpsAvailableLabel = "GPS-Signal verf\u00fcgbar";
        gpsLostLabel = "GPS-Signal verloren";
        waitForGpsLabel = "Warten auf GPS-Signal";
        noGpsLabel = "Kein GPS-Signal";
        recordingStartsWhenGpsLabel = "Die Aufnahme startet sobald GPS verf\u00fcgbar ist.";
        waypointLabel = "Waypoint";
        waypointsLabel = "Waypoints";
        storeAsWaypointLabel = "als Waypoint speichern";
        temperatureLabel = "Temperatur";
        tracksLabel = "Tracks";
        lapLabel = "Zwischenzeit";
        timeLabel = "Zeit";
        timeIntervalLabel = "Zeitintervall";
        distanceLabel = "Distanz";
        totalDistanceLabel = "Distanz";
        distanceToLastPointLabel = "Distanz zum letzten Punkt";
        speedLabel = "Geschwindigkeit";
        elevationProfileLabel = "H\u00f6henprofil";
        elevationDataLabel = "H\u00f6hendaten";
        altitudeLabel = "H\u00f6he";
        altitudeComputationLabel = "H\u00f6henberechnung";
        totalAscentLabel = "Aufstieg";
        ascentFilterLabel = "Aufstiegsfilter";
        distanceIntervalLabel = "Distanzintervall";
        ascentIntervalLabel = "Aufstiegsintervall";
        ascentLimitLabel = "Aufstiegslimit";
        addressLabel = "Adresse";
        streetLabel = "Stra\u00dfe";
        cityLabel = "Stadt";
        calibrationLabel = "Kalibrierung";
        adjustAltitudeLabel = "Aktuelle H\u00f6he festlegen";
        finishTrackLabel = "Track beenden";
        discardTrackLabel = "Track verwerfen";
        resumeTrackLabel = "Track fortsetzen";
        resumeRecordingLabel = "Aufzeichnung fortsetzen";
        startRecordingLabel = "Aufzeichnung starten";
        recordingStartsLabel = "Aufzeichnung startet";
        startTrackWhenMovingLabel = "Aufzeichnung bei Bewegung automatisch starten";
        closeAppLabel = "App schlie\u00dfen";
        movementDetectedLabel = "Bewegung erkannt";
        uploadLabel = "Hochladen";
        exitSTracksLabel = "Exit sTracks";
        exitQuestionLabel = "Die Anwendung beenden ?";
        restartBtServiceLabel = "BT-Service neu starten";
        clearHistoryLabel = "Verlauf l\u00f6schen";
        // Starting each note from the empty string matters here. Without this reset, the += lines
        // would append the new text to the note left over from an earlier call, and the note would
        // grow with every language switch.
        recordingContinuesNote = "";
        recordingContinuesNote += "Die laufende Aufzeichnung ";
        recordingContinuesNote += "wird im Hintergrund fortgesetzt.";
        recordingContinuesBackgroundNote = "";
        recordingContinuesBackgroundNote += "Die laufende Aufzeichnung ";
        recordingContinuesBackgroundNote += "wird fortgesetzt. Dazu werden ";
        recordingContinuesBackgroundNote += "Standortdaten im Hintergrund erfasst. ";

        // Every piece except the last ends with a space, so the concatenated sentence keeps its
        // word breaks.
        recordingStoppedNote = "";
        recordingStoppedNote += "Die aktuelle Aufzeichnung wurde gestoppt. ";
        recordingStoppedNote += "Wenn die App jetzt beendet wird, muss sie ";
        recordingStoppedNote += "bei Fortsetzung der Tour manuell neu ";
        recordingStoppedNote += "gestartet werden.";
        noActiveRecordingLabel = "Keine laufende Aufzeichnung.";
        timeoutLabel = "Ausschaltzeit";
        brightnessLabel = "Helligkeit";
        sensorsLabel = "Sensoren";
        birthDateLabel = "Geburtsdatum";
        // The German body and heart-rate labels carry their units inside the text; the English
        // labels for the same fields do not.
        bodyHeightLabel = "Gr\u00f6\u00dfe (cm)";
        bodyWeightLabel = "Gewicht (kg)";
        maxHeartrateLabel = "Max-HF (bpm)";
        hrLimitLabel = "HF-Limit";
        descriptionLabel = "Beschreibung";
        
        // This overrides the default set at the top of the method for German only, adding a third
        // entry, Spinning. A later English call resets defaultSports back to the two-entry list.
        defaultSports = "Rennrad@MTB@Spinning@null";
      
      } else
      {
        // Reached for every value of s other than "Deutsch", including names that match no known
        // language.
        dataLabels[ 0] = "None";
        dataLabels[ 1] = "Distance";
        dataLabels[ 2] = "Total Time";
        dataLabels[ 3] = "Breaks";
        dataLabels[ 4] = "Time of Day";
        dataLabels[ 5] = "Date";
        dataLabels[ 6] = "Speed";
        dataLabels[ 7] = decorateTitle( "Speed" );
        dataLabels[ 8] = "Max Speed";
        dataLabels[ 9] = "Altitude";
        dataLabels[10] = "Ascent";
        dataLabels[11] = "Descent";
        dataLabels[12] = "Slope";
        dataLabels[13] = "Max Slope";
        dataLabels[14] = "Min Slope";
        dataLabels[15] = "Latitude";
        dataLabels[16] = "Longitude";
        dataLabels[17] = "Accuracy";
        dataLabels[18] = "Air Pressure";
        dataLabels[19] = "Pressure NN";
        dataLabels[20] = "Heading";
        dataLabels[21] = "Compass";
        dataLabels[22] = "Heart Rate";
        dataLabels[46] = "HRV RR-Interval";
        dataLabels[47] = "HRV SDNN";
        dataLabels[48] = "HRV RMSSD";
        dataLabels[49] = "HRV LN(RMSSD)";
        dataLabels[50] = "HRV PNN50";
        dataLabels[51] = "HRV Score";
        dataLabels[52] = "HRV Time Interval";
        dataLabels[53] = "HRV Artefacts";
        dataLabels[23] = "Min Heart Rate";
        dataLabels[24] = "Max Heart Rate";
        dataLabels[25] = decorateTitle("Heart Rate");
	    dataLabels[44] = "Heart Rate %";
        dataLabels[26] = "Battery";
        dataLabels[27] = "Home Distance";
        dataLabels[28] = "Alt Difference";
        dataLabels[29] = "Torque";
        dataLabels[30] = "Power";
        dataLabels[31] = decorateTitle( "Power" );
        dataLabels[32] = "Max Power";
        dataLabels[61] = "Wheel Speed";
        dataLabels[62] = "Wheel Distance";
        dataLabels[33] = "Cadence";
        dataLabels[34] = decorateTitle( "Cadence" );
        dataLabels[35] = "Max Cadence";
        dataLabels[36] = "Lap Time";
        dataLabels[37] = "Lap Distance";
        dataLabels[38] = "Lap Ascent";
        dataLabels[39] = "Lap Speed";
        dataLabels[40] = "Lap Heart Rate";
        dataLabels[41] = "Lap Power";
        dataLabels[42] = "Lap Cadence";
        
        // The English course entries use the short prefix Crs, where the German texts spell out
        // Route.
        dataLabels[54] = "Crs Total Distance";
        dataLabels[55] = "Crs Remaining Distance";
        dataLabels[56] = "Crs Total Time";
        dataLabels[57] = "Crs Remaining Time";
        dataLabels[58] = "Crs Total Ascent";
        dataLabels[59] = "Crs Remaining Ascent";
        dataLabels[60] = "Crs Dist To Course";
        
        dataLabels[63] = "GPS Altitude";
        dataLabels[64] = "GPS Ascent";
        dataLabels[65] = "GPS Points";
        dataLabels[66] = "GPS Speed";

        
        dataLabels[68] = "SRTM3 Altitude";
        dataLabels[69] = "SRTM3 Ascent";
        dataLabels[70] = "SRTM3 Distance";
        
        dataLabels[71] = "Baro Altitude";
        dataLabels[72] = "Baro Ascent";
        dataLabels[73] = "Calibrations";      
        dataLabels[67] = "GPS Position";
        dataLabels[74] = "User Idle Time";
        
        
        dataLabels[43] = "WEB Extra";
        dataLabels[45] = "Temperature";        
        
	   // Order among these plain assignments does not matter. What matters is that each field read
	   // after the branch is assigned here as well as in the German branch.
	   languageLabel = "Language";
          voiceOutputLabel = "Voice Output";
          metricSystemLabel = "Metric System";
          imperialSystemLabel = "Imperial System";
          appearanceLabel = "Appearance";
          dialogsLabel = "Dialogs";
          disconnectLabel = "Disconnect";
          disconnectDevicesLabel = "disconnect devices";
          menuLabel = "Menu";
          okLabel = "OK";
          offLabel = "off";
          cancelLabel = "Cancel";
          connectionSettingsLabel = "Connection Settings";
          defaultLabel = "Default";
          defaultValuesLabel = "Default Values";
          noneLabel = "None";
          displayLabel = "Display";
          lockDisplayLabel = "Lock Display";
          unlockHintLabel = "Press Volume-Down to unlock.";
          helpLabel = "Help";
          helpPagesLabel = "Help Pages";
          aboutLabel = "About sTracks";
          resetLabel = "Reset";
          notAvailableLabel = "not available";
          noticeLabel = "Notice";
          neverRemindLabel = "never remind again";
          fullVersionOnlyLabel = "only available in full version (sTracks-Pro).";
          settingsLabel = "Settings";
          allSettingsLabel = "All Settings";
          acousticSignalsLabel = "Acoustic Signals";
          silentLabel = "Silent";
          searchLabel = "Search";
          screenOffLabel = "Screen Off";
          dataPagesLabel = "Data Pages";
          recordingLabel = "Recording";
          recordingWithoutGpsLabel = "Recording without GPS";
          expertSettingsLabel = "Expert Settings";
          serverSettingsLabel = "Server Settings";
          buttonsShortcutsLabel = "Buttons/Shortcuts";
          loginLabel = "Login";
          logoutLabel = "Logout";
          notLoggedInLabel = "not logged in.";
          loggedInAsLabel = "logged in as";
          userDataLabel = "User Data";
          userNameLabel = "User Name";
          pleaseGiveUserNameLabel = "Please give a user name.";
          passwordLabel = "Password";
          passwordSentLabel = "Password has been sent.";
          dataLabel = "Data";
          configurationLabel = "Configuration";
          configurePageLabel = "Configure Page";
          mapLabel = "Map";
          mapOptionsLabel = "Map Options";
          mapTypeLabel = "Map Type";
          lineWidthLabel = "Line Width";
          pointSizeLabel = "Point Size";
          useElevationDataLabel = "Use Elevation Data";
          useBarometerLabel = "Use Barometer";
          externalSdCardLabel = "External SD-Card";
          satellitesLabel = "Satellites";
          dataFieldLabel = "Data Field";
          dataFieldsLabel = "Data Fields";
          fieldsLabel = "Fields";
          pauseLabel = "Break";
          heartRateLabel = "Heart Rate";
          heartRateSensorLabel = "Heart Rate Sensor";
          powerLabel = "Power";
          powerSensorLabel = "Power Sensor";
          cadenceLabel = "Cadence";
          colorLabel = "Color";
          colorsLabel = "Colors";
          volumeLabel = "Volume";
          nextPageLabel = "Next Page";
          previousPageLabel = "Previous Page";
          courseLabel = "Course";
          coursesLabel = "Courses";
          courseFoundLabel = "Course Found";
          courseLostLabel = "Course Lost";
          loadTrackLabel = "Load Track";
          generalLabel = "General";
          gpsLabel = "GPS";
          gpsAvailableLabel = "GPS-Signal available";
          gpsLostLabel = "GPS-Signal lost";
          waitForGpsLabel = "Wait for GPS-Signal";
          noGpsLabel = "No GPS Signal";
          waypointLabel = "Waypoint";
          waypointsLabel = "Waypoints";
          srtm3PointsLabel = "SRTM3 Points";
          storeAsWaypointLabel = "store as Waypoint";
          temperatureLabel = "Temperature";
          tracksLabel = "Tracks";
          lapLabel = "Lap";
          timeLabel = "Time";
          timeIntervalLabel = "Time Interval";
          distanceLabel = "Distance";
          totalDistanceLabel = "Total Distance";
          distanceToLastPointLabel = "Distance to Last Point";
          speedLabel = "Speed";
          elevationProfileLabel = "Elevation Profile";
          elevationDataLabel = "Elevation Data";
          altitudeLabel = "Altitude";
          altitudeComputationLabel = "Altitude Computation";
          totalAscentLabel = "Total Ascent";
          ascentFilterLabel = "Ascent Filter";
          distanceIntervalLabel = "Distance Interval";
          ascentIntervalLabel = "Ascent Interval";
          ascentLimitLabel = "Ascent Limit";
          addressLabel = "Address";
          streetLabel = "Street";
          cityLabel = "City";
          calibrationLabel = "Calibration";
          adjustAltitudeLabel = "Adjust Altitude";
          recordingStartsWhenGpsLabel = "Recording starts when GPS is available.";
          finishTrackLabel = "Finish Track";
          discardTrackLabel = "Discard Track";
          resumeTrackLabel = "Resume Track";
          resumeRecordingLabel = "Resume Recording";
          startRecordingLabel = "Start Recording";
          recordingStartsLabel = "Recording starts";
          startTrackWhenMovingLabel = "Start Track when moving";
          closeAppLabel = "Close App";
          movementDetectedLabel = "Movement Detected";
          uploadLabel = "Upload";
          exitSTracksLabel = "Exit sTracks";
          exitQuestionLabel = "You want to finish the app ?";
          restartBtServiceLabel = "restart BT service";
          clearHistoryLabel = "clear history";
          // The note is reset here as well before appending. The English continue note is one
          // piece, while the background variant is built from three.
          recordingContinuesNote = "";
          recordingContinuesNote += "Recording of current track continues.";
          recordingContinuesBackgroundNote = "";
          recordingContinuesBackgroundNote += "Recording of current track continues. ";
          recordingContinuesBackgroundNote += "Location data will be collected ";
          recordingContinuesBackgroundNote += "in background.";

          recordingStoppedNote = "";
          recordingStoppedNote += "Recording has been stopped. ";
          recordingStoppedNote += "If sTracks is closed now it  ";
          recordingStoppedNote += "must be re-started manually ";
          recordingStoppedNote += "to continue the track.";
          noActiveRecordingLabel = "No active recording.";
          timeoutLabel = "Timeout";
          brightnessLabel = "Brightness";
          sensorsLabel = "Sensors";
          birthDateLabel = "Birth Date";
          bodyHeightLabel = "Body Height";
          bodyWeightLabel = "Body Weight";
          maxHeartrateLabel = "Max Heartrate";
          hrLimitLabel = "HR Limit";
          descriptionLabel = "Description"; 
      }
        
      // A default fills a list only when it is empty, so a list the user already has is kept
      // across language changes. For example, with sports empty, a German call stores
      // "Rennrad@MTB@Spinning@null". A later English call leaves that value in place, because
      // sports is no longer empty.
      if ( sports.equals( "" ) ) sports = defaultSports;
      if ( screen.equals( "" ) ) screen = defaultScreen;
      if ( training.equals( "" ) ) training = defaultTraining;
      
// --- set page/button/event labels ---
      pageTitles[0] = dataLabel + "-1";
      // Page titles are built after the branch so they take the new language. In English the first
      // three read Data-1, Data-2 and Data-3, and in German Daten-1, Daten-2 and Daten-3. Titles 3
      // to 8 each copy a single label.
      pageTitles[1] = dataLabel + "-2";
      pageTitles[2] = dataLabel + "-3";
      pageTitles[3] = mapLabel;
      pageTitles[4] = satellitesLabel;
      pageTitles[5] = elevationProfileLabel;
      pageTitles[6] = heartRateLabel;
      pageTitles[7] = powerLabel;
      pageTitles[8] = speedLabel;

      // Button names are fixed strings, the same in both languages; indices 3 to 5 repeat the
      // names used at 0 to 2.
      buttonNames[0] = "LEFT";
      buttonNames[1] = "MIDDLE";
      buttonNames[2] = "RIGHT";
      buttonNames[3] = "LEFT";
      buttonNames[4] = "MIDDLE";
      buttonNames[5] = "RIGHT";
      buttonNames[6] = "Vol +";
      buttonNames[7] = "Vol -";
      buttonNames[8] = "Title (click)";
      buttonNames[9] = "Title (long)";
      buttonNames[10] = "Page (double)";

      // Actions 0 to 16 are filled out of numeric order, 17 entries in all. Some entries copy
      // language labels and follow the switch, while the rest are fixed strings that read the same
      // in both languages.
      actionNames[16] = noneLabel;
      actionNames[ 1] = "EXIT/LAP";
      actionNames[ 0] = "START/STOP";
      actionNames[ 3] = tracksLabel;
      actionNames[ 4] = waypointsLabel;
      actionNames[ 5] = waypointLabel;
      actionNames[ 6] = "HOME";
      actionNames[ 8] = "WWW";
      actionNames[ 7] = calibrationLabel;
      actionNames[ 9] = "Lock Display";
      actionNames[14] = nextPageLabel;
      actionNames[15] = previousPageLabel;
      actionNames[ 2] = "MENU";
      actionNames[10] = "Configure Page";
      actionNames[11] = "Standby";
      actionNames[12] = screenOffLabel;
      actionNames[13] = "Indoor";

      // eventLabels is reached through a class name, so it is a static array shared by every
      // instance and not per-object state. Each call rewrites entries 0 to 15 for every reader.
      sTracksRoot.eventLabels[0] = heartRateSensorLabel;
      sTracksRoot.eventLabels[1] = powerSensorLabel;
      sTracksRoot.eventLabels[2] = movementDetectedLabel;
      sTracksRoot.eventLabels[3] = gpsAvailableLabel;
      sTracksRoot.eventLabels[4] = gpsLostLabel;
      // The two timer events use fixed English text, unlike the neighbouring entries, which copy
      // language labels.
      sTracksRoot.eventLabels[5] = "Timer Start";
      sTracksRoot.eventLabels[6] = "Timer Stop";
      sTracksRoot.eventLabels[7] = lapLabel;
      sTracksRoot.eventLabels[8] = hrLimitLabel;
      sTracksRoot.eventLabels[9] = distanceIntervalLabel;
      sTracksRoot.eventLabels[10] = ascentIntervalLabel;
      // The three ascent limits share one label with a number appended, for example "Ascent Limit
      // 1" in English and "Aufstiegslimit 1" in German.
      sTracksRoot.eventLabels[11] = ascentLimitLabel + " 1";
      sTracksRoot.eventLabels[12] = ascentLimitLabel + " 2";
      sTracksRoot.eventLabels[13] = ascentLimitLabel + " 3";
      sTracksRoot.eventLabels[14] = courseFoundLabel;
      sTracksRoot.eventLabels[15] = courseLostLabel;


      // Called last, after every label, default list and array entry has been written, so anything
      // it reads already holds the new language.
      onLanguageChanged();
    }
    
}
