/*
 * Sends a cancel, such as back or a touch outside, into the inherited negative-button handler, so
 * cancelling finishes the activity under exactly the same conditions.
 */
package permission;

import android.content.DialogInterface;

import app.settings.menu.PermissionHelper;

/**
 * Cancelling the permission dialog acts like its negative button.
 */
public class PermissionCancelListener extends PermissionNegativeListener implements DialogInterface.OnCancelListener {
	public PermissionCancelListener(PermissionHelper helper, boolean missingMandatory, int code) {
		super(helper, missingMandatory, code);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// BUTTON_NEGATIVE only matches the click signature; the parent's onClick ignores which and
		// decides from missingMandatory and code alone.
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}
}
