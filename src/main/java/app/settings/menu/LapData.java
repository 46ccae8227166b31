package app.settings.menu;

// Lap bookkeeping holder; the activity only creates it.
public class LapData {
}
