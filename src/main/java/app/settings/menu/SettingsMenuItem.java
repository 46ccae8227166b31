package app.settings.menu;

import com.cyratia.stracks.sTracksConfig;

/** One row of the settings menu; the list shows its label. */
public final class SettingsMenuItem {
	public final sTracksConfig config;
	public final int type;
	public final String label;

	public SettingsMenuItem(sTracksConfig config, int type, String label) {
		this.config = config;
		this.type = type;
		this.label = label;
	}

	@Override
	public String toString() {
		// A default list row shows toString, so this is the row's text.
		return label;
	}
}
