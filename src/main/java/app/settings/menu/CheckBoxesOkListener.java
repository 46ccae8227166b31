/*
 * Applies the five checkboxes when OK is pressed. Code 1 copies each box into an auto-connect flag
 * and saves. Any other code treats the boxes as reset choices. The settings, signals, home and
 * user-data groups are reset first and saved together. The layout reset comes after that save and
 * is saved separately through saveLayout.
 */
package app.settings.menu;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

/**
 * OK of the reset dialog (0) and of the Bluetooth LE dialog (1), with their five boxes in order.
 * Reset boxes: settings, pages/buttons, acoustic signals, home position (Home.wpt deleted), user
 * data; the values go back to their initial ones and are saved.
 */
public final class CheckBoxesOkListener implements DialogInterface.OnClickListener {
	private final sTracksActivity a;
	private final CheckBox[] boxes;
	private final int code;

	public CheckBoxesOkListener(sTracksConfig config, CheckBox b0, CheckBox b1, CheckBox b2, CheckBox b3, CheckBox b4, int code) {
		a = (sTracksActivity) config;
		boxes = new CheckBox[] { b0, b1, b2, b3, b4 };
		this.code = code;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Returning here keeps the Bluetooth dialog from reaching any reset branch.
		if (code == 1) {
			a.autoConnectHeartRate = boxes[0].isChecked();
			a.autoConnectPower = boxes[1].isChecked();
			a.autoConnectCadence = boxes[2].isChecked();
			a.autoConnectTemperature = boxes[3].isChecked();
			a.autoConnectFit = boxes[4].isChecked();
			a.saveSettings();
			return;
		}
		if (boxes[0].isChecked()) {
			a.displayDuration = 0;
			a.displayDimLevel = a.interactionTimeout = a.units = a.autoLapMode = a.autoLapMinutes = a.autoLapKilometers = a.altitudeSource = 0;
			a.shapesEnabled = a.autoStartEnabled = a.updateAltitude = a.altitudeCorrection = false;
			a.autoConnectHeartRate = a.autoConnectPower = a.autoConnectCadence = a.autoConnectTemperature = a.autoConnectFit = false;
			a.ascentFactor = a.descentFactor = 1f;
			// The dim level is applied to the screen at once, not only stored.
			SeekBarPercentListener.dim(a, 0);
		}
		if (boxes[2].isChecked()) {
			// Every event is set to "silent", every range limit to 0, and the heart-rate limit to
			// 200.
			Arrays.fill(a.eventNames, "silent");
			Arrays.fill(a.rangeLimits, 0);
			a.volume = a.cadenceLimit = 0;
			a.heartRateLimit = 200;
		}
		if (boxes[3].isChecked()) {
			a.homeLocation.reset();
			new File(a.wayPointsDir, "Home.wpt").delete();
		}
		if (boxes[4].isChecked()) {
			// Date(0) is the Unix epoch.
			a.birthday = new Date(0);
			a.weight = a.height = 0;
			a.maxHeartRate = a.restingHeartRate = 0;
		}
		// Settings are saved once, after every chosen group. Groups whose box is unticked keep
		// their current values.
		a.saveSettings();
		if (boxes[1].isChecked()) {
			a.resetLayout();
			// Only pages that exist are rebuilt after resetLayout, and null slots are skipped.
			for (int i = 0; i < a.pages.length; i++) if (a.pages[i] != null) a.initDataLayout(i);
			a.saveLayout();
			a.refreshPages();
		}
	}
}
