/*
 * Base for both settings screens: it holds the Preference fields that subclasses or their
 * fragments fill in, keeps the record service bound while the activity is started, and handles the
 * folder chooser result. The sample-rate override preference is enabled only while the service is
 * connected. On stop the service is unbound and the app configuration is reapplied with the locale
 * read from preferences.
 */
package yuku.perekammp3.ac;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.actionbarsherlock.view.MenuItem;

import app.core.PrefUtil;
import app.core.RecordService;
import app.core.ChooserResult;
import app.core.FileChooserActivity;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.App;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.base.BasePreferenceActivity;

public abstract class SettingsCommonActivity extends BasePreferenceActivity {
	public static final String TAG = SettingsCommonActivity.class.getSimpleName();

	/**
	 * Passed by the storage-dir click handlers when they start the folder chooser;
	 * onActivityResult matches on it.
	 */
	protected static final int REQCODE_chooseFolder = 1;
	/**
	 * Package-private so the fragments in SettingsV11Activity can assign them; any of them is null
	 * when its preference is absent from the loaded XML.
	 */
	Preference pref_storageDir;
	CheckBoxPreference pref_scanMediaEnabled;
	CheckBoxPreference pref_alwaysPortrait;
	Preference pref_overrideSampleRate;
	Preference pref_sendDeviceInfo;
	CheckBoxPreference pref_recordDuringPhoneCalls;

	/**
	 * Set by the connection callbacks below: non-null only between onServiceConnected and
	 * onServiceDisconnected.
	 */
	RecordService rekamService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	// HOME menu item
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			return true;
		}}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bound in onStart and unbound in onStop so each bind is paired with one unbind per
		// start/stop cycle.
		bindService(S.getRecordServiceIntent(), connection, Context.BIND_AUTO_CREATE);
	}

	@Override protected void onStop() {
		super.onStop();
		unbindService(connection);

		// make sure the translations are updated.
		Configuration conf = App.context.getResources().getConfiguration();
		App.updateConfigurationWithLocale(conf, App.getLocaleFromPreferences());
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override public void onServiceConnected(ComponentName name, IBinder binder) {
			// Wraps the raw binder in the RecordService interface that getRekamService hands out.
			rekamService = RecordService.asInterface(binder);

			// The field is null until a subclass or fragment assigns it, so it is checked before
			// being enabled.
			if (pref_overrideSampleRate != null) {
				pref_overrideSampleRate.setEnabled(true);
			}
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			rekamService = null;

			if (pref_overrideSampleRate != null) {
				pref_overrideSampleRate.setEnabled(false);
			}
		}

	};

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQCODE_chooseFolder) {
			// Only a successful result carrying data updates the setting; a cancelled chooser
			// changes nothing.
			if (resultCode == RESULT_OK && data != null) {
				ChooserResult res = FileChooserActivity.getResult(data);
				if (res != null) {
					PrefUtil.putString(getString(R.string.pref_storageDir_key), res.path);
					// The summary is recomputed from U.getRecordingDir rather than taken from
					// res.path, so it shows the directory as resolved from the saved setting.
					pref_storageDir.setSummary(U.getRecordingDir().getAbsolutePath());
				}
			}
		}
	}

	/** This is null when the Record Service is not connected */
	public RecordService getRekamService() {
		return rekamService;
	}
}
