/*
 * Exposes the secondary CPU ABI field, Build.CPU_ABI2, through a static method in a class marked
 * for API level 8.
 */
package yuku.perekammp3.compat;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(8)
public class Api8 {
	public static final String TAG = Api8.class.getSimpleName();

	public static String Build_CPU_ABI2() {
		return Build.CPU_ABI2;
	}
}
