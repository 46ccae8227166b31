package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.location.Location;

import com.cyratia.stracks.sTracksLayout;

// Finish dialog cancelled: the paused session runs on with the location taken at the pause.
public class LocationDialogListener implements DialogInterface.OnClickListener {
	final sTracksLayout act;
	final Location location;

	public LocationDialogListener(sTracksLayout act, Location location, int code) {
		this.act = act;
		this.location = location;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		// The location is handed over before the track resumes, so the resumed session starts from
		// it.
		act.pendingLocation = location;
		act.resumeLastTrack();
	}
}
