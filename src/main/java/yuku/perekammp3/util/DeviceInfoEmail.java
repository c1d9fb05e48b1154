/*
 * Builds the text and attachment for a device-info email. generateBody joins six localized intro
 * strings, then a dump section split by dashed lines holding build info, application flags,
 * settings, storage state and mounts, and a listing of native library files with short MD5
 * prefixes. The dump helpers all append into the one StringBuilder passed to them; mount and df
 * failures are written into the text as "failed:" lines, while a missing package only goes to
 * AppLog. generateAppLogAttachment takes a snapshot of AppLog's entries and writes them as one
 * text file inside a zip in the external cache directory.
 */
package yuku.perekammp3.util;

import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.AppContextHolder;
import app.core.FileHasher;
import app.core.HashAlgorithm;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.U;

public class DeviceInfoEmail {
	public static final String TAG = DeviceInfoEmail.class.getSimpleName();
	
	/**
	 * The order of appends fixes the layout of the email: intro text, a double rule, the dump, and
	 * a closing double rule.
	 */
	public static String generateBody() {
		StringBuilder generated = new StringBuilder();
		generated.append(AppContextHolder.context.getString(R.string.deviceinfo_email_body_main_1));
		generated.append(AppContextHolder.context.getString(R.string.deviceinfo_email_body_main_2));
		generated.append(AppContextHolder.context.getString(R.string.deviceinfo_email_body_main_3));
		generated.append(AppContextHolder.context.getString(R.string.deviceinfo_email_body_main_4));
		generated.append(AppContextHolder.context.getString(R.string.deviceinfo_email_body_main_5));
		generated.append(AppContextHolder.context.getString(R.string.deviceinfo_email_body_main_6));
		
		generated.append("=======================\n");
		
		generated.append(AppContextHolder.context.getString(R.string.deviceinfo_email_body_dump_1));
		generated.append("-----------------------\n");
		generated.append(U.getBuildAndVersion());
		generated.append("-----------------------\n");
		dumpApplicationInfo(generated);
		generated.append("-----------------------\n");
		generated.append(U.dumpSettingsExceptUniqueId());
		generated.append("-----------------------\n");
		dumpMountAndEnvironment(generated);
		generated.append("-----------------------\n");
		dumpNativeLib(generated);
		
		generated.append("=======================\n");
		
		return generated.toString();
	}

	/**
	 * Lists the standard storage paths, then copies /proc/mounts and the output of running df,
	 * skipping any line that contains /asec/. Each source has its own try, so one failing still
	 * leaves the other's output in the text.
	 */
	private static void dumpMountAndEnvironment(StringBuilder res) {
		res.append("ext state = ").append(Environment.getExternalStorageState()).append('\n');
		res.append("data dir = ").append(Environment.getDataDirectory()).append('\n');
		res.append("ext dir = ").append(Environment.getExternalStorageDirectory()).append('\n');
		res.append("root dir = ").append(Environment.getRootDirectory()).append('\n');

		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/mounts"), "utf-8"));
			for (String item; (item = r.readLine()) != null;) {
				if (item.contains("/asec/")) continue;

				res.append(item).append('\n');
			}
			r.close();
		} catch (Exception e) {
			res.append("failed: " + e.getMessage()).append('\n');
		}
		
		try {
			// redirectErrorStream merges df's error output into the same stream, so its error
			// messages also land in the dump.
			Process process = new ProcessBuilder("df").redirectErrorStream(true).start();
			BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String item; (item = r.readLine()) != null;) {
				if (item.contains("/asec/")) continue;
				
				res.append(item).append('\n');
			}
			r.close();
			// waitFor comes after the output is fully read; reading first keeps the child from
			// stalling on a full pipe.
			process.waitFor();
		} catch (Exception e) {
			res.append("failed: " + e.getMessage()).append('\n');
		}
	}

	/**
	 * Prints the native library directory and, for each file in it, the name, the length in bytes
	 * and the first 8 hex digits of its MD5, or null when hashing returns nothing.
	 */
	@TargetApi(9)
	private static void dumpNativeLib(StringBuilder res) {
		ApplicationInfo ai = AppContextHolder.context.getApplicationInfo();
		File libdir;
		// nativeLibraryDir exists from API 9; older releases use the lib folder under the app's
		// data dir.
		if (Build.VERSION.SDK_INT >= 9) {
			libdir = new File(ai.nativeLibraryDir);
		} else {
			// fallback
			libdir = new File(ai.dataDir, "lib");
		}
		res.append("lib dir = ").append(libdir.getAbsolutePath()).append('\n');
		File[] contents = libdir.listFiles();
		// listFiles returns null when the directory is missing or cannot be read, so that case is
		// reported instead of looping.
		if (contents == null) {
			res.append("contents: null\n");
			return;
		}
		res.append("contents: " + contents.length).append('\n');

		for (File libfile: contents) {
			byte[] hash = FileHasher.hashFile(HashAlgorithm.MD5, libfile);
			// For a file libx.so of 12345 bytes the line reads "- libx.so 12345 " followed by
			// eight hex characters.
			res.append("- ").append(libfile.getName()).append(' ').append(libfile.length()).append(' ').append(hash == null? "null": FileHasher.toHexString(hash).substring(0, 8)).append('\n');
		}
	}

	/** Application info. */
	private static void dumpApplicationInfo(StringBuilder res) {
		PackageManager pm = AppContextHolder.context.getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo(AppContextHolder.context.getPackageName(), 0);
			
			res.append("Application info flags:");
			// flagnames and flags are parallel arrays; the name at index i must match the constant
			// at index i.
			String[] flagnames = {"FLAG_DEBUGGABLE", "FLAG_EXTERNAL_STORAGE", "FLAG_INSTALLED", "FLAG_IS_DATA_ONLY", "FLAG_STOPPED", "FLAG_SYSTEM", "FLAG_UPDATED_SYSTEM_APP", "FLAG_VM_SAFE_MODE"};
			int[] flags = {ApplicationInfo.FLAG_DEBUGGABLE, ApplicationInfo.FLAG_EXTERNAL_STORAGE, ApplicationInfo.FLAG_INSTALLED, ApplicationInfo.FLAG_IS_DATA_ONLY, ApplicationInfo.FLAG_STOPPED, ApplicationInfo.FLAG_SYSTEM, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, ApplicationInfo.FLAG_VM_SAFE_MODE};
			for (int i = 0; i < flags.length; i++) {
				// Each set bit adds its name; if only FLAG_DEBUGGABLE and FLAG_INSTALLED are set,
				// the line reads "Application info flags: FLAG_DEBUGGABLE FLAG_INSTALLED".
				if ((flags[i] & ai.flags) != 0) res.append(' ').append(flagnames[i]);
			}
			res.append('\n');
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.e(TAG, "NameNotFoundException exception", e);
		}
	}

	/** Writes all log entries into applog.zip in the external cache dir; returns null on failure. */
	public static File generateAppLogAttachment() {
		// Taking the copy first means entries logged while the file is written, including the
		// error logged below, do not change the list being written.
		List<AppLog.Entry> entries = AppLog.getEntries();
		
		File baseDir = getExternalCacheDirCompat();
		final File file = new File(baseDir, "applog.zip");
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(file));
			out.putNextEntry(new ZipEntry("applog.txt"));
			
			// One Date is reused through setTime for every entry instead of allocating one per
			// line.
			final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
			final Date date = new Date();
			// Indexed by Android priority value: 3 is DEBUG (D) up to 7 for ASSERT (A); priorities
			// outside 0..8 print '?', so a Log.WARN entry (5) prints W.
			final char[] levels = {'0', '1', '2', 'D', 'I', 'W', 'E', 'A', '8'};

			final PrintWriter pw = new PrintWriter(new PrintStream(out, false, "utf-8"));
			for (int i = 0, len = entries.size(); i < len; i++) {
				AppLog.Entry entry = entries.get(i);
				date.setTime(entry.timestamp);
				// Each line is the timestamp, level letter, tag, a colon and the message; a
				// throwable adds "ex " and its stack trace on the following lines.
				pw.print(df.format(date));
				pw.print(' ');
				pw.print(entry.priority >= 0 && entry.priority <= 8? levels[entry.priority]: '?');
				pw.print(' ');
				pw.print(entry.tag);
				pw.print(':');
				pw.print(' ');
				pw.println(entry.msg);
				if (entry.ex != null) {
					pw.print("ex ");
					entry.ex.printStackTrace(pw);
				}
			}
			// Flushing pushes the writer's buffered text into the zip stream before the entry is
			// closed; without it the entry could end up short.
			pw.flush();
			out.closeEntry();
			out.close();
			
			return file;
		} catch (IOException e) {
			AppLog.e(TAG, "Error in creating applog.zip", e);
			// Closing on failure releases the file handle; any error from that close is ignored
			// and null is still returned.
			if (out != null) try { out.close(); } catch (IOException e1) {}
			return null;
		}
	}

	/**
	 * From API 8 the context supplies the external cache dir; before that the
	 * Android/data/<package>/cache path on external storage is built by hand and created.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private static File getExternalCacheDirCompat() {
		if (Build.VERSION.SDK_INT >= 8) {
			return AppContextHolder.context.getExternalCacheDir();
		} else {
			File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + AppContextHolder.context.getPackageName() + "/cache");
			dir.mkdirs();
			return dir;
		}
	}
}
