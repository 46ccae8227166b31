package com.cyratia.share.activity;

import android.content.DialogInterface;

/** A Cancel button that only closes its dialog. */
public final class DialogCancelAction implements DialogInterface.OnClickListener {

	public DialogCancelAction(int code) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// No setting is touched; only the dialog is closed.
		dialog.dismiss();
	}
}
