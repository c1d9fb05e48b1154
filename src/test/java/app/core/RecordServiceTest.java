/*
 * Exercises RecordService through RecordRig, in a temporary folder reporting 100000 free blocks.
 * The tone source gives out samples only as the test feeds them, so each test knows exactly how
 * many samples were read. From that it checks counts, display broadcasts, notifications and the
 * MP3 frames written. The tests cover pause and resume, call-state pausing, the trial and
 * free-space stops, and start and read errors.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioRecord;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.U;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.ErrorCodes;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	RecordRig rig;
	RecordService service;
	File file;

	@Before public void setUp() throws Exception {
		rig = new RecordRig(tmp.getRoot(), 100000);
		service = rig.service;
		file = new File(tmp.getRoot(), "a.mp3");
	}

	/**
	 * Joins the action titles with spaces, so Pause and Stop give "Pause Stop".
	 */
	String actions(Notification n) {
		StringBuilder sb = new StringBuilder();
		for (Notification.Action a : n.actions) sb.append(a.title).append(' ');
		return sb.toString().trim();
	}

	@Test public void recordPauseResumeStopWritesOnlyTheSamplesTakenWhileNotPausedWithTheGainClamped() throws Exception {
		RecordSettings settings = RecordRig.settings(file);
		settings.gainMult = 8;
		assertEquals(0, service.start(settings));
		assertTrue(service.session.active);
		assertEquals("Pause Stop", actions(shadowOf(service).getLastForegroundNotification()));
		// 44100 samples at 44100 Hz make one second, the duration checked after pausing.
		rig.tone.feed(44100);

		assertEquals(0, service.pause(true));
		assertFalse(service.session.active);
		RecordRig.idle();
		assertTrue(rig.display.bPause_on);
		assertEquals(1, rig.display.durationInSeconds);
		assertEquals(32768, rig.display.peak); // the tone times 8, clamped to -32768
		assertEquals("Resume Stop", actions(shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(RecordService.NOTIFICATION_ID)));
		rig.tone.feed(88200);

		assertEquals(0, service.pause(false));
		rig.tone.feed(22050);
		// Samples fed while paused are read but not counted: 44100 + 22050 = 66150, leaving out
		// the 88200.
		assertEquals(66150, service.getStatus().sampleDibaca);

		assertEquals(0, service.stop());
		assertNull(service.session);
		assertTrue(shadowOf(service).isForegroundStopped());
		int frames = RecordRig.frames(file);
		// An MPEG-1 Layer III frame holds 1152 samples; 66150 / 1152 is about 57.4 frames, with
		// three frames of slack either way.
		assertTrue("frames " + frames, Math.abs(frames * 1152 - 66150) <= 3 * 1152);
		assertEquals(1500, PrefUtil.getLong(Prefkey.trc));
		assertEquals(file.getPath(), service.getStatus().filename);
		assertEquals(file.length(), service.getStatus().ukuranOutput);
		RecordRig.idle();
		assertTrue(rig.display.bRecord_ev);
		assertFalse(rig.display.bStop_enabled);
	}

	@Test public void aPhoneCallPausesAndItsEndResumes() throws Exception {
		service.start(RecordRig.settings(file));
		shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(service.session.active);
		shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(service.session.active);
		service.stop();
	}

	@Test public void theTrialAndFreeSpaceLimitsStopTheRecordingWithTheirMessage() throws Exception {
		RecordSettings settings = RecordRig.settings(file);
		settings.maxTrialRecordSeconds = 1;
		service.start(settings);
		// give does not wait: two seconds of samples are offered, and the one-second trial limit
		// must stop after 44100.
		rig.tone.give(88200);
		rig.awaitStopped();
		assertEquals(44100, service.getStatus().sampleDibaca);
		assertTrue(Math.abs(RecordRig.frames(file) * 1152 - 44100) <= 3 * 1152);
		assertEquals(service.getString(R.string.trial_limit_reached, 0), rig.display.dialogMessage);
		int nonce = rig.display.dialogNonce;

		File low = tmp.newFolder("low");
		// Only 100 free blocks lie far below the 10 MB minSpaceMb, so start returns 0 and the
		// session then stops on that limit.
		org.robolectric.shadows.ShadowStatFs.registerStats(low, 1000, 100, 100);
		assertEquals(0, service.start(RecordRig.settings(new File(low, "b.mp3"))));
		rig.awaitStopped();
		assertEquals(service.getString(R.string.free_space_limit_reached, 10), rig.display.dialogMessage);
		assertNotEquals(nonce, rig.display.dialogNonce);
	}

	@Test public void startErrorsReturnTheirCodeAndLeaveNoSession() throws Exception {
		RecordSettings settings = RecordRig.settings(file);
		// A rate of 2 fails the buffer-size query with -2, which is carried in the code; 1000000
		// passes it but fails in the AudioRecord constructor.
		settings.samplerate = 2;
		assertEquals(U.errorCode(ErrorCodes.ERROR_minBufferSize, -2), service.start(settings));
		settings.samplerate = 1000000;
		assertEquals(U.errorCode(ErrorCodes.ERROR_audioRecord_ctor_illegalArgument, 0), service.start(settings));
		settings = RecordRig.settings(new File(tmp.getRoot(), "missing/c.mp3"));
		assertEquals(U.errorCode(ErrorCodes.ERROR_init_ioException, 0), service.start(settings));
		assertNull(service.session);

		// With every read failing, start still returns 0, but the session ends and the dialog
		// shows the read code in hex.
		rig.tone.error = AudioRecord.ERROR_INVALID_OPERATION;
		assertEquals(0, service.start(RecordRig.settings(file)));
		rig.awaitStopped();
		assertEquals(service.getString(R.string.error_code, Long.toHexString(U.errorCode(ErrorCodes.ERROR_read, -3))), rig.display.dialogMessage);
	}
}
