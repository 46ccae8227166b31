package dialog;

import android.app.Activity;

import ui.DialogBuilder;

/**
 * The name the settings menu, the field menu and the track dialogs use for the app's dialog builder.
 */
public class ActivityHelper extends DialogBuilder {
	public ActivityHelper(Activity activity, String title) {
		super(activity, title);
	}

	/**
	 * With no title, the header view is still added, just with no text.
	 */
	public ActivityHelper(Activity activity) {
		super(activity, null);
	}
}
