package ui;

import android.view.MotionEvent;
import android.view.View;

import com.cyratia.stracks.sTracksActivity;

/**
 * Code 1, on the splash / track list: while it covers the pages it keeps every touch that its own
 * buttons do not take, so none reaches the pages below.
 */
public class ViewTouchListener implements View.OnTouchListener {
	/**
	 * code is not kept.
	 */
	public ViewTouchListener(int code, sTracksActivity act) {
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// True consumes every event, whatever its action.
		return true;
	}
}
