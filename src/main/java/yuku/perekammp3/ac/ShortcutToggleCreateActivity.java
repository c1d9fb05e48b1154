/*
 * Answers the launcher's shortcut-creation request by returning, as the activity result, the
 * intent, label and icon of a shortcut that opens ShortcutToggleClickActivity. It then closes at
 * once.
 */
package yuku.perekammp3.ac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.App;

public class ShortcutToggleCreateActivity extends Activity {
	public static final String TAG = ShortcutToggleCreateActivity.class.getSimpleName();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create shortcut and put the data into result
		Intent res = new Intent();
		res.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getShortcutIntent());
		res.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.shortcut_toggle_home_screen_title));
		res.putExtra(Intent.EXTRA_SHORTCUT_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.ic_shortcut_toggle));

		setResult(RESULT_OK, res);

		finish();
	}

	Intent getShortcutIntent() {
		Intent res = new Intent(App.context, ShortcutToggleClickActivity.class);
		// The shortcut is launched from the home screen, outside this app's task, so it asks for a
		// new task.
		res.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return res;
	}
}
