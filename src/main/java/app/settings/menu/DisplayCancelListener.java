/*
 * Keeps the duration and dim level the display dialog started with. Cancel writes both back and
 * reapplies the dim level.
 */
package app.settings.menu;

import android.content.DialogInterface;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;

/** Cancel of the display dialog: puts back the values the sliders changed live. */
public final class DisplayCancelListener implements DialogInterface.OnClickListener {
	private final sTracksActivity a;
	private final long duration;
	private final int dimLevel;

	public DisplayCancelListener(sTracksConfig config, long duration, int dimLevel) {
		a = (sTracksActivity) config;
		this.duration = duration;
		this.dimLevel = dimLevel;
	}

	/**
	 * DisplayDismissListener calls this too. It reapplies the dim level to the screen, not only to
	 * the stored field.
	 */
	static void restore(sTracksActivity a, long duration, int dimLevel) {
		a.displayDuration = duration;
		a.displayDimLevel = dimLevel;
		SeekBarPercentListener.dim(a, dimLevel);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		restore(a, duration, dimLevel);
	}
}
