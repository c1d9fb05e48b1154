/*
 * Drives the recordings list screen under Robolectric. Each test points the storage-folder
 * preference at a temporary folder holding three fake MP3 files with chosen size, modification
 * time and playback length, starts the activity, then acts through the list's click and long-press
 * listeners and the action-mode callback. Every helper idles the main looper after acting, so
 * posted work and list redraws have run before anything is asserted. Preferences outlive one start
 * within a test, which is how the tests check that the sort order, closed panels and chosen folder
 * are remembered.
 */
package yuku.perekammp3.ac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import app.core.PrefUtil;
import yuku.mp3recorder.lite.R;
import yuku.perekammp3.App;
import yuku.perekammp3.storage.Prefkey;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {
	/**
	 * Gives each test fresh folders that are removed afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File dir, a, b, c;

	@Before public void setUp() throws Exception {
		dir = tmp.newFolder("rec");
		// Set before any start() so the listing comes from this folder; tests that switch folders
		// call it again before the next start.
		setDir(dir);
		// Orders 1 to 3 make c the newest and a the oldest; sizes 1000, 2048 and 4096 give the
		// size order b, a, c; lengths are 65 s, 5 s and 12 s.
		a = rec("recording-20200101-101010.mp3", 1, 2048, 65000);
		b = rec("Meeting.MP3", 2, 1000, 5000);
		c = rec("c talk.mp3", 3, 4096, 12000); // newest
	}

	static void setDir(File d) {
		PrefUtil.putString(App.context.getString(R.string.pref_storageDir_key), d.getAbsolutePath());
	}

	/**
	 * The content is only zero bytes; the modification time is a fixed base plus order minutes,
	 * e.g. order 3 adds 180000 ms. Registering MediaInfo with the path lets the shadow media
	 * player report ms as the length without decoding anything, with no preparation delay.
	 */
	File rec(String name, int order, int size, int ms) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), new byte[size]);
		f.setLastModified(1600000000000L + order * 60000L);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new MediaInfo(ms, 0));
		return f;
	}

	/**
	 * Runs everything already queued on the main looper.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setup() takes the activity through create, start, resume and visible; the idle then lets
	 * work posted during startup finish.
	 */
	static PlaybackActivity start() {
		PlaybackActivity ac = Robolectric.buildActivity(PlaybackActivity.class, new Intent(App.context, PlaybackActivity.class)).setup().get();
		idle();
		return ac;
	}

	static List<File> files(PlaybackActivity ac) {
		List<File> res = new ArrayList<File>();
		for (PlaybackActivity.Entry e: ac.adapter.recordings) res.add(e.file);
		return res;
	}

	/**
	 * getChildAt counts the laid-out children, which match adapter positions only while the list
	 * is not scrolled.
	 */
	static View row(PlaybackActivity ac, int pos) {
		idle();
		return ac.lsRecordings.getChildAt(pos);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void tap(PlaybackActivity ac, int pos) {
		ac.lsRecordings.performItemClick(row(ac, pos), pos, pos);
		idle();
	}

	/**
	 * Calls the long-click listener directly; a long press is what opens action mode in these
	 * tests.
	 */
	static void press(PlaybackActivity ac, int pos) {
		ac.lsRecordings.getOnItemLongClickListener().onItemLongClick(ac.lsRecordings, row(ac, pos), pos, pos);
		idle();
	}

	/**
	 * The action-mode menu belongs to ActionBarSherlock, so its items are that library's MenuItem
	 * type.
	 */
	static com.actionbarsherlock.view.MenuItem item(PlaybackActivity ac, int id) {
		return ac.actionMode.getMenu().findItem(id);
	}

	static void act(PlaybackActivity ac, int id) {
		ac.actionModeCallback.onActionItemClicked(ac.actionMode, item(ac, id));
		idle();
	}

	/**
	 * Returns the dialog so the caller can still read its message after confirming.
	 */
	static AlertDialog okLatest() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return d;
	}

	@Test public void listsMp3sNewestFirstWithDetailsElseTheEmptyOrUnavailableMessage() throws Exception {
		// A name starting with "._" and a non-MP3 file must both be left out of the list.
		new File(dir, "._c talk.mp3").createNewFile();
		new File(dir, "notes.txt").createNewFile();
		PlaybackActivity ac = start();
		assertEquals(Arrays.asList(c, b, a), files(ac));
		assertEquals(dir.getAbsolutePath(), ac.getSupportActionBar().getSubtitle());

		// DurationTask fills in the durations in the background
		ac.durationTask.join(5000);
		// Once the task is done the player it used has been released, which the shadow reports as
		// END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ac.durationTask.mp).getState());
		View named = row(ac, 0), stamped = row(ac, 2);
		// This name carries no date stamp, so the row shows the file name in the date field; 4096
		// bytes shows as 4 KB and 12000 ms as 00:12.
		assertEquals("c talk.mp3", text(named, R.id.lDate));
		assertEquals("00:12", text(named, R.id.lDuration));
		assertEquals("4 " + ac.getString(R.string.size_kb), text(named, R.id.lSize));
		// The expected date and time come from the file's modification time, not from the stamp in
		// its name.
		Date date = new Date(a.lastModified());
		assertEquals(DateFormat.getLongDateFormat(ac).format(date), text(stamped, R.id.lDate));
		assertEquals(ac.getString(R.string.at_time, DateFormat.getTimeFormat(ac).format(date)), text(stamped, R.id.lTime));
		assertEquals("01:05", text(stamped, R.id.lDuration));

		// An existing but empty folder hides the list and shows a message naming the folder.
		File empty = tmp.newFolder("empty");
		setDir(empty);
		ac = start();
		assertEquals(View.GONE, ac.lsRecordings.getVisibility());
		assertEquals(ac.getString(R.string.no_recordings_yet_in_dir, empty.getAbsolutePath()), ac.lNoRecordings.getText().toString());

		// A path beneath a plain file can never be a folder, which gives the not-available
		// message.
		File unreadable = new File(tmp.newFile("plain"), "sub");
		setDir(unreadable);
		ac = start();
		assertEquals(ac.getString(R.string.chosen_folder_dir_is_not_available, unreadable.getAbsolutePath()), ac.lNoRecordings.getText().toString());
	}

	@Test public void sortMenuSortsAndIsRemembered() {
		PlaybackActivity ac = start();
		// Name descending gives a, b, c only if case is ignored: "recording", "Meeting", "c talk".
		assertTrue(shadowOf(ac).clickMenuItem(R.id.menuSortOptionNameDesc));
		assertEquals(Arrays.asList(a, b, c), files(ac));
		shadowOf(ac).clickMenuItem(R.id.menuSortOptionSizeAsc);
		// Sizes ascending 1000, 2048, 4096 give b, a, c; the choice is stored as "sizeAsc" and a
		// fresh start reads it back.
		assertEquals(Arrays.asList(b, a, c), files(ac));
		assertEquals("sizeAsc", PrefUtil.getString(Prefkey.list_sortby));
		assertEquals(Arrays.asList(b, a, c), files(start()));
	}

	@Test public void tapPlaysTheRowButtonPausesAndResumesAndTheSeekBarSeeks() {
		PlaybackActivity ac = start();
		tap(ac, 1);
		assertEquals(DataSource.toDataSource(b.getAbsolutePath()), shadowOf(ac.player).getDataSource());
		assertTrue(ac.player.isPlaying());
		// A 5000 ms track gets 50 steps, so each step is 100 ms.
		assertEquals(50, ac.seekbar.getMax());
		assertFalse(ac.bPlay.isShown() || ac.bStop.isShown()); // the bar's own buttons do nothing

		View button = row(ac, 1).findViewById(R.id.bPlay);
		assertEquals(View.VISIBLE, button.getVisibility());
		// Only the playing row shows its play button; other rows keep the space with INVISIBLE.
		assertEquals(View.INVISIBLE, row(ac, 0).findViewById(R.id.bPlay).getVisibility());
		button.performClick();
		assertFalse(ac.player.isPlaying());
		button.performClick();
		assertTrue(ac.player.isPlaying());

		// The three calls imitate a drag: the label follows the thumb at once, but the player
		// seeks only when tracking stops, here 30 steps × 100 ms = 3000 ms.
		ac.seekbar_seekBarChange.onStartTrackingTouch(ac.seekbar);
		ac.seekbar_seekBarChange.onProgressChanged(ac.seekbar, 30, true);
		assertEquals("00:03", ac.lPosition.getText().toString());
		ac.seekbar_seekBarChange.onStopTrackingTouch(ac.seekbar);
		idle();
		assertEquals(3000, ac.player.getCurrentPosition());
	}

	@Test public void withoutSingleTapPlayATapOpensTheIconMenuAndASelectionPlaysInTurn() {
		// With single-click play off, a tap opens the item menu dialog instead of creating a
		// player.
		PreferenceManager.getDefaultSharedPreferences(App.context).edit().putBoolean(App.context.getString(R.string.pref_singleClickPlay_key), false).commit();
		PlaybackActivity ac = start();
		tap(ac, 0);
		assertNull(ac.player);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertSame(ac.contextMenu.dialog, menu);
		assertEquals(ac.getString(R.string.menu_play), ((TextView) menu.getListView().getChildAt(0)).getText().toString());
		shadowOf(menu).clickOnItem(0);
		assertEquals(c, ac.playing.file);

		// With a selected first and then b, Play starts at b; each simulated track end moves on to
		// a and then stops with nothing playing.
		press(ac, 2);
		tap(ac, 1);
		act(ac, R.id.menuPlay);
		assertEquals(b, ac.playing.file);
		shadowOf(ac.player).invokeCompletionListener();
		assertEquals(a, ac.playing.file);
		shadowOf(ac.player).invokeCompletionListener();
		assertNull(ac.playing);
	}

	@Test public void longPressStartsActionModeCountingTheSelectionAndRenamesOnlyOne() {
		PlaybackActivity ac = start();
		press(ac, 0);
		// With one row selected, Rename and Open with are offered; with two they are hidden, and
		// tapping row 1 again deselects it.
		assertTrue(item(ac, R.id.menuRename).isVisible() && item(ac, R.id.menuOpenWith).isVisible());
		tap(ac, 1);
		assertEquals(ac.getResources().getQuantityString(R.plurals.recordings_selected, 2, 2), ac.actionMode.getTitle().toString());
		assertFalse(item(ac, R.id.menuRename).isVisible() || item(ac, R.id.menuOpenWith).isVisible());
		tap(ac, 1);
		assertTrue(item(ac, R.id.menuRename).isVisible());

		// The typed name gets the .mp3 extension, the action mode ends and the old file is gone.
		act(ac, R.id.menuRename);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tNewName)).setText("Interview");
		okLatest();
		assertNull(ac.actionMode);
		assertEquals(new File(dir, "Interview.mp3"), ac.adapter.getItem(0).file);
		assertFalse(c.exists());
	}

	@Test public void deleteAsksThenRemovesOneOrMany() {
		PlaybackActivity ac = start();
		press(ac, 0);
		// The file stays until the confirmation is accepted.
		act(ac, R.id.menuDelete);
		assertTrue(c.exists());
		okLatest();
		assertFalse(c.exists());
		assertEquals(Arrays.asList(b, a), files(ac));

		press(ac, 0);
		tap(ac, 1);
		act(ac, R.id.menuDelete);
		AlertDialog ask = okLatest();
		assertEquals(ac.getResources().getQuantityString(R.plurals.are_you_sure_you_want_to_delete_n_items, 2, 2), shadowOf(ask).getMessage().toString());
		assertFalse(a.exists() || b.exists());
		// After both deletions all three files are gone from the adapter.
		assertEquals(0, ac.adapter.getCount());
	}

	@Test public void shareGoesThroughTheDefaultsScreenToTheChosenApp() throws Exception {
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addAction(Intent.ACTION_SEND_MULTIPLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("audio/*");
		shadowOf(App.context.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(App.context.getPackageManager()).addIntentFilterForActivity(mail, filter);
		PrefUtil.putString(Prefkey.email_default_subject, "Minutes");
		PrefUtil.putString(Prefkey.email_default_to, "boss@example.com");

		PlaybackActivity ac = start();
		press(ac, 0);
		act(ac, R.id.menuShare);
		ShadowActivity.IntentForResult share = shadowOf(ac).getNextStartedActivityForResult();
		assertEquals(ShareActivityWithDefaults.class.getName(), share.intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(ShareActivityWithDefaults.class, share.intent).setup().get();
		// The app list is the first child of the screen's content view.
		ListView apps = (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(apps).performItemClick(0);
		shadowOf(ac).receiveResult(share.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		Intent chosen = shadowOf(ac).getNextStartedActivity();
		assertEquals(mail, chosen.getComponent());
		assertEquals(Intent.ACTION_SEND, chosen.getAction());
		assertEquals(Uri.fromFile(c), chosen.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Minutes", chosen.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] {"boss@example.com"}, chosen.getStringArrayExtra(Intent.EXTRA_EMAIL));

		press(ac, 0);
		tap(ac, 1);
		act(ac, R.id.menuShare);
		// With two files the wrapped intent in EXTRA_INTENT becomes SEND_MULTIPLE with both
		// streams, c then b.
		Intent several = shadowOf(ac).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(c), Uri.fromFile(b)), several.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test public void openWithSendsActionView() {
		PlaybackActivity ac = start();
		press(ac, 1);
		act(ac, R.id.menuOpenWith);
		// Row 1 is b; the started intent wraps an ACTION_VIEW intent typed audio/mpeg in
		// EXTRA_INTENT.
		Intent view = shadowOf(ac).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(b), view.getData());
		assertEquals("audio/mpeg", view.getType());
	}

	@Test public void phoneOutputPanelClosesForGood() {
		PlaybackActivity ac = start();
		assertEquals(View.VISIBLE, ac.panelWarningPhoneOutput.getVisibility());
		ac.bClose_phoneOutput.performClick();
		// Two seconds of looper time let the hiding finish; the closed state is stored, so a new
		// start keeps the panel hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, ac.panelWarningPhoneOutput.getVisibility());
		assertEquals(View.GONE, start().panelWarningPhoneOutput.getVisibility());
	}

	@Test public void ratePanelNeedsFifteenLaunchesAndThreeHoursAndClosesForGood() {
		// trs at 15 and trc at 10800000 ms, three hours, are the lowest values that show the
		// panel: 14 or 10799999 hide it.
		PrefUtil.putInt(Prefkey.trs, 15);
		PrefUtil.putLong(Prefkey.trc, 10800000L);
		assertEquals(View.GONE, start().panelWarningRateApp.getVisibility()); // the phone-output panel comes first
		// The rate panel can appear only once the phone-output panel is switched off.
		PrefUtil.putBoolean(Prefkey.peringatkanSuaraOutputJelek, false);
		PlaybackActivity ac = start();
		assertEquals(View.VISIBLE, ac.panelWarningRateApp.getVisibility());
		assertEquals(ac.getString(R.string.rateapp_prompt, ac.getString(R.string.app_name_branding)), ac.lWarning.getText().toString());

		PrefUtil.putInt(Prefkey.trs, 14);
		assertEquals(View.GONE, start().panelWarningRateApp.getVisibility());
		PrefUtil.putInt(Prefkey.trs, 15);
		PrefUtil.putLong(Prefkey.trc, 10799999L);
		assertEquals(View.GONE, start().panelWarningRateApp.getVisibility());

		PrefUtil.putLong(Prefkey.trc, 10800000L);
		ac.bClose_rateApp.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, ac.panelWarningRateApp.getVisibility());
		assertEquals(View.GONE, start().panelWarningRateApp.getVisibility());
	}

	/**
	 * A ringing call pauses playback and its end resumes it, but only when the pause came from the
	 * call.
	 */
	@Test public void aRingingCallPausesWhatPlaysAndItsEndResumesIt() {
		PlaybackActivity ac = start();
		tap(ac, 0);
		org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf((TelephonyManager) ac.getSystemService(Activity.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertFalse(ac.player.isPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertTrue(ac.player.isPlaying());

		// paused by hand, the call's end leaves it paused
		row(ac, 0).findViewById(R.id.bPlay).performClick();
		// Both state changes are queued before a single idle.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertFalse(ac.player.isPlaying());
	}
}
