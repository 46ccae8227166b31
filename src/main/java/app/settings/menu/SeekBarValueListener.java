package app.settings.menu;

import android.widget.SeekBar;
import android.widget.TextView;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;

/**
 * Slider label and live value: 0 display duration (s, stored in ms), 1 interaction timeout (min),
 * 4 auto-lap minutes, 5 auto-lap km (these two are stored by ViewsOkListener).
 */
public final class SeekBarValueListener implements SeekBar.OnSeekBarChangeListener {
	private final sTracksActivity a;
	private final TextView label;
	private final int code;
	private final String prefix;

	public SeekBarValueListener(sTracksConfig config, TextView label, int code) {
		a = (sTracksActivity) config;
		this.label = label;
		this.code = code;
		// the label's own title, the text before the value
		String s = label.getText().toString();
		prefix = s.substring(0, Math.max(s.indexOf(':'), 0));
	}

	@Override
	public void onProgressChanged(SeekBar bar, int p, boolean fromUser) {
		// Any code other than 0 and 1 takes the label-only branch.
		if (code == 0) {
			// Seconds are stored in ms, so 5 gives 5000.
			a.displayDuration = p * 1000L;
			label.setText(prefix + (p == 0 ? ":  " + a.defaultLabel : a.format(":  %d sec", p)));
		} else if (code == 1) {
			a.interactionTimeout = p;
			label.setText(prefix + a.format(": %d min ", p));
		} else {
			// Codes 4 and 5 only show the value, right-aligned in three places, so 7 shows as "
			// 7".
			label.setText(a.format("%3d", p));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}
}
