/*
 * Shows a dialog that renames a recording's base name while keeping its extension, with an
 * optional delete button, and reports the outcome through OnRenameListener. A one-element flag
 * shared by the handlers records whether an outcome has been reported. The dialog's dismiss
 * listener reports onNotRenamed only when no button path has reported first. The OK handler
 * renames within the same directory, delete asks for confirmation first, and the OK button is
 * disabled while the trimmed name is empty.
 */
package yuku.perekammp3.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import app.core.ViewFinder;

import yuku.mp3recorder.lite.R;

public class RenameDialog {
	
	/**
	 * isMessageParent is true when the dialog passed to onNotRenamed is the failure alert rather
	 * than the rename dialog.
	 */
	public interface OnRenameListener {
		void onRename(DialogInterface dialog, File oldFile, File newFile);
		void onNotRenamed(DialogInterface dialog, File oldFile, boolean isMessageParent);
		void onDeleted(DialogInterface dialog, File file);
	}
	
	@TargetApi(value = 11)
	public static void show(final Context context, final String filename_nameanddate, final File file, final boolean showDelete, final OnRenameListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		Context context_forThemedInflater;
		// From API 11 the builder's context carries the dialog theme, so content inflated with it
		// matches the dialog's styling.
		if (Build.VERSION.SDK_INT >= 11) {
			context_forThemedInflater = builder.getContext();
		} else {
			context_forThemedInflater = context;
		}
		
		View content = LayoutInflater.from(context_forThemedInflater).inflate(R.layout.dialog_rename, null);
		final TextView lOldName = ViewFinder.find(content, R.id.lOldName);
		final EditText tNewName = ViewFinder.find(content, R.id.tNewName);
		final TextView lExtension = ViewFinder.find(content, R.id.lExtension);
		View panelDelete = ViewFinder.find(content, R.id.panelDelete);
		View bDelete = ViewFinder.find(content, R.id.bDelete);
		
		final String filename = file.getName();
		final String filename_nameonly;
		final String extension;
		{
			// The last dot splits name from extension: "take.2.mp3" gives "take.2" and ".mp3",
			// ".mp3" alone gives an empty name, and a name without a dot gets an empty extension.
			int p = filename.lastIndexOf('.');
			if (p != -1) {
				filename_nameonly = filename.substring(0, p);
				extension = filename.substring(p);
			} else {
				filename_nameonly = filename;
				extension = "";
			}
		}

		lOldName.setText(context.getString(R.string.rename_filename_to, filename_nameanddate));
		tNewName.setText(filename_nameonly);
		tNewName.selectAll();
		lExtension.setText(extension);
		
		panelDelete.setVisibility(showDelete? View.VISIBLE: View.GONE);
		
		// is listener called?
		final boolean[] listenerCalled = {false};
		
		// The positive handler reports through the listener at most once and sets the flag
		// whenever it does, or when it hands reporting over to the failure alert.
		final AlertDialog dialog = builder.setView(content)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// The typed name is trimmed and the fixed extension added back, so the extension
				// cannot be edited; the new file stays in the old file's directory.
				String newName = tNewName.getText().toString().trim() + lExtension.getText().toString();
				File newFile = new File(file.getParent(), newName);
				
				if (file.equals(newFile)) {
					// unchanged
					if (listener != null) listener.onNotRenamed(dialog, file, false);
					listenerCalled[0] = true;
					return;
				}
				
				// This path leaves the flag unset, so when the positive button closes the dialog,
				// the dismiss listener reports onNotRenamed with the rename dialog.
				if (newFile.exists()) {
					new AlertDialog.Builder(context)
					.setMessage(context.getString(R.string.failed_to_rename_filename_already_exists, filename, newName))
					.setPositiveButton(R.string.ok, null)
					.show();
					return;
				}
				
				if (file.renameTo(newFile)) {
					Toast.makeText(context, R.string.recording_has_been_renamed, Toast.LENGTH_SHORT).show();
					if (listener != null) listener.onRename(dialog, file, newFile);
					listenerCalled[0] = true;
				} else {
					// The outcome is left to the error alert, so this dialog's dismiss reports nothing.
					listenerCalled[0] = true;
					new AlertDialog.Builder(context)
					.setMessage(context.getString(R.string.failed_to_rename_filename_please_rename_it_manually, filename))
					.setPositiveButton(R.string.ok, null)
					.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface alertDialog) {
							if (listener != null) listener.onNotRenamed(alertDialog, file, true);
							listenerCalled[0] = true;
						}
					});
				}
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create();
		
		// Cancel, back and the already-exists case reach the listener only through here; paths
		// that reported earlier set the flag, so this adds no second report.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogParam) {
				if (!listenerCalled[0]) {
					if (listener != null) listener.onNotRenamed(dialogParam, file, false);
					listenerCalled[0] = true;
				}
			}
		});

		bDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
				.setMessage(context.getString(R.string.are_you_sure_you_want_to_delete_filename, filename_nameanddate))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface confirmDialog, int which) {
						boolean ok = file.delete();
						// A delete that worked is reported as onDeleted; one that failed reaches the
						// listener as onNotRenamed through this dismiss.
						if (ok) {
							if (listener != null) listener.onDeleted(dialog, file);
							listenerCalled[0] = true;
						}
						// dialog is the rename dialog, not the confirmation, so both close here
						// and the rename dialog's dismiss listener runs.
						dialog.dismiss();
						
						if (ok) {
							Toast.makeText(context, R.string.recording_has_been_deleted, Toast.LENGTH_SHORT).show();
						} else {
							new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.failed_to_delete_filename_please_delete_it_manually, filename_nameanddate))
							.setPositiveButton(R.string.ok, null)
							.show();
						}
					}
				})
				.show();
			}
		});

		// getButton returns null until the dialog has been shown, so show() must come before
		// fetching bOk.
		dialog.show();
		
		final Button bOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		
		tNewName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed, as it is when applied, so an all-space name can't become the extension alone.
				bOk.setEnabled(s.toString().trim().length() > 0);
			}
		});
		
		// Asks for the soft keyboard to open with the dialog, so the preselected name can be typed
		// over at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
}
