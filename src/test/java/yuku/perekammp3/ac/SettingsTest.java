/*
 * Exercises the settings screens in their header form (V11) and single-screen form (V7), the
 * folder chooser, the media-scan switch, gain, sample-rate probing and the device-info mail. setUp
 * gives the recording folder free-space figures and binds a real RecordService, whose instance
 * tests also drive directly. Helpers idle the main looper after each click so dialogs and
 * preference changes settle, and waitFor polls for results that arrive from background work. A
 * fake MediaStore provider stands in for the media table so scans and deletions can be counted.
 */
package yuku.perekammp3.ac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import app.core.ChooserState;
import app.core.FileChooserActivity;
import app.core.PrefUtil;
import app.core.RecordService;
import yuku.mp3recorder.lite.R;
import yuku.perekammp3.App;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.util.AppLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	File ext;
	RecordService service;

	@Before public void setUp() {
		ext = Environment.getExternalStorageDirectory();
		// Gives the recording folder block counts, total, free and available, so free-space
		// readings have values.
		ShadowStatFs.registerStats(U.getRecordingDir(), 2000000, 1000000, 1000000);
		// the settings screens bind RecordService while visible
		service = Robolectric.setupService(RecordService.class);
		// Binding to RecordService hands out this instance's binder, so screens and test share one
		// service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(App.context, RecordService.class), service.onBind(S.getRecordServiceIntent()));
	}

	static String key(int resId) {
		return App.context.getString(resId);
	}

	/**
	 * Idles first so a dialog opened by posted work already exists.
	 */
	static AlertDialog dialog() {
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void ok(DialogInterface d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void choose(ListPreference p, int index) {
		p.performClick(null);
		shadowOf(dialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Polls up to 400 times 25 ms apart, about 10 s, idling the looper between checks so
	 * main-thread callbacks from background work run; the assert uses the last check's result.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		boolean met;
		for (int i = 0; !(met = condition.getAsBoolean()) && i < 400; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(met);
	}

	/**
	 * Reads the current preferences into RecordSettings, so tests see what a recording would use,
	 * not just the stored string.
	 */
	static RecordSettings recordSettings() {
		return S.buildRecordSettingsFromPreferences();
	}

	/** Opens the header settings screen from its intent and taps the header at index. */
	static SettingsV11Activity header(int index) {
		SettingsV11Activity res = Robolectric.buildActivity(SettingsV11Activity.class, new Intent(App.context, SettingsV11Activity.class)).setup().get();
		res.onHeaderClick(res.getHeaders().get(index), index);
		ShadowLooper.idleMainLooper();
		return res;
	}

	static ActivityController<SettingsV7Activity> v7() {
		return Robolectric.buildActivity(SettingsV7Activity.class, new Intent(App.context, SettingsV7Activity.class)).setup();
	}

	/**
	 * Builds a fresh row view from the adapter, so positions that were never laid out can be read
	 * too.
	 */
	static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	@Test public void storageFolderIsPickedAndMadeInTheChooser() throws Exception {
		// The hidden folder must not be listed, and the text file is made only after the screen
		// opens, to show files are left out as well.
		new File(ext, "Music").mkdirs();
		new File(ext, ".hidden").mkdirs();
		SettingsV11Activity a = header(0);
		new File(ext, "note.txt").createNewFile();
		a.pref_storageDir.performClick(null);
		// A dialog has to be accepted before the chooser is started.
		ok(dialog());
		Intent chooserIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		FileChooserActivity c = Robolectric.buildActivity(FileChooserActivity.class, chooserIntent).setup().get();
		assertEquals(c.getString(R.string.choose_a_folder), c.getTitle().toString());
		ListView list = c.findViewById(R.id.lsTree);
		// The tree starts with only the root row; expanding it lists its visible folders in name
		// order.
		assertEquals(1, list.getCount());
		assertEquals(ext.getAbsolutePath(), row(list, 0));

		list.performItemClick(null, 0, 0); // folders only, no hidden ones
		assertEquals(Arrays.asList("Music", "Recordings"), Arrays.asList(row(list, 1), row(list, 2)));
		// Long-pressing the root opens a menu whose first item asks for a folder name; OK stays
		// disabled while the name is empty.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(dialog()).clickOnItem(0);
		AlertDialog name = dialog();
		assertFalse(name.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) shadowOf(name).getView()).setText("Voice");
		ok(name);
		assertTrue(new File(ext, "Voice").isDirectory());
		// Root plus three folders: the new one comes last.
		assertEquals(4, list.getCount());
		assertEquals("Voice", row(list, 3));

		list.performItemClick(null, 3, 3);
		c.findViewById(R.id.bOk).performClick();
		assertTrue(c.isFinishing());
		// The chooser's result is fed back by hand; the screen stores the path, shows it as
		// summary, and new recording names start there.
		shadowOf(a).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		String voice = new File(ext, "Voice").getAbsolutePath();
		assertEquals(voice, PrefUtil.getString(key(R.string.pref_storageDir_key)));
		assertEquals(voice, a.pref_storageDir.getSummary());
		assertTrue(recordSettings().filename.startsWith(voice + "/"));
	}

	/** The MediaStore audio table: id to path. */
	public static class Media extends ContentProvider {
		/**
		 * Synchronized since the test thread reads it while the code under test may write it from
		 * another thread; the TreeMap keeps ids in order.
		 */
		static final Map<Long, String> rows = Collections.synchronizedMap(new TreeMap<>());

		@Override public boolean onCreate() {
			rows.clear();
			return true;
		}

		/**
		 * Ignores the uri, selection and sort order and returns one row per stored path found
		 * among the selection args, with id, path and file name in that column order, so the
		 * projection must have three columns.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor res = new MatrixCursor(projection);
			rows.forEach((id, path) -> {
				if (Arrays.asList(args).contains(path)) res.addRow(new Object[] {id, path, new File(path).getName()});
			});
			return res;
		}

		@Override public int delete(Uri uri, String selection, String[] args) {
			// Reports 1 when the id at the end of the uri was stored, else 0.
			return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
		}

		/**
		 * Only "scan_file" is allowed. The new id is 100 above the largest stored id, or 100 when
		 * empty: with ids 1 and 2 left, a scan gets 102 and the next 202.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			assertEquals("scan_file", method);
			long id = rows.keySet().stream().max(Long::compare).orElse(0L) + 100;
			rows.put(id, arg);
			Bundle res = new Bundle();
			res.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
			return res;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Two recordings in the recording folder, one MP3 elsewhere and a text file; switching scans
	 * off must drop only the first two from the table and write .nomedia, and switching back on
	 * must remove .nomedia and rescan both.
	 */
	@Test public void mediaScanOffHidesTheRecordingsAndOnScansThem() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		File dir = U.getRecordingDir();
		String one = new File(dir, "one.mp3").getPath(), two = new File(dir, "two.MP3").getPath(), other = new File(ext, "song.mp3").getPath();
		for (String path : new String[] {one, two, other, dir + "/memo.txt"}) new File(path).createNewFile();
		Media.rows.put(1L, one);
		Media.rows.put(2L, other);
		Media.rows.put(3L, two);
		SettingsV11Activity a = header(0);

		a.pref_scanMediaEnabled.performClick(null);
		// The box stays checked until the warning is accepted.
		assertTrue(a.pref_scanMediaEnabled.isChecked()); // not before the warning is accepted
		ok(dialog());
		assertFalse(PrefUtil.getBoolean(key(R.string.pref_scanMediaEnabled_key), true));
		File nomedia = new File(dir, ".nomedia");
		waitFor(() -> Media.rows.size() == 1);
		assertEquals(other, Media.rows.get(2L));
		assertTrue(nomedia.exists());

		a.pref_scanMediaEnabled.performClick(null);
		assertTrue(PrefUtil.getBoolean(key(R.string.pref_scanMediaEnabled_key), false));
		waitFor(() -> Media.rows.size() == 3);
		assertTrue(Media.rows.containsValue(one) && Media.rows.containsValue(two));
		assertFalse(nomedia.exists());
	}

	@Test public void minSpaceAndBitrateShowAndStoreTheirChoice() {
		SettingsV7Activity a = v7().get();
		ListPreference minSpace = (ListPreference) a.findPreference(key(R.string.pref_minSpace_key));
		assertEquals("Stop recording when free space is below 10 MB", minSpace.getSummary());
		// Index 2 stores 50, and the summary repeats the chosen size.
		choose(minSpace, 2);
		assertEquals("Stop recording when free space is below 50 MB", minSpace.getSummary());
		assertEquals(50, recordSettings().minSpaceMb);

		// Robolectric's CPU_ABI is armeabi-v7a: a powerful device gets the high rates first
		ListPreference bitrate = (ListPreference) a.findPreference(key(R.string.pref_bitrate_key));
		choose(bitrate, 0);
		// Seven entries, from 320 kbps at index 0 down to 64 kbps at index 4.
		assertEquals(7, bitrate.getEntries().length);
		assertEquals("320 kbps\nHighest, large files", bitrate.getEntries()[0].toString());
		assertEquals("64 kbps\nGood for voice", bitrate.getEntries()[4].toString());
		assertEquals(320, recordSettings().bitrate);
	}

	/**
	 * Progress p stands for (p − 40) / 2 dB: 40 is 0.0 dB, 47 is +3.5 dB, 0 is −20 dB and the
	 * maximum 80 is +20 dB.
	 */
	@Test public void gainIsStoredInHalfDecibelStepsFromMinus20To20() {
		SettingsV7Activity a = v7().get();
		DialogPreference gain = (DialogPreference) a.findPreference(key(R.string.pref_gain_key));
		gain.performClick(null);
		SeekBar seekbar = gain.getDialog().findViewById(R.id.seekbar);
		TextView label = gain.getDialog().findViewById(R.id.lGain);
		assertEquals(40, seekbar.getProgress());
		assertEquals("0.0 dB", label.getText().toString());
		seekbar.setProgress(47);
		assertEquals("+3.5 dB", label.getText().toString());
		ok(gain.getDialog());
		assertEquals(3.5f, PrefUtil.getFloat(key(R.string.pref_gain_key)), 0);
		// The stored decibels reach recording as a multiplier.
		assertEquals(U.dbToMult(3.5f), recordSettings().gainMult, 0);

		gain.performClick(null);
		seekbar = gain.getDialog().findViewById(R.id.seekbar);
		assertEquals(47, seekbar.getProgress());
		assertEquals(80, seekbar.getMax()); // +20 dB
		seekbar.setProgress(0);
		ok(gain.getDialog());
		assertEquals(-20f, PrefUtil.getFloat(key(R.string.pref_gain_key)), 0);
	}

	/**
	 * Portrait applies to this screen at once and to activities built afterwards; the language
	 * applies only once the screen is paused and stopped, so the next screen shows translated
	 * titles.
	 */
	@Test public void portraitAppliesAtOnceAndLanguageWhenLeaving() {
		ActivityController<SettingsV7Activity> controller = v7();
		SettingsV7Activity a = controller.get();
		a.pref_alwaysPortrait.performClick(null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Robolectric.buildActivity(SecretActivity.class).setup().get().getRequestedOrientation());

		choose((ListPreference) a.findPreference(key(R.string.pref_language_key)), 2); // Bahasa Indonesia
		controller.pause().stop();
		assertEquals("Selalu potret", v7().get().pref_alwaysPortrait.getTitle().toString());
		controller = v7();
		choose((ListPreference) controller.get().findPreference(key(R.string.pref_language_key)), 1); // English
		controller.pause().stop();
		assertEquals("Always portrait", v7().get().pref_alwaysPortrait.getTitle().toString());
	}

	@Test public void recordDuringPhoneCallsAsksFirst() {
		SettingsV11Activity a = header(2);
		a.pref_recordDuringPhoneCalls.performClick(null);
		// The box stays unchecked until the warning is accepted.
		assertFalse(a.pref_recordDuringPhoneCalls.isChecked());
		assertEquals(key(R.string.record_during_phone_calls_warning), shadowOf(dialog()).getMessage());
		ok(dialog());
		assertTrue(PrefUtil.getBoolean(key(R.string.pref_recordDuringPhoneCalls_key), false));
	}

	@Test public void overrideSampleRateOffersTheRatesThatRecord() throws Exception {
		// Recording at 48000 Hz fails to start, so that rate must be missing from the offered
		// list; other rates deliver silence one short read per millisecond.
		ShadowAudioRecord.setSourceProvider(record -> {
			if (record.getSampleRate() == 48000) throw new IllegalArgumentException("unsupported");
			// silence, slowly, so the recording below stays short of the trial limit
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
					SystemClock.sleep(1);
					return 0;
				}
			};
		});
		SettingsV11Activity a = header(2);
		assertTrue(a.pref_overrideSampleRate.isEnabled());
		// While the service records, the setting refuses to open; after stop it confirms, shows
		// progress while rates are tried, then lists only those that worked.
		assertEquals(0, service.start(recordSettings()));
		a.pref_overrideSampleRate.performClick(null);
		assertEquals(key(R.string.you_cant_change_this_setting_while_recording), shadowOf(dialog()).getMessage());
		service.stop();

		a.pref_overrideSampleRate.performClick(null);
		ok(dialog());
		waitFor(() -> !(dialog() instanceof ProgressDialog));
		AlertDialog rates = dialog();
		assertEquals("[Default, 44 kHz, 22 kHz]", Arrays.toString(shadowOf(rates).getItems()));
		shadowOf(rates).clickOnItem(2);
		// Item 2 in [Default, 44 kHz, 22 kHz] stores 22050.
		assertEquals(22050, recordSettings().samplerate);
	}

	/**
	 * A fake native library and a log line are set up so the mail body lists the library's name,
	 * size and hash, and the zip it attaches holds the app log.
	 */
	@Test public void deviceInfoIsMailedWithTheAppLog() throws Exception {
		File libs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib");
		libs.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(libs, "liblamelib.so"))) {
			out.write("abc".getBytes());
		}
		App.context.getApplicationInfo().nativeLibraryDir = libs.getPath();
		AppLog.d("SettingsTest", "a line for the log");
		SettingsV7Activity a = v7().get();
		a.pref_sendDeviceInfo.performClick(null);
		// A one-element array lets the lambda keep the intent it found.
		Intent[] mail = {null};
		waitFor(() -> (mail[0] = shadowOf(a).getNextStartedActivity()) != null);

		assertEquals(Intent.ACTION_SEND, mail[0].getAction());
		assertArrayEquals(new String[] {"devinfo@mail.example"}, mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL));
		String body = mail[0].getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("- liblamelib.so 3 90015098\n")); // MD5 of "abc"
		// Preferences appear with their type and value; the bitrate default is stored as a String.
		assertTrue(body.contains(key(R.string.pref_bitrate_key) + " = (String) 64\n"));
		Uri zip = mail[0].getParcelableExtra(Intent.EXTRA_STREAM);
		try (ZipFile z = new ZipFile(zip.getPath())) {
			assertTrue(new String(z.getInputStream(z.getEntry("applog.txt")).readAllBytes()).contains(" D SettingsTest: a line for the log\n"));
		}
	}

	@Test public void headersOfferLabsAndAbout() {
		SettingsV11Activity a = header(3);
		// Four headers exist until the secret switch adds a fifth.
		assertEquals(4, a.getHeaders().size());
		assertEquals("Version 1.0 (1.0000000-market)", ((TextView) a.findViewById(R.id.lVersion)).getText().toString());
		assertEquals("Package: yuku.mp3recorder.lite", ((TextView) a.findViewById(R.id.lPackageName)).getText().toString());
		assertEquals("Translators\n• Bahasa Indonesia: the developers\n", ((TextView) a.findViewById(R.id.lTranslators)).getText().toString());
		a.findViewById(R.id.bSeeOtherApps).performClick();
		assertEquals("market://search?q=pub:ExampleDeveloper", shadowOf(a).getNextStartedActivity().getDataString());

		// the secret switch adds the Experimental header, whose root-folder setting offers "/" as a storage root
		PreferenceManager.getDefaultSharedPreferences(App.context).edit().putBoolean(key(R.string.pref_rahasia_enableLabs_key), true).commit();
		SettingsV11Activity labs = header(4);
		assertEquals("Experimental", labs.getHeaders().get(4).title);
		((PreferenceFragment) labs.getFragmentManager().getFragments().get(0)).findPreference(key(R.string.pref_rahasia_rootDirSelectable_key)).performClick(null);
		SettingsV11Activity recording = header(0);
		recording.pref_storageDir.performClick(null);
		ok(dialog());
		// The chooser's setup travels as the parcelable "state" extra.
		ChooserState state = shadowOf(recording).getNextStartedActivityForResult().intent.getParcelableExtra("state");
		assertEquals(Arrays.asList(ext.getAbsolutePath(), "/"), state.selectedFiles);
	}
}
