/*
 * Robolectric tests drive each row of the settings list through the dialog it opens. open taps the
 * title label, clicks a row and returns the newest dialog, and small helpers then set that
 * dialog's widgets and press its buttons. restart finishes the activity and starts a fresh one, so
 * each test can check that OK kept its values while Cancel, back-cancel or unconfirmed changes did
 * not. Every helper that fires handlers idles the main looper afterwards, so posted work has run
 * before the next assertion.
 */
package com.cyratia.stracks;

import static android.app.AlertDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.database.*;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import app.settings.menu.SettingsMenuClickListener;
import app.settings.menu.SettingsMenuItem;

import com.cyratia.widgets.DataView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Runs everything posted to the main looper, so dialog listeners, spinner callbacks and
	 * broadcasts take effect before the caller asserts.
	 */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the settings list from a title tap (slot 6 holds action 3), then the row's dialog
	static AlertDialog open(sTracksActivity a, int row)
	{
		a.titleLabel.performClick();
		((ListView) a.settingsDialog.contentView).performItemClick(null, row + 1, 0);
		idle();
		// The row's dialog is the newest one Robolectric has recorded; the cast assumes every row
		// opens an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Depth-first walk that adds v before its descendants, in child order, so list indices follow
	 * layout order; for example, bars.get(0) is the first SeekBar in the dialog.
	 */
	static <T extends View> List<T> all(View v, Class<T> c, List<T> out)
	{
		if (c.isInstance(v)) out.add(c.cast(v));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), c, out);
		return out;
	}

	static <T extends View> List<T> all(AlertDialog d, Class<T> c)
	{
		// Starts at the decor view so both the dialog's buttons and its custom content are
		// searched.
		return all(d.getWindow().getDecorView(), c, new ArrayList<>());
	}

	static void ok(AlertDialog d)
	{
		press(d, BUTTON_POSITIVE);
	}

	static void press(AlertDialog d, int which)
	{
		// Clicking and then idling lets the dialog's button listener and its dismissal run before
		// the caller checks state.
		d.getButton(which).performClick();
		idle();
	}

	static void text(AlertDialog d, int id, String s)
	{
		((TextView) d.findViewById(id)).setText(s);
	}

	static void select(AlertDialog d, int id, int position)
	{
		((Spinner) d.findViewById(id)).setSelection(position);
		// Idles after setSelection so the selection listener's effects, such as the relabelled
		// fields in languageAndUnits, are visible to the next assertion.
		idle();
	}

	static sTracksActivity restart(sTracksActivity a)
	{
		// The old instance is finished before StartTest.start builds a new one, so any value
		// checked afterwards must come from what was stored, not from the old fields.
		a.finish();
		return StartTest.start();
	}

	static String label(sTracksActivity a)
	{
		// The label of the first field in the first listener group serves as a probe of the
		// current language, for example "Zeit" after switching to German.
		return ((DataView) a.fieldListeners[0][0].anchorView).label;
	}

	@Test
	public void settingsListFromTitleAndActionMenu()
	{
		sTracksActivity a = StartTest.start();
		a.titleLabel.performClick();
		// ListView.getCount includes header views, so this is a count of list positions rather
		// than of settings rows.
		assertEquals(11, ((ListView) a.settingsDialog.contentView).getCount());
		a.settingsDialog.dismiss();
		a.titleButton.performClick();
		// The first action-menu entry is a second way to reach the same settings dialog.
		a.actionMenu.items.get(0).performClick();
		assertTrue(a.settingsDialog.dialog.isShowing());
		// a row of any other type
		ArrayAdapter<SettingsMenuItem> items = new ArrayAdapter<>(a, 0);
		items.add(new SettingsMenuItem(a, 10, "?"));
		ListView list = new ListView(a);
		list.addHeaderView(new View(a));
		list.setAdapter(items);
		// A hand-built list with one header view and an item of type 10, which is not one of the
		// list's own types, checks that the listener falls back to the not-available toast.
		new SettingsMenuClickListener().onItemClick(list, null, 0, 0);
		assertEquals(a.notAvailableLabel, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void displayIsLiveAndRestoredUnlessOk()
	{
		sTracksActivity a = StartTest.start();
		AlertDialog d = open(a, 0);
		List<SeekBar> bars = all(d, SeekBar.class); // dim level, duration
		bars.get(0).setProgress(40);
		bars.get(1).setProgress(30);
		// Changes apply live, before OK: duration progress 30 becomes 30000, and dim progress 40
		// becomes brightness 0.4.
		assertEquals(30000, a.displayDuration);
		assertEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 1e-4);
		// The negative button restores both values to 0, which is what they were before the dialog
		// opened.
		press(d, BUTTON_NEGATIVE);
		assertEquals(0, a.displayDimLevel);
		assertEquals(0, a.displayDuration);
		d = open(a, 0);
		all(d, SeekBar.class).get(0).setProgress(60);
		// cancel() is the back-key path, separate from the negative button, and it must also
		// restore the dim level.
		d.cancel();
		idle();
		assertEquals(0, a.displayDimLevel);
		d = open(a, 0);
		bars = all(d, SeekBar.class);
		bars.get(0).setProgress(50);
		bars.get(1).setProgress(20);
		ok(d);
		// Only after OK does a new instance show 50 as brightness 0.5 and 20 as 20000, so OK is
		// the step that persists the values.
		a = restart(a);
		assertEquals(0.5f, a.getWindow().getAttributes().screenBrightness, 1e-4);
		assertEquals(20000, a.displayDuration);
	}

	@Test
	public void languageAndUnits()
	{
		sTracksActivity a = StartTest.start();
		String english = label(a);
		AlertDialog d = open(a, 1);
		// Spinner position 1 relabels the UI in German at once, before OK, as the three assertions
		// below show.
		select(d, R.id.lang_spinner, 1);
		assertEquals("Zeit", label(a));
		assertEquals("Einstellungen", a.actionMenu.items.get(0).getText().toString());
		assertEquals("H\u00f6henprofil", a.profileDescription.getText().toString());
		((RadioButton) d.findViewById(2000)).setChecked(true); // metric, against the US locale
		ok(d);
		a = restart(a);
		assertEquals("Zeit", label(a));
		// units is 0 after the radio button with id 2000 was ticked and confirmed.
		assertEquals(0, a.units);
		d = open(a, 1);
		select(d, R.id.lang_spinner, 0);
		assertEquals(english, label(a));
		// The negative button after switching to English returns to German, the language that was
		// saved before the dialog opened.
		press(d, BUTTON_NEGATIVE);
		assertEquals("Zeit", label(a));
	}

	@Test
	public void resetEachPart()
	{
		sTracksActivity a = StartTest.start();
		a.volume = 70;
		a.weight = 80;
		a.displayDuration = 5000;
		a.buttonActions[3] = 9;
		a.pageVisible[5] = false;
		Location home = new Location("home");
		home.setLatitude(47);
		a.saveWaypoint("Home", home);
		// Both stores are written so the restart below reads back the non-default values and the
		// Home waypoint.
		a.saveSettings();
		a.saveLayout();
		a = restart(a);
		assertEquals(47, a.mapView.lat, 0); // the map at start without a fix: Home.wpt
		AlertDialog d = open(a, 2);
		// With every reset box ticked, a restart centres the map at latitude 0 without Home,
		// returns button slot 3 to action 5 and shows all 9 pages again.
		for (CheckBox b : all(d, CheckBox.class)) b.setChecked(true);
		ok(d);
		a = restart(a);
		assertEquals(0, a.mapView.lat, 0);
		assertEquals(0, a.volume);
		assertEquals(0, a.weight, 0);
		assertEquals(0, a.displayDuration);
		assertEquals(5, a.buttonActions[3]);
		assertEquals(9, a.pageCount());
	}

	@Test
	public void dataPagesSwitchAndConfigure()
	{
		sTracksActivity a = StartTest.start();
		AlertDialog d = open(a, 3);
		List<CheckBox> boxes = all(d, CheckBox.class);
		// Page 0's box is disabled, so that page cannot be unticked.
		assertFalse(boxes.get(0).isEnabled());
		boxes.get(2).setChecked(false);
		ok(d);
		a = restart(a);
		Set<Integer> shown = new TreeSet<>();
		// Nine forward moves collect the pages reached; a TreeSet makes the comparison independent
		// of visiting order, and 2 is absent because its box was cleared.
		for (int i = 0; i < 9; i++) {
			a.viewPager.setCurrentItem(a.viewPager.getCurrentItem() + 1, true);
			shown.add(a.currentPage);
		}
		assertEquals("[0, 1, 3, 4, 5, 6, 7, 8]", shown.toString());
		d = open(a, 3);
		// The configure button of an unticked page is disabled, and it follows its box live.
		assertFalse(all(d, ImageButton.class).get(2).isEnabled());
		all(d, CheckBox.class).get(2).setChecked(true); // ticked again, its page can be configured
		assertTrue(all(d, ImageButton.class).get(2).isEnabled());
		// Clicking configure closes the dialog, moves to page 2 and turns on recordingMode.
		all(d, ImageButton.class).get(2).performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals(2, a.currentPage);
		assertEquals(2, a.pageTypeAt(a.viewPager.getCurrentItem())); // shown, and so visible
		assertTrue(a.recordingMode);
	}

	@Test
	public void recordingAutoStartAndLaps()
	{
		sTracksActivity a = StartTest.start();
		AlertDialog d = open(a, 4);
		CheckBox time = d.findViewById(R.id.rec_lap_time_check), distance = d.findViewById(R.id.rec_lap_distance_check);
		time.setChecked(true);
		distance.setChecked(true);
		// Ticking distance unticks time, so the two lap modes exclude each other, and the time
		// seek bar becomes disabled.
		assertFalse(time.isChecked());
		assertFalse(d.findViewById(R.id.rec_lap_time_seek).isEnabled());
		((SeekBar) d.findViewById(R.id.rec_lap_distance_seek)).setProgress(5);
		((CheckBox) d.findViewById(R.id.rec_auto_start_check)).setChecked(true);
		ok(d);
		a = restart(a);
		assertTrue(a.autoStartEnabled);
		for (float speed : new float[] {0.2f, 0.3f}) { // 0.72 and 1.08 km/h
			assertFalse(a.sessionActive);
			// Each broadcast carries one speed; the session is inactive before each of them, and
			// after both, auto-start has a running session and has shown the movement toast.
			a.sendBroadcast(new Intent("STRACKS_UPDATE_TRACKPOINT").setPackage(a.getPackageName()).putExtra("speed", speed));
			idle();
		}
		assertTrue(a.sessionRunning);
		assertEquals(a.movementDetectedLabel, ShadowToast.getTextOfLatestToast());
		// The mode is 2 with distance ticked, and seek progress 5 is kept as 5 kilometres.
		assertEquals(2, a.autoLapMode);
		assertEquals(5, a.autoLapKilometers);
	}

	@Test
	public void altitudeDefaultsAndDownload() throws Exception
	{
		// Synchronized because the server's handler thread adds to the list while the test thread
		// reads it.
		List<String> asked = Collections.synchronizedList(new ArrayList<>());
		// Port 0 lets the OS pick a free port, which is then written as server_port so the
		// download reaches this server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			asked.add(x.getRequestURI().getPath());
			x.sendResponseHeaders(200, 3);
			x.getResponseBody().write(new byte[] {1, 2, 3});
			x.close();
		});
		server.start();
		// Written before start, so the activity reads the host, port and altitude_source 1 when it
		// is created.
		RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit()
				.putString("server_host", "127.0.0.1").putInt("server_port", server.getAddress().getPort()).putInt("altitude_source", 1).commit();
		Location l = new Location("gps");
		l.setLatitude(47.5);
		l.setLongitude(8.2);
		l.setTime(1);
		// The simulated fix at 47.5, 8.2 lies in the tile named N47E008, which is the path the
		// download requests.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
		sTracksActivity a = StartTest.start();
		AlertDialog r = open(a, 2);
		all(r, CheckBox.class).get(0).setChecked(true);
		ok(r); // the saved source goes back to gps: the fields follow on the altitude dialog's OK
		// useSrtm stays true in memory after the reset; only the altitude dialog's OK changes it.
		assertTrue(a.useSrtm);
		AlertDialog d = open(a, 5);
		CheckBox update = d.findViewById(R.id.alt_update_check);
		update.setChecked(true);
		text(d, R.id.alt_ascent_edit, "1.5");
		d.findViewById(R.id.alt_defaults_button).performClick();
		// The defaults button unticks update and sets ascent to 1 through the activity's own
		// format, so the decimal separator follows its locale.
		assertFalse(update.isChecked());
		assertEquals(a.format("%.2f", 1f), ((EditText) d.findViewById(R.id.alt_ascent_edit)).getText().toString());
		text(d, R.id.alt_descent_edit, "0.8");
		((CheckBox) d.findViewById(R.id.alt_correction_check)).setChecked(true);
		d.findViewById(R.id.alt_download_button).performClick();
		File tile = new File(a.srtmDir, "N47E008.hgt");
		// The download finishes off the test thread, so the test polls for the file for up to 250
		// × 20 ms = 5 s before stopping the server.
		for (int i = 0; i < 250 && !tile.exists(); i++) Thread.sleep(20);
		server.stop(0);
		assertEquals(List.of("/srtm3/N47E008.hgt"), asked);
		assertEquals(3, tile.length());
		ok(d);
		assertTrue(a.useGpsAltitude && !a.useSrtm);
		a = restart(a);
		assertTrue(a.altitudeCorrection);
		assertFalse(a.updateAltitude);
		// Ascent is 1 because the defaults overwrote the typed 1.5; descent is the 0.8 typed
		// afterwards.
		assertEquals(1f, a.ascentFactor, 1e-6);
		assertEquals(0.8f, a.descentFactor, 1e-6);
	}

	// one system notification tone, id 42
	public static class Tones extends ContentProvider
	{
		/**
		 * Adds one row only for URIs containing "internal", with column 0 set to 42 and every
		 * other column set to "Chime"; the projection must be non-null because its length sizes
		 * the row.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o)
		{
			MatrixCursor c = new MatrixCursor(p);
			Object[] row = new Object[p.length];
			Arrays.fill(row, "Chime");
			row[0] = 42;
			if (u.toString().contains("internal")) c.addRow(row);
			return c;
		}
		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void acousticSignals()
	{
		Robolectric.setupContentProvider(Tones.class, "media");
		sTracksActivity a = StartTest.start();
		AlertDialog d = open(a, 6);
		Spinner tones = d.findViewById(R.id.sig_tone_spinner);
		assertEquals(2, tones.getCount()); // the heart-rate sensor: silent, ECG
		select(d, R.id.sig_tone_spinner, 1);
		select(d, R.id.sig_event_spinner, 2);
		// Event 2 lists 11 tones; the saved URI below shows that the last entry, position 10, is
		// Tones' row 42.
		assertEquals(11, tones.getCount());
		select(d, R.id.sig_tone_spinner, 10);
		((SeekBar) d.findViewById(R.id.sig_volume_seek)).setProgress(30);
		text(d, R.id.sig_hr_limit_edit, "170");
		text(d, R.id.sig_range1_edit, "300");
		ok(d);
		a = restart(a);
		assertEquals("ecg", a.eventNames[0]);
		assertTrue(a.eventNames[2], a.eventNames[2].startsWith("content://media/internal/") && a.eventNames[2].endsWith("/42"));
		assertEquals(80, a.volume);
		assertEquals(170, a.heartRateLimit);
		assertEquals(300, a.rangeLimits[0]);
		d = open(a, 6); // Cancel leaves the tone and volume as they were
		select(d, R.id.sig_tone_spinner, 0);
		((SeekBar) d.findViewById(R.id.sig_volume_seek)).setProgress(10);
		press(d, BUTTON_NEGATIVE);
		assertEquals("ecg", a.eventNames[0]);
		assertEquals(80, a.volume);
	}

	@Test
	public void buttonsDriveButtonsAndKeys()
	{
		sTracksActivity a = StartTest.start();
		AlertDialog d = open(a, 7);
		// The spinners are read from activity fields rather than found in the dialog; action 5 in
		// slot 3 is what gives actionButton1 the waypoint label.
		a.buttonSpinners[3].setSelection(5);
		a.buttonSpinners[8].setSelection(3);
		ok(d);
		assertTrue(a.actionButton1.getText().toString().endsWith(a.waypointLabel));
		a = restart(a);
		assertEquals(5, a.buttonActions[3]);
		// A full volume-up press and release opens the settings list, which is the effect of
		// setting slot 8 to 3.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(a.settingsDialog.dialog.isShowing());
	}

	@Test
	public void bluetoothAutoConnect()
	{
		sTracksActivity a = StartTest.start();
		AlertDialog d = open(a, 8);
		List<CheckBox> boxes = all(d, CheckBox.class);
		// Ticking boxes 0 and 4 turns on heart-rate and FIT auto-connect, and the other three stay
		// off.
		boxes.get(0).setChecked(true);
		boxes.get(4).setChecked(true);
		ok(d);
		a = restart(a);
		assertTrue(a.autoConnectHeartRate && a.autoConnectFit);
		assertFalse(a.autoConnectPower || a.autoConnectCadence || a.autoConnectTemperature);
	}

	@Test
	public void userDataAndABadBirthday() throws Exception
	{
		sTracksActivity a = StartTest.start();
		AlertDialog d = open(a, 9);
		text(d, R.id.user_birthday_edit, "24.12.1980");
		text(d, R.id.user_weight_edit, "72.5");
		text(d, R.id.user_max_hr_edit, "190");
		ok(d);
		a = restart(a);
		// Parsed with the same dd.MM.yyyy pattern as the typed text, so the Date values compare
		// equal.
		Date birthday = new SimpleDateFormat("dd.MM.yyyy").parse("24.12.1980");
		assertEquals(birthday, a.birthday);
		assertEquals(72.5f, a.weight, 1e-6);
		assertEquals(190, a.maxHeartRate);
		d = open(a, 9);
		// A date in the wrong format shows a toast with the expected pattern and leaves the saved
		// birthday unchanged.
		text(d, R.id.user_birthday_edit, "1980-12-24");
		ok(d);
		assertEquals("dd.MM.yyyy", ShadowToast.getTextOfLatestToast());
		assertEquals(birthday, a.birthday);
	}
}
