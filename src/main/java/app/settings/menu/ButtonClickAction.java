/*
 * Resets only the dialog's widgets and leaves the activity's fields alone. Both boxes are unticked
 * and both factor fields show 1 with two decimals, so the activity changes only if the dialog's
 * own OK handler later reads these widgets.
 */
package app.settings.menu;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;

/** "Defaults" button of the altitude dialog: puts the default values into its fields (OK keeps them). */
public final class ButtonClickAction implements View.OnClickListener {
	private final sTracksActivity a;
	private final CheckBox correction, update;
	private final EditText ascent, descent;

	public ButtonClickAction(sTracksConfig config, CheckBox correction, CheckBox update, EditText ascent, EditText descent, int code) {
		// The config passed in must be the activity instance, or this cast throws
		// ClassCastException.
		a = (sTracksActivity) config;
		this.correction = correction;
		this.update = update;
		this.ascent = ascent;
		this.descent = descent;
	}

	@Override
	public void onClick(View v) {
		correction.setChecked(false);
		update.setChecked(false);
		// The text comes from the activity's own format method, so its decimal style matches the
		// way the rest of the app writes factors.
		ascent.setText(a.format("%.2f", 1f));
		descent.setText(a.format("%.2f", 1f));
	}
}
