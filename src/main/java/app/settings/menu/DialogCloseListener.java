package app.settings.menu;

import android.content.DialogInterface;

import ui.DialogBuilder;

/**
 * Closes a dialog from a button or on cancel. For a field menu it also marks the menu closed when
 * the dialog goes, and refreshes the page so the field gets its normal look back.
 */
public class DialogCloseListener implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
	final InfoTapListener tap;
	final DialogBuilder helper;

	public DialogCloseListener(DialogBuilder helper, int code) {
		this(null, helper, code);
	}

	public DialogCloseListener(InfoTapListener tap, DialogBuilder helper, int code) {
		this.tap = tap;
		this.helper = helper;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both paths close through the builder, which then leads to onDismiss.
		helper.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		helper.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// A plain dialog without a field menu has nothing to restore.
		if (tap == null) return;
		// Runs however the dialog went, so the menu is never left marked open.
		tap.menuShown = false;
		tap.tracksRoot.refreshPage();
	}
}
