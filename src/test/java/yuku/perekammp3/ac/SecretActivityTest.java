/*
 * Follows the hidden settings screen from the broadcast that opens it: the receiver the manifest
 * declares for the secret-code intent is looked up and called, the activity it starts is built,
 * and list preferences are changed through their dialogs. The forced crash is then passed to the
 * app's uncaught-exception handler, and the feedback sender posts it to a loopback server, where
 * the test reads the body.
 */
package yuku.perekammp3.ac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import app.core.PrefUtil;
import core.FeedbackSender;
import core.LoopbackFeedbackServer;
import yuku.mp3recorder.lite.R;
import yuku.perekammp3.App;
import yuku.perekammp3.storage.Prefkey;

@RunWith(RobolectricTestRunner.class)
public class SecretActivityTest {
	/**
	 * Set by the test before click() is used.
	 */
	SecretActivity secret;

	/**
	 * Opens the preference's list dialog, picks an entry by index and idles twice, so both the
	 * dialog and the stored change are in place before asserting.
	 */
	void click(int keyId, int item) {
		secret.findPreference(secret.getString(keyId)).performClick(null);
		ShadowLooper.idleMainLooper();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	@Test public void secretCodeOpensTheMenuThatSetsRateCalibrationAndCrash() throws Exception {
		// the system hands the dialer's *#*#6732#*#* to the receiver the manifest names for it
		Intent code = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://6732"));
		// The first receiver resolved for the intent is created by reflection and called directly
		// with the application.
		String receiver = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(code, 0).get(0).activityInfo.name;
		((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(RuntimeEnvironment.getApplication(), code);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SecretActivity.class.getName(), started.getComponent().getClassName());
		secret = Robolectric.buildActivity(SecretActivity.class, started).setup().get();

		click(R.string.pref_overrideSampleRate_key, 3);
		assertEquals(22050, PrefUtil.getInt(secret.getString(R.string.pref_overrideSampleRate_key)));
		// The same index 3 stores a different value here, since each list has its own entry
		// values.
		click(R.string.pref_rahasia_gantiKelulusan_key, 3);
		assertEquals(48000, PrefUtil.getInt(Prefkey.lulus_samplerate, -1));
		click(R.string.pref_rahasia_gantiKelulusan_key, 0); // "Not passed"
		assertEquals(0, PrefUtil.getInt(Prefkey.lulus_samplerate, -1));

		// the crash reaches the app's crash handler, which keeps it as feedback for the next send
		Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
		// With the default handler and the cached sender both cleared, the handler present after
		// App.getFeedbackSender() can only be one that call installed.
		Thread.setDefaultUncaughtExceptionHandler(null);
		ReflectionHelpers.setStaticField(App.class, "feedbackSender", null);
		FeedbackSender sender = App.getFeedbackSender();
		try {
			secret.findPreference(secret.getString(R.string.pref_rahasia_forceCrash_key)).performClick(null);
			// fail() throws an AssertionError, which the RuntimeException catch does not swallow.
			fail();
		} catch (RuntimeException e) {
			// The exception is caught here instead of ending the thread, so the test hands it to
			// the handler itself.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(saved);
		}
		LoopbackFeedbackServer server = new LoopbackFeedbackServer();
		try {
			// poll waits up to five seconds for the posted body.
			sender.serverUrl = server.url();
			sender.send();
			String post = server.posts.poll(5, TimeUnit.SECONDS);
			assertTrue(post, post.contains("[CRASH]") && post.contains("Force crash from secret menu."));
		} finally {
			server.close();
		}
	}
}
