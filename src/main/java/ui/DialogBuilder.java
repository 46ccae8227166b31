package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The app's dialog builder: a title, an optional message, an optional content view, rows added in
 * code and up to three buttons, shown as a themed AlertDialog.
 */
public class DialogBuilder extends DialogBase {
	// the activity wrapped in the dialog theme; views for the dialog are made with it
	public Context context;
	public String title;
	public String message;
	public int titleSize = 20;
	public int messageSize = 17;
	public int windowAnimations;
	public boolean cancelable = true;
	// false: a positive click does not close the dialog, its listener does
	public boolean closeOnAction = true;
	public View contentView;
	// shown below the content, above the buttons
	public View footerView;
	// window height once shown (0 = wrap, -1 = the whole screen)
	public int dialogHeight;
	// the callers count the extra button themselves
	public int buttonCount;
	public String extraButtonLabel;
	public DialogInterface.OnClickListener extraButtonListener;
	public DialogInterface.OnCancelListener cancelListener;
	public DialogInterface.OnDismissListener dismissListener;
	// the dialog once shown
	public AlertDialog dialog;

	final Activity activity;
	final LinearLayout rows;
	/**
	 * In dp, in the order left, top, right, bottom.
	 */
	final int[] padding = {16, 8, 16, 8};
	String positiveLabel, negativeLabel;
	DialogInterface.OnClickListener positiveListener, negativeListener;

	public DialogBuilder(Activity activity, String title) {
		this.activity = activity;
		this.title = title;
		// With themeRes 0, views are made with the activity's own theme.
		context = themeRes == 0 ? activity : new ContextThemeWrapper(activity, themeRes);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
	}

	/** Inflates the layout as the dialog's content and returns it. */
	public View setLayout(int layout) {
		// With no parent, the attributes for the root's own size and margins are dropped.
		contentView = LayoutInflater.from(context).inflate(layout, null);
		return contentView;
	}

	public void setContentView(View view) {
		contentView = view;
	}

	/** Adds a row below the content. */
	public void addView(View view) {
		rows.addView(view);
	}

	public TextView createTextView() {
		TextView view = new TextView(context);
		registerView(view);
		return view;
	}

	public EditText createEditText() {
		EditText view = new EditText(context);
		view.setSingleLine(true);
		registerView(view);
		return view;
	}

	public CheckBox createCheckBox() {
		CheckBox view = new CheckBox(context);
		registerView(view);
		return view;
	}

	public RadioButton createRadioButton() {
		RadioButton view = new RadioButton(context);
		registerView(view);
		return view;
	}

	public CheckBox findCheckBox(int id) {
		// Needs contentView to be set first.
		CheckBox view = contentView.findViewById(id);
		registerView(view);
		return view;
	}

	/** Gives a view of the content the dialog's accent colour. */
	public void registerView(View view) {
		// With accentColor 0, the views keep the theme's tints.
		if (accentColor == 0) return;
		ColorStateList tint = ColorStateList.valueOf(accentColor);
		// Only compound buttons and edit texts are tinted; other views are left as they are.
		if (view instanceof CompoundButton)
			((CompoundButton) view).setButtonTintList(tint);
		else if (view instanceof EditText)
			view.setBackgroundTintList(tint);
	}

	/** Padding around message, content and rows, in dp. */
	public void setContentPadding(int left, int top, int right, int bottom) {
		padding[0] = left;
		padding[1] = top;
		padding[2] = right;
		padding[3] = bottom;
	}

	public void setPositiveButton(String label, DialogInterface.OnClickListener listener) {
		positiveLabel = label;
		positiveListener = listener;
		// Counts every call, so setting the same button twice counts it twice.
		buttonCount++;
	}

	/** A null listener just closes the dialog. */
	public void setNegativeButton(String label, DialogInterface.OnClickListener listener) {
		negativeLabel = label;
		negativeListener = listener;
		buttonCount++;
	}

	/** Builds and shows the dialog; scroll puts a tall form into a scroll view (lists scroll by themselves). */
	public void show(boolean scroll) {
		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(padding[0]), dp(padding[1]), dp(padding[2]), dp(padding[3]));
		if (message != null) {
			TextView text = new TextView(context);
			text.setTextSize(messageSize);
			text.setText(message);
			body.addView(text);
		}
		if (contentView != null) body.addView(contentView);
		// The rows are always added, even when empty.
		body.addView(rows);
		if (footerView != null) body.addView(footerView);
		View view = body;
		// A list already scrolls; it is not put inside a ScrollView.
		if (scroll && !(contentView instanceof AdapterView)) {
			view = new ScrollView(context);
			((ScrollView) view).addView(body);
		}

		TextView head = new TextView(context);
		head.setText(title);
		head.setTextSize(titleSize);
		head.setPadding(dp(16), dp(14), dp(16), dp(6));
		head.setCompoundDrawablePadding(dp(10));
		if (accentColor != 0) head.setTextColor(accentColor);
		if (iconRes != 0) head.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);

		// A themeRes of 0 makes the builder use the default alert dialog theme.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeRes)
				.setCustomTitle(head)
				.setView(view)
				.setCancelable(cancelable)
				.setOnCancelListener(cancelListener)
				.setOnDismissListener(dismissListener);
		// Listeners are set on the buttons after show(), so that each button decides whether it closes.
		if (positiveLabel != null) builder.setPositiveButton(positiveLabel, null);
		if (negativeLabel != null) builder.setNegativeButton(negativeLabel, null);
		if (extraButtonLabel != null) builder.setNeutralButton(extraButtonLabel, null);
		// The buttons exist only once the dialog is shown, so the wiring below must come after
		// this.
		dialog = builder.show();
		if (windowAnimations != 0) dialog.getWindow().setWindowAnimations(windowAnimations);
		// -1 is MATCH_PARENT, filling the screen height; the width stays as the window set it.
		if (dialogHeight != 0) dialog.getWindow().setLayout(dialog.getWindow().getAttributes().width, dialogHeight);

		wire(positiveLabel, DialogInterface.BUTTON_POSITIVE, positiveListener, closeOnAction);
		// The negative button always closes, after its listener has run.
		wire(negativeLabel, DialogInterface.BUTTON_NEGATIVE, negativeListener, true);
		// the extra button (e.g. voice input into a field of the form) keeps the dialog open
		wire(extraButtonLabel, DialogInterface.BUTTON_NEUTRAL, extraButtonListener, false);
	}

	void wire(String label, final int which, final DialogInterface.OnClickListener listener, final boolean close) {
		// No label means no button was added, so there is nothing to wire.
		if (label == null) return;
		Button button = dialog.getButton(which);
		if (accentColor != 0) button.setTextColor(accentColor);
		button.setOnClickListener(v -> {
			// The listener runs while the dialog is still showing and may read its fields.
			if (listener != null) listener.onClick(dialog, which);
			if (close) dialog.dismiss();
		});
	}

	/** Closes the dialog; may be called from any thread. */
	public void dismiss() {
		// show must have run first; dialog is only set there.
		dialog.dismiss();
	}

	int dp(int value) {
		// Rounds to the nearest pixel: 8 dp at density 1.33 gives 11 px, not the 10 that
		// truncating would give.
		return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
