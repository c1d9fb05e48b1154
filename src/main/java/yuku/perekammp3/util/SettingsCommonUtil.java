/*
 * Builds the preference listeners for the settings screen, plus the background helpers they call.
 * Slow work (building the device-info email, turning media scanning on or off, testing sample
 * rates) runs off the UI thread behind a progress dialog that the user can't cancel. Results
 * return through runOnUiThread or AsyncTask.onPostExecute. The confirmation listeners return false
 * to block the change, and set the checkbox themselves only when the user presses OK. The
 * storage-folder listener gathers candidate storage roots and opens FileChooserActivity with
 * startActivityForResult, so the caller must handle the request code it passed in.
 */
package yuku.perekammp3.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.core.ChooserState;
import lib.EmailIntent;
import app.core.FileChooserActivity;
import app.core.PrefUtil;
import app.core.RecordService;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.App;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.SettingsCommonActivity;
import yuku.perekammp3.ac.base.BaseActivityCommonUtil;

public abstract class SettingsCommonUtil {
	private static final String TAG = SettingsCommonUtil.class.getSimpleName();

	/**
	 * Builds the email on a worker thread. The log attachment is optional: when
	 * generateAppLogAttachment returns null, the intent carries only the generated body. The
	 * listener returns true, so the click counts as handled.
	 */
	public static OnPreferenceClickListener getSendDeviceInfo_click(final Activity activity) {
		return new OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				ProgressDialog pd = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait), true, false);
				new Thread() {
					public void run() {
						File larcfile = DeviceInfoEmail.generateAppLogAttachment();

						EmailIntent.Builder b = EmailIntent.Builder.from(activity);
						b.addAddress("devinfo@mail.example");
						b.setSubject(activity.getString(R.string.deviceinfo_email_subject));
						b.setType("message/rfc822");
						b.setText(DeviceInfoEmail.generateBody());
						if (larcfile != null) {
							b.setStream(Uri.fromFile(larcfile));
						}
						final Intent i = b.buildIntent();

						pd.dismiss();
						// startActivity runs on the UI thread. If no app can handle the email
						// intent, the ActivityNotFoundException is caught and a short toast is
						// shown instead.
						activity.runOnUiThread(new Runnable() {
							@Override public void run() {
								try {
									activity.startActivity(i);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(activity, R.string.no_email_client_installed_on_the_device, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}.start();
				return true;
			}
		};
	}

	/**
	 * Turning scanning off first shows a warning. Turning it on applies at once. A value that is
	 * not a Boolean is accepted unchanged.
	 */
	public static OnPreferenceChangeListener getScanMediaEnabled_change(final Activity activity) {
		return new OnPreferenceChangeListener() {
			@Override public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				if (newValue instanceof Boolean) {
					if (!(Boolean) newValue) {
						// confirm
						new AlertDialog.Builder(activity)
						.setMessage(R.string.disable_media_scan_warning)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								((CheckBoxPreference) preference).setChecked(false);
								mediaScanSetEnabled(activity, false /* ini false, karena dari dialog, usercuma boleh matikan */);
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
						// Returning false keeps the box checked for now. Only the OK handler above
						// unchecks it and does the work; Cancel leaves everything as it was.
						return false;
					} else {
						mediaScanSetEnabled(activity, true);
						return true;
					}
				}
				return true;
			}
		};
	}

	/**
	 * Both directions first collect the absolute paths of the .mp3 files in the recording folder.
	 * The folder is listed only once, so files added while this runs are not included.
	 */
	static void mediaScanSetEnabled(final Activity activity, final boolean enabled) {
		final ProgressDialog pd = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait), true, false);
		new Thread() {
			@Override public void run() {
				final File recordingDir = U.getRecordingDir();
				final File nomediafile = new File(recordingDir, ".nomedia");

				// Lower-casing with Locale.US makes the extension check ignore case the same way
				// on every device locale, so "SONG.MP3" also matches.
				File[] files = recordingDir.listFiles(new FilenameFilter() {
					@Override public boolean accept(File dir, String filename) {
						return filename.toLowerCase(Locale.US).endsWith(".mp3");
					}
				});
				// listFiles returns null when the folder is missing or can't be read; that case
				// gives an empty array, so neither branch has anything to process.
				String[] scanfiles = files != null? new String[files.length]: new String[0];
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						scanfiles[i] = files[i].getAbsolutePath();
					}
				}

				// Deleting .nomedia before scanning lets the scanner index the folder again; each
				// existing mp3 is then passed to the scanner explicitly.
				if (enabled) {
					if (nomediafile.exists()) {
						nomediafile.delete();
					}

					MediaScannerConnection_Api8Compat.scanFile(activity, scanfiles, null);
				} else {
					// 1. buat .nomedia sehingga yang berikut ini tidak di-scan
					if (!nomediafile.exists()) {
						try {
							// A failure here is only logged; the provider cleanup below still
							// runs.
							nomediafile.createNewFile();
						} catch (IOException e) {
							AppLog.e(TAG, "Failed to create .nomedia", e);
						}
					}

					// 2. bersihkan semua file lama dari provider
					final String[] cols = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE};
					// One DATA=? term is built per file and joined with OR. For example, three
					// files give "DATA=? OR DATA=? OR DATA=?", and scanfiles supplies the
					// arguments in the same order.
					StringBuilder selection = new StringBuilder();
					for (int i = 0; i < scanfiles.length; i++) {
						if (selection.length() > 0) {
							selection.append(" OR ");
						}
						selection.append(MediaStore.Audio.Media.DATA + "=?");
					}

					// an empty selection would match every audio entry
					if (scanfiles.length > 0) {
						ContentResolver cr = activity.getContentResolver();
						Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, selection.toString(), scanfiles, null);
						try {
							final int colIndexId = c.getColumnIndex(MediaStore.Audio.Media._ID);

							// Each matching row is deleted by its _ID. This removes only the
							// provider entries; the mp3 files on disk are not touched.
							while (c.moveToNext()) {
								long id = c.getInt(colIndexId);
								cr.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), null, null);
							}
						} finally {
							c.close();
						}
					}

					// 3. SELESAI. sekarang provider sudah tidak melihat file lama ini.
				}

				// The dialog is dismissed on the UI thread after either branch finishes.
				activity.runOnUiThread(new Runnable() {
					@Override public void run() {
						pd.dismiss();
					}
				});
			}
		}.start();
	}

	/**
	 * The orientation setting is applied right away from the new value; the change is accepted in
	 * every case.
	 */
	public static OnPreferenceChangeListener getAlwaysPortrait_change(final Activity activity) {
		return new OnPreferenceChangeListener() {
			@Override public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue instanceof Boolean) {
					BaseActivityCommonUtil.applyAlwaysPortraitOrientationSetting(activity, (Boolean) newValue);
					return true;
				}
				return true;
			}
		};
	}

	/**
	 * Only turning the option on needs confirmation. Returning false blocks the change, and OK
	 * checks the box itself. Turning it off is accepted directly.
	 */
	public static OnPreferenceChangeListener getRecordDuringPhoneCalls_change(final Activity activity) {
		return new OnPreferenceChangeListener() {
			@Override public boolean onPreferenceChange(final Preference preference, Object newValue) {
				if (newValue instanceof Boolean && Boolean.TRUE.equals(newValue)) {
					new AlertDialog.Builder(activity)
					.setMessage(R.string.record_during_phone_calls_warning)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							((CheckBoxPreference) preference).setChecked(true);
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
					return false;
				}
				return true;
			}
		};
	}

	/**
	 * Needs the activity's RecordService. When there is none, the click is consumed and nothing
	 * happens.
	 */
	public static OnPreferenceClickListener getOverrideSampleRate_click(final SettingsCommonActivity activity) {
		return new OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				RecordService service = activity.getRekamService();
				if (service == null) return true;

				// Any recording state other than 1 from RecordServiceHelper shows the "can't
				// change while recording" message and stops here.
				if (RecordServiceHelper.getRecordingState(service) != 1) {
					new AlertDialog.Builder(activity)
					.setMessage(R.string.you_cant_change_this_setting_while_recording)
					.setPositiveButton(R.string.ok, null)
					.show();
					return true;
				}

				new AlertDialog.Builder(activity)
				.setMessage(R.string.do_not_change_this_setting_except_when_you_encounter_problems)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog pd = ProgressDialog.show(activity, null, activity.getString(R.string.testing_titik3), true, false);
						new AsyncTask<Void, Void, Void>() {
							// These lists are filled in doInBackground and read in onPostExecute.
							// Index i of option_values pairs with index i of option_labels; entry
							// 0 is the value 0, labelled "default".
							List<Integer> option_values = new ArrayList<>();
							List<String> option_labels = new ArrayList<>();

							@Override protected Void doInBackground(Void... params) {
								option_values.add(0);
								option_labels.add(activity.getString(R.string.default_option));

								// Rates are tested in this order, and any that pass appear in this
								// order in the dialog, after the default entry.
								coba(44100, "44 kHz");
								coba(48000, "48 kHz");
								coba(22050, "22 kHz");

								return null;
							}

							@Override protected void onPostExecute(Void result) {
								pd.dismiss();

								// defaultIndex stays -1 when the stored value is not among the
								// options (for example, a rate that failed this time), so no item
								// is preselected.
								int defaultIndex = -1;

								int existing = PrefUtil.getInt(activity.getString(R.string.pref_overrideSampleRate_key));
								for (int i = 0; i < option_values.size(); i++) {
									if (option_values.get(i) == existing) {
										defaultIndex = i;
										break;
									}
								}

								new AlertDialog.Builder(activity)
								.setTitle(R.string.sample_rate_title)
								.setSingleChoiceItems(
								option_labels.toArray(new String[0]),
								defaultIndex,
								new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int which) {
										// A non-negative which means a list item was tapped; its
										// value is stored at once. Cancel stores nothing.
										if (which >= 0) {
											PrefUtil.putInt(activity.getString(R.string.pref_overrideSampleRate_key), option_values.get(which));
											dialog.dismiss();
										}
									}
								})
								.setNegativeButton(R.string.cancel, null)
								.show();
							}

							// A rate becomes an option only when the test returns 0; other codes
							// are only logged.
							private void coba(int sampleRate, String label) {
								int tesRet = tesRekam(sampleRate);
								AppLog.d(TAG, "tesRekam " + sampleRate + " menghasilkan " + tesRet);

								if (tesRet == 0) {
									option_values.add(sampleRate);
									option_labels.add(label);
								}
							}

							// 0 on success, otherwise an error code
							private int tesRekam(int sampleRate) {
								AppLog.d(TAG, "tesRekam " + sampleRate);
								// Return codes: 1 means getMinBufferSize gave no usable size, 2
								// means the recorder did not initialize, 3 means it did not enter
								// the recording state, and 4 means the constructor rejected the
								// arguments.
								int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
								if (minBufferSize <= 0) return 1;
								AppLog.d(TAG, "minBufferSize = " + minBufferSize);

								// Two bytes per 16-bit sample, so 44100 gives 88200.
								int byteDalamSedetik = sampleRate << 1;
								AppLog.d(TAG, "byteDalamSedetik = " + byteDalamSedetik);

								// The buffer is one second of audio, raised to the minimum when
								// the minimum is larger. For example, with a minimum of 100000,
								// 48000 Hz (96000 bytes) becomes 100000.
								int bufferSize = byteDalamSedetik;
								if (bufferSize < minBufferSize) {
									bufferSize = minBufferSize;
									AppLog.d(TAG, "bufferSize dijadikan sama dengan minBufferSize");
								}

								AudioRecord audioRecord = null;

								try {
									audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
									if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
										audioRecord.startRecording();
										if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
											// Halving converts bytes to 16-bit samples: 88200
											// bytes gives 44100 shorts.
											short[] data = new short[bufferSize / 2]; // in samples

											// The read's result is not inspected; a rate passes
											// once recording starts and this read returns without
											// throwing.
											audioRecord.read(data, 0, data.length);
											audioRecord.stop();
										} else {
											return 3;
										}
									} else {
										return 2;
									}
								} catch (IllegalArgumentException e) {
									return 4;
								} finally {
									// The finally block releases the native recorder on every
									// exit, including the early returns 2 and 3.
									if (audioRecord != null) {
										audioRecord.release();
										audioRecord = null;
									}
								}

								return 0;
							}
						}.execute();
					}
				})
				.show();
				return true;
			}
		};
	}

	/**
	 * paths and canons belong to the listener instance and persist across clicks, so each OK adds
	 * only roots whose canonical form was not seen before.
	 */
	public static OnPreferenceClickListener getStorageDir_click(final Activity activity, final int reqCode) {
		return new OnPreferenceClickListener() {
			List<String> paths = new ArrayList<>();
			Set<String> canons = new HashSet<>();

			// Comparing canonical paths lets symlinked aliases of one location count once. A
			// canonical path is recorded even when the check below rejects it, so that location is
			// not tried again later.
			private void tryAddRoot(String path) {
				File file = new File(path);

				String canon;
				try {
					canon = file.getCanonicalPath();
				} catch (IOException e) {
					AppLog.e(TAG, "Canonical path getting for: " + path + " failed", e);
					return;
				}

				AppLog.d(TAG, "Canon path for: " + path + " is " + canon);

				if (canons.contains(canon)) {
					return;
				} else {
					canons.add(canon);
				}

				// "/" is accepted without the exists and writable checks that other roots need.
				if (U.equals(path, "/")) {
					paths.add(path);
				} else if (file.exists() && file.canWrite()) {
					AppLog.d(TAG, "Path added: " + path);
					paths.add(path);
				}
			}

			@Override public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(activity)
				.setTitle(R.string.change_recording_storage_folder)
				.setMessage(R.string.your_recordings_will_be_stored_in_the_folder_you_choose_on_the_following_screen)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@SuppressLint("SdCardPath") @Override public void onClick(DialogInterface dialog, int which) {
						// Primary external storage root
						final String extRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

						// A storage root is added once per canonical path,
						// and only if it is "/" or it exists and is writable.

						tryAddRoot(extRoot);
						// Roots are tried in this order. When several aliases resolve to the same
						// place, the first spelling tried is the one kept in the list.
						tryAddRoot("/mnt/sdcard");
						tryAddRoot(extRoot + "/external_sd");
						tryAddRoot(extRoot + "/sd");
						tryAddRoot("/sdcard2");
						tryAddRoot("/mnt/emmc");
						tryAddRoot("/mnt/sdcard-ext");
						tryAddRoot("/mnt/external1");
						tryAddRoot("/mnt/sdcard2");
						tryAddRoot("/mnt/extSdCard");
						tryAddRoot("/storage/sdcard1");
						tryAddRoot("/mnt/extsd");
						tryAddRoot("/mnt/_ExternalSD");
						tryAddRoot("/storage/external_SD");
						tryAddRoot("/mnt/extern_sd");
						tryAddRoot("/mnt/ext_sd");
						tryAddRoot("/mnt/ext_card");
						tryAddRoot("/mnt/sd");
						tryAddRoot("/ext_card");

						// filesystem root, only when the hidden setting allows it
						if (PrefUtil.getBoolean(activity.getString(R.string.pref_rahasia_rootDirSelectable_key), false)) {
							tryAddRoot("/");
						}

						// The chooser shows directories only, allows multiple selections, hides
						// hidden files, and receives the collected roots as selectedFiles.
						ChooserState state = new ChooserState();
						state.showHidden = false;
						state.initialPath = activity.getString(R.string.long_press_for_new_folder);
						state.title = activity.getString(R.string.choose_a_folder);
						state.selectedFiles = paths;
						state.directoriesOnly = true;
						state.multiSelect = true;

						// The intent is built with App.context; the chosen folders come back in
						// the caller's onActivityResult under reqCode.
						Intent intent = FileChooserActivity.createIntent(App.context, state);
						activity.startActivityForResult(intent, reqCode);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
				return true;
			}
		};
	}

	/**
	 * Sets the summary from the current entry once, then updates it on every change, because the
	 * summary is built from a format string and not bound to the value automatically.
	 */
	public static void minSpaceSummarySetup(final ListPreference pref_minSpace) {
		final String pref_minSpace_summary_format = pref_minSpace.getContext().getString(R.string.pref_minSpace_summary);
		pref_minSpace.setSummary(String.format(pref_minSpace_summary_format, pref_minSpace.getEntry()));
		pref_minSpace.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override public boolean onPreferenceChange(Preference preference, Object newValue) {
				// findIndexOfValue returns -1 for a value not in the list; the summary then keeps
				// its old text, but the change is still accepted.
				int ix = pref_minSpace.findIndexOfValue((String) newValue);
				CharSequence[] entries = pref_minSpace.getEntries();
				if (ix >= 0 && ix < entries.length) {
					pref_minSpace.setSummary(String.format(pref_minSpace_summary_format, entries[ix]));
				}
				return true;
			}
		});
	}
}
