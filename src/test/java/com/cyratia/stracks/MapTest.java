/*
 * Exercises the map page under Robolectric with native graphics, so views draw into real bitmaps
 * whose pixels the tests read. Tiles are written as one-colour PNGs around a fixed centre, and
 * fixes go through the shadowed LocationManager one second apart. drawMap waits for the
 * TileLoader's decodes before drawing a second time. Positions are offsets from LAT and LON, and
 * px turns them into pixels with the map's own screenX and screenY, so the checks follow the
 * current zoom and centre.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.*;
import android.location.*;
import android.os.*;
import android.view.View;
import app.settings.menu.TrackMap;
import com.cyratia.widgets.DataView;
import map.TileLoader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import java.io.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

/** The map page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest
{
	/**
	 * Each location and tile in these tests is an offset from this centre.
	 */
	static final double LAT = 48.137, LON = 11.575;

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Location loc(double dLat, double dLon)
	{
		Location l = new Location("gps");
		l.setLatitude(LAT + dLat);
		l.setLongitude(LON + dLon);
		return l;
	}

	// runs the data service the app asked for
	static sTracksActivity start(sTracksActivity a)
	{
		Robolectric.buildService(DataService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
		return a;
	}

	// a GPS fix a second after the last
	static void fix(sTracksActivity a, Location l)
	{
		// Advances the main looper's clock by one second first, so consecutive fixes carry times
		// one second apart.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(a.locationManager).simulateLocation(l);
		idle();
	}

	static void page(sTracksActivity a, int type)
	{
		int p = a.viewPager.getCurrentItem();
		while (a.pageTypeAt(p) != type) p++;
		a.viewPager.setCurrentItem(p, false);
		idle();
	}

	static Bitmap draw(View v, String png) throws Exception
	{
		// Renders v at its laid-out size into an ARGB bitmap; given a name, it also writes the
		// bitmap as a PNG under target/.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		if (png != null) try (OutputStream o = new FileOutputStream("target/" + png + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return b;
	}

	// the map once its tiles are loaded
	static Bitmap drawMap(sTracksActivity a) throws Exception
	{
		// The first draw makes the map request its tiles. The loop then waits up to 300 x 10 ms
		// until none is pending and every decode slot is free. Idling delivers the results before
		// the second draw.
		draw(a.mapView, null);
		TileLoader t = a.mapView.tileLoader;
		for (int i = 0; i < 300 && (t.pending > 0 || t.available < t.capacity); i++) Thread.sleep(10);
		idle();
		return draw(a.mapView, null);
	}

	// one-colour tiles in the maps folder
	static void tiles(TrackMap m, String style, int color) throws Exception
	{
		Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		m.tileLoader.capacity = m.tileLoader.available = 1; // parallel decodes can hang the host
		for (int i = 0; i < 9; i++) {
			// Writes the 3 x 3 block of zoom-14 tiles around the one holding LAT/LON: worldX/256
			// and worldY/256 give its column and row, and i % 3 - 1 and i / 3 - 1 step from -1 to
			// 1. Each goes to style/14/x/y.png in the maps folder.
			File f = new File(m.mapsDir, style + "/14/" + ((int) m.worldX(LON) / 256 + i % 3 - 1) + "/" + ((int) m.worldY(LAT) / 256 + i / 3 - 1) + ".png");
			f.getParentFile().mkdirs();
			try (OutputStream o = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, o);
			}
		}
	}

	static int px(Bitmap b, TrackMap m, double dLat, double dLon, int dy)
	{
		// dy shifts the sample vertically, for markers drawn above their point.
		return b.getPixel((int) m.screenX(LON + dLon), (int) m.screenY(LAT + dLat) + dy);
	}

	@Test
	public void mapDrawsTilesAndOverlay() throws Exception
	{
		sTracksActivity a = start(StartTest.start());
		TrackMap m = a.mapView;
		tiles(m, "osm", 0xFF00FF00);
		a.startSession();
		// Two fixes, 0.006 degrees west and then at the centre, make a track whose midpoint at
		// -0.003 is sampled below.
		fix(a, loc(0, -0.006));
		fix(a, loc(0, 0));
		a.mapOverlay.course = Arrays.asList(loc(0, 0), loc(0.004, 0)); // as a course start does
		// Home lies south-east; the waypoint W is saved north-west, and the 9004 result shows it
		// as the destination marker.
		a.homeLocation.set(loc(-0.003, 0.006));
		a.saveWaypoint("W", loc(0.003, -0.006));
		a.onActivityResult(9004, -1, new Intent().putExtra("extra_show_waypoint", true)
				.putExtra("extra_file_path", new File(a.wayPointsDir, "W.wpt").getPath()));
		idle();
		// Zoom-to-fit puts all of these points on screen.
		a.zoomFitButton.performClick();
		Bitmap b = drawMap(a);
		draw(a.getWindow().getDecorView(), "map-page");
		// The corner pixel shows the tile colour.
		assertEquals(0xFF00FF00, b.getPixel(3, 3));
		// The track midpoint, the course midpoint 0.002 north and home each show their own colour.
		// The position marker's centre pixel lies on the last fix. The destination marker's centre
		// sits 16 px above its point.
		assertEquals(0xFFFF0000, px(b, m, 0, -0.003, 0));
		assertEquals(0xFF0000FF, px(b, m, 0.002, 0, 0));
		assertEquals(0xFFFFFFFF, px(b, m, -0.003, 0.006, 0));
		assertEquals(a.mapOverlay.positionBitmap.getPixel(16, 16), px(b, m, 0, 0, 0));
		assertEquals(a.mapOverlay.destinationBitmap.getPixel(16, 16), px(b, m, 0.003, -0.006, -16));
	}

	// the device's geocoder
	@Implements(Geocoder.class)
	public static class Places
	{
		@Implementation
		protected List<Address> getFromLocationName(String name, int max, double a, double b, double c, double d)
		{
			// Whatever the name, the lookup returns one address one degree north of the centre,
			// where the search test expects the map to move.
			Address x = new Address(Locale.US);
			x.setLatitude(LAT + 1);
			x.setLongitude(LON);
			return Arrays.asList(x);
		}
	}

	static boolean icon(sTracksActivity a, int res)
	{
		// Each click steps the compass mode; the icon must then match the given drawable, tinted
		// the way the activity tints it.
		a.modeButton.performClick();
		a.refreshPage();
		return ((BitmapDrawable) a.modeButton.getDrawable()).getBitmap().sameAs(a.createTintedBitmap(res, 80, 80, 80, 1));
	}

	@Test
	@Config(shadows = Places.class)
	public void mapButtons() throws Exception
	{
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(compass);
		// Server host and port feed the weather URL checked below.
		RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit()
				.putString("server_host", "127.0.0.1").putInt("server_port", 8099).commit();
		sTracksActivity a = start(StartTest.start());
		fix(a, loc(0, 0));
		page(a, 3);
		TrackMap m = a.mapView;
		// the Home Position form saves Home.wpt; its waypoint view sets zoom 15, which + and - step
		a.onActivityResult(9003, -1, new Intent().putExtra("waypoint_latitude", LAT - 1).putExtra("waypoint_longitude", LON)
				.putExtra("waypoint_name", "Home").putExtra("waypoint_selected", true));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		a.onActivityResult(9004, -1, new Intent().putExtra("extra_show_waypoint", true)
				.putExtra("extra_file_path", new File(a.wayPointsDir, "Home.wpt").getPath()));
		a.zoomInButton.performClick();
		assertEquals(16, m.zoom);
		a.zoomOutButton.performClick();
		assertEquals(15, m.zoom);
		// The home button centres on home one degree south, the arrow view back on the position;
		// zoom-to-fit then settles at 14.
		a.mapHomeButton.performClick();
		assertEquals(LAT - 1, m.lat, 1e-9);
		a.mapArrowView.performClick();
		assertEquals(LAT, m.lat, 1e-9);
		a.zoomFitButton.performClick();
		assertEquals(14, m.zoom);
		fix(a, loc(0, 0)); // field 27: the distance home
		// One degree of latitude is about 111.2 km, the distance from the fix to home.
		assertEquals(111.2, a.homeDistance / 1000, 0.5);

		boolean locked = a.viewPager.locked;
		// One click toggles the lock and the overlay mirrors the new state; a second click
		// restores the old state with the "Pager locked." toast.
		a.lockButton.performClick();
		assertEquals(!locked, a.mapOverlay.pagerLocked);
		a.lockButton.performClick();
		assertEquals(locked, a.viewPager.locked);
		assertEquals("Pager locked.", ShadowToast.getTextOfLatestToast());

		// compass modes 1, 2 (the map turns with the compass) and 0
		ShadowSensorManager sensors = shadowOf(a.sensorManager);
		// Mode 1 shows the drift icon. Mode 2 shows the fixed icon and turns the map to the
		// compass's 90. Mode 0 resets the bearing and unregisters the compass listener.
		assertTrue(icon(a, R.drawable.ic_gps_drift));
		assertTrue(icon(a, R.drawable.ic_gps_fixed));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] {90, 0, 0}).build());
		assertEquals(90, m.bearing, 0);
		assertTrue(icon(a, R.drawable.ic_gps_gray_48));
		assertEquals(0, m.bearing, 0);
		assertFalse(sensors.hasListener(a.compassListener, compass));

		a.menuButton.performClick();
		assertTrue(a.actionMenu.window.isShowing());
		a.weatherButton.performClick();
		// Latitude and longitude go into the weather URL with five decimals.
		assertEquals("http://127.0.0.1:8099/weather?lat=48.13700&lon=11.57500", shadowOf(a).getNextStartedActivity().getDataString());
		int f = a.pageFields[3][0];
		// A click on the first field line steps page 3's first field to the next type, f + 1.
		a.mapLine1.performClick();
		assertTrue(((DataView) a.fieldListeners[3][0].anchorView).label.startsWith(a.dataLabels[f + 1]));

		a.searchButton.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The lookup ends asynchronously, so this waits up to 3 s for the centre to move, idling
		// so the result can post back.
		for (int i = 0; i < 300 && m.lat == LAT; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(LAT + 1, m.lat, 1e-9);
	}

	@Test
	public void mapTypeAndSrtmMode() throws Exception
	{
		sTracksActivity a = start(StartTest.start());
		TrackMap m = a.mapView;
		tiles(m, "dark", 0xFF202020);
		a.startSession();
		fix(a, loc(0, -0.006));
		fix(a, loc(0, 0));
		page(a, 3);
		assertEquals(LON, m.lon, 1e-9); // each fix centres the map while the pages swipe over it
		a.lockButton.performClick(); // unlocked: the user pans, the fixes leave the centre
		// A 40 px pan moves the centre, and the next fix must leave it there.
		m.panBy(40, 0);
		double lon = m.lon;
		fix(a, loc(0, 0));
		assertEquals(lon, m.lon, 0);
		// The arrow view centres on the position again before the dark map is drawn.
		a.mapArrowView.performClick();
		a.setMapType("dark");
		Bitmap b = drawMap(a);
		assertEquals(0xFF202020, b.getPixel(3, 3));
		// On the dark map the track has another colour than on osm; switching back gives the
		// overlay the activity's trackColor again.
		assertEquals(0xFFFFFF00, px(b, m, 0, -0.003, 0));
		a.setMapType("osm");
		assertEquals(a.trackColor, a.mapOverlay.trackColor);

		// SRTM3: N48E011 has its file in the srtm3 folder, N47E011 below not
		new File(a.srtmDir, "N48E011.hgt").createNewFile();
		// Page 3 is hidden first, yet SRTM mode still shows it, at zoom 9, and hides
		// actionButton2.
		a.pageVisible[3] = false;
		a.setupPager();
		a.setSrtmMode(true);
		assertEquals(3, a.currentPage);
		assertEquals(9, m.zoom);
		assertEquals(View.GONE, a.actionButton2.getVisibility());
		b = draw(m, "srtm-mode");
		// Near the top the map lies in N48E011, whose file exists, and has more green than red.
		// Near the bottom edge it lies south of 48 degrees in N47E011, which has no file, and red
		// and green are equal.
		int in = b.getPixel(100, 50), out = b.getPixel(100, m.getHeight() - 5);
		assertTrue((in >> 8 & 255) > (in >> 16 & 255));
		assertEquals(out >> 8 & 255, out >> 16 & 255);
		a.setSrtmMode(false);
		assertEquals(View.VISIBLE, a.actionButton2.getVisibility());
		// Leaving SRTM mode shows the button again and returns to page 0, since page 3 is hidden.
		assertEquals(0, a.currentPage);
	}

	@Test
	public void stopLogsTileStatistics() throws Exception
	{
		sTracksActivity a = StartTest.start();
		tiles(a.mapView, "osm", 0xFF00FF00);
		page(a, 3);
		// Centring on LAT/LON puts the written tiles in view.
		a.mapOverlay.centerOn(loc(0, 0), true);
		drawMap(a);
		a.onStop();
		// The stop log line must match exactly, with the tile count read back from the map.
		String s = "tiles: " + a.mapView.tileCount + "  threads: 1  buffer: 0/0/1";
		assertTrue(a.mapView.tileCount > 0);
		assertTrue(ShadowLog.getLogsForTag("tracks").stream().anyMatch(l -> l.msg.equals(s)));
	}
}
