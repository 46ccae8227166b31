/*
 * Reacts to a tap on a settings menu row by building and showing the matching settings dialog. The
 * tapped row's SettingsMenuItem is taken from the list's wrapped ArrayAdapter, and its integer
 * type picks one of ten dialogs: display, language, reset, data pages, recording, altitude,
 * acoustic signals, buttons, Bluetooth LE and user data. Any other type falls through to
 * showDefaultSettings. Each branch creates an ActivityHelper on item.config, fills it from a
 * layout or from created views seeded with the current config values, attaches positive and
 * negative button listeners and calls show; most branches also set a popup animation, a help file
 * and a dismiss listener. item.config is the shared state: it supplies starting values and labels,
 * and it is handed to almost every listener that acts on the user's choices.
 */
package app.settings.menu;

import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import dialog.ActivityHelper;
import dialog.Defaults;

import com.cyratia.share.activity.DialogButtonAction;
import com.cyratia.share.activity.DialogCancelAction;
import com.cyratia.share.activity.DialogSaveAction;
import com.cyratia.stracks.R;
import com.cyratia.stracks.sTracksConfig;
import com.cyratia.stracks.sTracksRoot;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The listener keeps no fields, so every tap builds fresh views, adapters and listeners, and
 * nothing carries over between dialogs except through item.config.
 */
public final class SettingsMenuClickListener implements AdapterView.OnItemClickListener {

    /**
     * Unwraps the tapped row's item and switches on item.type. Variables first declared in an
     * earlier case (helper in case 0, padding in case 0, index in case 1) stay in scope for the
     * later cases, which assign them again; removing or moving those declarations breaks the later
     * cases.
     */
    @Override
    public final void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

        // parent.getAdapter() must be a HeaderViewListAdapter wrapping an ArrayAdapter of
        // SettingsMenuItem; any other adapter setup ends in a ClassCastException here. The item's
        // config is the sTracksConfig that every dialog below reads and passes on.
        SettingsMenuItem item = (SettingsMenuItem) ((ArrayAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter()).getItem(position);

        switch (item.type) {

            case 0: // Bildschirm

                // The original duration and dim level are copied before any slider gets a
                // listener. The cancel and dismiss listeners therefore receive the values from
                // before the dialog opened, even if item.config changes while it is open.
                final long saved_displayDuration = item.config.displayDuration;
                final int saved_displayDimLevel = item.config.displayDimLevel;

                ActivityHelper helper = new ActivityHelper(item.config, "Display");
                helper.windowAnimations = R.style.PopupAnimation;
                item.config.setHelpFile(helper, "display.html");

                // ein Bereich fuer den Slider
                TextView durationTextView = helper.createTextView();
                durationTextView.setTextSize(18F);
                // displayDuration is in milliseconds; 0 shows the default label instead of a
                // number, and 30000 shows ": 30 sec" after the timeout label.
                if (item.config.displayDuration == 0)
                    durationTextView.setText(" " + item.config.timeoutLabel + ":  " + item.config.defaultLabel);
                else
                    durationTextView.setText(" " + item.config.timeoutLabel + item.config.format(":  %d sec", item.config.displayDuration / 1000));
                SeekBar durationSlider = new SeekBar(helper.context);
                // The slider works in whole seconds from 0 to 60, so its progress is
                // displayDuration / 1000, truncated. For example, 45500 ms gives 45, and anything
                // above 60000 ms is held at the maximum by the SeekBar.
                durationSlider.setMax(60);
                durationSlider.setProgress((int) (item.config.displayDuration / 1000));
                // SeekBarValueListener is reused for several sliders in this class, each time with
                // its own TextView and its own trailing integer: 0 here, 1 for the interaction
                // timeout, 4 and 5 for the auto-lap sliders.
                durationSlider.setOnSeekBarChangeListener(new SeekBarValueListener(item.config, durationTextView, 0));

                LinearLayout durationLayout = new LinearLayout(item.config);
                durationLayout.setOrientation(LinearLayout.VERTICAL);
                durationLayout.addView(durationTextView);
                durationLayout.addView(durationSlider);
                // Margin helpers are called only after addView, once the slider already holds the
                // LinearLayout params its parent generated for it.
                item.config.applySeekBarMargins(durationSlider);

                // ein Bereich fuer den Slider
                final TextView dimTextView = helper.createTextView();
                dimTextView.setTextSize(18F);
                // A dim level of 0 is shown as "system". Any other level is a percentage on the
                // same 0–100 scale as the slider below, so 40 shows ": 40 % ".
                if (item.config.displayDimLevel == 0) {
                    dimTextView.setText(" " + item.config.brightnessLabel + ":  system");
                } else {
                    dimTextView.setText(" " + item.config.brightnessLabel + item.config.format(": %d %% ", item.config.displayDimLevel));
                }
                SeekBar dimSeekBar = new SeekBar(helper.context);
                dimSeekBar.setMax(100);
                dimSeekBar.setProgress(item.config.displayDimLevel);
                // This slider gets a SeekBarPercentListener that also receives the helper; the
                // volume slider in the signals dialog uses another constructor of the same class.
                dimSeekBar.setOnSeekBarChangeListener(new SeekBarPercentListener(item.config, dimTextView, helper));

                final LinearLayout dimLayout = new LinearLayout(item.config);
                dimLayout.setOrientation(LinearLayout.VERTICAL);
                dimLayout.addView(dimTextView);
                dimLayout.addView(dimSeekBar);
                item.config.applySeekBarMargins(dimSeekBar);

                final TextView interactionTextView = helper.createTextView();
                interactionTextView.setTextSize(18F);
                // interactionTimeout is in minutes, shown with %d and driven by a slider from 0 to
                // 20.
                interactionTextView.setText(" Interaction Timeout".concat(item.config.format(": %d min ", item.config.interactionTimeout)));
                SeekBar interactionSlider = new SeekBar(helper.context);
                interactionSlider.setMax(20);
                interactionSlider.setProgress(item.config.interactionTimeout);
                interactionSlider.setOnSeekBarChangeListener(new SeekBarValueListener( item.config, interactionTextView, 1));

                LinearLayout interactionLayout = new LinearLayout(item.config);
                interactionLayout.setOrientation(LinearLayout.VERTICAL);
                interactionLayout.addView(interactionTextView);
                interactionLayout.addView(interactionSlider);
                item.config.applySeekBarMargins(interactionSlider);

                // The dim block comes first, then the duration block; each gets a top margin of 15
                // plus the bottom margin helper after it has been added to displayLayout.
                LinearLayout displayLayout = new LinearLayout(item.config);
                displayLayout.setOrientation(LinearLayout.VERTICAL);
                displayLayout.addView(dimLayout);
                item.config.applyTopMargin(dimLayout, 15);
                item.config.applyBottomMargin(dimLayout);
                displayLayout.addView(durationLayout);
                item.config.applyTopMargin(durationLayout, 15);
                item.config.applyBottomMargin(durationLayout);

                // The interaction block is always built, but it is attached, with its light grey
                // background, only when sTracksRoot.interactionTimeoutEnabled is set; otherwise
                // its views are never shown.
                if (sTracksRoot.interactionTimeoutEnabled) {
                    displayLayout.addView(interactionLayout);
                    interactionLayout.setBackgroundColor(Color.LTGRAY);
                    item.config.applyTopMargin(interactionLayout, 15);
                    item.config.applyBottomMargin(interactionLayout);
                }

                // dpToPx converts 5 dp to pixels; the bottom padding is three times that, i.e. 15
                // dp, while the top has none.
                int padding = item.config.dpToPx(5F);
                displayLayout.setPadding(padding, 0, padding, padding * 3);

                helper.setContentView(displayLayout);
                // OK goes through SaveSettingsListener with 0; the buttons dialog uses the same
                // class with 1.
                helper.setPositiveButton(item.config.okLabel, new SaveSettingsListener(item.config, 0));
                helper.setNegativeButton(item.config.cancelLabel, new DisplayCancelListener(item.config, saved_displayDuration, saved_displayDimLevel));
                // The dismiss listener holds the same saved values as the cancel listener, plus
                // the helper itself.
                helper.dismissListener = new DisplayDismissListener(item.config, saved_displayDuration, saved_displayDimLevel, helper);
                helper.show(false);
                break;

            case 1: // Language
                // Only these two names are offered, and config.language is compared with them by
                // exact string equality.
                final String[] languagesArray = new String[] { "English", "Deutsch"};
                // Captured before the spinner listener is attached, so the cancel action receives
                // the language as it was when the dialog opened.
                final String saved_language = item.config.language;

                // index stays -1 when config.language matches neither name; otherwise it ends at
                // the match position, 0 for English and 1 for Deutsch. That one value seeds both
                // the adapter's selectedIndex and the spinner selection.
                int index = -1;
                for (int i = 0; i < languagesArray.length; i++) {
                    if (languagesArray[i].equals(item.config.language)) index = i;
                }

                helper = new ActivityHelper(item.config, item.config.languageLabel);
                helper.windowAnimations = R.style.PopupAnimation;
                item.config.setHelpFile(helper, "language.html");

                View languageLayout = helper.setLayout(R.layout.dialog_language);

                final ChoiceArrayAdapter languageAdapter = new ChoiceArrayAdapter(item.config, item.config, languagesArray);
                // The text colour is looked up in Defaults.textColors by config.themeIndex, so
                // themeIndex must be a valid index into that array; the same lookup recurs in the
                // signals dialog.
                languageAdapter.textColor = Defaults.textColors[item.config.themeIndex];
                languageAdapter.selectedIndex = index;

                final Spinner languageSpinner = (Spinner) languageLayout.findViewById(R.id.lang_spinner);
                languageSpinner.setAdapter(languageAdapter);
                languageSpinner.setSelection(index);
                languageSpinner.setPrompt(item.config.languageLabel);
                // The select listener gets both the adapter and the same name array, so a spinner
                // position can be mapped back to a language name by index.
                languageSpinner.setOnItemSelectedListener(new LanguageSelectListener(item.config, languageAdapter, languagesArray));

                final RadioGroup system = (RadioGroup) languageLayout.findViewById(R.id.lang_unit_group);

                final RadioButton metricButton;
                // Both radio buttons are looked up under helper.contentView, and each one that is
                // found is registered with the helper.
                View metricParent = helper.contentView;
                if (metricParent == null) {
                    metricButton = null;
                } else {
                    metricButton = (RadioButton) metricParent.findViewById(R.id.lang_metric_radio);
                    if (metricButton != null) helper.registerView(metricButton);
                }
                metricButton.setText("  " + item.config.metricSystemLabel);
                // The layout ids are replaced with fixed ids so the group can be checked directly
                // from config.units further down.
                metricButton.setId(2000);

                final RadioButton imperialButton;
                View imperialParent = helper.contentView;
                if (imperialParent == null) {
                    imperialButton = null;
                } else {
                    imperialButton = (RadioButton) imperialParent.findViewById(R.id.lang_imperial_radio);
                    if (imperialButton != null) helper.registerView(imperialButton);
                }
                imperialButton.setText("  " + item.config.imperialSystemLabel);
                imperialButton.setId(2001);

                // units is added to 2000: units 0 checks the metric button (2000) and units 1
                // checks the imperial button (2001). Any other value names an id that matches no
                // button in the group.
                system.check(item.config.units + 2000);

                // shapes checkBox
                final CheckBox shapesBox = helper.findCheckBox(R.id.lang_shapes_check);
                shapesBox.setText("  " + item.config.shapesText);
                shapesBox.setChecked(item.config.shapesEnabled);

                // The shapes box is filled from config.shapesEnabled but hidden, so the user
                // cannot change it. It is still handed to the OK action, with the state copied
                // from config.
                shapesBox.setVisibility(View.GONE);

                // The OK action receives the unit group and the shapes box. Cancel goes through
                // DialogSaveAction with the language saved on entry; both actions are built with
                // 3.
                helper.setPositiveButton(item.config.okLabel, new DialogButtonAction(item.config, system, shapesBox, 3));
                helper.setNegativeButton(item.config.cancelLabel, new DialogSaveAction(item.config, saved_language, 3));
                helper.dismissListener = new DialogDismissAction(4);
                helper.show(false);
                break;

            case 2: // Reset

                helper = new ActivityHelper(item.config, item.config.resetLabel);
                helper.windowAnimations = R.style.PopupAnimation;
                item.config.setHelpFile(helper, "reset.html");

                // Every reset option starts unchecked, so pressing OK without ticking anything
                // hands the listener five unchecked boxes.
                final CheckBox resetCheckBox0 = helper.createCheckBox();
                resetCheckBox0.setText(" " + item.config.resetSettingsText);
                resetCheckBox0.setChecked(false);

                final CheckBox resetCheckBox1 = helper.createCheckBox();
                resetCheckBox1.setText(" " + item.config.dataPagesLabel + " / Buttons");
                resetCheckBox1.setChecked(false);

                final CheckBox resetCheckBox2 = helper.createCheckBox();
                resetCheckBox2.setText(" " + item.config.acousticSignalsLabel);
                resetCheckBox2.setChecked(false);

                final CheckBox resetCheckBox3 = helper.createCheckBox();
                resetCheckBox3.setText(" Home Position");
                resetCheckBox3.setChecked(false);

                final CheckBox resetCheckBox4 = helper.createCheckBox();
                resetCheckBox4.setText(" " + item.config.resetDataText);
                resetCheckBox4.setChecked(false);

                // Seite aufbauen
                helper.addView(resetCheckBox0);
                // The boxes are added in the same order in which they are passed to
                // CheckBoxesOkListener below. Reordering them in one place and not the other pairs
                // the labels with the wrong options.
                helper.addView(resetCheckBox1);
                helper.addView(resetCheckBox2);
                helper.addView(resetCheckBox3);
                helper.addView(resetCheckBox4);

                helper.setContentPadding(8, 10, 0, 0);

                // The reset dialog uses CheckBoxesOkListener with 0; the Bluetooth dialog uses the
                // same class with 1.
                helper.setPositiveButton(item.config.okLabel, new CheckBoxesOkListener(item.config, resetCheckBox0, resetCheckBox1, resetCheckBox2, resetCheckBox3, resetCheckBox4, 0));
                helper.setNegativeButton(item.config.cancelLabel, null);
                helper.dismissListener = new DialogDismissAction(8);
                helper.show(false);
                break;

            case 3: // Data Pages
                final View[] pages = item.config.pages;

                // One checkbox and one config button per data view. pageTitles and
                // pageVisible must be at least as long as pages.
                final CheckBox[] checkBoxes = new CheckBox[pages.length];
                final ImageButton[] imageButtons = new ImageButton[pages.length];
                // selectionArray is config.pageVisible itself, not a copy, so every write to it
                // below changes the config array directly.
                final boolean[] selectionArray = item.config.pageVisible;

                helper = new ActivityHelper(item.config);
                helper.windowAnimations = R.style.PopupAnimation;
                helper.title = item.config.dataPagesLabel;

                item.config.setHelpFile(helper, "data_pages.html");

                LinearLayout linearLayout = new LinearLayout(item.config);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                // This reuses the padding variable declared in the display case; here it is 10 dp
                // on the left, top and right, and none at the bottom.
                padding = item.config.dpToPx(10F);
                linearLayout.setPadding(padding, padding, padding, 0);

                for (int i = 0; i < pages.length; i++) {

                    final TextView dataPageTextView = helper.createTextView();
                    dataPageTextView.setTextSize(19F);
                    // Each row label shows the page title at the same index as the page.
                    dataPageTextView.setText("  " + item.config.pageTitles[i]);
                    dataPageTextView.setSingleLine(true);

                    // Konfigurations Button
                    imageButtons[i] = new ImageButton(helper.context);
                    imageButtons[i].setImageResource(R.drawable.ic_page_config);
                    // Each button carries its page index as its tag. Every DataPageButtonListener
                    // is built with the same arguments, so the tag is what tells the rows apart
                    // when a button is clicked.
                    imageButtons[i].setTag(i);
                    imageButtons[i].setOnClickListener(new DataPageButtonListener(item.config, helper, 0));

                    // checkBox
                    final CheckBox checkBox = helper.createCheckBox();
                    // The initial state is set before the change listener exists, so the listener
                    // does not run for it; the setEnabled calls at the end of the loop body give
                    // the label and button their starting state instead.
                    checkBox.setChecked(selectionArray[i]);
                    checkBox.setTextSize(17F);
                    checkBoxes[i] = checkBox;

                    // bei Nicht Anzeigen Text disablen
                    // Unchecking a page greys out its label text and its config button.
                    checkBox.setOnCheckedChangeListener(new EnableViewOnCheckListener(1, dataPageTextView, imageButtons[i]));

                    LinearLayout rowLayout = new LinearLayout(item.config);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.addView(checkBox);
                    rowLayout.addView(dataPageTextView);
                    // Full weight lets the title take the spare width of the row between the
                    // checkbox and the config button.
                    item.config.applyFullWeight(dataPageTextView);
                    rowLayout.addView(imageButtons[i]);
                    item.config.applyButtonMargin(imageButtons[i]);

                    linearLayout.addView(rowLayout);
                    item.config.applyTopMargin(rowLayout, 2);
                    item.config.applyBottomMargin(rowLayout);

                    // Mirrors the box state onto the row, so a page whose pageVisible entry is
                    // false opens with its label and config button greyed out.
                    dataPageTextView.setEnabled(checkBox.isChecked());
                    imageButtons[i].setEnabled(checkBox.isChecked());
                }
                // The first page is always shown: its box is forced on and locked, and
                // pageVisible[0] is set in the config array. This needs at least one page; with
                // none, checkBoxes[0] throws ArrayIndexOutOfBoundsException. If page 0 started
                // unchecked, setChecked(true) now runs its change listener and re-enables the row.
                checkBoxes[0].setChecked(true);
                checkBoxes[0].setEnabled(false);
                selectionArray[0] = true;

                helper.setContentView(linearLayout);

                // The save action receives the whole checkbox array in page order, together with
                // the config and 4.
                helper.setPositiveButton(item.config.okLabel, new DialogSaveAction(item.config, checkBoxes, 4));
                helper.setNegativeButton(item.config.cancelLabel, null);
                helper.dismissListener = new DialogDismissAction(6);
                helper.show(true);
                break;

            case 4: // Auto Start / Auto Lap Recording

                // Seite aufbauen
                helper = new ActivityHelper(item.config);
                helper.windowAnimations = R.style.PopupAnimation;
                helper.title = item.config.recordingLabel;

                item.config.setHelpFile(helper, "recording.html");

                View autoLayout = helper.setLayout(R.layout.dialog_recording);

                TextView autoStartTextView = (TextView) autoLayout.findViewById(R.id.rec_auto_start_title);
                // Making the title focusable in touch mode lets it take the initial focus, which
                // it requests here.
                autoStartTextView.setText("Auto-Start");
                autoStartTextView.setFocusableInTouchMode(true);
                autoStartTextView.requestFocus();

                TextView autoStartMinuteTextView = (TextView) autoLayout.findViewById(R.id.rec_auto_start_text);
                autoStartMinuteTextView.setText(item.config.startTrackWhenMovingLabel);

                final CheckBox autoStartCheckBox = helper.findCheckBox(R.id.rec_auto_start_check);
                // The checkbox text is emptied; its meaning comes from the separate title and
                // description views in the layout.
                autoStartCheckBox.setText("");
                autoStartCheckBox.setChecked(item.config.autoStartEnabled);

                TextView autoLapTextView = (TextView) autoLayout.findViewById(R.id.rec_auto_lap_title);
                autoLapTextView.setText("Auto-Laps");
                autoLapTextView.requestFocus();

                final TextView autoTimeTextView = (TextView) autoLayout.findViewById(R.id.rec_lap_time_value);
                autoTimeTextView.setText(item.config.format("%3d", item.config.autoLapMinutes));
                // autoLapMode selects the lap trigger: 1 enables the time controls and 2 the
                // distance controls. Any other value, such as 0, leaves both sets disabled and
                // both boxes unchecked.
                autoTimeTextView.setEnabled(item.config.autoLapMode == 1);

                final TextView autoDistanceTextView = (TextView) autoLayout.findViewById(R.id.rec_lap_distance_value);
                autoDistanceTextView.setText(item.config.format("%3d", item.config.autoLapKilometers));
                autoDistanceTextView.setEnabled(item.config.autoLapMode == 2);

                final SeekBar autoLapTimeSeekBar = (SeekBar) autoLayout.findViewById(R.id.rec_lap_time_seek);
                autoLapTimeSeekBar.setEnabled(item.config.autoLapMode == 1);
                // Time laps range from 0 to 120 minutes and distance laps from 0 to 50 km. A
                // stored value outside that range is held to it by the SeekBar.
                autoLapTimeSeekBar.setMax(120);
                autoLapTimeSeekBar.setProgress(item.config.autoLapMinutes);
                autoLapTimeSeekBar.setOnSeekBarChangeListener(new SeekBarValueListener(item.config, autoTimeTextView, 4));

                final SeekBar autoLapDistanceSeekBar = (SeekBar) autoLayout.findViewById(R.id.rec_lap_distance_seek);
                autoLapDistanceSeekBar.setEnabled(item.config.autoLapMode == 2);
                autoLapDistanceSeekBar.setMax(50);
                autoLapDistanceSeekBar.setProgress(item.config.autoLapKilometers);
                autoLapDistanceSeekBar.setOnSeekBarChangeListener(new SeekBarValueListener(item.config, autoDistanceTextView, 5));

                // time checkBox
                final CheckBox timeCheckBox = helper.findCheckBox(R.id.rec_lap_time_check);
                // The units shown in these labels are fixed at minutes and kilometres.
                timeCheckBox.setText("   " + item.config.timeLabel + " (min)");
                timeCheckBox.setChecked(item.config.autoLapMode == 1);

                // distance checkBox
                final CheckBox distanceCheckBox = helper.findCheckBox(R.id.rec_lap_distance_check);
                distanceCheckBox.setText("   " + item.config.distanceLabel + " (km)");
                distanceCheckBox.setChecked(item.config.autoLapMode == 2);

                // The two listeners mirror each other. Each receives the other checkbox first,
                // then its own slider and value text, then the other slider and text; 0 marks the
                // time box and 1 the distance box.
                timeCheckBox.setOnCheckedChangeListener(new AutoLapCheckListener(distanceCheckBox, autoLapTimeSeekBar, autoTimeTextView, autoLapDistanceSeekBar, autoDistanceTextView, 0));
                distanceCheckBox.setOnCheckedChangeListener(new AutoLapCheckListener(timeCheckBox, autoLapDistanceSeekBar, autoDistanceTextView, autoLapTimeSeekBar, autoTimeTextView, 1));

                helper.dismissListener = new DialogDismissAction(11);
                // The OK listener gets the auto-start box, both lap boxes and both lap sliders,
                // with 1; the altitude dialog uses the same class with 0.
                helper.setPositiveButton(item.config.okLabel, new ViewsOkListener(item.config, autoStartCheckBox, timeCheckBox, distanceCheckBox, autoLapTimeSeekBar, autoLapDistanceSeekBar, 1));
                helper.setNegativeButton(item.config.cancelLabel, null);
                helper.show(true);
                break;

            case 5:

                final String altitudeComputationLabel = item.config.altitudeComputationLabel;
                // index ends equal to altitudeSource when that is 0, 1 or 2, and stays 0 for
                // anything else. For example, altitudeSource 2 gives 2, and 7 gives 0.
                index = 0;
                for (int i = 0; i < 3; i++) {

                    if (item.config.altitudeSource == i) index = i;
                }

                helper = new ActivityHelper(item.config, altitudeComputationLabel);
                helper.windowAnimations = R.style.PopupAnimation;

                // The altitude, signals and buttons dialogs all set dialogHeight and footerView
                // this same way.
                helper.dialogHeight = -1;
                helper.footerView = null;

                item.config.setHelpFile(helper, "altitude_computation.html");

                View altitudeComputationLayout = helper.setLayout(R.layout.dialog_altitude);

                TextView altitudeTextView = (TextView)altitudeComputationLayout.findViewById(R.id.alt_title);
                altitudeTextView.setText(altitudeComputationLabel);
                // The inner title is filled but hidden, because the helper was created with the
                // same label as its dialog title.
                altitudeTextView.setVisibility(View.GONE);

                final CheckBox updateAVDCheckBox = helper.findCheckBox(R.id.alt_update_check);
                updateAVDCheckBox.setText("  " + item.config.updateAltitudeText);
                updateAVDCheckBox.setChecked(item.config.updateAltitude);

                final CheckBox correctionCheckBox = helper.findCheckBox(R.id.alt_correction_check);
                correctionCheckBox.setText("  " + item.config.correctionText);
                correctionCheckBox.setChecked(item.config.altitudeCorrection);
                // Correction can only be toggled when config.altitudeModel is present. Without a
                // model the box keeps its stored state but is disabled.
                if (item.config.altitudeModel == null) correctionCheckBox.setEnabled(false);

                TextView  gainTextView = (TextView)altitudeComputationLayout.findViewById(R.id.alt_gain_title);
                gainTextView.setText(item.config.gainText);

                final EditText ascentEditText = (EditText)altitudeComputationLayout.findViewById(R.id.alt_ascent_edit);
                ascentEditText.setText(item.config.format("%.2f", item.config.ascentFactor));
                // A two-decimal value such as 1.00 has at least four characters, so index 4 is
                // always inside the text. For a one-digit factor it puts the cursor at the end;
                // for 12.50 it lands before the last digit.
                ascentEditText.setSelection(4);

                final EditText descentEditText = (EditText)altitudeComputationLayout.findViewById(R.id.alt_descent_edit);
                descentEditText.setText(item.config.format("%.2f", item.config.descentFactor));
                descentEditText.setSelection(4);

                Button backUpButton = (Button)altitudeComputationLayout.findViewById(R.id.alt_defaults_button);
                backUpButton.setText(item.config.defaultValuesLabel);
                // The defaults button is wired to the same two checkboxes and two edit fields that
                // the OK listener reads.
                backUpButton.setOnClickListener(new ButtonClickAction(item.config, correctionCheckBox, updateAVDCheckBox, ascentEditText, descentEditText, 1));

                TextView  modeTextView = (TextView)altitudeComputationLayout.findViewById(R.id.alt_source_title);
                modeTextView.setText(item.config.elevationDataLabel + " (srtm3)");

                final RadioGroup system1 = (RadioGroup)altitudeComputationLayout.findViewById(R.id.alt_source_group);

                // only the currently selected source gets a button
                for (int i = 0; i < 3; i++){

                    if (i == index) {

                        final RadioButton button = helper.createRadioButton();
                        button.setText("  " + sTracksConfig.sourceLabel(sTracksRoot.altitudeSources[i]));
                        // The id is 3000 plus the source index, the same sum used in the check
                        // call below, so source 1 gets id 3001 and is the checked button.
                        // sTracksRoot.altitudeSources must have an entry at index.
                        button.setId(3000 + i);
                        system1.addView(button);
                        item.config.applyTopMargin(button, -3);
                    }
                }
                // select button
                system1.check(3000 + index);

                Button downloadButton = (Button)altitudeComputationLayout.findViewById(R.id.alt_download_button);
                downloadButton.setText("Download");
                // The download listener gets the source group and the helper.
                downloadButton.setOnClickListener(new DownloadClickListener(item.config, system1, helper, 1));

                // OK receives the correction box, update box, both factor fields and the source
                // group.
                helper.setPositiveButton(item.config.okLabel, new ViewsOkListener(item.config, correctionCheckBox, updateAVDCheckBox, ascentEditText, descentEditText, system1, 0));
                helper.setNegativeButton(item.config.cancelLabel, null);
                helper.dismissListener = new DialogDismissAction(10);
                helper.show(true);
                break;

            case 6: // Acoustic Events
                // These event labels are shown by the event spinner's adapter, paired with
                // config.eventNames.
                final String[] signalsArray = sTracksRoot.eventLabels;

                helper = new ActivityHelper(item.config, item.config.acousticSignalsLabel);
                helper.windowAnimations = R.style.PopupAnimation;

                helper.dialogHeight = -1;
                helper.footerView = null;

                item.config.setHelpFile(helper, "acoustic_signals.html");

                View signalLayout = helper.setLayout(R.layout.dialog_acoustic_signals);

                // signalTitles and signalUris are parallel lists: the title at position i is shown
                // in the tone spinner, and signalUris at i is its identifier. Ten built-in sounds
                // come first with short keys, then one entry for each notification ringtone.
                ArrayList<String> signalTitles = new ArrayList<String>();
                ArrayList<String> signalUris = new ArrayList<String>();

                // system ringtones
                final RingtoneManager ringtoneManager = new RingtoneManager(item.config);
                // Limits the cursor below to notification sounds.
                ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);

                // silent
                signalTitles.add(item.config.silentLabel);
                signalUris.add("silent");
                // tts
                signalTitles.add(item.config.voiceOutputLabel);
                signalUris.add("tts");
                // beep
                signalTitles.add("Beep");
                signalUris.add("beep");
                // ecg
                signalTitles.add("ECG");
                signalUris.add("ecg");
                // theetone
                signalTitles.add("Theetone");
                signalUris.add("theetone");

                signalTitles.add("Arcturus");
                signalUris.add("arcturus");

                signalTitles.add("Soft Bell");
                signalUris.add("soft_bell");

                signalTitles.add("Kuhglocken");
                signalUris.add("cowbell");

                signalTitles.add("Adlerschrei");
                signalUris.add("hawkcall");

                signalTitles.add("Jodeln");
                signalUris.add("jodel");

                Cursor cursor = ringtoneManager.getCursor();
                while (cursor.moveToNext()) {

                    String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                    String toneId = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);

                    signalTitles.add(title);
                    // A ringtone's URI is made specific to the tone by appending "/" and its id
                    // when the URI does not already contain them. For example, base "x/media" with
                    // id "12" is stored as "x/media/12".
                    if (uri.indexOf("/" + toneId) == -1) uri = uri + "/" + toneId;
                    signalUris.add(uri);
                }

                String[] signalTitlesArray = new String[signalTitles.size()];
                // The copy keeps the list order, so a position in signalTitlesArray still lines up
                // with the same position in signalUris.
                for (int i = 0; i < signalTitles.size(); i++) signalTitlesArray[i] = signalTitles.get(i);

                final TextView pauseTextView = (TextView)signalLayout.findViewById(R.id.sig_rest_hr_label);
                pauseTextView.setText(item.config.restingHeartRateText);
                final EditText pauseEditText = (EditText)signalLayout.findViewById(R.id.sig_rest_hr_edit);
                // Concatenating with the empty string turns each numeric setting into text for its
                // field.
                pauseEditText.setText("" + item.config.restingHeartRate);

                final TextView heartRateTextView = (TextView)signalLayout.findViewById(R.id.sig_hr_limit_label);
                heartRateTextView.setText(item.config.hrLimitLabel);
                final EditText heartRateEditText = (EditText)signalLayout.findViewById(R.id.sig_hr_limit_edit);
                heartRateEditText.setText("" + item.config.heartRateLimit);

                final TextView cadenceTextView = (TextView)signalLayout.findViewById(R.id.sig_cadence_label);
                cadenceTextView.setText(item.config.cadenceLabel);
                final EditText cadenceEditText = (EditText)signalLayout.findViewById(R.id.sig_cadence_edit);
                cadenceEditText.setText("" + item.config.cadenceLimit);

                TextView range11TextView = (TextView)signalLayout.findViewById(R.id.sig_range1_label);
                range11TextView.setText(item.config.ascentLimitLabel + " 1");
                final EditText range11EditText = (EditText)signalLayout.findViewById(R.id.sig_range1_edit);
                // rangeLimits needs at least three entries, one for each of the three ascent limit
                // fields.
                range11EditText.setText("" + item.config.rangeLimits[0]);

                TextView range12TextView = (TextView)signalLayout.findViewById(R.id.sig_range2_label);
                range12TextView.setText(item.config.ascentLimitLabel + " 2");
                final EditText range12EditText = (EditText)signalLayout.findViewById(R.id.sig_range2_edit);
                range12EditText.setText("" + item.config.rangeLimits[1]);

                TextView range13TextView = (TextView)signalLayout.findViewById(R.id.sig_range3_label);
                range13TextView.setText(item.config.ascentLimitLabel + " 3");
                final EditText range13EditText = (EditText)signalLayout.findViewById(R.id.sig_range3_edit);
                range13EditText.setText("" + item.config.rangeLimits[2]);

                final Spinner forEventsSpinner = (Spinner) signalLayout.findViewById(R.id.sig_event_spinner);
                final Spinner tonesSpinner = (Spinner) signalLayout.findViewById(R.id.sig_tone_spinner);

                TextView volumeTextView = (TextView)signalLayout.findViewById(R.id.sig_volume_label);
                volumeTextView.setText(item.config.volumeLabel);

                final TextView volumeValueTextView = (TextView)signalLayout.findViewById(R.id.sig_volume_value);

                // volume is stored 50 above the shown percentage, and 0 means the default. For
                // example, 80 shows "30 %" and puts the 0–50 slider at 30. For 0, the progress
                // would be -50, which the SeekBar raises to 0.
                if (item.config.volume == 0) volumeValueTextView.setText(item.config.defaultLabel);
                else volumeValueTextView.setText(item.config.format("%d %%", item.config.volume - 50));

                final SeekBar volumeSeekBar = (SeekBar) signalLayout.findViewById(R.id.sig_volume_seek);
                volumeSeekBar.setMax(50);
                volumeSeekBar.setProgress(item.config.volume - 50);
                // The volume listener also gets the tones spinner, alongside the value text and 0.
                volumeSeekBar.setOnSeekBarChangeListener(new SeekBarPercentListener(item.config, tonesSpinner, volumeValueTextView, 0));

                String[] eventArray = item.config.eventNames;

                final ChoiceArrayAdapter forEventsAdapter = new ChoiceArrayAdapter(item.config, item.config,  signalsArray, eventArray);
                forEventsAdapter.textColor = Defaults.textColors[item.config.themeIndex];
                forEventsAdapter.textSize = 20;
                // The event list and all tone lists start at position 0.
                forEventsAdapter.selectedIndex = 0;

                final ChoiceArrayAdapter tonesAdapter = new ChoiceArrayAdapter(item.config, item.config,  signalTitlesArray);
                tonesAdapter.textColor = Defaults.textColors[item.config.themeIndex];
                tonesAdapter.textSize = 20;
                tonesAdapter.selectedIndex = 0;

                // Two alternative two-entry tone lists are built: silent or ECG, and silent or
                // Theetone.
                final ChoiceArrayAdapter tonesAdapter0 = new ChoiceArrayAdapter(item.config, item.config,  new String[] { item.config.silentLabel, "ECG" });
                tonesAdapter0.textColor = Defaults.textColors[item.config.themeIndex];
                tonesAdapter0.textSize = 20;
                tonesAdapter0.selectedIndex = 0;

                final ChoiceArrayAdapter tonesAdapter1 = new ChoiceArrayAdapter(item.config, item.config,  new String[] { item.config.silentLabel, "Theetone" });
                tonesAdapter1.textColor = Defaults.textColors[item.config.themeIndex];
                tonesAdapter1.selectedIndex = 0;

                forEventsSpinner.setAdapter(forEventsAdapter);
                forEventsSpinner.setPrompt("Event");
                tonesSpinner.setAdapter(tonesAdapter);
                tonesSpinner.setPrompt("Sound");
                tonesSpinner.setGravity(Gravity.CENTER_VERTICAL);
                // The event spinner's listener holds the tones spinner, all three tone adapters
                // and the titles. The tone spinner's listener holds the event spinner, the same
                // adapters, the URI list and the titles, so a tone position can be turned into its
                // URI through signalUris.
                forEventsSpinner.setOnItemSelectedListener(new SpinnerSelectListener(item.config, forEventsAdapter, tonesSpinner, tonesAdapter, tonesAdapter0, tonesAdapter1, signalTitlesArray));
                tonesSpinner.setOnItemSelectedListener(new SpinnerSelectListener(item.config, forEventsSpinner, tonesAdapter0, tonesAdapter1, tonesAdapter, signalUris, signalTitlesArray));

                helper.dismissListener = new DialogDismissAction(5);
                // OK receives the resting heart rate, heart rate limit, cadence and three range
                // fields, with 0.
                helper.setPositiveButton(item.config.okLabel, new SignalsOkListener(item.config, pauseEditText, heartRateEditText, cadenceEditText, range11EditText, range12EditText, range13EditText, 0));
                // A single listener built with null fields and 1 serves as both the cancel
                // button's action and the helper's cancelListener. Pressing cancel and cancelling
                // the dialog any other way therefore reach the same object.
                SignalsOkListener signalsCancel = new SignalsOkListener(item.config, null, null, null, null, null, null, 1);
                helper.setNegativeButton(item.config.cancelLabel, signalsCancel);
                helper.cancelListener = signalsCancel;
                helper.show(true);
                break;

            case 7: // Button

                helper = new ActivityHelper(item.config);
                helper.windowAnimations = R.style.PopupAnimation;
                helper.title = item.config.buttonsShortcutsLabel;

                helper.dialogHeight = -1;
                helper.footerView = null;

                item.config.setHelpFile(helper, "buttons.html");

                View buttonsLayout = helper.setLayout(R.layout.dialog_buttons);

                // Array mit actions aufbauen
                int[] actions = item.config.buttonActions;
                String[] actionText = new String[actions.length];
                // Each button's stored action number is turned into a name: actionText[i] is
                // actionNames[buttonActions[i]], so buttonActions[2] = 5 shows actionNames[5].
                // Every stored action must be a valid index into actionNames.
                for (int i = 0; i < actions.length; i++) actionText[i] = item.config.actionNames[actions[i]];

                String[] buttonNames = item.config.buttonNames;

                // Slots 0 to 5 take their labels from buttonNames, which therefore needs at least
                // six entries. Slots 6 to 10 use fixed labels for clicks and the volume keys.
                // Every call gets the same actionText list plus the ids of its own label and
                // spinner.
                item.config.setupButtonSpinner(0, buttonNames[0], buttonsLayout, actionText, R.id.btn0_label, R.id.btn0_spinner);
                item.config.setupButtonSpinner(1, buttonNames[1], buttonsLayout, actionText, R.id.btn1_label, R.id.btn1_spinner);
                item.config.setupButtonSpinner(2, buttonNames[2], buttonsLayout, actionText, R.id.btn2_label, R.id.btn2_spinner);
                item.config.setupButtonSpinner(3, buttonNames[3], buttonsLayout, actionText, R.id.btn3_label, R.id.btn3_spinner);
                item.config.setupButtonSpinner(4, buttonNames[4], buttonsLayout, actionText, R.id.btn4_label, R.id.btn4_spinner);
                item.config.setupButtonSpinner(5, buttonNames[5], buttonsLayout, actionText, R.id.btn5_label, R.id.btn5_spinner);
                item.config.setupButtonSpinner(6, "Short Click", buttonsLayout, actionText, R.id.btn6_label, R.id.btn6_spinner);
                item.config.setupButtonSpinner(7, "Long Click", buttonsLayout, actionText, R.id.btn7_label, R.id.btn7_spinner);
                item.config.setupButtonSpinner(8, "Volume +", buttonsLayout, actionText, R.id.btn8_label, R.id.btn8_spinner);
                item.config.setupButtonSpinner(9, "Volume -", buttonsLayout, actionText, R.id.btn9_label, R.id.btn9_spinner);
                item.config.setupButtonSpinner(10, "Double Click", buttonsLayout, actionText, R.id.btn10_label, R.id.btn10_spinner);

                // OK goes through SaveSettingsListener with 1, the class the display dialog uses
                // with 0.
                helper.setPositiveButton(item.config.okLabel, new SaveSettingsListener(item.config, 1));
                helper.setNegativeButton(item.config.cancelLabel, null);
                helper.dismissListener = new DialogDismissAction(7);
                helper.show(true);

                break;

            case 8:

                helper = new ActivityHelper(item.config);
                // Unlike most dialogs, this one sets no popup animation, help file or dismiss
                // listener, and it builds its content from created views instead of a layout.
                helper.title = "Bluetooth LE";

                TextView titleText0 = helper.createTextView();
                titleText0.setTextSize(19);
                titleText0.setText(item.config.bluetoothText);
                helper.addView(titleText0);

                final CheckBox autoHRCheckBox = helper.createCheckBox();
                autoHRCheckBox.setText("  HR   Auto Connect");
                // Each box starts from its config.autoConnect flag; the five boxes are passed to
                // the OK listener in the same order in which they are added.
                autoHRCheckBox.setChecked(item.config.autoConnectHeartRate);
                helper.addView(autoHRCheckBox);

                final CheckBox autoPowerCheckBox = helper.createCheckBox();
                autoPowerCheckBox.setText("  PWR Auto Connect");
                autoPowerCheckBox.setChecked(item.config.autoConnectPower);
                helper.addView(autoPowerCheckBox);

                final CheckBox autoCadenceCheckBox = helper.createCheckBox();
                autoCadenceCheckBox.setText("  CAD Auto Connect");
                autoCadenceCheckBox.setChecked(item.config.autoConnectCadence);
                helper.addView(autoCadenceCheckBox);

                final CheckBox autoTemperatureCheckBox = helper.createCheckBox();
                autoTemperatureCheckBox.setText("  TMP Auto Connect");
                autoTemperatureCheckBox.setChecked(item.config.autoConnectTemperature);
                helper.addView(autoTemperatureCheckBox);

                final CheckBox autoFitCheckBox = helper.createCheckBox();
                autoFitCheckBox.setText("  FIT Auto Connect");
                autoFitCheckBox.setChecked(item.config.autoConnectFit);
                helper.addView(autoFitCheckBox);

                helper.setContentPadding(10, 6, 6, 6);
                helper.setPositiveButton(item.config.okLabel, new CheckBoxesOkListener(item.config, autoHRCheckBox, autoPowerCheckBox, autoCadenceCheckBox, autoTemperatureCheckBox, autoFitCheckBox, 1));
                // Cancel uses DialogCancelAction with 2 instead of leaving the negative button
                // without a listener.
                helper.setNegativeButton(item.config.cancelLabel, new DialogCancelAction(2));
                helper.show(false);
                break;

            case 9: // User Data

                final sTracksConfig user = item.config;

                helper = new ActivityHelper(item.config, item.config.userDataLabel);
                helper.windowAnimations = R.style.PopupAnimation;

                item.config.setHelpFile(helper, "user_data.html");

                final View userLayout = helper.setLayout(R.layout.dialog_user_data);

                // The pattern gives a two-digit day, two-digit month and four-digit year separated
                // by dots. The same formatter object goes to the OK listener, so the field is
                // written with the pattern that listener is given.
                final Format formatter = new SimpleDateFormat("dd.MM.yyyy");

                TextView birthdayTextView = (TextView) userLayout.findViewById(R.id.user_birthday_label);
                birthdayTextView.setTextSize(19F);
                birthdayTextView.setText(user.birthDateLabel);

                // The user data fields are declared as TextView but cast to EditText, so the
                // layout must hold EditText views under these ids or the cast throws.
                final TextView birthdayEditText = (EditText) userLayout.findViewById(R.id.user_birthday_edit);
                birthdayEditText.setTextSize(19F);
                birthdayEditText.setText(formatter.format(user.birthday));

                final TextView weightTextView = (TextView) userLayout.findViewById(R.id.user_weight_label);
                weightTextView.setTextSize(19F);
                weightTextView.setText(user.bodyWeightLabel);

                final TextView weightEditText = (EditText) userLayout.findViewById(R.id.user_weight_edit);
                weightEditText.setTextSize(19F);
                // Weight and height are shown with one decimal, while the maximum and resting
                // heart rates are shown as integers.
                weightEditText.setText(user.format("%.1f", user.weight));

                final TextView heightTextView = (TextView) userLayout.findViewById(R.id.user_height_label);
                heightTextView.setTextSize(19F);
                heightTextView.setText(user.bodyHeightLabel);

                final TextView heightEditText = (EditText) userLayout.findViewById(R.id.user_height_edit);
                heightEditText.setTextSize(19F);
                heightEditText.setText(user.format("%.1f", user.height));

                final TextView maxTextView = (TextView) userLayout.findViewById(R.id.user_max_hr_label);
                maxTextView.setTextSize(19F);
                maxTextView.setText(user.maxHeartrateLabel);

                final TextView maxEditText = (EditText) userLayout.findViewById(R.id.user_max_hr_edit);
                maxEditText.setTextSize(19F);
                maxEditText.setText(user.format("%d", user.maxHeartRate));

                final TextView restTextView = (TextView) userLayout.findViewById(R.id.user_rest_hr_label);
                restTextView.setTextSize(19F);
                restTextView.setText(user.restingHeartRateText);
                final TextView restEditText = (EditText) userLayout.findViewById(R.id.user_rest_hr_edit);
                restEditText.setTextSize(19F);
                restEditText.setText(user.format("%d", user.restingHeartRate));

                // OK receives the formatter, the five value fields and the helper; the cancel and
                // close listeners receive only the helper.
                helper.setPositiveButton(item.config.okLabel, new UserDataOkListener(item.config, formatter, birthdayEditText, heightEditText, weightEditText, maxEditText, restEditText, helper, 0));
                helper.setNegativeButton(item.config.cancelLabel, new CancelDialogListener(helper, 2));
                helper.dismissListener = new DialogCloseListener(helper, 0);
                helper.show(true);
                break;

            default:
                // Any type outside 0 to 9 opens the default settings instead of a dialog.
                item.config.showDefaultSettings();
                break;
        }
    }
}
