/*
 * Opens RenamePopupActivity on a file in a temporary folder and drives the RenameDialog it shows.
 * The tests cover the name field without its extension, the separate extension label, trimming,
 * refusing a name that exists, doing nothing for an unchanged name, and deleting after a
 * confirmation. A last test shows the dialog directly with a listener and checks that a delete
 * reports only onDeleted. In each popup test the activity ends up finishing.
 */
package yuku.perekammp3.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.ac.RenamePopupActivity;

/** RenameDialog as RenamePopupActivity shows it (with the delete button). */
@RunWith(RobolectricTestRunner.class)
public class RenameDialogTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File file;
	RenamePopupActivity popup;
	AlertDialog dialog;

	@Before public void setUp() throws Exception {
		// The .mp3 name lets the dialog split off the extension; "Taken.mp3" exists so that
		// entering "Taken" collides with it.
		file = tmp.newFile("recording-20200101-101010.mp3");
		tmp.newFile("Taken.mp3");
		// setup() shows the dialog, so getLatestAlertDialog returns it here.
		popup = Robolectric.buildActivity(RenamePopupActivity.class, RenamePopupActivity.createIntent(file.getAbsolutePath())).setup().get();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Types the name, presses OK, and idles the main looper so the posted rename work and any
	 * follow-up dialog run.
	 */
	void enter(String name) {
		((EditText) dialog.findViewById(R.id.tNewName)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void renameKeepsTheExtensionAndTrimsTheName() {
		assertEquals("recording-20200101-101010", ((TextView) dialog.findViewById(R.id.tNewName)).getText().toString());
		assertEquals(".mp3", ((TextView) dialog.findViewById(R.id.lExtension)).getText().toString());
		((EditText) dialog.findViewById(R.id.tNewName)).setText("   ");
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()); // it would be ".mp3"
		// Spaces on both sides are trimmed, so the file becomes Interview.mp3 in the same folder.
		enter(" Interview ");
		assertFalse(file.exists());
		assertTrue(new File(tmp.getRoot(), "Interview.mp3").exists());
		assertTrue(popup.isFinishing());
	}

	@Test public void anExistingNameIsRefused() {
		enter("Taken");
		assertTrue(file.exists());
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		// The refusal message is built from the old file name and the full colliding name
		// "Taken.mp3"; the file itself is untouched.
		assertEquals(popup.getString(R.string.failed_to_rename_filename_already_exists, file.getName(), "Taken.mp3"), shadowOf(refusal).getMessage().toString());
		assertTrue(popup.isFinishing());
	}

	@Test public void anUnchangedNameRenamesNothing() {
		// Trimming the trailing space leaves the old name, so nothing is renamed and no further
		// dialog is shown.
		enter("recording-20200101-101010 ");
		assertTrue(file.exists());
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(dialog.isShowing());
		assertTrue(popup.isFinishing());
	}

	@Test public void deleteAsksThenDeletes() {
		View delete = dialog.findViewById(R.id.bDelete);
		assertTrue(delete.isShown());
		delete.performClick();
		// The delete button opens a confirmation dialog; only its OK removes the file.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(dialog.isShowing());
		assertTrue(popup.isFinishing());
	}

	@Test public void aDeleteIsReportedAsDeletedOnly() {
		final StringBuilder told = new StringBuilder();
		// The listener records each callback in order. Only "deleted <name>" may appear, so
		// neither rename callback fires for a delete.
		RenameDialog.show(popup, file.getName(), file, true, new RenameDialog.OnRenameListener() {
			@Override public void onRename(DialogInterface d, File oldFile, File newFile) { told.append("renamed "); }
			@Override public void onNotRenamed(DialogInterface d, File oldFile, boolean isMessageParent) { told.append("not renamed "); }
			@Override public void onDeleted(DialogInterface d, File deleted) { told.append("deleted " + deleted.getName()); }
		});
		// The first lookup finds the rename dialog; after the click, the latest dialog is the
		// confirmation.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("deleted " + file.getName(), told.toString());
	}
}
