package permission;

import android.content.DialogInterface;

import app.settings.menu.PermissionHelper;

/**
 * "Exit" when the mandatory permission is missing: the app cannot run without it. Otherwise
 * "Continue": the start-up goes on without the optional permissions.
 */
public class PermissionNegativeListener implements DialogInterface.OnClickListener {
	final PermissionHelper helper;
	final boolean missingMandatory;

	public PermissionNegativeListener(PermissionHelper helper, boolean missingMandatory, int code) {
		this.helper = helper;
		this.missingMandatory = missingMandatory;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Without the mandatory permission the app ends; otherwise the result handler has already
		// finished the set-up and the dialog just closes.
		if (missingMandatory)
			helper.activity.finish();
	}
}
