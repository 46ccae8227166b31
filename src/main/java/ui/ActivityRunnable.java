package ui;

import android.view.View;

import com.cyratia.stracks.sTracksActivity;

/**
 * Code 8: continues the start-up after the splash. When nothing was missing the set-up finishes
 * here; otherwise the permission result or the permission dialog finishes it.
 */
public class ActivityRunnable implements Runnable {
	final sTracksActivity act;

	/**
	 * code is not kept; this runnable always does the same thing.
	 */
	public ActivityRunnable(int code, sTracksActivity act) {
		this.act = act;
	}

	@Override
	public void run() {
		// A quick permission answer may already have done the set-up (the splash is then gone).
		if (act.permissionStatus == 0 && act.trackList.getVisibility() != View.GONE) {
			act.setupPages();
			act.setupServices();
			// A hidden list marks the set-up as done; the check above reads that.
			act.trackList.setVisibility(View.GONE);
		}
	}
}
