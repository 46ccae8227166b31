package app.settings.menu;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Collects the permissions the app needs and asks for them.
 */
public class PermissionHelper {
	public String language;
	public String[] permissions;
	public int[] results;
	public int count;
	public Activity activity;
	public String packageName;
	public PackageManager packageManager;
	// set when the dialog sends the user to the App-Info settings
	public boolean settingsOpened;

	/**
	 * permissions[] is not bounds-checked, so it must have room for every add. count is the number
	 * added.
	 */
	public void add(String permission) {
		permissions[count++] = permission;
	}

	/**
	 * Returns the number of permissions not granted yet (0 = none) and, if any, asks for them.
	 * All are asked for, in the order added: Android grants the held ones at once, and
	 * onRequestPermissionsResult reads the results by position in permissions[].
	 */
	public int request() {
		int missing = check();
		// Only the first count entries are sent. The answer arrives with request code 1.
		if (missing != 0) activity.requestPermissions(Arrays.copyOf(permissions, count), 1);
		return missing;
	}

	/** Checks the permissions into results[] without asking; returns the number not granted. */
	public int check() {
		int missing = 0;
		for (int i = 0; i < count; i++) {
			// results[i] belongs to permissions[i] by position.
			results[i] = activity.checkSelfPermission(permissions[i]);
			if (results[i] != PackageManager.PERMISSION_GRANTED) missing++;
		}
		return missing;
	}
}
