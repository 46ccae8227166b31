package app.settings.menu;

import android.content.DialogInterface;

/** Cancel button that closes its dialog. */
public final class CancelDialogListener implements DialogInterface.OnClickListener {
	private final dialog.ActivityHelper helper;

	public CancelDialogListener(dialog.ActivityHelper helper, int code) {
		this.helper = helper;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		helper.dismiss();
	}
}
