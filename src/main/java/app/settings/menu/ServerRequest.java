/*
 * Fetches the text at the activity's server URL on a new thread for each call and hands it to the
 * UI thread, where it becomes serverResponse and the page redraws.
 */
package app.settings.menu;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Field 43 "WEB Extra": GET serverUrl on a thread; the body text is shown in the field.
public class ServerRequest {
	final sTracksActivity act;

	public ServerRequest(sTracksLayout act, int code) {
		this.act = (sTracksActivity) act;
	}

	public void send() {
		// Read on the calling thread, so a later change of serverUrl does not affect a request
		// already started.
		String url = act.serverUrl;
		new Thread(() -> {
			String text;
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setConnectTimeout(10000);
				c.setReadTimeout(10000);
				try (InputStream in = c.getInputStream()) {
					text = new String(in.readAllBytes(), "UTF-8").trim();
				}
			} catch (Exception e) {
				// Any failure to connect, read or decode stores "error" as the response.
				text = "error";
				act.log("server request: " + e);
			}
			String t = text;
			act.runOnUiThread(() -> {
				act.serverResponse = t;
				act.refreshPage();
			});
		}).start();
	}
}
