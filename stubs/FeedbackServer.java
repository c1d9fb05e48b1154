// Stand-in for the app's feedback server (core.FeedbackSender posts crash reports and feedback here).
// The real server can't be had; this one takes the posts on http://127.0.0.1:7113/feedback (the
// app's R.string.feedback_server_url), prints each message and answers "OK <count>".
// Run: java stubs/FeedbackServer.java [port]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class FeedbackServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7113;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/feedback", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int count = 0;
			for (String field : body.split("&")) {
				int eq = field.indexOf('=');
				if (eq < 0) continue;
				String name = URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8);
				String value = URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8);
				if (name.equals("message")) count++;
				System.out.println("--- " + name + (name.equals("message") ? " #" + count : "") + ":\n" + value);
			}
			byte[] reply = ("OK " + count).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		System.out.println("Feedback server stand-in listening on http://127.0.0.1:" + port + "/feedback");
	}
}
