package core;

import android.view.View;

/** Registered on the decor view without an activity; the flags are read where the pager height is computed (initDataLayout). */
public class UiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
	@Override
	public void onSystemUiVisibilityChange(int visibility) {
	}
}
