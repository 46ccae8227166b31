package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's own server and for Strava, which cannot be had here: a small HTTP server on
 * 127.0.0.1:9667 (the crash report port the app sends to) that stores what it receives and computes
 * its answers. POST /crash, /upload, /photo, /strava store the body (Strava only with credentials it
 * holds: a known user's password or one of its tokens, 401 otherwise) and answer its number; POST
 * /login answers the user name of a stored user (password checked when given), GET /login a plain
 * sign-in page; GET /web counts its calls; GET /tiles/[type/]z/x/y.png is a PNG of one colour
 * computed from the map type and z/x/y; GET /srtm3/<tile>.hgt is an SRTM3 tile
 * (1201 x 1201 big-endian heights) computed from the tile name.
 */
public class StandInServer
{
	public static final int PORT = 9667;

	/** One stored request. */
	public static class Received
	{
		public String path;
		public Map<String, String> query = new HashMap<>();
		public String auth;
		public byte[] body;
	}

	public final List<Received> received = new ArrayList<>();
	// users it accepts at sign-in: name -> password
	public final Map<String, String> users = new ConcurrentHashMap<>();
	// Strava tokens it accepts
	public final Set<String> tokens = ConcurrentHashMap.newKeySet();
	final HttpServer http;
	int webCalls;

	public StandInServer() throws IOException
	{
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (BindException e) {
			throw new IllegalStateException("port " + PORT + " on 127.0.0.1 is busy: the stand-in server cannot listen there", e);
		}
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop()
	{
		http.stop(0);
	}

	/** The tile's colour (opaque RGB); type "" is the address without a map type. */
	public static int tileColor(String type, int z, int x, int y)
	{
		return 0xFF000000 | (x * 37 & 255) << 16 | (y * 59 & 255) << 8 | (z * 13 + type.hashCode()) & 255;
	}

	/** Whether an Authorization header carries Strava credentials that it holds. */
	boolean held(String auth)
	{
		if (auth != null && auth.startsWith("Bearer ")) return tokens.contains(auth.substring(7));
		// Basic credentials with a user name and password are also accepted here, unlike Strava's
		// API, which accepts only OAuth bearer tokens.
		if (auth == null || !auth.startsWith("Basic ")) return false;
		String[] up = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return up.length == 2 && up[1].equals(users.get(up[0]));
	}

	/** Height of an SRTM3 tile at row r, column c (row 0 is the north edge). */
	public static int height(int lat, int lon, int r, int c)
	{
		return Math.abs(lat) * 20 + Math.abs(lon) + (r + c) % 200;
	}

	public synchronized List<Received> stored(String path)
	{
		List<Received> l = new ArrayList<>();
		for (Received r : received) if (r.path.equals(path)) l.add(r);
		return l;
	}

	void handle(HttpExchange x) throws IOException
	{
		Received r = new Received();
		r.path = x.getRequestURI().getPath();
		String q = x.getRequestURI().getRawQuery();
		if (q != null)
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				r.query.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		r.auth = x.getRequestHeaders().getFirst("Authorization");
		r.body = x.getRequestBody().readAllBytes();
		boolean post = x.getRequestMethod().equals("POST");
		String user = r.query.getOrDefault("user", "");
		int code = 200;
		byte[] out;
		Matcher m;
		synchronized (this) {
			if (post && r.path.matches("/(crash|upload|photo)") || post && r.path.equals("/strava") && held(r.auth)) {
				received.add(r);
				out = ("" + received.size()).getBytes();
				if (r.path.equals("/strava")) code = 201;
			} else if (post && r.path.equals("/login")) {
				String pw = r.query.get("password");
				boolean ok = users.containsKey(user) && (pw == null || pw.equals(users.get(user)));
				code = ok ? 200 : 403;
				out = (ok ? user : "unknown user").getBytes();
			} else if (r.path.equals("/login")) {
				out = ("<html><body><form method=post action=/login>User <input name=user value=\"" + user.replaceAll("[<>\"&]", "")
						+ "\"> Password <input name=password type=password> <input type=submit></form></body></html>").getBytes();
			} else if (r.path.equals("/web")) {
				out = ("call " + ++webCalls).getBytes();
			} else if ((m = Pattern.compile("/tiles/(?:([^/]+)/)?(\\d+)/(\\d+)/(\\d+)\\.png").matcher(r.path)).matches()) {
				BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
				String type = m.group(1) == null ? "" : m.group(1);
				int c = tileColor(type, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
				for (int i = 0; i < 256 * 256; i++) img.setRGB(i % 256, i / 256, c);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				ImageIO.write(img, "png", b);
				out = b.toByteArray();
			} else if ((m = Pattern.compile("/srtm3/([NS])(\\d\\d)([EW])(\\d\\d\\d)\\.hgt").matcher(r.path)).matches()) {
				int lat = Integer.parseInt(m.group(2)) * (m.group(1).equals("S") ? -1 : 1), lon = Integer.parseInt(m.group(4)) * (m.group(3).equals("W") ? -1 : 1);
				out = new byte[1201 * 1201 * 2];
				for (int i = 0; i < 1201 * 1201; i++) {
					int h = height(lat, lon, i / 1201, i % 1201);
					out[2 * i] = (byte) (h >> 8);
					out[2 * i + 1] = (byte) h;
				}
			} else {
				code = r.path.equals("/strava") ? 401 : 404;
				out = ("no " + r.path).getBytes(StandardCharsets.UTF_8);
			}
		}
		x.sendResponseHeaders(code, out.length);
		x.getResponseBody().write(out);
		x.close();
	}
}
