/*
 * Runs when the long-press option is chosen: it builds a text field with a 6 dp margin, shows a
 * "New folder" dialog around it, and hands the field to CreateFolderClickListener for the OK
 * press. The OK button starts disabled, and EmptyNameWatcher gets a holder through which it can
 * reach that button.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

final class FolderNameDialogListener implements DialogInterface.OnClickListener {
	final File folder;
	final FileChooserActivity.FileEntry entry;
	final NewFolderLongClickListener longClickListener;

	FolderNameDialogListener(NewFolderLongClickListener longClickListener, File folder, FileChooserActivity.FileEntry entry) {
		this.longClickListener = longClickListener;
		this.folder = folder;
		this.entry = entry;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// A one-slot array lets the watcher, which is created before the dialog exists, see the OK
		// button that is only stored in the array after show().
		final Button[] ok = new Button[] { null };
		EditText input = new EditText(longClickListener.activity);
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		float scale = longClickListener.activity.getResources().getDisplayMetrics().density;
		// Converts 6 dp to pixels; at density 2.0 this gives 12 px on every side.
		int padding = (int)(6f * scale);
		margin.bottomMargin = margin.rightMargin = margin.topMargin = margin.leftMargin = padding;
		input.setLayoutParams(margin);
		input.setHint("Folder name");
		input.addTextChangedListener(new EmptyNameWatcher(this, ok));
		AlertDialog.Builder dlg = new AlertDialog.Builder(longClickListener.activity);
		dlg.setTitle("New folder");
		dlg.setView(input);
		// on OK press, create the new folder
		dlg.setPositiveButton(android.R.string.ok, new CreateFolderClickListener(this, input));
		AlertDialog alert = dlg.show();
		// getButton only returns the button once show() has created the dialog, so this has to
		// follow show().
		ok[0] = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		ok[0].setEnabled(false);
	}
}
