/*
 * Launches sTracksActivity through its launch intent with location, notification and Bluetooth
 * permissions granted. launch returns while the splash is still showing, and start also waits it
 * out; the settings tests use start to build every instance. The test here checks the splash, then
 * the first page, then draws the window into a PNG under target.
 */
package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyratia.widgets.DataView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does and saves a picture of its window to target/app-window.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	static final String[] PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS",
			"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};

	// the launch intent with the permissions answered as granted; the splash is still up
	static sTracksActivity launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the activity is built, so its creation already sees the permissions as
		// held.
		shadowOf(app).grantPermissions(PERMISSIONS);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Robolectric's setup drives the activity through create, start, resume and visible before
		// returning it.
		return Robolectric.buildActivity(sTracksActivity.class, launch).setup().get();
	}

	// launched and the splash waited out
	static sTracksActivity start()
	{
		sTracksActivity a = launch();
		// Advances 1800 ms of main-looper time so the delayed end of the splash has run before any
		// page state is read.
		ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
		return a;
	}

	@Test
	public void startShowsSplashThenPageZero() throws Exception
	{
		sTracksActivity a = launch();
		// trackList is visible during the splash and gone once it ends.
		assertEquals(View.VISIBLE, a.trackList.getVisibility());
		assertTrue(((TextView) a.findViewById(R.id.copy_text)).getText().toString().startsWith("Version "));
		ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);

		assertEquals(View.GONE, a.trackList.getVisibility());
		assertEquals(0, a.currentPage);
		assertEquals("Total Time", ((DataView) a.fieldListeners[0][0].anchorView).label);
		assertEquals("EXIT", ((Button) a.findViewById(R.id.action_but_1)).getText().toString().split("\n")[0]);

		View root = a.getWindow().getDecorView();
		// The bitmap is sized from the laid-out decor view; NATIVE graphics mode makes the draw
		// produce real pixels, and the target directory must already exist for the write.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", "app-window.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
