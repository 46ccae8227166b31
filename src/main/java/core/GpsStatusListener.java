package core;

import android.location.GpsStatus;

import com.cyratia.stracks.sTracksActivity;

/** Before API 24 (below the app's minSdk): only the fix state. */
public class GpsStatusListener implements GpsStatus.Listener {
	final sTracksActivity act;

	public GpsStatusListener(sTracksActivity act) {
		this.act = act;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		// Any other event leaves gpsFix unchanged.
		if (event == GpsStatus.GPS_EVENT_FIRST_FIX) act.gpsFix = true;
		else if (event == GpsStatus.GPS_EVENT_STOPPED) act.gpsFix = false;
	}
}
