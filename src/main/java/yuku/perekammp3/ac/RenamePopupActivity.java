/*
 * Hosts the rename dialog as its own screen, so it can be started from anywhere through
 * createIntent, which packs the file path into an extra that onCreate reads back. The window may
 * show over the lock screen and stays awake, and each outcome of the dialog (renamed, not renamed,
 * deleted) finishes the activity.
 */
package yuku.perekammp3.ac;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import java.io.File;

import app.core.AppContextHolder;

import yuku.perekammp3.ac.base.BaseActivity;
import yuku.perekammp3.dialog.RenameDialog;

/**
 * Shows the rename dialog for the given file and finishes as soon as the dialog is done.
 */
public class RenamePopupActivity extends BaseActivity {
	public static final String TAG = RenamePopupActivity.class.getSimpleName();

	private static final String EXTRA_filename = "filename";

	/**
	 * Uses the application context from AppContextHolder so callers need no Activity; the path
	 * travels as a string extra under EXTRA_filename.
	 */
	public static Intent createIntent(String filename) {
		Intent res = new Intent(AppContextHolder.context, RenamePopupActivity.class);
		res.putExtra(EXTRA_filename, filename);
		return res;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// new File(filename) throws NullPointerException when the extra is absent, so this
		// activity expects to be started through createIntent.
		String filename = getIntent().getStringExtra(EXTRA_filename);
		File file = new File(filename);

		// Passes the bare name (no directory part) together with the File itself; the listener
		// below only closes the screen, whatever the dialog reports.
		RenameDialog.show(this, file.getName(), file, true, new RenameDialog.OnRenameListener() {
			@Override public void onRename(DialogInterface dialog, File oldFile, File newFile) {
				finish();
			}

			@Override public void onNotRenamed(DialogInterface dialog, File file, boolean own) {
				finish();
			}

			@Override public void onDeleted(DialogInterface dialog, File file) {
				finish();
			}
		});
	}
}
