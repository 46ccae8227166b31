package core;

import android.view.View;

import com.cyratia.stracks.sTracksActivity;

/** Title bar long clicks: 0 the label runs button slot 7 ("Long Click"), 1 the button opens the settings. */
public class LongClickHandler implements View.OnLongClickListener {
	final sTracksActivity act;
	final int code;

	/**
	 * The code comes first here, unlike in the other handlers.
	 */
	public LongClickHandler(int code, sTracksActivity act) {
		this.act = act;
		this.code = code;
	}

	@Override
	public boolean onLongClick(View v) {
		if (code == 0) act.handleAction(7);
		else act.openSettings();
		// Returning true consumes the long click, so no click follows.
		return true;
	}
}
