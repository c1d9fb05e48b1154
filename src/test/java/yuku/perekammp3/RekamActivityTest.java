/*
 * Drives the main recording screen against a real RecordService that setUp creates and binds, so
 * the activity's bindService reaches it. A fake microphone, a ShadowAudioRecord source, hands out
 * samples at amplitude 10000 from the shared budget and blocks while the budget is empty. Tests
 * therefore control exactly how much audio is recorded, for example 3 × 44100 samples for three
 * seconds. StatFs figures are registered for the recording folder so free space can be shown.
 * waitFor alternates real sleeps, which let the recorder thread run, with main-looper time steps,
 * which let the service's display ticks run.
 */
package yuku.perekammp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.core.PrefUtil;
import app.core.RecordService;
import yuku.mp3recorder.lite.R;
import yuku.perekammp3.ac.PlaybackActivity;
import yuku.perekammp3.ac.RenamePopupActivity;
import yuku.perekammp3.ac.SettingsV11Activity;
import yuku.perekammp3.ac.WifiServerActivity;
import yuku.perekammp3.br.RecordingOperationReceiver;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.storage.Prefkey;

@RunWith(RobolectricTestRunner.class)
public class RekamActivityTest {
	/** Samples the microphone still gives, all at amplitude 10000; then reads wait for more. */
	final AtomicInteger budget = new AtomicInteger();
	/**
	 * The one service instance both the activity and the tests use; tearDown stops any session
	 * still running.
	 */
	RecordService service;

	@Before public void setUp() {
		ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
				// Like a device read, this waits while no samples are left but recording goes on,
				// and returns as soon as the test adds samples or recording stops.
				while (budget.get() == 0 && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					try {
						Thread.sleep(2);
					} catch (InterruptedException e) {
						// An interrupted read returns no samples.
						return 0;
					}
				}
				// Hands out at most what was asked: a 4096-sample request against a budget of 1000
				// returns 1000 and leaves 0.
				int n = Math.min(size, budget.get());
				budget.addAndGet(-n);
				Arrays.fill(audioData, offset, offset + n, (short) 10000);
				return n;
			}
		});
		// 2,000,000 blocks in total, 1,000,000 of them free and available.
		ShadowStatFs.registerStats(U.getRecordingDir(), 2000000, 1000000, 1000000);
		// Drops any feedback sender an earlier test left in App.
		ReflectionHelpers.setStaticField(App.class, "feedbackSender", null);
		service = Robolectric.buildService(RecordService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(App.context, RecordService.class), service.onBind(null));
	}

	@After public void tearDown() {
		// Stops a recording a test left running, so the next test starts with no session.
		if (service.session != null) service.stop();
	}

	/** Runs the main looper, moving the clock by tickMs each time (the service's display ticks), until the condition holds. */
	static void waitFor(int tickMs, BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds: a 10 ms real sleep for the recorder thread, then the main looper
		// advanced by tickMs.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tickMs));
		}
		assertTrue(condition.getAsBoolean());
	}

	RekamActivity launch(Intent intent) {
		RekamActivity activity = Robolectric.buildActivity(RekamActivity.class, intent).setup().get();
		// Idling delivers the bind, so the activity is connected to the service when this returns.
		shadowOf(Looper.getMainLooper()).idle(); // bound
		return activity;
	}

	static String text(RekamActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int pauseImage(RekamActivity a) {
		// The resource id the pause button's drawable was created from; it tells the paused image
		// from the unpaused one.
		return shadowOf(a.bPause.getDrawable()).getCreatedFromResId();
	}

	@Test public void recordsPausesResumesAndStopsShowingTheServiceDisplay() throws Exception {
		final RekamActivity a = launch(App.context.getPackageManager().getLaunchIntentForPackage(App.context.getPackageName()));
		assertEquals("MP3 Recorder Lite", a.getSupportActionBar().getTitle().toString());
		assertFalse(a.bStop.isEnabled()); // nothing records yet
		// 3 × 44100 = 132300 samples, which the display shows as 00:03.
		budget.set(3 * 44100);
		a.bRecord.performClick();
		assertNotNull(service.session);
		// The meter's current level matches the fake amplitude of 10000.
		waitFor(200, () -> text(a, R.id.lDuration).equals("00:03") && !text(a, R.id.lOutputSize).startsWith("0 ") && ReflectionHelpers.<Integer>getField(a.meter, "current") == 10000);
		assertEquals(View.GONE, a.bRecord.getVisibility());
		assertTrue(a.bPause.isShown() && a.bStop.isEnabled());
		assertEquals(R.drawable.btn_pause_off, pauseImage(a));
		final String filename = service.getStatus().filename;
		assertEquals(new File(filename).getName(), text(a, R.id.lFilename));
		assertTrue(text(a, R.id.lFreeSpace).startsWith("Free: "));

		a.bPause.performClick();
		budget.set(44100); // heard while paused, not recorded
		// The paused reader uses up all 44100 samples without adding to the recording, and the
		// session is marked inactive.
		waitFor(200, () -> budget.get() == 0 && pauseImage(a) == R.drawable.btn_pause_on);
		assertFalse(service.session.active);

		a.bPause.performClick();
		budget.set(44100);
		// 3 s before the pause plus 1 s after it makes 00:04; the second heard while paused does
		// not count.
		waitFor(200, () -> text(a, R.id.lDuration).equals("00:04") && pauseImage(a) == R.drawable.btn_pause_off);

		a.bStop.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(service.session);
		assertTrue(a.bRecord.isShown() && a.bRecord.isEnabled());
		assertFalse(a.bPause.isShown() || a.bStop.isEnabled());
		assertTrue(new File(filename).length() > 1000);
		// A normal stop shows no error dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test public void aFailedStartShowsItsErrorCode() throws Exception {
		// A plain file set as the storage folder, so starting to record fails.
		File notADir = File.createTempFile("rec", ".txt");
		PrefUtil.putString(App.context.getString(R.string.pref_storageDir_key), notADir.getPath());
		RekamActivity a = launch(new Intent(App.context, RekamActivity.class));
		a.bRecord.performClick();
		assertNull(service.session);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows the code the failed start produced.
		assertEquals("Error code: 0x6300000000", shadowOf(dialog).getMessage().toString());
	}

	@Test public void originalActionStopStopsOnceBoundAndPromptsForTheName() throws Exception {
		// commit writes at once, so the name prompt is on before recording starts.
		PreferenceManager.getDefaultSharedPreferences(App.context).edit().putBoolean(App.context.getString(R.string.pref_promptName_key), true).commit();
		budget.set(44100);
		// Recording starts straight on the service, before any activity exists; 0 means it
		// started.
		assertEquals(0, service.start(S.buildRecordSettingsFromPreferences()));
		String filename = service.getStatus().filename;

		// The STOP extra takes effect once the activity is bound: recording stops and the rename
		// screen opens for that file.
		RekamActivity a = launch(new Intent(App.context, RekamActivity.class).putExtra(RecordingOperationReceiver.EXTRA_originalAction, RecordingOperationReceiver.ACTION_STOP));
		assertNull(service.session);
		Intent rename = shadowOf(a).getNextStartedActivity();
		assertEquals(RenamePopupActivity.class.getName(), rename.getComponent().getClassName());
		assertEquals(filename, rename.getStringExtra("filename"));

		// a STOP while nothing records stops nothing, so it asks for no name
		a.onNewIntent(new Intent(App.context, RekamActivity.class).putExtra(RecordingOperationReceiver.EXTRA_originalAction, RecordingOperationReceiver.ACTION_STOP));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** The options menu as the window has the activity make and prepare it. */
	static android.view.Menu optionsMenu(RekamActivity a) {
		// Calls the same two hooks the window calls; both must return true for the menu to show.
		RoboMenu menu = new RoboMenu(a);
		assertTrue(a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertTrue(a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu));
		return menu;
	}

	@Test public void theMenuStartsEachScreenAndShowsBuyOnlyWhenAppConfigSays() {
		RekamActivity a = launch(new Intent(App.context, RekamActivity.class));
		// The Wi-Fi screen's class is taken from its own createIntent.
		String[] expected = {PlaybackActivity.class.getName(), SettingsV11Activity.class.getName(), WifiServerActivity.createIntent().getComponent().getClassName()};
		int[] items = {R.id.menuRecordings, R.id.menuSettings, R.id.menuWifiTransfer};
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(a).clickMenuItem(items[i]));
			assertEquals(expected[i], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(a).clickMenuItem(R.id.menuAbout);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(a).clickMenuItem(R.id.menuBuy);
		// Buy opens a market link for the full edition's package.
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("market://details?id=" + S.PACKAGENAME_full));

		assertTrue(optionsMenu(a).findItem(R.id.menuBuy).isVisible());
		// AppConfig.get() is shared, so the flag is put back in finally and later tests still see
		// true.
		AppConfig.get().menu_buy = false;
		try {
			assertFalse(optionsMenu(a).findItem(R.id.menuBuy).isVisible());
		} finally {
			AppConfig.get().menu_buy = true;
		}
	}

	@Test public void aNotPassedCalibrationOpensKalibrasiWhichStoresThePassedRate() throws Exception {
		// 0 means calibration not passed, so launching opens KalibrasiActivity.
		PrefUtil.putInt(Prefkey.lulus_samplerate, 0);
		// An endless budget, so the fake microphone never runs dry during calibration.
		budget.set(Integer.MAX_VALUE);
		RekamActivity a = launch(new Intent(App.context, RekamActivity.class));
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(KalibrasiActivity.class.getName(), intent.getComponent().getClassName());

		KalibrasiActivity k = Robolectric.buildActivity(KalibrasiActivity.class, intent).setup().get();
		// A tick of 0 runs only the tasks already due on the main looper, without moving its
		// clock.
		waitFor(0, () -> k.bLanjut.isEnabled());
		assertEquals(App.context.getString(R.string.passed_bold), k.lHasil.getText().toString());
		k.bLanjut.performClick();
		// The passed rate, 44100, is stored along with the flag that recording passed.
		assertEquals(44100, PrefUtil.getInt(Prefkey.lulus_samplerate, 0));
		assertTrue(PrefUtil.getBoolean(Prefkey.lulus_rekam, false));
		assertTrue(k.isFinishing());
	}
}
