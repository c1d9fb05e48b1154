package app.core;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Enables the folder name dialog's OK button only while the name is not empty.
 */
final class EmptyNameWatcher implements TextWatcher {
	/**
	 * A one-element holder. While its button is still null, text changes are ignored.
	 */
	private final Button[] ok;

	/** The caller hands itself in too; only its OK button is needed here. */
	EmptyNameWatcher(FolderNameDialogListener host, Button[] ok) {
		this.ok = ok;
	}

	@Override
	public final void afterTextChanged(Editable s) {
		if (ok[0] != null) {
			// Whitespace counts as empty, so "   " keeps OK disabled.
			ok[0].setEnabled(s.toString().trim().length() > 0);
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
