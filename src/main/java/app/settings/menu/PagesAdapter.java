package app.settings.menu;

import android.view.View;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksLayout;
import com.cyratia.widgets.MyViewPager;

// Pager items: with more than two pages the items wrap (100 rounds, refreshPages starts in the
// middle at 50*n); pageTypeAt maps an item to its page.
public class PagesAdapter extends MyViewPager.Adapter {
	final sTracksActivity act;
	final View[] pages;

	public PagesAdapter(sTracksLayout act, View[] pages) {
		this.act = (sTracksActivity) act;
		this.pages = pages;
	}

	@Override
	public int getCount() {
		int n = act.pageCount();
		// Two or fewer pages do not wrap. 4 pages give 400 items, and refreshPages starts at item
		// 200.
		return n > 2 ? 100 * n : n;
	}

	@Override
	public View getView(int position) {
		// Every round reuses the same n page views.
		return pages[act.pageTypeAt(position)];
	}
}
