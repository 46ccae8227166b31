package core;

import com.cyratia.stracks.sTracksActivity;

import java.io.File;

/** Background part of the map start: counts the stored map tiles for the log, then has the map drawn. */
public class StartupTask extends Thread {
	final sTracksActivity act;

	public StartupTask(sTracksActivity act, int code) {
		this.act = act;
	}

	static int count(File dir) {
		File[] files = dir.listFiles();
		int n = 0;
		// The count is recursive; a null listFiles result counts as 0.
		if (files != null) for (File f : files) n += f.isDirectory() ? count(f) : 1;
		return n;
	}

	@Override
	public void run() {
		// The SD-card directory is used only when enabled and set.
		File dir = act.mapsOnSdCard && act.externalMapsDir != null ? act.externalMapsDir : act.mapsDir;
		int n = count(dir);
		act.runOnUiThread(() -> act.log("MapView: stored tiles = " + n));
		// postInvalidate is used because this runs off the UI thread.
		act.mapView.postInvalidate();
	}
}
