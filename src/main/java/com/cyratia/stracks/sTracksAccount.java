package com.cyratia.stracks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Account layer: the user names, the server addresses and the uploads. The app's own server is
 * given by the settings "server_host" and "server_port".
 */
public abstract class sTracksAccount extends sTracksLanguage
{
	public String stracksUser = "", stravaUser = "", stravaToken = "", userEmail = "", stracksHost = "", develHost = "",
			xserverHost = "", serverAccount = "", mapsApiKey = "", serviceToken = "", crashReportUser = "", openUri = "",
			serverUrl = "", serverResponse = "", uploadStatus = "", stravaUrl = "";
	public int portNumber;
	public long requestInterval = 60000, lastRequestTime;
	public Thread uploadTask;

	public void loadAccount()
	{
		SharedPreferences p = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
		stracksHost = p.getString("server_host", stracksHost);
		// devel_host and map_host default to the host just read, so server_host must be loaded
		// first.
		develHost = p.getString("devel_host", stracksHost);
		xserverHost = p.getString("map_host", stracksHost);
		portNumber = p.getInt("server_port", portNumber);
		stracksUser = p.getString("stracks_user", stracksUser);
		userEmail = p.getString("user_email", userEmail);
		stravaUser = p.getString("strava_user", stravaUser);
		stravaToken = p.getString("strava_token", stravaToken);
		stravaUrl = p.getString("strava_url", stravaUrl);
		crashReportUser = p.getString("crash_report_user", crashReportUser);
		serverAccount = p.getString("server_account", serverAccount);
		serverUrl = p.getString("server_url", serverUrl);
	}

	// base address of the app's own server
	public String serverBase()
	{
		return "http://" + stracksHost + (portNumber > 0 ? ":" + portNumber : "");
	}

	public void openUrl(String url)
	{
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			log(e.toString());
		}
	}

	// POSTs body to the server path and returns the answer, or null on failure
	public String post(String path, String query, byte[] body)
	{
		try {
			// Callers pass the query already URL-encoded. The path is appended to the server base
			// as it is.
			HttpURLConnection c = (HttpURLConnection) new URL(serverBase() + path + "?" + query).openConnection();
			// setDoOutput turns the request into a POST. An empty body still opens and closes the
			// stream.
			c.setDoOutput(true);
			c.setConnectTimeout(5000);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
			// getInputStream throws for error statuses of 400 and up, which ends in the catch and
			// returns null.
			String answer = new String(c.getInputStream().readAllBytes(), "UTF-8");
			// Any other status that is not 200, such as 204, also gives null.
			return c.getResponseCode() == HttpURLConnection.HTTP_OK ? answer : null;
		} catch (Exception e) {
			log(e.toString());
			return null;
		}
	}

	// mode 1 asks the server whether the user is known; the answer is shown
	public void requestLogin(String password)
	{
		// The password is added only when it is not null; an empty one still sends "&password=".
		final String q = "user=" + Uri.encode(stracksUser) + (password == null ? "" : "&password=" + Uri.encode(password));
		new Thread(() -> {
			String a = post("/login", q, new byte[0]);
			// The answer is trimmed and shown on the UI thread; null means the user is not logged
			// in.
			runOnUiThread(() -> showMessage(a == null ? notLoggedInLabel : loggedInAsLabel + " " + a.trim(), false));
		}).start();
	}

	public void startLoginFlow()
	{
		// Opens the login page in the browser, with the user name as the only parameter.
		openUrl(serverBase() + "/login?user=" + Uri.encode(stracksUser));
	}

	// uploads the tracks of a list file (one path per line), or the track file itself
	public void uploadTrackList(int code, File list)
	{
		// The field holds the latest task; a new call does not stop an earlier one.
		uploadTask = new Thread(() -> {
			int n = 0;
			try {
				String text = new String(Files.readAllBytes(list.toPath()), "UTF-8");
				// A ".txt" file is read as a list of paths; any other file is uploaded as it is.
				File[] files = list.getName().endsWith(".txt") ? null : new File[] {list};
				if (files == null) {
					String[] lines = text.split("\n");
					files = new File[lines.length];
					// Each line is trimmed into a path. A line that cannot be read throws and ends
					// the loop, keeping the count so far.
					for (int i = 0; i < lines.length; i++) files[i] = new File(lines[i].trim());
				}
				// n counts only the uploads whose post returned an answer.
				for (File f : files)
					if (post("/upload", "user=" + Uri.encode(stracksUser) + "&name=" + Uri.encode(f.getName()),
							Files.readAllBytes(f.toPath())) != null) n++;
			} catch (Exception e) {
				log(e.toString());
			}
			// The status is set even after a failure, showing how many files went through.
			uploadStatus = format("%s: %d", uploadLabel, n);
			runOnUiThread(this::refreshPage);
		});
		uploadTask.start();
	}
}
