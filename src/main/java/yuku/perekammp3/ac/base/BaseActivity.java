/*
 * Applies the always-portrait setting to every screen built on this SherlockActivity base.
 */
package yuku.perekammp3.ac.base;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public abstract class BaseActivity extends SherlockActivity {
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BaseActivityCommonUtil.applyAlwaysPortraitOrientationSetting(this);
	}
}
