/*
 * Locks an activity to portrait or leaves its orientation unspecified. The choice comes from the
 * pref_alwaysPortrait_key preference, which counts as false when unset, unless the caller passes
 * the choice directly.
 */
package yuku.perekammp3.ac.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import app.core.PrefUtil;

import yuku.mp3recorder.lite.R;

public class BaseActivityCommonUtil {
	public static void applyAlwaysPortraitOrientationSetting(Activity activity) {
		applyAlwaysPortraitOrientationSetting(activity, PrefUtil.getBoolean(activity.getString(R.string.pref_alwaysPortrait_key), false));
	}

	public static void applyAlwaysPortraitOrientationSetting(Activity activity, boolean alwaysPortrait) {
		activity.setRequestedOrientation(alwaysPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
