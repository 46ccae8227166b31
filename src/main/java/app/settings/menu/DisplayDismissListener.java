package app.settings.menu;

import android.content.DialogInterface;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;
import ui.DialogBuilder;

/** Closing the display dialog without OK (back, outside tap) restores the live-edited values too. */
public final class DisplayDismissListener implements DialogInterface.OnDismissListener {
	// set by the OK listener; the dismiss callback always comes after the button's
	static boolean saved;
	private final sTracksActivity a;
	private final long duration;
	private final int dimLevel;

	public DisplayDismissListener(sTracksConfig config, long duration, int dimLevel, DialogBuilder helper) {
		a = (sTracksActivity) config;
		this.duration = duration;
		this.dimLevel = dimLevel;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Cancel and then dismiss both restore the same values, which does no harm.
		if (!saved) DisplayCancelListener.restore(a, duration, dimLevel);
		// Cleared after every dismissal, so the next display dialog starts unsaved.
		saved = false;
	}
}
