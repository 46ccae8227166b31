package map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Slippy map of 256 px tiles around a centre. A tile comes from mapsDir/<style>/<z>/<x>/<y>.png
 * when present, else from http://serverHost:serverPort/tiles/<style>/<z>/<x>/<y>.png, the default
 * style osm left out; missing ones are grey. */
public class TileMapView extends View
{
	/**
	 * One loader per view, created with the view.
	 */
	public TileLoader tileLoader = new TileLoader(this);
	// tiles loaded so far, loader threads started
	public int tileCount, threadCount, zoom = 14, serverPort;
	public double lat, lon;
	// map rotation in degrees, clockwise from north
	public float bearing;
	public String style = "osm", userAgent = "", apiKey = "", token = "", serverHost = "";
	public File mapsDir;
	/**
	 * onDraw raises this to fit the screen and never lowers it.
	 */
	int cacheSize = 64;
	// loaded tiles by "style/z/x/y"; a null value is a tile that failed
	final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> e)
		{
			return size() > cacheSize;
		}
	};
	final Paint grey = new Paint();

	public TileMapView(Context c, File mapsDir)
	{
		super(c);
		this.mapsDir = mapsDir;
		grey.setColor(0xFFBBBBBB);
	}

	public static String format(String f, Object... args)
	{
		// Locale.US keeps '.' as the decimal separator whatever the device locale.
		return String.format(Locale.US, f, args);
	}

	public void setZoomLevel(int z)
	{
		// Clamped to 1..19: setZoomLevel(25) gives 19, and 0 gives 1.
		zoom = Math.max(1, Math.min(19, z));
		postInvalidate();
	}

	public void setCenter(double lat, double lon)
	{
		this.lat = lat;
		this.lon = lon;
	}

	public void setBearing(float b)
	{
		bearing = b;
		postInvalidate();
	}

	double size()
	{
		// World width in pixels, 256·2^zoom: zoom 14 gives 4,194,304.
		return Math.scalb(256.0, zoom);
	}

	public double worldX(double lon)
	{
		// Longitude -180 maps to 0, 0 to size/2 and 180 to size.
		return (lon + 180) / 360 * size();
	}

	public double worldY(double lat)
	{
		double s = Math.sin(Math.toRadians(lat));
		// Mercator y: the equator is at size/2, and y shrinks towards the north.
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size();
	}

	/** Position in the unrotated view of a point. */
	public float screenX(double lon)
	{
		return (float) (worldX(lon) - worldX(this.lon) + getWidth() / 2.0);
	}

	public float screenY(double lat)
	{
		return (float) (worldY(lat) - worldY(this.lat) + getHeight() / 2.0);
	}

	/** Moves the map with a drag of dx, dy screen pixels. */
	public void panBy(float dx, float dy)
	{
		double a = Math.toRadians(bearing), s = size();
		// The drag is turned by the bearing into world axes and subtracted, so the map follows the
		// finger.
		double x = worldX(lon) - (dx * Math.cos(a) - dy * Math.sin(a)), y = worldY(lat) - (dx * Math.sin(a) + dy * Math.cos(a));
		lon = x / s * 360 - 180;
		// The inverse of worldY, turning the new world y back into a latitude.
		lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / s))));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas c)
	{
		int w = getWidth(), h = getHeight(), max = 1 << zoom;
		c.drawColor(0xFFCCCCCC);
		c.save();
		// Tiles are laid out unrotated and the canvas is turned about the view centre.
		c.rotate(-bearing, w / 2f, h / 2f);
		double cx = worldX(lon), cy = worldY(lat);
		// half extents of the area to cover; a rotated map needs the circle around the view
		double rx = bearing == 0 ? w / 2.0 : Math.hypot(w, h) / 2, ry = bearing == 0 ? h / 2.0 : rx;
		// Tile columns under the area: cx=1000 and rx=540 give columns 1 to 6.
		int x0 = (int) Math.floor((cx - rx) / 256), x1 = (int) Math.floor((cx + rx) / 256);
		int y0 = (int) Math.floor((cy - ry) / 256), y1 = (int) Math.floor((cy + ry) / 256);
		// Holds twice the tiles on screen plus 16, so a frame's own tiles are not evicted while it
		// draws: 6×5 tiles give 76.
		cacheSize = Math.max(cacheSize, 2 * (x1 - x0 + 1) * (y1 - y0 + 1) + 16);
		// Rows outside 0..max-1 do not exist. Columns wrap round through floorMod, so the map
		// repeats east and west.
		for (int ty = Math.max(0, y0); ty <= Math.min(max - 1, y1); ty++)
			for (int tx = x0; tx <= x1; tx++) {
				String key = style + "/" + zoom + "/" + Math.floorMod(tx, max) + "/" + ty;
				// Top-left corner of the tile in view pixels.
				float l = (float) (tx * 256 - cx + w / 2.0), t = (float) (ty * 256 - cy + h / 2.0);
				Bitmap b;
				boolean has;
				synchronized (cache) {
					// containsKey tells a failed tile (null value) from one never requested; get
					// alone returns null for both.
					has = cache.containsKey(key);
					b = cache.get(key);
				}
				if (b != null) {
					c.drawBitmap(b, l, t, null);
				} else {
					// The 1 px inset leaves the background showing as a grid line.
					c.drawRect(l + 1, t + 1, l + 255, t + 255, grey);
					// A failed tile stays grey and is not fetched again until the cache evicts it.
					if (!has) tileLoader.load(key);
				}
			}
		// Drawn before restore, so overlays turn with the map.
		drawOverlay(c);
		c.restore();
	}

	protected void drawOverlay(Canvas c)
	{
	}

	/** Called on a loader thread. */
	Bitmap fetch(String key) throws IOException
	{
		File f = new File(mapsDir, key + ".png");
		// A local file takes precedence over the server.
		if (f.isFile()) return BitmapFactory.decodeFile(f.getPath());
		if (serverHost.isEmpty()) return null;
		// The key is "style/z/x/y"; for osm the style is dropped, so "osm/14/8/5" becomes
		// "14/8/5".
		String path = style.equals("osm") ? key.substring(key.indexOf('/') + 1) : key;
		HttpURLConnection u = (HttpURLConnection) new URL("http://" + serverHost + ":" + serverPort + "/tiles/" + path + ".png"
				+ (apiKey.isEmpty() ? "" : "?key=" + apiKey)).openConnection();
		u.setConnectTimeout(5000);
		u.setReadTimeout(10000);
		u.setRequestProperty("User-Agent", userAgent);
		if (!token.isEmpty()) u.setRequestProperty("Authorization", "Bearer " + token);
		try (InputStream in = u.getInputStream()) {
			// A body that is not an image decodes to null and the tile is drawn grey.
			return BitmapFactory.decodeStream(in);
		} finally {
			u.disconnect();
		}
	}

	void loaded(String key, Bitmap b)
	{
		synchronized (cache) {
			cache.put(key, b);
		}
		// Runs on a loader thread, hence postInvalidate.
		tileCount++;
		postInvalidate();
	}
}
