/*
 * Checks the state the app sets up at start under Robolectric. That covers preference defaults,
 * the stored calibration rate, the launcher screen, the stored language, the lite AppConfig flags,
 * and RecordSettings built from stored preferences. The calibrate helper sets the device name and
 * CPU ABI, clears the stored rate and reruns the calibration check, so each case starts from "not
 * passed".
 */
package yuku.perekammp3;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import app.core.PrefUtil;
import yuku.mp3recorder.lite.R;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.Prefkey;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Preference keys are string resources, so each is read through the app context.
	 */
	private static String key(int resId) {
		return App.context.getString(resId);
	}

	@Test public void appStartsWithDefaultsCalibrationAndTheLauncherScreen() {
		// default preferences from R.xml.settings
		assertEquals("64", PrefUtil.getString(key(R.string.pref_bitrate_key)));
		assertTrue(PrefUtil.getBoolean(key(R.string.pref_scanMediaEnabled_key), false));
		// the device is not in bypass_calibration, and Robolectric's CPU_ABI is not armeabi
		assertEquals(44100, PrefUtil.getInt(Prefkey.lulus_samplerate, 0));

		// Resolving the launch intent through the package manager ties the expected first screen
		// to what the manifest declares.
		Intent launch = App.context.getPackageManager().getLaunchIntentForPackage(App.context.getPackageName());
		RekamActivity activity = Robolectric.buildActivity(RekamActivity.class, launch).setup().get();
		assertEquals(RekamActivity.class.getName(), launch.getComponent().getClassName());
		assertNotNull(activity.getSupportActionBar());
	}

	@Test public void theStoredLanguageIsAppliedAtStart() {
		PrefUtil.putString(key(R.string.pref_language_key), "pt-br");
		((App) RuntimeEnvironment.getApplication()).onCreate();
		assertEquals("pt", App.context.getResources().getConfiguration().locale.getLanguage());
		// "pt-br" yields language "pt" and country "BR".
		assertEquals("BR", App.getLocaleFromPreferences().getCountry());
	}

	private int calibrate(String device, String abi) {
		ShadowBuild.setDevice(device);
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
		// Zero marks the calibration as not passed, which makes the check choose a rate; a
		// non-zero value is kept, as the end of the next test shows.
		PrefUtil.putInt(Prefkey.lulus_samplerate, 0);
		App.checkAndSaveCalibrationSuccessResult();
		return PrefUtil.getInt(Prefkey.lulus_samplerate, 0);
	}

	@Test public void bypassListTakesTheModeBeforeTheDeviceElseTheCpuAbiDecides() {
		// listed after the 44k and then the 22k mode: the nearest one counts, whatever the ABI
		assertEquals(22050, calibrate("sapphire", "x86"));
		// unlisted: armeabi takes 22050 where the device can record it, any other ABI 44100
		assertEquals(22050, calibrate("unlisted", "armeabi"));
		assertEquals(44100, calibrate("unlisted", "x86"));
		// a passed calibration is kept
		PrefUtil.putInt(Prefkey.lulus_samplerate, 48000);
		App.checkAndSaveCalibrationSuccessResult();
		assertEquals(48000, PrefUtil.getInt(Prefkey.lulus_samplerate, 0));
	}

	@Test public void appConfigIsThisLiteEdition() {
		AppConfig c = AppConfig.get();
		assertTrue(c.limit_time);
		assertTrue(c.menu_buy);
		assertTrue(c.feedback_calibration);
		assertNull(c.limit_expire);
	}

	@Test public void recordSettingsComeFromStoredPreferences() {
		PrefUtil.putString(key(R.string.pref_storageDir_key), "/tmp/recs");
		PrefUtil.putString(key(R.string.pref_bitrate_key), "128");
		PrefUtil.putString(key(R.string.pref_wakelockType_key), "screenDim");
		PrefUtil.putInt(Prefkey.lulus_samplerate, 22050);
		RecordSettings s = S.buildRecordSettingsFromPreferences();
		assertEquals(22050, s.samplerate);
		assertEquals(128, s.bitrate);
		// Values not set here come from the defaults: 10 MB minimum space, buffer multiplier 2,
		// audio source 1 and a 600 s trial limit.
		assertEquals(10, s.minSpaceMb);
		assertEquals(2, s.bufferSizeMult);
		assertEquals(1, s.audioSource);
		assertEquals(RecordSettings.WAKELOCKTYPE_screenDim, s.wakelockType);
		assertEquals(600, s.maxTrialRecordSeconds);
		assertEquals(1.0f, s.gainMult, 1e-6);
		// The file lands in the storage directory as recording-, an 8-digit date, a 6-digit time
		// and .mp3.
		assertTrue(s.filename.matches("/tmp/recs/recording-\\d{8}-\\d{6}\\.mp3"));

		// an override sample rate wins; the gain is stored in dB
		PrefUtil.putInt(key(R.string.pref_overrideSampleRate_key), 48000);
		// The gain is stored as a float in the default preferences file, whose name is the package
		// name plus "_preferences".
		App.context.getSharedPreferences(App.context.getPackageName() + "_preferences", 0).edit().putFloat(key(R.string.pref_gain_key), 20f).apply();
		s = S.buildRecordSettingsFromPreferences();
		assertEquals(48000, s.samplerate);
		// 20 dB becomes a factor of 10^(20/20) = 10.
		assertEquals(10f, s.gainMult, 1e-4);
	}
}
