/*
 * Uploads the activity's crash report file to an HTTP server in one POST, with user, account,
 * check mode and app version as URL-encoded query parameters. send does blocking file and network
 * I/O on the calling thread and posts only the log line back through runOnUiThread.
 */
package core;

import android.content.Context;

import com.cyratia.stracks.sTracksActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Sends the crash report file to the app's server: POST http://host:port/crash; the file goes on HTTP 200. */
public class CrashReportUpload {
	public String host = "", user = "", checkMode = "", account = "";
	public int port;
	final sTracksActivity act;
	final float version;

	public CrashReportUpload(Context context, sTracksActivity owner, float appVersion, int code) {
		act = owner;
		version = appVersion;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void send() {
		File f = act.crashReportFile;
		String result;
		try {
			byte[] body = new byte[(int) f.length()];
			try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
				in.readFully(body);
			}
			String q = "user=" + URLEncoder.encode(user, "UTF-8") + "&account=" + URLEncoder.encode(account, "UTF-8")
					+ "&check=" + URLEncoder.encode(checkMode, "UTF-8") + "&version=" + version;
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + port + "/crash?" + q).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			// The body array is sized from the file length and filled by readFully, so the fixed
			// length matches exactly what is written.
			c.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
			int rc = c.getResponseCode();
			c.disconnect();
			// Only HTTP 200 deletes the file; any other status or an IOException leaves it in
			// place for a later send.
			if (rc == HttpURLConnection.HTTP_OK) f.delete();
			result = "HTTP " + rc;
		} catch (IOException e) {
			result = e.toString();
		}
		String r = result;
		act.runOnUiThread(() -> act.log("crash report upload: " + r));
	}
}
