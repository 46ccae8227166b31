package core;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;
import android.widget.EditText;

import com.cyratia.stracks.sTracksActivity;

import java.util.List;
import java.util.Locale;

import ui.DialogBuilder;

/** Clicks on the map, chart and bottom-bar buttons set up in sTracksInit (codes 0..24). */
public class ButtonClickHandler implements View.OnClickListener {
	final sTracksActivity act;
	final int code;

	public ButtonClickHandler(sTracksActivity act, int code) {
		this.act = act;
		this.code = code;
	}

	/**
	 * Falls back from the current location to the last one, then to home.
	 */
	Location position() {
		if (act.currentLocation != null) return act.currentLocation;
		return act.lastLocation != null ? act.lastLocation : act.homeLocation;
	}

	@Override
	public void onClick(View v) {
		switch (code) {
			case 0:
			case 1: {
				// a map line shows the map page's field 0 or 1: step to the next field type
				int[] f = act.pageFields[3];
				// Wraps to field type 0 after the last label.
				f[code] = (f[code] + 1) % act.dataLabels.length;
				act.saveLayout();
				act.refreshPage();
				break;
			}
			case 2:
				act.mapOverlay.centerOn(position(), true);
				break;
			case 3:
				act.resizeChart(0);
				break;
			case 4: case 6: case 8: case 10:
				act.resizeChart(0.5f);
				break;
			case 5: case 7: case 9: case 11:
				act.resizeChart(2f);
				break;
			case 12:
				// the lower satellite chart steps through the constellations (0 = all)
				act.constellation = (act.constellation + 1) % 7;
				act.refreshPage();
				break;
			case 13: case 14: case 15: {
				int k = code - 13;
				if (!act.recordingMode) {
					// the left button reads LAP while a session runs
					if (k == 0 && act.sessionRunning) act.newLap();
					else act.handleAction(k);
				} else if (k == 1) {
					act.stopRecording();
				} else {
					// configure mode: "-" and "+" step through the page's field layouts
					int p = act.currentPage, n = p < 3 ? 13 : 5;
					act.pageLayouts[p] = (act.pageLayouts[p] + (k == 0 ? n - 1 : 1)) % n;
					act.initDataLayout(p);
				}
				break;
			}
			case 16: {
				Location l = position();
				// Locale.US keeps a dot as the decimal separator whatever the device locale.
				act.openUrl(act.serverBase() + String.format(Locale.US, "/weather?lat=%.5f&lon=%.5f", l.getLatitude(), l.getLongitude()));
				break;
			}
			case 17:
				act.mapOverlay.centerOn(act.homeLocation, true);
				break;
			case 18:
				search();
				break;
			case 19:
				if (act.viewPager.locked) act.unlockPager(); else act.lockPager();
				break;
			case 20:
				act.setCompassMode((act.compassMode + 1) % 3);
				break;
			case 21:
				act.actionMenu.show();
				break;
			case 22:
				// Zoom stays within 2..19, and act.zoomLevel is kept equal to the map zoom.
				if (act.mapView.zoom > 2) act.mapView.setZoomLevel(act.zoomLevel = act.mapView.zoom - 1);
				break;
			case 23:
				if (act.mapView.zoom < 19) act.mapView.setZoomLevel(act.zoomLevel = act.mapView.zoom + 1);
				break;
			case 24:
				// back to the default zoom around the position
				act.zoomLevel = 14;
				act.mapView.setZoomLevel(14);
				act.mapOverlay.centerOn(position(), true);
				break;
		}
	}

	// place search: the Geocoder runs in the background, the map is centred on the first hit
	void search() {
		DialogBuilder b = new DialogBuilder(act, "Search");
		EditText text = b.createEditText();
		b.addView(text);
		// The Geocoder lookup blocks, so it runs on its own thread, and results go back through
		// runOnUiThread.
		b.setPositiveButton(act.okLabel, (d, w) -> new Thread(() -> {
			List<Address> found = null;
			try {
				found = new Geocoder(act).getFromLocationName(text.getText().toString(), 1);
			} catch (Exception e) {
				// After an exception found stays null, so "Not found" is shown as well.
				act.runOnUiThread(() -> act.log("search: " + e));
			}
			Address a = found == null || found.isEmpty() ? null : found.get(0);
			act.runOnUiThread(() -> {
				if (a == null) {
					act.showMessage("Not found", false);
					return;
				}
				Location l = new Location("search");
				l.setLatitude(a.getLatitude());
				l.setLongitude(a.getLongitude());
				act.mapOverlay.centerOn(l, true);
			});
		}).start());
		b.setNegativeButton(act.cancelLabel, null);
		b.show(false);
	}
}
