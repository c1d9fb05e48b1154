/*
 * Checks whether the device can record from the microphone and encode MP3 fast enough, first at
 * 44100 Hz and then, if that does not pass, at 22050 Hz. Opening the screen or pressing retry
 * starts a KalibrasiThread. The thread records about two seconds of audio, times five one-second
 * LAME encodes, and posts its progress and verdict to the UI thread with runOnUiThread. The
 * outcome is kept in hasil and maxSampleRateLulus, and the continue button saves the passing rate
 * to preferences only when hasil is LULUS. onStop asks the thread to stop, which makes its record
 * and encode loops throw TergangguException.
 */
package yuku.perekammp3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.core.PrefUtil;
import core.FeedbackSender;
import yuku.lamelib.LameLib;
import yuku.mp3recorder.lite.R;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.storage.Prefkey;

public class KalibrasiActivity extends Activity {
	TextView lHasil;
	Button bUlang;
	Button bLanjut;
	/**
	 * Running log shown to the user; its whole text is also what gets sent as calibration
	 * feedback.
	 */
	EditText tLog;

	/**
	 * Most recent calibration thread; a retry replaces this reference, so onStop signals only the
	 * newest one.
	 */
	KalibrasiThread kalibrasiThread;

	/**
	 * Values for hasil; 0 means no verdict yet.
	 */
	static final int LULUS = 1;
	static final int GAGAL = 2;

	/**
	 * Written by the calibration thread and read on the UI thread when continue is pressed.
	 */
	int hasil = 0;
	/**
	 * Highest rate that passed, 44100 or 22050; meaningful only when hasil is LULUS.
	 */
	int maxSampleRateLulus = 0;

	/**
	 * Starts calibration right away; both buttons stay disabled until the thread's final UI step,
	 * so attaching the listeners after the start is harmless.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kalibrasi);

		tLog = (EditText) findViewById(R.id.tLog);
		lHasil = (TextView) findViewById(R.id.lHasil);
		bUlang = (Button) findViewById(R.id.bUlang);
		bLanjut = (Button) findViewById(R.id.bLanjut);

		mulaiKalibrasi();

		bUlang.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				bUlang_click(v);
			}
		});

		bLanjut.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				bLanjut_click(v);
			}
		});

		App.getFeedbackSender();
	}

	/**
	 * Appends without adding a newline and moves the cursor to the end so the field scrolls to the
	 * newest text; touches views, so it must run on the UI thread.
	 */
	private void log(final String s) {
		tLog.append(s);
		tLog.setSelection(tLog.getText().length());
	}

	/**
	 * Only a LULUS verdict writes the passing rate and the recording flag; any other value just
	 * closes the screen without touching preferences.
	 */
	protected void bLanjut_click(View v) {
		if (hasil == LULUS) {
			PrefUtil.putInt(Prefkey.lulus_samplerate, maxSampleRateLulus);
			PrefUtil.putBoolean(Prefkey.lulus_rekam, true);

			finish();
		} else { // GAGAL
			finish();
		}
	}

	protected void bUlang_click(View v) {
		mulaiKalibrasi();
	}

	/**
	 * Clears the verdict and disables both buttons, which the thread enables again at the end of
	 * run on every path.
	 */
	private void mulaiKalibrasi() {
		hasil = 0;
		bUlang.setEnabled(false);
		bLanjut.setEnabled(false);
		tLog.setText(getString(R.string.please_wait) + "\n"); // karena handler pada UI baru akan dimulai 2 detik kemudian

		kalibrasiThread = new KalibrasiThread();
		kalibrasiThread.start();
	}

	/**
	 * berhenti makes the next check in a record or encode loop throw, and onActivityStopped
	 * suppresses the failure message and dialog.
	 */
	@Override protected void onStop() {
		super.onStop();
		if (kalibrasiThread != null) {
			kalibrasiThread.berhenti();
			kalibrasiThread.onActivityStopped();
		}
	}

	public class KalibrasiThread extends Thread {
		private final String TAG = getClass().getSimpleName();
		/**
		 * Cleared by berhenti; checked after each microphone read and each encode pass.
		 */
		private boolean lanjut = true;
		/**
		 * Set by onActivityStopped; decides only whether the failure message and dialog are shown.
		 */
		private boolean gaAdaActivityLagi = false;

		public void berhenti() {
			lanjut = false;
		}

		public void onActivityStopped() {
			this.gaAdaActivityLagi = true;
		}

		/**
		 * An attempt passes when five one-second encodes take under 4500 ms in total. An ordinary
		 * RuntimeException only abandons that attempt, while TergangguException sets GAGAL and so
		 * also skips 22050 Hz. For example, a 44100 Hz encode timed at 6000 ms is logged and the
		 * test falls through to 22050 Hz, where 4000 ms gives LULUS with maxSampleRateLulus 22050.
		 */
		@Override public void run() {
			SystemClock.sleep(2000); // kasi delay dulu, supaya UI baru mulai dilayout
			// coba besar dulu
			try {
				lakukanRekam(44100, 1);
				final int waktuEnkod = lakukanEnkod(44100);

				// langsung lompat dini kalau sudah lulus
				if (waktuEnkod < 4500) {
					hasil = LULUS;
					maxSampleRateLulus = 44100;
					runOnUiThread(new Runnable() {
						@Override public void run() {
							log(getString(R.string.encoding_44100_hz_finished_in_duration_ms, waktuEnkod) + "\n");
							log(getString(R.string.passed_click_the_continue_button));
							lHasil.setText(R.string.passed_bold); // lulus
							bLanjut.setText(R.string.continue_v);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override public void run() {
							log(getString(R.string.encoding_44100_hz_finished_in_duration_ms, waktuEnkod) + "\n");
						}
					});
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "44100 RuntimeException ketangkep. " + e.getMessage());
				if (e instanceof TergangguException) {
					hasil = GAGAL;
				}
			}

			// Reached with hasil still 0 when 44100 Hz was too slow or failed with an ordinary
			// error.
			if (hasil != LULUS && hasil != GAGAL) {
				// test kecil, apabila besar gagal
				try {
					SystemClock.sleep(1000);
					lakukanRekam(22050, 1);
					final int waktuEnkod = lakukanEnkod(22050);

					// langsung lompat dini kalau sudah lulus
					if (waktuEnkod < 4500) {
						hasil = LULUS;
						maxSampleRateLulus = 22050;
						runOnUiThread(new Runnable() {
							@Override public void run() {
								log(getString(R.string.encoding_22050_hz_finished_in_duration_ms, waktuEnkod) + "\n");
								log(getString(R.string.passed_click_the_continue_button));
								lHasil.setText(R.string.passed_bold); // lulus
								bLanjut.setText(R.string.continue_v);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override public void run() {
								log(getString(R.string.encoding_22050_hz_finished_in_duration_ms, waktuEnkod) + "\n");
							}
						});
					}
				} catch (RuntimeException e) {
					Log.e(TAG, "22050 RuntimeException ketangkep. " + e.getMessage());
					if (e instanceof TergangguException) {
						hasil = GAGAL;
					}
				}
			}

			// ketika test sudah selesai / gagal, dapat di restart
			runOnUiThread(new Runnable() {
				@Override public void run() {
					bUlang.setEnabled(true);
					bLanjut.setEnabled(true);
				}
			});

			// kalau gagal
			if (hasil != LULUS) {
				// jika activity tidak aktif lagi, gak perlu nampilkan dialog kuper
				if (!gaAdaActivityLagi) {
					runOnUiThread(new Runnable() {
						@Override public void run() {
							log(getString(R.string.the_device_cpu_is_too_slow_for_mp3_encoding_we_are_sorry_but_this_application_cannot_be_run_here));
							hasil = GAGAL;
							lHasil.setText(R.string.failed_bold); // gagal
							bLanjut.setText(R.string.close_v);

							new AlertDialog.Builder(KalibrasiActivity.this)
							.setTitle(R.string.test_failed_title)
							.setMessage(R.string.we_try_to_accomodate_different_kinds_of_devices)
							.setPositiveButton(R.string.ok, null)
							.setNegativeButton(R.string.uninstall_v, new DialogInterface.OnClickListener() {
								@SuppressLint("InlinedApi")
								@Override public void onClick(DialogInterface dialog, int which) {
									// ACTION_DELETE with a package: URI opens the system uninstall
									// screen for this app.
									Intent intent = new Intent(Intent.ACTION_DELETE);
									intent.setData(Uri.parse("package:" + getPackageName()));
									startActivity(intent);
									finish();
								}
							})
							.show();
						}
					});
				}
			}

			{
				// When AppConfig enables it, sends the whole log plus build information as
				// feedback; tLog is read inside runOnUiThread because the view belongs to the UI
				// thread.
				final AppConfig c = AppConfig.get();
				if (c.feedback_calibration) {
					runOnUiThread(new Runnable() {
						@Override public void run() {
							final String fb_text = "[PerekamMp3-Kalibrasi]\n" + tLog.getText().toString() + "\n\n" + U.getBuildAndVersion();
							final FeedbackSender pf = App.getFeedbackSender();
							pf.addMessage(fb_text);
							pf.send();
						}
					});
				}
			}
		}

		/**
		 * Turns a nonzero LAME return code into a RuntimeException naming the step, which run
		 * catches to give up on the current sample rate.
		 */
		private void cekSalah(int ret, String di) {
			if (ret != 0) {
				Log.e(TAG, "cekSalah: " + di + " " + ret);
				throw new RuntimeException(getString(R.string.error_in_location_code, di, ret));
			}
		}

		/**
		 * Always throws; used where failure is already known, with code carrying the return value
		 * or state for the message.
		 */
		private void pastiSalah(int code, String di) {
			Log.e(TAG, "pastiSalah: " + di + " " + code);
			throw new RuntimeException(getString(R.string.error_in_location_code, di, code));
		}

		private void terganggu() {
			throw new TergangguException();
		}

		/**
		 * Sets up a mono LAME encoder at the given rate and 128 kbps, then times five encodes of
		 * the same one-second synthetic buffer and returns the milliseconds taken. Setup failures
		 * throw through cekSalah before timing starts.
		 */
		private int lakukanEnkod(final int samplerate) {
			final LameLib lame = new LameLib();
			int ret = LameLib.lame_set_num_channels(lame.handle, 1);
			cekSalah(ret, "set_num_channels");

			ret = LameLib.lame_set_in_samplerate(lame.handle, samplerate);
			cekSalah(ret, "set_in_samplerate");

			ret = LameLib.lame_set_brate(lame.handle, 128);
			cekSalah(ret, "set_brate");

			ret = LameLib.lame_init_params(lame.handle);
			cekSalah(ret, "init_params");

			final int DETIK = 5; // total 5 * 1 detik buffer.

			// samplerate * DETIK / DETIK equals samplerate, so the buffer holds one second of mono
			// samples, 44100 at 44100 Hz.
			final short[] buf = new short[samplerate * DETIK / DETIK]; // satu detik buffer
			{
				// Fills the buffer with a changing value rather than all zeros; adding i to a
				// short wraps around on overflow.
				short val = 2;
				for (int i = 0, len = buf.length; i < len; i++) {
					buf[i] = val;
					val += i;
				}
			}

			// Room for two bytes per input sample plus 1000, e.g. 88200 + 1000 = 89200 bytes at
			// 44100 Hz.
			final byte[] out = new byte[samplerate * DETIK * 2 / DETIK + 1000]; // satu detik
			int totalSizeMp3 = 0; // tabung kalau-kalau ada kompiler iseng.

			final int BUAT = 5;
			final long w = SystemClock.uptimeMillis();
			for (int i = 0; i < BUAT; i++) {
				// encode 1
				final int len = LameLib.lame_encode_buffer(lame.handle, buf, buf, buf.length, out, out.length);
				if (len < 0) { // ini pasti gak bener!
					pastiSalah(len, "encode_buffer");
				}
				totalSizeMp3 += len;

				// Checked after every pass, so a stop request takes effect after at most one more
				// encode.
				if (!lanjut) terganggu();

				{
					// persen is 0, 20, 40, 60, 80 for i 0 through 4; the first pass prints the
					// status label instead of 0%.
					final int persen = i * 100 / BUAT;
					runOnUiThread(new Runnable() {
						@Override public void run() {
							if (persen == 0) {
								log(getString(R.string.encoding_status) + " ");
							} else {
								log(persen + "% ");
							}
						}
					});
				}
			}

			// Uptime from just before the first encode to after the last, including the UI posts;
			// lame_close comes after and is not counted.
			final int waktuEnkod = (int) (SystemClock.uptimeMillis() - w);
			LameLib.lame_close(lame.handle);

			return waktuEnkod;
		}

		/**
		 * Reads the microphone ten times for one fifth of a second each, about two seconds, only
		 * to prove recording works at this rate; the samples are thrown away. Failures become
		 * RuntimeException through pastiSalah, and finally releases the recorder on every path.
		 */
		private void lakukanRekam(final int sampleRate, final int jumlahChannel) {
			int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, jumlahChannel, AudioFormat.ENCODING_PCM_16BIT);
			Log.d(TAG, "minBufferSize = " + minBufferSize);

			// For example 44100 / 5 = 8820 stays 8820, while 22050 / 5 = 4410 becomes 4408.
			int sampleDalamSeperlimaDetik = (sampleRate / 5) & ~0x3; // bagi 5, lalu bulatkan ke bawah jadi kelipatan 4

			// One second of 16-bit mono audio at two bytes per sample, used as the buffer size
			// unless the platform minimum is larger.
			int byteDalamSedetik = sampleRate * 2;
			Log.d(TAG, "byteDalamSedetik = " + byteDalamSedetik);

			// bufferSize lebih gede kalau kepanjangan, supaya system gak crash di buffer tdk cukup. bagian baca nanti akan sering-sering.
			int bufferSize = byteDalamSedetik;
			// A negative minBufferSize, which getMinBufferSize returns for unsupported parameters,
			// never replaces the one-second size.
			if (bufferSize < minBufferSize) {
				bufferSize = minBufferSize;
				Log.d(TAG, "bufferSize dijadikan sama dengan minBufferSize");
			}

			AudioRecord recorder = null;
			try {
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, jumlahChannel, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

				// cek state
				{
					int state = recorder.getState();
					// A recorder that failed to initialize is reported with its state value
					// instead of being started.
					if (state != AudioRecord.STATE_INITIALIZED) {
						pastiSalah(state, "AudioRecord state not initialized");
					}
				}

				recorder.startRecording();

				// cek state
				{
					int recordState = recorder.getRecordingState();
					if (recordState != AudioRecord.RECORDSTATE_RECORDING) {
						pastiSalah(recordState, "AudioRecord recordState not recording");
					}
				}

				runOnUiThread(new Runnable() {
					@Override public void run() {
						log(getString(R.string.recording_frequency_hz_started_status, sampleRate) + "\n");
					}
				});

				short[] buf = new short[sampleDalamSeperlimaDetik];

				int total = 0;
				int totalKali = 10;
				for (int i = 0; i < totalKali; i++) {
					// read may return fewer samples or a negative error code; total just adds the
					// value and is only logged.
					final int read = recorder.read(buf, 0, buf.length);
					total += read;

					final int total2 = total;
					runOnUiThread(new Runnable() {
						@Override public void run() {
							log(total2 + " ");
						}
					});

					if (!lanjut) terganggu();
				}

				runOnUiThread(new Runnable() {
					@Override public void run() {
						log(getString(R.string.read_status) + "\n");
					}
				});

				recorder.stop();

			} catch (IllegalArgumentException e) {
				pastiSalah(0, "IAE at new AudioRecord: " + e.getMessage());
			} finally {
				if (recorder != null) recorder.release();
			}
		}
	}

	/**
	 * Signals a stop requested through berhenti; run treats it as GAGAL and skips any remaining
	 * attempt.
	 */
	public class TergangguException extends RuntimeException {
		private static final long serialVersionUID = -2034247892945034632L;
	}
}
