/*
 * Records mono 16-bit audio into an MP3 file, driven through start, pause, stop and getStatus on a
 * bound service. start builds a Session and stores it in session until stop; ReadThread fills
 * pooled Blocks from AudioRecord and queues them, and EncodeThread takes them in order, encodes
 * them with LAME and writes the file until a FLAG_last block ends it. The worker threads reach
 * stop only through postStop, which runs it on the handler's thread. While a session exists the
 * tick runnable checks free space and broadcasts the state every 200 ms.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import yuku.lamelib.LameLib;
import yuku.mp3recorder.lite.R;
import yuku.perekammp3.App;
import yuku.perekammp3.RekamActivity;
import yuku.perekammp3.U;
import yuku.perekammp3.br.CommonRecordingWidget;
import yuku.perekammp3.br.RecordingOperationReceiver;
import yuku.perekammp3.model.RecordDisplay;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.model.RecordStatus;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Block;
import yuku.perekammp3.util.BlockArrayPool;
import yuku.perekammp3.util.ErrorCodes;
import yuku.perekammp3.util.FreeSpace;

/**
 * The recording service. A reader thread takes samples from AudioRecord into Blocks, an encoder
 * thread turns them into MP3 with LAME; the main thread owns the session and sends a RecordDisplay
 * about five times a second while a session exists.
 */
public class RecordService extends Service {
	public static final String TAG = RecordService.class.getSimpleName();

	/** The local broadcast that carries a RecordDisplay under EXTRA_display. */
	public static final String ACTION_DISPLAY = RecordService.class.getName() + ".DISPLAY";
	public static final String EXTRA_display = "display";

	static final int NOTIFICATION_ID = 1;
	static final int DISPLAY_INTERVAL_MS = 200;

	public static class Session {
		/** true while recording, false while paused */
		public volatile boolean active;

		RecordSettings settings;
		AudioRecord audioRecord;
		/**
		 * The LAME handle; EncodeThread closes it when it ends, and start closes it itself when a
		 * later setup step fails.
		 */
		int lame;
		FileOutputStream output;
		BlockArrayPool pool;
		int blockSize;
		/**
		 * Unbounded, so ReadThread never waits on add, while EncodeThread waits on take until the
		 * next block arrives.
		 */
		final BlockingQueue<Block> queue = new LinkedBlockingQueue<Block>();
		Thread readThread;
		Thread encodeThread;
		/**
		 * Cleared by stop or by ReadThread at the trial limit; ReadThread checks it once per
		 * block, so it leaves only after its current read returns.
		 */
		volatile boolean running = true;
		/** samples taken into the file */
		volatile long samples;
		/**
		 * MP3 bytes written so far; only EncodeThread changes it.
		 */
		volatile long outputSize;
		/**
		 * Largest absolute sample of the last block read, after gain; it is updated even while
		 * paused.
		 */
		volatile int peak;
		/**
		 * 0 unless ReadThread hit a read error; stop returns it.
		 */
		volatile long error;
		/**
		 * Set only when a phone call paused the session, so the end of a call resumes only a pause
		 * that a call caused.
		 */
		boolean pausedByCall;
		/**
		 * Stays null when wakelockType is 0.
		 */
		PowerManager.WakeLock wakeLock;
	}

	/**
	 * Non-null exactly while a session exists; start refuses a second one, and pause and stop do
	 * nothing while it is null.
	 */
	public volatile Session session;
	/** The last session, still there after stop so getStatus names its file. */
	Session last;

	/**
	 * The service is created on the main thread, so this handler runs the tick and postStop work
	 * there.
	 */
	final Handler handler = new Handler();
	/**
	 * Raised for every message, so two messages with the same text still differ in the
	 * RecordDisplay.
	 */
	int dialogNonce;
	String dialogMessage;
	PhoneStateListener phoneStateListener;

	/** As an AIDL asInterface: null for a null binder, which RecordServiceHelper reads as "no service". */
	public static RecordService asInterface(IBinder binder) {
		if (binder == null) return null;
		// Works only for a binder that this service's onBind made; any other IBinder fails the
		// cast.
		return ((LocalBinder) binder).service;
	}

	class LocalBinder extends Binder {
		final RecordService service = RecordService.this;
	}

	@Override public void onCreate() {
		super.onCreate();

		new LaunchCounterThread(this).start();

		phoneStateListener = new PhoneStateListener() {
			@Override public void onCallStateChanged(int state, String incomingNumber) {
				final Session s = session;
				if (s == null) return;
				// When the call ends, only a pause made by a call is undone; a pause made by the
				// user stays.
				if (state == TelephonyManager.CALL_STATE_IDLE) {
					if (s.pausedByCall) {
						s.pausedByCall = false;
						pause(false);
					}
				} else if (s.active && !PrefUtil.getBoolean(getString(R.string.pref_recordDuringPhoneCalls_key), false)) {
					// Ringing or in a call while recording, and recording during calls is not
					// allowed in the settings: pause and mark it as done by the call.
					s.pausedByCall = true;
					pause(true);
				}
			}
		};
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override public void onDestroy() {
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// Stopping here ends the threads and closes the file even if the system destroys the
		// service during a session.
		if (session != null) stop();
		super.onDestroy();
	}

	@Override public IBinder onBind(Intent intent) {
		// A new binder for each bind; every one points to this same service.
		return new LocalBinder();
	}

	/**
	 * Returns 0 on success or when a session already exists, otherwise the value U.errorCode gives
	 * for the failing step. The order is AudioRecord, then LAME, then the output file, and each
	 * failure undoes what the earlier steps made.
	 */
	public long start(RecordSettings settings) {
		if (session != null) return 0;
		AppLog.d(TAG, "start " + settings);

		// Bytes of the smallest buffer the platform accepts for this rate in mono 16-bit; a
		// negative value is AudioRecord's error code for an unsupported setting.
		final int minBufferSize = AudioRecord.getMinBufferSize(settings.samplerate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSize <= 0) {
			return U.errorCode(ErrorCodes.ERROR_minBufferSize, minBufferSize);
		}

		final Session s = new Session();
		s.settings = settings;
		try {
			// The buffer is the minimum times bufferSizeMult, for example 3584 bytes × 4 = 14336
			// bytes.
			s.audioRecord = new AudioRecord(settings.audioSource, settings.samplerate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * settings.bufferSizeMult);
		} catch (IllegalArgumentException e) {
			AppLog.e(TAG, "new AudioRecord", e);
			return U.errorCode(ErrorCodes.ERROR_audioRecord_ctor_illegalArgument, 0);
		}
		// The constructor can give back an object that is not initialised instead of throwing, so
		// the state is checked and the object released.
		if (s.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			final int state = s.audioRecord.getState();
			s.audioRecord.release();
			return U.errorCode(ErrorCodes.ERROR_audioRecord_state, state);
		}

		s.audioRecord.startRecording();
		// startRecording can fail without an exception; only the recording state shows it.
		if (s.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			final int recordState = s.audioRecord.getRecordingState();
			s.audioRecord.release();
			return U.errorCode(ErrorCodes.ERROR_audioRecord_recordState, recordState);
		}

		s.lame = new LameLib().handle;
		LameLib.lame_set_num_channels(s.lame, 1);
		LameLib.lame_set_in_samplerate(s.lame, settings.samplerate);
		LameLib.lame_set_brate(s.lame, settings.bitrate);
		// Encoding needs lame_init_params to succeed first; a nonzero result means the rate and
		// bitrate pair was refused.
		final int ret = LameLib.lame_init_params(s.lame);
		if (ret != 0) {
			LameLib.lame_close(s.lame);
			s.audioRecord.release();
			return U.errorCode(ErrorCodes.ERROR_lame_initParams, ret);
		}

		try {
			// Opened after AudioRecord and LAME, so a failure here has only those two to undo.
			s.output = new FileOutputStream(settings.filename);
		} catch (IOException e) {
			AppLog.e(TAG, "open " + settings.filename, e);
			LameLib.lame_close(s.lame);
			s.audioRecord.release();
			return U.errorCode(ErrorCodes.ERROR_init_ioException, 0);
		}

		// minBufferSize counts bytes and each sample takes two, so blockSize counts samples: 3584
		// bytes give 1792 samples.
		s.blockSize = minBufferSize / 2;
		s.pool = new BlockArrayPool(s.blockSize);
		s.readThread = new ReadThread(s);
		s.encodeThread = new EncodeThread(s);
		s.active = true;

		if (settings.wakelockType != 0) {
			// wakelockType indexes this table: 1 keeps only the CPU on, 2 a dim screen, 3 a bright
			// screen; 0 means none and never gets here.
			final int[] levels = {0, PowerManager.PARTIAL_WAKE_LOCK, PowerManager.SCREEN_DIM_WAKE_LOCK, PowerManager.SCREEN_BRIGHT_WAKE_LOCK};
			s.wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(levels[settings.wakelockType], TAG);
			s.wakeLock.acquire();
		}

		// Set before the threads start, so a postStop they send finds session equal to this
		// session.
		session = s;
		last = s;
		// a message from the last session is not told again
		dialogMessage = null;
		// The encoder starts first and is already waiting in take before any block is queued.
		s.encodeThread.start();
		s.readThread.start();

		// Foreground with the ongoing notification, so the system keeps the service while the app
		// is in the background.
		startForeground(NOTIFICATION_ID, buildNotification(s));
		CommonRecordingWidget.updateWidgets();
		// Starts the tick loop, which reposts itself until session is null.
		handler.post(tick);
		return 0;
	}

	/**
	 * pause(true) pauses and pause(false) resumes. The reader keeps reading while paused but drops
	 * the blocks, so the paused time leaves no audio in the file and no samples in the count.
	 */
	public long pause(boolean pause) {
		final Session s = session;
		if (s == null) return 0;
		s.active = !pause;

		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification(s));
		CommonRecordingWidget.updateWidgets();
		sendDisplay();
		return 0;
	}

	public long stop() {
		final Session s = session;
		if (s == null) return 0;
		AppLog.d(TAG, "stop");

		// Clearing both flags first stops the reader from queueing more audio.
		s.running = false;
		s.active = false;
		// Stopping the recorder makes a waiting read return, so ReadThread can see running is
		// false.
		s.audioRecord.stop();
		try {
			// Reader first: it queues FLAG_last as it ends, and the encoder ends only after that
			// block, so the file is flushed and closed before the code below uses it.
			s.readThread.join();
			s.encodeThread.join();
		} catch (InterruptedException e) {
			AppLog.e(TAG, "stop interrupted", e);
		}
		// Released only after both threads end, since ReadThread may still be inside read until
		// then.
		s.audioRecord.release();
		if (s.wakeLock != null) s.wakeLock.release();

		session = null;
		handler.removeCallbacks(tick);

		// Adds this session's length in milliseconds to a stored total: 441000 samples at 44100 Hz
		// add 10000.
		PrefUtil.putLong(Prefkey.trc, PrefUtil.getLong(Prefkey.trc) + s.samples * 1000 / s.settings.samplerate);
		if (PrefUtil.getBoolean(getString(R.string.pref_scanMediaEnabled_key), true)) {
			U.scanMedia(s.settings.filename);
		}

		stopForeground(true);
		CommonRecordingWidget.updateWidgets();
		// With session now null this broadcast shows the idle state and carries any stop message.
		sendDisplay();
		stopSelf();
		return s.error;
	}

	/**
	 * Reads last rather than session, so after a stop it still reports the finished file; before
	 * any start every field keeps its default.
	 */
	public RecordStatus getStatus() {
		final RecordStatus res = new RecordStatus();
		final Session s = last;
		if (s != null) {
			res.filename = s.settings.filename;
			res.ukuranOutput = s.outputSize;
			res.sampleDibaca = s.samples;
			res.samplerate = s.settings.samplerate;
		}
		return res;
	}

	/** Stops the session and shows the message on the main screen. */
	void stopWithMessage(String message) {
		// Raised even when the message repeats an earlier one.
		dialogNonce++;
		dialogMessage = message;
		stop();
	}

	/** For the recording threads: stops the session s, if it still runs, on the main thread. */
	void postStop(final Session s, final String message) {
		handler.post(new Runnable() {
			@Override public void run() {
				// Does nothing when the session ended or was replaced before this ran, so a late
				// post cannot stop a newer recording.
				if (session == s) stopWithMessage(message);
			}
		});
	}

	final Runnable tick = new Runnable() {
		@Override public void run() {
			final Session s = session;
			if (s == null) return;

			// Megabytes to bytes: 50 << 20 = 52428800; the long cast keeps values of 2048 or more
			// from overflowing an int.
			final long minSpace = (long) s.settings.minSpaceMb << 20;
			final long free = FreeSpace.getFreeSpace(new File(s.settings.filename).getParent());
			// A limit of 0 turns the check off, and a negative free value is not taken as low
			// space.
			if (minSpace > 0 && free >= 0 && free < minSpace) {
				stopWithMessage(getString(R.string.free_space_limit_reached, s.settings.minSpaceMb));
				return;
			}

			sendDisplay();
			// Reposted only after the check, so the stop above ends the loop; stop also removes
			// any tick still pending.
			handler.postDelayed(this, DISPLAY_INTERVAL_MS);
		}
	};

	void sendDisplay() {
		final Session s = session;
		final RecordDisplay d = new RecordDisplay();
		// Record is offered while idle, pause and stop while a session exists, and bPause_on shows
		// a paused session.
		d.bRecord_ev = s == null;
		d.bPause_ev = s != null;
		d.bStop_enabled = s != null;
		d.bPause_on = s != null && !s.active;
		if (s != null) {
			// Whole seconds, cut down: 66150 samples at 44100 Hz show 1.
			d.durationInSeconds = s.samples / s.settings.samplerate;
			d.recordingFilename = s.settings.filename;
			d.diskSpaceRemaining = FreeSpace.getFreeSpace(new File(s.settings.filename).getParent());
			d.currentRecordingSize = s.outputSize;
			d.bitrate = s.settings.bitrate;
			d.peak = s.peak;
		}
		d.dialogNonce = dialogNonce;
		d.dialogMessage = dialogMessage;
		App.getLbm().sendBroadcast(new Intent(ACTION_DISPLAY).putExtra(EXTRA_display, d));
	}

	Notification buildNotification(Session s) {
		final Intent intent = new Intent(this, RekamActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Built from the session each time, so title, text, icon and actions match its current
		// state.
		final Notification.Builder b = new Notification.Builder(this)
		.setSmallIcon(s.settings.alternateIcon? R.drawable.ic_stat_recording_alt: R.drawable.ic_stat_recording)
		.setContentTitle(U.formatFilename(s.settings.filename))
		.setContentText(getString(s.active? R.string.notification_recording: R.string.notification_paused))
		.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
		.setOngoing(true);
		// Only one of pause or resume is offered, matching active; stop is always added.
		if (s.active) {
			b.addAction(R.drawable.btn_pause_off, getString(R.string.pause), RecordingOperationReceiver.getPendingIntent(RecordingOperationReceiver.ACTION_PAUSE, RecordingOperationReceiver.Source.notification, false));
		} else {
			b.addAction(R.drawable.btn_pause_on, getString(R.string.resume), RecordingOperationReceiver.getPendingIntent(RecordingOperationReceiver.ACTION_RESUME, RecordingOperationReceiver.Source.notification, false));
		}
		b.addAction(R.drawable.btn_stop, getString(R.string.stop), RecordingOperationReceiver.getPendingIntent(RecordingOperationReceiver.ACTION_STOP, RecordingOperationReceiver.Source.notification, false));
		return b.build();
	}

	/** Reads samples into Blocks, applies the gain and tracks the peak; ends with a FLAG_last block. */
	class ReadThread extends Thread {
		final Session s;

		ReadThread(Session s) {
			super("RecordService.ReadThread");
			this.s = s;
		}

		@Override public void run() {
			// 0 means no limit; the long cast keeps seconds × rate from overflowing an int.
			final long maxSamples = (long) s.settings.maxTrialRecordSeconds * s.settings.samplerate;
			final float gain = s.settings.gainMult;
			int id = 0;
			while (s.running) {
				// Ids count up from 1 for each block this thread takes, the last block included.
				final Block block = s.pool.acquire(++id);
				int read = s.audioRecord.read(block.data, 0, block.data.length);
				// A negative result is AudioRecord's error code; the session is ended through
				// postStop with the code shown in hex.
				if (read < 0) {
					AppLog.e(TAG, "read error " + read);
					s.pool.release(block);
					s.error = U.errorCode(ErrorCodes.ERROR_read, read);
					postStop(s, getString(R.string.error_code, Long.toHexString(s.error)));
					break;
				}

				int peak = 0;
				final short[] data = block.data;
				for (int i = 0; i < read; i++) {
					// Gain is applied per sample and clipped to the 16-bit range: 20000 × 2.0 =
					// 40000 becomes 32767.
					int v = (int) (data[i] * gain);
					if (v > 32767) v = 32767;
					else if (v < -32768) v = -32768;
					data[i] = (short) v;
					// Absolute value for the peak; -32768 gives 32768.
					if (v < 0) v = -v;
					if (v > peak) peak = v;
				}
				// Set before the pause check, so the level keeps updating while paused.
				s.peak = peak;

				// Paused or empty blocks go back to the pool and never reach the encoder or the
				// sample count.
				if (!s.active || read == 0) {
					s.pool.release(block);
					continue;
				}

				// Cuts the last block so the file holds exactly maxSamples: with a limit of
				// 480000, 479000 taken and 1792 read, only 1000 are kept.
				if (maxSamples > 0 && s.samples + read >= maxSamples) {
					read = (int) (maxSamples - s.samples);
					// Clearing running ends the loop after this block is queued; postStop then
					// calls stop on the main thread.
					s.running = false;
					postStop(s, getString(R.string.trial_limit_reached, s.settings.maxTrialRecordSeconds / 60));
				}

				block.len = read;
				block.flag = Block.FLAG_normal;
				s.samples += read;
				s.queue.add(block);
			}

			// Queued whenever the loop ends, whether by error, trial limit or stop.
			final Block lastBlock = s.pool.acquire(++id);
			lastBlock.flag = Block.FLAG_last;
			s.queue.add(lastBlock);
		}
	}

	/** Encodes the Blocks in order and writes the MP3; FLAG_last flushes LAME and closes the file. */
	class EncodeThread extends Thread {
		final Session s;

		EncodeThread(Session s) {
			super("RecordService.EncodeThread");
			this.s = s;
		}

		@Override public void run() {
			// the worst case that LAME documents: 1.25 bytes per sample plus 7200
			final byte[] mp3buf = new byte[s.blockSize * 5 / 4 + 7200];
			try {
				while (true) {
					// One producer and one consumer, so blocks are encoded in the order they were
					// read.
					final Block block = s.queue.take();
					final int len;
					if (block.flag == Block.FLAG_last) {
						// Flushing gives out the MP3 bytes LAME still holds for the final frames.
						len = LameLib.lame_encode_flush(s.lame, mp3buf, mp3buf.length);
					} else {
						// The same array is passed for both channels, since the input is mono.
						len = LameLib.lame_encode_buffer(s.lame, block.data, block.data, block.len, mp3buf, mp3buf.length);
					}
					// The flag is read before release, because the pool may hand the block out
					// again.
					final int flag = block.flag;
					s.pool.release(block);
					// 0 means no frame was complete yet, so nothing is written.
					if (len > 0) {
						s.output.write(mp3buf, 0, len);
						s.outputSize += len;
					}
					if (flag == Block.FLAG_last) break;
				}
			} catch (Exception e) {
				AppLog.e(TAG, "encode", e);
			} finally {
				// Runs on every exit, a write failure included, so stop's join finds LAME and the
				// file closed.
				LameLib.lame_close(s.lame);
				try {
					s.output.close();
				} catch (IOException e) {
					AppLog.e(TAG, "close", e);
				}
			}
		}
	}
}
