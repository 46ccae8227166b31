package com.cyratia.share.activity;

import android.graphics.Bitmap;
import android.net.Uri;

import com.cyratia.stracks.sTracksActivity;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import ui.BusyDialog;

// Camera result: stores the picture as photoFile (JPEG) and sends it to the app's server
// (POST serverBase()/photo?user=..&name=<file name>, JPEG body) when a user is signed in;
// then closes the busy dialog.
public class PhotoSendTask extends Thread {
	final sTracksActivity act;
	final Bitmap bitmap;
	final BusyDialog busy;

	public PhotoSendTask(sTracksActivity act, Bitmap bitmap, BusyDialog busy, int code) {
		this.act = act;
		this.bitmap = bitmap;
		this.busy = busy;
	}

	@Override
	public void run() {
		try {
			// Without a picture or a target file nothing is stored or sent, but the busy dialog
			// still closes.
			if (bitmap != null && act.photoFile != null) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				// The same JPEG bytes, at quality 90, are written to the file and posted.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, b);
				Files.write(act.photoFile.toPath(), b.toByteArray());
				// With no signed-in user the photo is only kept on the device.
				if (!act.stracksUser.isEmpty())
					act.post("/photo", "user=" + Uri.encode(act.stracksUser) + "&name="
							+ Uri.encode(act.photoFile.getName()), b.toByteArray());
			}
		} catch (Exception e) {
			// Any failure is only logged; the dismiss below always runs.
			act.log("photo: " + e);
		}
		// This runs on a worker thread, so the dialog is closed on the UI thread.
		act.runOnUiThread(busy::dismiss);
	}
}
