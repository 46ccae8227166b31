package app.settings.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import java.io.File;
import map.TileMapView;

/** The map of the map page: tiles plus the track overlay; dragging pans it while the pager ignores swipes
 * (unlockPager). */
public class TrackMap extends TileMapView
{
	public boolean developerMode, onMapPage, nextHighlighted;
	// 0: the owner sets bearing directly
	public int rotationMode;
	public ChartData overlay;
	float lastX, lastY;

	// owner and phoneLayout are taken for the caller's shape; the map needs neither
	public TrackMap(Context ctx, Context owner, boolean phoneLayout, File mapsDir)
	{
		super(ctx, mapsDir);
	}

	public void log(String s)
	{
		if (developerMode) Log.d("TrackMap", s);
	}

	public void setMapType(String type)
	{
		// Null or empty falls back to "osm".
		style = type == null || type.isEmpty() ? "osm" : type;
		// postInvalidate may be called from any thread.
		postInvalidate();
	}

	public boolean isDarkStyle()
	{
		// Any style whose name contains "dark" or "sat" counts as dark.
		return style.contains("dark") || style.contains("sat");
	}

	public boolean isStreetMode()
	{
		return style.contains("street");
	}

	@Override
	protected void drawOverlay(Canvas c)
	{
		if (overlay != null) overlay.draw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Returning false while the pager is locked lets the pager take the swipe. With no overlay
		// there is nothing to pan.
		if (overlay == null || overlay.pagerLocked) return false;
		// The map pans by the distance moved since the previous event. lastX and lastY update on
		// every event, so DOWN sets the start point.
		if (e.getActionMasked() == MotionEvent.ACTION_MOVE) panBy(e.getX() - lastX, e.getY() - lastY);
		lastX = e.getX();
		lastY = e.getY();
		return true;
	}
}
