/*
 * Turns an uncaught exception into a stored feedback message with the thread name, stack trace and
 * build text, then passes it on to defaultUeh if one is set.
 */
package core;

import java.io.PrintWriter;
import java.io.StringWriter;

import yuku.perekammp3.U;

/**
 * Keeps an uncaught exception as a feedback message, then hands it to the previous handler.
 */
public class CrashHandler {
	public static final String TAG = CrashHandler.class.getSimpleName();

	public Thread.UncaughtExceptionHandler defaultUeh;

	/**
	 * The caller has to install this handler; the message is stored first, because on Android the
	 * default handler ends the process.
	 */
	public final Thread.UncaughtExceptionHandler ueh = new Thread.UncaughtExceptionHandler() {
		@Override public void uncaughtException(Thread thread, Throwable ex) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			// addMessage commits synchronously, so the message is on disk before the handover.
			feedbackSender.addMessage("[CRASH] thread=" + thread.getName() + "\n" + sw + "\n" + U.getBuildAndVersion());

			if (defaultUeh != null) {
				defaultUeh.uncaughtException(thread, ex);
			}
		}
	};

	private final FeedbackSender feedbackSender;

	public CrashHandler(FeedbackSender feedbackSender) {
		this.feedbackSender = feedbackSender;
	}
}
