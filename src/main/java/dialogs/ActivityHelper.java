package dialogs;

import android.app.Activity;

import ui.DialogBuilder;

/**
 * Another name for the app's dialog builder.
 */
public class ActivityHelper extends DialogBuilder {
	public ActivityHelper(Activity activity, String title) {
		super(activity, title);
	}
}
