/*
 * Keeps text messages in SharedPreferences and posts them in one form request to serverUrl.
 * Messages sit under numbered keys from feedback_message_0 on, with feedback_count holding how
 * many there are; addMessage appends one, send posts a copy of the current ones on a new thread,
 * and only after an HTTP 200 does drop remove that many from the front. The object's lock guards
 * the keys and the sending flag, so one send runs at a time and messages added meanwhile survive.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import yuku.mp3recorder.lite.R;

/**
 * Keeps feedback messages in the given preferences until the feedback server has taken them.
 */
public class FeedbackSender {
	public static final String TAG = FeedbackSender.class.getSimpleName();

	private static final String KEY_count = "feedback_count";
	private static final String KEY_message_prefix = "feedback_message_";

	public interface Listener {
		void onSuccess(byte[] response);
	}

	public CrashHandler crashHandler;
	public Listener listener;
	public String serverUrl;

	private final String packageName;
	private final SharedPreferences prefs;
	/**
	 * true from the start of send until its thread finishes, so an overlapping send returns at
	 * once.
	 */
	private boolean sending;

	public FeedbackSender(Context context, SharedPreferences prefs) {
		this.prefs = prefs;
		this.packageName = context.getPackageName();
		this.serverUrl = context.getString(R.string.feedback_server_url);
	}

	/** Stored at once (commit, not apply), since the process may be about to die. */
	public synchronized void addMessage(String message) {
		int count = prefs.getInt(KEY_count, 0);
		// Stores at index count and raises the count in one commit: with 2 stored, the new one
		// goes under feedback_message_2 and the count becomes 3.
		prefs.edit().putString(KEY_message_prefix + count, message).putInt(KEY_count, count + 1).commit();
	}

	/** Posts the waiting messages on a background thread; they are dropped only when the server took them. */
	public void send() {
		final String[] messages;
		synchronized (this) {
			int count = prefs.getInt(KEY_count, 0);
			// Nothing is done when the queue is empty or a send is running.
			if (sending || count == 0) return;
			sending = true;
			messages = new String[count];
			for (int i = 0; i < count; i++) {
				// Copied under the lock, so the thread posts a fixed snapshot even if addMessage
				// runs meanwhile.
				messages[i] = prefs.getString(KEY_message_prefix + i, "");
			}
		}

		new Thread("FeedbackSender") {
			@Override public void run() {
				byte[] response = null;
				try {
					response = post(messages);
				} catch (Exception e) {
					// On any failure response stays null, nothing is dropped and the messages wait
					// for the next send.
					Log.w(TAG, "feedback not sent, kept for the next time: " + e);
				}

				synchronized (FeedbackSender.this) {
					if (response != null) {
						drop(messages.length);
					}
					sending = false;
				}

				// The listener runs on this sender thread, not the main thread.
				if (response != null && listener != null) {
					listener.onSuccess(response);
				}
			}
		}.start();
	}

	private byte[] post(String[] messages) throws Exception {
		// The body is package_name followed by one message field per message, each URL-encoded as
		// UTF-8.
		StringBuilder body = new StringBuilder("package_name=").append(URLEncoder.encode(packageName, "UTF-8"));
		for (String message : messages) {
			body.append("&message=").append(URLEncoder.encode(message, "UTF-8"));
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			int code = conn.getResponseCode();
			// Any code but 200 counts as failure, so the messages are kept.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("server answered " + code);
			}

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				res.write(buf, 0, n);
			}
			in.close();
			return res.toByteArray();
		} finally {
			// In finally, so the connection is freed on every path, the thrown ones included.
			conn.disconnect();
		}
	}

	/** Removes the first n messages; those added while sending move to the front. */
	private void drop(int n) {
		// With 5 stored and n = 3 (2 added while sending), keys 3 and 4 move to 0 and 1, keys 2 to
		// 4 are removed and the count becomes 2. Values are read from prefs, not the editor, so
		// each is read before the commit changes it.
		int count = prefs.getInt(KEY_count, 0);
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < count; i++) {
			if (i + n < count) {
				editor.putString(KEY_message_prefix + i, prefs.getString(KEY_message_prefix + (i + n), ""));
			} else {
				editor.remove(KEY_message_prefix + i);
			}
		}
		editor.putInt(KEY_count, count - n).commit();
	}
}
