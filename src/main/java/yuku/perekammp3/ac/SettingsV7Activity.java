/*
 * Single-page settings screen without headers: it loads the whole settings XML at once, stores
 * each found preference in the inherited fields and attaches the same SettingsCommonUtil listeners
 * the V11 fragments use. The fields are set in onCreate, before onStart binds the service, so the
 * parent's connection callbacks can toggle the sample-rate override preference.
 */
package yuku.perekammp3.ac;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.U;
import yuku.perekammp3.util.SettingsCommonUtil;

public class SettingsV7Activity extends SettingsCommonActivity {
	public static final String TAG = SettingsV7Activity.class.getSimpleName();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before the findPreference calls, which only see preferences already added.
		addPreferencesFromResource(R.xml.settings);

		// Each field is null when its key is missing from settings.xml, which is why every
		// listener below is attached inside a null check.
		pref_storageDir = findPreference(getString(R.string.pref_storageDir_key));
		pref_overrideSampleRate = findPreference(getString(R.string.pref_overrideSampleRate_key));
		pref_scanMediaEnabled = (CheckBoxPreference) findPreference(getString(R.string.pref_scanMediaEnabled_key));
		pref_alwaysPortrait = (CheckBoxPreference) findPreference(getString(R.string.pref_alwaysPortrait_key));
		pref_sendDeviceInfo = findPreference(getString(R.string.pref_sendDeviceInfo_key));
		pref_recordDuringPhoneCalls = (CheckBoxPreference) findPreference(getString(R.string.pref_recordDuringPhoneCalls_key));

		if (pref_storageDir != null) {
			// Shows the resolved recording directory; after a folder is picked the parent's
			// onActivityResult refreshes this summary.
			pref_storageDir.setSummary(U.getRecordingDir().getAbsolutePath());
			pref_storageDir.setOnPreferenceClickListener(SettingsCommonUtil.getStorageDir_click(SettingsV7Activity.this, REQCODE_chooseFolder));
		}

		if (pref_overrideSampleRate != null) {
			// The handler gets this activity so it can reach the record service through
			// getRekamService.
			pref_overrideSampleRate.setOnPreferenceClickListener(SettingsCommonUtil.getOverrideSampleRate_click(SettingsV7Activity.this));
		}

		if (pref_scanMediaEnabled != null) {
			pref_scanMediaEnabled.setOnPreferenceChangeListener(SettingsCommonUtil.getScanMediaEnabled_change(SettingsV7Activity.this));
		}

		if (pref_alwaysPortrait != null) {
			pref_alwaysPortrait.setOnPreferenceChangeListener(SettingsCommonUtil.getAlwaysPortrait_change(SettingsV7Activity.this));
		}

		if (pref_sendDeviceInfo != null) {
			pref_sendDeviceInfo.setOnPreferenceClickListener(SettingsCommonUtil.getSendDeviceInfo_click(SettingsV7Activity.this));
		}

		if (pref_sendDeviceInfo != null) {
			pref_sendDeviceInfo.setOnPreferenceClickListener(SettingsCommonUtil.getSendDeviceInfo_click(SettingsV7Activity.this));
		}

		if (pref_recordDuringPhoneCalls != null) {
			pref_recordDuringPhoneCalls.setOnPreferenceChangeListener(SettingsCommonUtil.getRecordDuringPhoneCalls_change(SettingsV7Activity.this));
		}

		// The min-space list is not kept in a field; its summary handling is delegated to
		// SettingsCommonUtil.
		ListPreference pref_minSpace = (ListPreference) findPreference(getString(R.string.pref_minSpace_key));
		SettingsCommonUtil.minSpaceSummarySetup(pref_minSpace);
	}
}
