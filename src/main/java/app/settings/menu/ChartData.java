/*
 * Keeps the overlay state and draws it onto the canvas of a TrackMap, converting each Location to
 * pixels with mapView.screenX and screenY. mapView must be assigned before setLocation, centerOn,
 * redraw or draw is called. draw paints in a fixed order, so later items cover earlier ones: the
 * optional tile grid, the course, the track, the home dot, the waypoint bitmap and last the
 * position bitmap. A single Paint is shared by every step, so each step sets its own colour,
 * alpha, width and style before it draws.
 */
package app.settings.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import com.cyratia.stracks.sTracksActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The map overlay: course, recorded track, home, waypoint marker and position; in tile mode the SRTM3 grid. */
public class ChartData
{
	/** A marked point on the map (the activity's waypointMarker). */
	public static class Marker
	{
		public Location location;
		public boolean visible;

		public void setLocation(Location l)
		{
			location = l;
		}
	}

	public File srtmDir;
	public TrackMap mapView;
	/**
	 * Colours are ARGB values: an opaque red track, a blue course and white markers.
	 */
	public int trackStyle, hillShading, trackColor = 0xFFFF0000, courseColor = 0xFF0000FF, markerColor = 0xFFFFFFFF;
	public int trackAlpha = 255, courseAlpha = 255;
	public float trackWidth = 2, courseWidth = 2, routeWidth = 2;
	public boolean showDirection, pagerLocked, tileMode, followCompass, needsUpdate;
	public Location location, homeLocation;
	public Bitmap positionBitmap, destinationBitmap;
	// recorded points of the session and the loaded course, in order
	public List<Location> track = new ArrayList<>(), course = new ArrayList<>();
	final sTracksActivity act;
	final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Screen density is used to scale widths and radii. With a density of 3, a width of 2 becomes
	 * 6 px.
	 */
	final float dp;

	public ChartData(Context ctx, sTracksActivity owner)
	{
		act = owner;
		dp = ctx.getResources().getDisplayMetrics().density;
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setLocation(Location l, boolean center)
	{
		location = l;
		// Centering redraws through centerOn, so exactly one invalidation is requested on either
		// path.
		if (center) centerOn(l, true);
		else redraw();
	}

	public void centerOn(Location l, boolean redraw)
	{
		mapView.setCenter(l.getLatitude(), l.getLongitude());
		if (redraw) redraw();
	}

	public void redraw()
	{
		// postInvalidate may be called from a background thread, so fixes that arrive off the UI
		// thread can still trigger a repaint.
		mapView.postInvalidate();
	}

	float x(Location l)
	{
		return mapView.screenX(l.getLongitude());
	}

	float y(Location l)
	{
		return mapView.screenY(l.getLatitude());
	}

	void draw(Canvas c)
	{
		if (tileMode) drawSrtmGrid(c);
		line(c, course, courseColor, courseAlpha, courseWidth, false);
		line(c, track, trackColor, trackAlpha, trackWidth, trackStyle != 0);
		p.setStyle(Paint.Style.FILL);
		p.setColor(markerColor);
		if (homeLocation != null) c.drawCircle(x(homeLocation), y(homeLocation), 5 * dp, p);
		Marker m = act.waypointMarker;
		// The bitmap is anchored at its bottom centre, so the tip of a pin image sits on the
		// waypoint.
		if (m != null && m.visible && m.location != null && destinationBitmap != null)
			c.drawBitmap(destinationBitmap, x(m.location) - destinationBitmap.getWidth() / 2f, y(m.location) - destinationBitmap.getHeight(), null);
		if (location != null && positionBitmap != null) {
			// save and restore limit the translate and rotate to the position bitmap, so nothing
			// drawn later is shifted or turned.
			c.save();
			c.translate(x(location), y(location));
			if (showDirection && location.hasBearing()) c.rotate(location.getBearing());
			c.drawBitmap(positionBitmap, -positionBitmap.getWidth() / 2f, -positionBitmap.getHeight() / 2f, null);
			c.restore();
		}
	}

	void line(Canvas c, List<Location> l, int color, int alpha, float width, boolean dots)
	{
		Path path = new Path();
		p.setColor(color);
		// setAlpha comes after setColor because setColor replaces the alpha with the colour's own
		// alpha.
		p.setAlpha(alpha);
		p.setStrokeWidth(width * dp);
		p.setStyle(dots ? Paint.Style.FILL : Paint.Style.STROKE);
		for (int i = 0; i < l.size(); i++) {
			float x = x(l.get(i)), y = y(l.get(i));
			// In dots mode each point becomes a filled circle with a radius of width*dp. The path
			// stays empty, so the drawPath below draws nothing.
			if (dots) c.drawCircle(x, y, width * dp, p);
			else if (i == 0) path.moveTo(x, y);
			else path.lineTo(x, y);
		}
		c.drawPath(path, p);
	}

	/** One-degree SRTM3 cells around the centre; cells whose file is in srtmDir are filled green. */
	void drawSrtmGrid(Canvas c)
	{
		TrackMap v = mapView;
		// cells from the centre to the corner, at most 20
		int r = (int) Math.min(20, Math.hypot(v.getWidth(), v.getHeight()) / 2 / (v.worldX(1) - v.worldX(0)) + 1);
		// floor picks the cell's south-west corner, so a latitude of -0.5 falls in row -1, which
		// is named S01.
		int la = (int) Math.floor(v.lat), lo = (int) Math.floor(v.lon);
		p.setStrokeWidth(dp);
		for (int i = la - r; i <= la + r; i++)
			for (int j = lo - r; j <= lo + r; j++) {
				// Only rows -60 to 59 are drawn.
				if (i < -60 || i >= 60) continue;
				// For example, i=47 and j=8 give N47E008, and i=-1 and j=-70 give S01W070.
				String n = String.format(Locale.US, "%s%02d%s%03d", i < 0 ? "S" : "N", Math.abs(i), j < 0 ? "W" : "E", Math.abs(j));
				boolean has = new File(srtmDir, n + ".hgt").exists() || new File(srtmDir, n + ".hgt.zip").exists();
				float x0 = v.screenX(j), x1 = v.screenX(j + 1), y0 = v.screenY(i + 1), y1 = v.screenY(i);
				p.setStyle(Paint.Style.FILL);
				// A cell whose file is present gets a translucent green fill, and any other cell a
				// faint dark fill. Both then get the same grey outline.
				p.setColor(has ? 0x4000C000 : 0x20000000);
				c.drawRect(x0, y0, x1, y1, p);
				p.setStyle(Paint.Style.STROKE);
				p.setColor(0xFF404040);
				c.drawRect(x0, y0, x1, y1, p);
			}
	}
}
