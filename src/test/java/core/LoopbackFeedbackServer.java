/*
 * Runs a small HTTP server on a loopback port chosen by the system. Each /feedback body is queued
 * for a test to take, waiting with a timeout if needed. close stops the server without delay.
 */
package core;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A feedback server on loopback for tests: keeps each post's decoded body and answers 200. */
public class LoopbackFeedbackServer implements AutoCloseable {
	/**
	 * A blocking queue lets a test wait, for example with poll and a timeout, for a post sent from
	 * another thread.
	 */
	public final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
	final HttpServer server;

	public LoopbackFeedbackServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/feedback", exchange -> {
			posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
			// A length of 0 asks for a chunked body; closing without writing ends it empty.
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		server.start();
	}

	public String url() {
		// Uses the port the server actually bound to.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback";
	}

	@Override public void close() {
		server.stop(0);
	}
}
