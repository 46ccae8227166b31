/*
 * Copies the values of one of two settings dialogs into the activity when OK is pressed, then
 * saves them. The two public constructors fill one private constructor and leave the other
 * dialog's widgets null. onClick tells the dialogs apart by whether the radio group is set. The
 * altitude branch reads the checkboxes, parses the two factors through number, and takes the
 * source from the checked radio id. The auto lap branch reads the checkboxes and the seek bar
 * progress. Both branches end in saveSettings.
 */
package app.settings.menu;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;

/** OK of the altitude dialog (0) and of the auto start / auto lap dialog (1). */
public final class ViewsOkListener implements DialogInterface.OnClickListener {
	private final sTracksActivity a;
	private final CheckBox box1, box2, box3;
	private final EditText ascent, descent;
	private final RadioGroup sources;
	private final SeekBar timeBar, distanceBar;

	public ViewsOkListener(sTracksConfig config, CheckBox correction, CheckBox update, EditText ascent, EditText descent, RadioGroup sources, int code) {
		// box3, timeBar and distanceBar stay null here; onClick takes the altitude branch only
		// while sources is not null, so this constructor needs a real group.
		this(config, correction, update, null, ascent, descent, sources, null, null);
	}

	public ViewsOkListener(sTracksConfig config, CheckBox autoStart, CheckBox time, CheckBox distance, SeekBar timeBar, SeekBar distanceBar, int code) {
		// The text fields and the radio group stay null here, which sends onClick into the auto
		// lap branch.
		this(config, autoStart, time, distance, null, null, null, timeBar, distanceBar);
	}

	private ViewsOkListener(sTracksConfig config, CheckBox b1, CheckBox b2, CheckBox b3, EditText e1, EditText e2, RadioGroup g, SeekBar s1, SeekBar s2) {
		// The cast needs config to be an sTracksActivity; any other sTracksConfig throws
		// ClassCastException when the listener is built.
		a = (sTracksActivity) config;
		box1 = b1;
		box2 = b2;
		box3 = b3;
		ascent = e1;
		descent = e2;
		sources = g;
		timeBar = s1;
		distanceBar = s2;
	}

	/** The number in a text field (comma or point), or old when it does not parse. */
	static float number(TextView t, float old) {
		try {
			// For example " 1,25 " is trimmed to "1,25", becomes "1.25" and parses to 1.25f; empty
			// or other text throws and keeps the old value.
			return Float.parseFloat(t.getText().toString().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return old;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (sources != null) {
			a.altitudeCorrection = box1.isChecked();
			a.updateAltitude = box2.isChecked();
			a.ascentFactor = number(ascent, a.ascentFactor);
			a.descentFactor = number(descent, a.descentFactor);
			// the source buttons have the ids 3000 + index into altitudeSources
			a.altitudeSource = sources.getCheckedRadioButtonId() - 3000;
			// This runs after altitudeSource is assigned, so it sees the new index.
			a.applyAltitudeSource();
		} else {
			a.autoStartEnabled = box1.isChecked();
			// The time box wins over the distance box: time gives 1, distance alone gives 2,
			// neither gives 0, and both ticked gives 1.
			a.autoLapMode = box2.isChecked() ? 1 : box3.isChecked() ? 2 : 0;
			// The seek bar progress is stored as is, as whole minutes and whole kilometres.
			a.autoLapMinutes = timeBar.getProgress();
			a.autoLapKilometers = distanceBar.getProgress();
		}
		// Both branches persist through saveSettings, which writes every stored setting, not only
		// the ones changed here.
		a.saveSettings();
	}
}
