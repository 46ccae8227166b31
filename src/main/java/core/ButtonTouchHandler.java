package core;

import android.view.MotionEvent;
import android.view.View;

/** Pressed look for a clickable view; the code only tags the view. Clicks still fire. */
public class ButtonTouchHandler implements View.OnTouchListener {
	/**
	 * The code is not kept.
	 */
	public ButtonTouchHandler(int code) {
	}

	static void press(View v, MotionEvent e) {
		int a = e.getActionMasked();
		// Half opacity while pressed; up or cancel restores it.
		if (a == MotionEvent.ACTION_DOWN) v.setAlpha(0.5f);
		else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) v.setAlpha(1f);
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		press(v, e);
		// Returning false lets the view's click handling still run.
		return false;
	}
}
