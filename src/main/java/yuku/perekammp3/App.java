/*
 * Sets up the application: at creation it writes default settings, picks a recording sample rate
 * once and stores it under Prefkey.lulus_samplerate, and applies the language chosen in
 * preferences to the app resources. The language is applied again on every configuration change. A
 * feedback sender is also created lazily and shared; creating it installs a crash handler as the
 * process-wide default uncaught exception handler. All static methods use the inherited context,
 * so they depend on the application having been created.
 */
package yuku.perekammp3;

import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.Locale;

import app.core.AppContextHolder;
import core.CrashHandler;
import core.FeedbackSender;
import app.core.PrefUtil;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;

public class App extends AppContextHolder {
	public static final String TAG = App.class.getSimpleName();
	
	private static FeedbackSender feedbackSender;

	public static LocalBroadcastManager getLbm() {
		return LocalBroadcastManager.getInstance(context);
	}
	
	/**
	 * Synchronized so that concurrent first calls create a single sender and install the crash
	 * handler only once.
	 */
	public static synchronized FeedbackSender getFeedbackSender() {
		if (feedbackSender == null) {
			feedbackSender = new FeedbackSender(context, PreferenceManager.getDefaultSharedPreferences(context));
			// exceptionHandler
			feedbackSender.crashHandler = new CrashHandler(feedbackSender);
			CrashHandler crashHandler = feedbackSender.crashHandler;
			// The previous default handler is saved in defaultUeh before it is replaced, so the
			// reference is not lost.
			crashHandler.defaultUeh = Thread.getDefaultUncaughtExceptionHandler();
			Log.d(CrashHandler.TAG, "defaultUEH_: " + crashHandler.defaultUeh);
			Thread.setDefaultUncaughtExceptionHandler(crashHandler.ueh);
			
			// listener untuk menyatakan bahwa send berhasil
			feedbackSender.listener = new FeedbackSender.Listener() {
				@Override public void onSuccess(byte[] response) {
					AppLog.e(TAG, "KirimFidbek respon: " + new String(response));
				}
			};
		}
		
		return feedbackSender;
	}
	
	@Override public void onCreate() {
		super.onCreate();
		
		// With readAgain false, the defaults are written only if they were not applied before, so
		// values the user already set are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, /* readAgain = */ false);

		checkAndSaveCalibrationSuccessResult();
		initLocale();
	}

	private void initLocale() {
		final Configuration config = getBaseContext().getResources().getConfiguration();
		final Locale locale = getLocaleFromPreferences();
		// Only the language is compared, so a pref of "en-GB" against a current "en" locale causes
		// no update.
		if (!config.locale.getLanguage().equals(locale.getLanguage())) {
			Log.d(TAG, "initLocale: locale will be updated to: " + locale);
			updateConfigurationWithLocale(config, locale);
		}
	}

	public static Locale getLocaleFromPreferences() {
		// A missing preference reads as "DEFAULT".
		String lang = PrefUtil.getString(context.getString(R.string.pref_language_key), "DEFAULT");
		
		if (lang == null || "DEFAULT".equals(lang)) {
			lang = Locale.getDefault().getLanguage();
		}
		Locale locale;
		// For example, "pt-br" splits into "pt" and "br" and gives Locale("pt", "BR").
		if (lang.contains("-")) {
			String[] s = lang.split("-");
			locale = new Locale(s[0], s[1].toUpperCase(Locale.US));
		} else {
			locale = new Locale(lang);
		}
		return locale;
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Log.d(TAG, "onConfigurationChanged: config changed to: " + newConfig);
		final Locale locale = getLocaleFromPreferences();
		// This runs unconditionally, because the new configuration carries the system locale and
		// would otherwise replace the chosen one.
		updateConfigurationWithLocale(newConfig, locale);
	}
	/**
	 * Cek dengan xml apakah Build.DEVICE ada di daftar bypass kalibrasi.
	 * Kalau tidak ada, samplerate ditentukan dari Build.CPU_ABI. Hasilnya disimpan di preferences.
	 */
	public static void checkAndSaveCalibrationSuccessResult() {
		{ // kalau sebelumnya sudah lulus kalibrasi, kali ini lewat dari cek-cek lagi. Hemat waktu!
			// Zero means no rate has been stored yet, so the checks below run only until some
			// nonzero rate is saved.
			int last = PrefUtil.getInt(Prefkey.lulus_samplerate, 0);
			if (last != 0) {
				AppLog.d(TAG, "Lulus kalibrasi karena sudah diset sebelumnya");
				return;
			}
		}
		
		
		String deviceIni = S.getBuildDevice();
		
		if (deviceIni == null) {
			deviceIni = "null"; // string "null", karena kalau null nanti aneh deh
		}
		
		AppLog.d(TAG, "deviceIni: " + deviceIni);
		AppLog.d(TAG, U.getBuildAndVersion());
		
		boolean cocok = false;
		// Tags are read in document order. Each mode tag sets the rate for the build tags that
		// follow it, and the first build tag whose device attribute matches ends the scan. For
		// example, a mode-44k tag followed by a matching build gives 44100.
		int mode_samplerate = 0; {
			XmlResourceParser parser = null;
			try {
				parser = context.getResources().getXml(R.xml.bypass_calibration);
				while (true) {
					int event = parser.next();
					if (event == XmlPullParser.START_TAG) {
						String name = parser.getName();
						if ("build".equals(name)) {
							String device = parser.getAttributeValue(null, "device"); // null = namespace
							if (deviceIni.equals(device)) {
								cocok = true;
								break;
							}
						} else if ("mode-48k".equals(name)) {
							mode_samplerate = 48000;
						} else if ("mode-44k".equals(name)) {
							mode_samplerate = 44100;
						} else if ("mode-22k".equals(name)) {
							mode_samplerate = 22050;
						}
					} else if (event == XmlPullParser.END_DOCUMENT) {
						break;
					}
				}
			} catch (Exception e) {
				// A parse failure is only logged. Since cocok is set just before a break, it is
				// still false here, and the decision falls through to CPU_ABI.
				AppLog.w(TAG, "xml error", e);
			} finally {
				// Closing in finally releases the parser after a break, after reaching the end of
				// the document, or after an exception.
				if (parser != null) parser.close();
			}
			
			if (cocok) {
				AppLog.d(TAG, "bypass-kalibrasi: kalibrasi dilewat berdasarkan Build.DEVICE=" + deviceIni + " mode_samplerate=" + mode_samplerate);
			}
			
		}
		
		if (cocok) {
			AppLog.d(TAG, "Lulus kalibrasi berdasarkan bypass: " + mode_samplerate);
			PrefUtil.putInt(Prefkey.lulus_samplerate, mode_samplerate);
			return;
		}
		
		AppLog.d(TAG, "CPU_ABI = " + Build.CPU_ABI);
		
		// On armeabi, 22050 is probed first. getMinBufferSize returns ERROR_BAD_VALUE when the
		// device rejects that configuration.
		if (U.equals(Build.CPU_ABI, "armeabi")) {
			// kalau device ini mendukung 22050, maka pake 22050 biarpun ini armeabi.
			int bufsize = AudioRecord.getMinBufferSize(22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (bufsize == AudioRecord.ERROR_BAD_VALUE) {
				AppLog.d(TAG, "armeabi does not support 22050, using 44100 instead");
				// Reporting this creates the feedback sender if needed, which also installs the
				// crash handler.
				getFeedbackSender().addMessage("[CARITAHU] armeabi does not support 22050, using 44100 instead");
				getFeedbackSender().send();
				
				PrefUtil.putInt(Prefkey.lulus_samplerate, 44100);
				return;
			} else {
				AppLog.d(TAG, "It's supported, so we use 22050 for this armeabi");
				PrefUtil.putInt(Prefkey.lulus_samplerate, 22050);
				return;
			}
		} else {
			// Any other ABI gets 44100 without probing.
			AppLog.d(TAG, "Lulus kalibrasi berdasarkan CPU_ABI: " + 44100);
			PrefUtil.putInt(Prefkey.lulus_samplerate, 44100); // pake mode 44100 tanpa nanya-nanya kalo cpu abi bukan armeabi
			return;
		}
		
	}

	public static void updateConfigurationWithLocale(final Configuration config, final Locale locale) {
		// A null locale leaves the configuration untouched.
		if (locale != null) {
			config.locale = locale;
			Log.d(TAG, "updateConfigurationWithLocale: config updated to locale: " + locale.getLanguage() + " :: " + locale.getCountry());
			context.getResources().updateConfiguration(config, null);
		}
	}
}
