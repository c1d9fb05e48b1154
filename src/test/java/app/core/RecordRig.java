package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import yuku.perekammp3.App;
import yuku.perekammp3.br.RecordingOperationReceiver;
import yuku.perekammp3.model.RecordDisplay;
import yuku.perekammp3.model.RecordSettings;

/** Shared by the recording tests: a gated 440 Hz tone for ShadowAudioRecord, a bound RecordService, and an MP3 frame walker. */
public class RecordRig {
	public final Application app = RuntimeEnvironment.getApplication();
	public final Tone tone = new Tone();
	public final RecordService service;
	public final IBinder binder;
	public RecordDisplay display;

	public RecordRig(File dir, int freeBlocks) {
		// Every AudioRecord created reads from the same tone, which keeps the last one to check
		// its state.
		ShadowAudioRecord.setSourceProvider(ar -> { tone.ar = ar; return tone; });
		// Arguments are total, free and available blocks; total is twice the free count.
		ShadowStatFs.registerStats(dir, freeBlocks * 2, freeBlocks, freeBlocks);
		service = Robolectric.buildService(RecordService.class).create().get();
		binder = service.onBind(null);
		// Binding to RecordService answers with this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class), binder);
		App.getLbm().registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				// Keeps only the latest display sent.
				display = intent.getParcelableExtra(RecordService.EXTRA_display);
			}
		}, new IntentFilter(RecordService.ACTION_DISPLAY));
	}

	public static RecordSettings settings(File file) {
		RecordSettings s = new RecordSettings();
		s.filename = file.getPath();
		// 44100 must match the tone's rate and the rate frames() walks.
		s.samplerate = 44100;
		s.bitrate = 64;
		s.bufferSizeMult = 2;
		s.gainMult = 1f;
		s.audioSource = 1;
		s.minSpaceMb = 10;
		s.wakelockType = RecordSettings.WAKELOCKTYPE_partial;
		return s;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the StartRecordService that the receiver started for RECORD, and waits for the session it starts. */
	public void runStartRecordService() throws InterruptedException {
		Intent intent;
		// Skips other started services. With none left, the intent is null and this throws.
		do intent = shadowOf(app).getNextStartedService(); while (!intent.getComponent().getClassName().equals(RecordingOperationReceiver.StartRecordService.class.getName()));
		RecordingOperationReceiver.StartRecordService start = Robolectric.buildService(RecordingOperationReceiver.StartRecordService.class, intent).create().startCommand(0, 1).get();
		// Waits up to 300 × 10 ms, and fails early if StartRecordService stopped itself with no
		// session.
		for (int i = 0; i < 300 && service.session == null; i++) {
			Thread.sleep(10);
			assertFalse("stopped before the recording started", service.session == null && shadowOf(start).isStoppedBySelf());
			idle();
		}
		assertTrue(service.session.active);
	}

	/** Runs the main looper until the service has no session. */
	public void awaitStopped() throws InterruptedException {
		// Up to 500 × 10 ms.
		for (int i = 0; i < 500 && service.session != null; i++) {
			idle();
			Thread.sleep(10);
		}
		assertNull(service.session);
		idle();
	}

	/** Walks the file as MPEG-1 Layer III frames at 44100 Hz, failing on a bad header; returns the frame count. */
	public static int frames(File file) throws Exception {
		// MPEG-1 Layer III bit rates in kbps by header index. Index 0, free format, is rejected
		// below.
		final int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
		byte[] b = Files.readAllBytes(file.toPath());
		int n = 0, p = 0;
		while (p < b.length) {
			// Sync bits, MPEG-1 Layer III with either protection bit, and sample-rate index 0,
			// which is 44100 Hz.
			assertTrue("frame header at " + p, p + 4 <= b.length && (b[p] & 0xff) == 0xff && (b[p + 1] & 0xfe) == 0xfa && (b[p + 2] & 0x0c) == 0);
			int rate = kbps[(b[p + 2] >> 4) & 15];
			assertTrue(rate > 0);
			// Frame bytes = 144000 × kbps / 44100 + padding bit. At 64 kbps that is 208, or 209
			// when padded.
			p += 144000 * rate / 44100 + ((b[p + 2] >> 1) & 1);
			n++;
		}
		// The file must end exactly on a frame boundary.
		assertEquals(b.length, p);
		return n;
	}

	/** Hands out a 440 Hz tone only as far as the test feeds it, so the test knows every sample taken. */
	public static class Tone implements ShadowAudioRecord.AudioRecordSource {
		AudioRecord ar;
		/** when not 0, what every read returns */
		public volatile int error;
		/**
		 * Samples the reader may still take.
		 */
		int allowed;
		boolean waiting;
		long t;

		@Override public synchronized int readInShortArray(short[] buf, int off, int size, boolean blocking) {
			if (error != 0) return error;
			// Blocks while nothing is allowed and recording goes on. Once recording stops, the
			// read returns 0 samples.
			while (allowed == 0 && ar.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				waiting = true;
				try {
					// A stop does not notify, so the timeout rechecks the recording state.
					wait(10);
				} catch (InterruptedException e) {
					return 0;
				}
			}
			int n = Math.min(size, allowed);
			// t runs across reads, so the sine stays continuous. The amplitude of 8000 leaves room
			// for gain before clamping.
			for (int i = 0; i < n; i++) buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / 44100));
			allowed -= n;
			waiting = false;
			return n;
		}

		public synchronized void give(int n) {
			allowed += n;
			waiting = false;
			notifyAll();
		}

		/** Lets n more samples through and waits until the reader has taken them all and asks for more. */
		public void feed(int n) throws InterruptedException {
			give(n);
			// Up to 500 × 5 ms.
			for (int i = 0; i < 500; i++) {
				synchronized (this) {
					// waiting is set only when the reader blocked with nothing allowed, so both
					// mean every sample was taken.
					if (allowed == 0 && waiting) return;
				}
				Thread.sleep(5);
			}
			fail("the reader did not take the samples");
		}
	}

	/** peekService asks the system for a running service; here it answers with the service the test bound. */
	@Implements(BroadcastReceiver.class)
	public static class ShadowPeekReceiver extends ShadowBroadcastReceiver {
		/**
		 * Set by the test; null unless the test sets it.
		 */
		public static IBinder running;

		@Implementation protected IBinder peekService(Context context, Intent intent) {
			return running;
		}
	}
}
