/*
 * Reports each StrictMode VM violation to the activity's log, prefixed with "StrictMode: " and the
 * violation's string form.
 */
package core;

import android.os.StrictMode;
import android.os.strictmode.Violation;

import com.cyratia.stracks.sTracksActivity;

/** Logs StrictMode VM violations (devel builds, API 28+). */
public class VmViolationHandler implements StrictMode.OnVmViolationListener {
	final sTracksActivity act;

	public VmViolationHandler(sTracksActivity act) {
		this.act = act;
	}

	@Override
	public void onVmViolation(Violation v) {
		// Posted with runOnUiThread so that log always runs on the UI thread, whichever thread
		// delivers the violation.
		act.runOnUiThread(() -> act.log("StrictMode: " + v));
	}
}
