/*
 * Hidden preference screen loaded from secret_settings that attaches click handlers to up to three
 * entries, each only when the XML contains it. One handler lets the user pick a sample-rate
 * override from a fixed list and stores it through PrefUtil under the same key the screen looks
 * up; another writes a fixed rate, or 0, to Prefkey.lulus_samplerate; the third throws to crash
 * the app on purpose. Each handler that returns reports the click as not handled.
 */
package yuku.perekammp3.ac;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import java.util.ArrayList;
import java.util.List;

import app.core.PrefUtil;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.ac.base.BasePreferenceActivity;
import yuku.perekammp3.storage.Prefkey;

public class SecretActivity extends BasePreferenceActivity {
	public static final String TAG = SecretActivity.class.getSimpleName();

	private Preference pref_overrideSampleRate;
	private Preference pref_rahasia_gantiKelulusan;
	private Preference pref_rahasia_forceCrash;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.secret_settings);

		// findPreference returns null when the key is not in the loaded XML, hence the null check
		// before attaching each listener.
		pref_overrideSampleRate = findPreference(getString(R.string.pref_overrideSampleRate_key));
		if (pref_overrideSampleRate != null) {
			pref_overrideSampleRate.setOnPreferenceClickListener(overrideSampleRate_click);
		}

		pref_rahasia_gantiKelulusan = findPreference(getString(R.string.pref_rahasia_gantiKelulusan_key));
		if (pref_rahasia_gantiKelulusan != null) {
			pref_rahasia_gantiKelulusan.setOnPreferenceClickListener(rahasia_gantiKelulusan_click);
		}

		pref_rahasia_forceCrash = findPreference(getString(R.string.pref_rahasia_forceCrash_key));
		if (pref_rahasia_forceCrash != null) {
			pref_rahasia_forceCrash.setOnPreferenceClickListener(rahasia_forceCrash_click);
		}
	}

	private Preference.OnPreferenceClickListener overrideSampleRate_click = new Preference.OnPreferenceClickListener() {
		@Override public boolean onPreferenceClick(Preference preference) {
			// Parallel lists: label i is shown for the value at index i, and 0 is what gets stored
			// for the default option.
			final List<Integer> option_values = new ArrayList<Integer>();
			List<String> option_labels = new ArrayList<String>();

			option_values.add(0);  option_labels.add(getString(R.string.default_option));  // value == 0
			option_values.add(44100); option_labels.add("44 kHz");
			option_values.add(48000); option_labels.add("48 kHz");
			option_values.add(22050); option_labels.add("22 kHz");

			int override_sample_rate = PrefUtil.getInt(getString(R.string.pref_overrideSampleRate_key));

			// Finds the index of the saved value so the dialog pre-checks it; a stored 48000 gives
			// index 2. A saved value outside the four options leaves selectedIndex at -1, so no
			// item starts checked.
			int selectedIndex = -1;
			for (int i = 0; i < option_values.size(); i++) {
				if (option_values.get(i).intValue() == override_sample_rate) {
					selectedIndex = i;
					break;
				}
			}

			new AlertDialog.Builder(SecretActivity.this)
			.setTitle(R.string.sample_rate_title)
			.setSingleChoiceItems(option_labels.toArray(new String[0]), selectedIndex, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					if (which >= 0) {
						// Saves and dismisses on the first tap, so picking an item also confirms
						// it; Cancel leaves the stored value untouched.
						PrefUtil.putInt(getString(R.string.pref_overrideSampleRate_key), option_values.get(which).intValue());
						dialog.dismiss();
					}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();

			return false;
		}
	};

	private Preference.OnPreferenceClickListener rahasia_gantiKelulusan_click = new Preference.OnPreferenceClickListener() {
		@Override public boolean onPreferenceClick(Preference preference) {
			new AlertDialog.Builder(SecretActivity.this)
			.setItems(new String[] { "Not passed", "Passed with 22kHz", "Passed with 44kHz", "Passed with 48kHz" }, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					if (which > 0) {
						if (which == 1) PrefUtil.putInt(Prefkey.lulus_samplerate, 22050);
						if (which == 2) PrefUtil.putInt(Prefkey.lulus_samplerate, 44100);
						if (which == 3) PrefUtil.putInt(Prefkey.lulus_samplerate, 48000);
					} else {
						if (which == 0) PrefUtil.putInt(Prefkey.lulus_samplerate, 0);
					}

					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();

			return false;
		}
	};

	private Preference.OnPreferenceClickListener rahasia_forceCrash_click = new Preference.OnPreferenceClickListener() {
		@Override public boolean onPreferenceClick(Preference preference) {
			// Thrown straight out of the click callback, so tapping this entry crashes the app.
			throw new RuntimeException("Force crash from secret menu.");
		}
	};
}
