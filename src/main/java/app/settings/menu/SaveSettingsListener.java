package app.settings.menu;

import android.content.DialogInterface;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;

/** OK of the display dialog (0: the sliders set the values live) and of the buttons dialog (1). */
public final class SaveSettingsListener implements DialogInterface.OnClickListener {
	private final sTracksActivity a;
	private final int code;

	public SaveSettingsListener(sTracksConfig config, int code) {
		a = (sTracksActivity) config;
		this.code = code;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (code == 0) {
			// The sliders already set the values live, so OK only marks the dialog as saved and
			// persists.
			DisplayDismissListener.saved = true;
			a.saveSettings();
			return;
		}
		// setupButtonSpinner lists actionNames in id order, so the position is the action id
		for (int i = 0; i < a.buttonActions.length; i++) a.buttonActions[i] = a.buttonSpinners[i].getSelectedItemPosition();
		// The layout is saved before the buttons and their actions are redrawn.
		a.saveLayout();
		a.updateButtons();
		a.updateButtonActions();
	}
}
