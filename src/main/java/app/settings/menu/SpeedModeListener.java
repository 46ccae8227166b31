package app.settings.menu;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

// Indoor dialog: the fixed-speed row shows only for radio 2.
public class SpeedModeListener implements RadioGroup.OnCheckedChangeListener {
	final LinearLayout row;

	public SpeedModeListener(LinearLayout row) {
		this.row = row;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int id) {
		// The id is compared to 2 directly, so the fixed-speed radio button must have view id 2.
		row.setVisibility(id == 2 ? View.VISIBLE : View.GONE);
	}
}
