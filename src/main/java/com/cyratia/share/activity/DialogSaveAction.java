package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.cyratia.stracks.sTracksConfig;

/**
 * 3: Cancel of the language dialog, back to the language it opened with. 4: OK of the data pages
 * dialog, the ticked pages become the visible ones.
 */
public final class DialogSaveAction implements DialogInterface.OnClickListener {
	private final sTracksConfig a;
	private final String language;
	private final CheckBox[] boxes;

	public DialogSaveAction(sTracksConfig config, String language, int code) {
		a = config;
		this.language = language;
		boxes = null;
	}

	public DialogSaveAction(sTracksConfig config, CheckBox[] boxes, int code) {
		a = config;
		this.boxes = boxes;
		language = null;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// boxes is null only for the language Cancel action built by the first constructor.
		if (boxes == null) {
			// The language is set again only when it differs, so a Cancel with no change does
			// nothing.
			if (!language.equals(a.language)) a.setLanguage(language);
			return;
		}
		// Box i stands for page type i. There must be no more boxes than pageVisible has entries,
		// which is 9.
		for (int i = 0; i < boxes.length; i++) a.pageVisible[i] = boxes[i].isChecked();
		a.saveLayout();
		// The layout is stored before the pages are rebuilt from it.
		a.refreshPages();
	}
}
