package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.cyratia.stracks.sTracksLayout;

// Indoor dialog START: radio 1 = speed from the sensor (indoorSpeed 0), 2 = the fixed speed
// in km/h from the edit field; then an indoor session starts.
public class ViewsDialogListener implements DialogInterface.OnClickListener {
	final sTracksLayout act;
	final RadioGroup group;
	final EditText speed;

	public ViewsDialogListener(sTracksLayout act, RadioGroup group, EditText speed, int code, boolean flag) {
		this.act = act;
		this.group = group;
		this.speed = speed;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		// A speed of 0 means the speed comes from the sensor.
		double v = 0;
		// Only radio id 2 reads the field. Any other id, including no selection, uses the sensor.
		if (group.getCheckedRadioButtonId() == 2) {
			try {
				// Only a decimal point is accepted here; "5,5" is rejected.
				v = Double.parseDouble(speed.getText().toString().trim());
			} catch (NumberFormatException e) {
				act.showMessage("Invalid speed", false);
				// On bad input no session is started and the indoor values stay unchanged.
				return;
			}
		}
		act.indoorSpeed = v;
		act.indoorMode = 1;
		act.startSession();
	}
}
