package yuku.perekammp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import yuku.mp3recorder.lite.R;

@RunWith(RobolectricTestRunner.class)
public class PengaturanActivityTest {
	@Test public void gainBenchmarkShowsItsResultAndSendsItAsFeedback() throws Exception {
		BlockingQueue<String> posts = new ArrayBlockingQueue<>(1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/feedback", exchange -> {
			posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		server.start();
		Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
		ReflectionHelpers.setStaticField(App.class, "feedbackSender", null);
		try {
			App.getFeedbackSender().serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback";
			PengaturanActivity a = Robolectric.buildActivity(PengaturanActivity.class, new Intent(App.context, PengaturanActivity.class)).setup().get();
			a.findPreference(a.getString(R.string.pref_gainBench_key)).performClick(null);
			ShadowLooper.idleMainLooper();
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			for (int i = 0; i < 400 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
				Thread.sleep(25);
				ShadowLooper.idleMainLooper();
			}

			AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Result", shadowOf(result).getTitle());
			String message = shadowOf(result).getMessage().toString();
			assertTrue(message, message.matches("Number of samples: 4410000\nCopy only: \\d+\nmult by \\(int\\) 2, clamp: \\d+\ns = s \\+ s, clamp: \\d+\ns \\* 1018 / 256, clamp: \\d+\n\\(s \\* 1018\\) >> 8, clamp: \\d+\ns \\* 3.98f, clamp: \\d+\n"));
			String post = posts.poll(5, TimeUnit.SECONDS);
			assertTrue(post, post.contains("[PerekamMp3-GainBenchmark]\n" + message));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(saved);
			server.stop(0);
		}
	}
}
