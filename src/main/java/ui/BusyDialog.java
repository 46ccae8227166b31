/*
 * Builds the dialog's layout only when display() runs, so style must be set before that call. The
 * status text view is made once in the constructor, and setStatusText can change it before or
 * after the dialog is shown.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal busy indicator: a running progress bar and a status text.
 */
public class BusyDialog extends Dialog {
	// 1 = horizontal bar below the text, otherwise a spinner beside it
	public int style;
	final TextView statusText;

	public BusyDialog(Activity activity) {
		super(activity);
		// requestWindowFeature has to come before any content is set, and that happens only later
		// in display().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		statusText = new TextView(activity);
		statusText.setTextSize(18);
		statusText.setGravity(Gravity.CENTER_VERTICAL);
	}

	public void setStatusText(String text) {
		statusText.setText(text);
	}

	public void display() {
		// Style 1 takes the horizontal bar style attribute; any other value gives the default
		// spinner.
		ProgressBar bar = style == 1 ? new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal)
				: new ProgressBar(getContext());
		bar.setIndeterminate(true);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(style == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		// 20 dp in pixels, truncated by the cast; for example, density 2.0 gives 40 px on every
		// side.
		int pad = (int) (20 * getContext().getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		if (style == 1) {
			layout.addView(statusText);
			layout.addView(bar);
		} else {
			layout.addView(bar);
			layout.addView(statusText);
			// The gap between spinner and text is needed only in the horizontal row.
			statusText.setPadding(pad, 0, 0, 0);
		}
		setContentView(layout);
		show();
	}
}
