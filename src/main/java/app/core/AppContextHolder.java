package app.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The Application base: keeps the application context in a static field for code that has no
 * context of its own, and reads the app's version from its package.
 */
public class AppContextHolder extends Application {
	public static Context context;

	@Override public void onCreate() {
		// Set before super.onCreate() so anything that runs from there already finds the context.
		context = getApplicationContext();
		super.onCreate();
	}

	/**
	 * Looked up again on every call; flag 0 asks for no extra fields. Needs context to be set
	 * first.
	 */
	private static PackageInfo getPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e); // the app's own package is always there
		}
	}

	public static String getVersionName() {
		return getPackageInfo().versionName;
	}

	public static int getVersionCode() {
		return getPackageInfo().versionCode;
	}
}
