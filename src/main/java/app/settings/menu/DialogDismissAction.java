package app.settings.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import com.cyratia.stracks.sTracksActivity;

/**
 * Runs after a settings dialog closed, however it closed: 5 (acoustic signals) stops the tone
 * preview; 4 language, 6 pages, 7 buttons, 8 reset, 10 altitude, 11 auto lap redraw the buttons and the page.
 */
public final class DialogDismissAction implements DialogInterface.OnDismissListener {
	private final int code;

	public DialogDismissAction(int code) {
		this.code = code;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The tone dialog returns here, without refreshing the buttons or the page.
		if (code == 5) {
			SeekBarPercentListener.stopTone();
			return;
		}
		Context c = ((Dialog) dialog).getContext();
		while (!(c instanceof sTracksActivity)) c = ((ContextWrapper) c).getBaseContext();
		sTracksActivity a = (sTracksActivity) c;
		// Every code except 5 refreshes, not only the codes listed.
		a.updateButtons();
		a.refreshPage();
	}
}
