/*
 * Header-based settings screen for API 11 and later: headers come from settings_headers, plus an
 * "Experimental" header pointing at LabsFragment when the enableLabs preference is true. Each
 * nested fragment loads one XML section, attaches listeners from SettingsCommonUtil, and writes
 * the Preference objects it found, or null, into the hosting SettingsCommonActivity fields, where
 * the parent's service-connection and activity-result code can reach them. The fragments cast
 * getActivity(), so they must be hosted by a SettingsCommonActivity.
 */
package yuku.perekammp3.ac;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.core.PrefUtil;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.U;
import yuku.perekammp3.dialog.AboutDialog;
import yuku.perekammp3.util.SettingsCommonUtil;

@TargetApi(11)
public class SettingsV11Activity extends SettingsCommonActivity {
	public static final String TAG = SettingsV11Activity.class.getSimpleName();

	@Override public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		loadHeadersFromResource(R.xml.settings_headers, target);

		// Defaults to false, so the Experimental header appears only once the labs preference has
		// been set.
		if (PrefUtil.getBoolean(getString(R.string.pref_rahasia_enableLabs_key), false)) {
			PreferenceActivity.Header h = new PreferenceActivity.Header();
			h.title = "Experimental";
			// The framework instantiates the fragment from this class name, which requires it to
			// be a public static class with a no-argument constructor, as all the fragments here
			// are.
			h.fragment = LabsFragment.class.getName();
			target.add(h);
		}
	}

	public static class LabsFragment extends PreferenceFragment {
		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.settings_labs);
		}
	}

	public static class AboutFragment extends Fragment {
		@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Uses the about dialog's content view as this fragment's view.
			return AboutDialog.getAboutView(getActivity());
		}
	}

	public static class TroubleshootingFragment extends PreferenceFragment {
		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.settings_troubleshooting);

			// The click handler is built with the host activity so it can reach the record service
			// through getRekamService.
			Preference pref_overrideSampleRate = findPreference(getString(R.string.pref_overrideSampleRate_key));
			if (pref_overrideSampleRate != null) {
				pref_overrideSampleRate.setOnPreferenceClickListener(SettingsCommonUtil.getOverrideSampleRate_click((SettingsCommonActivity) getActivity()));
			}
			((SettingsCommonActivity) getActivity()).pref_overrideSampleRate = pref_overrideSampleRate;

			Preference pref_sendDeviceInfo = findPreference(getString(R.string.pref_sendDeviceInfo_key));
			if (pref_sendDeviceInfo != null) {
				pref_sendDeviceInfo.setOnPreferenceClickListener(SettingsCommonUtil.getSendDeviceInfo_click(getActivity()));
			}
			((SettingsCommonActivity) getActivity()).pref_sendDeviceInfo = pref_sendDeviceInfo;

			// The cast assumes the XML entry is a CheckBoxPreference; any other type throws
			// ClassCastException.
			CheckBoxPreference pref_recordDuringPhoneCalls = (CheckBoxPreference) findPreference(getString(R.string.pref_recordDuringPhoneCalls_key));
			if (pref_recordDuringPhoneCalls != null) {
				pref_recordDuringPhoneCalls.setOnPreferenceChangeListener(SettingsCommonUtil.getRecordDuringPhoneCalls_change(getActivity()));
			}
			((SettingsCommonActivity) getActivity()).pref_recordDuringPhoneCalls = pref_recordDuringPhoneCalls;
		}
	}

	public static class InterfaceFragment extends PreferenceFragment {
		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.settings_interface);
			CheckBoxPreference pref_alwaysPortrait = (CheckBoxPreference) findPreference(getString(R.string.pref_alwaysPortrait_key));
			if (pref_alwaysPortrait != null) {
				pref_alwaysPortrait.setOnPreferenceChangeListener(SettingsCommonUtil.getAlwaysPortrait_change(getActivity()));
			}
			((SettingsCommonActivity) getActivity()).pref_alwaysPortrait = pref_alwaysPortrait;
		}
	}

	public static class RecordingFragment extends PreferenceFragment {
		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.settings_recording);
			Preference pref_storageDir = findPreference(getString(R.string.pref_storageDir_key));
			if (pref_storageDir != null) {
				pref_storageDir.setSummary(U.getRecordingDir().getAbsolutePath());
				// REQCODE_chooseFolder is inherited, so the parent's onActivityResult recognises
				// the chooser result and refreshes pref_storageDir, which is stored just below.
				pref_storageDir.setOnPreferenceClickListener(SettingsCommonUtil.getStorageDir_click(getActivity(), REQCODE_chooseFolder));
			}
			((SettingsCommonActivity) getActivity()).pref_storageDir = pref_storageDir;

			CheckBoxPreference pref_scanMediaEnabled = (CheckBoxPreference) findPreference(getString(R.string.pref_scanMediaEnabled_key));
			if (pref_scanMediaEnabled != null) {
				pref_scanMediaEnabled.setOnPreferenceChangeListener(SettingsCommonUtil.getScanMediaEnabled_change(getActivity()));
			}
			((SettingsCommonActivity) getActivity()).pref_scanMediaEnabled = pref_scanMediaEnabled;

			ListPreference pref_minSpace = (ListPreference) findPreference(getString(R.string.pref_minSpace_key));
			// Summary handling for the min-space list is delegated to SettingsCommonUtil; this
			// fragment keeps no field for it.
			SettingsCommonUtil.minSpaceSummarySetup(pref_minSpace);
		}
	}
}
