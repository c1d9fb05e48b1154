/*
 * Gives settings screens the same always-portrait handling as the other screens, applied in
 * onCreate.
 */
package yuku.perekammp3.ac.base;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

public abstract class BasePreferenceActivity extends SherlockPreferenceActivity {
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BaseActivityCommonUtil.applyAlwaysPortraitOrientationSetting(this);
	}
}
