package app.settings.menu;

import android.content.DialogInterface;
import android.widget.EditText;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;

/**
 * OK (code 0) of the acoustic signals dialog: the limits are taken and all is saved (the tones and
 * volume are set live while choosing). Cancel (code 1), also by back: the tones and volume go back to
 * those at the dialog's opening.
 */
public final class SignalsOkListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	private final sTracksActivity a;
	private final EditText resting, heartRate, cadence, range1, range2, range3;
	private final String[] tones;
	private final int volume, code;

	public SignalsOkListener(sTracksConfig config, EditText resting, EditText heartRate, EditText cadence, EditText range1, EditText range2, EditText range3, int code) {
		a = (sTracksActivity) config;
		this.resting = resting;
		this.heartRate = heartRate;
		this.cadence = cadence;
		this.range1 = range1;
		this.range2 = range2;
		this.range3 = range3;
		// The tones and volume are saved at the dialog's opening. eventNames is cloned because the
		// spinners change it in place.
		tones = a.eventNames.clone();
		volume = a.volume;
		this.code = code;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back takes the same path as the negative button.
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (code == 1) {
			// The opening tones are copied back into the same eventNames array.
			System.arraycopy(tones, 0, a.eventNames, 0, tones.length);
			a.volume = volume;
			return;
		}
		// All limits are taken before saveSettings, so the save includes them.
		a.restingHeartRate = (int) ViewsOkListener.number(resting, a.restingHeartRate);
		a.heartRateLimit = (int) ViewsOkListener.number(heartRate, a.heartRateLimit);
		a.cadenceLimit = (int) ViewsOkListener.number(cadence, a.cadenceLimit);
		a.rangeLimits[0] = (int) ViewsOkListener.number(range1, a.rangeLimits[0]);
		a.rangeLimits[1] = (int) ViewsOkListener.number(range2, a.rangeLimits[1]);
		a.rangeLimits[2] = (int) ViewsOkListener.number(range3, a.rangeLimits[2]);
		a.saveSettings();
	}
}
