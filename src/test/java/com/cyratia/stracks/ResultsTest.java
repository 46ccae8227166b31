/*
 * Feeds activity results into sTracksActivity for request codes such as 9001 to 9009, each through
 * a real startActivityForResult and the shadow's receiveResult. The tests then follow the files,
 * dialogs, toasts and server calls each result causes. Two shadows replace the geocoder, which
 * always answers "Main St 1", and the mock location provider, whose locations collect in mocks. A
 * local HttpServer on a free port stands for the app's server and records each request path in
 * hits. waitFor awaits background work, idling the main looper between polls.
 */
package com.cyratia.stracks;

import static android.app.Activity.*;
import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.speech.*;
import android.view.*;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ResultsTest.Geo.class, ResultsTest.Mock.class})
public class ResultsTest
{
	// Copy-on-write lists, so the server's and the app's threads can add while the test thread
	// reads.
	static final List<String> hits = new CopyOnWriteArrayList<>();
	static final List<Location> mocks = new CopyOnWriteArrayList<>();

	// the device's geocoder and mock location provider
	@Implements(Geocoder.class)
	public static class Geo
	{
		@Implementation
		protected List<Address> getFromLocation(double la, double lo, int n)
		{
			Address x = new Address(Locale.US);
			x.setAddressLine(0, "Main St 1");
			return List.of(x);
		}
	}

	@Implements(LocationManager.class)
	public static class Mock extends ShadowLocationManager
	{
		@Implementation
		protected void setTestProviderLocation(String p, Location l) { mocks.add(l); }
	}

	static Application app() { return RuntimeEnvironment.getApplication(); }

	// the app's server, 127.0.0.1 in the settings: records calls
	static void server() throws Exception
	{
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			hits.add(x.getRequestURI().toString());
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		s.start();
		app().getSharedPreferences("sTracksPrefsFile", 0).edit().putString("server_host", "127.0.0.1")
				.putInt("server_port", s.getAddress().getPort()).putString("stracks_user", "u").commit();
	}

	static File file(String name, String text) throws Exception
	{
		File f = new File(app().getCacheDir(), name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	static void waitFor(BooleanSupplier c) throws Exception
	{
		// Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper after each sleep
		// so posted results run, then asserts the condition.
		for (int i = 0; i < 250 && !c.getAsBoolean(); i++, ShadowLooper.idleMainLooper()) Thread.sleep(20);
		assertTrue(c.getAsBoolean());
	}

	// asked for with the code, answered as Android does
	static void result(sTracksActivity a, int code, int rc, Intent data)
	{
		// A distinct action per code lets receiveResult find this request and deliver the result
		// under its code to onActivityResult.
		Intent req = new Intent("req" + code);
		a.startActivityForResult(req, code);
		shadowOf(a).receiveResult(req, rc, data);
		ShadowLooper.idleMainLooper();
	}

	static void result(sTracksActivity a, int code, Intent data) { result(a, code, RESULT_OK, data); }

	// Lap style result: param1 picks slot 2, and color1 and color2 fill it.
	static final Intent LAP = new Intent().putExtra("color1", 1).putExtra("color2", 2).putExtra("param1", 2);

	// The flag extra set to 1 picks the action, and the path names the file.
	static Intent extra(String extra, File f) { return new Intent().putExtra(extra, 1).putExtra("extra_file_path", f.getPath()); }

	static String text(Dialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }

	static void click(Dialog d, int which)
	{
		((AlertDialog) d).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String log(sTracksActivity a, String name) throws Exception { return Files.readString(new File(a.logDir, name).toPath()); }

	static Dialog waypointDialog(sTracksActivity a)
	{
		// Altitude 412.6 is shown rounded as 413.00.
		result(a, 9003, new Intent().putExtra("waypoint_latitude", 47.5).putExtra("waypoint_longitude", 10.25)
				.putExtra("waypoint_altitude", 412.6).putExtra("waypoint_name", "Hut").putExtra("waypoint_selected", true));
		return ShadowDialog.getLatestDialog();
	}

	// A lone ACTION_UP at 0,0 reaches the view's touch handling directly.
	static void tap(View v) { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)); }

	@Test
	public void lapStyleAndGpsImport() throws Exception
	{
		sTracksActivity a = StartTest.start();
		result(a, 9001, LAP);
		assertArrayEquals(new int[] {1, 2}, a.lapColors[2]);
		// A .gps file is copied into tracksDir; a .txt file is not.
		result(a, 9009, new Intent().putExtra("file_path", file("a.gps", "1").getPath()));
		result(a, 9009, new Intent().putExtra("file_path", file("a.txt", "1").getPath()));
		assertTrue(new File(a.tracksDir, "a.gps").isFile() && !new File(a.tracksDir, "a.txt").exists());
	}

	@Test
	public void backFromTrackList() throws Exception
	{
		server();
		sTracksActivity a = StartTest.start();
		// units changes in the preferences only; the 9002 result loads it into the activity.
		app().getSharedPreferences("sTracksPrefsFile", 0).edit().putInt("units", 1).commit();
		result(a, 9002, extra("extra_gps_file", file("b.gps", "1")));
		assertTrue(a.units == 1 && new File(a.tracksDir, "b.gps").isFile());
		result(a, 9008, extra("extra_txt_file", file("notes.txt", "hello")));
		// A text file picked in the list opens an alert showing its contents.
		assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// extra_login 1 logs in through the server, whose body "ok" shows in the toast; 2 opens
		// the login page with the user instead.
		result(a, 9002, new Intent().putExtra("extra_login", 1));
		waitFor(() -> "logged in as ok".equals(ShadowToast.getTextOfLatestToast()));
		result(a, 9002, new Intent().putExtra("extra_login", 2));
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("/login?user=u"));

		result(a, 9002, extra("extra_track_list_upload", file("c.trk", "1")));
		// The upload runs in the background, so this waits for the status and for the server hit
		// with user and file name.
		waitFor(() -> a.uploadStatus.equals("Upload: 1") && hits.contains("/upload?user=u&name=c.trk"));
		// Going to courses shows the track list.
		result(a, 9002, extra("extra_goto_courses", a.coursesDir));
		assertEquals(View.VISIBLE, a.trackList.getVisibility());
	}

	static void mockLocations(Activity a, int mode)
	{
		// Sets the app op that decides whether this app is the selected mock location app.
		shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
				android.os.Process.myUid(), a.getPackageName(), mode);
	}

	@Test
	public void playback() throws Exception
	{
		sTracksActivity a = StartTest.start();
		// Five points 0.001 degrees of latitude apart (about 111 m each); the fourth comes 600 s
		// after the third.
		File trk = file("ride.trk", "0;48.000;11;0;0;0\n1000;48.001;11;0;0;0\n2000;48.002;11;0;0;0\n"
				+ "602000;48.003;11;0;0;0\n603000;48.004;11;0;0;0\n");
		mockLocations(a, AppOpsManager.MODE_IGNORED);
		// Without the mock location app op, the result shows a dialog titled Track Playback.
		result(a, 9002, extra("extra_play", trk));
		assertEquals("Track Playback", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// selectable as mock location app
		assertTrue(Arrays.asList(a.getPackageManager().getPackageInfo(a.getPackageName(), 4096).requestedPermissions)
				.contains("android.permission.ACCESS_MOCK_LOCATION"));
		mockLocations(a, AppOpsManager.MODE_ALLOWED);
		result(a, 9002, extra("extra_play", trk));
		Dialog d = ShadowDialog.getLatestDialog();
		List<View> e = d.getWindow().getDecorView().getFocusables(View.FOCUS_FORWARD);
		e.removeIf(v -> !(v instanceof EditText));
		((EditText) e.get(0)).setText("10"); // factor, start (m), accuracy
		((EditText) e.get(1)).setText("150");
		((EditText) e.get(2)).setText("7.5");
		long t = System.currentTimeMillis();
		click(d, BUTTON_POSITIVE);
		waitFor(() -> !a.replayMode);
		// from 222 m on, 1 s steps at factor 10, the break skipped
		assertTrue(System.currentTimeMillis() < t + 3000);
		// 48.000 and 48.001 lie under 150 m from the start, so playback begins at 48.002: three
		// mocks, the last with the set accuracy.
		assertEquals(3, mocks.size());
		assertEquals(48.002, mocks.get(0).getLatitude(), 1e-9);
		assertEquals(7.5f, mocks.get(2).getAccuracy(), 0);
	}

	@Test
	public void waypointFile() throws Exception
	{
		// The last known location gives the new waypoint a position.
		shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation("gps", new Location("gps"));
		sTracksActivity a = StartTest.start();
		// extra_new_waypoint saves Waypoint.wpt, counts it and toasts its name.
		result(a, 9004, new Intent().putExtra("extra_new_waypoint", 1));
		assertTrue(new File(a.wayPointsDir, "Waypoint.wpt").isFile());
		assertEquals(1, a.waypointCount);
		assertEquals("Waypoint", ShadowToast.getTextOfLatestToast());

		a.openSettings();
		Files.writeString(new File(a.wayPointsDir, "w.wpt").toPath(), "name=Hut\nlat=47.5\nlon=10.25\n");
		a.titleButton.performClick(); // Waypoints of the action menu
		a.actionMenu.items.get(2).performClick();
		// Picking w.wpt closes the settings, switches to the map page (type 3) and shows the
		// marker at zoom 15.
		SessionTest.pick("w.wpt");
		assertEquals(3, a.pageTypeAt(a.viewPager.getCurrentItem()));
		assertEquals(47.5, a.waypointMarker.location.getLatitude(), 1e-9);
		assertTrue(a.waypointMarker.visible && a.mapView.zoom == 15 && !a.settingsDialog.dialog.isShowing());
	}

	@Test
	public void waypointDialogShowsAndSaves() throws Exception
	{
		sTracksActivity a = StartTest.start();
		// The file's time is the waypoint date, and the dialog formats it in local time.
		Files.writeString(new File(a.wayPointsDir, "Hut.wpt").toPath(), "name=Hut\ntime=1700000000000\n");
		Dialog d = waypointDialog(a);
		assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(1700000000000L)), text(d, R.id.date_text));
		assertEquals(10.25, a.waypointMarker.location.getLongitude(), 1e-9);
		// The photo shows in the view with id battery_view, with the no_foto drawable while there
		// is no picture.
		ImageView photo = d.findViewById(R.id.battery_view);
		assertEquals(R.drawable.no_foto, shadowOf(photo.getDrawable()).getCreatedFromResId());
		assertEquals("Hut 47.500000 10.250000 413.00", text(d, R.id.edit2) + " " + text(d, R.id.edit1) + " "
				+ text(d, R.id.edit3) + " " + text(d, R.id.edit5));
		// The address comes from the Geo shadow through an asynchronous lookup.
		waitFor(() -> text(d, R.id.text9).equals("Main St 1"));

		// A registered recognition service makes speech input available; the neutral button starts
		// it, and the recognized word replaces the name.
		ComponentName rec = new ComponentName("rec", "rec.S");
		var pm = shadowOf(a.getPackageManager());
		pm.addServiceIfNotPresent(rec);
		pm.addIntentFilterForService(rec, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		click(d, BUTTON_NEUTRAL);
		Bundle words = new Bundle();
		words.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("Bridge")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(words);
		assertEquals("Bridge", text(d, R.id.edit2));

		// Tapping the photo asks the camera for a picture with request code 9000; the positive
		// button then saves under the new name.
		tap(photo);
		var cam = shadowOf(a).getNextStartedActivityForResult();
		assertTrue(cam.requestCode == 9000 && cam.intent.getAction().equals("android.media.action.IMAGE_CAPTURE"));
		click(d, BUTTON_POSITIVE);
		assertTrue(Files.readString(new File(a.wayPointsDir, "Bridge.wpt").toPath()).contains("lat=47.5"));
	}

	@Test
	public void cameraPhotoIsShownAndSent() throws Exception
	{
		server();
		sTracksActivity a = StartTest.start();
		ImageView photo = waypointDialog(a).findViewById(R.id.battery_view);
		tap(photo);
		var bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The camera's bitmap in "data" is shown as is, then sent to the server while a busy
		// dialog is up.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, RESULT_OK, new Intent().putExtra("data", bmp));
		assertSame(bmp, ((BitmapDrawable) photo.getDrawable()).getBitmap());
		Dialog busy = ShadowDialog.getLatestDialog();
		assertTrue(busy instanceof ui.BusyDialog && busy.isShowing());
		waitFor(() -> !busy.isShowing());
		// Once the busy dialog closes, the server has received Hut.jpg and a copy is stored next
		// to the waypoints.
		assertTrue(hits.contains("/photo?user=u&name=Hut.jpg") && new File(a.wayPointsDir, "Hut.jpg").isFile());
	}

	@Test
	public void droppedResults() throws Exception
	{
		sTracksActivity a = StartTest.launch();
		// After launch the splash is still up, and a result in that time is dropped; after the
		// 1800 ms start-up a cancelled result is dropped too, so slot 2 stays empty.
		result(a, 9001, LAP); // splash shown
		ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
		result(a, 9001, RESULT_CANCELED, LAP);
		assertNull(a.lapColors[2]);
	}

	@Test
	public void lifecycle() throws Exception
	{
		shadowOf(app()).grantPermissions(StartTest.PERMISSIONS);
		var c = Robolectric.buildActivity(sTracksActivity.class,
				app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
		ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
		sTracksActivity a = c.get();
		// The activity holds a wake lock while resumed and releases it on pause.
		var w = ShadowPowerManager.getLatestWakeLock();
		c.pause();
		assertFalse(w.isHeld());
		c.resume();
		assertTrue(w.isHeld());

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("d.gps", "1")));
		// File views resolve to this activity, and the new intent imports the file into tracksDir.
		assertEquals(a.getComponentName(), view.resolveActivity(a.getPackageManager()));
		c.newIntent(view);
		assertTrue(new File(a.tracksDir, "d.gps").isFile());
		var cfg = new Configuration(a.getResources().getConfiguration());
		cfg.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The landscape change is logged, multi-window mode shows a toast, and the saved state
		// leaves out the view hierarchy.
		c.configurationChange(cfg);
		a.onMultiWindowModeChanged(true, cfg);
		assertEquals("Multi-Window Start", ShadowToast.getTextOfLatestToast());
		Bundle b = new Bundle();
		c.saveInstanceState(b);
		assertFalse(b.containsKey("android:viewHierarchyState"));

		// Destroy stops DataService and unregisters the trackpoint receiver; this run's log holds
		// the events above, and the next launch keeps it as logfile_save.txt.
		c.pause().stop().destroy();
		assertEquals(DataService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("STRACKS_UPDATE_TRACKPOINT")).isEmpty());
		String run = log(a, "logfile.txt");
		assertTrue(run.contains("orient = landscape") && run.contains("ON SAVED INSTANCE STATE") && run.contains("ON DESTROY"));
		assertEquals(run, log(StartTest.launch(), "logfile_save.txt"));
	}
}
