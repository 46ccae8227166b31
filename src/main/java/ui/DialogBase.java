package ui;

/**
 * Defaults shared by every dialog of the app; the activity sets them at start.
 */
public class DialogBase {
	// title and button colour (0 = the theme's)
	public static int accentColor;
	// style of the dialogs (0 = the activity's alert dialog theme)
	public static int themeRes;
	// drawable shown beside the title (0 = none)
	public static int iconRes;
	// dialog text colour per app theme, indexed by themeIndex: light, dark
	public static int[] textColors = {0xFF202020, 0xFFE0E0E0};
}
