package app.settings.menu;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;

import java.util.ArrayList;

/**
 * The two spinners of the acoustic signals dialog. Event spinner: shows the tone list for the event
 * (event 0, the heart-rate sensor: silent/ECG; event 1, the power sensor: silent/Theetone; others:
 * all tones) with the event's tone (eventNames[event], a tone URI) selected. Tone spinner: a new
 * choice is stored as the tone of the selected event.
 */
public final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
	private final sTracksActivity a;
	private final ChoiceArrayAdapter events, full, tones0, tones1;
	private final Spinner other;
	private final ArrayList<String> uris;

	public SpinnerSelectListener(sTracksConfig config, ChoiceArrayAdapter events, Spinner tones, ChoiceArrayAdapter full, ChoiceArrayAdapter tones0, ChoiceArrayAdapter tones1, String[] titles) {
		// This is the event-spinner listener, and other is the tone spinner. It has no uris, so
		// uri() must be called on the tone listener.
		this(config, events, tones, full, tones0, tones1, (ArrayList<String>) null);
	}

	public SpinnerSelectListener(sTracksConfig config, Spinner events, ChoiceArrayAdapter tones0, ChoiceArrayAdapter tones1, ChoiceArrayAdapter full, ArrayList<String> uris, String[] titles) {
		// This is the tone-spinner listener: events is null, and other is the event spinner.
		this(config, null, events, full, tones0, tones1, uris);
	}

	private SpinnerSelectListener(sTracksConfig config, ChoiceArrayAdapter events, Spinner other, ChoiceArrayAdapter full, ChoiceArrayAdapter tones0, ChoiceArrayAdapter tones1, ArrayList<String> uris) {
		a = (sTracksActivity) config;
		this.events = events;
		this.other = other;
		this.full = full;
		this.tones0 = tones0;
		this.tones1 = tones1;
		this.uris = uris;
	}

	private String uri(Adapter list, int position) {
		if (list == full) return uris.get(position);
		// tones0 and tones1 rows are "silent" then "ecg" or "theetone". The full list uses the
		// uris entry of the same row.
		return position == 0 ? "silent" : list == tones0 ? "ecg" : "theetone";
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (events == null) {
			// a tone row: store it unless it is the row the event spinner just selected
			ChoiceArrayAdapter list = (ChoiceArrayAdapter) parent.getAdapter();
			if (list.selectedIndex == position) return;
			list.selectedIndex = position;
			// The tone is stored for the event currently selected in the event spinner.
			a.eventNames[other.getSelectedItemPosition()] = uri(list, position);
			return;
		}
		events.selectedIndex = position;
		// Events 0 and 1 have their own two-row lists, and every other event uses the full list.
		ChoiceArrayAdapter list = position == 0 ? tones0 : position == 1 ? tones1 : full;
		SpinnerSelectListener tones = (SpinnerSelectListener) other.getOnItemSelectedListener();
		int k = 0;
		// The last matching row wins. With no match, row 0 is selected.
		for (int i = 0; i < list.getCount(); i++) if (tones.uri(list, i).equals(a.eventNames[position])) k = i;
		// selectedIndex is set before setSelection, so the tone listener sees the same row and
		// stores nothing.
		list.selectedIndex = k;
		// The adapter is swapped only when the list changes.
		if (other.getAdapter() != list) other.setAdapter(list);
		other.setSelection(k);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
