/*
 * On each selection, it records the index so the adapter can draw that row in bold. It calls
 * setLanguage only when the chosen code differs from the current one, so a selection event that
 * matches the current language does nothing. The languages array must match the spinner items
 * position by position.
 */
package app.settings.menu;

import android.view.View;
import android.widget.AdapterView;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;

/** The language spinner switches the live language at once; Cancel switches it back. */
public final class LanguageSelectListener implements AdapterView.OnItemSelectedListener {
	private final sTracksActivity a;
	private final ChoiceArrayAdapter adapter;
	private final String[] languages;

	public LanguageSelectListener(sTracksConfig config, ChoiceArrayAdapter adapter, String[] languages) {
		a = (sTracksActivity) config;
		this.adapter = adapter;
		this.languages = languages;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		adapter.selectedIndex = position;
		if (!languages[position].equals(a.language)) a.setLanguage(languages[position]);
	}

	/**
	 * Nothing to do here: the current language stays as it is.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
