package permission;

import android.content.DialogInterface;

import app.settings.menu.PermissionHelper;
import com.cyratia.stracks.sTracksActivity;
import ui.ActivityRunnable;

/**
 * "Exit" when the mandatory permission is missing: the app cannot run without it. Otherwise
 * "Continue": finish the start-up without the optional permissions.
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
		if (missingMandatory)
			helper.activity.finish();
		else
			ActivityRunnable.finishSetup((sTracksActivity) helper.activity);
	}
}
