package app.settings.menu;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksLayout;
import com.cyratia.widgets.MyViewPager;

// A swipe to a new pager item shows that item's page.
public class PageChangeListener implements MyViewPager.OnPageChangeListener {
	final sTracksActivity act;

	public PageChangeListener(sTracksLayout act) {
		this.act = (sTracksActivity) act;
	}

	@Override
	public void onPageSelected(int position) {
		// position is a pager item and can exceed the page count when items wrap. pageTypeAt maps
		// it back to a page.
		act.currentPage = act.pageTypeAt(position);
		act.refreshPage();
	}
}
