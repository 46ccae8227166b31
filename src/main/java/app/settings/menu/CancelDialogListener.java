/*
 * Closes the dialog through the DialogBuilder it was given, whichever button was pressed.
 */
package app.settings.menu;

import android.content.DialogInterface;

import ui.DialogBuilder;

/** Cancel button that closes its dialog. */
public final class CancelDialogListener implements DialogInterface.OnClickListener {
	private final DialogBuilder helper;

	public CancelDialogListener(DialogBuilder helper, int code) {
		this.helper = helper;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		helper.dismiss();
	}
}
