package dialog;

import ui.DialogBase;

/**
 * The settings dialogs' name for the dialog defaults (Defaults.textColors is DialogBase.textColors).
 */
public class Defaults extends DialogBase {
}
