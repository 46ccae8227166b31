package core;

import android.view.View;

import com.cyratia.stracks.sTracksActivity;

/** Long press on the left, middle or right bottom button (codes 0..2): button slots 3..5. */
public class ButtonLongClickHandler implements View.OnLongClickListener {
	final sTracksActivity act;
	final int code;

	public ButtonLongClickHandler(sTracksActivity act, int code) {
		this.act = act;
		this.code = code;
	}

	@Override
	public boolean onLongClick(View v) {
		// in configure mode the left button's second line reads "Reset"
		if (!act.recordingMode) act.handleAction(code + 3);
		else if (code == 0) act.setFieldDefaults(act.currentPage);
		return true;
	}
}
