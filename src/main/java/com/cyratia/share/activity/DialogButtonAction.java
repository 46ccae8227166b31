package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.cyratia.stracks.sTracksConfig;

/** OK of the language dialog: the unit system (radio ids 2000 + units) and the shapes flag; the language is already live. */
public final class DialogButtonAction implements DialogInterface.OnClickListener {
	private final sTracksConfig a;
	private final RadioGroup system;
	private final CheckBox shapes;

	public DialogButtonAction(sTracksConfig config, RadioGroup system, CheckBox shapes, int code) {
		a = config;
		this.system = system;
		this.shapes = shapes;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The radio ids are 2000 + units, so id 2001 gives units 1.
		a.units = system.getCheckedRadioButtonId() - 2000;
		a.shapesEnabled = shapes.isChecked();
		// saveSettings also writes the current language, which the dialog has already applied.
		a.saveSettings();
	}
}
