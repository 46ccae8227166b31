/*
 * Works out the tile name from the current position, or from the last position when there is none,
 * on the UI thread. The same object then runs on a new thread, downloads the tile to a temporary
 * .part file, renames it to the tile name, and posts the result as a message on the UI thread.
 */
package app.settings.menu;

import android.location.Location;
import android.view.View;
import android.widget.RadioGroup;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import ui.DialogBuilder;

/**
 * "Download" button of the altitude dialog: fetches the SRTM3 tile under the current position
 * (e.g. N47E008.hgt) from the app's server, serverBase()/srtm3/<tile>, into the srtm3 folder.
 */
public final class DownloadClickListener implements View.OnClickListener, Runnable {
	private final sTracksActivity a;
	private String tile;

	public DownloadClickListener(sTracksConfig config, RadioGroup sources, DialogBuilder helper, int code) {
		a = (sTracksActivity) config;
	}

	@Override
	public void onClick(View v) {
		Location l = a.currentLocation != null ? a.currentLocation : a.lastLocation;
		if (l == null) {
			a.showMessage("No position", false);
			return;
		}
		// floor rounds toward the south-west corner. For example, -33.9 and 18.4 give -34 and 18,
		// which is S34E018.hgt.
		int lat = (int) Math.floor(l.getLatitude()), lon = (int) Math.floor(l.getLongitude());
		tile = String.format(Locale.US, "%s%02d%s%03d.hgt", lat < 0 ? "S" : "N", Math.abs(lat), lon < 0 ? "W" : "E", Math.abs(lon));
		a.showMessage("Download " + tile, false);
		new Thread(this).start();
	}

	@Override
	public void run() {
		String result = tile + " loaded";
		// The download lands under a .part name, so a partial file never carries the .hgt name
		// that ChartData's grid looks for.
		File part = new File(a.srtmDir, tile + ".part");
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(a.serverBase() + "/srtm3/" + tile).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			// Any status other than 200 goes to the catch, which deletes the partial file and
			// reports "tile: HTTP <code>".
			if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// renameTo returns false rather than throwing, so a failed rename is turned into an
			// exception to reach the same cleanup.
			if (!part.renameTo(new File(a.srtmDir, tile))) throw new java.io.IOException("rename");
		} catch (Exception e) {
			part.delete();
			result = tile + ": " + e.getMessage();
		}
		final String text = result;
		a.runOnUiThread(() -> a.showMessage(text, false));
	}
}
