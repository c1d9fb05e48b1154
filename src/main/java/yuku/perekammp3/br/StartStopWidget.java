/*
 * Keeps the start/stop home-screen widget in step with the recorder's state. Every update request,
 * whether from the system or from updateWidgets, starts UpdateService. Its worker thread binds
 * RecordService synchronously, reads the recording state and pushes one RemoteViews to every
 * instance of the widget. The buttons in those views are pending intents handled by
 * RecordingOperationReceiver, and updateWidgets lets other code ask for a redraw.
 */
package yuku.perekammp3.br;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.Closeable;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.core.RecordService;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.App;
import yuku.perekammp3.S;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.RecordServiceHelper;

public class StartStopWidget extends AppWidgetProvider {
	public final String TAG = StartStopWidget.class.getSimpleName();

	/**
	 * Widget work needs a bound service, so it is moved off the main thread into UpdateService;
	 * the ids passed along are not read there, because the update targets the provider as a whole.
	 */
	@Override public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		Intent service = new Intent(context, UpdateService.class);
		service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(service);
	}

	/**
	 * Sends the standard update broadcast, limited to this package, so the system delivers it to
	 * onUpdate here; when no widgets are placed, nothing is sent.
	 */
	public static void updateWidgets() {
		final int[] widgetIds = AppWidgetManager.getInstance(App.context).getAppWidgetIds(new ComponentName(App.context, StartStopWidget.class));
		if (widgetIds != null && widgetIds.length > 0) {
			AppLog.d(RecordService.TAG, "@updateWidgets widgetIds=" + Arrays.toString(widgetIds));
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
			intent.setPackage(App.context.getPackageName());
			App.context.sendBroadcast(intent);
		} else {
			AppLog.d(RecordService.TAG, "@updateWidgets no widgetIds used");
		}
	}

	public static class UpdateService extends IntentService {
		public UpdateService() {
			// TAG here is UpdateService's own static name, which also names the worker thread.
			super(TAG);
		}

		public static final String TAG = UpdateService.class.getSimpleName();

		/**
		 * Blocks until RecordService is connected and returns a handle whose close unbinds it, so
		 * callers must call close once they are done.
		 */
		public static RecordServiceConnection bind(Context context) throws InterruptedException {
			ensureNotOnMainThread(context);

			// Capacity one: the connection callback hands over one binder and take below waits for
			// it; that callback runs on the main thread, so waiting on the main thread would
			// deadlock, which ensureNotOnMainThread rules out.
			final BlockingQueue<RecordService> queue = new LinkedBlockingQueue<RecordService>(1);

			final ServiceConnection serviceConnection = new ServiceConnection() {
				volatile boolean mConnectedAtLeastOnce = false;

				@Override
				public final void onServiceConnected(final ComponentName className, final IBinder service) {
					// Only the first connection offers a binder; a reconnect after the service
					// restarts would otherwise call put on a full queue and block the main thread.
					if (!mConnectedAtLeastOnce) {
						mConnectedAtLeastOnce = true;
						try {
							queue.put(RecordService.asInterface(service));
						} catch (InterruptedException e) {
							// Nothing wrong with this, ignore!
						}
					}
				}

				@Override
				public final void onServiceDisconnected(final ComponentName className) {
					// This method is called only if the service gets killed by the system.
					// we don't respond to that
				}
			};

			// BIND_AUTO_CREATE creates RecordService if it is not running; a failed bind throws
			// AssertionError, which is an Error, so the catch blocks in onHandleIntent do not
			// catch it.
			if (!context.bindService(S.getRecordServiceIntent(), serviceConnection, Context.BIND_AUTO_CREATE)) {
				throw new AssertionError("could not bind to RecordService");
			}

			return new RecordServiceConnection(context, serviceConnection, queue.take());
		}

		private static void ensureNotOnMainThread(Context context) {
			final Looper looper = Looper.myLooper();
			// myLooper is null on a plain worker thread such as the IntentService's, so the check
			// passes there.
			if (looper != null && looper == context.getMainLooper()) {
				throw new IllegalStateException("calling this from your main thread can lead to deadlock");
			}
		}

		public static final class RecordServiceConnection implements Closeable {
			private final Context context;
			private final ServiceConnection serviceConnection;
			private final RecordService service;

			private RecordServiceConnection(Context context, ServiceConnection serviceConnection, RecordService service) {
				this.context = context;
				this.serviceConnection = serviceConnection;
				this.service = service;
			}

			@Override
			public final void close() {
				context.unbindService(serviceConnection);
			}

			public final RecordService getService() {
				return service;
			}
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			try {
				// bind blocks this worker thread until connected; an exception thrown before
				// updateWidgetView finishes is only logged, so the widget keeps its previous look.
				RecordServiceConnection rsc = bind(this);
				AppLog.d(TAG, "updateWidgetView going to be called");
				updateWidgetView(RecordServiceHelper.getRecordingState(rsc.getService()));
				rsc.close();
			} catch (InterruptedException e) {
				Log.e(TAG, "Got InterruptedException", e);
				// nothing to do here
			} catch (Exception e) {
				// Ignore. just Log
				Log.e(TAG, "Exception when (maybe) unbinding service", e);
			}
		}

		void updateWidgetView(int state) {
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			// Pushing to the provider's ComponentName replaces the views of every placed instance
			// of this widget at once.
			manager.updateAppWidget(
				new ComponentName(this, StartStopWidget.class),
				buildRemoteViews(state)
			);
		}

		public RemoteViews buildRemoteViews(final int state) {
			RemoteViews ret = new RemoteViews(getPackageName(), R.layout.widget_start_stop);

			// All four use the widget request code and openActivity false, so a press acts
			// directly through RecordingOperationReceiver without opening an activity.
			PendingIntent startIntent = RecordingOperationReceiver.getPendingIntent(RecordingOperationReceiver.ACTION_RECORD, RecordingOperationReceiver.Source.widget, false);
			PendingIntent resumeIntent = RecordingOperationReceiver.getPendingIntent(RecordingOperationReceiver.ACTION_RESUME, RecordingOperationReceiver.Source.widget, false);
			PendingIntent pauseIntent = RecordingOperationReceiver.getPendingIntent(RecordingOperationReceiver.ACTION_PAUSE, RecordingOperationReceiver.Source.widget, false);
			PendingIntent stopIntent = RecordingOperationReceiver.getPendingIntent(RecordingOperationReceiver.ACTION_STOP, RecordingOperationReceiver.Source.widget, false);

			if (state == 3) { // recording: show pause and stop
				ret.setViewVisibility(R.id.bRecord, View.GONE);
				ret.setViewVisibility(R.id.bPause, View.VISIBLE);
				// One button serves both pause and resume: its image and pending intent change
				// with the state, btn_pause_off with pause while recording and btn_pause_on with
				// resume while paused.
				ret.setImageViewResource(R.id.bPause, R.drawable.btn_pause_off);
				ret.setBoolean(R.id.bRecord, "setEnabled", false);
				ret.setBoolean(R.id.bPause, "setEnabled", true);
				ret.setBoolean(R.id.bStop, "setEnabled", true);

				ret.setOnClickPendingIntent(R.id.bPause, pauseIntent);

			} else if (state == 2) { // paused: show resume and stop
				ret.setViewVisibility(R.id.bRecord, View.GONE);
				ret.setViewVisibility(R.id.bPause, View.VISIBLE);
				ret.setImageViewResource(R.id.bPause, R.drawable.btn_pause_on);
				ret.setBoolean(R.id.bRecord, "setEnabled", false);
				ret.setBoolean(R.id.bPause, "setEnabled", true);
				ret.setBoolean(R.id.bStop, "setEnabled", true);

				ret.setOnClickPendingIntent(R.id.bPause, resumeIntent);

			} else if (state == 1) { // idle: show start button only
				ret.setViewVisibility(R.id.bRecord, View.VISIBLE);
				ret.setViewVisibility(R.id.bPause, View.GONE);
				ret.setBoolean(R.id.bRecord, "setEnabled", true);
				ret.setBoolean(R.id.bPause, "setEnabled", false);
				ret.setBoolean(R.id.bStop, "setEnabled", false);
			} else { // unknown state: disable all buttons
				ret.setBoolean(R.id.bRecord, "setEnabled", false);
				ret.setBoolean(R.id.bPause, "setEnabled", false);
				ret.setBoolean(R.id.bStop, "setEnabled", false);
			}

			// Record and stop get their click handlers in every state; whether a press is possible
			// depends on the setEnabled values set above.
			ret.setOnClickPendingIntent(R.id.bRecord, startIntent);
			ret.setOnClickPendingIntent(R.id.bStop, stopIntent);

			return ret;
		}
	}
}
