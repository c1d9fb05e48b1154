/*
 * Keeps home-screen recording widgets in step with the recording service's state. Widget updates
 * come from two places: the system calling onUpdate, or updateWidgets broadcasting an update for
 * each provider class listed in subclasses. Either way they are handed to UpdateService, which
 * runs on a background worker thread. There it binds to RecordService, waits until the first
 * connection delivers the service, and reads the recording state once per widget. It then builds
 * RemoteViews whose layout and button states depend on the widget's provider class, and unbinds in
 * a finally block once every widget is drawn.
 */
package yuku.perekammp3.br;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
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
import yuku.perekammp3.U;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.RecordServiceHelper;

public abstract class CommonRecordingWidget extends AppWidgetProvider {
	public final String TAG = CommonRecordingWidget.class.getSimpleName();
	
	/**
	 * updateWidgets only reaches providers listed here. A new widget subclass must also be handled
	 * in buildRemoteViews, or drawing it throws.
	 */
	static Class[] subclasses = {
		StartStopWidget.class,
		SingleButtonWidget.class,
	};
	
	/**
	 * Widget broadcasts arrive on the main thread, where bind refuses to run because waiting there
	 * for the connection would deadlock. The ids are therefore forwarded to the worker service.
	 */
	@Override public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		final Intent intent = new Intent(context, UpdateService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}

	public static void updateWidgets() {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(App.context);
		
		for (final Class subclass : subclasses) {
			// Each provider class is queried separately, so each placed widget type gets its own
			// update broadcast carrying only its ids.
			final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(App.context, subclass));
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				AppLog.d(RecordService.TAG, "@updateWidgets " + subclass.getName() + " widgetIds=" + Arrays.toString(appWidgetIds));
				
				final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
				// Limiting the broadcast to this package keeps other apps' widget providers from
				// receiving it.
				intent.setPackage(App.context.getPackageName());
				App.context.sendBroadcast(intent);
			} else {
				AppLog.d(RecordService.TAG, "@updateWidgets no widgetIds used");
			}
		}
	}

	public static class UpdateService extends IntentService {
		public static final String TAG = UpdateService.class.getSimpleName();

		/**
		 * Keeps the ServiceConnection that was bound so close() unbinds that same connection.
		 * getService returns the instance obtained at bind time and is not cleared if the service
		 * later disconnects.
		 */
		public static final class RecordServiceConnection implements Closeable {
			private final Context context;
			private final ServiceConnection serviceConnection;
			private final RecordService service;

			private RecordServiceConnection(final Context context, final ServiceConnection serviceConnection, final RecordService service) {
				this.context = context;
				this.serviceConnection = serviceConnection;
				this.service = service;
			}

			@Override public final void close() {
				context.unbindService(serviceConnection);
			}

			public final RecordService getService() {
				return service;
			}
		}

		/**
		 * Bind to the {@link RecordService}. {@link RecordServiceConnection#close()} MUST be called by the user.
		 * @throws InterruptedException if interrupted while waiting for the connection.
		 */
		public static RecordServiceConnection bind(final Context context) throws InterruptedException {
			ensureNotOnMainThread(context);

			// ServiceConnection callbacks are delivered on the main thread, so this capacity-one
			// queue hands the service over to the calling thread. take() blocks until it arrives,
			// which is why the caller must not be the main thread.
			final BlockingQueue<RecordService> binderQueue = new LinkedBlockingQueue<RecordService>(1);

			final ServiceConnection serviceConnection = new ServiceConnection() {
				volatile boolean mConnectedAtLeastOnce = false;

				@Override public final void onServiceConnected(final ComponentName name, final IBinder service) {
					// Only the first connection is handed over. A reconnect after the service
					// restarts is ignored, and nobody reads the queue again.
					if (!mConnectedAtLeastOnce) {
						mConnectedAtLeastOnce = true;

						try {
							binderQueue.put(RecordService.asInterface(service));
						} catch (final InterruptedException ignored) {
						}
					}
				}

				@Override public final void onServiceDisconnected(final ComponentName name) {
				}
			};

			// When bindService returns false no callback ever comes, and take() would wait
			// forever, so this fails immediately instead.
			if (!context.bindService(S.getRecordServiceIntent(), serviceConnection, Context.BIND_AUTO_CREATE)) {
				throw new AssertionError("could not bind to RecordService");
			}

			return new RecordServiceConnection(context, serviceConnection, binderQueue.take());
		}

		private static void ensureNotOnMainThread(final Context context) {
			Looper myLooper = Looper.myLooper();
			// myLooper is null on a plain thread without a looper. Only the thread owning the main
			// looper is rejected; IntentService's worker thread passes.
			if (myLooper != null && myLooper == context.getMainLooper()) {
				throw new IllegalStateException("calling this from your main thread can lead to deadlock");
			}
		}

		public UpdateService() {
			super(TAG);
		}

		/**
		 * c.close() runs even when an exception follows bind(); the exception is logged by the
		 * second catch.
		 */
		@Override protected void onHandleIntent(final Intent intent) {
			try {
				final RecordServiceConnection c = bind(this);
				try {
					// Both onUpdate and updateWidgets put this extra. If it were missing, the loop
					// would throw NullPointerException, which the finally block and the outer
					// catch handle.
					final int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
					final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

					for (final int appWidgetId : appWidgetIds) {
						final AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
						// a widget deleted since the update was asked for has no info
						if (info == null) continue;

						AppLog.d(TAG, "updateWidgetView going to be called: id " + appWidgetId + " " + info.provider.getClassName());
						// The state is fetched from the service again for every widget rather than
						// once per request.
						updateWidgetView(RecordServiceHelper.getRecordingState(c.getService()), appWidgetId, info.provider);
					}
				} finally {
					c.close();
				}
			} catch (final InterruptedException e) {
				AppLog.e(TAG, "Got InterruptedException", e);
			} catch (final Exception e) {
				AppLog.e(TAG, "Exception when (maybe) unbinding service", e);
			}
		}

		void updateWidgetView(int state, int appWidgetId, ComponentName provider) {
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(provider, state));
		}

		/**
		 * Picks the layout from the provider's class name and sets button visibility, enabled
		 * flags and click intents from the state. Per the branch comments, 3 means recording, 2
		 * paused and 1 ready. Any other value disables all buttons but leaves visibility at the
		 * layout defaults.
		 */
		public RemoteViews buildRemoteViews(final ComponentName provider, final int state) {
			final String className = provider.getClassName();

			final RemoteViews rv;

			// Each call builds all four intents even though a given layout and state uses only
			// some of them.
			final PendingIntent piPlay  = RecordingOperationReceiver.getPendingIntent(RecordingOperationReceiver.ACTION_RECORD, RecordingOperationReceiver.Source.widget, false);
			final PendingIntent piResume = RecordingOperationReceiver.getPendingIntent(RecordingOperationReceiver.ACTION_RESUME, RecordingOperationReceiver.Source.widget, false);
			final PendingIntent piPause  = RecordingOperationReceiver.getPendingIntent(RecordingOperationReceiver.ACTION_PAUSE, RecordingOperationReceiver.Source.widget, false);
			final PendingIntent piStop   = RecordingOperationReceiver.getPendingIntent(RecordingOperationReceiver.ACTION_STOP, RecordingOperationReceiver.Source.widget, false);

			if (U.equals(StartStopWidget.class.getName(), className)) {
				rv = new RemoteViews(getPackageName(), R.layout.widget_start_stop);

				// The pause button is reused for both directions. With state 3 it shows the off
				// image and sends pause; with state 2 it shows the on image and sends resume.
				if (state == 3) { // recording: offer pause
					rv.setViewVisibility(R.id.bRecord, View.GONE);
					rv.setViewVisibility(R.id.bPause, View.VISIBLE);
					rv.setImageViewResource(R.id.bPause, R.drawable.btn_pause_off);
					rv.setBoolean(R.id.bRecord, "setEnabled", false);
					rv.setBoolean(R.id.bPause, "setEnabled", true);
					rv.setBoolean(R.id.bStop, "setEnabled", true);
					rv.setOnClickPendingIntent(R.id.bPause, piPause);
				} else if (state == 2) { // paused: offer resume
					rv.setViewVisibility(R.id.bRecord, View.GONE);
					rv.setViewVisibility(R.id.bPause, View.VISIBLE);
					rv.setImageViewResource(R.id.bPause, R.drawable.btn_pause_on);
					rv.setBoolean(R.id.bRecord, "setEnabled", false);
					rv.setBoolean(R.id.bPause, "setEnabled", true);
					rv.setBoolean(R.id.bStop, "setEnabled", true);
					rv.setOnClickPendingIntent(R.id.bPause, piResume);
				} else if (state == 1) { // ready to record
					rv.setViewVisibility(R.id.bRecord, View.VISIBLE);
					rv.setViewVisibility(R.id.bPause, View.GONE);
					rv.setBoolean(R.id.bRecord, "setEnabled", true);
					rv.setBoolean(R.id.bPause, "setEnabled", false);
					rv.setBoolean(R.id.bStop, "setEnabled", false);
				} else {
					rv.setBoolean(R.id.bRecord, "setEnabled", false);
					rv.setBoolean(R.id.bPause, "setEnabled", false);
					rv.setBoolean(R.id.bStop, "setEnabled", false);
				}

				// Record and stop are always wired whatever the state. Whether a tap does anything
				// depends on the enabled flags set above.
				rv.setOnClickPendingIntent(R.id.bRecord, piPlay);
				rv.setOnClickPendingIntent(R.id.bStop, piStop);
			} else if (U.equals(SingleButtonWidget.class.getName(), className)) {
				rv = new RemoteViews(getPackageName(), R.layout.widget_single_button);

				// Recording and paused look the same here: only stop is offered, and this layout
				// has no resume.
				if (state == 3 || state == 2) {
					rv.setViewVisibility(R.id.bRecord, View.GONE);
					rv.setBoolean(R.id.bRecord, "setEnabled", false);

					rv.setViewVisibility(R.id.bStop, View.VISIBLE);
					rv.setBoolean(R.id.bStop, "setEnabled", true);
				}
				else if (state == 1) {
					rv.setViewVisibility(R.id.bRecord, View.VISIBLE);
					rv.setBoolean(R.id.bRecord, "setEnabled", true);

					rv.setViewVisibility(R.id.bStop, View.GONE);
					rv.setBoolean(R.id.bStop, "setEnabled", false);
				}
				else {
					rv.setBoolean(R.id.bRecord, "setEnabled", false);
					rv.setBoolean(R.id.bStop, "setEnabled", false);
				}

				rv.setOnClickPendingIntent(R.id.bRecord, piPlay);
				rv.setOnClickPendingIntent(R.id.bStop, piStop);
			} else {
				// An unrecognized provider ends the loop in onHandleIntent. The binding is still
				// closed, the exception is logged by the generic catch, and later widgets in the
				// same request are not drawn.
				throw new RuntimeException("Unknown provider: " + className);
			}

			return rv;
		}
	}
}
