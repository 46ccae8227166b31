/*
 * Looks up the address of one point on a background thread, because the platform Geocoder call
 * blocks. It asks for at most one result, joins that address's lines with newlines, and then hands
 * the text to the view on the UI thread.
 */
package app.settings.menu;

import android.location.Address;
import android.location.Geocoder;
import android.widget.TextView;

import com.cyratia.stracks.sTracksActivity;

import java.util.List;

// Reverse geocoding of a waypoint; the address lines go into the dialog's text view.
public class AddressTask extends Thread {
	final sTracksActivity act;
	final double lat, lon;
	final TextView out;

	public AddressTask(sTracksActivity act, double lat, double lon, TextView out, int code) {
		this.act = act;
		this.lat = lat;
		this.lon = lon;
		this.out = out;
	}

	@Override
	public void run() {
		StringBuilder s = new StringBuilder();
		try {
			// Any failure, such as no network or no geocoder backend, is logged and leaves the
			// builder empty.
			List<Address> list = new Geocoder(act).getFromLocation(lat, lon, 1);
			if (list != null && !list.isEmpty()) {
				Address a = list.get(0);
				// The index bound is inclusive, so a maximum index of 1 yields "line0\nline1". A
				// maximum of -1 adds nothing.
				for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
					s.append(i > 0 ? "\n" : "").append(a.getAddressLine(i));
			}
		} catch (Exception e) {
			act.log("address: " + e);
		}
		// This runs after a failure or an empty result too, and the view then shows empty text.
		act.runOnUiThread(() -> out.setText(s));
	}
}
