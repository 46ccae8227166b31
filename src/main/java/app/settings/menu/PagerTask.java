package app.settings.menu;

import android.widget.ProgressBar;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksLayout;

// Posted pager jobs: 0 scroll a narrow chart back to the start, 1 progress display tick,
// 2/3 after unlocking/locking the pager: status icons and page.
public class PagerTask implements Runnable {
	final sTracksActivity act;
	final int code;

	public PagerTask(sTracksLayout act, int code) {
		this.act = (sTracksActivity) act;
		this.code = code;
	}

	@Override
	public void run() {
		if (code == 0) {
			act.chartScrollView.scrollTo(0, 0);
		} else if (code == 1) {
			// The tick stops for good once progressShown is false, because it is not reposted.
			if (!act.progressShown) return;
			ProgressBar p = act.titleProgress;
			// The bar wraps to 0 after max, so it keeps cycling. With max 10 it runs 9, 10, 0, 1.
			p.setProgress(p.getProgress() >= p.getMax() ? 0 : p.getProgress() + 1);
			act.handler.postDelayed(this, 1000);
		} else {
			act.updateStatusIcons();
			act.refreshPage();
		}
	}
}
