/*
 * Settings screen built from the pengaturan preference XML, with one preference that runs a
 * sample-processing benchmark. Clicking it shows a progress dialog and starts an AsyncTask that
 * times several ways of copying or scaling 4,410,000 16-bit samples with clamping, appending each
 * time in milliseconds to a text report. When done, the report is shown in a dialog and sent
 * through the app's FeedbackSender with build information, and then the progress dialog is
 * dismissed.
 */
package yuku.perekammp3;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import core.FeedbackSender;
import yuku.mp3recorder.lite.R;

public class PengaturanActivity extends PreferenceActivity {
	/**
	 * Returns false so the preference framework still treats the click as unhandled after the
	 * benchmark starts.
	 */
	private Preference.OnPreferenceClickListener gainBench_click = new Preference.OnPreferenceClickListener() {
		@Override public boolean onPreferenceClick(Preference pref) {
			final ProgressDialog pd = ProgressDialog.show(PengaturanActivity.this, null, "Benchmarking...");
			new AsyncTask<Void, Void, StringBuilder>() {
				// Filled on the background thread by selesai and handed to onPostExecute, which
				// runs on the UI thread.
				StringBuilder result = new StringBuilder(1000);
				@SuppressWarnings("deprecation")
				@Override protected StringBuilder doInBackground(Void... params) {
					SystemClock.sleep(1000);
					
					final short[] buf = new short[4410000];
					for (int i = 0, len = buf.length; i < len; i++) {
						// Each sample keeps only the low 16 bits of the int expression.
						buf[i] = (short) (-i * i + i * 999);
					}
					final short[] out = new short[buf.length];
					
					{
						result.append("Number of samples: ").append(buf.length).append('\n');
					}
					
					// system copy
					System.arraycopy(buf, 0, out, 0, buf.length);
					
					{ // cara biasa
						long wmulai = SystemClock.uptimeMillis();
						for (int i = 0, len = buf.length; i < len; i++) {
							out[i] = buf[i];
						}
						selesai(wmulai, "Copy only");
					}
					
					{ // perkalian
						System.arraycopy(buf, 0, out, 0, buf.length);
						long wmulai = SystemClock.uptimeMillis();
						for (int i = 0, len = buf.length; i < len; i++) {
							// Working in int before clamping keeps out-of-range results from
							// wrapping; 20000 * 2 = 40000 is clamped to 32767.
							int s = buf[i];
							s = s * 2;
							if (s > 32767) {
								s = 32767;
							} else if (s < -32768) {
								s = -32768;
							}
							out[i] = (short)s;
						}
						selesai(wmulai, "mult by (int) 2, clamp");
					}
					
					{ // penjumlahan
						System.arraycopy(buf, 0, out, 0, buf.length);
						long wmulai = SystemClock.uptimeMillis();
						for (int i = 0, len = buf.length; i < len; i++) {
							int s = buf[i];
							s = s + s;
							if (s > 32767) {
								s = 32767;
							} else if (s < -32768) {
								s = -32768;
							}
							out[i] = (short)s;
						}
						selesai(wmulai, "s = s + s, clamp");
					}
					
					{ // pembagian
						System.arraycopy(buf, 0, out, 0, buf.length);
						long wmulai = SystemClock.uptimeMillis();
						for (int i = 0, len = buf.length; i < len; i++) {
							int s = buf[i];
							// Scales by 1018/256, about 3.98; 10000 * 1018 / 256 = 39765, which is
							// clamped to 32767.
							s = s * 1018 / 256;
							if (s > 32767) {
								s = 32767;
							} else if (s < -32768) {
								s = -32768;
							}
							out[i] = (short)s;
						}
						selesai(wmulai, "s * 1018 / 256, clamp");
					}
					
					{ // geser bit
						System.arraycopy(buf, 0, out, 0, buf.length);
						long wmulai = SystemClock.uptimeMillis();
						for (int i = 0, len = buf.length; i < len; i++) {
							int s = buf[i];
							// A shift rounds negative results toward negative infinity, unlike
							// division; for s = -1, -1018 >> 8 gives -4 while -1018 / 256 gives
							// -3.
							s = (s * 1018) >> 8;
							if (s > 32767) {
								s = 32767;
							} else if (s < -32768) {
								s = -32768;
							}
							out[i] = (short)s;
						}
						selesai(wmulai, "(s * 1018) >> 8, clamp");
					}
					
					{ // perkalian float
						System.arraycopy(buf, 0, out, 0, buf.length);
						long wmulai = SystemClock.uptimeMillis();
						for (int i = 0, len = buf.length; i < len; i++) {
							short s = (short)(buf[i] * 3.98f);
							if (s > 32767) {
								s = 32767;
							} else if (s < -32768) {
								s = -32768;
							}
							out[i] = s;
						}
						selesai(wmulai, "s * 3.98f, clamp");
					}
					
					return result;
				}
				
				// Each section takes wmulai just before its loop, so only the loop itself is
				// measured and listed under title.
				private void selesai(long wmulai, String title) {
					final long len = SystemClock.uptimeMillis() - wmulai;
					result.append(title).append(": ").append(len).append('\n');
				}
				
				// Shows and sends the report first and only then dismisses the progress dialog.
				@Override protected void onPostExecute(StringBuilder result) {
					final String r = result.toString(); 
					new AlertDialog.Builder(PengaturanActivity.this)
					.setTitle("Result")
					.setMessage(r)
					.setPositiveButton(android.R.string.ok, null)
					.show();
					
					String fb_text = "[PerekamMp3-GainBenchmark]\n" + r + "\n\n" + U.getBuildAndVersion();
					FeedbackSender pf = App.getFeedbackSender();
					pf.addMessage(fb_text);
					pf.send();
					
					pd.dismiss();
				}
			}.execute();

			return false;
		}
	};
	
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.pengaturan);
		
		aturPrefGainBench();
	}

	/**
	 * Attaches the benchmark listener only when the preference XML has that key, so a missing
	 * entry is simply skipped.
	 */
	private void aturPrefGainBench() {
		final Preference pref = findPreference(getString(R.string.pref_gainBench_key));
		if (pref != null) {
			pref.setOnPreferenceClickListener(gainBench_click);
		}
	}
}
