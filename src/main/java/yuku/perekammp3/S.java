/*
 * Static helpers that read app state: they tell the full edition from others by package name,
 * check whether the lite package is installed, open the full edition's store page, and build the
 * intent for RecordService. buildRecordSettingsFromPreferences turns stored preferences and
 * AppConfig into a new RecordSettings, with a fresh output file name from U, for each recording.
 */
package yuku.perekammp3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.core.PrefUtil;
import app.core.RecordService;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.Prefkey;

public class S {
	/** Some information about the app itself */
	public static final String PACKAGENAME_full = "example.mp3recorder.full";
	public static final String PACKAGENAME_lite = "example.mp3recorder.lite";
	
	/** Log tag to identify this class in logs. */
	public static final String TAG = S.class.getSimpleName();

	static String getBuildDevice() {
		return Build.DEVICE;
	}

	public static Intent getRecordServiceIntent() {
		return new Intent(App.context, RecordService.class);
	}
	
	/**
	 * Looks the package up by name with no extra flags; NameNotFoundException means it is not
	 * installed, so the method falls through to false.
	 */
	public static boolean isLiteInstalled() {
		try {
			PackageInfo pi = App.context.getPackageManager().getPackageInfo(PACKAGENAME_lite, 0);
			if (pi != null) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		
		return false;
	}

	/**
	 * @return true if we consider this a full installation, false if other.
	 */
	public static boolean isConsideredFull() {
		// A package counts as full when its name equals PACKAGENAME_full or extends it after a
		// dot. For example, "example.mp3recorder.full.debug" counts, but
		// "example.mp3recorder.fullx" does not.
		String packageName = App.context.getPackageName();
		if (packageName.equals(PACKAGENAME_full)) {
			return true;
		}
		if (packageName.startsWith(PACKAGENAME_full + ".")) {
			return true;
		}
		return false;
	}
	
	public static void openMarketFull(Activity activity) {
		// determine which market to go. tstore?
		String build_dist = activity.getString(R.string.build_dist);
		
		// Builds whose distribution string contains the checked marker open a fixed web address in
		// a new task and return, skipping the market lookup below.
		if (build_dist.contains("tstore")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tsto.re/0000295640"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			return;
		}
		
		try {
			// Tries the market: scheme first; the referrer carries this package name and
			// build_dist joined by a dash. When no activity handles it, ActivityNotFoundException
			// triggers the https web page with the same query.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGENAME_full + "&referrer=utm_source%3Dother_app%26utm_medium%3D" + App.context.getPackageName() + "-" + build_dist))); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGENAME_full + "&referrer=utm_source%3Dother_app%26utm_medium%3D" + App.context.getPackageName() + "-" + build_dist))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	public static boolean isDevicePowerful() {
		// Only a primary ABI of exactly armeabi-v7a or x86 counts. U.equals also copes with a null
		// Build.CPU_ABI and returns false.
		return U.equals(Build.CPU_ABI, "armeabi-v7a") // arm v7 
			|| U.equals(Build.CPU_ABI, "x86"); // x86 
	}
	
	/**
	 * Each call asks U for a new timestamped file name, so settings are not meant to be reused
	 * across recordings.
	 */
	public static RecordSettings buildRecordSettingsFromPreferences() {
		AppConfig appConfig = AppConfig.get();

		float gainDb = PrefUtil.getFloat(App.context.getString(R.string.pref_gain_key));
		int default_samplerate = PrefUtil.getInt(Prefkey.lulus_samplerate, 44100);
		// The audio source is stored as a string and parsed here; a non-numeric value throws
		// NumberFormatException.
		int audioSource = Integer.parseInt(PrefUtil.getString(App.context.getString(R.string.pref_audioSource_key), "1")); //$NON-NLS-1$
		int override_samplerate = PrefUtil.getInt(App.context.getString(R.string.pref_overrideSampleRate_key));
		// A nonzero override wins. With the override at 0 and the stored rate 44100, the result is
		// 44100; with the override at 22050, it is 22050.
		int samplerate = override_samplerate != 0? override_samplerate: default_samplerate;
		
		RecordSettings settings = new RecordSettings();
		settings.filename = U.getNewRecordingFilename();
		settings.filetype = RecordSettings.FILETYPE_mp3;
		settings.mode = RecordSettings.MODE_cbr;
		settings.bitrate = Integer.parseInt(PrefUtil.getString(App.context.getString(R.string.pref_bitrate_key), App.context.getString(R.string.pref_bitrate_default)));
		settings.quality = 0;
		settings.samplerate = samplerate;
		settings.minSpaceMb = Integer.parseInt(PrefUtil.getString(App.context.getString(R.string.pref_minSpace_key), App.context.getString(R.string.pref_minSpace_default)));
		settings.alternateIcon = PrefUtil.getBoolean(App.context.getString(R.string.pref_alternateIcon_key), App.context.getResources().getBoolean(R.bool.pref_alternateIcon_default));
		// With limit_time set, a trial recording stops after 10 * 60 = 600 seconds; 0 means no
		// limit.
		settings.maxTrialRecordSeconds = appConfig.limit_time? 10 * 60: 0;
		settings.wakelockType = RecordSettings.wakelockType_toInt(PrefUtil.getString(App.context.getString(R.string.pref_wakelockType_key), App.context.getString(R.string.pref_wakelockType_default)));
		settings.bufferSizeMult = Integer.parseInt(PrefUtil.getString(App.context.getString(R.string.pref_bufferSize_key), App.context.getString(R.string.pref_bufferSize_default)));
		// The gain preference is stored in dB and converted to a linear factor, so 0 dB gives 1.0.
		settings.gainMult = U.dbToMult(gainDb);
		settings.audioSource = audioSource;
		
		return settings;
	}
}
