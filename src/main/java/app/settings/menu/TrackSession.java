package app.settings.menu;

import android.net.Uri;

import com.cyratia.stracks.sTracksActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

// Opens a track file passed to the app as a URI: copied into tmpDir, then imported.
public class TrackSession {
	public final sTracksActivity act;
	public File tmpDir;

	public TrackSession(sTracksActivity act, int code) {
		this.act = act;
	}

	// Runs on a background thread (ActivityTask 13).
	public void open(String uri) {
		Uri u = Uri.parse(uri);
		// Only the file name of the last segment is kept, so the copy lands in tmpDir. With no
		// segment the name is "import.gps".
		String name = u.getLastPathSegment() == null ? "import.gps" : new File(u.getLastPathSegment()).getName();
		File f = new File(tmpDir, name);
		// http URIs are read from the network; all others go through the content resolver.
		try (InputStream in = uri.startsWith("http") ? new URL(uri).openStream() : act.getContentResolver().openInputStream(u)) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			act.log("open uri: " + e);
			// On failure nothing is imported; the error is only logged.
			return;
		}
		act.runOnUiThread(() -> {
			// .gps files go to copyFile, and anything else to loadTextFile.
			if (name.endsWith(".gps")) act.copyFile(f, null, false);
			else act.loadTextFile(f);
		});
	}
}
