/*
 * Robolectric tests that feed the activity location fixes and simulated GNSS status, then check
 * chart series values, the chart width arrows and reset, the altitude source filter, and the
 * satellite histograms. Native graphics mode lets them read drawn pixels.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.location.*;
import android.view.View;
import android.widget.TextView;
import chart.ChartSeries;
import com.cyratia.share.chart.BarChartView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The chart pages and the satellite page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest
{
	@Test
	public void chartPagesPlotTheSession() throws Exception
	{
		// Units are set to 1 before launch; the pixel check below converts 30 km/h to miles, so it
		// depends on this setting.
		RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit().putInt("units", 1).commit();
		sTracksActivity a = StartTest.launch();
		sTracksRoot.developerMode = true; // shows the reset button
		ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
		// Cleared once the 1.8 s of start-up has run; the reset button checked at the end is still
		// expected to be visible.
		sTracksRoot.developerMode = false;
		MapTest.start(a).startSession();
		a.heartRate = 120; // as a heart rate sensor sets it
		// Three fixes with altitudes 500, 510 and 520 m, all at 30 km/h, so index 2 of each series
		// is the last fix.
		for (int i = 0; i < 3; i++) {
			Location l = MapTest.loc(0, 0.01 * i);
			l.setAltitude(500 + 10 * i);
			// km/h to m/s: 30 / 3.6 ≈ 8.33.
			l.setSpeed(30 / 3.6f);
			MapTest.fix(a, l);
		}
		ChartSeries gps = a.profileChart.series.get(0), speed = a.speedChart.series.get(0);
		assertEquals(520, gps.y[2], 1e-3);
		assertEquals(0, a.profileChart.series.get(1).count); // no SRTM3 tile
		// The speed series' x is trackDistance divided by 1000.
		assertEquals(a.trackDistance / 1000, speed.x[2], 1e-3);
		assertEquals(30, speed.y[2], 1e-3);
		assertEquals(30, a.tempoChart.series.get(0).y[2], 1e-3);
		assertEquals(120, a.heartRateChart.series.get(0).y[2], 0);

		// 30 km/h is 18.6 mph on the fixed 0..60 axis: the fill starts there
		MapTest.page(a, 8);
		Bitmap b = MapTest.draw(a.speedChart, "speed-chart");
		int h = b.getHeight(), y = 0;
		while (b.getPixel(b.getWidth() / 2, y) != 0x80FFFFFF) y++;
		// The expected top of the fill lies between 0.94·h for zero and 0.10·h for 60: 30 ×
		// 0.621371 = 18.64 mph, so y ≈ h·(0.94 − 0.84 × 0.3107) ≈ 0.679·h, within 3 px.
		assertEquals(h * 0.94 - h * 0.84 * 30 * 0.621371 / 60, y, 3);
		assertEquals(0xFF000000, MapTest.draw(a.speedPage, null).getPixel(1, 1)); // the dark page

		View left = a.speedPage.findViewById(R.id.left_arrow_but), right = a.speedPage.findViewById(R.id.right_arrow_but);
		// The right arrow makes the chart 580 wide, enables the scroll view and unlocks the pager.
		right.performClick();
		assertEquals(580, a.speedChart.getLayoutParams().width);
		assertTrue(a.chartScrollView.isEnabled());
		assertFalse(a.viewPager.locked);
		assertEquals("Pager locked.", ShadowToast.getTextOfLatestToast());
		// Two presses of the left arrow bring 580 down to 145, which disables scrolling and locks
		// the pager again.
		left.performClick();
		left.performClick();
		assertEquals(145, a.speedChart.getLayoutParams().width);
		assertFalse(a.chartScrollView.isEnabled());
		assertTrue(a.viewPager.locked);
		MapTest.page(a, 5);
		View reset = a.profilePage.findViewById(R.id.graph_reset_but);
		assertEquals(View.VISIBLE, reset.getVisibility());
		// A width set by hand is undone by reset, which restores 290.
		a.profileChart.getLayoutParams().width = 1000;
		reset.performClick();
		assertEquals(290, a.profileChart.getLayoutParams().width);
	}

	@Test
	public void profileShowsTheChosenAltitudeSource()
	{
		sTracksActivity a = StartTest.start();
		MapTest.page(a, 5);
		String[] tags = {"(all)", "(gps)", "(srtm3)", "(baro)"};
		// s runs from -1 (all sources) to 2, so tags[s + 1] is the expected suffix. Series 3 is
		// always visible; series 0 to 2 show when all are chosen or when they are the chosen one,
		// and only the chosen one gets the white fill.
		for (int s = -1; s < 3; s++) {
			a.altitudeSource = s;
			a.refreshPage();
			assertTrue(a.chartSourceView.getText().toString().endsWith(tags[s + 1]));
			for (int i = 0; i < 4; i++) {
				ChartSeries c = a.profileChart.series.get(i);
				assertEquals(i == 3 || s == -1 || s == i, c.visible);
				if (i < 3) assertEquals(s == i ? 0x80FFFFFF : 0, c.fillColor);
			}
		}
	}

	// constellation, id, C/N0, used
	static void sats(sTracksActivity a, int... v)
	{
		GnssStatus.Builder g = new GnssStatus.Builder();
		for (int i = 0; i < v.length; i += 4)
			g.addSatellite(v[i], v[i + 1], v[i + 2], 45, 90, true, true, v[i + 3] == 1, false, 0, false, 0);
		shadowOf(a.locationManager).simulateGnssStatus(g.build());
		MapTest.idle();
		// Idles first so the simulated status reaches the activity, then refreshes so the page
		// reads it.
		a.refreshPage();
	}

	static void texts(TextView t, TextView n, String s)
	{
		// Joins label and count as "label: count" so that one assertion checks both.
		assertEquals(s, t.getText() + ": " + n.getText());
	}

	@Test
	public void satellitePageShowsHistograms() throws Exception
	{
		sTracksActivity a = StartTest.start();
		// GPS 12 unused, 5 strong, 3 silent; Galileo 7; GLONASS 9
		sats(a, 1, 12, 20, 0, 1, 5, 40, 1, 1, 3, 0, 0, 6, 7, 30, 1, 3, 9, 25, 1);
		MapTest.page(a, 4);
		// One of the three GPS satellites is used.
		texts(a.topSpeedMaxLabel, a.topSpeedMaxMinLabel, "GPS: 1 / 3");
		texts(a.bottomSpeedMaxLabel, a.bottomSpeedMaxMinLabel, "Galileo: 1 / 1");
		BarChartView t = a.topChart;
		// Bars are ordered by satellite id; the fourth slot has no label.
		assertEquals(Arrays.asList("3", "5", "12", ""), t.labels.subList(0, 4));
		int[] c = t.series.get(0).colors;
		// Id 3 at C/N0 0 is red, id 5 at 40 is greener than red, and unused id 12 is grey.
		assertEquals(0xFFFF0000, c[0]);
		assertTrue((c[1] >> 8 & 255) > (c[1] >> 16 & 255));
		assertEquals(0xFF969696, c[2]);
		Bitmap b = MapTest.draw(a.getWindow().getDecorView(), "satellite-page");
		int[] at = new int[2];
		t.getLocationInWindow(at);
		// The plot starts at 14% of the width and has 14 slots, so the centre of the second bar is
		// left + 1.5 slots; it is sampled at 65% of the height.
		float left = t.getWidth() * 0.14f, slot = (t.getWidth() - 1 - left) / 14;
		assertEquals(c[1], b.getPixel(at[0] + (int) (left + 1.5f * slot), at[1] + (int) (t.getHeight() * 0.65f)));

		// a signal at the top of the scale is pure green, whatever the number of levels
		a.snrLevels = 32;
		sats(a, 1, 5, 40, 1);
		assertEquals(0xFF00FF00, t.series.get(0).colors[0]);

		// without a Galileo satellite the lower chart shows GLONASS
		a.constellation = -1;
		// A constellation of -1 with only GPS and GLONASS visible makes the lower chart fall back
		// to GLONASS.
		sats(a, 1, 5, 40, 1, 3, 9, 25, 0);
		texts(a.bottomSpeedMaxLabel, a.bottomSpeedMaxMinLabel, "ГЛОНАСС: 0 / 1");
	}
}
