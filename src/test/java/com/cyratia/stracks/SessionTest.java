/*
 * Drives recording sessions through the activity's buttons, lists and dialogs under Robolectric
 * and checks the tracks, distances, laps, heart-rate statistics and files that result. Robolectric
 * does not deliver started service intents by itself, so serve forwards them to a DataService, and
 * the field svc keeps that service for the rest of the test. fix calls serve and then simulates
 * one GPS fix, advancing the clock a second. session starts a course from the action menu; the
 * tests then feed fixes, press the action buttons and read the title bar, button labels and
 * written files.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyratia.widgets.DataView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
	/**
	 * Null until the first started service intent arrives; JUnit makes a new instance for each
	 * test, so no service carries over.
	 */
	ServiceController<DataService> svc;

	// the system's part: the started service intents reach the data service
	void serve()
	{
		// getNextStartedService removes each intent it returns, so the loop stops once the queue
		// is empty.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			// The service is created once, with the first intent; later intents only start
			// commands on it.
			if (svc == null) svc = Robolectric.buildService(DataService.class, i).create();
			svc.withIntent(i).startCommand(0, 1);
		}
	}

	// a GPS fix 111 m north per step, then one second passes
	Location fix(int step)
	{
		serve();
		Location l = new Location("gps");
		// 0.001 degrees of latitude is about 111 m, so fix(3) lies about 333 m north of fix(0).
		l.setLatitude(47 + step * 0.001);
		l.setLongitude(8);
		l.setSpeed(5);
		l.setAccuracy(4);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) svc.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Moves the virtual clock a second so time-based values grow between fixes.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return l;
	}

	static void until(BooleanSupplier c) throws Exception
	{
		for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
			Thread.sleep(10);
			// idle runs queued main-thread tasks without moving the clock; 500 rounds give about 5
			// s of real time.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.getAsBoolean());
	}

	static File file(File dir, String name, int points) throws Exception
	{
		StringBuilder b = new StringBuilder();
		// Points are 10 s apart, 0.0001 degrees (about 11.1 m) further north and one unit higher
		// each, so three points span about 22.2 m and rise 2.
		for (int i = 0; i < points; i++) b.append(1700000000000L + i * 10000).append(';').append(47 + i * 0.0001).append(";8;").append(500 + i).append(";5;4\n");
		File f = new File(dir, name);
		Files.write(f.toPath(), b.toString().getBytes());
		return f;
	}

	static String bar(sTracksActivity a)
	{
		return a.titleLabel.getText().toString();
	}

	static String button(sTracksActivity a, int id)
	{
		// Labels may have more lines; only the first is compared.
		return ((Button) a.findViewById(id)).getText().toString().split("\n")[0];
	}

	static AlertDialog dialog()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	// taps the entry of the latest list
	static void pick(String name)
	{
		ArrayList<View> v = new ArrayList<>();
		dialog().getWindow().getDecorView().findViewsWithText(v, name, View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first matching view; with no match get(0) throws and fails the test.
		v.get(0).performClick();
	}

	// the course picked from the Courses list of the action menu
	sTracksActivity session() throws Exception
	{
		sTracksActivity a = StartTest.start();
		file(a.coursesDir, "hills.trk", 3);
		a.titleButton.performClick();
		a.actionMenu.items.get(1).performClick();
		pick("hills.trk");
		until(() -> a.sessionRunning);
		return a;
	}

	@Test
	public void startRecordingFromTheTrackList() throws Exception
	{
		sTracksActivity a = StartTest.start();
		a.actionButton3.performClick(); // START
		// The search must find no Trash entry even though the Trash folder exists.
		ArrayList<View> trash = new ArrayList<>(); // the folders' Trash subfolders are no entries
		dialog().getWindow().getDecorView().findViewsWithText(trash, "Trash", View.FIND_VIEWS_WITH_TEXT);
		assertTrue(a.coursesTrashDir.isDirectory() && trash.isEmpty());
		pick(a.startRecordingLabel);
		for (int i = 0; i < 3; i++) fix(i);
		ControlsTest.tap(a, 3); // Tracks while recording: the session goes on
		assertEquals(View.GONE, a.trackList.getVisibility());
		// Three fixes give three lines in the recording file.
		assertEquals(3, Files.readAllLines(new File(a.gpsDir, "current_track.gps").toPath()).size());
	}

	@Test
	public void courseStartRecordsEachFix() throws Exception
	{
		sTracksActivity a = session();
		assertEquals(3, a.mapOverlay.course.size());
		assertEquals(Files.readAllLines(new File(a.coursesDir, "hills.trk").toPath()), Files.readAllLines(a.currentCourseFile.toPath()));
		fix(0); // at the course's start: all of its 22 m and 2 m ascent are left
		assertEquals(2, a.routeRemaining, 1e-6);
		assertEquals(22.2, a.remainingDistance, 0.1);
		for (int i = 1; i < 4; i++) fix(i);
		// After three more fixes, about 333 m in all, the whole 22.2 m course lies behind the
		// track.
		assertEquals(22.2, a.intervalDistance, 0.1);
		assertEquals(0, a.remainingDistance, 0);
		assertEquals(311, a.targetDistance, 1);
		assertEquals(20000, a.intervalTime);
		assertEquals(2, a.routeDistance, 1e-6);
		assertEquals(4, Files.readAllLines(a.currentTrackFile.toPath()).size());
		assertEquals(a.activityName + "    4", bar(a));
		// Four fixes, three gaps of about 111 m each.
		assertEquals(333, a.trackDistance, 2);
		// Each fix advances the clock a second, so three gaps give at least 3000 ms.
		assertTrue(a.movingTime >= 3000);
		assertEquals("LAP", button(a, R.id.action_but_1));
		assertEquals("STOP", button(a, R.id.action_but_3));
	}

	@Test
	public void resumeShowsProgressAndGoesOn() throws Exception
	{
		sTracksActivity a = StartTest.start();
		File t = file(a.tracksDir, "morning.trk", 60);
		a.actionButton3.performClick();
		pick("morning.trk");
		Dialog d = dialog();
		ProgressBar p = d.findViewById(R.id.popup_progress_bar);
		assertEquals("morning", ((TextView) d.findViewById(R.id.popup_progress_title)).getText().toString());
		// The bar counts whole KiB by integer division of the file length.
		assertEquals(t.length() / 1024, p.getMax());
		until(() -> a.sessionRunning);
		assertFalse(d.isShowing());
		assertEquals(p.getMax(), p.getProgress());
		assertTrue(((TextView) d.findViewById(R.id.popup_progress_text)).getText().toString().matches("00:0[1-9] h {8}\\d{3} m"));
		// 60 points 10 s apart span 59 × 10 s = 590,000 ms.
		assertEquals(590000, a.movingTime);
		fix(0);
		// The 60 resumed points plus the new fix.
		assertEquals(61, a.pointCount);
		assertEquals(61, Files.readAllLines(a.currentTrackFile.toPath()).size());
		assertEquals("morning    61", bar(a));
	}

	@Test
	public void lapsCountFromTheLapStart() throws Exception
	{
		// Auto lap set to mode 2 with 1 km, before the start reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit().putInt("auto_lap_mode", 2).putInt("auto_lap_km", 1).commit();
		sTracksActivity a = session();
		a.pageFields[0][0] = 37; // lap distance
		fix(0);
		fix(1);
		a.findViewById(R.id.action_but_1).performClick();
		assertEquals(1, a.lapCount);
		fix(2);
		assertEquals(a.activityName + "/1    3", bar(a));
		// The lap runs from fix(1) to fix(2), about 111 m, shown as 365 with units 1 (111 m ×
		// 3.281 ≈ 365).
		assertEquals(a.units == 1 ? "365" : "111", ((DataView) a.fieldListeners[0][0].anchorView).value);
		// fix(12) lies ten steps, about 1.1 km, beyond fix(2), past the 1 km lap length.
		fix(12); // 1.1 km on: the auto lap by distance
		assertEquals(2, a.lapCount);
		assertEquals(a.trackDistance, a.lapStartDistance, 0);
		// A result with both colours stores them under the index in param1 and leaves the lap
		// count as it is.
		a.onActivityResult(9001, -1, new Intent().putExtra("color1", 0xff0000ff).putExtra("color2", 0xff00ff00).putExtra("param1", 5));
		assertArrayEquals(new int[]{0xff0000ff, 0xff00ff00}, a.lapColors[5]);
		assertEquals(2, a.lapCount);
		// With only one colour, the slot stays empty.
		a.onActivityResult(9001, -1, new Intent().putExtra("color1", 0xff0000ff).putExtra("param1", 2));
		assertNull(a.lapColors[2]);
		a.onActivityResult(9001, -1, new Intent().putExtra("color1", 0xff0000ff).putExtra("color2", 0xff00ff00).putExtra("param1", 2));
		Spanned t = (Spanned) a.titleLabel.getText(); // the lap number in its colours
		BackgroundColorSpan c = t.getSpans(0, t.length(), BackgroundColorSpan.class)[0];
		assertEquals("/2 " + 0xff00ff00, t.subSequence(t.getSpanStart(c), t.getSpanEnd(c)) + " " + c.getBackgroundColor());
		assertEquals(0xff0000ff, t.getSpans(0, t.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		// Back during a session turns auto lap off and saves mode 0 instead of finishing the
		// activity.
		a.onBackPressed();
		assertFalse(a.autoLapActive || a.isFinishing());
		assertEquals(0, a.getSharedPreferences("sTracksPrefsFile", 0).getInt("auto_lap_mode", -1));
	}

	@Test
	public void stopPausesAndFinishAsks() throws Exception
	{
		sTracksActivity a = session();
		for (int i = 0; i < 3; i++) fix(i);
		a.findViewById(R.id.action_but_3).performClick();
		assertEquals(a.activityName + "   stopped", bar(a));
		assertEquals("FINISH", button(a, R.id.action_but_1));
		// A fix while stopped is kept as pendingLocation and not counted, so the count stays at 3.
		Location pending = fix(3);
		assertEquals(3, a.pointCount);
		a.findViewById(R.id.action_but_3).performClick();
		// Answering no keeps the session running with the pending fix.
		dialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
		assertTrue(a.sessionRunning);
		assertEquals(pending.getLatitude(), a.pendingLocation.getLatitude(), 0);
		for (int i = 4; i < 11; i++) fix(i);
		a.findViewById(R.id.action_but_3).performClick();
		a.findViewById(R.id.action_but_3).performClick();
		AlertDialog d = dialog();
		EditText name = d.findViewById(R.id.activity_name), pw = d.findViewById(R.id.strava_pasw);
		assertEquals(a.activityName, name.getText().toString());
		d.findViewById(R.id.password_button).performClick();
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pw.getInputType() & InputType.TYPE_MASK_VARIATION);
		name.setText("Evening ride");
		d.getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertFalse(a.sessionActive);
		assertEquals("Evening ride   finished", bar(a));
		// Ten fixes, 0 to 9 and 10 minus the one held while stopped, give ten lines in the file
		// named after the form.
		assertEquals(10, Files.readAllLines(new File(a.tracksDir, "Evening ride.trk").toPath()).size());
	}

	@Test
	public void finishedTrackIsKeptAndAnInterruptedOneRestarts() throws Exception
	{
		sTracksActivity a = session();
		fix(0);
		fix(1);
		a.findViewById(R.id.action_but_3).performClick();
		a.findViewById(R.id.action_but_1).performClick(); // FINISH
		dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Finishing moves the recording away but keeps the activity open.
		assertFalse(a.isFinishing() || a.currentTrackFile.exists());
		assertEquals(2, Files.readAllLines(new File(a.tracksDir, a.activityName + ".trk").toPath()).size());

		// A leftover recording file, as an interrupted session leaves behind.
		File left = file(a.gpsDir, "current_track.gps", 5);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
		sTracksActivity b = StartTest.start();
		assertTrue(ShadowToast.showedToast("Restart Service"));
		// On restart the leftover points become the new course file.
		assertEquals(Files.readAllLines(left.toPath()), Files.readAllLines(b.currentCourseFile.toPath()));
		assertEquals(DataService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		b.onActivityResult(9002, -1, new Intent().putExtra("extra_file_path", file(b.coursesDir, "c.trk", 2).getPath()).putExtra("extra_course", 1));
		until(() -> b.sessionRunning);
		// One fix after the new course start gives one line, with nothing from the leftover file.
		fix(0); // the next session's track holds its own points only
		assertEquals(1, Files.readAllLines(b.currentTrackFile.toPath()).size());
	}

	@Test
	public void indoorCountsAtTheFixedSpeed() throws Exception
	{
		sTracksActivity a = StartTest.start();
		// Gives the third button action 13, whose dialog the next lines answer.
		a.buttonActions[2] = 13;
		a.findViewById(R.id.action_but_3).performClick();
		AlertDialog d = dialog();
		d.findViewById(2).performClick(); // Fixed Speed
		d.getButton(Dialog.BUTTON_POSITIVE).performClick();
		a.heartRate = 100; // as a heart rate sensor sets it
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// 25 km/h / 3.6 ≈ 6.94 m/s, times 10 s ≈ 69.4 m.
		assertEquals(25 / 3.6 * 10, a.trackDistance, 7); // 10 s, give or take a tick
		// 25 km/h is about 15.5 mph.
		assertEquals(a.units == 1 ? "15.5" : "25.0", DataPagesTest.view(a, 0, 3).value); // \u00d8-Speed
		a.heartRate = 140;
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(100, a.heartRateMin, 0); // field 23, "Min Heart Rate"
		assertEquals(140, a.heartRateMax, 0);
		// Ten seconds at 100 and ten at 140 average to 120.
		assertEquals(120, a.heartRateAvg, 2); // field 25, "\u00d8 - Heart Rate"
		// The indoor session counts distance from the speed alone and records no GPS points.
		assertEquals(0, a.pointCount);
		assertEquals(a.activityName + "   Indoor", bar(a));
	}

	@Test
	public void missingFilesStartNothing() throws Exception
	{
		sTracksActivity a = StartTest.start();
		// A path that does not exist, first as a course, then as a resumed track.
		a.onActivityResult(9002, -1, new Intent().putExtra("extra_file_path", "/none.trk").putExtra("extra_course", 1));
		until(() -> ShadowToast.showedToast("Course not loaded"));
		a.onActivityResult(9002, -1, new Intent().putExtra("extra_file_path", "/none.trk").putExtra("extra_resume", true));
		until(() -> ShadowToast.showedToast("Track not loaded"));
		// Neither request may start a session or leave a dialog open.
		assertFalse(a.sessionActive || dialog().isShowing());
	}
}
