/*
 * Runs on a background thread. It copies the chosen course over the current course file, parses
 * each line of the source with TrackLoader.parse, and then, on the UI thread, gives the points to
 * the map and starts a session. If the copy fails, a message is shown and no session starts.
 */
package app.settings.menu;

import android.location.Location;

import com.cyratia.stracks.sTracksActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

// "Start with Course": the course becomes the current course file and the map's course, then a
// session starts.
public class CourseStartTask extends Thread {
	final sTracksActivity act;
	final File course;
	final int courseId;

	public CourseStartTask(sTracksActivity act, File course, int courseId) {
		this.act = act;
		this.course = course;
		this.courseId = courseId;
	}

	@Override
	public void run() {
		try {
			Files.copy(course.toPath(), act.currentCourseFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			act.log("course start: " + e);
			act.runOnUiThread(() -> act.showMessage("Course not loaded", false));
			return;
		}
		act.log("course " + courseId + ": " + course.getName());
		// If reading fails after a good copy, the error is logged and the session still starts
		// with the points parsed so far, possibly none.
		ArrayList<Location> points = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(course.toPath())) {
				Location l = TrackLoader.parse(line);
				if (l != null) points.add(l);
			}
		} catch (Exception e) {
			act.log("course read: " + e);
		}
		// The list is filled completely before it replaces the map's course on the UI thread, so
		// drawing never sees a list that is still growing.
		act.runOnUiThread(() -> {
			act.mapOverlay.course = points; // drawn on the map
			act.startSession();
		});
	}
}
