package core;

import android.location.GnssStatus;

import com.cyratia.stracks.sTracksActivity;

/** Copies the satellite status into the activity's arrays for the satellite page and the status bar. */
public class GnssStatusCallback extends GnssStatus.Callback {
	final sTracksActivity act;

	public GnssStatusCallback(sTracksActivity act) {
		this.act = act;
	}

	@Override
	public void onSatelliteStatusChanged(GnssStatus s) {
		// Satellites beyond the array length are dropped.
		int n = Math.min(s.getSatelliteCount(), act.satelliteIds.length), used = 0;
		for (int i = 0; i < n; i++) {
			act.satelliteIds[i] = s.getSvid(i);
			// the CONSTELLATION_* values are the types the page uses: 1 GPS ... 6 Galileo
			act.satelliteTypes[i] = s.getConstellationType(i);
			act.satelliteSnr[i] = s.getCn0DbHz(i);
			act.satelliteUsed[i] = s.usedInFix(i);
			if (act.satelliteUsed[i]) used++;
		}
		act.satelliteCount = n;
		act.usedSatellites = used;
		// A fix is assumed once at least three satellites are used.
		act.gpsFix = used >= 3;
	}

	@Override
	public void onStopped() {
		// Only the counts are reset; the arrays keep their old values.
		act.satelliteCount = 0;
		act.usedSatellites = 0;
		act.gpsFix = false;
	}
}
