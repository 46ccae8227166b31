package core;

import android.view.MotionEvent;
import android.view.View;

import com.cyratia.stracks.sTracksActivity;

/** Touches on the root view (0) and the title label (1): count as interaction; the label also looks pressed. */
public class TouchHandler implements View.OnTouchListener {
	final sTracksActivity act;
	final int code;

	public TouchHandler(sTracksActivity act, int code) {
		this.act = act;
		this.code = code;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Every touch event, moves included, updates the interaction time.
		act.lastInteractionTime = System.currentTimeMillis();
		if (code == 1) ButtonTouchHandler.press(v, e);
		// Returning false leaves the event to the view's own click handling.
		return false;
	}
}
