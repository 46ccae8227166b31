/*
 * Runs the app under Robolectric against a StandInServer on the loopback address and checks each
 * server-facing feature: crash reports, web data fields, track and photo uploads, login, map tiles
 * and SRTM height tiles. Before each test, setUp creates a new server and points the app's shared
 * preferences at it, and tearDown stops it afterwards, so every test starts with an empty server.
 * A test starts the activity with StartTest.start and triggers a feature through views, dialogs or
 * onActivityResult. It then polls with await until the app's network threads finish, and compares
 * what the server stored for each path with what the app sent.
 */
package com.cyratia.stracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.cyratia.widgets.DataView;

import app.settings.menu.PhotoTouchListener;
import map.TileMapView;
import server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The server-facing parts against the stand-in server on 127.0.0.1 (stubs/server/StandInServer.java). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerTest
{
	StandInServer server;

	/**
	 * The same private preference file the app reads, so values put here steer the activity a test
	 * starts later.
	 */
	static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0);
	}

	@Before
	public void setUp() throws Exception
	{
		server = new StandInServer();
		// commit writes synchronously, so the host, port and user are in place before any test
		// starts the activity.
		prefs().edit().putString("server_host", "127.0.0.1").putInt("server_port", StandInServer.PORT)
				.putString("map_host", "127.0.0.1").putString("stracks_user", "anna").commit();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	// waits for the app's network threads, running what they hand to the main thread
	static void await(BooleanSupplier done) throws InterruptedException
	{
		// Each round sleeps 10 ms of real time so background threads can progress, then runs what
		// they posted to the main looper, advancing the virtual clock 100 ms. After at most 1000
		// rounds (about 10 s) the final assertion fails the test.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void crashReportIsSentAtStart() throws Exception
	{
		prefs().edit().putString("crash_report_user", "bob").commit();
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash_report.txt");
		// The report file must exist before the start, since it is looked for at startup.
		Files.write(f.toPath(), "trace".getBytes());
		StartTest.start();
		assertTrue(ShadowToast.showedToast("Sending Crash Report"));
		// The file disappearing marks the end of the send, after which the server holds the
		// request.
		await(() -> !f.exists());
		StandInServer.Received r = server.stored("/crash").get(0);
		assertEquals("bob", r.query.get("user"));
		assertEquals("trace", new String(r.body));
	}

	@Test
	public void webFieldShowsTheAnswerEveryInterval() throws Exception
	{
		prefs().edit().putString("server_url", "http://127.0.0.1:9667/web").putInt("field-0-0", 43).commit();
		sTracksActivity a = StartTest.start();
		DataView dv = (DataView) a.fieldListeners[0][0].anchorView;
		await(() -> "call 1".equals(dv.value));
		assertTrue(dv.label.startsWith("WEB Extra"));
		// A short interval makes the field poll again; the server numbers its answers, so the
		// pattern accepts call 2 and any higher count.
		a.requestInterval = 300;
		await(() -> dv.value.matches("call ([2-9]|\\d\\d+)")); // later answers replace it
	}

	@Test
	public void finishFormUploadsToOwnServerAndStrava() throws Exception
	{
		server.tokens.add("t1");
		prefs().edit().putString("strava_url", "http://127.0.0.1:9667/strava").putString("strava_token", "t1").commit();
		sTracksActivity a = StartTest.start();
		// One track line of six semicolon-separated values, later compared byte for byte with the
		// body the Strava path received.
		byte[] track = "1;47.1;8.5;400;5;3\n".getBytes();
		a.startSession(); // a fresh track file, then its points
		Files.write(a.currentTrackFile.toPath(), track);
		// Set by hand because no fixes were fed; with zero points the finish shows no upload form,
		// as the second half of this test checks.
		a.pointCount = 12;
		a.findViewById(R.id.action_but_3).performClick(); // stop
		a.findViewById(R.id.action_but_3).performClick(); // finish: the upload form
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.activity_name)).setText("Evening");
		((CheckBox) d.findViewById(R.id.store1)).setChecked(true);
		((CheckBox) d.findViewById(R.id.store2)).setChecked(true);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The title changes at once, before any network answer, and only the await below sees both
		// results.
		assertEquals("Uploading  Evening", a.titleLabel.getText().toString());
		await(() -> a.titleLabel.getText().toString().equals("Server OK Strava OK  Evening"));
		assertEquals("Evening", server.stored("/upload").get(0).query.get("name"));
		assertArrayEquals(track, server.stored("/strava").get(0).body);
		assertEquals("Bearer t1", server.stored("/strava").get(0).auth);
		a.startSession(); // the next track, finished without an upload, shows no old result
		a.findViewById(R.id.action_but_3).performClick(); // stop
		a.findViewById(R.id.action_but_3).performClick(); // finish: no points, no upload form
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(a.activityName + "   finished", a.titleLabel.getText().toString());
	}

	@Test
	public void finishFormWithoutOwnUserSendsTheFormsCredentialsToStrava() throws Exception
	{
		// With an empty own user the form hides the own-server checkbox, so only the Strava upload
		// can be chosen.
		prefs().edit().putString("stracks_user", "").putString("user_email", "kim@mail").putString("strava_url", "http://127.0.0.1:9667/strava").commit();
		server.users.put("kim", "pw");
		sTracksActivity a = StartTest.start();
		// The first pass with a wrong password must end in a 401 status, the second in success;
		// each pass records a fresh session.
		for (String pw : new String[] {"wrong", "pw"}) {
			a.startSession();
			Files.write(a.currentTrackFile.toPath(), "1".getBytes());
			a.pointCount = 12;
			a.stopSession(0);
			a.findViewById(R.id.action_but_3).performClick();
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(View.GONE, d.findViewById(R.id.store1).getVisibility());
			((EditText) d.findViewById(R.id.strava_pasw)).setText(pw);
			((CheckBox) d.findViewById(R.id.store2)).setChecked(true);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			await(() -> a.uploadStatus.equals(pw.equals("pw") ? "Strava OK" : "Strava failed (401)"));
		}
		// The header joins the part of user_email before the at sign with the password, encoded
		// without line breaks.
		assertEquals("Basic " + Base64.encodeToString("kim:pw".getBytes(), Base64.NO_WRAP), server.stored("/strava").get(0).auth);
		assertEquals(0, server.stored("/upload").size());
	}

	@Test
	public void serverDownShowsErrorInWebFieldAndLogin() throws Exception
	{
		// Stopped before the start, so the web field and the login both meet a refused connection.
		server.stop();
		prefs().edit().putString("server_url", "http://127.0.0.1:9667/web").putInt("field-0-0", 43).commit();
		sTracksActivity a = StartTest.start();
		await(() -> "error".equals(((DataView) a.fieldListeners[0][0].anchorView).value));
		a.onActivityResult(9002, Activity.RESULT_OK, new Intent().putExtra("extra_login", 1));
		await(() -> "not logged in.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void trackListUploadSendsEachTrack() throws Exception
	{
		sTracksActivity a = StartTest.start();
		File t1 = new File(a.tracksDir, "a.trk"), t2 = new File(a.tracksDir, "b.trk"), list = new File(a.tmpDir, "list.txt");
		Files.write(t1.toPath(), "1".getBytes());
		Files.write(t2.toPath(), "2".getBytes());
		// The list file names each track by absolute path, one per line.
		Files.write(list.toPath(), (t1 + "\n" + t2 + "\n").getBytes());
		a.onActivityResult(9002, Activity.RESULT_OK, new Intent().putExtra("extra_file_path", list.getPath()).putExtra("extra_track_list_upload", true));
		await(() -> a.uploadStatus.equals("Upload: 2"));
		// Index 1 is the second upload, named after its file.
		assertEquals("b.trk", server.stored("/upload").get(1).query.get("name"));
	}

	@Test
	public void cameraPhotoIsSent() throws Exception
	{
		sTracksActivity a = StartTest.start();
		EditText name = new EditText(a);
		name.setText("Spring");
		// ACTION_UP on the listener starts the camera activity that the next line answers with a
		// small bitmap in the data extra.
		new PhotoTouchListener(a, name, null).onTouch(name, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", photo));
		await(() -> server.stored("/photo").size() == 1);
		StandInServer.Received r = server.stored("/photo").get(0);
		assertEquals("Spring.jpg", r.query.get("name"));
		// The file comparison waits until the latest dialog has closed.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertArrayEquals(Files.readAllBytes(new File(a.wayPointsDir, "Spring.jpg").toPath()), r.body);
	}

	@Test
	public void loginOfKnownAndUnknownUserAndTheLoginPage() throws Exception
	{
		server.users.put("anna", "pw");
		sTracksActivity a = StartTest.start();
		a.onActivityResult(9002, Activity.RESULT_OK, new Intent().putExtra("extra_login", 1));
		await(() -> "logged in as anna".equals(ShadowToast.getTextOfLatestToast()));
		// Set on the activity directly, not in the preferences, and unknown to the server.
		a.stracksUser = "eve";
		a.onActivityResult(9002, Activity.RESULT_OK, new Intent().putExtra("extra_login", 1));
		await(() -> "not logged in.".equals(ShadowToast.getTextOfLatestToast()));
		a.onActivityResult(9002, Activity.RESULT_OK, new Intent().putExtra("extra_login", 2));
		// The login page opens through an intent whose URL carries the current user; the test then
		// fetches that URL itself.
		String url = shadowOf(a).getNextStartedActivity().getDataString();
		assertEquals("http://127.0.0.1:9667/login?user=eve", url);
		assertTrue(new String(new URL(url).openStream().readAllBytes()).contains("value=\"eve\""));
	}

	@Test
	public void mapPageShowsTheServersTiles() throws Exception
	{
		sTracksActivity a = StartTest.start();
		// One slot means tiles are decoded one at a time.
		a.mapView.tileLoader.capacity = a.mapView.tileLoader.available = 1; // parallel decodes can hang the host
		a.handleMenuAction(10);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		TileMapView m = a.mapView;
		Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		// Maps view pixel (3,3) to world pixels and then to a 256-pixel tile. Example: worldX 1000
		// and a width of 400 give 1000 - 200 + 3 = 803, and floor(803 / 256) = 3.
		int x = (int) Math.floor((m.worldX(m.lon) - m.getWidth() / 2.0 + 3) / 256), y = (int) Math.floor((m.worldY(m.lat) - m.getHeight() / 2.0 + 3) / 256);
		for (String type : new String[] {"", "dark"}) { // the tiles of the map type
			a.setMapType(type);
			// floorMod wraps the column into 0 to 2^zoom - 1, so a column of -1 at zoom 2 becomes
			// 3.
			int c = StandInServer.tileColor(type, m.zoom, Math.floorMod(x, 1 << m.zoom), y);
			await(() -> {
				// Redrawn every round, since tiles arrive asynchronously and the pixel changes
				// only once the right one is drawn.
				m.draw(new Canvas(b));
				return b.getPixel(3, 3) == c;
			});
		}
	}

	@Test
	public void srtmTileIsDownloadedForTheLastFix() throws Exception
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(47.4);
		l.setLongitude(8.5);
		l.setTime(System.currentTimeMillis());
		// The fix is set before the start, so its latitude 47.4 and longitude 8.5 floor to the
		// tile name N47E008.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		sTracksActivity a = StartTest.start();
		a.openSettings();
		ListView list = (ListView) a.settingsDialog.contentView;
		list.performItemClick(null, 6, 6); // altitude computation (after the header)
		ShadowDialog.getLatestDialog().findViewById(R.id.alt_download_button).performClick();
		await(() -> "N47E008.hgt loaded".equals(ShadowToast.getTextOfLatestToast()));
		File f = new File(a.srtmDir, "N47E008.hgt");
		// 1201 by 1201 samples of two bytes each: 2,884,802 bytes.
		assertEquals(1201 * 1201 * 2, f.length());
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			// Samples are stored row by row, so row 10, column 7 lies 2 × (1201 × 10 + 7) = 24,034
			// bytes in; readShort reads it big-endian.
			in.skipBytes(2 * 1201 * 10 + 2 * 7);
			assertEquals(StandInServer.height(47, 8, 10, 7), in.readShort());
		}
	}
}
