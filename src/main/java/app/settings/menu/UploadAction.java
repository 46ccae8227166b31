/*
 * On OK, a non-blank typed name becomes the activity name, the track file is read and the session
 * is stopped. A new thread then posts the bytes to each checked target and reports a combined
 * status such as "Server OK Strava failed (401)". Query values are encoded with Uri.encode.
 */
package app.settings.menu;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

// Finish form OK: names and finishes the session, then POSTs the track (body: the track
// file) to the app's server (serverBase()/upload) and/or to stravaUrl, the metadata in the
// query. The result shows in uploadStatus.
public class UploadAction implements DialogInterface.OnClickListener {
	final sTracksActivity act;
	final CheckBox own, strava;
	final EditText user, password, name, notes;

	public UploadAction(sTracksLayout act, CheckBox own, CheckBox strava, EditText user, EditText password, EditText name, EditText notes) {
		this.act = (sTracksActivity) act;
		this.own = own;
		this.strava = strava;
		this.user = user;
		this.password = password;
		this.name = name;
		this.notes = notes;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		String n = name.getText().toString().trim();
		if (!n.isEmpty()) act.activityName = n;
		byte[] data;
		try {
			data = Files.readAllBytes(act.currentTrackFile.toPath()); // read before finishing
		} catch (Exception e) {
			data = null;
		}
		act.stopSession(1);
		// Without track bytes, or with neither box checked, the session still ends but nothing is
		// uploaded and no status is set.
		if (data == null || !(own.isChecked() || strava.isChecked())) return;
		String q = "name=" + Uri.encode(act.activityName) + "&notes=" + Uri.encode(notes.getText().toString());
		String su = user.getText().toString(), sp = password.getText().toString();
		byte[] body = data;
		Thread t = new Thread(() -> {
			String s = "";
			if (own.isChecked()) s += "Server " + (act.post("/upload", q + "&user=" + Uri.encode(act.stracksUser), body) != null ? "OK " : "failed ");
			// A stored Strava token is sent as Bearer; when it is empty, the typed user and
			// password are sent as Basic credentials, base64-encoded without line breaks.
			if (strava.isChecked()) s += "Strava " + post(act.stravaUrl + "?" + q, body, act.stravaToken.isEmpty()
					? "Basic " + Base64.encodeToString((su + ":" + sp).getBytes(), Base64.NO_WRAP) : "Bearer " + act.stravaToken);
			status(s.trim());
		});
		act.uploadTask = t;
		// Set before the worker starts, so it cannot overwrite the worker's final status.
		status("Uploading");
		t.start();
	}

	void status(String s) {
		act.runOnUiThread(() -> {
			act.uploadStatus = s;
			act.refreshPage();
		});
	}

	String post(String url, byte[] body, String auth) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setConnectTimeout(15000);
			c.setRequestProperty("Content-Type", "application/octet-stream");
			c.setRequestProperty("Authorization", auth);
			try (OutputStream o = c.getOutputStream()) {
				o.write(body);
			}
			int r = c.getResponseCode();
			// Any 2xx code counts as success, e.g. 201/100 = 2 gives "OK", while 404 gives "failed
			// (404)".
			return r / 100 == 2 ? "OK" : "failed (" + r + ")";
		} catch (Exception e) {
			act.log("upload: " + e);
			return "failed";
		}
	}
}
