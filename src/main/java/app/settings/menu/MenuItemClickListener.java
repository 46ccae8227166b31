package app.settings.menu;

import android.view.View;
import android.widget.AdapterView;

import com.cyratia.stracks.sTracksActivity;
import ui.DialogBuilder;

/** A row of the field menu: the tapped field shows the chosen data field from now on. */
public final class MenuItemClickListener implements AdapterView.OnItemClickListener {
	private final InfoTapListener tap;
	private final int[] codes;
	private final DialogBuilder helper;

	public MenuItemClickListener(InfoTapListener tap, int[] codes, DialogBuilder helper) {
		this.tap = tap;
		this.codes = codes;
		this.helper = helper;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// codes has one entry per list row, so the row position indexes it directly.
		int code = codes[position];
		// negative codes are section headers
		if (code < 0) return;
		sTracksActivity a = (sTracksActivity) tap.tracksRoot;
		// The choice goes into the tapped field's slot. The layout is saved before the page is
		// redrawn and the menu closes.
		a.pageFields[tap.major][tap.minor] = code;
		a.saveLayout();
		a.refreshPage();
		helper.dismiss();
	}
}
