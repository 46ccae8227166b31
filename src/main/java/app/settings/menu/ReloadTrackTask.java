/*
 * Runs on its own thread: the loader reads the track and its file is copied over the current track
 * file. Then, on the UI thread, the progress dialog closes and the activity's session state is
 * rebuilt from the loaded points before the session resumes.
 */
package app.settings.menu;

import android.location.Location;

import com.cyratia.stracks.sTracksActivity;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ui.DialogBuilder;

// Reloads a track (extra_resume): the loader reads it, the track becomes the current track
// again, the progress dialog closes and the session resumes.
public class ReloadTrackTask extends Thread {
	final sTracksActivity act;
	final String module;
	final TrackLoader loader;
	final DialogBuilder dialog;

	public ReloadTrackTask(sTracksActivity act, String module, TrackLoader loader, DialogBuilder dialog, int code) {
		this.act = act;
		this.module = module;
		this.loader = loader;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		boolean ok = true;
		try {
			loader.load();
			Files.copy(loader.file.toPath(), act.currentTrackFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			act.log("reload track: " + e);
			ok = false;
		}
		// A final copy is needed for the lambda; any load or copy failure leaves it false.
		boolean done = ok;
		act.runOnUiThread(() -> {
			dialog.dismiss();
			if (!done) {
				act.showMessage("Track not loaded", false);
				return;
			}
			int n = loader.points.size();
			Location last = n > 0 ? loader.points.get(n - 1) : null;
			act.activityName = module;
			act.trackDistance = loader.distance;
			act.pointCount = n;
			act.movingTime = loader.duration;
			if (n > 0) act.startTime = loader.points.get(0).getTime();
			act.pendingLocation = last;
			// With no points the previous last location stays, while pendingLocation becomes null.
			if (last != null) act.lastLocation = last;
			act.sessionActive = true;
			// The session is marked active but paused, and then resumeLastTrack takes over.
			act.sessionRunning = false;
			act.resumeLastTrack();
		});
	}
}
