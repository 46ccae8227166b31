package app.settings.menu;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TextFormat {
	public static String formatDate(String pattern, Date date) {
		// A new formatter is made per call, with the default locale.
		return new SimpleDateFormat(pattern).format(date);
	}

	// Preference keys numbered per page, e.g. "view_visible_3".
	public static String indexed(String prefix, int i) {
		return prefix + i;
	}
}
