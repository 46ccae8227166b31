package app.settings.menu;

import android.content.DialogInterface;
import android.widget.EditText;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;

/** OK of the acoustic signals dialog: the limits (the tones and volume are already set live). */
public final class SignalsOkListener implements DialogInterface.OnClickListener {
	private final sTracksActivity a;
	private final EditText resting, heartRate, cadence, range1, range2, range3;

	public SignalsOkListener(sTracksConfig config, EditText resting, EditText heartRate, EditText cadence, EditText range1, EditText range2, EditText range3, int code) {
		a = (sTracksActivity) config;
		this.resting = resting;
		this.heartRate = heartRate;
		this.cadence = cadence;
		this.range1 = range1;
		this.range2 = range2;
		this.range3 = range3;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		a.restingHeartRate = (int) ViewsOkListener.number(resting, a.restingHeartRate);
		a.heartRateLimit = (int) ViewsOkListener.number(heartRate, a.heartRateLimit);
		a.cadenceLimit = (int) ViewsOkListener.number(cadence, a.cadenceLimit);
		a.rangeLimits[0] = (int) ViewsOkListener.number(range1, a.rangeLimits[0]);
		a.rangeLimits[1] = (int) ViewsOkListener.number(range2, a.rangeLimits[1]);
		a.rangeLimits[2] = (int) ViewsOkListener.number(range3, a.rangeLimits[2]);
		a.saveSettings();
	}
}
