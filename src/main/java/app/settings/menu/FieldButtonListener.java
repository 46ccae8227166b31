/*
 * Code 0 empties the field. Any other code toggles the field between hidden and visible password
 * input.
 */
package app.settings.menu;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.cyratia.stracks.sTracksLayout;

// Upload form buttons: 0 clears the user field, 1 shows or hides the password.
public class FieldButtonListener implements View.OnClickListener {
	final EditText edit;
	final int code;

	public FieldButtonListener(sTracksLayout act, EditText edit, int code) {
		this.edit = edit;
		this.code = code;
	}

	@Override
	public void onClick(View v) {
		if (code == 0) {
			edit.setText("");
			return;
		}
		// Only the variation bits are compared. A hidden password turns visible, and any other
		// variation, visible included, turns hidden.
		boolean hidden = (edit.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
		edit.setInputType(InputType.TYPE_CLASS_TEXT | (hidden ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
		// Changing the input type can move the cursor, so it is put back at the end of the text.
		edit.setSelection(edit.length());
	}
}
