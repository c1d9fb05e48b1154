/*
 * Tests the recordings list on a temporary storage folder. The folder holds two mp3 files with
 * fixed modification times and durations registered with ShadowMediaPlayer, and one text file that
 * must not be listed. setUp builds and shows the activity and runs the main looper. The tests then
 * use its list, its player, its seek bar and its long-press menu, covering order, durations,
 * playback, an unreadable file and cleanup on close.
 */
package yuku.perekammp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.core.PrefUtil;
import yuku.mp3recorder.lite.R;
import yuku.perekammp3.storage.Prefkey;

@RunWith(RobolectricTestRunner.class)
public class DaftarActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The two recordings: the older one, then the newer one, one minute apart.
	 */
	File old, memo;
	ActivityController<DaftarActivity> controller;
	DaftarActivity ac;

	/**
	 * Creates an empty file, dates it base + order minutes so a higher order is newer, and
	 * registers its duration in milliseconds so the shadow player reports it.
	 */
	File rec(String name, int order, int ms) throws Exception {
		File f = tmp.newFile(name);
		f.setLastModified(1600000000000L + order * 60000L);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
		return f;
	}

	@Before public void setUp() throws Exception {
		PrefUtil.putString(App.context.getString(R.string.pref_storageDir_key), tmp.getRoot().getAbsolutePath());
		// 65000 ms shows as 01:05; Memo's 5000 ms shows as 00:05.
		old = rec("recording-20200101-101010.mp3", 1, 65000);
		memo = rec("Memo.mp3", 2, 5000);
		tmp.newFile("notes.txt");
		controller = Robolectric.buildActivity(DaftarActivity.class, new Intent(App.context, DaftarActivity.class)).setup();
		ac = controller.get();
		// Runs the work the activity posted to the main thread while it was set up.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so the row views show what the adapter last produced.
	 */
	String text(int pos, int id) {
		idle();
		return ((TextView) ac.lsRekaman.getChildAt(pos).findViewById(id)).getText().toString();
	}

	@Test public void listsTheRecordingsNewestFirstWithTheirDurations() throws Exception {
		// the phone-output warning, not shown again once ticked
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) warning.findViewById(R.id.cJanganUlang)).setChecked(true);
		// Ticking the box before confirming stores false, so the warning is not shown again.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(PrefUtil.getBoolean(Prefkey.peringatkanSuaraOutputJelek, true));

		assertEquals(2, ac.adapter.getCount());
		// The newer file, Memo.mp3, comes first.
		assertEquals("Memo.mp3", text(0, R.id.lTanggal));
		// the durations come from a background thread
		for (int i = 0; i < 500 && !text(1, R.id.lDurasi).equals("01:05"); i++) Thread.sleep(10);
		assertEquals("01:05", text(1, R.id.lDurasi));
		assertEquals("00:05", text(0, R.id.lDurasi));
	}

	@Test public void aTapPlaysTheRowButtonPausesAndTheIconMenuPlaysToo() {
		// Row 1 is the older recording, so the player must take its path.
		ac.lsRekaman.performItemClick(ac.lsRekaman.getChildAt(1), 1, 1);
		assertEquals(DataSource.toDataSource(old.getAbsolutePath()), shadowOf(ac.player).getDataSource());
		assertTrue(ac.player.isPlaying());
		// The seek bar counts seconds: 65000 ms gives a maximum of 65.
		assertEquals(65, ac.geseran.getMax());
		assertFalse(ac.bPlay.isShown() || ac.bStop.isShown()); // the bar's own buttons do nothing
		idle();
		// The row's own play button, not the activity's bPlay; clicking it while playing pauses.
		View button = ac.lsRekaman.getChildAt(1).findViewById(R.id.bPlay);
		button.performClick();
		assertFalse(ac.player.isPlaying());

		// The long-press listener is called directly on row 0, Memo.mp3.
		ac.lsRekaman.getOnItemLongClickListener().onItemLongClick(ac.lsRekaman, ac.lsRekaman.getChildAt(0), 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertSame(ac.cm.dialog, menu);
		// The first menu item plays the file.
		shadowOf(menu).clickOnItem(0);
		assertEquals(DataSource.toDataSource(memo.getAbsolutePath()), shadowOf(ac.player).getDataSource());
		assertTrue(ac.player.isPlaying());
	}

	@Test public void aFileThatCannotBeReadShowsTheErrorAndPlaysNothing() {
		// Setting Memo's data source now throws, with this message.
		ShadowMediaPlayer.addException(DataSource.toDataSource(memo.getAbsolutePath()), new IOException("unreadable"));
		shadowOf(ac.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // throws, as a device's player does
		ac.lsRekaman.performItemClick(ac.lsRekaman.getChildAt(0), 0, 0);
		// The exception's message is shown as the toast text.
		assertEquals("unreadable", ShadowToast.getTextOfLatestToast());
		assertFalse(ac.player.isPlaying());
	}

	@Test public void closingTheListStopsThePositionUpdates() {
		controller.pause().stop().destroy();
		// No position-update runnable may stay queued on the handler once the activity is
		// destroyed.
		assertFalse(ac.handler.hasCallbacks(ac.updatePosisi));
	}
}
