/*
 * Responds to a long press on a directory row with a one-item "New folder" menu. Choosing it is
 * handled by FolderNameDialogListener, which gets that directory and its tree entry.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

final class NewFolderLongClickListener implements AdapterView.OnItemLongClickListener {
	final FileChooserActivity activity;

	NewFolderLongClickListener(FileChooserActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {
		// The list position is resolved to its node in the tree.
		final FileChooserActivity.FileEntry entry = (FileChooserActivity.FileEntry) activity.adapter.getNode(position);
		File file = entry.getFile();

		// Only a directory can hold a new folder; for a plain file, returning false leaves the
		// press unconsumed.
		if (file.isDirectory()) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
			CharSequence[] options = new CharSequence[] { "New folder" };
			dlg.setItems(options, new FolderNameDialogListener(this, file, entry)).show();
			return true;
		}

		return false;
	}
}
