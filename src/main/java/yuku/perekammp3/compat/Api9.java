/*
 * Wraps the first-install and last-update timestamps of a PackageInfo in static methods of a class
 * marked for API level 9, each returning the field as is.
 */
package yuku.perekammp3.compat;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;

@TargetApi(value = 9)
public class Api9 {
	public static final String TAG = Api9.class.getSimpleName();
	
	public static long PackageInfo_firstInstallTime(PackageInfo info) {
		return info.firstInstallTime;
	}
	
	public static long PackageInfo_lastUpdateTime(PackageInfo info) {
		return info.lastUpdateTime;
	}
}
