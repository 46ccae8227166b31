package com.cyratia.stracks;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's version code, 0 when the package cannot be read. */
public final class AppVersion {
	public static int versionCode(Context context) {
		try {
			// Reads only the package's own entry.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 is returned only when the package manager does not know the name.
			return 0;
		}
	}
}
