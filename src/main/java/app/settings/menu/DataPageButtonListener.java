package app.settings.menu;

import android.view.View;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;
import ui.DialogBuilder;

/** The configure button of a row in the data pages dialog: shows that page in configure-page mode. */
public final class DataPageButtonListener implements View.OnClickListener {
	private final sTracksActivity a;
	private final DialogBuilder helper;

	public DataPageButtonListener(sTracksConfig config, DialogBuilder helper, int code) {
		a = (sTracksActivity) config;
		this.helper = helper;
	}

	@Override
	public void onClick(View v) {
		// The row's tag holds its page index as an Integer.
		int page = (Integer) v.getTag();
		helper.dismiss();
		// a page ticked in the dialog but not shown yet is turned on and the pager rebuilt first
		if (!a.pageVisible[page]) {
			a.pageVisible[page] = true;
			a.setupPager();
		}
		// from the first position of the current round
		int position = a.viewPager.getCurrentItem();
		// Steps back to the start of the round. For example, with 4 pages, position 10 becomes 8.
		// The page must be in the round, or the loop does not end.
		position -= position % a.pageCount();
		while (a.pageTypeAt(position) != page) position++;
		a.viewPager.setCurrentItem(position, false);
		a.currentPage = page;
		a.startRecording();
	}
}
