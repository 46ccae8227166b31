package app.settings.menu;

import com.cyratia.stracks.sTracksActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

// "Start with Course": the course becomes the current course file, then a session starts.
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
		act.runOnUiThread(act::startSession);
	}
}
