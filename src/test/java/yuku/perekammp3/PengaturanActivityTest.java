/*
 * Runs the gain benchmark from the settings screen, then checks the result dialog and the feedback
 * post it causes. App's feedbackSender is cleared so getFeedbackSender builds a new sender, which
 * is pointed at a LoopbackFeedbackServer. The default uncaught exception handler is saved and put
 * back in finally, because building the sender installs its crash handler.
 */
package yuku.perekammp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import core.LoopbackFeedbackServer;
import yuku.mp3recorder.lite.R;

@RunWith(RobolectricTestRunner.class)
public class PengaturanActivityTest {
	@Test public void gainBenchmarkShowsItsResultAndSendsItAsFeedback() throws Exception {
		LoopbackFeedbackServer server = new LoopbackFeedbackServer();
		Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
		ReflectionHelpers.setStaticField(App.class, "feedbackSender", null);
		try {
			App.getFeedbackSender().serverUrl = server.url();
			PengaturanActivity a = Robolectric.buildActivity(PengaturanActivity.class, new Intent(App.context, PengaturanActivity.class)).setup().get();
			// Clicking the preference starts the benchmark, with a progress dialog while it runs.
			a.findPreference(a.getString(R.string.pref_gainBench_key)).performClick(null);
			ShadowLooper.idleMainLooper();
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			// Up to 400 rounds, 25 ms apart (about 10 s), each idling the main looper so a result
			// posted from the background thread can replace the progress dialog.
			for (int i = 0; i < 400 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
				Thread.sleep(25);
				ShadowLooper.idleMainLooper();
			}

			AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Result", shadowOf(result).getTitle());
			String message = shadowOf(result).getMessage().toString();
			// 4410000 samples is 100 × 44100; every timing is any number of digits, and 1018 / 256
			// = 3.9765625 sits next to the 3.98f case.
			assertTrue(message, message.matches("Number of samples: 4410000\nCopy only: \\d+\nmult by \\(int\\) 2, clamp: \\d+\ns = s \\+ s, clamp: \\d+\ns \\* 1018 / 256, clamp: \\d+\n\\(s \\* 1018\\) >> 8, clamp: \\d+\ns \\* 3.98f, clamp: \\d+\n"));
			// Waits up to 5 s for the post to reach the loopback server.
			String post = server.posts.poll(5, TimeUnit.SECONDS);
			// The post carries a header line followed by the dialog's message word for word.
			assertTrue(post, post.contains("[PerekamMp3-GainBenchmark]\n" + message));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(saved);
			server.close();
		}
	}
}
