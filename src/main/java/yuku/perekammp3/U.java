/*
 * Utility methods that choose the recording directory and file names and format durations, sizes
 * and remaining recording time for display. They also collect diagnostic text about the build,
 * device, preferences and intents, ask the media scanner to index a file, convert dB gain to a
 * multiplier and pack two ints into one long. The unit strings are read from App.context when the
 * class is first loaded, so App.context must already be set before any member of U is touched.
 * Each formatter writes into its own static StringBuilder, which every call clears and then copies
 * out with toString.
 */
package yuku.perekammp3;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.BuildFlags;
import core.CapJempol;
import app.core.PrefUtil;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.compat.Api8;
import yuku.perekammp3.compat.Api9;
import yuku.perekammp3.util.AppLog;

public class U {
	private static final String TAG = U.class.getSimpleName();

	/**
	 * Generate a new file name for a recording automatically.
	 * 
	 * @return full path to the new recording file
	 */
	public static String getNewRecordingFilename() {
		File dir = getRecordingDir();
		// Names follow "recording-yyyyMMdd-HHmmss.mp3" and are precise to the second, so two calls
		// within the same second give the same path. getRecordingDir also creates the directory as
		// a side effect.
		File file = new File(dir, "recording-" + format.format(new Date()) + ".mp3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return file.getAbsolutePath();
	}

	/**
	 * @return the directory to store recordings.
	 */
	public static File getRecordingDir() {
		String storageDir = PrefUtil.getString(App.context.getString(R.string.pref_storageDir_key));
		
		File file;
		// A null preference falls back to a "Recordings" folder under external storage.
		if (storageDir == null) {
			file = getDefaultRecordingDir();
		} else {
			file = new File(storageDir);
		}
		
		// mkdirs is called when the directory is missing, but its result is not checked, so the
		// returned File may still not exist.
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * @returns true if the default recording dir is currently used.
	 */
	public static boolean isDefaultRecordingDir() {
		File dir = getRecordingDir();
		// Compares absolute paths, so a stored path that equals the default counts as the default.
		return dir.getAbsolutePath().equals(getDefaultRecordingDir().getAbsolutePath());
	}

	private static File getDefaultRecordingDir() {
		return new File(Environment.getExternalStorageDirectory(), "Recordings"); //$NON-NLS-1$
	}

	// Recordings file formatter
	private static SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);

	private static StringBuilder tmp01 = new StringBuilder();
	/**
	 * @param seconds currently recorded time duration in seconds
	 * @return a string representing the time such as 13:08:45
	 */
	public static String formatDuration(final long seconds) {
		// Clearing the shared builder first drops the text left by the previous call.
		tmp01.setLength(0);
		// Seconds and minutes are padded to two digits; hours are not padded. For example, 7 gives
		// "00:07", 45 gives "00:45", 125 gives "02:05" and 3725 gives "1:02:05".
		if (seconds < 10) {
			tmp01.append("00:0").append(seconds);
		} else if (seconds < 60) {
			tmp01.append("00:").append(seconds);
		} else if (seconds < 60 * 60) {
			// This is seconds modulo 60; for 125 it is 125 - 60 * 2 = 5.
			long secondsLeft = seconds - 60 * (seconds / 60);
			if (seconds / 60 < 10) {
				tmp01.append('0');
			}
			tmp01.append(seconds / 60).append(':');
			if (secondsLeft < 10) {
				tmp01.append('0');
			}
			tmp01.append(secondsLeft);
		} else {
			long hoursLeft = seconds / 3600;
			long minutesLeft = (seconds - 3600 * hoursLeft) / 60;
			long remainingSecondsLeft = seconds % 60;
			tmp01.append(hoursLeft).append(':');
			if (minutesLeft < 10) {
				tmp01.append('0');
			}
			tmp01.append(minutesLeft).append(':');
			if (remainingSecondsLeft < 10) {
				tmp01.append('0');
			}
			tmp01.append(remainingSecondsLeft);
		}
		
		return tmp01.toString(); 
	}
		

	/**
	 * @param fullPath a full path name of a file
	 * @return just the file name, without the directory names
	 */
	public static String formatFilename(String fullPath) {
		// A null path gives an empty string, and a path without '/' comes back unchanged. For
		// example, "/sdcard/Recordings/a.mp3" gives "a.mp3".
		if (null == fullPath) return ""; //$NON-NLS-1$
		int lastSlash = fullPath.lastIndexOf('/');
		if (-1 == lastSlash) {
			return fullPath; 
		}
		return fullPath.substring(lastSlash + 1);
	}
	
	private static StringBuilder tmp02 = new StringBuilder();
	public static String formatFreeSpaceBytesRemaining(long freeBytes) {
		// Shifting right by 20 divides by 1,048,576, dropping any remainder.
		long megabytes = freeBytes >> 20;
		tmp02.setLength(0);
		
		if (megabytes < 1000) {
			// When displaying megabytes, drop the fractional portion.
			// No need to show excessive precisions.
			tmp02.append(megabytes).append(' ').append(size_mb);
		} else {
			// Values from 1000 to 1023 MB would otherwise show as "1000 MB" and up; they are shown
			// as "1.0" gigabytes instead.
			if (megabytes < 1024) {
				// close to one gigabyte, display as 1.0 gigabytes
				tmp02.append("1.0 ").append(size_gb); //$NON-NLS-1$
			} else {
				// This keeps one decimal by truncation. For example, 1536 MB gives 10 * 1536 /
				// 1024 = 15, shown as 1.5 followed by size_gb.
				long truncatedGigabytes = 10 * megabytes / 1024;
				tmp02.append(truncatedGigabytes / 10f).append(' ').append(size_gb);
			}
		}
		return tmp02.toString();
	}
	
	private static String size_kb = App.context.getString(R.string.size_kb);
	private static String size_mb = App.context.getString(R.string.size_mb);
	private static String size_gb = App.context.getString(R.string.size_gb);
	
	private static StringBuilder tmp03 = new StringBuilder();
	/**
	 * Format the recording time that still fits into the free space
	 * at the given bitrate. We display up to 2 units.
	 */
	public static String formatFreeSpaceDurationRemaining(long freeBytes, int bitrate) {
		// free kilobits divided by kilobits per second
		long seconds = ((freeBytes >> 10) << 3) / bitrate;
		
		// The free bytes are turned into kilobits (>> 10 then << 3) and divided by the bitrate,
		// taken as kilobits per second. For example, 1 GiB at 128 gives 8,388,608 / 128 = 65,536
		// seconds, or 1092 minutes, which lands in the hours-only branch as 18.
		int minutes = (int) (seconds / 60);
		
		// Under one full minute, the method returns the fixed duration_less_than_min string
		// without touching the builder.
		if (minutes <= 0) {
			return duration_less_than_min;
		}
		
		tmp03.setLength(0);
		if (minutes < 60) {
			tmp03.append(minutes).append(duration_mins);
		} else if (minutes < 10 * 60) {
			// less than 10 hours, also display leftover minutes
			int hoursLeft = minutes / 60;
			// For example, 135 minutes gives 2 hours and 15 minutes left over, formatted as 2,
			// duration_h, a space, 15 and duration_m.
			int minutesLeft = minutes - hoursLeft * 60;
			tmp03.append(hoursLeft).append(duration_h).append(' ').append(minutesLeft).append(duration_m);
		} else {
			// more than 10 hours, only display hours
			int hoursLeft = minutes / 60;
			tmp03.append(hoursLeft).append(' ').append(duration_hours);
		}
		return tmp03.toString();
	}
	
	private static String duration_hours = App.context.getString(R.string.duration_hours);
	private static String duration_h = App.context.getString(R.string.duration_h);
	private static String duration_mins = App.context.getString(R.string.duration_mins);
	private static String duration_m = App.context.getString(R.string.duration_m);
	private static String duration_less_than_min = App.context.getString(R.string.duration_less_than_min);
	
	
	private static StringBuilder tmp00 = new StringBuilder();
	/**
	 * @param size output size in bytes
	 * @return the size formatted in kilobytes or megabytes
	 */
	public static String formatOutputSize(long size) {
		tmp00.setLength(0);
		// Below 1,024,000 bytes the size is shown in whole KB. For example, 500,000 bytes gives
		// 488. From 1,024,000 to 1,048,575 bytes it is shown as "1.0" MB, so no four-digit KB
		// value appears.
		if (size < 1024 * 1000) {
			tmp00.append(size / 1024).append(' ').append(size_kb);
		} else if (size < 1024 * 1024) {
			tmp00.append("1.0 ").append(size_mb);
		} else {
			// This keeps one truncated decimal. For example, 3,670,016 bytes gives 35, shown as
			// 3.5 followed by size_mb.
			long truncatedMegabytes = 10 * size / 1024 / 1024;
			tmp00.append(truncatedMegabytes / 10f).append(' ').append(size_mb);
		}
		return tmp00.toString();
	}
	
	/* Various info about the build, device, OS, and app */ 
	public static String getBuildAndVersion() {
		PackageInfo pi;
		try {
			// Looks up this app's own package; NameNotFoundException is turned into an unchecked
			// RuntimeException.
			pi = App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e); // this should never happen
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("app.packageName=").append(pi.packageName).append('\n'); //$NON-NLS-1$
		sb.append("app.versionCode=").append(pi.versionCode).append('\n'); //$NON-NLS-1$
		sb.append("app.versionName=").append(pi.versionName).append('\n'); //$NON-NLS-1$
		// getInstallTime and getBuildCpuAbi2 return empty strings on older API levels, so those
		// lines are simply left out of the text.
		sb.append(getInstallTime(pi));
		sb.append(getCapJempol());
		if (BuildFlags.debug) {
			sb.append("app.debug=true\n"); //$NON-NLS-1$
		}
		sb.append("build.board=").append(android.os.Build.BOARD).append('\n'); //$NON-NLS-1$
		sb.append("build.brand=").append(android.os.Build.BRAND).append('\n'); //$NON-NLS-1$
		sb.append("build.cpu_abi=").append(android.os.Build.CPU_ABI).append('\n'); //$NON-NLS-1$
		sb.append(getBuildCpuAbi2());
		sb.append("build.device=").append(android.os.Build.DEVICE).append('\n'); //$NON-NLS-1$
		sb.append("build.display=").append(android.os.Build.DISPLAY).append('\n'); //$NON-NLS-1$
		sb.append("build.fingerprint=").append(android.os.Build.FINGERPRINT).append('\n'); //$NON-NLS-1$
		sb.append("build.host=").append(android.os.Build.HOST).append('\n'); //$NON-NLS-1$
		sb.append("build.id=").append(android.os.Build.ID).append('\n'); //$NON-NLS-1$
		sb.append("build.model=").append(android.os.Build.MODEL).append('\n'); //$NON-NLS-1$
		sb.append("build.product=").append(android.os.Build.PRODUCT).append('\n'); //$NON-NLS-1$
		sb.append("build.tags=").append(android.os.Build.TAGS).append('\n'); //$NON-NLS-1$
		sb.append("build.type=").append(android.os.Build.TYPE).append('\n'); //$NON-NLS-1$
		sb.append("version.sdk_int=").append(Build.VERSION.SDK_INT).append('\n'); //$NON-NLS-1$
		sb.append("version.release=").append(Build.VERSION.RELEASE).append('\n'); //$NON-NLS-1$
		sb.append("version.incremental=").append(Build.VERSION.INCREMENTAL).append('\n'); //$NON-NLS-1$
		return sb.toString();
	}

	private static String getCapJempol() {
		return "app.capjempol=" + CapJempol.describe(App.context) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String getBuildCpuAbi2() {
		// Build.CPU_ABI2 is read through Api8 only when the SDK level is 8 or higher.
		if (Build.VERSION.SDK_INT >= 8) {
			return "build.cpu_abi2=" + Api8.Build_CPU_ABI2() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			return "";
		}
	}

	private static String getInstallTime(PackageInfo pi) {
		// The install and update times are read through Api9 only on SDK level 9 or higher, and
		// formatted with a numeric time zone offset.
		if (Build.VERSION.SDK_INT >= 9) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
			return "app.firstInstallTime=" + format.format(new Date(Api9.PackageInfo_firstInstallTime(pi))) + "\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "app.lastUpdateTime=" + format.format(Api9.PackageInfo_lastUpdateTime(pi)) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			return "";
		}
	}

	/**
	 * @param db Gain level in db, e.g. 10, 15, 30, -40, etc
	 * @return amplification multiplier
	 */
	public static float dbToMult(float db) {
		// For example, 20 dB gives exp(20 / 8.6859) ≈ exp(2.3026) ≈ 10, 0 dB gives 1, and -20 dB
		// gives about 0.1.
		return (float) Math.exp(db / 8.685889638079999);
	}

	public static boolean equals(Object o1, Object o2) {
		// Two nulls, or the same reference, are equal; a null first argument with a non-null
		// second is not.
		if (o1 == o2) return true;
		if (o1 == null) return false;
		return o1.equals(o2);
	}

	public static void scanMedia(final String path) {
		// The one-element array lets the anonymous client refer to the connection, which is only
		// created after the client itself.
		final MediaScannerConnection[] scanner = new MediaScannerConnection[] { null };
		scanner[0] = new MediaScannerConnection(App.context, new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override public final void onScanCompleted(String path, Uri uri) {
				// Disconnecting after the scan finishes releases the connection that connect()
				// opened.
				scanner[0].disconnect();
				AppLog.d(TAG, "MediaScanner onScanCompleted. uri=" + uri); //$NON-NLS-1$
			}
			
			@Override public final void onMediaScannerConnected() {
				AppLog.d(TAG, "Asking MediaScanner to scan " + path); //$NON-NLS-1$
				// The file can only be scanned after the service is connected, so the request is
				// sent from this callback rather than straight after connect().
				scanner[0].scanFile(path, null);
			}
		});
		// connect() only starts the binding; onMediaScannerConnected runs later and asks for the
		// scan.
		scanner[0].connect();
	}

	public static long errorCode(final int errCode, final int extra) {
		// errCode fills the high 32 bits and extra the low 32 bits. The mask keeps a negative
		// extra from sign-extending into the high half; for example, errCode 1 with extra -1 gives
		// 0x00000001FFFFFFFF.
		return ((long) errCode << 32) | ((long) extra & 0xffffffffL);
	}

	public static String dumpSettingsExceptUniqueId() {
		StringBuilder sb = new StringBuilder();
		Map<String, ?> keys = PrefUtil.getAll();
		List<String> sortedKeys = new ArrayList<String>(keys.keySet());
		// Sorting the keys makes the dump order the same across calls.
		Collections.sort(sortedKeys);
		for (String key : sortedKeys) {
			// Any key that contains "uniqueId" anywhere in its name is skipped, not just an exact
			// match.
			if (key.contains("uniqueId")) { //$NON-NLS-1$
				// Do not even copy the identifier
				continue;
			}
			
			Object value = keys.get(key);
			sb.append(key).append(" = "); //$NON-NLS-1$
			if (value == null) {
				sb.append("(null)");
			} else {
				// Each entry is written as "key = (Type) value", so values that print the same but
				// differ in type, such as "1" and 1, can still be told apart.
				sb.append('(').append(value.getClass().getSimpleName()).append(')').append(' ').append(value.toString());
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	public static void dumpIntent(Intent i, String via) {
		AppLog.d(TAG, "Got intent via " + via);
		if (i == null) {
			AppLog.d(TAG, "  intent is null");
			return;
		}
		
		AppLog.d(TAG, "  action: " + i.getAction());
		AppLog.d(TAG, "  data uri: " + i.getData());
		AppLog.d(TAG, "  component: " + i.getComponent());
		AppLog.d(TAG, "  flags: 0x" + Integer.toHexString(i.getFlags()));
		AppLog.d(TAG, "  mime: " + i.getType());
		Bundle extras = i.getExtras();
		// The number of extras is logged before the individual entries; a null Bundle is logged as
		// "null" and its loop is skipped.
		AppLog.d(TAG, "  extras: " + (extras == null? "null": extras.size()));
		if (extras != null) {
			for (String key: extras.keySet()) {
				AppLog.d(TAG, "    " + key + " = " + extras.get(key));
			}
		}
	}
}
