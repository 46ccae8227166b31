/*
 * Robolectric tests that press the bottom buttons, volume and back keys, the title label and the
 * action menu, then check button labels, pages, dialogs, saved files, started intents, toasts and
 * speech. Helpers read the latest dialog's title and message, click its positive button, put an
 * action into slot 2 and send key presses. The After hook clears developerMode, which a test sets.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The main screen's controls: bottom buttons, volume and back keys, title bar, action menu. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
	@After
	public void plainFlavour()
	{
		// developerMode is static, so without this it would stay set after the test that turns it
		// on.
		sTracksRoot.developerMode = false;
	}

	static String text(Button b)
	{
		return b.getText().toString();
	}

	// the latest dialog's title (the app's builder draws its own title view) and message
	static String dialog()
	{
		ShadowAlertDialog s = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		View t = s.getCustomTitleView();
		// Gives "title|message", so startsWith checks the title; it falls back to the plain title
		// when the custom title is not a TextView.
		return (t instanceof TextView ? ((TextView) t).getText() : s.getTitle()) + "|" + s.getMessage();
	}

	static void ok()
	{
		// Clicks the positive button of whichever dialog opened last.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	// the right button runs whatever slot 2 holds
	static void run(sTracksActivity a, int action)
	{
		// Slot 2 is overwritten and never restored inside a test.
		a.buttonActions[2] = action;
		a.actionButton3.performClick();
	}

	static void key(sTracksActivity a, int code, int downs)
	{
		// Several downs before one up model a held key; below, one down changes the page, while
		// three or five downs produce a "Long" toast.
		for (int i = 0; i < downs; i++) a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void bottomButtonsRunTheirSlotsAndFollowTheState()
	{
		sTracksActivity a = StartTest.start();
		Button l = a.actionButton1, m = a.actionButton2, r = a.actionButton3;
		assertEquals("EXIT\n" + a.waypointLabel, text(l));
		assertEquals("MENU\n" + a.pageTitles[0], text(m));
		assertEquals("START\nStandby", text(r));

		r.performClick(); // slot 2: action 1, the track list when idle
		assertEquals(View.VISIBLE, a.trackList.getVisibility());
		a.onBackPressed();
		m.performClick(); // slot 1: action 2, the menu
		assertTrue(a.actionMenu.window.isShowing());
		a.actionMenu.window.dismiss();

		// The long press puts the buttons into page configuration, relabelling all three.
		m.performLongClick(); // slot 4: action 10, configure page
		assertEquals("Recording -\nReset", text(l));
		assertEquals(a.okLabel, text(m));
		assertEquals("Recording +", text(r));
		int layout = a.pageLayouts[0];
		// "Recording +" moves page 0 to the next layout.
		r.performClick();
		assertEquals(layout + 1, a.pageLayouts[0]);
		// OK leaves configuration mode.
		m.performClick();
		assertFalse(a.recordingMode);

		a.startSession();
		assertEquals("LAP\n" + a.waypointLabel, text(l));
		assertEquals("STOP\nStandby", text(r));
		// After stopping, the left button offers FINISH instead of LAP.
		r.performClick(); // action 1 stops
		assertEquals("FINISH\n" + a.waypointLabel, text(l));
		r.performLongClick(); // slot 5: action 11 resumes
		assertTrue(a.sessionRunning);
		l.performClick(); // LAP while running
		assertEquals(1, a.lapCount);
		assertFalse(a.isFinishing());
	}

	@Test
	public void everyActionWorks() throws Exception
	{
		Context c = RuntimeEnvironment.getApplication();
		// Host and user saved before start; action 8 builds its web address from them, as checked
		// below.
		c.getSharedPreferences("sTracksPrefsFile", 0).edit().putString("server_host", "127.0.0.1")
				.putString("stracks_user", "rider").commit();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.5);
		here.setLongitude(9.25);
		here.setTime(System.currentTimeMillis());
		// The fix is simulated before start so the waypoint saved by action 5 is at 47.5, 9.25.
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		sTracksActivity a = StartTest.start();

		run(a, 3);
		assertTrue(dialog().startsWith(a.settingsLabel));
		run(a, 5);
		// The first waypoint file is named with index 0 and holds the key=value lines of
		// WaypointFile.
		String wpt = new String(Files.readAllBytes(new File(a.wayPointsDir, "Waypoint 0.wpt").toPath()));
		assertTrue(wpt.contains("lat=47.5\nlon=9.25"));
		assertEquals("Waypoint 0", ShadowToast.getTextOfLatestToast());
		run(a, 5);
		assertTrue(new File(a.wayPointsDir, "Waypoint 1.wpt").exists());
		run(a, 7);
		assertTrue(dialog().startsWith(a.programFolder.getPath()));
		run(a, 8);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/biking/rider", web.getAction() + " " + web.getDataString());
		run(a, 12);
		// Idling one second lets action 12 advance the title progress to 1; running it again hides
		// the progress.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, a.titleProgress.getProgress());
		run(a, 12);
		assertFalse(a.progressShown);
		run(a, 14);
		assertEquals(1, a.currentPage);
		run(a, 15);
		assertEquals(0, a.currentPage);
		run(a, 11);
		assertEquals(View.VISIBLE, a.trackList.getVisibility());
		a.onBackPressed();
		run(a, 13);
		assertTrue(dialog().startsWith("Indoor Recording"));
		// Confirming the indoor dialog starts a session with indoorMode 1.
		ok();
		assertTrue(a.sessionRunning);
		assertEquals(1, a.indoorMode);
		// The first action 1 stops the session; the second asks whether to finish the track.
		run(a, 1);
		assertFalse(a.sessionRunning);
		run(a, 1);
		assertTrue(dialog().startsWith(a.finishTrackLabel));
		run(a, 9);
		assertTrue(dialog().startsWith(a.lockDisplayLabel));
		ok();
		assertTrue(a.screenLocked);
		// Exit does nothing while the display is locked, but works once screenLocked is cleared.
		run(a, 0); // ignored while locked
		assertFalse(a.isFinishing());
		a.screenLocked = false;
		run(a, 0);
		assertTrue(a.isFinishing());
		// A fresh start finds the two saved waypoints, so the next one is numbered 2.
		a = StartTest.start(); // the saved waypoints are counted at start, so none is overwritten
		run(a, 5);
		assertEquals("Waypoint 2", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void volumeAndBackKeys()
	{
		sTracksActivity a = StartTest.start();
		key(a, KeyEvent.KEYCODE_VOLUME_UP, 1); // slot 8: next page
		assertEquals(1, a.currentPage);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN, 1); // slot 9: previous page
		assertEquals(0, a.currentPage);
		key(a, KeyEvent.KEYCODE_VOLUME_UP, 3);
		assertEquals("Volume Up: Long", ShadowToast.getTextOfLatestToast());
		// After the long presses the page is back at 0.
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN, 5);
		assertEquals("Volume Down: Long", ShadowToast.getTextOfLatestToast());
		assertEquals(0, a.currentPage);

		// Slot 7 is set to lock display, reached here by the title's long press.
		a.buttonActions[7] = 9;
		a.titleLabel.performLongClick(); // lock the display
		ok();
		// While locked, volume up and back change neither the page nor the activity state.
		key(a, KeyEvent.KEYCODE_VOLUME_UP, 1);
		a.onBackPressed();
		assertEquals(0, a.currentPage);
		assertFalse(a.isFinishing());
		// Volume down unlocks the display and announces it by speech.
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN, 1);
		assertFalse(a.screenLocked);
		assertEquals("Display unlocked.", shadowOf(a.speech).getLastSpokenText());

		a.actionButton3.performClick(); // the track list
		// Backing out of the track list dialog, then idling, hides the list without an active
		// session.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, a.trackList.getVisibility());
		assertFalse(a.sessionActive);
		a.setAutoLap(true);
		// The first back only turns auto-lap off; the second finishes the activity.
		a.onBackPressed();
		assertFalse(a.autoLapActive);
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void titleBarAndActionMenu() throws Exception
	{
		sTracksActivity a = StartTest.start();
		a.titleLabel.performClick(); // slot 6: settings
		assertTrue(dialog().startsWith(a.settingsLabel));
		a.titleLabel.performLongClick(); // slot 7: lock display
		assertTrue(dialog().startsWith(a.lockDisplayLabel));

		a.titleButton.performClick();
		StringBuilder labels = new StringBuilder();
		for (TextView t : a.actionMenu.items) labels.append(t.getText()).append(',');
		// Twelve items in this order; the log item at index 12 appears only after the
		// developer-mode rebuild below.
		assertEquals("Settings,Courses,Waypoints,Tracks,ANT +,Bluetooth,Map,Home,Accounts,App Folder,App Info,Exit sTracks,", labels.toString());
		tap(a, 0);
		assertTrue(dialog().startsWith(a.settingsLabel));
		tap(a, 1);
		assertTrue(dialog().startsWith(a.coursesDir.getPath()));
		tap(a, 2);
		assertTrue(dialog().startsWith(a.wayPointsDir.getPath()));
		tap(a, 3);
		assertEquals(View.VISIBLE, a.trackList.getVisibility());
		a.onBackPressed();
		tap(a, 4);
		assertEquals(a.notAvailableLabel, ShadowToast.getTextOfLatestToast());
		tap(a, 5);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		tap(a, 7);
		assertEquals(3, a.currentPage);
		tap(a, 8);
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains("/login?user="));
		// A file in the program folder gives the App Folder dialog something to import into
		// tracksDir.
		Files.writeString(new File(a.programFolder, "a.gps").toPath(), "1");
		tap(a, 9);
		assertTrue(dialog().startsWith(a.programFolder.getPath()));
		SessionTest.pick("a.gps"); // imported
		assertTrue(new File(a.tracksDir, "a.gps").isFile());
		tap(a, 10);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		// With the map page hidden, Map leaves the current page at 0.
		a.pageVisible[3] = false; // with the map page hidden, Map stays on the page (it used to loop forever)
		a.refreshPages();
		tap(a, 6);
		assertEquals(0, a.currentPage);
		sTracksRoot.developerMode = true;
		// Rebuilding the menu with developerMode on adds the log file item at index 12.
		a.initActionMenu();
		tap(a, 12);
		assertTrue(dialog().startsWith(a.logFile.getName()));
		tap(a, 11);
		assertTrue(a.isFinishing());
	}

	static void tap(sTracksActivity a, int item)
	{
		a.titleButton.performClick();
		a.actionMenu.items.get(item).performClick();
	}

	@Test
	public void buttonsDialogChangesWhatAControlRuns()
	{
		sTracksActivity a = StartTest.start();
		a.openSettings();
		// Item 8 of the settings list opens the buttons dialog. Spinner 0 is set to action 13
		// (indoor) and spinner 8 to action 9 (lock display).
		shadowOf((ListView) a.settingsDialog.contentView).performItemClick(8);
		a.buttonSpinners[0].setSelection(13);
		a.buttonSpinners[8].setSelection(9);
		ok();
		// The choice is saved under button_action_0, and the left button then opens the indoor
		// dialog.
		assertEquals(13, a.getSharedPreferences("sTracksPrefsFile", 0).getInt("button_action_0", -1));
		a.actionButton1.performClick();
		assertTrue(dialog().startsWith("Indoor Recording"));
		// Volume up now runs the lock display action, so its dialog opens.
		key(a, KeyEvent.KEYCODE_VOLUME_UP, 1);
		assertTrue(dialog().startsWith(a.lockDisplayLabel));
	}
}
