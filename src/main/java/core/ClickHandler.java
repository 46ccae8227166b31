package core;

import android.view.View;

import com.cyratia.stracks.sTracksActivity;

/** Title bar clicks: 0 the label runs button slot 6 ("Short Click"), 1 the button opens the action menu. */
public class ClickHandler implements View.OnClickListener {
	final sTracksActivity act;
	final int code;

	public ClickHandler(sTracksActivity act, int code) {
		this.act = act;
		this.code = code;
	}

	@Override
	public void onClick(View v) {
		// Any code other than 0 opens the action menu.
		if (code == 0) act.handleAction(6);
		else act.actionMenu.show();
	}
}
