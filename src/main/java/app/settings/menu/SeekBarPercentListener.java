package app.settings.menu;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;
import ui.DialogBuilder;

/**
 * Percent sliders: the display dim level (0 = system brightness), previewed on the window at once,
 * and the signal volume (stored as 50 + percent, 0 = default), previewed with a beep on release.
 */
public final class SeekBarPercentListener implements SeekBar.OnSeekBarChangeListener {
	/**
	 * One generator is shared by all instances. stopTone releases it before another is made.
	 */
	private static ToneGenerator tone;
	private final sTracksActivity a;
	private final TextView label;
	private final Spinner tones;
	private final String prefix;

	public SeekBarPercentListener(sTracksConfig config, TextView label, DialogBuilder helper) {
		// This is the dim slider: with no tone spinner, onProgressChanged takes the display
		// branch.
		this(config, null, label, 0);
	}

	public SeekBarPercentListener(sTracksConfig config, Spinner tones, TextView label, int code) {
		a = (sTracksActivity) config;
		this.tones = tones;
		this.label = label;
		String s = label.getText().toString();
		// The prefix is the text before the first ':'. With no ':', indexOf gives -1, which is
		// clamped to 0, so the prefix is empty.
		prefix = s.substring(0, Math.max(s.indexOf(':'), 0));
	}

	/** Applies a dim level in percent to the window brightness; 0 leaves it to the system. */
	public static void dim(Activity activity, int level) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Window brightness runs from 0 to 1. A level of 40 gives 0.4.
		lp.screenBrightness = level == 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : level / 100f;
		activity.getWindow().setAttributes(lp);
	}

	public static void stopTone() {
		if (tone != null) tone.release();
		tone = null;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int p, boolean fromUser) {
		if (tones == null) {
			a.displayDimLevel = p;
			label.setText(prefix + (p == 0 ? ":  system" : a.format(": %d %% ", p)));
			dim(a, p);
		} else {
			// 0 keeps the default. Otherwise 50 is added, so 30 % is stored as 80.
			a.volume = p == 0 ? 0 : p + 50;
			label.setText(p == 0 ? a.defaultLabel : a.format("%d %%", p));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		// row 0 of every tone list is "silent"
		if (tones == null || tones.getSelectedItemPosition() <= 0) return;
		// Any beep still playing is released first.
		stopTone();
		// ToneGenerator takes volume 0..100, so the slider value is passed unchanged.
		tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, bar.getProgress());
		tone.startTone(ToneGenerator.TONE_PROP_BEEP, 300);
	}
}
