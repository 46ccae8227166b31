/*
 * Runs when the user data dialog's OK is tapped and updates the activity's profile fields in
 * place. Each numeric field is passed to ViewsOkListener.number together with its current value,
 * and saveSettings runs before the dialog helper is dismissed.
 */
package app.settings.menu;

import android.content.DialogInterface;
import android.widget.TextView;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksConfig;

import java.text.Format;
import java.text.ParseException;
import java.util.Date;
import ui.DialogBuilder;

/** OK of the user data dialog: parses the fields (the birthday with the dialog's formatter), saves, closes. */
public final class UserDataOkListener implements DialogInterface.OnClickListener {
	private final sTracksActivity a;
	private final Format formatter;
	private final TextView birthday, height, weight, maxHeartRate, restingHeartRate;
	private final DialogBuilder helper;

	public UserDataOkListener(sTracksConfig config, Format formatter, TextView birthday, TextView height, TextView weight, TextView maxHeartRate, TextView restingHeartRate, DialogBuilder helper, int code) {
		a = (sTracksActivity) config;
		this.formatter = formatter;
		this.birthday = birthday;
		this.height = height;
		this.weight = weight;
		this.maxHeartRate = maxHeartRate;
		this.restingHeartRate = restingHeartRate;
		this.helper = helper;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			// The formatter's result is cast to Date, so the dialog must supply a date formatter;
			// the text is trimmed before parsing.
			a.birthday = (Date) formatter.parseObject(birthday.getText().toString().trim());
		} catch (ParseException e) {
			// On a parse error the expected pattern is shown as a hint and the old birthday stays,
			// but the other fields are still read and saved.
			a.showMessage("dd.MM.yyyy", false);
		}
		a.height = ViewsOkListener.number(height, a.height);
		a.weight = ViewsOkListener.number(weight, a.weight);
		// Heart rates are stored as int, so a fractional result is truncated toward zero, e.g.
		// 185.7 becomes 185.
		a.maxHeartRate = (int) ViewsOkListener.number(maxHeartRate, a.maxHeartRate);
		a.restingHeartRate = (int) ViewsOkListener.number(restingHeartRate, a.restingHeartRate);
		a.saveSettings();
		helper.dismiss();
	}
}
