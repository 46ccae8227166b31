package app.settings.menu;

import android.widget.CompoundButton;
import android.widget.TextView;

/** Enables a view while its checkbox is ticked. */
public final class EnableViewOnCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final TextView view;

	public EnableViewOnCheckListener(int code, TextView view) {
		this.view = view;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		view.setEnabled(checked);
	}
}
