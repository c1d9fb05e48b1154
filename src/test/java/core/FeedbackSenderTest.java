/*
 * Tests FeedbackSender against a loopback HTTP server that each test starts fresh. The server
 * records every URL-decoded post body and answers with a status and a body that the test steers
 * through shared volatile fields. Senders are built on the app's default preferences, so a later
 * sender finds what an earlier one stored, as a new process would. One test has a crashed thread's
 * report posted once and then gone. The other checks that a failed post keeps its messages and
 * that a successful post drops only the messages it carried.
 */
package core;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import yuku.perekammp3.App;

@RunWith(RobolectricTestRunner.class)
public class FeedbackSenderTest {
	/**
	 * Bound to loopback port 0, so the system picks a free port; newSender reads that port back
	 * into the sender's URL.
	 */
	HttpServer server;
	/**
	 * Written on the server's handler thread and read on the test thread, hence a concurrent list.
	 */
	final List<String> posts = new CopyOnWriteArrayList<>();
	/**
	 * HTTP status for the next answer; volatile because the test thread writes it and the handler
	 * thread reads it.
	 */
	volatile int status = 200;
	/**
	 * Latch the handler waits on, up to 5 s, after counting a post; a count of 0 means no wait,
	 * and a test swaps in a count of 1 to keep a post in flight.
	 */
	volatile CountDownLatch hold = new CountDownLatch(0);
	/**
	 * Response bodies the sender hands to its listener, in arrival order.
	 */
	final List<String> replies = new CopyOnWriteArrayList<>();
	Thread.UncaughtExceptionHandler savedUeh;

	@Before public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/feedback", exchange -> {
			// the answer is fixed before the post is counted, so a test that sees the post can change the next answer
			int code = status;
			// Read once, so replacing hold during the wait cannot change which latch this request
			// waits on.
			CountDownLatch latch = hold;
			posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
			try {
				// A timeout is ignored; after 5 s the answer goes out anyway.
				latch.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			// Numbered by the posts seen when answering, so the first post gets "reply 1".
			byte[] reply = ("reply " + posts.size()).getBytes();
			exchange.sendResponseHeaders(code, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		// Cleared so the crash handler installed by App.getFeedbackSender() is the one in effect;
		// tearDown puts back the saved handler.
		savedUeh = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Drops any sender an earlier test left in App, so getFeedbackSender builds a new one.
		ReflectionHelpers.setStaticField(App.class, "feedbackSender", null);
	}

	@After public void tearDown() {
		server.stop(0);
		Thread.setDefaultUncaughtExceptionHandler(savedUeh);
	}

	/** A sender on the app's preferences, as a later process would have it, pointed at the test server. */
	FeedbackSender newSender() {
		FeedbackSender sender = new FeedbackSender(App.context, PreferenceManager.getDefaultSharedPreferences(App.context));
		sender.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback";
		sender.listener = response -> replies.add(new String(response));
		return sender;
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Checks up to 200 times, 25 ms apart (about 5 s), then asserts, so a condition that never
		// holds fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
		assertTrue(condition.getAsBoolean());
	}

	@Test public void aCrashIsStoredAndTheNextSendPostsAndDropsIt() throws Exception {
		App.getFeedbackSender(); // installs the crash handler
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "crasher");
		crashing.start();
		// The uncaught exception reaches the default handler before the thread ends, so after join
		// the crash is already stored.
		crashing.join();

		FeedbackSender sender = newSender();
		sender.send();
		waitFor(() -> replies.size() == 1);
		assertEquals("reply 1", replies.get(0));
		assertEquals(1, posts.size());
		String post = posts.get(0);
		assertTrue(post, post.contains("package_name=yuku.mp3recorder.lite"));
		assertTrue(post, post.contains("[CRASH] thread=crasher") && post.contains("IllegalStateException: boom"));
		assertTrue(post, post.contains("app.versionCode=") && post.contains("app.capjempol="));

		// taken by the server: nothing is left to post
		newSender().send();
		// No reply is expected, so a fixed wait is used; any post in that time would raise the
		// count.
		Thread.sleep(200);
		assertEquals(1, posts.size());
	}

	@Test public void aFailedPostKeepsTheMessagesAndOnlyTheSentOnesAreDropped() throws Exception {
		FeedbackSender sender = newSender();
		sender.addMessage("first");
		status = 500;
		sender.send();
		// Waits on the post, not on a reply, because it is the failed attempt that is awaited.
		waitFor(() -> posts.size() == 1);

		// the next send (once the failed one is over) posts it again; a message added meanwhile stays
		status = 200;
		// The next post will wait on this latch, leaving time to add a message while it is in
		// flight.
		hold = new CountDownLatch(1);
		// Sends repeatedly until the second post arrives, because a send made while the failed one
		// is still running does not show up as a new post.
		for (int i = 0; i < 200 && posts.size() < 2; i++) {
			sender.send();
			Thread.sleep(25);
		}
		sender.addMessage("second");
		hold.countDown();
		waitFor(() -> replies.size() == 1);
		assertTrue(posts.get(1).contains("message=first"));
		assertFalse(posts.get(1).contains("second"));

		// A new sender on the same preferences finds "second" still stored and posts it alone.
		newSender().send();
		waitFor(() -> replies.size() == 2);
		assertTrue(posts.get(2).contains("message=second"));
		assertFalse(posts.get(2).contains("first"));
	}
}
