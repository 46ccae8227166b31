package app.settings.menu;

import android.location.Location;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyratia.stracks.sTracksActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

// Loads a .trk track: one point per line in the data service's format
// "time;lat;lon;alt;speed;accuracy" (time in ms). Progress is shown in kB read,
// with the text "hh:mm h   n m" (duration and distance so far).
public class TrackLoader {
	final sTracksActivity act;
	final File file;
	final ProgressBar bar;
	final TextView text;
	public final ArrayList<Location> points = new ArrayList<>();
	public double distance;
	public long duration;

	public TrackLoader(sTracksActivity act, File file, ProgressBar bar, TextView text) {
		this.act = act;
		this.file = file;
		this.bar = bar;
		this.text = text;
	}

	public static Location parse(String line) {
		String[] f = line.split(";");
		// Lines with fewer than six fields, or with a bad number, give null and are skipped.
		if (f.length < 6) return null;
		try {
			Location l = new Location("gps");
			// Long.parseLong rejects surrounding spaces, unlike parseDouble and parseFloat, so
			// only the time is trimmed.
			l.setTime(Long.parseLong(f[0].trim()));
			l.setLatitude(Double.parseDouble(f[1]));
			l.setLongitude(Double.parseDouble(f[2]));
			l.setAltitude(Double.parseDouble(f[3]));
			l.setSpeed(Float.parseFloat(f[4]));
			l.setAccuracy(Float.parseFloat(f[5]));
			return l;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// Runs on a background thread; the views are updated on the UI thread once per kB.
	public void load() throws Exception {
		long bytes = 0;
		int shownKb = -1;
		try (BufferedReader r = new BufferedReader(new FileReader(file))) {
			for (String line; (line = r.readLine()) != null; ) {
				// Characters plus one for the line break stand in for bytes. A 40-char line adds
				// 41.
				bytes += line.length() + 1;
				Location l = parse(line);
				if (l != null) {
					if (!points.isEmpty()) {
						Location p = points.get(points.size() - 1);
						distance += p.distanceTo(l);
						// distance sums the straight steps between consecutive points, in metres.
						// duration spans the first point to the latest one.
						duration = l.getTime() - points.get(0).getTime();
					}
					points.add(l);
				}
				int kb = (int) (bytes / 1024);
				// The UI is posted to at most once per new kB, not once per line.
				if (kb != shownKb) {
					shownKb = kb;
					long min = duration / 60000;
					// 95 min and 12345.6 m give "01:35 h      12345 m".
					String s = String.format("%02d:%02d h%11d m", min / 60, min % 60, (long) distance);
					// kb and s are new for each line, so the posted lambda keeps this line's
					// values.
					act.runOnUiThread(() -> {
						bar.setProgress(kb);
						text.setText(s);
					});
				}
			}
		}
	}
}
