/*
 * Checks the home-screen toggle shortcut from end to end. The create activity must return
 * RESULT_OK with the shortcut title and an intent, and launching the click activity with that
 * intent twice first starts a recording and then stops it. The rig's binder goes into the static
 * ShadowPeekReceiver.running, which tearDown resets to null so one test's service cannot reach the
 * next.
 */
package yuku.perekammp3.ac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.PrefUtil;
import app.core.RecordRig;
import yuku.mp3recorder.lite.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordRig.ShadowPeekReceiver.class)
public class ShortcutToggleTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@After public void tearDown() {
		RecordRig.ShadowPeekReceiver.running = null;
	}

	@Test public void theCreatedShortcutStartsThenStopsARecording() throws Exception {
		RecordRig rig = new RecordRig(tmp.getRoot(), 100000);
		RecordRig.ShadowPeekReceiver.running = rig.binder;
		// Points the storage-directory preference at the temporary folder for this test.
		PrefUtil.putString(rig.app.getString(R.string.pref_storageDir_key), tmp.getRoot().getPath());

		Activity create = Robolectric.buildActivity(ShortcutToggleCreateActivity.class).create().get();
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		Intent result = shadowOf(create).getResultIntent();
		assertEquals(rig.app.getString(R.string.shortcut_toggle_home_screen_title), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

		Robolectric.buildActivity(ShortcutToggleClickActivity.class, shortcut).create();
		// Idle so the work queued by the click runs; runStartRecordService then performs the
		// start, leaving a session open for the second click to stop.
		RecordRig.idle();
		rig.runStartRecordService();

		Robolectric.buildActivity(ShortcutToggleClickActivity.class, shortcut).create();
		RecordRig.idle();
		// A null session after the second launch shows the same shortcut toggled the recording
		// off.
		assertNull(rig.service.session);
	}
}
