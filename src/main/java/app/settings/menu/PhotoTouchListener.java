package app.settings.menu;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cyratia.stracks.sTracksActivity;

import java.io.File;

import ui.DialogBuilder;

// A tap on the waypoint photo opens the camera (request 9000); the picture will be stored
// as wayPointsDir/<name>.jpg (photoFile, used by PhotoSendTask).
public class PhotoTouchListener implements View.OnTouchListener {
	final sTracksActivity act;
	final EditText name;

	/**
	 * dialog is accepted but not kept.
	 */
	public PhotoTouchListener(sTracksActivity act, EditText name, DialogBuilder dialog) {
		this.act = act;
		this.name = name;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_UP) {
			// photoFile is set before the camera starts, so the result for request 9000 can find
			// it. The name is the waypoint text, trimmed.
			act.photoFile = new File(act.wayPointsDir, name.getText().toString().trim() + ".jpg");
			act.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 9000);
		}
		// Every event is consumed, DOWN included, so the UP of the same gesture also reaches this
		// listener.
		return true;
	}
}
