/*
 * Stores one waypoint as key=value lines and reads them back. read sets only the keys it finds, so
 * a missing key leaves the name or location value it had. Lines without '=' and unknown keys are
 * skipped.
 */
package waypoint;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/** A waypoint file: one "key=value" line each for name, lat, lon, alt and time (ms). */
public class WaypointFile {
	public String name = "";
	public Location location = new Location("waypoint");

	public void read(File file) {
		// An I/O error or an unparsable number ends reading at that line; fields read before it
		// keep their new values.
		try (BufferedReader r = new BufferedReader(new FileReader(file))) {
			for (String s; (s = r.readLine()) != null; ) {
				int i = s.indexOf('=');
				if (i < 0) continue;
				// The split is at the first '=', so a name may itself contain '='.
				String v = s.substring(i + 1).trim();
				switch (s.substring(0, i).trim()) {
					case "name": name = v; break;
					case "lat": location.setLatitude(Double.parseDouble(v)); break;
					case "lon": location.setLongitude(Double.parseDouble(v)); break;
					case "alt": location.setAltitude(Double.parseDouble(v)); break;
					case "time": location.setTime(Long.parseLong(v)); break;
				}
			}
		} catch (IOException | NumberFormatException ignored) {
		}
	}

	public void write(File file) throws IOException {
		try (FileWriter w = new FileWriter(file)) {
			// Doubles use Java's default toString, for example lat=47.5, which parseDouble reads
			// back unchanged.
			w.write("name=" + name + "\nlat=" + location.getLatitude() + "\nlon=" + location.getLongitude()
					+ "\nalt=" + location.getAltitude() + "\ntime=" + location.getTime() + "\n");
		}
	}
}
