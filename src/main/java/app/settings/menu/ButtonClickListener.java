package app.settings.menu;

import android.view.View;

import com.cyratia.stracks.sTracksActivity;

// Start-page buttons: 0 home page, 1 help pages (both on the app's server), 2 exit.
public class ButtonClickListener implements View.OnClickListener {
	final sTracksActivity act;
	final int code;

	public ButtonClickListener(sTracksActivity act, int code) {
		this.act = act;
		this.code = code;
	}

	@Override
	public void onClick(View v) {
		// Any code other than 0 or 1 exits the app, not only 2.
		if (code == 0) act.openUrl(act.serverBase() + "/");
		else if (code == 1) act.openUrl(act.serverBase() + "/help/");
		else act.exitApp();
	}
}
