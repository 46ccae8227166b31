package app.settings.menu;

// Speed range (the activity's speedMin/speedMax).
public class SpeedSource {
	/**
	 * Plain holder. Both values stay 0 until set.
	 */
	public double minValue, maxValue;
}
