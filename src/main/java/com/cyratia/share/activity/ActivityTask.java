package com.cyratia.share.activity;

import app.settings.menu.TrackSession;

import com.cyratia.stracks.sTracksActivity;

import java.io.File;

// Background start-up jobs. 13: open the pending URI through the track session.
// 10: last start-up job: clear the temporary folder.
public class ActivityTask extends Thread {
	final int code;
	TrackSession session;
	sTracksActivity act;

	public ActivityTask(int code, TrackSession session) {
		this.code = code;
		this.session = session;
	}

	public ActivityTask(int code, sTracksActivity act) {
		this.code = code;
		this.act = act;
	}

	@Override
	public void run() {
		// Any code other than 13 clears the temporary folder.
		if (code == 13) {
			session.open(session.act.openUri);
			return;
		}
		File[] files = act.tmpDir.listFiles();
		// listFiles returns null when the folder is missing. Subfolders are left in place.
		if (files != null) for (File f : files) if (f.isFile()) f.delete();
	}
}
