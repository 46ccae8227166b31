/*
 * On every change, sets each given view's enabled state to match the checkbox. An empty views
 * array does nothing.
 */
package app.settings.menu;

import android.view.View;
import android.widget.CompoundButton;

/** Enables its views while its checkbox is ticked. */
public final class EnableViewOnCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final View[] views;

	public EnableViewOnCheckListener(int code, View... views) {
		this.views = views;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		for (View view : views) view.setEnabled(checked);
	}
}
