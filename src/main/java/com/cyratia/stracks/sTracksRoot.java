/*
 * Abstract Activity base that keeps app-wide static flags and label arrays, logs each message to
 * logcat and optionally to a file, formats numbers and times with a fixed US locale, and shows
 * toasts, dialogs and delayed tasks. The page, layout and recording operations are only declared
 * here, and subclasses supply them. A subclass must assign handler before runDelayed is called,
 * and it may set logWriter to copy the log into a file.
 */
package com.cyratia.stracks;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Locale;

/**
 * Root of the activity chain: flavour flags, logging and formatting helpers, the values that the
 * field menu reads, and the abstract page and layout operations the layers below implement.
 */
public abstract class sTracksRoot extends Activity
{
	public static boolean developerMode, fullVersion, debugMode, interactionTimeoutEnabled;
	/**
	 * Indexed by the altitude source number that applyAltitudeSource reads: 0 gps, 1 srtm3, 2
	 * baro.
	 */
	public static String[] altitudeSources = {"gps", "srtm3", "baro"};
	public static String[] eventLabels = new String[16];

	/**
	 * Must be set before runDelayed, because a null handler makes postDelayed throw.
	 */
	public Handler handler;
	public boolean screenLocked;
	public BufferedWriter logWriter;
	// field names by field type 0..74, set by setLanguage
	public String[] dataLabels = new String[75];
	public String dataFieldLabel, timeLabel, distanceLabel, speedLabel, altitudeLabel, heartRateLabel, powerLabel,
			cadenceLabel, courseLabel, generalLabel;

	/**
	 * Flushes after every line so the file holds everything up to the last message even if the
	 * process ends; write errors are swallowed so logging never throws, and with no writer only
	 * logcat gets the text.
	 */
	public void log(String s)
	{
		Log.d("tracks", s);
		try {
			if (logWriter != null) {
				logWriter.write(s);
				logWriter.newLine();
				logWriter.flush();
			}
		} catch (Exception ignored) {
		}
	}

	public void logFormat(String f, Object... args)
	{
		log(format(f, args));
	}

	public void logFolder(File dir, String name)
	{
		// Prints "name = null" for a null folder and adds "  (missing)" when the path does not
		// exist.
		log(name + " = " + (dir == null ? "null" : dir.getAbsolutePath() + (dir.exists() ? "" : "  (missing)")));
	}

	public String format(String f, Object... args)
	{
		// The US locale keeps a dot as the decimal separator whatever the device language.
		return String.format(Locale.US, f, args);
	}

	// "hh:mm:ss"
	public String formatTime(long millis)
	{
		long s = millis / 1000;
		// Hours are not wrapped: 3723500 ms gives s = 3723 and "01:02:03", while 90000 s gives
		// "25:00:00"; leftover milliseconds are dropped.
		return format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	// "mm:ss"
	public String formatShortTime(long millis)
	{
		long s = millis / 1000;
		// Minutes are not folded into hours: 3723 s gives "62:03".
		return format("%02d:%02d", s / 60, s % 60);
	}

	public int dpToPx(float dp)
	{
		// Adding 0.5 before the cast rounds to the nearest pixel, so 10 dp at density 1.5 gives
		// 15.
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()) + 0.5f);
	}

	public void showMessage(String text, boolean longer)
	{
		Toast.makeText(this, text, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public void showDialog(String title, String message)
	{
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

	public void runDelayed(long millis, Runnable r)
	{
		handler.postDelayed(r, millis);
	}

	public abstract void refreshSensors();
	public abstract void refreshPages();
	public abstract void refreshPage();
	public abstract void handleAction(int action);
	public abstract void applyBottomMargin(LinearLayout v);
	public abstract void applyFullWeight(TextView v);
	public abstract void applyLeftMargin(View v, int leftMargin);
	public abstract void applySeekBarMargins(SeekBar v);
	public abstract void applyButtonMargin(ImageButton v);
	public abstract void applyTopMargin(View v, int topMargin);
	public abstract void updateLapButton();
	public abstract void updateStopButton();
	public abstract void setMapType(String type);
	public abstract void hideProgressMessage();
	public abstract void lockPager();
	public abstract void unlockPager();
	public abstract void updateButtons();
	public abstract void setupPager();
	public abstract void stopRecording();
	public abstract void startRecording();
	public abstract void saveLayout();
	public abstract void resetLayout();
	public abstract void resetLayoutColors();
	public abstract void setFieldDefaults(int page);
	public abstract void applyColors(int page, int fieldIndex);
	public abstract void setCompassMode(int mode);
	public abstract void setSrtmMode(boolean enabled);
	public abstract void initActionMenu();
	public abstract void initActivity();
	public abstract void initLayout();
	public abstract void setLanguage(String s);
}
