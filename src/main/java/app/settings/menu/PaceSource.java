package app.settings.menu;

import com.cyratia.stracks.sTracksActivity;

// Pace/unit helper of the activity (field unitHelper).
public class PaceSource {
	public final sTracksActivity act;

	/**
	 * code is accepted but not kept; only the activity is stored.
	 */
	public PaceSource(sTracksActivity act, int code) {
		this.act = act;
	}
}
