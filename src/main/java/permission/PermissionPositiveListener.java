package permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.settings.menu.PermissionHelper;

/**
 * "OK" (code 0): ask for the permissions again. "App-Info" (code 1): open the app's system settings,
 * where permanently denied permissions can be granted.
 */
public class PermissionPositiveListener implements DialogInterface.OnClickListener {
	final PermissionHelper helper;
	final int code;

	public PermissionPositiveListener(PermissionHelper helper, int code) {
		this.helper = helper;
		this.code = code;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (code == 0)
			helper.request();
		else {
			// Set before startActivity, so it is already true when the activity leaves for the
			// settings screen.
			helper.settingsOpened = true;
			// A "package:" URI selects this app's details page.
			helper.activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + helper.packageName)));
		}
	}
}
