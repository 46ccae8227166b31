/*
 * Builds, sizes and fills the paged data screens of the activity, and keeps the action buttons and
 * title bar in step with session, sensor and GPS state held in inherited fields. refreshPage is
 * the main redraw: it restyles the buttons and status icons, then switches on currentPage to
 * populateFields and to map, histogram or chart work for that page. initDataLayout inflates a
 * page's field grid, records it in pageContents and wires one InfoTapListener per field.
 * applyColors and populateFields walk that grid in the same row-by-row order as pageFields. The
 * layout arrays are written to shared preferences by saveLayout and restored from defaults by
 * resetLayout and setFieldDefaults.
 */
package com.cyratia.stracks;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.DigitsKeyListener;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyratia.share.activity.LocationDialogListener;
import com.cyratia.share.activity.ViewsDialogListener;
import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.share1.ant.AntSensorSearch;
import com.cyratia.widgets.DataView;
import com.cyratia.widgets.MyScrollView;
import com.cyratia.widgets.MyViewPager;

import app.settings.menu.DialogAction;
import app.settings.menu.FieldButtonListener;
import app.settings.menu.InfoTapListener;
import app.settings.menu.PageChangeListener;
import app.settings.menu.PagerTask;
import app.settings.menu.PagesAdapter;
import app.settings.menu.ServerRequest;
import app.settings.menu.SpeedModeListener;
import app.settings.menu.TextFormat;
import app.settings.menu.UploadAction;

import app.settings.menu.ChartData;

import dialog.ActivityHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Every method here is final, so subclasses of this abstract class inherit the layout, button and
 * field logic as written and cannot override it.
 */
public abstract class sTracksLayout extends sTracksAccount
{
    @Override
    public final void refreshPages()
    {
        lockPager();

        int n = pageCount();

        // With more than two pages the item index is 50 times the page count, a multiple of n: for
        // nine pages it is 450. Jumping without animation means no intermediate pages are shown on
        // the way.
        if (n > 2) {
            viewPager.setCurrentItem(50*n, false);
        } else {
            // With one or two pages the pager goes to item 0, and this branch sets currentPage and
            // redraws the page itself.
            viewPager.setCurrentItem(0, false);

            currentPage = pageTypeAt(0);
            refreshPage();
        }

        viewPager.setVisibility(View.VISIBLE);
        // The adapter is notified only after the pager is visible again, so it rebuilds its pages
        // with the new layout.
        viewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public final void applyBottomMargin(LinearLayout v)
    {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
        lp.bottomMargin = dpToPx(2);
    }

    @Override
    public final void applyFullWeight(TextView v)
    {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
        lp.weight = 1;
    }

    @Override
    public final void applyLeftMargin(View v, int leftMargin)
    {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
        lp.leftMargin = dpToPx(leftMargin);
    }

    @Override
    public final void applySeekBarMargins(SeekBar v)
    {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
        lp.leftMargin   = dpToPx(10);
        lp.topMargin    = dpToPx(10);
        lp.rightMargin  = dpToPx(12);
        lp.bottomMargin = dpToPx(0);
    }

    @Override
    public final void applyButtonMargin(ImageButton v)
    {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
        lp.rightMargin = dpToPx(25);
    }

    @Override
    public final void applyTopMargin(View v, int topMargin)
    {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
        lp.topMargin = dpToPx(topMargin);
    }

    @Override
    public final void updateLapButton()
    {
        // Slot 3 of buttonActions chooses the caption under LAP. Action code 10 shows the current
        // page title instead of a fixed action name, the same rule that updateButtons applies to
        // the left button.
        String caption = actionNames[buttonActions[3]];
        if (buttonActions[3] == 10) caption = pageTitles[currentPage];
        // Both lines use the same grey, unlike the coloured labels that updateButtons draws.
        setButtonText(actionButton1, 0xff777777, "LAP", 0xff777777, caption);
    }

    @Override
    public final void updateStopButton()
    {
        // Same pattern as updateLapButton, with the caption taken from slot 5 of buttonActions and
        // shown under STOP.
        String caption = actionNames[buttonActions[5]];
        if (buttonActions[5] == 10) caption = pageTitles[currentPage];
        setButtonText(actionButton3, 0xff777777, "STOP", 0xff777777, caption);
    }

    @Override
    public final void setMapType(String type)
    {
        log("set_map_type: " + type);

        // The type is stored before it is applied, so mapType still records the choice when
        // mapOverlay does not exist yet and the method returns below.
        mapType = type;

        mapView.setMapType(mapType);

        if (mapOverlay == null) return;

        // On a dark map style the track is drawn yellow and markers white so they stand out. On
        // other styles the configured trackColor and defaultMarkerColor are restored.
        if (mapView.isDarkStyle()) {
            mapOverlay.trackColor = 0xFFFFFF00;
            mapOverlay.markerColor = 0xFFFFFFFF;
        } else {
            mapOverlay.trackColor = trackColor;
            mapOverlay.markerColor = defaultMarkerColor;
        }
    }

    @Override
    public final void hideProgressMessage()
    {
        // The progressShown flag makes this method idempotent. It pairs with showProgressMessage,
        // which sets the flag.
        if (!progressShown) return;

        progressShown = false;

        // The bar is reset to 0 and the status icons redrawn before the overlay is hidden, so the
        // title bar is current when the overlay disappears.
        titleProgress.setProgress(0);
        updateStatusIcons();

        getWindow();

        progressOverlay.setVisibility(View.GONE);
    }

    @Override
    public final void lockPager()
    {
        // Returns early when already locked, so the PagerTask is posted at most once per change of
        // state.
        if (viewPager.locked) return;

        viewPager.locked = true;
        // The map overlay keeps its own copy of the lock state, and it is set together with the
        // pager's flag so the two stay equal.
        mapOverlay.pagerLocked = true;

        // The task is posted to the handler rather than run now, so it executes after this call
        // and the current UI event have finished.
        handler.post(new PagerTask(this, 3));
    }

    @Override
    public final void unlockPager()
    {
        if (!viewPager.locked) {
            return;
        }

        // Mirrors lockPager: both flags are cleared together and a PagerTask with code 2 is posted
        // to run later.
        viewPager.locked = false;
        mapOverlay.pagerLocked = false;

        handler.post(new PagerTask(this, 2));

        showMessage("Pager locked.", false);
    }

    @Override
    public final void updateButtons()
    {
        // Nothing is redrawn while updatesSuspended is set. Callers that suspend updates must
        // redraw the buttons themselves once updates resume.
        if (updatesSuspended) return;

        // --- left button ---
        {
            // The small lower line shows the action assigned to slot 3, or the page title for
            // action code 10.
            String caption = actionNames[buttonActions[3]];
            if (buttonActions[3] == 10) caption = pageTitles[currentPage];

            String text;
            int    color1;

            // State decides the large upper label. Recording mode shows recordingLabel with " -"
            // and a Reset caption. A running session shows LAP in blue, a paused one FINISH in
            // red, and no session EXIT in red.
            if (recordingMode) {
                text = recordingLabel + " -";
                caption = "Reset";
                color1 = 0xffa00000;
            } else if (sessionActive) {
                if (sessionRunning) {
                    text = "LAP";
                    color1 = 0xff0000a0;
                } else {
                    text = "FINISH";
                    color1 = 0xffa00000;
                }
            } else {
                text = "EXIT";
                color1 = 0xffa00000;
            }

            setButtonText(actionButton1, color1, text, 0xff111111, caption);
        }

        // --- middle button ---
        {
            // The middle button shows two actions, slots 1 and 4, as its two lines instead of a
            // fixed word.
            String caption1 = actionNames[buttonActions[1]];
            String caption2 = actionNames[buttonActions[4]];
            if (buttonActions[4] == 10) {
                caption2 = pageTitles[currentPage];
                // Only the page-title caption is cut to 12 characters. A 15-character title
                // becomes its first 12, which also keeps it at the 0.66 text scale in
                // setButtonText, since only captions longer than 12 get the smaller 0.5 scale.
                if (caption2.length() > 12) caption2 = caption2.substring(0, 12);
            }

            // In recording mode both lines are replaced by the OK label and middleCaption,
            // whatever actions are assigned.
            if (recordingMode) {
                caption1 = okLabel;
                caption2 = middleCaption;
            }

            int color1 = 0xff111111;
            int color2 = 0xff0000a0;
            setButtonText(actionButton2, color1, caption1, color2, caption2);
        }

        // --- right button ---
        {
            String caption = actionNames[buttonActions[5]];
            if (buttonActions[5] == 10) caption = pageTitles[currentPage];

            String text;
            int    color1;

            // The right button is green for START and for the " +" step of recording mode, and red
            // for STOP. Its colour depends only on recordingMode and sessionRunning, not on
            // sessionActive.
            if (recordingMode) {
                text = recordingLabel + " +";
                caption = plusCaption;
                color1 = 0xff008020;
            } else if (sessionRunning) {
                text = "STOP";
                color1 = 0xffa00000;
            } else {
                text = "START";
                color1 = 0xff008020;
            }

            setButtonText(actionButton3, color1, text, 0xff111111, caption);
        }
    }

    @Override
    public final void refreshPage()
    {
        // Both guards must pass: updates are not suspended, and the layout has been built.
        if (updatesSuspended) return;
        if (!layoutReady) return;

        // These references are cleared so that only the case for the current page can set them
        // again. resizeChart and updateCompassView return at once when theirs is null, so they
        // cannot act on views of a page that is no longer shown.
        chartView = null;
        chartScrollView = null;
        compassView = null;

        // Buttons are redrawn first, because the page-title captions depend on the currentPage
        // being shown.
        updateButtons();

        if (mapView != null) {
            // The map view is told whether the map page, type 3, is the one on screen.
            mapView.onMapPage = (currentPage == 3);
        }

        // In replay mode the title bar keeps whatever it shows and is not overwritten from live
        // state here.
        if (!replayMode) {
            updateStatusIcons();
        }

        switch (currentPage) {
            case 0:
                populateFields(0);
                break;

            case 1:
                populateFields(1);
                break;

            case 2:
                populateFields(2);
                break;

            case 3: {
                populateFields(3);

                // With a map style other than 0 the fields are still populated, but the icon
                // tinting and bearing updates below are skipped.
                if (mapStyle != 0) break;

                // Icons are tinted black on a dark map style and dark grey, 80 per channel, on a
                // light one. createTintedBitmap puts these values straight into every pixel's
                // colour.
                int symbolColor = 0;
                if (!mapView.isDarkStyle()) {
                    symbolColor = 80;
                }

                getResources();

                // The check icon gets an alpha factor of 2.5, so its partly transparent pixels
                // become up to 2.5 times more opaque, capped at full opacity.
                checkIcon.setImageBitmap(createTintedBitmap(R.drawable.ic_check_gray_48, symbolColor, symbolColor, symbolColor, 2.5f));
                backIcon.setImageBitmap(createTintedBitmap(R.drawable.ic_back_gray_48, symbolColor, symbolColor, symbolColor, 1));

                // The next icon turns red, 230 in the red channel only, while mapView marks it as
                // highlighted.
                if (mapView.nextHighlighted) {
                    nextIcon.setImageBitmap(createTintedBitmap(R.drawable.ic_next_gray_48, 230, 0, 0, 1));
                } else {
                    nextIcon.setImageBitmap(createTintedBitmap(R.drawable.ic_next_gray_48, symbolColor, symbolColor, symbolColor, 1));
                }

                addIcon.setImageBitmap(createTintedBitmap(R.drawable.ic_add_gray_48, symbolColor, symbolColor, symbolColor, 1));

                // A locked pager shows a tinted settings icon. An unlocked pager shows the plain
                // back-and-forward drawable, untinted.
                if (viewPager.locked) {
                    lockButton.setImageBitmap(createTintedBitmap(R.drawable.ic_settings_gray_48, symbolColor, symbolColor, symbolColor, 1));
                } else {
                    lockButton.setImageDrawable(getDrawable(R.drawable.ic_back_forward_gray_48));
                }

                // The mode button icon follows compassMode 0, 1 or 2. Any other value leaves the
                // previous icon.
                if (compassMode == 0) {
                    modeButton.setImageBitmap(createTintedBitmap(R.drawable.ic_gps_gray_48, symbolColor, symbolColor, symbolColor, 1));
                } else if (compassMode == 1) {
                    modeButton.setImageBitmap(createTintedBitmap(R.drawable.ic_gps_drift, symbolColor, symbolColor, symbolColor, 1));
                } else if (compassMode == 2) {
                    modeButton.setImageBitmap(createTintedBitmap(R.drawable.ic_gps_fixed, symbolColor, symbolColor, symbolColor, 1));
                }

                // In mode 2 the bearing is left as the compass sets it. In mode 1 with the pager
                // locked the map takes the last compassBearing. Every other case resets it to
                // north. Each update is made only when mapView.rotationMode is 0.
                if (compassMode != 2) {
                    if (viewPager.locked && compassMode == 1) {
                        if (mapView.rotationMode == 0) {
                            mapView.bearing = (float) compassBearing;
                        }
                    } else {
                        if (mapView.rotationMode == 0) {
                            mapView.bearing = 0;
                        }
                    }
                }
                break;
            }

            case 4: {
                populateFields(4);
                // The top histogram always shows satellites of type 1, labelled GPS.
                updateHistogram(topChart, topSpeedMaxLabel, topSpeedMaxMinLabel, "GPS", 1);

                // prefer Galileo if any satellite reports it, otherwise GLONASS
                if (constellation == -1) {
                    // The loop runs only while constellation is -1. Once a value is chosen it
                    // stays for later refreshes, even if the satellite list changes.
                    for (int i = 0; i < satelliteCount; i++) {
                        if (satelliteTypes[i] != 6) continue;
                        constellation = 6;
                        break;
                    }
                }

                // If no satellite has type 6 the choice falls back to code 3, so the bottom
                // histogram always has a concrete type.
                if (constellation == -1) constellation = 3;

                String name = "";
                // Maps the type code to the histogram title. A code outside 0 to 6 leaves the
                // title empty. Code 0 shows every type, because updateHistogram filters only when
                // the mask is above 0.
                switch (constellation)
                {
                    case 0: name = "ALL";        break;
                    case 1: name = "GPS";        break;
                    case 2: name = "SBAS";       break;
                    case 3: name = "ГЛОНАСС";    break;
                    case 4: name = "QZSS";       break;
                    case 5: name = "Beidou";     break;
                    case 6: name = "Galileo";    break;
                }

                updateHistogram(bottomChart, bottomSpeedMaxLabel, bottomSpeedMaxMinLabel, name, constellation);
                break;
            }

            case 5: {
                chartView = (LineChartView)profilePage.findViewById(R.id.line_chart);
                chartSourceView = (TextView)profilePage.findViewById(R.id.source);

                String title = elevationProfileLabel;
                // The title names the altitude source: -1 for all sources, then 0, 1 and 2 for the
                // three single sources.
                if (altitudeSource == -1) title += "  (all)"; else
                if (altitudeSource ==  0) title += "  (gps)"; else
                if (altitudeSource ==  1) title += "  (srtm3)"; else
                if (altitudeSource ==  2) title += "  (baro)";
                chartSourceView.setText(title);
                // Fill is cleared on the three altitude series first, so only the selected source
                // keeps a semi-transparent white fill (alpha 0x80). No series is filled when all
                // sources are shown.
                for (int i = 0; i < 3; i++) {
                    chartView.series.get(i).fillColor = 0;
                }
                if (altitudeSource != -1) {
                    chartView.series.get(altitudeSource).fillColor = 0x80FFFFFF;
                }

                // Series 0 to 2 are visible when they are the selected source or when
                // altitudeSource is -1. Series 3 is visible in every case.
                chartView.series.get(0).visible = altitudeSource == 0 || altitudeSource == -1;
                chartView.series.get(1).visible = altitudeSource == 1 || altitudeSource == -1;
                chartView.series.get(2).visible = altitudeSource == 2 || altitudeSource == -1;
                chartView.series.get(3).visible = true;

                chartView.invalidate();

                // The scroll view is stored so resizeChart can enable or disable scrolling of this
                // chart.
                chartScrollView = (MyScrollView)profilePage.findViewById(R.id.scroll);

                populateFields(5);
                break;
            }

            case 6:
                // The tempo, heart-rate and speed pages use the same pattern: chart, source label
                // and scroll view are looked up in that page's own view, then its fields are
                // filled.
                chartView = (LineChartView)tempoPage.findViewById(R.id.line_chart);
                chartSourceView = (TextView)tempoPage.findViewById(R.id.source);
                chartView.invalidate();

                chartScrollView = (MyScrollView)tempoPage.findViewById(R.id.scroll);

                populateFields(6);
                break;

            case 7:
                chartView = (LineChartView)heartRatePage.findViewById(R.id.line_chart);
                chartSourceView = (TextView)heartRatePage.findViewById(R.id.source);
                chartView.invalidate();

                chartScrollView = (MyScrollView)heartRatePage.findViewById(R.id.scroll);

                populateFields(7);
                break;

            case 8:
                chartView = (LineChartView)speedPage.findViewById(R.id.line_chart);
                chartSourceView = (TextView)speedPage.findViewById(R.id.source);
                chartView.invalidate();

                chartScrollView = (MyScrollView)speedPage.findViewById(R.id.scroll);

                populateFields(8);
                break;
        }
    }

    /**
     * @param page int
     */
    @Override
    public final void handleAction(int page)
    {
        // No action runs while the screen is locked.
        if (screenLocked) return;

        int action = buttonActions[page];
        // The left button reads FINISH while a session is paused: it finishes as action 1 does.
        if (page == 0 && sessionActive && !sessionRunning) action = 1;

        switch (action)
        {
            case 0:
                // Exiting during a running session asks for confirmation first. Otherwise the app
                // exits directly.
                if (sessionRunning) {
                    confirmExit();
                } else {
                    exitApp();
                }
                break;

            case 1:
                // The first press of this action stops a running session. The next press, on a
                // stopped but still active session, opens the finish dialog.
                if (sessionRunning) {
                    stopSession(0);
                } else
                if (sessionActive) {
                    sessionRunning = false;
                    // The pending location is taken and cleared, so it is handed to this one
                    // dialog only.
                    Location location = pendingLocation;
                    pendingLocation = null;
                    // The status bar shows an upload of this session only.
                    uploadTask = null;

                    // Tracks with fewer than 10 points get only a confirm dialog. Larger tracks
                    // get the full upload form below.
                    if (pointCount < 10) {
                        ActivityHelper ah = new ActivityHelper(this, finishTrackLabel);
                        ah.message = activityName;
                        ah.setPositiveButton(okLabel, new DialogAction(this, 1));
                        ah.setNegativeButton(cancelLabel, new LocationDialogListener(this, location, 8));
                        ah.show(false);
                    } else {
                        ActivityHelper h = new ActivityHelper(this, finishTrackLabel);
                        View v = h.setLayout(R.layout.post_activity);

                        // title
                        TextView t1 = (TextView)v.findViewById(R.id.title);
                        t1.setText(uploadLabel);

                        // activity name
                        EditText e1 = (EditText)v.findViewById(R.id.activity_name);
                        e1.setText(activityName);

                        // notes
                        TextView t2 = (TextView)v.findViewById(R.id.notes);
                        t2.setText(descriptionLabel);
                        EditText e2 = (EditText)v.findViewById(R.id.notes_text);
                        e2.requestFocus();

                        // Strava user
                        final EditText e3 = (EditText)v.findViewById(R.id.strava_user);
                        // The user name field is filled with the part of userEmail before the
                        // first '@', or with the whole string when there is no '@'.
                        int i = userEmail.indexOf("@");
                        if (i == -1) i = userEmail.length();
                        String credentials = userEmail.substring(0, i);
                        e3.setText(credentials);
                        e3.setSelection(credentials.length());

                        // Each field button gets a FieldButtonListener bound to its own field:
                        // mode 0 for the user name field, and mode 1 below for the password field.
                        ImageButton b1 = (ImageButton)v.findViewById(R.id.error_button);
                        b1.setOnClickListener(new FieldButtonListener(this, e3, 0));

                        // Strava password
                        final EditText e4 = (EditText)v.findViewById(R.id.strava_pasw);
                        // The password field starts empty with the cursor at 0, so no stored
                        // password is shown.
                        e4.setText("");
                        e4.setSelection(0);
                        ImageButton b2 = (ImageButton)v.findViewById(R.id.password_button);

                        // password button
                        b2.setOnClickListener(new FieldButtonListener(this, e4, 1));

                        // upload to sTracks
                        final CheckBox c1 = h.findCheckBox(R.id.store1);
                        c1.setText("  sTracks (" + stracksUser + ")");
                        // Both upload boxes start unchecked, so nothing is uploaded unless the
                        // user opts in.
                        c1.setChecked(false);

                        // upload to Strava
                        final CheckBox c2 = h.findCheckBox(R.id.store2);
                        if (stravaUser.equals("")) {
                            c2.setText("  Strava");
                        } else {
                            c2.setText("  Strava  (" + stravaUser + ")");
                        }
                        c2.setChecked(false);

                        // Without an stracksUser its box is hidden. Only when that user exists is
                        // the second box hidden for an empty stravaToken, so both boxes can never
                        // be hidden together.
                        if (stracksUser.equals("")) {
                            c1.setVisibility(View.GONE);
                        } else
                        if (stravaToken.equals("")) {
                            c2.setVisibility(View.GONE);
                        }

                        // UploadAction receives both boxes and all four text fields and reads them
                        // when OK is pressed.
                        h.setPositiveButton(okLabel, new UploadAction(this, c1, c2, e3, e4, e1, e2));
                        h.setNegativeButton(cancelLabel, new DialogAction(this, 2));
                        h.show(true);
                        break;
                    }
                } else {
                    // With no active session this action opens the track list.
                    showTrackList();
                }
                break;

            case 2:
                actionMenu.show();
                break;

            case 3:
                openSettings();
                break;

            case 5:
                // The new waypoint's name is built from the current waypointCount, and true is
                // passed as the second argument.
                addWaypoint("Waypoint " + waypointCount, true);
                break;

            case 7:
                openFiles();
                break;

            case 8: {
                // The address is built from stracksHost and stracksUser and opened by openUrl.
                String nick = "http://" + stracksHost + "/biking/" + stracksUser;
                openUrl(nick);
                break;
            }

            case 9: {
                // Locking the display needs a confirmation. DialogAction with code 4 runs on OK,
                // and cancel does nothing.
                ActivityHelper h = new ActivityHelper(this, lockDisplayLabel);
                h.message = unlockHintLabel;
                h.setPositiveButton(okLabel, new DialogAction(this, 4));
                h.setNegativeButton(cancelLabel, null);
                h.show(false);
                break;
            }

            case 10:
                // Toggles recording mode. Both methods below return early when the mode is already
                // set.
                if (recordingMode) {
                    stopRecording();
                } else {
                    startRecording();
                }
                break;

            case 11:
                if (sessionActive) {
                    resumeLastTrack();
                } else {
                    showTrackList();
                }
                break;

            case 12:
                // Toggles the progress overlay: a second press hides the message that the first
                // press showed.
                if (progressShown) {
                    // close if open
                    hideProgressMessage();
                } else {
                    showProgressMessage(legendMessage);
                }
                break;

            case 13: {
                // The indoor dialog opens only when no session is active. Otherwise the action
                // does nothing.
                if (sessionActive) break;

                String symbol = " " + indoorMessage;
                // indoorSpeed is reset to 25 each time, so the speed field starts at 25 formatted
                // with one decimal, not at the last value used.
                indoorSpeed = 25;
                ActivityHelper ih = new ActivityHelper(this, "Indoor Recording");
                ih.message = symbol;
                setHelpFile(ih, "indoor.html");

                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.HORIZONTAL);

                TextView label1 = ih.createTextView();
                label1.setTextSize(18);
                label1.setText("Speed   ");

                EditText speed1 = ih.createEditText();
                speed1.setTextSize(18);
                speed1.setKeyListener(new DigitsKeyListener());
                String speedStr1 = format("%.1f", indoorSpeed);
                speed1.setText(speedStr1);
                speed1.setSelection(speedStr1.length());

                TextView label2 = ih.createTextView();
                label2.setTextSize(18);
                label2.setText("  km/h");

                ll.addView(speed1);
                applyLeftMargin(speed1, 50);
                ll.addView(label2);

                // The speed row starts hidden. SpeedModeListener gets the row and shows or hides
                // it as the radio choice changes.
                ll.setVisibility(View.GONE);

                ((LinearLayout.LayoutParams) speed1.getLayoutParams()).width = dpToPx(100);

                RadioButton speedSensor = ih.createRadioButton();
                speedSensor.setText("   Speed Sensor");
                // The buttons get fixed ids 1 and 2, so group.check(1) below can select the
                // speed-sensor option by id.
                speedSensor.setId(1);

                RadioButton fixedSpeed = ih.createRadioButton();
                fixedSpeed.setText("   Fixed Speed");
                fixedSpeed.setId(2);

                RadioGroup group = new RadioGroup(this);
                group.addView(speedSensor);
                group.addView(fixedSpeed);
                group.setOnCheckedChangeListener(new SpeedModeListener(ll));

                // check is called after the listener is attached, so the listener sees the initial
                // choice.
                group.check(1);

                ih.addView(group);
                ih.addView(ll);

                ih.setContentPadding(10, 10, 10, 10);
                // ViewsDialogListener gets the group and speed field and reads the chosen mode and
                // speed when START is pressed.
                ih.setPositiveButton("START", new ViewsDialogListener(this, group, speed1, 4, false));
                ih.setNegativeButton(cancelLabel, null);
                ih.show(false);
                break;
            }

            case 14:
                // Codes 14 and 15 step the pager one item forward or back, with animation.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                break;

            case 15:
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                break;
        }
    }

    /**
     * Draws one or two lines on a button. The upper line gets color1 at full size, and the
     * optional lower line gets color2 at reduced size.
     */
    public final void setButtonText(Button b, int color1, String caption1, int color2, String caption2)
    {
        b.setTextColor(color1);
        // Compound drawables are removed, so no icon from an earlier use stays on the button.
        b.setCompoundDrawables(null, null, null, null);

        // An empty second caption gives a plain one-line button with no spans.
        if (caption2.equals("")) {
            b.setText(caption1);
            return;
        }

        // The noneLabel caption is shown as "---".
        if (caption2.equals(noneLabel)) {
            caption2 = "---";
        }

        String buttonText = caption1 + "\n" + caption2;

        SpannableString line = new SpannableString(buttonText);

        // The lower line is drawn at 0.66 scale, or 0.5 when it is longer than 12 characters.
        float smallTextSize = 0.66f;
        if (caption2.length() > 12) {
            smallTextSize = 0.5f;
        }

        // The spans start at caption1.length(), so they cover the newline and the second caption.
        // For "LAP" over "Settings" the text is 12 characters long and the spans run from 3 to 12.
        line.setSpan(new RelativeSizeSpan(smallTextSize), caption1.length(), buttonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.setSpan(new ForegroundColorSpan(color2), caption1.length(), buttonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        b.setText(line);
    }

    public final void updateCompassView()
    {
        // Runs only while a compass field is registered, which populateFields does for field code
        // 21 on the page being shown.
        DataView cv = compassView;
        if (cv == null) return;

        cv.screenWidth = screenWidth;

        cv.label = dataLabels[21] + format("  %5.1f", heading)
                + Html.fromHtml("&deg;", Html.FROM_HTML_MODE_LEGACY).toString();
        cv.setContentDescription(cv.label);

        // the scale string advances one character per 3.75 degrees (96 steps per turn)
        double angle = heading;
        // heading must not be negative, since the step index starts the substring. For heading
        // 100, index is 26, stepIndex 26 and compassOffset (100 − 97.5) / 3.75 ≈ 0.67. Heading 360
        // gives index 96 and wraps to step 0.
        int index = (int)(angle / 3.75);
        int stepIndex = index % 96;

        cv.compassOffset = (angle - index * 3.75) / 3.75;
        // A 23-character window starting at stepIndex is shown. For stepIndex 95 this reads up to
        // index 118, so compassScale must be at least 118 characters long.
        cv.value = compassScale.substring(stepIndex, stepIndex + 23);

        cv.invalidate();
    }

    public final Bitmap createTintedBitmap(int drawableRes, int red, int green, int blue, float alpha)
    {
        // Returns a new ARGB_8888 bitmap of the same size as the resource, decoded fresh on every
        // call.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableRes);

        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        Paint resultPaint = new Paint();

        // The matrix ignores the source colour: each output channel is the fixed red, green or
        // blue value, and alpha is the source alpha times the factor. The icon keeps its shape and
        // takes one flat colour. With a factor of 2.5, alpha 100 becomes 250 and alpha 120 is
        // capped at 255.
        float matrix[] = {
                0,0,0, 0, red,
                0,0,0, 0, green,
                0,0,0, 0, blue,
                0,0,0, alpha,  0,
        };

        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(new ColorMatrix(matrix));
        resultPaint.setColorFilter(colorMatrixColorFilter);

        canvas.drawBitmap(bitmap, 0, 0, resultPaint);

        return resultBitmap;
    }

    @SuppressWarnings("deprecation")
    public final void initDataLayout(int page)
    {
        log(format("layout_data_init(%d)", page));

        // The pager height is worked out once and cached. Later calls reuse it until pagerHeight
        // is set back to 0.
        if (pagerHeight == 0) {
            int h1 = 0;

            if (viewPager != null) {
                // The measured height is used only when it is positive. Otherwise the computed
                // height below is used.
                viewPager.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));

                h1 = viewPager.getMeasuredHeight();
            }

            // Estimated height: the screen height minus the status bar, title bar, button row and
            // bottom line, with the dp sizes converted to pixels.
            int h2 = screenHeight
                - statusBarHeight
                - dpToPx(titleHeight)
                - dpToPx(buttonHeight);
            h2 -= bottomLineHeight;

            int flags = rootView.getSystemUiVisibility();
            // When the navigation bar is hidden, the whole screen height is used and all the
            // subtractions above are dropped.
            if ((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                // navigation bar hidden
                h2 = screenHeight;
            }

            // In multi-window mode, on Android N and later, the status bar height is added back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isInMultiWindowMode()) {
                    h2 += statusBarHeight;
                }
            }

            int h = h1 > 0 ? h1 : h2;

            log("");
            log("MEASURED  HEIGHT: " + h1);
            log("COMPUTED  HEIGHT: " + h2);

            pagerHeight = h;

            log("");
            log("COMPUTE VIEW_PAGER_HEIGHT");
            log("height = " + pagerHeight);
        }

        View[] varray = pages;

        LinearLayout src;
        LinearLayout dst;

        // Pages 3 and above get a six-row field grid inside the view with id container, so the
        // rest of the page stays in place. Lower pages have their root content replaced. Only
        // codes 0 to 4 have a layout for the upper pages, and 0 to 12 for the lower ones.
        if (page >= 3) {
            int layoutRes = 0;
            switch (pageLayouts[page])
            {
                case 0:
                    layoutRes = R.layout.fields_6_1_1;
                    break;
                case 1:
                    layoutRes = R.layout.fields_6_1_1_1;
                    break;
                case 2:
                    layoutRes = R.layout.fields_6_1_1_1_1;
                    break;
                case 3:
                    layoutRes = R.layout.fields_6_1_1_1_1_1;
                    break;
                case 4:
                    layoutRes = R.layout.fields_6_1_1_2;
                    break;
            }

            dst = (LinearLayout)layoutInflater.inflate(layoutRes, null);
            src = (LinearLayout)varray[page].findViewById(R.id.container);
        } else {
            int layoutRes = 0;
            switch (pageLayouts[page])
            {
                case  0: layoutRes = R.layout.v_5_1_1_1_1_1_1_1_1_1; break;
                case  1: layoutRes = R.layout.v_5_5_5_5_5_5_5_5;     break;
                case  2: layoutRes = R.layout.v_1_1;                 break;
                case  3: layoutRes = R.layout.v_1_1_1;               break;
                case  4: layoutRes = R.layout.v_1_1_1_1;             break;
                case  5: layoutRes = R.layout.v_1_5_5_5_5;           break;
                case  6: layoutRes = R.layout.v_5_5_5_5;             break;
                case  7: layoutRes = R.layout.v_5_5_5_5_5_5;         break;
                case  8: layoutRes = R.layout.v_1_5_5_5_5_5_5;       break;
                case  9: layoutRes = R.layout.v_5_5_5_5_5_5_5_5_5_5; break;
                case 10: layoutRes = R.layout.v_figure_8_menus;      break;
                case 11: layoutRes = R.layout.v_figure_8_data;       break;
                case 12: layoutRes = R.layout.v_figure_8_labels;     break;
            }

            dst = (LinearLayout)layoutInflater.inflate(layoutRes, null);
            src = (LinearLayout)varray[page];
        }

        // The inflated grid is recorded per page. applyColors and populateFields return without
        // work while this entry is null.
        pageContents[page] = dst;

        // Old content is removed before the new grid is added, so repeated calls do not stack
        // grids.
        src.removeAllViews();
        src.addView(dst);

        ViewGroup.LayoutParams lp = dst.getLayoutParams();
        lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        int pw = dpToPx(3.5f);
        // The usable height leaves 3.5 dp free for the border.
        int height = pagerHeight - pw;

        // row heights: equal share of the height, the remainder spread over the first rows
        int count = dst.getChildCount();
        // The layout needs at least one row, since the height is divided by the row count.
        int size1 = height / count;
        // Example: a height of 1000 over 7 rows gives 142 per row with 6 left over, so the first
        // six rows get 143 and the last row 142.
        int size2 = height - size1 * count;

        int border = fieldBorder;
        if (page >= 3) {
            // these pages divide the height into 6 rows
            size1 = height / 6;
            size2 = height - size1 * 6;
        }

        for (int i = 0; i < count; i++) {
            // Each row loses fieldMargin to spacing and gains one pixel from the remainder if it
            // is among the first rows. Every row but the last also gains the border width.
            rowHeights[i] = size1 - fieldMargin;

            if (i < size2) rowHeights[i]++;

            if (i < count - 1) {
                rowHeights[i] += border;
            }
        }

        int activityField = 0; // text fields are numbered consecutively

        for (int i = 0; i < count; i++) {
            ViewGroup row = (LinearLayout)dst.getChildAt(i);

            int rowCount = row.getChildCount();
            for (int j = 0; j < rowCount; j++) {
                View v = row.getChildAt(j);

                LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams)v.getLayoutParams();

                mlp.height = rowHeights[i];
                mlp.width  = ViewGroup.LayoutParams.MATCH_PARENT;

                mlp.leftMargin = 0;
                mlp.rightMargin = 0;
                mlp.topMargin = 0;
                mlp.bottomMargin = 0;

                if (i == 0) {
                    mlp.topMargin = fieldMargin/2;
                } else {
                    // After the first row the top margin is fieldMargin − border. This makes up
                    // for the border width added to the height of the row above.
                    mlp.topMargin = fieldMargin - border;
                }

                if (i == count - 1) {
                    mlp.bottomMargin = fieldMargin;
                }

                // Only the second column gets a left margin. The first column and a row's only
                // field start flush.
                if (j == 1) {
                    mlp.leftMargin = fieldMargin - border;
                }

                // create listener
                InfoTapListener listener = new InfoTapListener();
                listener.clickCount = 0;
                listener.menuShown = false;
                listener.tracksRoot = this;
                listener.major = page;
                listener.minor = activityField;
                listener.anchorView = v;

                v.setOnLongClickListener(listener);
                v.setOnClickListener(listener);
                v.setOnTouchListener(listener);

                // fieldListeners[page] must have a slot for every field in the grid. applyColors
                // reads menuShown from these listeners with the same index.
                fieldListeners[page][activityField] = listener;
                activityField++;
            }
        }

        // Colours are applied before the redraw, so the new fields never show unstyled.
        applyColors(page, -1);
        refreshPage();
    }

    public final GradientDrawable createGradientDrawable(final int[] gradientColors, final int strokeWidth)
    {
        // The array is cloned, so the caller's colours are not changed when zero entries are
        // replaced.
        int[] gradients = gradientColors.clone();

        // A zero colour counts as unset and is replaced by a default dark or light grey.
        if (gradients[0] == 0) gradients[0] = 0xff303030;
        if (gradients[1] == 0) gradients[1] = 0xffa0a0a0;

        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, gradients);
        // The corner radius converts fieldRadius from dp to pixels.
        drawable.setCornerRadius(dpToPx(fieldRadius));

        final int black  = 0xff303030;
        final int white  = 0xffc0c0c0;

        int fieldColor = gradients[1];
        // The border colour contrasts with the second gradient colour. A channel sum above 400
        // counts as light: 0xffa0a0a0 sums to 480 and gets the dark border. This is the same
        // threshold applyColors uses for text colours.
        int fieldColorSum = Color.red(fieldColor) + Color.green(fieldColor) + Color.blue(fieldColor);

        int borderColor = fieldColorSum > 400 ? black : white;

        drawable.setStroke(strokeWidth, borderColor);

        return drawable;
    }

    public final void resizeChart(float factor)
    {
        // Only acts on the chart of the current page, which refreshPage set up.
        if (chartView == null) return;

        ViewGroup.LayoutParams lp = chartView.getLayoutParams();

        // A factor of 0 resets the chart to the screen width less 30 dp. Any other factor scales
        // the current width, and the product is truncated to an int.
        if (factor == 0) {
            lp.width = screenWidth - dpToPx(30);
        } else {
            lp.width *= factor;
        }

        chartView.setLayoutParams(lp);

        // About one label per 60 pixels: a chart 1200 pixels wide gets a labelStep of 20.
        chartView.labelStep = lp.width/60;

        // A chart narrower than the screen has nothing to scroll, so scrolling is turned off and
        // the pager locked. A wider chart can scroll, and the pager is unlocked so pages can still
        // be swiped. Only the pager's own flag changes here, not the map overlay's copy.
        if (lp.width < screenWidth) {
            chartScrollView.setEnabled(false);
            chartScrollView.post(new PagerTask(this, 0));

            if (!viewPager.locked) {
                viewPager.locked = true;
            }
        } else {
            chartScrollView.setEnabled(true);

            if (viewPager.locked) {
                viewPager.locked = false;
                showMessage("Pager locked.", false);
            }
        }
    }

    public final void updateHistogram(BarChartView histogram, TextView title, TextView label, String name, int mask)
    {
        // Works as a counting sort over satellite ids, which must lie between 0 and 255, so that
        // bars are ordered by id.
        int[] values = new int[256];

        int usedCount = 0;
        int shownCount = 0;

        for (int i = 0; i < satelliteCount; i++) {
            // count only the selected type of signal
            if (mask > 0 && satelliteTypes[i] != mask) {
                continue;
            }

            if (satelliteUsed[i]) {
                usedCount++;
            }
            values[satelliteIds[i]]++;
            shownCount++;
        }

        // After the prefix sum, each entry holds how many shown satellites have an id up to and
        // including that id.
        for (int i = 1; i < 256; i++) {
            values[i] += values[i-1];
        }

        // At least 14 bars are drawn, so a short list keeps a fixed bar width. With 20 satellites
        // the size grows to 20 and barWidth becomes 12/20.
        histogramSize = 14;
        if (shownCount > 14) {
            histogramSize = shownCount;
        }

        histogram.resetSeries(0);

        // Labels are reset to one blank per bar, so setting a label by slot below stays in range.
        histogram.labels.clear();
        histogram.barWidth = 12.0f / histogramSize;
        histogram.barScale = 1.0f;

        for (int i = 0; i < histogramSize; i++) {
            histogram.labels.add(" ");
        }

        title.setText(name);
        label.setText(format("%d / %d", usedCount, shownCount));

        for (int i = 0; i < satelliteCount; i++) {
            // show only one type of signal
            if (mask > 0 && satelliteTypes[i] != mask) {
                continue;
            }

            float value = satelliteSnr[i];
            // The SNR is rounded to the nearest whole step and capped at snrLevels.
            int hint = (int)(0.5f + value);
            if (hint > snrLevels) {
                hint = snrLevels;
            }
            // Integer division, so snrLevels must be between 1 and 256. Example: snrLevels 32
            // gives colorIndex 8. Hint 20 then gives rgb(95,160,192), because 320 ≥ 256 folds blue
            // back to 512-320. Red and green are kept within 0 to 255, so hint 32 gives pure green.
            int colorIndex = 256 / snrLevels;
            int colorCode1 = colorIndex*2*hint;
            int blend = colorCode1 < 256
                    ? Color.rgb(255-colorIndex*hint, colorIndex*hint, colorCode1)
                    : Color.rgb(Math.max(0, 255-colorIndex*hint), Math.min(255, colorIndex*hint), 512 - colorCode1);

            // Satellites not used in the fix are grey, and a signal of 0.1 or below overrides that
            // with red.
            if (!satelliteUsed[i]) {
                blend = Color.rgb(150, 150, 150);
            }
            String sig = format("%d", satelliteIds[i]); // signal id
            if (value <= 0.1f) {
                // no signal
                blend = 0xFFFF0000;
            }

            // Each satellite takes the last free slot for its id and lowers the count. For ids 5,
            // 3, 5 the prefix sums are 1 for id 3 and 3 for id 5, so the first satellite lands in
            // slot 2, the second in slot 0 and the third in slot 1.
            int slot = values[satelliteIds[i]] - 1;
            values[satelliteIds[i]] = slot;
            histogram.setBar(0, slot, value, blend);

            if (slot >= 0) {
                if (slot < histogram.labels.size()) {
                    histogram.labels.set(slot, sig);
                }
            }
        }

        // Unused bars beyond the shown satellites are set to zero in grey with empty labels, so
        // bars from an earlier call do not remain.
        for (int i = shownCount; i < histogramSize; i++) {
            histogram.setBar(0, i, 0.0, 0xff888888);

            if (i >= 0) {
                if (i < histogram.labels.size()) {
                    histogram.labels.set(i, "");
                }
            }
        }

        histogram.invalidate();
    }

    /**
     * @param color int
     */
    public final void setBackgroundForColor(int color)
    {
        // Only an exact match with pure blue, green or red selects a coloured gradient. Any other
        // value, including the -1 that updateStatusIcons passes, gives the grey gradient.
        int[] gradients = { 0xff808080, 0xff505050, 0xff606060 };

        if (color == 0xFF0000FF) {
            gradients = new int[] { 0xff3388dd, 0xff0a3088, 0xff1a50a1 };
        } else if (color == 0xFF00FF00) {
            gradients = new int[] { 0xff50a870, 0xff005030, 0xff208040 };
        } else if (color == 0xFFFF0000) {
            gradients = new int[] { 0xffdd3344, 0xff880a15, 0xffa11d30 };
        }

        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, gradients);

        titleBar.setBackground(drawable);
    }

    /**
     * @param label String
     */
    public final void showProgressMessage(String label)
    {
        // Guarded like hideProgressMessage, so a second call while shown does nothing.
        if (progressShown) return;
        progressShown = true;

        titleProgress.setProgress(0);
        updateStatusIcons();

        showMessage(label, true);

        // A PagerTask with code 1 is posted to run one second later.
        handler.postDelayed(new PagerTask(this, 1), 1000);
    }

    /**
     * setRpmField
     * @param field DataView
     * @param value double
     */
    public final void setRpmField(DataView field, double value)
    {
        // The value is rounded by adding 0.49 and truncating: 89.51 shows 90 and 89.5 shows 89.
        // Zero or negative values show "---" without a unit, relying on the caller to have cleared
        // it. The power and heart-rate setters below follow the same pattern.
        field.compact = true;
        if (value > 0) {
            field.unit = "rpm";
            field.value = format("%d", (int)(value + 0.49f));
        } else {
            field.value = "---";
        }
    }

    /**
     * setPowerField
     * @param field DataView
     * @param value double
     */
    public final void setPowerField(DataView field, double value)
    {
        field.compact = true;
        if (value > 0) {
            field.unit = "Watt";
            field.value = format("%d", (int)(value + 0.49f));
        } else {
            field.value = "---";
        }
    }

    /**
     * setHeartRateField
     * @param field DataView
     * @param value double
     */
    public final void setHeartRateField(DataView field, double value)
    {
        field.compact = true;
        if (value > 0) {
            field.unit = "bpm";
            // Heart rate is padded to three characters with a trailing space, so the width stays
            // steady between two- and three-digit values.
            field.value = format("%3d ", (int)(value + 0.49f));
        } else {
            field.value = "---";
        }
    }

    /**
     * setPressureField
     * @param field DataView
     * @param mbar double
     * @param compact boolean
     */
    public final void setPressureField(DataView field, double mbar, boolean compact)
    {
        // Without a pressure sensor, or with a zero reading, the field shows "---".
        if (pressureSensor == null || mbar == 0) {
            field.compact = true;
            field.value = "---";
            return;
        }

        // A compact field, which populateFields passes for single-field rows, shows three decimals
        // without a unit. Otherwise the value is rounded to whole hPa.
        if (compact) {
            field.unit = null;
            field.compact = true;
            field.value = format("%.3f", mbar);
        } else {
            field.unit = "hPa";
            field.value = format("%.0f", mbar);
        }
    }

    /**
     * setDistanceField
     * @param field DataView
     * @param meters double
     */
    public final void setDistanceField(DataView field, double meters)
    {
        // -9999.0 marks a missing value. The unit reads "m" only when units is 0, but the value is
        // converted to feet only when units is 1: 100 m then shows 328.
        if (meters != -9999.0) {
            field.unit = units == 0 ? "m" : "ft";
            field.value = format("%.0f", units == 1 ? meters / 0.3048 : meters);
        } else {
            field.compact = true;
            field.value = "---";
        }
    }

    /**
     * setPlainField
     * @param field DataView
     * @param value double
     */
    public final void setPlainField(DataView field, double value)
    {
        field.unit = null;
        field.compact = true;

        // The same -9999.0 sentinel shows "---". Any other value is shown with one decimal and no
        // unit.
        if (value != -9999.0) {
            field.value = format("%.1f", value);
        } else {
            field.value = "---";
        }
    }

    @Override
    public final void setupPager()
    {
        viewPager = (MyViewPager)findViewById(R.id.pager);

        PagesAdapter newAdapter = new PagesAdapter(this, pages);
        // The adapter is built over the pages array, so a rebuild picks up pages added to it since
        // the last call.
        viewPager.setAdapter(newAdapter);
        // The pager does not save or restore its own state. The position comes only from
        // refreshPages.
        viewPager.setSaveEnabled(false);

        // Up to three pages on each side of the current one stay alive off screen.
        viewPager.setOffscreenPageLimit(3);

        // A rebuild replaces the listener of the last one, so each page change is handled once.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new PageChangeListener(this));

        // The pager gets a new AntSensorSearch with this activity passed as a plain Object.
        viewPager.antSensorSearch = new AntSensorSearch((Object) this);

        refreshPages();
    }

    @Override
    public final void stopRecording()
    {
        // Returns at once when recording mode is already off.
        if (!recordingMode) return;

        recordingMode = false;

        // On the map page, tile mode is turned off and the map centres on the marked location, or
        // on the last location when none is marked, at the stored zoom level.
        if (currentPage == 3) {
            mapOverlay.tileMode = false;
            if (markedLocation != null) {
                mapOverlay.centerOn(markedLocation, true);
            } else if (lastLocation != null) {
                mapOverlay.centerOn(lastLocation, true);
            }
            mapView.setZoomLevel(zoomLevel);
        }

        refreshPage();
        // The layout edited during recording is saved right away. The pager is then locked through
        // its own flag only, leaving mapOverlay.pagerLocked unchanged.
        saveLayout();
        viewPager.locked = true;
    }

    @Override
    public final void startRecording()
    {
        if (recordingMode) return;

        // The pager is unlocked for editing. recordingMode is set before the colours and redraw,
        // so updateButtons and the title bar show the recording captions.
        viewPager.locked = false;
        showMessage(recordingMessage, false);
        recordingMode = true;
        applyColors(currentPage, -1);
        refreshPage();
    }

    /**
     * saveLayout
     */
    @Override
    public final void saveLayout()
    {
        log("save layout");

        // Everything goes to the private preferences file "sTracksPrefsFile", with one key per
        // value and the page or slot index appended.
        SharedPreferences settings = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("data_field_margin", fieldMargin);
        editor.putInt("data_field_radius", fieldRadius);
        editor.putInt("data_field_border", fieldBorder);

        for (int i = 0; i < pages.length; i++) {
            editor.putInt("data_bg_clr1_" + i, pageColors[i][0]);
            editor.putInt("data_bg_clr2_" + i, pageColors[i][1]);
            editor.putInt("data_fields_" + i, pageLayouts[i]);
            editor.putBoolean("view_visible_" + i, pageVisible[i]);

            // Fields 0 to 10 of each page are written, under keys of the form field-page-index.
            for (int j = 0; j < 11; j++) {
                editor.putInt(format("field-%d-%d", i, j), pageFields[i][j]);
            }
        }

        for (int i = 0; i < buttonActions.length; i++) {
            editor.putInt("button_action_" + i, buttonActions[i]);
        }

        // commit writes to disk before returning, and its result is not checked.
        editor.commit();
    }

    @Override
    public final void resetLayout()
    {
        log("reset layout");

        // Margins and radius return to 0, and the border to defaultFieldBorder.
        fieldMargin = 0;
        fieldRadius = 0;
        fieldBorder = defaultFieldBorder;

        for (int i = 0; i < pages.length; i++) {
            // setFieldDefaults rebuilds each page whose view exists, so the reset shows at once.
            // Nothing is written to preferences here.
            setFieldDefaults(i);
            pageVisible[i] = defaultPageVisible[i];
        }

        for (int i = 0; i < buttonActions.length; i++) {
            buttonActions[i] = defaultButtonActions[i];
        }

        updateButtons();
    }

    @Override
    public final void resetLayoutColors()
    {
        log("reset layout colors");

        for (int page = 0; page < pages.length; page++) {
            // shallow clone
            int[] gic = defaultPageColors[page].clone();
            pageColors[page] = gic;
            if (pages[page] != null) initDataLayout(page);
        }
    }

    /**
     * setFieldDefaults
     * @param page int
     */
    @Override
    public final void setFieldDefaults(int page)
    {
        // The default layout and colours are set first, and the switch below may then override the
        // layout for pages 0 to 8.
        pageLayouts[page] = defaultPageLayouts[page];
        pageColors[page] = defaultPageColors[page].clone();

        // All twelve fields are cleared, so the fields the switch does not assign are empty.
        for (int i = 0; i < 12; i++) {
            pageFields[page][i] = 0;
        }

        switch (page) {
            case 0: {
                // Page 0 uses layout 10 and fills ten fields. The numbers are the field codes that
                // populateFields switches on, so for example 2 is the moving-time field and 1 the
                // track-distance field.
                pageLayouts[0] = 10;
                int[] fields = pageFields[0];
                fields[0] = 2;
                fields[1] = 1;
                fields[2] = 6;
                fields[3] = 7;
                fields[4] = 9;
                fields[5] = 10;
                fields[6] = 30;
                fields[7] = 22;
                fields[8] = 33;
                fields[9] = 29;
                break;
            }

            case 1: {
                pageLayouts[1] = 10;
                int[] fields = pageFields[1];
                fields[0] = 16;
                fields[1] = 15;
                fields[2] = 55;
                fields[3] = 54;
                fields[4] = 59;
                fields[5] = 58;
                fields[6] = 57;
                fields[7] = 56;
                fields[8] = 60;
                fields[9] = 27;
                break;
            }

            case 2: {
                // Page 2 alone fills eleven fields, indices 0 to 10, which is as many as
                // saveLayout writes.
                pageLayouts[2] = 11;
                int[] fields = pageFields[2];
                fields[0] = 21;
                fields[1] = 2;
                fields[2] = 1;
                fields[3] = 63;
                fields[4] = 64;
                fields[5] = 68;
                fields[6] = 69;
                fields[7] = 71;
                fields[8] = 72;
                fields[9] = 18;
                fields[10] = 73;
                break;
            }

            case 3: {
                // The map page uses layout 0 and shows two fields.
                pageLayouts[3] = 0;
                int[] fields = pageFields[3];
                fields[0] = 9;
                fields[1] = 10;
                break;
            }

            case 4: {
                pageLayouts[4] = 2;
                int[] fields = pageFields[4];
                fields[0] = 63;
                fields[1] = 17;
                fields[2] = 64;
                fields[3] = 66;
                break;
            }

            case 5: {
                pageLayouts[5] = 2;
                int[] fields = pageFields[5];
                fields[0] = 10;
                fields[1] = 11;
                fields[2] = 12;
                fields[3] = 13;
                break;
            }

            case 6: {
                pageLayouts[6] = 2;
                int[] fields = pageFields[6];
                fields[0] = 25;
                fields[1] = 24;
                fields[2] = 23;
                fields[3] = 44;
                break;
            }

            case 7: {
                pageLayouts[7] = 2;
                int[] fields = pageFields[7];
                fields[0] = 31;
                fields[1] = 32;
                break;
            }

            case 8: {
                pageLayouts[8] = 2;
                int[] fields = pageFields[8];
                fields[0] = 7;
                fields[1] = 8;
                break;
            }
        }

        // The page is rebuilt only if its view exists. Otherwise the new values take effect when
        // initDataLayout next runs for it.
        if (pages[page] != null) {
            initDataLayout(page);
        }
    }

    /**
     * applyColors
     * @param page int
     * @param fieldIndex int
     */
    @Override
    public final void applyColors(int page, int fieldIndex)
    {
        // Text colours are chosen from the second page colour. Its channel sum above 400 counts as
        // a light background and gets dark text: 0xffa0a0a0 sums to 480.
        int[] varray = pageColors[page];

        int red = Color.red(varray[1]);
        int green = Color.green(varray[1]);
        int blue = Color.blue(varray[1]);

        int fg2 = Color.rgb(255, 255, 255);
        int fg1 = Color.rgb(200, 200, 200);

        if (red + green + blue > 400) {
            // light background
            fg2 = Color.rgb(50, 50, 50);
            fg1 = Color.rgb(80, 80, 80);
        }

        // Pages 4 to 8 also paint extra containers with the page gradient. On page 4 the overview
        // and details panels share one drawable instance.
        if (page >= 4 && page <= 8) {
            LinearLayout container = (LinearLayout)pages[page];
            LinearLayout addition1;
            LinearLayout addition2;

            if (page == 4) {
                addition1 = (LinearLayout)container.findViewById(R.id.overview);
                addition2 = (LinearLayout)container.findViewById(R.id.details);
            } else {
                addition1 = (LinearLayout)container.findViewById(R.id.table);
                addition2 = null;
            }

            GradientDrawable drawable = createGradientDrawable(varray, fieldBorder);
            if (addition1 != null) addition1.setBackground(drawable);
            if (addition2 != null) addition2.setBackground(drawable);
        }

        ViewGroup dst = pageContents[page];

        if (dst == null) return;

        int fieldCount = 0;

        for (int i = 0; i < dst.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) dst.getChildAt(i);

            int columnCount = row.getChildCount();
            for (int j = 0; j < columnCount; j++) {
                // A fieldIndex of -1 restyles every field, otherwise only the field with that
                // index. Fields whose listener has its menu shown are skipped and keep their
                // current look. Each restyled field gets a drawable of its own.
                if ((fieldIndex == -1 || fieldCount == fieldIndex) && !fieldListeners[page][fieldCount].menuShown) {
                    DataView dv = (DataView) row.getChildAt(j);
                    dv.screenWidth = screenWidth;
                    dv.setBackground(createGradientDrawable(varray, fieldBorder));
                    dv.labelColor = fg1;
                    dv.valueColor = fg2;
                    dv.unitColor = fg1;
                }
                fieldCount++;
            }
        }
    }

    /**
     * populateFields
     * @param page int
     */
    public final void populateFields(int page)
    {
        // Colours are applied on every fill, so a changed page colour shows without a rebuild.
        applyColors(page, -1);

        ViewGroup dst = pageContents[page];

        if (dst == null) {
            return;
        }

        int fieldIndex = 0;

        for (int i = 0; i < dst.getChildCount(); i++) {
            ViewGroup row = (ViewGroup)dst.getChildAt(i);

            int columnCount = row.getChildCount();
            for (int j = 0; j < columnCount; j++) {
                DataView dv = (DataView)row.getChildAt(j);
                dv.screenWidth = screenWidth;

                // fieldIndex counts fields across rows in the same order as initDataLayout
                // numbered the listeners, and selects which field code this DataView shows.
                int fieldIndex2 = pageFields[page][fieldIndex];

                // A field alone in its row counts as large. It gets a larger, compact value and,
                // in several cases, more digits.
                boolean largeField = columnCount == 1;

                // -- LABEL --

                String fieldLabel = dataLabels[fieldIndex2];
                // Heart-rate (22), power (30) and cadence (33) labels are tagged with the name of
                // a connected ANT sensor and with "(BT)" for a Bluetooth one. Both tags can appear
                // together.
                if (fieldIndex2 == 22) {
                    if (!antHeartRateName.equals("")) {
                        fieldLabel += " (" + antHeartRateName + ")";
                    }

                    if (!btHeartRateName.equals("")) {
                        fieldLabel += " (BT)";
                    }
                }
                if (fieldIndex2 == 30) {
                    if (!antPowerName.equals("")) {
                        fieldLabel += "  (" + antPowerName + ")";
                    }

                    if (!btPowerName.equals("")) {
                        fieldLabel += "  (BT)";
                    }
                }
                if (fieldIndex2 == 33) {
                    if (!antCadenceName.equals("")) {
                        fieldLabel += "  (" + antCadenceName + ")";
                    }
                }
                // Altitude and gain (9, 10) name their source. The barometer wins when a pressure
                // sensor exists and useBarometer is set, then SRTM when useSrtm is set, otherwise
                // GPS.
                if (fieldIndex2 == 9 ||
                        fieldIndex2 == 10) {
                    if (pressureSensor != null && useBarometer) {
                        fieldLabel += "  (baro)";
                    } else
                    if (useSrtm) {
                        fieldLabel += "  (srtm3)";
                    } else {
                        fieldLabel += "  (gps)";
                    }
                }

                dv.labelFont = labelFont;

                // With showLabels off the label is blanked. The compass field and the server field
                // set their own labels again below.
                if (showLabels[page]) {
                    dv.label = fieldLabel;
                    dv.setContentDescription(fieldLabel);
                } else {
                    dv.label = "";
                    dv.setContentDescription("");
                }

                // -- UNIT --

                dv.unit = null;

                // -- VALUE --

                dv.compact = false;
                // DataViews are reused, so each flag and scale is reset here before the case for
                // this field code sets its own.
                dv.isCompass = false;
                dv.labelScale = 1;
                dv.valueScale = 1;

                if (largeField) {
                    dv.valueScale = 1.2f;
                    dv.compact = true;
                }

                double value = 0;

                switch (fieldIndex2)
                {
                    case  0:
                        dv.value = ""; // empty
                        break;

                    case 19:
                    case 18:
                    {
                        double pressure = this.pressure;
                        // Field 19 shows seaLevelPressure and field 18 the current pressure. Both
                        // go through setPressureField with largeField as the compact flag.
                        if (fieldIndex2 == 19) pressure = seaLevelPressure;
                        setPressureField(dv, pressure, largeField);
                    }
                    break;

                    case  20:
                        dv.compact = true;
                        dv.value = Html.fromHtml(format("%.1f&deg;", heading), Html.FROM_HTML_MODE_LEGACY).toString();
                        break;

                    case  21:
                        dv.label = fieldLabel;
                        dv.setContentDescription(fieldLabel);
                        dv.isCompass = true;
                        dv.compact = true;
                        dv.valueScale = 0.75f;

                        // The first compass field on the page claims compassView and starts sensor
                        // updates at a 50,000 microsecond sampling period. Later compass fields on
                        // the same page are drawn but not updated by updateCompassView.
                        // refreshPage clears compassView, so each redraw registers the listener
                        // again.
                        if (compassView == null) {
                            compassView = dv;
                            if (orientationSensor != null) {
                                sensorManager.registerListener(compassListener, orientationSensor, 50000);
                            }
                            updateCompassView();
                        }
                        break;

                    case  36: {
                        // Lap moving time includes the current stop while that stop is shorter
                        // than stopThreshold, so short pauses count as moving. Small fields keep
                        // only the first five characters of the formatted time.
                        long t = movingTime - lapStartTime;

                        if (stopDuration < stopThreshold) {
                            t += stopDuration;
                        }

                        String timeStr = formatTime(t);
                        if (!largeField) {
                            timeStr = timeStr.substring(0, 5);
                        }

                        dv.compact = true;
                        dv.value = timeStr;
                    }
                        break;

                    case  56:
                    case  57: {
                        long t = intervalTime;

                        String timeStr = formatTime(t);
                        if (!largeField) {
                            timeStr = timeStr.substring(0, 5);
                        }

                        dv.compact = true;
                        dv.value = timeStr;
                    }
                    break;

                    case  74: {
                        // Elapsed time since lastInteractionTime, in the short time format.
                        long t = System.currentTimeMillis() - lastInteractionTime;

                        String timeStr = formatShortTime(t);

                        dv.compact = true;
                        dv.value = timeStr;
                    }
                    break;

                    case   1:
                    case  27:
                    case  37:
                    case  54:
                    case  55:
                    case  60:
                    case  62: {
                        // One formatter serves seven distance fields. The field code picks the
                        // source, and trackDistance is the default for code 1.
                        double distance = trackDistance;

                        if (fieldIndex2 == 37) distance = trackDistance - lapStartDistance;
                        if (fieldIndex2 == 54) distance = intervalDistance;
                        if (fieldIndex2 == 55) distance = remainingDistance;
                        if (fieldIndex2 == 60) distance = targetDistance;
                        if (fieldIndex2 == 27) distance = homeDistance;
                        if (fieldIndex2 == 62) distance = odometerDistance;

                        if (distance == -9999.0) {
                            dv.compact = true;
                            dv.value = "---";
                        } else {
                            // The conversion to feet happens before the 1000 threshold is checked,
                            // so 400 m is 1312 ft and switches to miles: 0.25 mi in a large field,
                            // 0.2 in a small one.
                            if (units == 1) {
                                distance /= 0.3048; // meters -> feet
                            }

                            String strDisplay;
                            if (distance < 1000) {
                                dv.unit = units == 0 ? "m" : "ft";
                                strDisplay = format("%.0f", distance);
                            } else {
                                // Kilometres divide by 1000 and miles by 5279.987 feet. Large
                                // fields show two decimals below 10, so 2500 m reads 2.50 km, or
                                // 2.5 km in a small field.
                                double kvalue = distance / (units == 0 ? 1000.0 : 5279.987);
                                dv.unit = units == 0 ? "km" : "mi";

                                strDisplay = kvalue < 10.0 && largeField ? format("%.2f", kvalue) : format("%.1f", kvalue);
                            }

                            if (largeField) {
                                dv.compact = true;
                            }

                            dv.value = strDisplay;
                        }
                    }
                    break;

                    case  2: {
                        // The current stop goes to moving time when shorter than stopThreshold and
                        // to stopped time otherwise, so each stop counts in exactly one of the two
                        // totals.
                        long d = movingTime;

                        if (stopDuration < stopThreshold) {
                            d += stopDuration;
                        }

                        long e = stoppedTime;

                        if (stopDuration >= stopThreshold) {
                            e += stopDuration;
                        }

                        String dstr = formatTime(d);
                        // Stopped time under one hour uses the short format. It is shown as a "+"
                        // unit after the moving time, and only when it is above zero.
                        String estr = e < (60*60*1000) ? formatShortTime(e) : formatTime(e);

                        if (!largeField) {
                            // 1:23:45.6 -> 1:23:45
                            dstr = dstr.substring(0, dstr.length() - 3);
                        }

                        dv.compact = true;

                        if (e > 0) {
                            dv.unit = "+" + estr;
                        }

                        dv.value = dstr;
                    }
                    break;

                    case  3: {
                        long t = stoppedTime;
                        // Uses the same threshold rule as field 2: the current stop counts as
                        // stopped only once it reaches stopThreshold.
                        if (stopDuration >= stopThreshold) {
                            t += stopDuration;
                        }

                        dv.compact = true;

                        if (t < (60*60*1000)) {
                            dv.value = formatShortTime(t);
                        } else {
                            dv.value = formatTime(t);
                        }
                    }
                    break;

                    case  4:
                    {
                        // Both clock and date are read from the current time at each fill. Large
                        // fields add seconds to the clock.
                        Date date = new GregorianCalendar().getTime();

                        dv.compact = true;

                        if (largeField) {
                            dv.value = TextFormat.formatDate("HH:mm:ss", date);
                        } else {
                            dv.value = TextFormat.formatDate("HH:mm", date);
                        }
                    }
                    break;

                    case  5:
                    {
                        Date date = new GregorianCalendar().getTime();

                        String str = TextFormat.formatDate("dd.MM.yyyy", date);

                        dv.compact = true;
                        dv.value = str;
                    }
                    break;

                    case  6:
                    case  7:
                    case  8:
                    case 39:
                    case 61:
                    {
                        // The unit reads "mph" for any nonzero units setting. Speeds in m/s are
                        // multiplied by 3.6 for km/h and then by 0.621371192 for mph: 10 m/s is
                        // 36.0 km/h or 22.4 mph.
                        dv.unit = units != 0 ? "mph" : "km/h";

                        if (fieldIndex2 == 6) {
                            double kph = currentSpeed * 3.6;
                            if (units == 1) kph *= 0.621371192;
                            dv.value = format("%.1f", kph);
                        } else if (fieldIndex2 == 61) {
                            double kph = movingAverageSpeed * 3.6;
                            if (units == 1) kph *= 0.621371192;
                            dv.value = format("%.1f", kph);
                        } else if (fieldIndex2 == 7) {
                            double kph = averageSpeed * 3.6;
                            if (units == 1) kph *= 0.621371192;
                            dv.value = format("%.1f", kph);
                        } else if (fieldIndex2 == 39) {
                            // Lap average speed divides metres by milliseconds and multiplies by
                            // 3600, which gives km/h: 5000 m in 600,000 ms is 30.0. Below one
                            // second the field is left blank.
                            long ms = movingTime - lapStartTime; // milliseconds
                            if (ms < 1000) {
                                dv.value = "";
                            } else {
                                double kph = (trackDistance - lapStartDistance)*3600.0 / ms;
                                if (units == 1) kph *= 0.621371192;
                                dv.value = format("%.1f", kph);
                            }
                        } else if (fieldIndex2 == 8) {
                            double kph = maxSpeed * 3.6;
                            if (units == 1) kph *= 0.621371192;
                            dv.value = format("%.1f", kph);
                        }
                    }
                    break;

                    case  9:
                    {
                        // The altitude, gain and loss fields go through setDistanceField, so -9999
                        // from these helpers shows "---" and the units setting applies.
                        value = currentAltitude();
                        setDistanceField(dv, value);
                    }
                    break;

                    case 10:
                    {
                        value = altitudeGain();
                        setDistanceField(dv, value);
                    }
                    break;

                    case 11:
                    {
                        value = altitudeLoss();
                        setDistanceField(dv, value);
                    }
                    break;

                    case 12:
                    {
                        // Grades are stored as fractions and shown as whole percent: 0.052 reads
                        // 5.
                        double kgrade = currentGrade() * 100.0;

                        dv.unit = "%";
                        dv.value = format("%.0f", kgrade);
                    }
                    break;

                    case 13:
                    {
                        double climbGrade = avgClimbGrade * 100.0;

                        dv.unit = "%";
                        dv.value = format("%.0f", climbGrade);
                    }
                    break;

                    case 14:
                    {
                        double descentGrade = avgDescentGrade * 100.0;

                        dv.unit = "%";
                        dv.value = format("%.0f", descentGrade);
                    }
                    break;

                    case 15:
                    {
                        dv.compact = true;

                        if (currentLocation == null) {
                            dv.value = "---";
                        } else if (largeField) {
                            // Large fields show six decimals padded to width 11 plus two spaces.
                            // Small fields show four decimals.
                            dv.value = format("%11.6f  ", currentLocation.getLatitude());
                        } else {
                            dv.value = format("%.4f", currentLocation.getLatitude());
                        }
                    }
                    break;

                    case 16:
                    {
                        dv.compact = true;

                        if (currentLocation == null) {
                            dv.value = "---";
                        } else if (largeField) {
                            dv.value = format("%11.6f  ", currentLocation.getLongitude());
                        } else {
                            dv.value = format("%.4f", currentLocation.getLongitude());
                        }
                    }
                    break;

                    case 17:
                    {
                        // Without a location, the accuracy stays at the -9999 sentinel, so the
                        // field reads "---".
                        double accuracy = -9999;

                        if (currentLocation != null) {
                            accuracy = currentLocation.getAccuracy();
                        }

                        setDistanceField(dv, accuracy);
                    }
                    break;

                    case 26:
                        dv.unit = "%";
                        dv.value = format("%.0f", 0.0);
                        break;

                    case 63:
                        // The raw sensor channels 0 to 2 and their upSums are shown with one
                        // decimal through setPlainField.
                        setPlainField(dv, rawSensorValues[0]);
                        break;

                    case 64:
                        setPlainField(dv, sensorFilter.upSums[0]);
                        break;

                    case 68:
                        setPlainField(dv, rawSensorValues[1]);
                        break;

                    case 69:
                        setPlainField(dv, sensorFilter.upSums[1]);
                        break;

                    case 70:
                        setPlainField(dv, sensorTotal);
                        break;

                    case 71:
                        setPlainField(dv, rawSensorValues[2]);
                        break;

                    case 72:
                        setPlainField(dv, sensorFilter.upSums[2]);
                        break;

                    case 29:
                    {
                        value = torque;
                        if (value > 0) {
                            dv.unit = "Nm";
                            dv.value = format("%.1f", value);
                        } else {
                            dv.value = "---";
                        }
                    }
                    break;

                    case 65:
                    {
                        int percent = pointCount;
                        dv.value = format("%d", percent);
                    }
                    break;

                    case 66:
                    {
                        // The location's own speed, in m/s, is always shown in km/h, whatever the
                        // units setting. With no location it reads 0.0.
                        double speed = 0;
                        if (currentLocation != null) {
                            speed = currentLocation.getSpeed();
                        }
                        dv.unit = "km/h";
                        dv.value = format("%.1f", speed * 3.6);
                    }
                    break;

                    case 67:
                    {
                        dv.compact = true;

                        if (currentLocation == null) {
                            dv.value = "---";
                        } else if (largeField) {
                            // Latitude and longitude share one field, separated by ';'. Large
                            // fields use eight decimals and small ones six.
                            dv.value = format("%12.8f;%12.8f", currentLocation.getLatitude(), currentLocation.getLongitude());
                        } else {
                            dv.value = format("%9.6f;%9.6f", currentLocation.getLatitude(), currentLocation.getLongitude());
                        }
                    }
                    break;

                    case 73:
                    {
                        dv.value = format("%d", pedalBalance);
                    }
                    break;

                    case 40:
                    {
                        // The lap's share of each running sum is divided by the lap's elapsed
                        // time, which includes the current stop. The power and cadence fields
                        // below use the same pattern.
                        long ws = (movingTime - lapStartTime) + stopDuration;
                        value = (heartBeatSum - lapHeartBeatSum) / ws;
                        setHeartRateField(dv, value);
                    }
                    break;

                    case 41:
                    {
                        long ws = (movingTime - lapStartTime) + stopDuration;
                        value = (energySum - lapEnergySum) / ws;
                        setPowerField(dv, value);
                    }
                    break;

                    case 42:
                    {
                        long ws = (movingTime - lapStartTime) + stopDuration;
                        value = (crankSum - lapCrankSum) / ws;
                        setRpmField(dv, value);
                    }
                    break;

                    case 22:
                    {
                        // The current, minimum, maximum and average heart-rate, power and cadence
                        // fields pass their stored values to the matching setter, which shows
                        // "---" for zero.
                        double hr = heartRate;
                        setHeartRateField(dv, hr);
                    }
                    break;

                    case 30:
                    {
                        double pw = power;
                        setPowerField(dv, pw);
                    }
                    break;

                    case 33:
                    {
                        double rpm = cadence;
                        setRpmField(dv, rpm);
                    }
                    break;

                    case 31:
                    {
                        double pw = powerAvg;
                        setPowerField(dv, pw);
                    }
                    break;

                    case 23:
                    {
                        double hr = heartRateMin;
                        setHeartRateField(dv, hr);
                    }
                    break;

                    case 32:
                    {
                        double pw = powerMax;
                        setPowerField(dv, pw);
                    }
                    break;

                    case 34:
                    {
                        double rpm = cadenceAvg;
                        setRpmField(dv, rpm);
                    }
                    break;

                    case 24:
                    {
                        double hr = heartRateMax;
                        setHeartRateField(dv, hr);
                    }
                    break;

                    case 35:
                    {
                        double rpm = cadenceMax;
                        setRpmField(dv, rpm);
                    }
                    break;

                    case 25:
                    {
                        double hr = heartRateAvg;
                        setHeartRateField(dv, hr);
                    }
                    break;

                    case 58: {
                        double distance = routeDistance;
                        setDistanceField(dv, distance);
                    }
                    break;

                    case 59: {
                        double distance = routeRemaining;
                        setDistanceField(dv, distance);
                    }
                    break;

                    case 28: {
                        final double NONE = -9999.0;

                        double distance = NONE;
                        // The height relative to referenceAltitude is shown only when both that
                        // reference and the current altitude are real values. Otherwise the -9999
                        // sentinel passes through and shows "---".
                        if (referenceAltitude != NONE && currentAltitude() != NONE) {
                            distance = currentAltitude() - referenceAltitude;
                        }

                        setDistanceField(dv, distance);
                    }
                    break;

                    case 38: {
                        // Gain since the lap began: the total gain minus the gain recorded at the
                        // lap start.
                        double distance = altitudeGain() - lapStartGain;
                        setDistanceField(dv, distance);
                    }
                    break;

                    case 46:
                    {
                        if (rrInterval > 0) {
                            // The RR interval is shown in whole milliseconds, with the unit
                            // written "msec" in large fields.
                            dv.unit = largeField ? "msec" : "ms";
                            dv.value = format("%.0f", rrInterval);
                        } else {
                            dv.compact = true;
                            dv.value = "---";
                        }
                    }
                    break;

                    case 50:
                    {
                        dv.compact = true;
                        dv.unit = null;
                        // Negative sensor readings mean no data and show "---". The fields below
                        // follow the same rule.
                        if (thirdSensorReading >= 0) {
                            dv.value = format("%.1f", thirdSensorReading);
                        } else {
                            dv.value = "---";
                        }
                    }
                    break;

                    case 51:
                    {
                        dv.compact = true;
                        dv.unit = null;
                        if (fourthSensorReading >= 0) {
                            dv.value = format("%.1f", fourthSensorReading);
                        } else {
                            dv.value = "---";
                        }
                    }
                    break;

                    case 44:
                    {
                        // Heart rate as a percentage of heartRateLimit: 150 against a limit of 190
                        // reads 79.
                        float spo = heartRate * 100.0f / heartRateLimit;
                        if (spo > 0) {
                            dv.unit = "%";
                            dv.value = format("%3.0f ", spo);
                        } else {
                            dv.value = "---";
                        }
                    }
                    break;

                    case 45:
                    {
                        dv.compact = true;
                        // A temperature of -100 marks no reading.
                        if (temperature == -100) {
                            dv.value = "---";
                        } else {
                            dv.value = format("%.1f", temperature);
                        }
                    }
                    break;

                    case 53:
                    {
                        dv.compact = true;
                        dv.unit = null;
                        if (sensorCount >= 0) {
                            dv.value = format("%d", sensorCount);
                        } else {
                            dv.value = "---";
                        }
                    }
                    break;

                    case 48:
                    case 49: {
                        dv.compact = true;
                        dv.unit = null;
                        if (secondSensorReading >= 0) {
                            value = secondSensorReading;
                            // Field 49 shows secondSensorReadingAlt, but whether it is shown is
                            // still decided by secondSensorReading.
                            if (fieldIndex2 == 49) value = secondSensorReadingAlt;
                            dv.value = format("%.1f", value);
                        } else {
                            dv.value = "---";
                        }
                    }
                    break;

                    case 47: {
                        dv.compact = true;
                        dv.unit = null;
                        if (firstSensorReading >= 0) {
                            dv.value = format("%.1f", firstSensorReading);
                        } else {
                            dv.value = "---";
                        }
                    }
                    break;

                    case 52: {
                        dv.compact = true;
                        dv.unit = "";
                        if (sensorTimer >= 0) {
                            dv.value = formatShortTime(sensorTimer);
                        } else {
                            dv.value = "---";
                        }
                    }
                    break;

                    case 43: {
                        // With no server address the case stops at once and sends nothing.
                        if (serverUrl.equals("")) break;

                        long now = System.currentTimeMillis();

                        // Requests are paced by refreshes: one is sent when requestInterval has
                        // passed since the last request, and only while this field is being
                        // filled.
                        long delay = (lastRequestTime + requestInterval) - now;

                        long millisRemaining = 0;
                        if (delay <= 0) {
                            lastRequestTime = now;
                            ServerRequest upload = new ServerRequest(this, 0);
                            upload.send();
                        } else {
                            millisRemaining = delay;
                        }

                        // label shows the seconds until the next request
                        dv.label = dataLabels[43] + format("  %2d", (millisRemaining / 1000) + 1);
                        dv.setContentDescription(dv.label);

                        // server response
                        dv.compact = true;
                        dv.value = serverResponse;
                    }
                    break;
                }

                dv.invalidate();

                fieldIndex++;
            }
        }
    }

    public final void updateStatusIcons()
    {
        // With status icons disabled, the title bar turns light grey and nothing else here is
        // updated.
        if (statusIconsDisabled) {
            titleBar.setBackgroundColor(Color.LTGRAY);
            return;
        }

        java.util.Date now = new GregorianCalendar().getTime();

        SimpleDateFormat localDate = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat localTime = new SimpleDateFormat("HH:mm:ss");

        String timeString = localDate.format(now);
        timeString = localTime.format(now);

        // All four sensor icons are hidden first. Each configured Bluetooth or ANT sensor then
        // shows its icon again, so removed sensors disappear.
        heartRateIcon.setVisibility(View.GONE);
        powerIcon.setVisibility(View.GONE);
        cadenceIcon.setVisibility(View.GONE);
        speedIcon.setVisibility(View.GONE);

        if (!btHeartRateAddress.equals("")) {
            heartRateIcon.setVisibility(View.VISIBLE);
            // A Bluetooth signal of 0, 1 or 2 sets the icon's alpha. Any other value leaves the
            // alpha from an earlier call.
            if (btHeartRateSignal == 0) heartRateIcon.setAlpha(0.2f);
            if (btHeartRateSignal == 1) heartRateIcon.setAlpha(0.5f);
            if (btHeartRateSignal == 2) heartRateIcon.setAlpha(0.8f);
        }

        // The ANT check runs after the Bluetooth one, so when both are configured the ANT state
        // decides the alpha: TRACKING is brightest, then SEARCHING, then any other state.
        if (antEnabled && !antHeartRateId.equals("")) {
            heartRateIcon.setVisibility(View.VISIBLE);
            if (antHeartRateState.equals("TRACKING")) {
                heartRateIcon.setAlpha(0.9f);
            } else if (antHeartRateState.equals("SEARCHING")) {
                heartRateIcon.setAlpha(0.5f);
            } else {
                heartRateIcon.setAlpha(0.2f);
            }
        }

        if (!btPowerAddress.equals("")) {
            powerIcon.setVisibility(View.VISIBLE);
            if (btPowerSignal == 0) powerIcon.setAlpha(0.3f);
            if (btPowerSignal == 1) powerIcon.setAlpha(0.6f);
            if (btPowerSignal == 2) powerIcon.setAlpha(1.0f);
        }

        if (antEnabled && !antPowerId.equals("")) {
            powerIcon.setVisibility(View.VISIBLE);
            if (antPowerState.equals("TRACKING")) {
                powerIcon.setAlpha(0.9f);
            } else if (antPowerState.equals("SEARCHING")) {
                powerIcon.setAlpha(0.6f);
            } else {
                powerIcon.setAlpha(0.3f);
            }
        }

        if (!btCadenceAddress.equals("")) {
            cadenceIcon.setVisibility(View.VISIBLE);
            if (btCadenceSignal == 0) cadenceIcon.setAlpha(0.3f);
            if (btCadenceSignal == 1) cadenceIcon.setAlpha(0.7f);
            if (btCadenceSignal == 2) cadenceIcon.setAlpha(1.0f);
        }

        if (antEnabled && !antCadenceId.equals("")) {
            cadenceIcon.setVisibility(View.VISIBLE);
            if (antCadenceState.equals("TRACKING")) {
                cadenceIcon.setAlpha(1.0f);
            } else if (antCadenceState.equals("SEARCHING")) {
                cadenceIcon.setAlpha(0.7f);
            } else {
                cadenceIcon.setAlpha(0.3f);
            }
        }

        if (!btSpeedAddress.equals("")) {
            speedIcon.setVisibility(View.VISIBLE);
            if (btSpeedSignal == 0) speedIcon.setAlpha(0.3f);
            if (btSpeedSignal == 1) speedIcon.setAlpha(0.6f);
            if (btSpeedSignal == 2) speedIcon.setAlpha(0.9f);
        }

        if (antEnabled && !antSpeedId.equals("")) {
            speedIcon.setVisibility(View.VISIBLE);
            if (antSpeedState.equals("TRACKING")) {
                speedIcon.setAlpha(1.0f);
            } else if (antSpeedState.equals("SEARCHING")) {
                speedIcon.setAlpha(0.7f);
            } else {
                speedIcon.setAlpha(0.4f);
            }
        }

        // the status text gets smaller the more icons are visible
        int iconCount = 0;
        if (heartRateIcon.getVisibility() == View.VISIBLE) iconCount++;
        if (powerIcon.getVisibility() == View.VISIBLE) iconCount++;
        if (cadenceIcon.getVisibility() == View.VISIBLE) iconCount++;
        if (speedIcon.getVisibility() == View.VISIBLE) iconCount++;

        float textArea = titleHeight;
        // Each visible icon shrinks the text: with no icons the size is titleHeight/1.95, with
        // four it is titleHeight/2.35.
        float divider = iconCount * 0.1f + 1.95f;
        float textSize = textArea / divider;

        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        // hide the page indicator when the pager is locked
        if (viewPager != null) {
            // The page indicator is left unchanged while the map page is shown.
            if (currentPage != 3) {
                if (viewPager.locked) {
                    if (pageIndicator != null) {
                        pageIndicator.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (pageIndicator != null) {
                        pageIndicator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // --- progressbar ---
        {
            if (sessionActive) {
                if (timerDuration > 0) {
                    // Elapsed session time is clamped between 0 and timerDuration before it fills
                    // the bar. Both are cast to int milliseconds for the progress bar.
                    long ws = currentTime - startTime;
                    if (ws > timerDuration) ws = timerDuration;
                    if (ws < 0) ws = 0;
                    titleProgress.setVisibility(View.VISIBLE);
                    titleProgress.setMax((int)timerDuration);
                    titleProgress.setProgress((int)ws);
                } else {
                    titleProgress.setVisibility(View.GONE);
                }
            } else {
                titleProgress.setVisibility(View.GONE);
            }
        }

        // -1 selects the grey gradient in setBackgroundForColor. Only the cases below that set
        // green or red change it.
        int bkgdColor = -1;

        // Recording mode shows "configure: page title" on grey and returns before the live status
        // text is built.
        if (recordingMode) {
            setBackgroundForColor(-1);

            titleLabel.setTextColor(Color.WHITE);

            String rtext = configurePageLabel + ":  ";
            String dtext = pageTitles[currentPage];
            String text = rtext + dtext;

            titleLabel.setText(text);
            return;
        }

        int textColor;
        String liveText;
        // the lap number's position in the text and the colours of its lap style
        int lapStart = 0;
        int[] lapStyle = null;

        // SRTM mode shows a fixed label. Without an activity name the bar shows GPS state: green
        // with a fix, with satellite counts and accuracy, or red without one.
        if (srtmMode) {
            textColor = Color.rgb(0xff, 0xff, 0xff);
            liveText = "SRTM3 Tiles";

        } else
        if (activityName.equals("")) {
            if (gpsFix) {
                liveText = format("%s    %2d / %2d", gpsLabel, usedSatellites, satelliteCount);
                if (currentLocation != null) {
                    double acc = currentLocation.getAccuracy();
                    liveText += format("     %.0f m", acc);
                }
                textColor = Color.WHITE;
                bkgdColor = 0xff00FF00;
            } else {
                liveText = format("%s    %d / %d", gpsLabel, usedSatellites, satelliteCount);
                textColor = Color.WHITE;
                bkgdColor = 0xffff0000;
            }

        } else {
            String name = "" + activityName;

            if (!sessionActive) {
                // For a finished session, an active upload task puts uploadStatus before the name.
                // Otherwise the name is followed by "finished".
                liveText = uploadTask != null ? uploadStatus + "  " + name : name + "   finished";
                textColor = Color.rgb(255, 255, 255);
            } else if (!sessionRunning) {
                // paused
                liveText = name + "   stopped";
                textColor = Color.rgb(255, 128, 128);
            } else if (indoorMode == 1) {
                liveText = name + "   Indoor";
                textColor = 0xffffffa0;
            } else {
                if (lapCount > 0) {
                    // lapStart is the name length before "/lap" is added, so the span starts at
                    // the slash. Lap colours apply only while lapCount is inside lapColors.
                    lapStart = name.length();
                    if (lapCount < lapColors.length) lapStyle = lapColors[lapCount];
                    name += format("/%d", lapCount);
                }

                liveText = name + format("    %d", pointCount);

                if (gpsFix) {
                    textColor = Color.rgb(128, 255, 128);
                } else {
                    textColor = Color.WHITE;
                    bkgdColor = 0xffff0000;
                }
            }
        }

        setBackgroundForColor(bkgdColor);

        titleLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        titleLabel.setTextColor(textColor);
        titleLabel.setText(liveText);
        if (lapStyle != null) {
            SpannableString styled = new SpannableString(liveText);
            // The span ends at the first space after the lap number. "Ride" on lap 3 with 120
            // points gives "Ride/3    120" and a span from 4 to 6.
            int lapEnd = liveText.indexOf(' ', lapStart);
            styled.setSpan(new ForegroundColorSpan(lapStyle[0]), lapStart, lapEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styled.setSpan(new BackgroundColorSpan(lapStyle[1]), lapStart, lapEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleLabel.setText(styled);
        }
    }

    @Override
    public final void setCompassMode(int mode)
    {
        // The mode is stored before the branches. Values other than 0, 1 and 2 only trigger the
        // redraw at the end.
        compassMode = mode;

        // Mode 1 stops following the compass and holds the map at the last compass bearing. The
        // orientation listener is removed.
        if (mode == 1) {
            mapOverlay.followCompass = false;
            double bearing = compassBearing;
            if (mapView.rotationMode == 0) {
                mapView.bearing = (float) bearing;
            }
            mapView.setBearing((float) bearing);
            Drawable drawable = getDrawable(R.drawable.ic_gps_drift);
            modeButton.setImageDrawable(drawable);
            if (orientationSensor != null) {
                sensorManager.unregisterListener(compassListener, orientationSensor);
            }
        }

        // Mode 2 follows the compass, with the orientation listener at a 10,000 microsecond
        // sampling period, faster than the compass field's 50,000.
        if (mode == 2) {
            mapOverlay.followCompass = true;
            Drawable drawable = getDrawable(R.drawable.ic_gps_fixed);
            modeButton.setImageDrawable(drawable);
            if (orientationSensor != null) {
                sensorManager.registerListener(compassListener, orientationSensor, 10000);
            }
        }

        // Mode 0 points north: the stored bearing is reset to 0 and the listener removed.
        if (mode == 0) {
            mapOverlay.followCompass = false;
            compassBearing = 0.0;
            if (mapView.rotationMode == 0) {
                mapView.bearing = 0;
            }
            mapView.setBearing(0);
            Drawable drawable = getDrawable(R.drawable.ic_gps_gray_48);
            modeButton.setImageDrawable(drawable);
            if (orientationSensor != null) {
                sensorManager.unregisterListener(compassListener, orientationSensor);
            }
        }

        mapView.postInvalidate();
        // The overlay is flagged so it redraws with the new follow setting.
        mapOverlay.needsUpdate = true;
    }

    @Override
    public final void setSrtmMode(boolean enabled)
    {
        // Does nothing when the mode is unchanged, so the pager is not rebuilt twice.
        if (srtmMode == enabled) return;

        srtmMode = enabled;

        if (enabled) {
            // A hidden map page is made visible and the pager rebuilt first, so the search below
            // can find a page of type 3.
            if (!pageVisible[3]) {
                pageVisible[3] = true;
                setupPager();
                refreshPage();
            }

            // move forward to the next map page
            int position;
            // Steps forward from the current item until a page of type 3, the map, is reached. The
            // step above guarantees such a page exists.
            for (position = viewPager.getCurrentItem(); pageTypeAt(position) != 3; position++) {}
            viewPager.setCurrentItem(position, false);

            unlockPager();

            // All three action buttons are hidden while tiles are being browsed.
            actionButton1.setVisibility(View.GONE);
            actionButton2.setVisibility(View.GONE);
            actionButton3.setVisibility(View.GONE);

            mapOverlay.tileMode = true;
            // Tile mode starts at zoom level 9 and redraws the overlay at once.
            mapOverlay.mapView.setZoomLevel(9);
            mapOverlay.redraw();
        } else {
            mapOverlay.tileMode = false;
            mapView.setRotation(0);
            mapView.postInvalidate();

            actionButton1.setVisibility(View.VISIBLE);
            actionButton2.setVisibility(View.VISIBLE);
            actionButton3.setVisibility(View.VISIBLE);

            // Leaving SRTM mode restores the buttons and calls refreshPages, which locks the pager
            // again and returns to the start position.
            refreshPages();
        }
    }
}
