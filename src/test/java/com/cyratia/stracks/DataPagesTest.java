/*
 * Drives the activity's data pages under Robolectric: each test starts the app through StartTest,
 * may run the DataService the app asked the system to start, then feeds simulated GPS fixes, GNSS
 * status and sensor events through the shadowed system services. It then reads back what each
 * DataView draws. Fixes and sensor events only reach the fields after the main looper is idled, so
 * every helper that sends one idles it. fieldListeners and pageFields are indexed [page][slot],
 * and pageContents by page.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyratia.widgets.DataView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The data pages: live fields from the data service and the sensors, swipe and lock, the field menu, the layouts. */
@RunWith(RobolectricTestRunner.class)
public class DataPagesTest
{
	/**
	 * The anchorView is cast to DataView, so page and slot must name a data field and not some
	 * other view.
	 */
	static DataView view(sTracksActivity a, int page, int i)
	{
		return (DataView) a.fieldListeners[page][i].anchorView;
	}

	// label, value and unit as drawn
	static String text(sTracksActivity a, int page, int i)
	{
		DataView v = view(a, page, i);
		// Joins the parts with "|" so one assert checks all three; a missing unit comes out as the
		// text null, as several asserts below expect.
		return v.label + "|" + v.value + "|" + v.unit;
	}

	// the system starts the service the app asked for
	static void connect()
	{
		// Takes the service intent the activity queued with startService and runs create and one
		// start command with it, since Robolectric does not start services by itself.
		Robolectric.buildService(DataService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
	}

	static LocationManager gps()
	{
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	// a GPS fix at t seconds, handed on by the data service
	static void fix(double lat, double alt, long t)
	{
		// Longitude stays at 8.5, speed at 10 m/s and accuracy at 5 m; t sets both the wall time
		// and the elapsed-realtime stamp, so calls with growing t are apart by exactly their
		// difference in seconds.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(8.5);
		l.setAltitude(alt);
		l.setSpeed(10);
		l.setAccuracy(5);
		l.setTime(t * 1000);
		l.setElapsedRealtimeNanos(t * 1000000000L);
		shadowOf(gps()).simulateLocation(l);
		// Idling delivers the location to its listeners and lets the hand-off reach the fields
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void swipe(sTracksActivity a, float dx)
	{
		long t = SystemClock.uptimeMillis();
		float x = 160, y = 100;
		int[] act = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// Sends four events 10 ms apart (down, two moves, up) with x going from 160 to 160 + dx in
		// thirds; a negative dx drags left and shows the next page, a positive one the previous.
		for (int i = 0; i < 4; i++) a.viewPager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, act[i], x + dx * i / 3, y, 0));
	}

	@Test
	public void gpsFixesReachTheFields()
	{
		// The descent factor of 0.25 scales the Descent field checked at the end.
		RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit().putFloat("descent_factor", 0.25f).commit();
		sTracksActivity a = StartTest.start();
		// Before the service runs, the title counts no satellites and the bar's first gradient
		// colour differs from the one checked after the first fix.
		assertEquals("GPS    0 / 0", a.titleLabel.getText().toString());
		assertEquals(0xffdd3344, ((GradientDrawable) a.titleBar.getBackground()).getColors()[0]);
		connect();
		GnssStatus.Builder b = new GnssStatus.Builder();
		// Four satellites, of which only the first three (i < 3) are flagged as used in the fix,
		// give the "3 / 4" in the title; the 5 m is the fix's accuracy.
		for (int i = 0; i < 4; i++) b.addSatellite(1, i + 1, 30, 45, 90, true, true, i < 3, false, 0, false, 0);
		shadowOf(gps()).simulateGnssStatus(b.build());
		// At time 990 this fix comes 10 s before the first session fix and at the same place.
		fix(47.5, 400, 990);
		assertEquals("GPS     3 /  4     5 m", a.titleLabel.getText().toString());
		assertEquals(0xff50a870, ((GradientDrawable) a.titleBar.getBackground()).getColors()[0]);
		a.startSession();
		fix(47.5, 400, 1000);
		fix(47.5009, 400, 1010);
		// 0.0009 degrees of latitude in 10 s is about 100 m, shown as 328 ft and, at 10 m/s, as
		// 22.4 mph; with no units preference set the fields are imperial, so 400 m reads 1312 ft.
		assertEquals("Distance|328|ft", text(a, 0, 1));
		assertEquals("Speed|22.4|mph", text(a, 0, 2));
		assertEquals("Altitude  (gps)|1312|ft", text(a, 0, 4));
		// With smooth scrolling off the pager switches at once; text() takes the data page index,
		// not the pager item.
		a.viewPager.setCurrentItem(a.viewPager.getCurrentItem() + 1, false);
		assertEquals("Longitude|8.5000|null", text(a, 1, 0));
		assertEquals("Latitude|47.5009|null", text(a, 1, 1));
		a.viewPager.setCurrentItem(a.viewPager.getCurrentItem() + 1, false);
		// no SRTM3 tile and no barometer
		assertEquals("SRTM3 Altitude|---|null", text(a, 2, 5));
		assertEquals("Baro Altitude|---|null", text(a, 2, 7));
		// Skips page 3 to reach page 4, where the raw GPS fields show 400.0 and 36.0 km/h from the
		// fix, while accuracy follows the imperial setting: 5 m is 16 ft.
		a.viewPager.setCurrentItem(a.viewPager.getCurrentItem() + 2, false);
		assertEquals("GPS Altitude|400.0|null", text(a, 4, 0));
		assertEquals("Accuracy|16|ft", text(a, 4, 1));
		assertEquals("GPS Speed|36.0|km/h", text(a, 4, 3));
		// the session's steepest climb and descent, the descent x 0.25, the altitude against the first
		System.arraycopy(new int[] {13, 14, 11, 28}, 0, a.pageFields[4], 0, 4);
		// Each of these steps moves about 100 m north: +30 m then -20 m give slopes of 30 % and
		// -20 %; the 20 m descent x 0.25 is 5 m, about 16 ft, and 410 m against the first 400 m is
		// 10 m, about 33 ft.
		fix(47.5018, 430, 1100);
		fix(47.5027, 410, 1200);
		assertEquals("Max Slope|30|%", text(a, 4, 0));
		assertEquals("Min Slope|-20|%", text(a, 4, 1));
		assertEquals("Descent|16|ft", text(a, 4, 2));
		assertEquals("Alt Difference|33|ft", text(a, 4, 3));
	}

	@Test
	public void everyFieldShowsItsValue() throws Exception
	{
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION), baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		shadowOf(sm).addSensor(compass);
		shadowOf(sm).addSensor(baro);
		// altitude_source 2 puts the barometer behind the Ascent field, whose label reads
		// "(baro)", and ascent_factor 1.5 scales it: 16.8 m x 1.5 = 25.2, shown as 25.
		RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit().putInt("altitude_source", 2).putFloat("ascent_factor", 1.5f).commit();
		sTracksActivity a = StartTest.start();
		assertEquals(2, a.altitudeMode);
		// Builds an SRTM3 tile for N47E008: 1201 x 1201 big-endian 16-bit heights with row 0 at
		// the north edge. Row 600, column 600 is 47.5 N 8.5 E and gets 100 m. Row 599, one
		// 3-arc-second step north (about 93 m), gets 120 m. The second fix at 47.5009 lies about
		// 1.08 rows north of row 600, so row 599 is the nearest.
		a.srtmDir.mkdirs();
		try (RandomAccessFile r = new RandomAccessFile(new File(a.srtmDir, "N47E008.hgt"), "rw")) {
			r.setLength(2 * 1201 * 1201);
			r.seek(2 * (600 * 1201 + 600));
			r.writeShort(100);
			r.seek(2 * (599 * 1201 + 600));
			r.writeShort(120);
		}
		// units 0 gives metres and hPa in the fields below.
		a.units = 0;
		// Ten field types go into page 0's slots 0 to 9 in order; the asserts below name each by
		// its label.
		int[] types = {4, 5, 20, 21, 18, 64, 69, 72, 10, 12};
		System.arraycopy(types, 0, a.pageFields[0], 0, 10);
		connect();
		// Redraws page 0 with the new field types and units before the events arrive.
		a.refreshPage();
		// Orientation value 90 is the heading; the pressure falls from 1000 to 998 hPa between the
		// two fixes.
		shadowOf(a.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {90, 0, 0}).build());
		shadowOf(a.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(baro, new float[] {1000}).build());
		fix(47.5, 100, 1000);
		shadowOf(a.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(baro, new float[] {998}).build());
		fix(47.5009, 120, 1060);
		// Clock and date depend on the current time, so only their format is checked.
		assertTrue(view(a, 0, 0).value.matches("\\d\\d:\\d\\d"));
		assertTrue(view(a, 0, 1).value.matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
		assertEquals("Heading|90.0\u00b0|null", text(a, 0, 2));
		assertEquals("Compass   90.0\u00b0", view(a, 0, 3).label);
		// At a heading of 90 the compass strip has E in its centre.
		assertEquals("   .   .   E   .   .   ", view(a, 0, 3).value);
		assertEquals("Air Pressure|998|hPa", text(a, 0, 4));
		// GPS and SRTM3 ascent are both 20 m (100 to 120). The 2 hPa drop counts as 16.8 m of
		// barometric climb, and 16.8 m over about 100 m gives the 17 % slope.
		assertEquals("GPS Ascent|20.0|null", text(a, 0, 5));
		assertEquals("SRTM3 Ascent|20.0|null", text(a, 0, 6));
		assertEquals("Baro Ascent|16.8|null", text(a, 0, 7));
		assertEquals("Ascent  (baro)|25|m", text(a, 0, 8));
		assertEquals("Slope|17|%", text(a, 0, 9));
		a.startSession(); // from zero
		assertEquals("GPS Ascent|0.0|null", text(a, 0, 5));
		assertEquals("Ascent  (baro)|0|m", text(a, 0, 8));
	}

	@Test
	public void swipesMoveThePagesUnlessLocked()
	{
		sTracksActivity a = StartTest.start();
		// Starting on page 0, a leftward drag goes to page 1, and two rightward drags go back
		// through 0 to 8, so with all nine pages visible the pager wraps around.
		swipe(a, -200);
		assertEquals(1, a.currentPage);
		assertEquals("Longitude", view(a, 1, 0).label);
		swipe(a, 200);
		swipe(a, 200);
		assertEquals(8, a.currentPage);
		// After unlockPager the toast reads "Pager locked." and a drag leaves the page as it is;
		// lockPager lets drags move it again.
		a.unlockPager();
		assertEquals("Pager locked.", ShadowToast.getTextOfLatestToast());
		swipe(a, 200);
		assertEquals(8, a.currentPage);
		a.lockPager();
		swipe(a, 200);
		assertEquals(7, a.currentPage);
		// two pages: no wrap-around
		Arrays.fill(a.pageVisible, false);
		a.pageVisible[2] = a.pageVisible[5] = true;
		// setupPager rebuilds the pager from pageVisible and lands on the first visible page, 2.
		a.setupPager();
		assertEquals(2, a.currentPage);
		swipe(a, 200);
		assertEquals(2, a.currentPage);
		swipe(a, -200);
		assertEquals(5, a.currentPage);
		swipe(a, -200);
		assertEquals(5, a.currentPage);
	}

	/**
	 * Depth-first search for the first ListView under v, or null; it finds the field menu's list
	 * inside the dialog window.
	 */
	static ListView list(View v)
	{
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = list(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	@Test
	public void fieldMenuSetsTheField()
	{
		sTracksActivity a = StartTest.start();
		// The plain background of slot 2 is kept so the highlight during the menu can be compared
		// with it.
		DataView v = view(a, 0, 2);
		Drawable normal = v.getBackground();
		assertTrue(v.performLongClick());
		Dialog d = ShadowDialog.getLatestDialog();
		ListView l = list(d.getWindow().getDecorView());
		// The menu has 70 rows: entries starting with "." are group headings, and row 15 is
		// disabled; the others are field names.
		assertEquals(70, l.getAdapter().getCount());
		assertEquals(".Time", l.getAdapter().getItem(0));
		assertEquals("Total Time", l.getAdapter().getItem(1));
		assertEquals(".Altitude", l.getAdapter().getItem(15));
		assertEquals("Altitude", l.getAdapter().getItem(16));
		assertFalse(l.getAdapter().isEnabled(15));
		// While its menu is open the field shows a different background.
		assertNotSame(normal, v.getBackground());
		// Clicking row 16 ("Altitude") closes the dialog, relabels the field, stores field type 9
		// under "field-0-2" and gives the background a gradient again.
		l.performItemClick(null, 16, 16);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertEquals("Altitude  (gps)", v.label);
		assertNotNull(((GradientDrawable) v.getBackground()).getColors());
		assertEquals(9, a.getSharedPreferences("sTracksPrefsFile", 0).getInt("field-0-2", -1));
		// A second start reads the stored type back.
		sTracksActivity b = StartTest.start();
		assertEquals("Altitude  (gps)", view(b, 0, 2).label);
		// two clicks within 350 ms: the double-click slot (12) shows the legend; slower clicks do not
		v = view(b, 0, 4);
		// After the first click 400 ms pass, so the second click starts a new pair; the third
		// comes within 350 ms of the second and counts as the double click.
		v.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		v.performClick();
		assertFalse(b.progressShown);
		v.performClick();
		assertTrue(b.progressShown);
	}

	@Test
	public void everyLayoutHasRowsOfFields()
	{
		sTracksActivity a = StartTest.start();
		// A long click on actionButton2 turns on recordingMode, in which actionButton3 steps the
		// current page's layout.
		a.actionButton2.performLongClick();
		assertTrue(a.recordingMode);
		Set<Integer> seen = new HashSet<>();
		for (int p = 0; p < 9; p++) {
			// 450 is 50 x 9, so pager item 450 + p shows page p.
			a.viewPager.setCurrentItem(450 + p, false);
			// The first three pages cycle through 13 layouts, the others through 5, so this many
			// clicks visits each one.
			int n = p < 3 ? 13 : 5;
			for (int k = 0; k < n; k++) {
				a.actionButton3.performClick();
				ViewGroup rows = a.pageContents[p];
				int fields = 0;
				for (int i = 0; i < rows.getChildCount(); i++) fields += ((ViewGroup) rows.getChildAt(i)).getChildCount();
				// Each layout has at least two rows, at least as many fields as rows, and is
				// attached; slot 0's view sits in the first row and shows the label of page p's
				// first field type.
				assertTrue(rows.getChildCount() > 1 && fields >= rows.getChildCount() && rows.getParent() != null);
				assertSame(rows.getChildAt(0), view(a, p, 0).getParent());
				assertTrue(view(a, p, 0).label.startsWith(a.dataLabels[a.pageFields[p][0]]));
				// p * 100 + layout keeps the pages' layouts apart while a page has fewer than 100;
				// 3 x 13 + 6 x 5 = 69 distinct keys means no click repeated a layout.
				seen.add(p * 100 + a.pageLayouts[p]);
			}
		}
		assertEquals(3 * 13 + 6 * 5, seen.size());
	}
}
