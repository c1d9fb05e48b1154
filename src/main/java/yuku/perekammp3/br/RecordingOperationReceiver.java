/*
 * Turns recording-control broadcasts (record, pause, resume, stop) from the notification and the
 * widget into calls on RecordService. Pending intents built by getPendingIntent carry an
 * openActivity flag. When that flag is set, pause, resume and stop are passed on to RekamActivity
 * instead of being handled here. Otherwise pause, resume and stop go to a service that is already
 * running, found with peekService. Record is handed to StartRecordService, whose worker thread
 * binds the service and waits until the main-thread connection callback has started recording and
 * unbound.
 */
package yuku.perekammp3.br;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.PrefUtil;
import app.core.RecordService;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.App;
import yuku.perekammp3.RekamActivity;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.RenamePopupActivity;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.model.RecordStatus;
import yuku.perekammp3.util.AppLog;

public class RecordingOperationReceiver extends BroadcastReceiver {
	public static final String TAG = RecordingOperationReceiver.class.getSimpleName();

	public static final String EXTRA_openActivity = "openActivity";
	public static final String EXTRA_originalAction = "originalAction";

	/**
	 * Each source has its own request code, so the system keeps the notification's and the
	 * widget's pending intents apart even when they share an action.
	 */
	public enum Source {
		notification(1), widget(2);

		private Source(int reqCode) {
			this.reqCode = reqCode;
		}

		private int reqCode;
	}

	public static final String ACTION_RECORD = "yuku.mp3recorder.action.RECORD";
	public static final String ACTION_PAUSE = "yuku.mp3recorder.action.PAUSE";
	public static final String ACTION_RESUME = "yuku.mp3recorder.action.RESUME";
	public static final String ACTION_STOP = "yuku.mp3recorder.action.STOP";

	public static PendingIntent getPendingIntent(final String action, final Source source, final boolean openActivity) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_openActivity, openActivity);
		// Extras are not part of a pending intent's identity, so with FLAG_UPDATE_CURRENT a second
		// call with the same action and source reuses the first intent and overwrites its
		// openActivity value; for example, widget STOP with false after widget STOP with true
		// leaves one intent carrying false.
		return PendingIntent.getBroadcast(App.context, source.reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override public void onReceive(final Context context, final Intent intent) {
		U.dumpIntent(intent, "RecordingOperationReceiver#onReceive");
		if (intent == null) return;
		final boolean openActivity = intent.getBooleanExtra(EXTRA_openActivity, false);
		final String action = intent.getAction();

		if (openActivity) {
			// Only pause, resume and stop are passed on; a RECORD broadcast with openActivity set
			// does nothing.
			if (ACTION_PAUSE.equals(action) || ACTION_RESUME.equals(action) || ACTION_STOP.equals(action)) {
				Intent startIntent = new Intent(context, RekamActivity.class);
				startIntent.putExtra(EXTRA_originalAction, action);
				// CLEAR_TOP brings an existing RekamActivity forward with the original action in
				// its extras, and NEW_TASK is required because a receiver's context is not an
				// activity.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startIntent);
			}
		} else {
			if (ACTION_PAUSE.equals(action) || ACTION_RESUME.equals(action) || ACTION_STOP.equals(action)) {
				// peekService only returns a binder when the service is already running and bound,
				// and it never starts the service, so these three actions never create a recording
				// service.
				final IBinder existingServiceAgent = peekService(context, S.getRecordServiceIntent());
				long result;
				if (existingServiceAgent == null) {
					AppLog.w(TAG, "Action " + action + " received when RecordService is not running, so doing nothing");
					result = -1; // We can't do anything, but we still want to update the widget
					CommonRecordingWidget.updateWidgets();
				} else {
					final RecordService service = RecordService.asInterface(existingServiceAgent);
					if (ACTION_PAUSE.equals(action)) {
						result = service.pause(true);
					} else if (ACTION_RESUME.equals(action)) {
						result = service.pause(false);
					} else if (ACTION_STOP.equals(action)) {
						result = service.stop();

						// The status is read after stop so the rename prompt can offer the file
						// that was just finished; the prompt is opt-in, off by default, and is
						// skipped when the status has no filename.
						if (PrefUtil.getBoolean(context.getString(R.string.pref_promptName_key), false)) {
							RecordStatus recordStatus = service.getStatus();
							if (recordStatus.filename != null) {
								Intent renameIntent = RenamePopupActivity.createIntent(recordStatus.filename);
								renameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								renameIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								renameIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								context.startActivity(renameIntent);
							}
						}
					} else {
						// Should not happen
						result = 0;
					}
				}
				// Example: the not-running case logs 0xffffffffffffffff, the hex of -1.
				AppLog.d(TAG, "Result: 0x" + Long.toHexString(result));
			} else if (ACTION_RECORD.equals(action)) {
				// StartRecordService binds to the RecordService and then starts the recording
				final Intent intentStartRecordService = new Intent(App.context, StartRecordService.class);
				intentStartRecordService.putExtra(EXTRA_originalAction,  action);
				context.startService(intentStartRecordService);
			} else {
				// Any action other than the four constants ends in a RuntimeException thrown from
				// onReceive.
				throw new RuntimeException("Action not supported: " + action);
			}
		}
	}

	/** This service ensures the RecordService will be running before processing the RECORD action. */
	public static class StartRecordService extends IntentService {
		/**
		 * Actions waiting for the connection; wait and notifyAll lock the list itself, which is
		 * the same mutex Collections.synchronizedList uses for add and remove.
		 */
		List<String> queuedActions_ = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Non-null only while bound; the worker thread keeps waiting until this is back to null.
		 */
		RecordService recordService_;

		public StartRecordService() {
			super(StartRecordService.class.getSimpleName());
		}

		/**
		 * Runs on the IntentService worker thread, while connection callbacks arrive on the main
		 * thread, so blocking here does not stall the binding.
		 */
		@Override protected void onHandleIntent(final Intent intent) {
			queuedActions_.add(intent.getStringExtra(EXTRA_originalAction));

			bindService(S.getRecordServiceIntent(), serviceConnection, Context.BIND_AUTO_CREATE);

			// This service stops when this method returns, so it waits here until the bound
			// service has taken the queued actions and the binding has ended.
			synchronized (queuedActions_) {
				while (queuedActions_.size() > 0 || recordService_ != null) {
					try {
						queuedActions_.wait();
					} catch (InterruptedException e) {
						// An interrupt abandons the wait and leaves any queued action to the
						// connection callback.
						return;
					}
				}
			}
		}

		ServiceConnection serviceConnection = new ServiceConnection() {
			@Override public void onServiceConnected(final ComponentName name, final IBinder service) {
				recordService_ = RecordService.asInterface(service);

				tryProcessQueuedActions();
			}

			@Override public void onServiceDisconnected(final ComponentName name) {
				recordService_ = null;
			}
		};

		/**
		 * Processes all queued actions once the RecordService is bound, then unbinds from it.
		 */
		void tryProcessQueuedActions() {
			if (recordService_ == null) {
				// we'll get it later again
				AppLog.d(TAG, "tryProcessQueuedActions stopped because service is not ready");
				return;
			}

			// At this point, we know that this service is still bound.
			while (queuedActions_.size() > 0) {
				final String action = queuedActions_.remove(0);

				AppLog.d(TAG, "Processing queued action: " + action + " remaining: " + queuedActions_.size());

				if (ACTION_RECORD.equals(action)) {
					final long result;

					// Start the service first!
					startService(S.getRecordServiceIntent());

					// Because of the startService call just above, RecordService keeps running
					// after the unbind below; a service held only by this binding would be
					// destroyed once unbound.
					RecordSettings settings = S.buildRecordSettingsFromPreferences();
					result = recordService_.start(settings);

					AppLog.d(TAG, "Result: 0x" + Long.toHexString(result));
				} else {
					throw new RuntimeException("Action not supported: " + action);
				}
			}

			// The queue is empty now, so unbind
			unbindService(serviceConnection);
			synchronized (queuedActions_) {
				recordService_ = null;
				// Clearing the reference and notifying under the list's lock wakes onHandleIntent,
				// whose loop then sees an empty queue and a null service and returns, which ends
				// this service.
				queuedActions_.notifyAll();
			}
		}
	}
}
