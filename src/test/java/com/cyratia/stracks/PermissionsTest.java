/*
 * Checks what the activity does with each answer to its start-up permission request. answer
 * launches it with nothing granted and grants only the permissions whose result is 0 (granted; -1
 * is denied). It also sets whether location may show a rationale, then passes the answer to
 * onRequestPermissionsResult. The tests read the dialog's texts, press its buttons and check
 * finishing, layoutReady and the track list's visibility. The last controller is kept so a test
 * can pause and resume that same activity.
 */
package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The answers to the start-up permission request, each branch of onRequestPermissionsResult. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest
{
	static final String LOCATION = "android.permission.ACCESS_FINE_LOCATION";
	static ActivityController<sTracksActivity> controller;

	// launched with nothing granted; the system answers with the given results
	static sTracksActivity answer(boolean locationAskable, int... results)
	{
		Application app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(sTracksActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		sTracksActivity a = controller.setup().get();
		// The setup already sent the request, and it must list as many permissions as
		// StartTest.PERMISSIONS; results needs an entry for each.
		String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		assertEquals(StartTest.PERMISSIONS.length, asked.length);
		// true makes location look askable again, and false looks like a denial for good.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, locationAskable);
		for (int i = 0; i < asked.length; i++) if (results[i] == 0) shadowOf(app).grantPermissions(asked[i]);
		// The answer goes in with request code 1, and idling lets the dialogs and steps it posts
		// run.
		a.onRequestPermissionsResult(1, asked, results);
		ShadowLooper.idleMainLooper();
		return a;
	}

	static AlertDialog dialog()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	// every text the dialog shows
	static String text(AlertDialog d)
	{
		StringBuilder b = new StringBuilder();
		collect(d.getWindow().getDecorView(), b);
		return b.toString();
	}

	static void collect(View v, StringBuilder b)
	{
		// Depth-first: each TextView, buttons included, adds its text and a newline, so
		// "LOCATION\nRequired." can match across two views.
		if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
	}

	@Test
	public void allGrantedInTheAnswerFinishesTheSetUp()
	{
		sTracksActivity a = answer(false, 0, 0, 0, 0);
		assertTrue(ShadowToast.showedToast("All permissions granted."));
		assertEquals(View.GONE, a.trackList.getVisibility());
		assertTrue(a.layoutReady);
		// the delayed start-up step then finds the set-up done and leaves it
		ShadowLooper.idleMainLooper(1800, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(a.layoutReady);
	}

	@Test
	public void locationDeniedButAskableAsksAgainOrExits()
	{
		sTracksActivity a = answer(true, -1, 0, 0, 0);
		AlertDialog d = dialog();
		assertTrue(text(d).contains("Missing Permissions") && text(d).contains("LOCATION\nRequired."));
		assertEquals(View.VISIBLE, a.trackList.getVisibility());
		// Allow asks again with location first, and Exit finishes the activity.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(a.isFinishing());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(a.isFinishing());

		sTracksActivity b = answer(true, -1, 0, 0, 0);
		// Cancelling the dialog exits as well.
		dialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(b.isFinishing());

		sTracksActivity c = answer(true, 0, -1, 0, 0); // only optional ones missing: Exit still exits
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(c.isFinishing());
	}

	@Test
	public void locationDeniedForGoodOpensAppInfoOrExits()
	{
		sTracksActivity a = answer(false, -1, 0, 0, 0);
		AlertDialog d = dialog();
		// Without a rationale the dialog points to App-Info settings, and Allow opens this
		// package's details screen.
		assertTrue(text(d).contains("App-Info settings"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
		assertEquals("package:com.cyratia.stracks", i.getDataString());
		// location granted there: back in the app the pages follow
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
		// Resuming with location now granted finishes the set-up, and the dialog's Exit button
		// still works afterwards.
		controller.pause().resume();
		assertEquals(View.GONE, a.trackList.getVisibility());
		assertTrue(a.layoutReady);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void onlyOptionalDeniedRemindsAndStarts()
	{
		sTracksActivity a = answer(false, 0, -1, 0, 0);
		AlertDialog d = dialog();
		assertTrue(text(d).contains("Optional Permissions") && text(d).contains("NOTIFICATIONS"));
		// With only an optional permission denied, the negative button reads Continue and the
		// pages are already up.
		assertEquals("Continue", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(View.GONE, a.trackList.getVisibility());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(d.isShowing());
		assertFalse(a.isFinishing());
		assertTrue(a.layoutReady);
		// Continue also stores false under "home_loc_remind".
		assertFalse(a.getSharedPreferences("sTracksPrefsFile", 0).getBoolean("home_loc_remind", true));
	}

	@Test
	public void remindersOffSkipOptionalDialogAndGermanTexts()
	{
		Application app = RuntimeEnvironment.getApplication();
		// permissions_remind false skips the optional dialog, and Deutsch switches the texts, seen
		// in the location dialog.
		app.getSharedPreferences("sTracksPrefsFile", 0).edit().putBoolean("permissions_remind", false)
				.putString("language", "Deutsch").apply();
		sTracksActivity a = answer(false, 0, -1, 0, 0);
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertTrue(a.layoutReady);

		sTracksActivity b = answer(true, -1, 0, 0, 0);
		assertTrue(text(dialog()).contains("Fehlende Berechtigungen") && text(dialog()).contains("STANDORT"));
	}
}
