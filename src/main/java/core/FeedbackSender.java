package core;

import android.content.Context;
import android.content.SharedPreferences;

// SKELETON: to be written (issue 4)
public class FeedbackSender {
	public interface Listener {
		void onSuccess(byte[] response);
	}

	public CrashHandler crashHandler;
	public Listener listener;

	public FeedbackSender(Context context, SharedPreferences prefs) {
	}

	public void addMessage(String message) {
	}

	public void send() {
	}
}
