package permission;

import android.content.DialogInterface;

import app.settings.menu.PermissionHelper;

/**
 * "Exit" ends the app: always in the dialog that asks again (code 0), in the App-Info dialog (code 1)
 * when the mandatory permission is missing. Otherwise "Continue": the start-up goes on without the
 * optional permissions.
 */
public class PermissionNegativeListener implements DialogInterface.OnClickListener {
	final PermissionHelper helper;
	final boolean missingMandatory;
	final int code;

	public PermissionNegativeListener(PermissionHelper helper, boolean missingMandatory, int code) {
		// The helper's activity is the one finished on Exit.
		this.helper = helper;
		this.missingMandatory = missingMandatory;
		this.code = code;
	}

	/**
	 * which is not read, so a real click and the cancel path behave alike.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// "Exit" ends the app; "Continue" just closes the dialog, the result handler has already
		// finished the set-up.
		if (missingMandatory || code == 0)
			helper.activity.finish();
	}
}
