package app.settings.menu;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Auto-lap mode boxes (0 time, 1 distance): a box enables its own slider and value, and ticking it
 * unticks the other box, whose own listener then disables the other pair.
 */
public final class AutoLapCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final CheckBox other;
	private final SeekBar bar;
	private final TextView value;

	public AutoLapCheckListener(CheckBox other, SeekBar bar, TextView value, SeekBar otherBar, TextView otherValue, int code) {
		this.other = other;
		this.bar = bar;
		this.value = value;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Only this box's own pair changes here.
		bar.setEnabled(checked);
		value.setEnabled(checked);
		// Unticking the other box fires that box's listener, which disables its slider and value.
		// Unticking a box ticks nothing, so both modes can be off.
		if (checked) other.setChecked(false);
	}
}
