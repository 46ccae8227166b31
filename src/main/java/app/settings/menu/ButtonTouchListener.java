/*
 * Dims a touched view to half opacity while it is pressed and restores full opacity when the touch
 * ends.
 */
package app.settings.menu;

import android.view.MotionEvent;
import android.view.View;

// Pressed-state feedback for the start-page buttons; clicks still fire.
public class ButtonTouchListener implements View.OnTouchListener {
	public ButtonTouchListener(int code) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		int a = e.getActionMasked();
		// ACTION_CANCEL is handled too, so a gesture taken over by a parent does not leave the
		// button dimmed.
		if (a == MotionEvent.ACTION_DOWN) v.setAlpha(0.5f);
		else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) v.setAlpha(1f);
		return false;
	}
}
