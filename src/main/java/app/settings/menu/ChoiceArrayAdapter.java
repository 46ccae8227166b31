package app.settings.menu;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyratia.stracks.sTracksConfig;

/** Spinner adapter that draws its rows in the dialog text colour and shows the chosen row in bold. */
public final class ChoiceArrayAdapter extends ArrayAdapter<String> {
	public int textColor;
	public int textSize;
	/**
	 * -1 means no row is bold until a selection listener sets the index.
	 */
	public int selectedIndex = -1;

	/**
	 * textColor starts at 0, which is fully transparent, so callers must set it before rows are
	 * shown.
	 */
	public ChoiceArrayAdapter(sTracksConfig context, sTracksConfig owner, String[] items) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	// The events list: labels shown, the tone per event (events) is handled by SpinnerSelectListener.
	public ChoiceArrayAdapter(sTracksConfig context, sTracksConfig owner, String[] labels, String[] events) {
		// The events are not kept here; only the labels are shown.
		this(context, owner, labels);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return style(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return style(super.getDropDownView(position, convertView, parent), position);
	}

	private View style(View v, int position) {
		// The cast relies on the platform spinner layouts having a TextView as their root.
		TextView t = (TextView) v;
		t.setTextColor(textColor);
		// A size of 0 or less keeps the layout's own size; a positive value is in sp.
		if (textSize > 0) t.setTextSize(textSize);
		// Rows are recycled, so every row that is not selected is set back to normal.
		t.setTypeface(null, position == selectedIndex ? Typeface.BOLD : Typeface.NORMAL);
		return t;
	}
}
